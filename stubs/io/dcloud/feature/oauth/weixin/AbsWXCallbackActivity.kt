/*
 * Stand-in for the WeChat sign-in callback base (io.dcloud.feature.oauth.weixin): sign-in is not
 * rebuilt. It reads the intent it was started with, reports no sign-in and finishes.
 */
package io.dcloud.feature.oauth.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        android.util.Log.i("WXEntry", "sign-in not available: " + intent?.extras?.keySet())
        setResult(RESULT_CANCELED)
        finish()
    }
}
