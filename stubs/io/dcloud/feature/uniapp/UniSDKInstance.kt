/*
 * Stand-in for the uni-app page instance (io.dcloud.feature.uniapp.UniSDKInstance): a plain holder
 * of the host's context.
 */
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(private val context: Context) {
    fun getContext(): Context = context
}
