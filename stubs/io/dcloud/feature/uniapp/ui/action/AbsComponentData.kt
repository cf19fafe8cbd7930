/*
 * Stand-in for the uni-app component data (io.dcloud.feature.uniapp.ui.action.AbsComponentData):
 * a plain holder of the component's type name.
 */
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>(val type: String)
