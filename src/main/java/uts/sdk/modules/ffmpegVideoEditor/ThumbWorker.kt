/*
 * Runs a ThumbTask's execute on whatever thread runs this Runnable.
 */
package uts.sdk.modules.ffmpegVideoEditor

class ThumbWorker (private val task: ThumbTask) : Runnable {
  override fun run() {
    task.execute()
  }
}
