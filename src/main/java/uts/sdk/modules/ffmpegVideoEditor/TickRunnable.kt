/*
 * A Runnable that calls the optional onTick callback and does nothing when it is null.
 */
package uts.sdk.modules.ffmpegVideoEditor

class TickRunnable (private val onTick: (() -> Unit)?) : Runnable {
  override fun run() {
    onTick?.invoke()
  }
}
