/*
 * Stand-in for the device's media framework behind android.media.MediaMetadataRetriever: a
 * Robolectric shadow, registered in robolectric.properties, that answers metadata from ffprobe
 * and frames from an image that ffmpeg extracts.
 */
package shadows

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(MediaMetadataRetriever::class)
class MediaMetadataRetrieverShadow {
    private var path: String? = null
    private val metadata = HashMap<Int, String>()

    @Implementation
    fun setDataSource(path: String) {
        val p = ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", path).start()
        val out = p.inputStream.bufferedReader().readText()
        if (p.waitFor() != 0) throw IllegalArgumentException("cannot read " + path)
        this.path = path
        metadata.clear()
        val format = JSONObject(out).getJSONObject("format")
        val streams = JSONObject(out).getJSONArray("streams")
        metadata[MediaMetadataRetriever.METADATA_KEY_DURATION] = Math.round(format.optDouble("duration", 0.0) * 1000).toString()
        format.optString("bit_rate").takeIf { it.isNotEmpty() }?.let { metadata[MediaMetadataRetriever.METADATA_KEY_BITRATE] = it }
        val names = format.optString("format_name").split(",")
        metadata[MediaMetadataRetriever.METADATA_KEY_MIMETYPE] = "video/" + (if (names.contains("mp4")) "mp4" else names[0])
        for (i in streams.length() - 1 downTo 0) {
            val s = streams.getJSONObject(i)
            if (s.optString("codec_type") == "audio") metadata[MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO] = "yes"
            if (s.optString("codec_type") != "video") continue
            metadata[MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH] = s.getInt("width").toString()
            metadata[MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT] = s.getInt("height").toString()
            metadata[MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION] = s.optJSONObject("tags")?.optString("rotate", "0") ?: "0"
            val fr = s.optString("r_frame_rate", "0/1").split("/")
            // The shadow fills this key from r_frame_rate for every video, so 25/1 gives 25.0;
            // Android fills it only for media that record a capture rate.
            metadata[MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE] = (fr[0].toDouble() / fr[1].toDouble()).toString()
        }
    }

    @Implementation
    fun extractMetadata(keyCode: Int): String? = metadata[keyCode]

    /**
     * The option is ignored here, and ffmpeg takes the first frame from timeUs on; Android picks a
     * sync, previous or closest frame by the option.
     */
    @Implementation
    fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        val src = path ?: throw IllegalStateException("no data source")
        val out = File.createTempFile("frame", ".png")
        try {
            ProcessBuilder("ffmpeg", "-nostdin", "-v", "quiet", "-y", "-ss", (timeUs / 1e6).toString(), "-i", src, "-frames:v", "1", out.path)
                .start().waitFor()
            return if (out.length() > 0) BitmapFactory.decodeFile(out.path) else null
        } finally {
            out.delete()
        }
    }
}
