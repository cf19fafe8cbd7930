/*
 * Grabs one video frame at a given time into an image file and reports it through the callback.
 * Each construction bumps the shared taskGeneration, so a task goes stale once a newer one is
 * built. execute checks this before and after extraction and stays silent when the task is stale.
 */
package uts.sdk.modules.ffmpegVideoEditor

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus

class CaptureTask(
	private var srcPath: String,
	private var timeSec: Number,
	private var width: Number,
	private var height: Number,
	private var outPath: String,
	private var callback: (result: UTSJSONObject) -> Unit
) {
	/**
	 * Snapshot of taskGeneration taken in init, after the increment; it equals taskGeneration only
	 * while no later CaptureTask has been constructed.
	 */
	private var generation: Number = 0
	
	init {
		taskGeneration = taskGeneration + 1
		generation = taskGeneration
	}
	
	fun execute() {
		// 在真正开始前检查是否已被废弃
		if (!numberEquals(generation, taskGeneration)) return
		var diag = FrameDiagInfo()
		var ok = extractFrameWithRetriever(srcPath, timeSec, width, height, outPath, diag)
		// 执行完毕后再检查一次 — 已被废弃则不回调
		if (!numberEquals(generation, taskGeneration)) return
		if (ok) {
			callback(_uO(
				"filePath" to outPath,
				"diagFrameW" to diag.frameW,
				"diagFrameH" to diag.frameH,
				"diagRotation" to diag.rotation,
				"diagEncodedW" to diag.encodedW,
				"diagEncodedH" to diag.encodedH
			))
		} else {
			callback(_uO(
				"filePath" to "",
				"errCode" to -1,
				"errMsg" to "Failed to capture frame"
			))
		}
	}
	
	/** 通知此任务被新任务取代 */
	fun notifyReplaced() {
		callback(_uO(
			"filePath" to "",
			"errCode" to -3,
			"errMsg" to "Replaced"
		))
	}
}
