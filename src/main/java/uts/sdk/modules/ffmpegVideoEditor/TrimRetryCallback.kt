/*
 * First completion handler for a trim. If the exportCancelled flag is set, it ends with ret -1 and
 * err "cancelled". A return code of 0 with an existing output file reports success. Any other
 * outcome starts fallbackCmd asynchronously with a TrimFinishCallback.
 */
package uts.sdk.modules.ffmpegVideoEditor

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.io.File

// 裁剪重试回调：成功则直接返回，失败则以回退命令再次执行
class TrimRetryCallback (private val callback: (result: UTSJSONObject) -> Unit, private val outPath: String, private val duration: Number, private val srcPath: String, private val fallbackCmd: String) : FFmpegSessionCompleteCallback {
  override fun apply(session: FFmpegSession) {
    if (exportCancelled) {
      callback(_uO(
        "ret" to -1,
        "err" to "cancelled"
      ))
    } else {
      val returnCode = session.getReturnCode()
      val file = File(outPath)
      if (returnCode != null && returnCode.getValue() == 0 && file.exists()) {
        callback(_uO(
          "ret" to 0,
          "outputPath" to outPath,
          "duration" to duration,
          "fileSize" to file.length(),
          "diagSrc" to srcPath
        ))
      } else {
        // The fallback run gets no further retry, and its result goes straight to the same
        // callback.
        val callbackRetry = TrimFinishCallback(callback, outPath, duration, srcPath)
        FFmpegKit.executeAsync(fallbackCmd, callbackRetry)
      }
    }
  }
}
