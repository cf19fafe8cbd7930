/*
 * Reports the outcome of a compression FFmpeg session. Success needs a non-null return code of 0
 * and an existing output file; the output's byte length is then compared with originalSize. Any
 * other outcome gives ret -1 with the full session log appended.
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

class CompressFinishCallback(
	private val callback: (result: UTSJSONObject) -> Unit,
	private val outPath: String,
	private val originalSize: Number,
	private val srcPath: String
) : FFmpegSessionCompleteCallback {
	
	override fun apply(session: FFmpegSession) {
		val rc = session.getReturnCode()
		val outFile = File(outPath)
		if (rc !== null && rc.getValue() == 0 && outFile.exists()) {
			val compressedSize: Number = outFile.length()
			// Ratio keeps two decimals: 2,345,678 of 10,000,000 bytes gives 23.45678, which rounds
			// to 23, so 0.23. An originalSize of 0 or less yields 1.0.
			callback(_uO(
				"ret" to 0,
				"outputPath" to outPath,
				"originalSize" to originalSize,
				"compressedSize" to compressedSize,
				"ratio" to (if (originalSize > 0) Math.round(compressedSize / originalSize * 100) / 100 else 1.0),
				"diagSrc" to srcPath
			))
		} else {
			callback(_uO(
				"ret" to -1,
				"err" to "compress failed: " + (session.getAllLogsAsString() ?: ""),
				"diagSrc" to srcPath
			))
		}
	}
}
