/*
 * Stand-in for the WeChat pay callback base (io.dcloud.feature.payment.weixin): billing is not
 * rebuilt. It reads the intent it was started with, answers unpaid and finishes.
 */
package io.dcloud.feature.payment.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXPayCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        android.util.Log.i("WXPayEntry", "unpaid: " + intent?.extras?.keySet())
        setResult(RESULT_CANCELED)
        finish()
    }
}
