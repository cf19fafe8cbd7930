/*
 * Shows or hides the system navigation bar of the current uni activity by changing decor-view UI
 * flags. It does nothing when there is no activity.
 */
package uts.sdk.modules.ffmpegVideoEditor

import android.view.View
import io.dcloud.uts.UTSAndroid

class NavigationBarRunnable(var visible: Boolean) : Runnable {
	override fun run() {
		val app = UTSAndroid.getUniActivity() ?: return
		val win = app.getWindow()
		val decor = win.getDecorView()
		if (this.visible) {
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() and (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY).inv())
		} else {
			val flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() or flags)
		}
	}
}
