/*
 * Checks each plug-in job against a 3 s, 320x240 clip that the machine's ffmpeg builds once per
 * class load, and checks the error paths against a missing file. call turns a job's callback into
 * a blocking answer. The component tests share the events list, which the component's listener
 * fills, and the main looper shadow, whose clock awaitMetadata steps until loadedmetadata arrives.
 * host calls page methods on the thread that their @JSMethod names.
 */
package uts.sdk.modules.ffmpegVideoEditor

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import com.arthenica.ffmpegkit.FFprobeKit
import com.taobao.weex.annotation.JSMethod
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

/** One test a job, through the ByJs entry points a page calls, on a clip made by Debian's ffmpeg. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
  companion object {
    val dir: File = java.nio.file.Files.createTempDirectory("jobs").toFile()
    /** 3 s, 320x240, 25 fps, mpeg4 video with aac audio. */
    val video: String = make("in.mp4", "-c:v mpeg4 -c:a aac")

    /**
     * Needs an ffmpeg program on the PATH. The command is split on single spaces, so the codecs
     * and the output path must hold no spaces. A nonzero exit fails the test through assertEquals.
     */
    fun make(name: String, codecs: String): String {
      val out = File(dir, name).path
      val cmd = "ffmpeg -v error -y -f lavfi -i testsrc=duration=3:size=320x240:rate=25 -f lavfi -i sine=duration=3 -shortest $codecs $out"
      assertEquals(0, ProcessBuilder(cmd.split(" ")).inheritIO().start().waitFor())
      return out
    }
  }

  @Before fun setUp() {
    UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())
    // Runs before every test so that an output left by one test is not taken for another's; recent
    // thumbnail caches are kept, as cleanupTempFilesKeepsRecentThumbnailCaches checks.
    cleanupTempFiles()
  }

  /** Starts a job with a JS-style callback and waits for its first answer. */
  fun call(start: (UTSCallback) -> Unit): UTSJSONObject {
    val q = LinkedBlockingQueue<UTSJSONObject>()
    start(UTSCallback { q.add(it[0] as UTSJSONObject) })
    // Only the first answer is read; if none comes within 60 s, poll gives null and !! fails the
    // test.
    return q.poll(60, TimeUnit.SECONDS)!!
  }

  fun info(path: String) = call { getVideoInfoByJs(path, it) }

  @Test fun getVideoInfoReadsTheClip() {
    val r = info(video)
    assertEquals(3.0, (r["duration"] as Number).toDouble(), 0.1)
    assertEquals(320, r["width"]); assertEquals(240, r["height"])
    assertEquals(true, r["hasAudio"])
    // Without a retriever, getVideoInfo leaves every value unset for ffprobe; its frame rate is a ratio.
    val probed = call { cb -> FFprobeKit.getMediaInformationAsync(video, VideoInfoProbeCallback({ cb.invoke(it) }, video, 0, 0, 0, 0, 0, "", false, 0, 0)) }
    // ffprobe gives the rate as 25/1, which must come out as 25.0 within 0.01.
    assertEquals(25.0, (probed["fps"] as Number).toDouble(), 0.01)
  }

  @Test fun trimVideoCutsTheRange() {
    val r = call { trimVideoByJs(video, 0.5, 2.0, 0, "", it) }
    assertEquals(0, r["ret"])
    // Cutting 0.5 to 2.0 s should leave 1.5 s; the output is measured again through getVideoInfo.
    assertEquals(1.5, (info(r["outputPath"] as String)["duration"] as Number).toDouble(), 0.3)
  }

  @Test fun trimFallsBackToReencodeWhenCopyFails() {
    // pcm audio cannot be copied into mp4, so only the mpeg4/aac command succeeds.
    val mkv = make("pcm.mkv", "-c:v mpeg4 -c:a pcm_s16le")
    val r = call { trimVideoByJs(mkv, 0.5, 2.0, 0, "", it) }
    assertEquals(0, r["ret"]); assertTrue(File(r["outputPath"] as String).length() > 0)
  }

  @Test fun compressVideoScalesDown() {
    val progress = LinkedBlockingQueue<Any?>()
    // Progress values are only collected; at least one must have arrived by the time the answer
    // does.
    val r = call { compressVideoByJs(video, 160, 0, 0, 28, 0, "", it, UTSCallback { progress.add(it[0]) }) }
    assertEquals(0, r["ret"])
    assertEquals(160, info(r["outputPath"] as String)["width"])
    assertTrue(progress.size > 0)
  }

  @Test fun getThumbnailsExtractsThenHitsTheCache() {
    val first = call { getThumbnailsByJs(video, 6, 160, 120, it) }
    // The first call extracts 6 images and reports a miss. The same video, count and size asked
    // again report a hit with the identical list of paths.
    assertEquals("miss", first["diagCache"]); assertEquals(6, (first["thumbnails"] as UTSArray<*>).length)
    val again = call { getThumbnailsByJs(video, 6, 160, 120, it) }
    assertEquals("hit", again["diagCache"]); assertEquals(first["thumbnails"], again["thumbnails"])
  }

  @Test fun captureFrameAtTimeWritesAPng() {
    val r = call { captureFrameAtTimeByJs(video, 1.0, 160, 120, 0, it) }
    // diagFrameW is the width of the decoded frame, the source's 320, not the 160 asked for.
    assertEquals(320, r["diagFrameW"])
    assertTrue(File(r["filePath"] as String).length() > 0)
  }

  @Test fun captureRequestsWaitingBehindAnotherAreReplaced() {
    val q = LinkedBlockingQueue<UTSJSONObject>()
    val cb = UTSCallback { q.add(it[0] as UTSJSONObject) }
    // All three start without waiting: 0.5 runs, 1.0 waits behind it and is then displaced by 1.5.
    // So of the first two answers, one is errCode -3 and one a written file; the third answer is
    // not awaited.
    for (t in listOf(0.5, 1.0, 1.5)) captureFrameAtTimeByJs(video, t, 160, 120, 0, cb)
    val answers = listOf(q.poll(60, TimeUnit.SECONDS)!!, q.poll(60, TimeUnit.SECONDS)!!)
    assertTrue(answers.any { it["errCode"] == -3 })
    assertTrue(answers.any { File(it["filePath"] as String).isFile })
  }

  @Test fun applyFilterToImageWritesAFilteredPng() {
    val png = call { captureFrameAtTimeByJs(video, 1.0, 160, 120, 0, it) }["filePath"] as String
    val r = call { applyFilterToImageByJs(png, "hue=s=0", "", it) }
    assertEquals(0, r["ret"]); assertTrue((r["outputPath"] as String).endsWith(".png"))
    // An empty filter leaves the image as it is and answers the input path; a filter holding
    // double quotes answers ret -1.
    assertEquals(png, call { applyFilterToImageByJs(png, "", "", it) }["outputPath"])
    assertEquals(-1, call { applyFilterToImageByJs(png, "hue=s=\"0\"", "", it) }["ret"])
  }

  @Test fun exportVideoTrimsAndSpeedsUp() {
    val progress = LinkedBlockingQueue<Number>()
    // 0.5 to 2.5 s is 2 s of source; halving timestamps and doubling the tempo gives about 1.0 s.
    // Every progress value must be a fraction no greater than 1.
    val r = call { exportVideoByJs(video, 0.5, 2.5, "setpts=PTS/2.0", "atempo=2.0", 0, 0, 0, 0, 0, "", "", 0, 0, 0, 0, it, UTSCallback { progress.add(it[0] as Number) }) }
    assertEquals(0, r["ret"])
    assertEquals(1.0, (info(r["outputPath"] as String)["duration"] as Number).toDouble(), 0.15)
    assertTrue(progress.all { it.toDouble() <= 1.0 } && progress.size > 0)
    // End 0 runs to the end of the clip.
    val toEnd = call { exportVideoByJs(video, 1.0, 0, "", "", 0, 0, 0, 0, 0, "", "", 0, 0, 0, 0, it) }
    // Starting at 1.0 on the 3 s clip leaves 2.0 s.
    assertEquals(2.0, (info(toEnd["outputPath"] as String)["duration"] as Number).toDouble(), 0.15)
  }

  @Test fun cancelTaskStopsARunningExport() {
    val q = LinkedBlockingQueue<UTSJSONObject>()
    // Scaling to 1920x1080 with boxblur over the whole clip keeps ffmpeg running past the 300 ms
    // wait. The cancelled export still answers, with err "cancelled".
    exportVideoByJs(video, 0, 0, "scale=1920:1080,boxblur=10", "", 0, 0, 0, 0, 0, "", "", 0, 0, 0, 0, UTSCallback { q.add(it[0] as UTSJSONObject) })
    Thread.sleep(300)
    cancelTaskByJs()
    assertEquals("cancelled", q.poll(60, TimeUnit.SECONDS)!!["err"])
  }

  @Test fun screenOrientationAndNavigationBarFollowTheActivity() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    UTSAndroid.setUniActivity(activity)
    setScreenOrientationByJs("landscape")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    // Any value other than landscape sets the activity back to portrait.
    setScreenOrientationByJs("other")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    // The navigation bar flag is read only after the main looper has run the pending work.
    setNavigationBarVisibleByJs(false); shadowOf(Looper.getMainLooper()).idle()
    val decor = activity.window.decorView
    assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
    setNavigationBarVisibleByJs(true); shadowOf(Looper.getMainLooper()).idle()
    assertEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
  }

  @Test fun cleanupTempFilesKeepsRecentThumbnailCaches() {
    val thumbs = call { getThumbnailsByJs(video, 2, 80, 60, it) }["thumbnails"] as UTSArray<*>
    val trimmed = call { trimVideoByJs(video, 0.5, 2.0, 0, "", it) }["outputPath"] as String
    cleanupTempFilesByJs()
    assertTrue(File(thumbs[0] as String).exists())
    // The thumbnail file survives cleanupTempFilesByJs, while the trimmed output is deleted.
    assertTrue(!File(trimmed).exists())
  }

  /**
   * JUnit builds a new JobsTest for each test, so events starts empty every time; it keeps only
   * event names.
   */
  val events = ArrayList<String>()
  val looper = shadowOf(Looper.getMainLooper())

  fun component(autoplay: Boolean): FilteredVideoComponent {
    val c = FilteredVideoComponent(UniSDKInstance(RuntimeEnvironment.getApplication()), AbsVContainer<Any>(null), AbsComponentData<Any>("filtered-video"))
    c.eventListener = { name, _ -> events.add(name) }
    c.`$init`(); c.componentSetAutoplay(autoplay)
    return c
  }

  fun awaitMetadata() {
    // Takes up to 50 steps of 100 ms looper time, each with a 20 ms real pause for other threads,
    // and stops at the first loadedmetadata; a failure message lists the events seen.
    for (i in 0 until 50) { looper.idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(20); if (events.contains("loadedmetadata")) break }
    assertTrue(events.toString(), events.contains("loadedmetadata"))
  }

  /** Calls a page method as the host does: on the main thread where its @JSMethod asks for it, else on the JS thread. */
  fun host(c: Any, name: String, vararg args: Any): Any? {
    val m = c.javaClass.methods.first { it.name == name }
    // With uiThread true the method runs right here on the test thread. With false it runs on a
    // fresh thread and blocks on FutureTask.get, which wraps any failure in an ExecutionException.
    if (m.getAnnotation(JSMethod::class.java).uiThread) return m.invoke(c, *args)
    val task = java.util.concurrent.FutureTask { m.invoke(c, *args) }
    Thread(task).start(); return task.get()
  }

  @Test fun filteredVideoComponentPlaysAndReportsMetadata() {
    val c = component(true)
    c.componentSetSrc(video)
    c.NVLoad(); c.NVLayouted()
    awaitMetadata()
    assertEquals(3.0, c.getDuration().toDouble(), 0.2)
    host(c, "play"); host(c, "seek", 1.0); host(c, "setPlaybackRate", 2.0); host(c, "pause")
    // Paused after seek(1.0), the position reads back exactly 1.0, and hue 30 from the params then
    // shows in the top-level gHue.
    assertTrue(events.contains("pause")); assertEquals(false, host(c, "isPlaying")); assertEquals(1.0, host(c, "getCurrentTime"))
    c.componentSetFilterParams(_uO("hue" to 30, "saturation" to 0.5)); assertEquals(30, gHue)
    // A new src reports its own metadata.
    events.clear(); c.componentSetSrc(video); awaitMetadata()
    // Once the looper runs, flipping sets the top-level gFrameLayout's scaleX to -1, and
    // unflipping sets it back to 1.
    c.componentSetHflip(true); looper.idle(); assertEquals(-1f, gFrameLayout!!.scaleX, 0f)
    c.componentSetHflip(false); looper.idle(); assertEquals(1f, gFrameLayout!!.scaleX, 0f)
    c.NVUnloaded()
  }

  @Test fun filteredVideoComponentWithoutAutoplayStaysPaused() {
    val c = component(false)
    c.componentSetSrc(video)
    c.NVLoad()
    awaitMetadata()
    // Without autoplay, and with no NVLayouted call, the component reports no playing and no play
    // event.
    assertTrue(!c.isPlaying() && !events.contains("play"))
    c.NVUnloaded()
  }

  @Test fun jobsAnswerAnErrorForAMissingInput() {
    val none = File(dir, "none.mp4").path
    // getVideoInfo answers a missing file with width 0 rather than an error; thumbnails and
    // capture report errCode -1, the other jobs ret -1.
    assertEquals(0, info(none)["width"])
    assertEquals(-1, call { trimVideoByJs(none, 0.5, 2.0, 0, "", it) }["ret"])
    assertEquals(-1, call { compressVideoByJs(none, 160, 0, 0, 28, 0, "", it) }["ret"])
    assertEquals(-1, call { getThumbnailsByJs(none, 3, 160, 120, it) }["errCode"])
    assertEquals(-1, call { captureFrameAtTimeByJs(none, 1.0, 160, 120, 0, it) }["errCode"])
    assertEquals(-1, call { applyFilterToImageByJs(none, "hue=s=0", "", it) }["ret"])
    assertEquals(-1, call { exportVideoByJs(none, 0, 0, "", "", 0, 0, 0, 0, 0, "", "", 0, 0, 0, 0, it) }["ret"])
  }
}
