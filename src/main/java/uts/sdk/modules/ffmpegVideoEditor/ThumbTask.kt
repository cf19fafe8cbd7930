/*
 * Builds thumbnails for one video into a fresh cache directory keyed by source path and size, then
 * reports them through the callback. It clears any earlier directory and probes the duration. It
 * tries extractThumbsWithRetriever first and falls back to extractThumbsWithFFmpeg when fewer than
 * count paths come back. It reports either the list with diagnostic fields, or an empty list with
 * errCode -1.
 */
package uts.sdk.modules.ffmpegVideoEditor

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import java.io.File

// 缩略图提取任务
class ThumbTask (
  private val srcPath: String,
  private val count: Number,
  private val width: Number,
  private val height: Number,
  private val callback: (thumbs: UTSJSONObject) -> Unit
) {

  fun execute() {
    val dir = thumbCacheDir(srcPath, width, height)
    val dirFile = File(dir)
    // 旧残留清除
    if (dirFile.exists()) {
      deleteRecursive(dirFile)
    }
    dirFile.mkdirs()

    // 获取时长
    val duration = probeDuration(srcPath)

    // 尝试 MediaMetadataRetriever
    var thumbs = extractThumbsWithRetriever(srcPath, count, duration, width, height, dir)
    // MediaMetadataRetriever 提取数量不足时回退 FFmpeg
    if (thumbs.length < count) {
      // The directory is emptied before the fallback so partial retriever output is not mixed with
      // FFmpeg output. A failed delete is ignored.
      try { deleteRecursive(dirFile) } catch (e: Throwable) {}
      dirFile.mkdirs()
      thumbs = extractThumbsWithFFmpeg(srcPath, count, duration, width, height, dir)
    }
    if (thumbs.length > 0) {
      callback(_uO(
        "thumbnails" to thumbs,
        "diagCache" to "miss",
        "diagExtractedCnt" to thumbs.length,
        "diagDuration" to duration
      ))
    } else {
      try { deleteRecursive(dirFile) } catch (e: Throwable) {}
      callback(_uO(
        "thumbnails" to UTSArray<String>(),
        "errCode" to -1,
        "errMsg" to "Failed to extract thumbnails",
        "diagCache" to "miss",
        "diagDuration" to duration
      ))
    }
  }
}
