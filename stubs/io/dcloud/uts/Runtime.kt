/*
 * Stand-in for the uni-app UTS runtime (io.dcloud.uts), which no registry serves: the JSON object,
 * array, Map, Math, Date, callback and the JavaScript-style Number and String helpers that the
 * plug-in calls, following JavaScript rules.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context

open class UTSJSONObject : LinkedHashMap<String, Any?>() {
    fun set(key: String, value: Any?) { put(key, value) }
    override fun toString(): String = JSON.stringify(this)
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val o = UTSJSONObject()
    for (p in pairs) o.set(p.first, p.second)
    return o
}

open class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size
    fun push(vararg items: E): Number { addAll(items); return size }
    operator fun get(index: Number): E = get(index.toInt())
    override fun toString(): String = JSON.stringify(this)
}

open class Map<K, V> : LinkedHashMap<K, V>() {
    fun set(key: K, value: V): Map<K, V> { put(key, value); return this }
    fun has(key: K): Boolean = containsKey(key)
}

object JSON {
    fun stringify(v: Any?): String = when (v) {
        null -> "null"
        is String -> org.json.JSONObject.quote(v)
        is kotlin.collections.Map<*, *> -> v.entries.joinToString(",", "{", "}") { stringify(it.key.toString()) + ":" + stringify(it.value) }
        is Collection<*> -> v.joinToString(",", "[", "]") { stringify(it) }
        is Number, is Boolean -> v.toString()
        else -> stringify(v.toString())
    }
}

object Math {
    fun floor(x: Number): Number = num(kotlin.math.floor(x.toDouble()))
    fun round(x: Number): Number = num(kotlin.math.floor(x.toDouble() + 0.5))
    fun abs(x: Number): Number = num(kotlin.math.abs(x.toDouble()))
    /**
     * With no arguments this throws through !!, where JavaScript's Math.min and Math.max give
     * Infinity and -Infinity.
     */
    fun min(vararg xs: Number): Number = xs.minByOrNull { it.toDouble() }!!
    fun max(vararg xs: Number): Number = xs.maxByOrNull { it.toDouble() }!!
    fun random(): Number = kotlin.random.Random.nextDouble()
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

/** The host's JavaScript function: the plug-in keeps its Kotlin wrapper in fnJS; invoke hands the arguments to the host. */
open class UTSCallback(private val host: (Array<out Any?>) -> Unit) {
    var fnJS: Any? = null
    open fun invoke(vararg args: Any?) { host(args) }
}

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null
    fun setAppContext(c: Context?) { appContext = c }
    fun setUniActivity(a: Activity?) { uniActivity = a }
    fun getAppContext(): Context? = appContext
    fun getUniActivity(): Activity? = uniActivity
}

private fun isInt(n: Number) = n is Int || n is Long || n is Short || n is Byte

/** A whole value within Int range becomes an Int, as JavaScript has one number type. */
private fun num(d: Double): Number = if (d == kotlin.math.floor(d) && d >= Int.MIN_VALUE && d <= Int.MAX_VALUE) d.toInt() else d

private fun num(l: Long): Number = if (l >= Int.MIN_VALUE && l <= Int.MAX_VALUE) l.toInt() else l

operator fun Number.plus(o: Number): Number = if (isInt(this) && isInt(o)) num(toLong() + o.toLong()) else num(toDouble() + o.toDouble())
operator fun Number.minus(o: Number): Number = if (isInt(this) && isInt(o)) num(toLong() - o.toLong()) else num(toDouble() - o.toDouble())
operator fun Number.times(o: Number): Number = if (isInt(this) && isInt(o)) num(toLong() * o.toLong()) else num(toDouble() * o.toDouble())
operator fun Number.div(o: Number): Number = num(toDouble() / o.toDouble())
operator fun Number.compareTo(o: Number): Int = if (isInt(this) && isInt(o)) toLong().compareTo(o.toLong()) else toDouble().compareTo(o.toDouble())
operator fun Number.inc(): Number = this + 1

fun numberEquals(a: Number, b: Number): Boolean = a.compareTo(b) == 0

/**
 * A fraction ignores the radix and prints in base 10, where JavaScript prints (0.5).toString(2) as
 * 0.1.
 */
fun Number.toString(radix: Number): String =
    if (numberEquals(Math.floor(this), this)) java.lang.Long.toString(toLong(), radix.toInt()) else toDouble().toString()

fun parseFloat(s: String): Number =
    Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").find(s.trim())?.value?.toDouble()?.let { num(it) } ?: Double.NaN

/**
 * Only decimal digits are read, so "0x1A" gives 0, where JavaScript's parseInt without a radix
 * reads it as hexadecimal and gives 26.
 */
fun parseInt(s: String): Number =
    Regex("^[+-]?\\d+").find(s.trim())?.value?.toLong()?.let { num(it) } ?: Double.NaN

fun String.indexOf(search: String, from: Number = 0): Int = (this as java.lang.String).indexOf(search, from.toInt())

fun String.substring(start: Number, end: Number = length): String {
    val a = start.toInt().coerceIn(0, length)
    val b = end.toInt().coerceIn(0, length)
    return (this as java.lang.String).substring(kotlin.math.min(a, b), kotlin.math.max(a, b))
}

/** Like JavaScript with a string pattern: only the first match is replaced. */
fun String.replace(search: String, replacement: String): String {
    val i = indexOf(search)
    return if (i < 0) this else (this as java.lang.String).substring(0, i) + replacement + (this as java.lang.String).substring(i + search.length)
}

fun String.toLowerCase(): String = lowercase()

fun String.split(separator: String): UTSArray<String> {
    val a = UTSArray<String>()
    a.addAll((this as CharSequence).split(separator))
    return a
}
