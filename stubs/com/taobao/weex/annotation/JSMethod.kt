/*
 * Stand-in for the Weex annotation com.taobao.weex.annotation.JSMethod, which marks a method the
 * page may call.
 */
package com.taobao.weex.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class JSMethod(val uiThread: Boolean = true)
