/*
 * Final completion handler for an FFmpeg trim session. It reports success only when the session
 * has a return code of 0 and the output file exists, returning the path, duration, size and
 * source. Otherwise it reports ret -1 with the session's full logs.
 */
package uts.sdk.modules.ffmpegVideoEditor

import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.io.File

// 裁剪完成回调：成功返回路径，失败返回错误信息
class TrimFinishCallback (private val callback: (result: UTSJSONObject) -> Unit, private val outPath: String, private val duration: Number, private val srcPath: String) : FFmpegSessionCompleteCallback {
  override fun apply(session: FFmpegSession) {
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
      callback(_uO(
        "ret" to -1,
        "err" to ("trim failed: " + (session.getAllLogsAsString() ?: "")),
        "diagSrc" to srcPath
      ))
    }
  }
}
