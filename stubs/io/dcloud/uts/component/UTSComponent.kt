/*
 * Stand-in for the uni-app component host base (io.dcloud.uts.component.UTSComponent), which no
 * registry serves: holds the host's context, the prop watchers and the host's event listener.
 */
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) {
    val `$androidContext`: Context? = instance.getContext()
    private val watchers = HashMap<String, MutableList<(Any?) -> Unit>>()
    /** Set by the host; receives every event the component emits. */
    var eventListener: ((String, Any?) -> Unit)? = null

    open fun created() {}
    open fun unmounted() {}
    open fun NVBeforeLoad() {}
    abstract fun NVLoad(): T
    open fun NVLoaded() {}
    open fun NVLayouted() {}
    open fun NVBeforeUnload() {}
    open fun NVUnloaded() {}
    open fun `$init`() {}

    @Suppress("UNCHECKED_CAST")
    fun <V> `$watch`(name: String, fn: (V) -> Unit) {
        watchers.getOrPut(name) { ArrayList() }.add(fn as (Any?) -> Unit)
    }

    fun `$componentWatchDispatch`(name: String, value: Any?) {
        watchers[name]?.forEach { it(value) }
    }

    fun `$emit`(event: String, data: Any?) {
        eventListener?.invoke(event, data)
    }
}
