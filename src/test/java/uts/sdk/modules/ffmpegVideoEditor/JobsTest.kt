package uts.sdk.modules.ffmpegVideoEditor

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** One test a job, through the ByJs entry points a page calls, on a clip made by Debian's ffmpeg. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
  companion object {
    val dir: File = java.nio.file.Files.createTempDirectory("jobs").toFile()
    /** 3 s, 320x240, 25 fps, mpeg4 video with aac audio. */
    val video: String = make("in.mp4", "-c:v mpeg4 -c:a aac")

    fun make(name: String, codecs: String): String {
      val out = File(dir, name).path
      val cmd = "ffmpeg -v error -y -f lavfi -i testsrc=duration=3:size=320x240:rate=25 -f lavfi -i sine=duration=3 -shortest $codecs $out"
      assertEquals(0, ProcessBuilder(cmd.split(" ")).inheritIO().start().waitFor())
      return out
    }
  }

  @Before fun setUp() {
    UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())
    cleanupTempFiles()
  }

  /** Starts a job with a JS-style callback and waits for its first answer. */
  fun call(start: (UTSCallback) -> Unit): UTSJSONObject {
    val q = LinkedBlockingQueue<UTSJSONObject>()
    start(UTSCallback { q.add(it[0] as UTSJSONObject) })
    return q.poll(60, TimeUnit.SECONDS)!!
  }

  fun info(path: String) = call { getVideoInfoByJs(path, it) }

  @Test fun getVideoInfoReadsTheClip() {
    val r = info(video)
    assertEquals(3.0, (r["duration"] as Number).toDouble(), 0.1)
    assertEquals(320, r["width"]); assertEquals(240, r["height"])
    assertEquals(true, r["hasAudio"])
  }

  @Test fun trimVideoCutsTheRange() {
    val r = call { trimVideoByJs(video, 0.5, 2.0, 0, "", it) }
    assertEquals(0, r["ret"])
    assertEquals(1.5, (info(r["outputPath"] as String)["duration"] as Number).toDouble(), 0.3)
  }
}
