/*
 * Drains the shared activeTask and pendingTask slots: after each execute it moves pendingTask into
 * activeTask and clears it, and it returns once both are null.
 */
package uts.sdk.modules.ffmpegVideoEditor

class CaptureWorker : Runnable {

	override fun run() {
		// 循环处理：执行当前任务后，检查是否还有等待任务
		var task = activeTask
		while (task != null) {
			task.execute()

			// 取出下一个待执行的任务
			val next = pendingTask
			if (next != null) {
				pendingTask = null
				activeTask = next
				task = next
			} else {
				activeTask = null
				// 清空当前任务后再检查一次，避免漏掉期间提交的任务
				val late = pendingTask
				if (late != null) {
					pendingTask = null
					activeTask = late
				}
				task = late
			}
		}
	}
}
