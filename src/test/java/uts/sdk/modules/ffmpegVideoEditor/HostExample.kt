/*
 * Runs every page-facing job, the preview component and the two WeChat activities once, in a
 * single Robolectric test, and prints each answer as a one-line JSON record. call blocks on a
 * queue that the result callback fills, while progress values print as they come. Jobs therefore
 * run one at a time, and an earlier answer, such as the captured PNG, can feed a later job. UI
 * effects only show after the shared main looper has been stepped.
 */
package uts.sdk.modules.ffmpegVideoEditor

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.norveren.rmrh.wxapi.WXEntryActivity
import com.norveren.rmrh.wxapi.WXPayEntryActivity
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, as the uni-app host would play it: hands over context and activity, calls every
 * job through its ByJs function, mounts the preview component and starts the WeChat activities.
 * Run: mvn -q test -Dtest=HostExample -Dvideo=/path/to/in.mp4
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  val looper = shadowOf(Looper.getMainLooper())

  /**
   * v is spliced in unquoted, so callers pass text that is already quoted, as with "done" below,
   * or a value whose toString is JSON.
   */
  fun say(job: String, v: Any?) = println("{\"job\":\"$job\",\"result\":$v}")

  /** Calls a job and waits for its answer, printing progress as it comes. */
  fun call(job: String, start: (UTSCallback, UTSCallback) -> Unit): UTSJSONObject {
    val q = LinkedBlockingQueue<UTSJSONObject>()
    start(UTSCallback { q.add(it[0] as UTSJSONObject) }, UTSCallback { say("$job.progress", it[0]) })
    // Waits at most 120 s and reads only the first answer; if none comes, poll gives null and the
    // !! ends the test.
    return q.poll(120, TimeUnit.SECONDS)!!.also { say(job, it) }
  }

  /**
   * Advances the looper clock in 100 ms steps, with a 20 ms real pause after each so that other
   * threads can post meanwhile; ms is cut to whole steps, so 1500 gives 15 steps.
   */
  fun idle(ms: Long) { for (i in 0 until ms / 100) { looper.idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(20) } }

  @Test fun run() {
    // Without -Dvideo this uses JobsTest.video, the 3 s clip that JobsTest builds with ffmpeg when
    // that class loads.
    val video = System.getProperty("video") ?: JobsTest.video
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    UTSAndroid.setAppContext(activity.application); UTSAndroid.setUniActivity(activity)

    call("getVideoInfo") { cb, _ -> getVideoInfoByJs(video, cb) }
    call("trimVideo") { cb, p -> trimVideoByJs(video, 0.5, 2.0, 0, "", cb, p) }
    call("compressVideo") { cb, p -> compressVideoByJs(video, 160, 0, 0, 28, 0, "", cb, p) }
    call("getThumbnails") { cb, _ -> getThumbnailsByJs(video, 3, 160, 120, cb) }
    // The same request again; in JobsTest a repeat with equal arguments answers from the thumbnail
    // cache.
    call("getThumbnails") { cb, _ -> getThumbnailsByJs(video, 3, 160, 120, cb) }
    val png = call("captureFrameAtTime") { cb, _ -> captureFrameAtTimeByJs(video, 1.0, 160, 120, 0, cb) }["filePath"] as String
    call("applyFilterToImage") { cb, _ -> applyFilterToImageByJs(png, "hue=s=0", "", cb) }
    // Cuts 0.5 to 2.5 s, a 2 s span; setpts=PTS/2.0 together with atempo=2.0 plays it at double
    // speed, so about 1 s comes out.
    call("exportVideo") { cb, p -> exportVideoByJs(video, 0.5, 2.5, "setpts=PTS/2.0,transpose=1,hflip,hue=s=0", "atempo=2.0", 0, 0, 0, 0, 0, "", "", 0, 0, 0, 0, cb, p) }
    // The heavy scale and blur keep the export busy, and it gets no progress callback; cancelTask
    // 300 ms in makes it answer, which is what call waits for.
    call("cancelTask") { cb, _ ->
      exportVideoByJs(video, 0, 0, "scale=1920:1080,boxblur=10", "", 0, 0, 0, 0, 0, "", "", 0, 0, 0, 0, cb)
      Thread.sleep(300); cancelTaskByJs()
    }
    setScreenOrientationByJs("landscape"); say("setScreenOrientation", activity.requestedOrientation)
    setNavigationBarVisibleByJs(false); looper.idle(); say("setNavigationBarVisible", activity.window.decorView.systemUiVisibility)
    cleanupTempFilesByJs(); say("cleanupTempFiles", "\"done\"")

    val c = FilteredVideoComponent(UniSDKInstance(activity), AbsVContainer<Any>(null), AbsComponentData<Any>("filtered-video"))
    c.eventListener = { name, data -> say("component.event", "{\"$name\":${JSON.stringify(data)}}") }
    c.`$init`(); c.NVLoad(); c.componentSetAutoplay(true); c.componentSetSrc(video); c.NVLayouted()
    idle(1500)
    fun state() = say("component.state", "{\"currentTime\":${c.getCurrentTime()},\"duration\":${c.getDuration()},\"isPlaying\":${c.isPlaying()}}")
    state()
    c.pause(); c.seek(1.0); c.setPlaybackRate(2.0); c.componentSetMuted(true); state()
    c.componentSetHflip(true); looper.idle(); say("component.hflip", "{\"scaleX\":${gFrameLayout!!.scaleX}}")
    c.componentSetPlayerAction("play"); c.componentSetPlayerActionId(1); idle(1000); state()
    c.setFilter(0, 0); c.componentSetFilterParams(_uO("hue" to 30, "saturation" to 1.5)); idle(1000); state()
    c.componentSetPlayerActionData(0.5); c.componentSetPlayerAction("playFrom"); c.componentSetPlayerActionId(2); idle(4000); state()
    c.NVUnloaded()

    for (cls in listOf(WXEntryActivity::class.java, WXPayEntryActivity::class.java)) {
      val a = Robolectric.buildActivity(cls, Intent().putExtra("errCode", 0)).setup().get()
      say(cls.simpleName, "{\"resultCode\":${shadowOf(a).resultCode},\"finishing\":${a.isFinishing}}")
    }
  }
}
