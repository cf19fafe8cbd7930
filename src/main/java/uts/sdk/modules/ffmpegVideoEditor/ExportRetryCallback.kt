/*
 * Completion handler for the first export attempt. Cancellation is checked before the result, so
 * even a successful run reports cancelled when exportCancelled is set. A zero return code with an
 * existing file reports the same fields as ExportFinishCallback. Anything else reruns fallbackCmd
 * asynchronously with an ExportFinishCallback.
 */
package uts.sdk.modules.ffmpegVideoEditor

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import io.dcloud.uts.Math
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.times
import java.io.File

class ExportRetryCallback(
	private val callback: (result: UTSJSONObject) -> Unit,
	private val outPath: String,
	private val originalSize: Number,
	private val fallbackCmd: String
) : FFmpegSessionCompleteCallback {
	
	override fun apply(session: FFmpegSession) {
		// 先检查取消状态
		if (exportCancelled) {
			callback(_uO(
				"ret" to -1,
				"err" to "cancelled"
			))
			return
		}
		
		// 检查第一阶段结果
		val rc = session.getReturnCode()
		val outFile = File(outPath)
		if (rc !== null && rc.getValue() == 0 && outFile.exists()) {
			// 导出成功
			val fileSize: Number = outFile.length()
			callback(_uO(
				"ret" to 0,
				"outputPath" to outPath,
				"duration" to 0,
				"fileSize" to fileSize,
				"originalSize" to originalSize,
				"compressedSize" to fileSize,
				"ratio" to (if (originalSize > 0) Math.round(fileSize / originalSize * 100) / 100 else 1.0)
			))
		} else {
			// 失败，使用 fallback 重新执行
			val finishCb = ExportFinishCallback(callback, outPath, originalSize)
			// The fallback gets the same callback, so the caller receives only the second run's
			// result.
			FFmpegKit.executeAsync(fallbackCmd, finishCb)
		}
	}
}
