/*
 * Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves: runs the machine's
 * ffmpeg and ffprobe programs with ProcessBuilder, streaming every output line to the log callback.
 */
package com.arthenica.ffmpegkit

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class ReturnCode(private val value: Int) {
    fun getValue(): Int = value
}

class Log(private val message: String) {
    fun getMessage(): String = message
}

fun interface LogCallback { fun apply(log: Log) }
fun interface FFmpegSessionCompleteCallback { fun apply(session: FFmpegSession) }
fun interface MediaInformationSessionCompleteCallback { fun apply(session: MediaInformationSession) }

open class FFmpegSession(private val returnCode: ReturnCode, private val logs: String) {
    fun getReturnCode(): ReturnCode? = returnCode
    fun getAllLogsAsString(): String? = logs
}

class MediaInformation(private val properties: UTSJSONObject) {
    /**
     * Holds the ffprobe JSON already turned into a UTSJSONObject, where FFmpegKit's
     * getAllProperties gives an org.json JSONObject.
     */
    fun getAllProperties(): UTSJSONObject = properties
}

class MediaInformationSession(returnCode: ReturnCode, logs: String, private val info: MediaInformation?) : FFmpegSession(returnCode, logs) {
    fun getMediaInformation(): MediaInformation? = info
}

object FFmpegKitConfig {
    @Volatile var logCallback: LogCallback? = null
    fun enableLogCallback(cb: LogCallback?) { logCallback = cb }
}

/** Splits a command on spaces; double quotes group one argument and are dropped. */
internal fun splitCommand(cmd: String): List<String> {
    val args = ArrayList<String>()
    val cur = StringBuilder()
    var quoted = false
    var started = false
    for (c in cmd) {
        if (c == '"') { quoted = !quoted; started = true }
        else if (c == ' ' && !quoted) { if (started) args.add(cur.toString()); cur.setLength(0); started = false }
        else { cur.append(c); started = true }
    }
    if (started) args.add(cur.toString())
    return args
}

internal val running = CopyOnWriteArrayList<Process>()

/** Runs a program to its end; returns the exit code (255 once cancelled) and the output. */
internal fun run(program: String, args: List<String>, log: Boolean): Pair<Int, String> {
    val p = ProcessBuilder(listOf(program) + args).redirectErrorStream(true).start()
    p.outputStream.close()
    running.add(p)
    val out = StringBuilder()
    try {
        p.inputStream.bufferedReader().forEachLine { line ->
            out.append(line).append('\n')
            if (log) FFmpegKitConfig.logCallback?.apply(Log(line))
        }
    } catch (e: java.io.IOException) {} // cancel closes the stream
    val code = p.waitFor()
    val cancelled = running.remove(p).not()
    return Pair(if (cancelled) 255 else code, out.toString())
}

object FFmpegKit {
    fun execute(cmd: String): FFmpegSession {
        val (code, logs) = run("ffmpeg", listOf("-nostdin") + splitCommand(cmd), true)
        return FFmpegSession(ReturnCode(code), logs)
    }

    /**
     * Starts a new thread for each call and returns null, where FFmpegKit's executeAsync returns
     * the session it starts.
     */
    fun executeAsync(cmd: String, cb: FFmpegSessionCompleteCallback): FFmpegSession? {
        Thread { cb.apply(execute(cmd)) }.start()
        return null
    }

    fun cancel() {
        for (p in running) { running.remove(p); p.destroy() }
    }
}

object FFprobeKit {
    fun getMediaInformation(path: String): MediaInformationSession {
        val (code, out) = run("ffprobe", listOf("-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", path), false)
        val info = if (code == 0) MediaInformation(toUts(JSONObject(out)) as UTSJSONObject) else null
        return MediaInformationSession(ReturnCode(code), out, info)
    }

    fun getMediaInformationAsync(path: String, cb: MediaInformationSessionCompleteCallback) {
        Thread { cb.apply(getMediaInformation(path)) }.start()
    }

    private fun toUts(v: Any?): Any? = when (v) {
        is JSONObject -> UTSJSONObject().also { o -> v.keys().forEach { k -> o.set(k, toUts(v.get(k))) } }
        is JSONArray -> UTSArray<Any?>().also { a -> for (i in 0 until v.length()) a.add(toUts(v.get(i))) }
        else -> v
    }
}
