/*
 * Merges FFprobe media information into values the caller already has and reports the result. Each
 * constructor value acts as a default: a field is filled from the probe only while it is still
 * unset. For numbers, unset means zero or negative; for codec, it means empty or containing a
 * slash. hasAudio can only turn true. Container duration and bit_rate come from the format node,
 * the other fields come from video streams, and any audio stream sets hasAudio. A positive final
 * duration is stored in durationCache under srcPath. The callback fires whether or not the probe
 * succeeded.
 */
package uts.sdk.modules.ffmpegVideoEditor

import com.arthenica.ffmpegkit.MediaInformationSession
import com.arthenica.ffmpegkit.MediaInformationSessionCompleteCallback
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.inc

// MediaInformation 回调：解析 FFprobe 输出
class VideoInfoProbeCallback (private val callback: (result: UTSJSONObject) -> Unit, private val srcPath: String, private var duration: Number, private var width: Number, private var height: Number, private var bitrate: Number, private var fps: Number, private var codec: String, private var hasAudio: Boolean, private var rotation: Number, private var fileSize: Number) : MediaInformationSessionCompleteCallback {
  override fun apply(session: MediaInformationSession) {
    val returnCode = session.getReturnCode()
    if (returnCode != null && returnCode.getValue() == 0) {
      val mediaInfo = session.getMediaInformation()
      if (mediaInfo != null) {
        val prop = mediaInfo.getAllProperties() as UTSJSONObject
        // 关键节点对象提取
        val format = prop.get("format") as UTSJSONObject?
        val streams = prop.get("streams") as UTSArray<Any?>?
        if (format != null) {
          // 提取容器级信息
          val dur = format.get("duration") as String?
          if (dur != null && duration <= 0) {
            // 转换浮点时长
            duration = parseFloatLocal(dur)
          }
          val br = format.get("bit_rate") as String?
          if (br != null && bitrate <= 0) {
            // 转换视频码率
            bitrate = parseIntLocal(br)
          }
        }
        if (streams != null) {
          var j: Number = 0
          // With several video streams, the first stream that supplies a numeric field wins,
          // because later streams see a positive value and skip it. Codec is replaced only while
          // it is empty or contains a slash.
          while (j < streams.length) {
            val s = streams[j] as UTSJSONObject
            val codecType = s.get("codec_type") as String
            if (codecType == "video") {
              val w = s.get("width")?.toString()
              val h = s.get("height")?.toString()
              if (w != null && width <= 0) {
                // 转换物理宽度
                width = parseIntLocal(w)
              }
              if (h != null && height <= 0) {
                // 转换物理高度
                height = parseIntLocal(h)
              }
              val c = s.get("codec_name") as String?
              if (c != null && (codec.length == 0 || codec.indexOf("/") >= 0)) {
                // 压平为短编码
                codec = c
              }
              // A ratio such as 30000/1001 gives 29.97; 0/0 gives 0.
              val rfr = s.get("r_frame_rate") as String?
              if (rfr != null && fps <= 0) {
                // 转换原始帧率
                val fr = rfr.split("/")
                fps = if (fr.size == 2 && parseFloatLocal(fr[1]) > 0) parseFloatLocal(fr[0]) / parseFloatLocal(fr[1]) else parseFloatLocal(rfr)
              }
              val tags = s.get("tags") as UTSJSONObject?
              if (tags != null) {
                val rot = tags.get("rotate") as String?
                if (rot != null && rotation <= 0) {
                  // 转换显示画向角
                  rotation = parseIntLocal(rot)
                }
              }
            } else if (codecType == "audio") {
              // 提取真实声轨
              hasAudio = true
            }
            j++
          }
        }
      }
    }
    // This runs even after a failed probe, so a positive duration passed in by the caller is
    // cached too.
    if (duration > 0) {
      durationCache.set(srcPath, duration)
    }
    callback(_uO(
      "duration" to duration,
      "width" to width,
      "height" to height,
      "bitrate" to bitrate,
      "fps" to fps,
      "codec" to codec,
      "hasAudio" to hasAudio,
      "rotation" to rotation,
      "fileSize" to fileSize
    ))
  }
}
