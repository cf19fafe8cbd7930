/*
 * Stand-in for the uni-app parent container (io.dcloud.feature.uniapp.ui.component.AbsVContainer):
 * a plain holder of the parent view.
 */
package io.dcloud.feature.uniapp.ui.component

open class AbsVContainer<T>(val hostView: T?)
