/*
 * Stand-in for the Weex annotation com.taobao.weex.ui.component.WXComponentProp, which names the
 * page prop a setter receives.
 */
package com.taobao.weex.ui.component

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class WXComponentProp(val name: String)
