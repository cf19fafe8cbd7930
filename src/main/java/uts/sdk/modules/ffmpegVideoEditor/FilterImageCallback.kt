/*
 * Reports whether an FFmpeg image-filter session produced its output. It gives ret 0 with
 * outputPath only when the return code is 0 and the file exists. Otherwise it gives ret -1 with
 * the full session log appended to the error.
 */
package uts.sdk.modules.ffmpegVideoEditor

import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.io.File

class FilterImageCallback(
	private val callback: (result: UTSJSONObject) -> Unit,
	private val outPath: String
) : FFmpegSessionCompleteCallback {
	
	override fun apply(session: FFmpegSession) {
		val rc = session.getReturnCode()
		val outFile = File(outPath)
		if (rc !== null && rc.getValue() == 0 && outFile.exists()) {
			callback(_uO(
				"ret" to 0,
				"outputPath" to outPath
			))
		} else {
			callback(_uO(
				"ret" to -1,
				"err" to "Filter failed: " + (session.getAllLogsAsString() ?: "")
			))
		}
	}
}
