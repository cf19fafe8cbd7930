/*
 * Completion handler for the first compression attempt. Success is judged and reported exactly as
 * in CompressFinishCallback. On failure it starts fallbackCmd asynchronously and hands the same
 * callback to a CompressFinishCallback, which sends the final result. Cancellation is consulted
 * only after a failure, so a successful first run still reports success.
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

class CompressRetryCallback(
	private val callback: (result: UTSJSONObject) -> Unit,
	private val outPath: String,
	private val originalSize: Number,
	private val srcPath: String,
	private val fallbackCmd: String
) : FFmpegSessionCompleteCallback {
	
	override fun apply(session: FFmpegSession) {
		val rc = session.getReturnCode()
		val outFile = File(outPath)
		if (rc !== null && rc.getValue() == 0 && outFile.exists()) {
			val compressedSize: Number = outFile.length()
			callback(_uO(
				"ret" to 0,
				"outputPath" to outPath,
				"originalSize" to originalSize,
				"compressedSize" to compressedSize,
				"ratio" to (if (originalSize > 0) Math.round(compressedSize / originalSize * 100) / 100 else 1.0),
				"diagSrc" to srcPath
			))
		} else {
			// A cancelled export skips the fallback and reports a bare cancelled error, without
			// diagSrc.
			if (exportCancelled) {
				callback(_uO(
					"ret" to -1,
					"err" to "cancelled"
				))
				return
			}
			val finishCb = CompressFinishCallback(callback, outPath, originalSize, srcPath)
			FFmpegKit.executeAsync(fallbackCmd, finishCb)
		}
	}
}
