/*
 * Turns FFmpeg log lines into export progress. It reads the time= field and converts it to
 * seconds. It then passes the fraction of exportProgressTotal, capped at 1.0, to exportProgressCb.
 */
package uts.sdk.modules.ffmpegVideoEditor

import com.arthenica.ffmpegkit.Log
import com.arthenica.ffmpegkit.LogCallback
import io.dcloud.uts.Math
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.split
import io.dcloud.uts.times

class ExportLogCallback : LogCallback {
	
	override fun apply(log: Log) {
		val cb = exportProgressCb ?: return
		val msg = log.getMessage() ?: return
		if (msg.length == 0) return
		val idx = msg.indexOf("time=")
		if (idx < 0) return
		val timeStart = idx + 5
		val timeEnd = msg.indexOf(" ", timeStart)
		// The timestamp runs to the next space or the end of the line. For example,
		// time=00:01:30.50 gives 90.5 s, which reports 0.5 against a 181 s total. Values without
		// three colon parts are ignored.
		val tStr = msg.substring(timeStart, if (timeEnd < 0) msg.length else timeEnd)
		val parts = tStr.split(":")
		if (numberEquals(parts.length, 3)) {
			val h = parseFloatLocal(parts[0])
			val m = parseFloatLocal(parts[1])
			val s = parseFloatLocal(parts[2])
			val currentSec = h * 3600 + m * 60 + s
			if (currentSec >= 0 && exportProgressTotal > 0) {
				cb(Math.min(1.0, currentSec / exportProgressTotal))
			}
		}
	}
}
