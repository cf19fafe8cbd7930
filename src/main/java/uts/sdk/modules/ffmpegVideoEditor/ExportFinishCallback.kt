/*
 * Reports the result of an export FFmpeg session; ExportRetryCallback uses it for the fallback
 * run. On success the output length is sent as both fileSize and compressedSize, duration is fixed
 * at 0, and ratio is rounded to two decimals, or 1.0 when originalSize is not positive. On
 * failure, ret -1 carries all session logs.
 */
package uts.sdk.modules.ffmpegVideoEditor

import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import io.dcloud.uts.Math
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.times
import java.io.File

class ExportFinishCallback(
	private val callback: (result: UTSJSONObject) -> Unit,
	private val outPath: String,
	private val originalSize: Number
) : FFmpegSessionCompleteCallback {
	
	override fun apply(session: FFmpegSession) {
		val rc = session.getReturnCode()
		val outFile = File(outPath)
		if (rc !== null && rc.getValue() == 0 && outFile.exists()) {
			val compressedSize: Number = outFile.length()
			callback(_uO(
				"ret" to 0,
				"outputPath" to outPath,
				"duration" to 0,
				"fileSize" to compressedSize,
				"originalSize" to originalSize,
				"compressedSize" to compressedSize,
				"ratio" to (if (originalSize > 0) Math.round(compressedSize / originalSize * 100) / 100 else 1.0)
			))
		} else {
			callback(_uO(
				"ret" to -1,
				"err" to "export failed: " + (session.getAllLogsAsString() ?: "")
			))
		}
	}
}
