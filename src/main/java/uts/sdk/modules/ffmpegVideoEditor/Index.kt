/*
 * Implements an Android video-editing module for JS callers: reading video metadata, trimming,
 * compressing, exporting with filter chains, extracting thumbnails and single frames, filtering
 * still images, plus screen orientation and navigation-bar control. Metadata and frames are read
 * first from one shared, cached MediaMetadataRetriever, with FFprobeKit or FFmpegKit as the second
 * route. Encoding work is built as a single command string and run through FFmpegKit
 * asynchronously, and a callback object receives the session outcome. Module-level state is shared
 * by all calls: the cached retriever and its path, durationCache, the export progress callback,
 * its total and the cancel flag, and the capture task slots with taskGeneration. Each ByJs wrapper
 * turns a UTSCallback into a Kotlin lambda and delegates to the plain function.
 */
package uts.sdk.modules.ffmpegVideoEditor

import android.view.TextureView
import android.widget.FrameLayout

import androidx.media3.exoplayer.ExoPlayer

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFprobeKit

import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.indexOf
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.substring
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString

// 预览播放器及画面调节的全局状态
var gPlayer: ExoPlayer? = null
var gFrameLayout: FrameLayout? = null
var gTextureView: TextureView? = null
var gHflip: Boolean = false
var gVflip: Boolean = false
var gHue: Number = 0
var gSaturation: Number = 1

/**
 * Single-entry retriever cache keyed by cachedRetrieverPath; only getRetriever and
 * releaseCachedRetriever change these two fields, so callers borrow the retriever and must not
 * release it themselves.
 */
var cachedRetriever: android.media.MediaMetadataRetriever? = null
var cachedRetrieverPath: String = ""

/**
 * Returns the cached retriever when the path matches exactly, so repeated calls for one video skip
 * setDataSource; any other path releases the old instance first. On a failed open the cache stays
 * cleared (path ""), so the next call for the same path tries again, and null is returned.
 */
fun getRetriever(srcPath: String): android.media.MediaMetadataRetriever? {
  if (cachedRetrieverPath == srcPath) {
    return cachedRetriever;
  }
  // 路径变了 → 释放旧的，创建新的
  releaseCachedRetriever();
  var retr = android.media.MediaMetadataRetriever();
  try {
    retr.setDataSource(srcPath);
    cachedRetriever = retr;
    cachedRetrieverPath = srcPath;
    return retr;
  } catch (err: Throwable) {
    try { retr.release(); } catch (e: Throwable) {}
    return null;
  }
}

/**
 * Clears both cache fields even if release throws, so getRetriever never hands out a released
 * instance.
 */
fun releaseCachedRetriever() {
  if (cachedRetriever != null) {
    try { cachedRetriever!!.release(); } catch (e: Throwable) {}
  }
  cachedRetriever = null;
  cachedRetrieverPath = "";
}

/**
 * Creates missing parent directories and returns the path unchanged; a failed mkdirs is not
 * reported and surfaces later when the file is written.
 */
fun ensureParentDir(rawPath: String): String {
  var f = java.io.File(rawPath);
  var dir = f.getParentFile();
  if (dir != null && !dir.exists()) {
    dir.mkdirs();
  }
  return rawPath;
}

/**
 * Prefers the app's external files directory, then its internal files directory; the fixed path is
 * used only when no app context is available.
 */
fun getCacheDir(): java.io.File {
  var context = UTSAndroid.getAppContext();
  if (context != null) {
    var extDir = context.getExternalFilesDir(null);
    if (extDir != null) {
      return extDir;
    }
    return context.getFilesDir();
  }
  return java.io.File("/data/data/com.example/app_cache");
}

/**
 * Builds a unique name under video_editor, for example prefix "trim_" gives trim_<epoch
 * ms>_<random 0..999999>.mp4; the random part keeps two calls in the same millisecond apart.
 */
fun buildOutputPath(prefix: String): String {
  var cacheDir = getCacheDir();
  var editorDir = java.io.File(cacheDir, "video_editor");
  if (!editorDir.exists()) {
    editorDir.mkdirs();
  }
  var filename = prefix + Date.now().toString(10) + "_" + Math.floor(Math.random() * 1000000).toString(10) + ".mp4";
  return java.io.File(editorDir, filename).getAbsolutePath();
}

/**
 * An empty or relative caller path is replaced by a generated path in the cache directory; an
 * absolute path is kept and only its parent directories are created.
 */
fun resolveOutputPath(rawPath: String, prefix: String): String {
  if (rawPath.length == 0 || !rawPath.startsWith("/")) {
    return buildOutputPath(prefix);
  }
  return ensureParentDir(rawPath);
}

/**
 * The cache key combines the path hash in base 36, the file size and the requested thumbnail size,
 * so replacing the file with one of a different size or asking for another thumbnail size gives a
 * new directory. A missing file counts as size 0. The trailing slash is part of the returned
 * string.
 */
fun thumbCacheDir(videoPath: String, width: Number, height: Number): String {
  var file = java.io.File(videoPath);
  var fileSize: Number = 0;
  if (file.exists()) fileSize = file.length();
  var hashPart = "v3_" + (videoPath.hashCode() as Number).toString(36) + "_" + fileSize.toString(10) + "_" + width.toString(10) + "_" + height.toString(10);
  var cacheDir = getCacheDir();
  return java.io.File(cacheDir, "video_editor").getAbsolutePath() + "/thcache_" + hashPart + "/";
}

fun resolveInputPath(rawPath: String): String {
  if (rawPath.startsWith("file://")) {
    return rawPath.substring(7);
  }
  return rawPath;
}

// FFmpegKit 按空格和双引号拆分命令字符串，值中含双引号时无法作为单个参数传递
private fun hasDoubleQuote(vararg values: String): Boolean {
  // Stops at the first value that contains a double quote; callers then refuse to build a command.
  for (v in values) {
    if (v.contains("\"")) return true;
  }
  return false;
}

// ── 旋转+缩放 Bitmap ──
fun scaleCropBitmap(
  source: android.graphics.Bitmap,
  targetW: Number,
  targetH: Number,
  rotation: Number,
  encodedW: Number,
  encodedH: Number
): android.graphics.Bitmap {
  // 按需旋转：帧尺寸已与旋转后的编码尺寸一致时跳过
  var needRotate = !numberEquals(rotation, 0);
  // Skips rotation when the decoded frame already has the rotated encoded size within 2 px.
  // Example: rotation 90, encoded 1920x1080, frame 1080x1920 gives ew=1080, eh=1920, both
  // differences 0, so no rotation. With unknown encoded size (0) the metadata angle alone decides.
  if (needRotate && encodedW > 0 && encodedH > 0) {
    var isVertical = numberEquals(rotation, 90) || numberEquals(rotation, 270);
    var ew = if (isVertical) encodedH else encodedW;
    var eh = if (isVertical) encodedW else encodedH;
    needRotate = Math.abs(source.getWidth() - ew) > 2 || Math.abs(source.getHeight() - eh) > 2;
  }
  var bitmap = if (needRotate) {
    var matrix = android.graphics.Matrix();
    matrix.postRotate(rotation.toFloat());
    // The source bitmap is recycled once rotated, so after this call callers must check isRecycled
    // before recycling it themselves.
    val newBmp = android.graphics.Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    source.recycle();
    newBmp;
  } else {
    source;
  };
  // 缩放（等比例缩小到目标尺寸以内，不放大）
  var bw: Number = bitmap.getWidth();
  var bh: Number = bitmap.getHeight();
  // The scale is the smaller of the two ratios, capped at 1 so small frames are never enlarged.
  // Example: target 160x90, bitmap 1080x1920 gives min(0.148, 0.047)=0.047, so 50x90. A target of
  // 0 gives scale 0 and a 0-sized request to createScaledBitmap.
  var scale = Math.min(Math.min(targetW / bw, targetH / bh), 1.0);
  if (scale < 1.0) {
    var sw = (bw * scale).toInt();
    var sh = (bh * scale).toInt();
    var scaled = android.graphics.Bitmap.createScaledBitmap(bitmap, sw, sh, true);
    bitmap.recycle();
    return scaled;
  }
  return bitmap;
}

// ── MediaMetadataRetriever 单帧抽取 ──
fun extractFrameWithRetriever(
  srcPath: String, timeSec: Number,
  width: Number, height: Number,
  outPath: String,
  diag: FrameDiagInfo
): Boolean {
  // Shares the cached retriever, so a call for another video releases the one a previous caller
  // was using.
  var retriever = getRetriever(srcPath);
  if (retriever == null) {
    return false;
  }
  try {
    // 读取旋转角和编码尺寸，供 scaleCropBitmap 判断是否需要旋转
    var rotation: Number = 0;
    // Missing or non-numeric metadata becomes 0 through parseIntLocal, which disables the size
    // check in scaleCropBitmap.
    var rotStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
    if (rotStr != null) {
      rotation = parseIntLocal(rotStr);
    }
    var encodedW: Number = 0;
    var encodedH: Number = 0;
    var wStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    var hStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    if (wStr != null) encodedW = parseIntLocal(wStr);
    if (hStr != null) encodedH = parseIntLocal(hStr);
    diag.rotation = rotation;
    diag.encodedW = encodedW;
    diag.encodedH = encodedH;

    // Time is converted to microseconds; OPTION_NEXT_SYNC returns the sync frame at or after that
    // time, so the image can come from slightly later than timeSec.
    var bitmap = retriever.getFrameAtTime((timeSec * 1000000).toLong(), android.media.MediaMetadataRetriever.OPTION_NEXT_SYNC);
    if (bitmap == null) {
      return false;
    }
    diag.frameW = bitmap.getWidth();
    diag.frameH = bitmap.getHeight();

    // scaleCropBitmap may return the same bitmap object or a new one, and may already have
    // recycled the source; the isRecycled check below covers both cases.
    var scaled = scaleCropBitmap(bitmap, width, height, rotation, encodedW, encodedH);
    val fos = java.io.FileOutputStream(outPath);
    try {
      scaled.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
    } finally {
      fos.close();
    }
    if (!bitmap.isRecycled()) {
      bitmap.recycle();
    }
    scaled.recycle();

    var outFile = java.io.File(outPath);
    // Success requires a non-empty PNG on disk; any exception, including a write failure, reports
    // false.
    return outFile.exists() && outFile.length() > 0;
  } catch (e: Throwable) {
    return false;
  }
}

// ── MediaMetadataRetriever 批量抽帧（复用 Retriever 避免初始化开销） ──
fun extractThumbsWithRetriever(
  srcPath: String, count: Number, duration: Number,
  width: Number, height: Number,
  thumbDir: String
): UTSArray<String> {
  // Missing retriever yields an empty array, which callers can treat as the signal to try another
  // route.
  var retriever = getRetriever(srcPath);
  var paths: UTSArray<String> = UTSArray<String>();
  if (retriever == null) return paths;
  try {
    var rotation: Number = 0;
    var rotStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
    if (rotStr != null) rotation = parseIntLocal(rotStr);
    var encodedW: Number = 0;
    var encodedH: Number = 0;
    var wStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    var hStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    if (wStr != null) encodedW = parseIntLocal(wStr);
    if (hStr != null) encodedH = parseIntLocal(hStr);

    var i: Number = 0;
    while (i < count) {
      // Frames sit at equal gaps that exclude both ends: duration 10 s, count 4 gives 2, 4, 6 and
      // 8 s, that is duration*(i+1)/(count+1).
      var ts = duration * (i + 1) / (count + 1) * 1000000;
      var bitmap = retriever.getFrameAtTime(ts.toLong(), android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
      // A null frame is skipped without a placeholder, so the result can hold fewer than count
      // paths; file names still follow i, leaving gaps such as thumb_001 and thumb_003.
      if (bitmap != null) {
        var scaled = scaleCropBitmap(bitmap, width, height, rotation, encodedW, encodedH);
        var filename = "thumb_" + pad3(i + 1) + ".jpg";
        var outFile = java.io.File(thumbDir, filename);
        val fos = java.io.FileOutputStream(outFile.getAbsolutePath());
        try {
          scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, fos);
        } finally {
          fos.close();
        }
        if (!bitmap.isRecycled()) bitmap.recycle();
        scaled.recycle();
        paths.push(outFile.getAbsolutePath());
      }
      i += 1;
    }
  } catch (e: Throwable) {}
  return paths;
}

// ── fallback: FFmpeg 批量抽帧 ──
fun extractThumbsWithFFmpeg(
  srcPath: String, count: Number, duration: Number,
  width: Number, height: Number,
  thumbDir: String
): UTSArray<String> {
  var inputPath = resolveInputPath(srcPath);
  // A quote in either path would split the command string, so an empty result is returned instead.
  if (hasDoubleQuote(inputPath, thumbDir)) {
    return UTSArray<String>();
  }
  // Example: duration 10, count 4 gives step 2, filter fps=1/2, and count+1 = 5 frames numbered
  // from thumb_000; the first output frame, thumb_000, is dropped below, leaving up to 4
  // thumbnails. Scaling keeps the aspect ratio within width x height.
  var step = duration / (count + 1);
  var outPattern = thumbDir + "/thumb_%03d.jpg";
  var ff = "fps=1/" + step.toString(10) + ",scale=" + width.toString(10) + ":" + height.toString(10) + ":force_original_aspect_ratio=decrease";
  var cmd = "-y -vsync 0 -i \"" + inputPath + "\" -vf \"" + ff + "\" -frames:v " + (count + 1).toString(10) + " -q:v 4 -start_number 0 \"" + outPattern + "\"";
  var session = FFmpegKit.execute(cmd);
  var rc = session.getReturnCode();
  var paths: UTSArray<String> = UTSArray<String>();
  // Only return code 0 is read; any non-zero or missing code gives an empty array.
  if (rc != null && rc.getValue() == 0) {
    var dir = java.io.File(thumbDir);
    var files = dir.listFiles()?.sortedArray();
    if (files != null) {
      var fileIdx = 0;
      // Collects non-empty .jpg files other than thumb_000 until count paths are found, taking
      // them in name order, which is time order.
      while (fileIdx < files.size && paths.length < count) {
        var f = files[fileIdx];
        var fname = f.getName();
        if (f.isFile()) {
          var valid = fname.endsWith(".jpg") && fname != "thumb_000.jpg" && f.length() > 0;
          if (valid) {
            paths.push(f.getAbsolutePath());
          }
        }
        fileIdx += 1;
      }
    }
  }
  return paths;
}

// ── mime to codec ──
fun mimeToCodec(mime: String): String {
  // Maps known MediaFormat video mimes to FFmpeg codec names; the container mimes video/mp4 and
  // video/quicktime are reported as h264, and any unlisted mime is returned unchanged.
  if (mime == "video/avc") return "h264";
  if (mime == "video/hevc") return "hevc";
  if (mime == "video/mp4v-es") return "mpeg4";
  if (mime == "video/x-vnd.on2.vp8") return "vp8";
  if (mime == "video/x-vnd.on2.vp9") return "vp9";
  if (mime == "video/3gpp") return "h263";
  if (mime == "video/mp4") return "h264";
  if (mime == "video/quicktime") return "h264";
  return mime;
}

// ── getVideoInfo (MediaMetadataRetriever) ──
fun getVideoInfo(srcPath: String, callback: (res: UTSJSONObject) -> Unit) {
  // Values stay at their defaults (0, empty string, false) when a metadata key is absent or
  // unreadable; fps comes from the capture frame rate key, so it stays 0 when that key is absent.
  var inputPath = resolveInputPath(srcPath);
  var duration: Number = 0.0;
  var width: Number = 0;
  var height: Number = 0;
  var bitrate: Number = 0;
  var fps: Number = 0.0;
  var codec = "";
  var hasAudio = false;
  var rotation: Number = 0;

  var file = java.io.File(inputPath);
  var fileSize: Number = if (file.exists()) file.length() else 0;

  var retriever = getRetriever(inputPath);
  if (retriever != null) {
    try {
      var durStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
      if (durStr != null) duration = parseFloatLocal(durStr) / 1000.0;
      var wStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
      if (wStr != null) width = parseIntLocal(wStr);
      var hStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
      if (hStr != null) height = parseIntLocal(hStr);
      var brStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE);
      if (brStr != null) bitrate = parseIntLocal(brStr);
      var rotStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      if (rotStr != null) rotation = parseIntLocal(rotStr);
      var fpsStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
      if (fpsStr != null) fps = parseFloatLocal(fpsStr);
      var hasAudioStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
      // METADATA_KEY_HAS_AUDIO reports "yes" when an audio track exists; anything else counts as
      // no audio.
      hasAudio = hasAudioStr != null && hasAudioStr.toLowerCase() == "yes";
      try {
        var mime = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        if (mime != null) codec = mimeToCodec(mime);
      } catch (e: Throwable) {}
    } catch (e: Throwable) {
      hasAudio = false;
    }
  }

  // The synchronous callback is used only with a positive duration; that duration is also stored
  // in durationCache for later compress and export calls.
  if (retriever != null && duration > 0) {
    durationCache.set(inputPath, duration);
    callback(_uO("duration" to duration, "width" to width, "height" to height, "bitrate" to bitrate, "fps" to fps, "codec" to codec, "hasAudio" to hasAudio, "rotation" to rotation, "fileSize" to fileSize));
    return;
  }

  // Retriever 不可用或未取得时长 → FFprobe 异步补全
  FFprobeKit.getMediaInformationAsync(inputPath, VideoInfoProbeCallback(callback, inputPath, duration, width, height, bitrate, fps, codec, hasAudio, rotation, fileSize));
}

// ── trimVideo (with transcode fallback for copy-codec failure) ──
fun trimVideo(srcPath: String, startTime: Number, endTime: Number, bitrate: Number, outputPath: String, callback: (res: UTSJSONObject) -> Unit, progressCallback: ((progress: Number) -> Unit)? = null) {
  // Each new job resets the shared cancel flag that cancelTask sets.
  exportCancelled = false;
  // endTime is assumed to be larger than startTime; a non-positive length still builds commands,
  // only the progress total falls back to 1.
  var duration = endTime - startTime;
  var inputPath = resolveInputPath(srcPath);
  var outPath = resolveOutputPath(outputPath, "trim_");
  if (hasDoubleQuote(inputPath, outPath)) {
    callback(_uO("ret" to -1, "msg" to "invalid path"));
    return;
  }
  // Example: 3725.5 s formats as 01:02:05.500.
  var startStr = formatSeconds(startTime);
  var durStr = formatSeconds(duration);

  // Fast copy path
  var copyCmd = "-y -ss " + startStr + " -i \"" + inputPath + "\" -t " + durStr + " -map 0:v:0 -map 0:a:0? -c copy -avoid_negative_ts make_zero \"" + outPath + "\"";

  // Transcode fallback: 重新编码的备用命令
  var encCmd = "-y -i \"" + inputPath + "\"";
  // Here -ss follows -i, so FFmpeg decodes from the start and drops frames up to the start point,
  // which is slower but frame accurate.
  encCmd = encCmd + " -ss " + startStr;
  encCmd = encCmd + " -t " + durStr;
  encCmd = encCmd + " -map 0:v:0 -map 0:a:0?";
  encCmd = encCmd + " -c:v mpeg4 -q:v 2 -pix_fmt yuv420p -c:a aac";
  encCmd = encCmd + " -color_primaries bt709 -color_trc bt709 -colorspace bt709";
  encCmd = encCmd + " -avoid_negative_ts make_zero";
  // Bitrate is in kbit/s; 0 or less leaves the rate to -q:v 2.
  if (bitrate > 0) encCmd = encCmd + " -b:v " + bitrate.toString(10) + "k";
  encCmd = encCmd + " \"" + outPath + "\"";

  // 注册全局进度回调（幂等，仅首次生效）并设置本次进度总时长
  ensureExportLogCallback();
  // Progress state is global, so a new export replaces the progress target of any export still
  // running.
  exportProgressCb = progressCallback;
  exportProgressTotal = if (duration > 0) duration else 1.0;

  // The copy command runs first; encCmd, outPath, duration and srcPath are handed to
  // TrimRetryCallback, which receives the session outcome.
  FFmpegKit.executeAsync(copyCmd, TrimRetryCallback(callback, outPath, duration, srcPath, encCmd));
}

// ── buildScaleFilter ──
fun buildScaleFilter(maxWidth: Number, maxHeight: Number): String {
  // With both limits, each side is capped at the source size and the aspect ratio is kept, so
  // 1280x720 never upscales a smaller video. With one limit, -2 makes the other side keep the
  // aspect ratio and stay even. With neither, the result is empty and callers add -pix_fmt
  // themselves.
  if (maxWidth > 0 && maxHeight > 0) {
    return "scale='min(iw," + maxWidth.toString(10) + "):min(ih," + maxHeight.toString(10) + "):force_original_aspect_ratio=decrease:flags=lanczos',format=yuv420p";
  } else if (maxWidth > 0) {
    return "scale=" + maxWidth.toString(10) + ":-2:flags=lanczos,format=yuv420p";
  } else if (maxHeight > 0) {
    return "scale=-2:" + maxHeight.toString(10) + ":flags=lanczos,format=yuv420p";
  }
  return "";
}

// ── compressVideo ──
fun compressVideo(srcPath: String, maxWidth: Number, maxHeight: Number, bitrate: Number, crf: Number, fps: Number, outputPath: String, callback: (res: UTSJSONObject) -> Unit, progressCallback: ((progress: Number) -> Unit)? = null) {
  exportCancelled = false;
  var file = java.io.File(resolveInputPath(srcPath));
  var selectedSize: Number = if (file.exists()) file.length() else 0;
  var inputPath = resolveInputPath(srcPath);
  var outPath = resolveOutputPath(outputPath, "compress_");
  if (hasDoubleQuote(inputPath, outPath)) {
    callback(_uO("ret" to -1, "msg" to "invalid path"));
    return;
  }
  // Duration is needed only as the progress total; it defaults to 1 s when neither the cache nor
  // the retriever gives one.
  var duration: Number = 1.0;
  var cachedDur = durationCache.get(inputPath);
  if (cachedDur != null && cachedDur > 0) {
    duration = cachedDur;
  } else {
    var retriever = getRetriever(inputPath);
    if (retriever != null) {
      try {
        var durStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (durStr != null) duration = parseFloatLocal(durStr) / 1000.0;
      } catch (e: Throwable) {}
    }
  }
  // 注册全局进度回调（幂等，仅首次生效）
  ensureExportLogCallback();
  exportProgressCb = progressCallback;
  exportProgressTotal = if (duration > 0) duration else 1.0;
  var qualityVal: Number = 23;
  // crf is clamped to 18..28 (default 23) and divided by 6, so -q:v ends up 3, 4 or 5; for example
  // crf 28 gives round(4.67)=5.
  if (crf > 0) qualityVal = Math.max(18, Math.min(28, crf));
  var qProc = Math.max(1, Math.min(10, Math.round(qualityVal / 6.0)));
  var cmd = " -i \"" + inputPath + "\"";
  cmd = cmd + " -map 0:v:0 -map 0:a:0?";
  cmd = cmd + " -c:v mpeg4";
  cmd = cmd + " -q:v " + qProc.toString(10);
  if (bitrate > 0) {
    // With a bitrate, only peak rate and buffer are capped (2x and 4x the value in kbit/s);
    // quality still comes from -q:v.
    cmd = cmd + " -maxrate " + (bitrate * 2).toString(10) + "k";
    cmd = cmd + " -bufsize " + (bitrate * 4).toString(10) + "k";
  }
  var vFilter = buildScaleFilter(maxWidth, maxHeight);
  if (vFilter.length > 0) {
    cmd = cmd + " -vf \"" + vFilter + "\"";
  } else {
    cmd = cmd + " -pix_fmt yuv420p";
  }
  if (fps > 0) {
    cmd = cmd + " -r " + fps.toString(10);
    cmd = cmd + " -vsync cfr";
  }
  cmd = cmd + " -color_primaries bt709 -color_trc bt709 -colorspace bt709";
  cmd = cmd + " -c:a aac -b:a 128k -movflags +faststart";
  cmd = cmd + " \"" + outPath + "\"";

  // Both commands share the same tail; the first one asks for MediaCodec hardware decoding, and
  // the plain one is handed to CompressRetryCallback along with it.
  var fullCmd = "-y -hwaccel mediacodec" + cmd;
  var execCmd = "-y" + cmd;

  FFmpegKit.executeAsync(fullCmd, CompressRetryCallback(callback, outPath, selectedSize, srcPath, execCmd));
}

/**
 * Lookup order is the retriever, then durationCache, then a synchronous FFprobe run that blocks
 * the calling thread; 60 s is returned only when all three fail to give a positive value.
 */
fun probeDuration(srcPath: String): Number {
  var retriever = getRetriever(srcPath);
  if (retriever != null) {
    try {
      var durStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
      if (durStr != null) {
        var d = parseFloatLocal(durStr) / 1000.0;
        if (d > 0) return d;
      }
    } catch (e: Throwable) {}
  }
  var cachedDur = durationCache.get(srcPath);
  if (cachedDur != null && cachedDur > 0) {
    return cachedDur;
  }
  var mediaSession = FFprobeKit.getMediaInformation(srcPath);
  var rc = mediaSession.getReturnCode();
  if (rc != null && rc.getValue() == 0) {
    var info = mediaSession.getMediaInformation();
    if (info != null) {
      var allProps = info.getAllProperties();
      // FFprobe properties are read as JSON; format.duration arrives as a string in seconds and is
      // cached when positive.
      var fmt = (allProps as UTSJSONObject)["format"] as UTSJSONObject?;
      if (fmt != null) {
        var durStr = fmt["duration"] as String?;
        if (durStr != null) {
          var d = parseFloatLocal(durStr);
          if (d > 0) {
            durationCache.set(srcPath, d);
            return d;
          }
        }
      }
    }
  }
  return 60.0;  // 兜底时长
}
/**
 * Children are removed first because File.delete does not remove a non-empty directory; failed
 * deletes are ignored.
 */
fun deleteRecursive(file: java.io.File) {
  if (file.isDirectory()) {
    var children = file.listFiles();
    if (children != null) {
      var childIdx = 0;
      while (childIdx < children.size) {
        deleteRecursive(children[childIdx]);
        childIdx += 1;
      }
    }
  }
  file.delete();
}

// ── getThumbnails ──
fun getThumbnails(srcPath: String, count: Number, width: Number, height: Number, callback: (res: UTSJSONObject) -> Unit) {
  // Cache hits call back synchronously on the caller's thread; misses call back later from the
  // worker thread.
  var inputPath = resolveInputPath(srcPath);

  // 缓存检查（快速路径，直接回调返回）
  var thumbDir = thumbCacheDir(inputPath, width, height);
  var dir = java.io.File(thumbDir);
  // Sorted by name, so the cached thumbnails come back in time order.
  var cachedFiles = dir.listFiles()?.sortedArray();
  if (cachedFiles != null) {
    var cachedPaths: UTSArray<String> = UTSArray<String>();
    var ci = 0;
    while (ci < cachedFiles.size) {
      var cf = cachedFiles[ci];
      if (cf.isFile()) {
        var cn = cf.getName();
        if (cn.endsWith(".jpg") && cf.length() > 0) {
          cachedPaths.push(cf.getAbsolutePath());
        }
      }
      ci += 1;
    }
    // A cache hit needs at least count non-empty .jpg files; with fewer, the whole set is
    // regenerated.
    if (cachedPaths.length >= count) {
      // 从缓存等距选取 count 帧
      var step = cachedPaths.length / count;
      var selected: UTSArray<String> = UTSArray<String>();
      var si: Number = 0;
      while (si < count) {
        var idx = Math.floor(si * step);
        selected.push(cachedPaths[idx.toInt()]);
        si += 1;
      }
      callback(_uO("thumbnails" to selected, "diagCache" to "hit", "diagCachedCnt" to cachedPaths.length));
      return;
    }
  }

  // 缓存未命中 → 启动 worker 线程异步提取
  var task = ThumbTask(inputPath, count, width, height, callback);
  // Extraction runs on a new thread each call, so concurrent misses for the same video can write
  // into the same cache directory.
  Thread(ThumbWorker(task)).start();
}

// 任务代数：取消或清理时递增，用于识别过期任务
var taskGeneration: Number = 0
var exportCancelled: Boolean = false
/**
 * At most one capture runs (activeTask) and at most one waits (pendingTask); a newer request
 * overwrites the waiting one.
 */
var activeTask: CaptureTask? = null
var pendingTask: CaptureTask? = null

// ── captureFrameAtTime ──
// 单帧截取：已有任务执行时以最新任务替换待处理任务，否则立即启动 worker。
fun captureFrameAtTime(
  srcPath: String, timeSec: Number,
  width: Number, height: Number,
  rotation: Number,
  callback: (res: UTSJSONObject) -> Unit
) {
  var inputPath = resolveInputPath(srcPath);

  var cacheDir = getCacheDir();
  var editorDir = java.io.File(cacheDir, "video_editor");
  if (!editorDir.exists()) {
    editorDir.mkdirs();
  }

  // Each request gets its own timestamped PNG path in video_editor, so results are not overwritten
  // by later captures.
  var filename = "capture_" + Date.now().toString(10) + ".png";
  var outPath = editorDir.getAbsolutePath() + "/" + filename;

  var newTask = CaptureTask(inputPath, timeSec, width, height, outPath, callback);

  // This check and the slot updates are not synchronized with CaptureWorker; they rely on calls
  // arriving in order.
  if (activeTask != null) {
    // 已有任务执行 → 通知旧的待处理任务被替换，改为等待最新任务
    if (pendingTask != null) {
      // The displaced request is told so, so its caller still gets an answer.
      pendingTask!!.notifyReplaced();
    }
    pendingTask = newTask;
    return;
  }

  // 无活跃任务 → 启动 worker 立即处理
  activeTask = newTask;
  // The worker takes its job from activeTask, which must be set before start.
  Thread(CaptureWorker()).start();
}

// ── applyFilterToImage ──
fun applyFilterToImage(imagePath: String, vfChain: String, outputPath: String, callback: (res: UTSJSONObject) -> Unit) {
  var inputPath = resolveInputPath(imagePath);
  var outPath = resolveOutputPath(outputPath, "filtered_");
  // For a generated path this turns the .mp4 extension into .png; a caller path without .mp4 keeps
  // its own extension.
  outPath = outPath.replace(".mp4", ".png");

  // An empty filter chain returns the input path as the result without running FFmpeg and without
  // the quote check.
  if (vfChain.length == 0) {
    callback(_uO("ret" to 0, "outputPath" to inputPath));
    return;
  }

  if (hasDoubleQuote(inputPath, outPath, vfChain)) {
    callback(_uO("ret" to -1, "msg" to "invalid argument"));
    return;
  }
  // Writes one frame only, so the output is a single still image.
  var cmd = "-y -i \"" + inputPath + "\" -vf \"" + vfChain + "\" -vframes 1 \"" + outPath + "\"";
  FFmpegKit.executeAsync(cmd, FilterImageCallback(callback, outPath));
}

// 全局导出进度状态：logCbRegistered 确保 enableLogCallback 只调用一次
var logCbRegistered = false;
/**
 * Read by the log callback registered once below; each export overwrites both values, so only the
 * latest export's progress is reported.
 */
var exportProgressCb: ((progress: Number) -> Unit)? = null;
var exportProgressTotal: Number = 1.0;
/**
 * Seconds per resolved input path; filled by getVideoInfo and probeDuration, read by
 * compressVideo, exportVideo and probeDuration.
 */
val durationCache = Map<String, Number>();

fun ensureExportLogCallback() {
  if (logCbRegistered) return;
  logCbRegistered = true;
  FFmpegKitConfig.enableLogCallback(ExportLogCallback());
}

/// 从 vfChain 中解析 setpts 产生的加速倍速，返回速度因子
///（setpts=PTS/2.0 → speed=2.0, setpts=PTS/4.0 → speed=4.0, 不满足 → 1.0）
fun parseSpeedFromVfChain(vfChain: String): Number {
  var idx = vfChain.indexOf("setpts=PTS/");
  if (idx < 0) return 1.0;
  // Takes the text after the first setpts=PTS/ up to the next comma: "setpts=PTS/2.0,scale=640:-2"
  // gives "2.0". A non-numeric or non-positive value gives 1.0.
  var numStart = idx + "setpts=PTS/".length;
  var rest = vfChain.substring(numStart);
  var endIdx = rest.indexOf(",");
  var numStr = if (endIdx > 0) rest.substring(0, endIdx) else rest;
  var speed = parseFloatLocal(numStr);
  if (speed <= 0) return 1.0;
  return speed;
}

// ── exportVideo ──
fun exportVideo(srcPath: String, startTime: Number, endTime: Number, vfChain: String, afChain: String, maxWidth: Number, maxHeight: Number, bitrate: Number, crf: Number, fps: Number, outputPath: String, codec: String, cropL: Number, cropR: Number, cropT: Number, cropB: Number, callback: (res: UTSJSONObject) -> Unit, progressCallback: ((progress: Number) -> Unit)? = null) {
  exportCancelled = false;
  // 记录压缩前原文件大小
  var file = java.io.File(resolveInputPath(srcPath));
  var selectedSize: Number = if (file.exists()) file.length() else 0;
  var inputPath = resolveInputPath(srcPath);
  var outPath = resolveOutputPath(outputPath, "export_");
  if (hasDoubleQuote(inputPath, outPath, vfChain, afChain)) {
    callback(_uO("ret" to -1, "msg" to "invalid argument"));
    return;
  }
  var qualityVal: Number = 23;
  if (crf > 0) qualityVal = Math.max(18, Math.min(28, crf));
  var qProc = Math.max(1, Math.min(10, Math.round(qualityVal / 6.0)));
  // -1 marks an unknown duration, which turns off the end-time test in needTrim.
  var duration: Number = -1;
  var cachedDur = durationCache.get(inputPath);
  if (cachedDur != null && cachedDur > 0) {
    duration = cachedDur;
  } else {
    var retriever = getRetriever(inputPath);
    if (retriever != null) {
      try {
        var durStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (durStr != null) duration = parseFloatLocal(durStr) / 1000.0;
      } catch (e: Throwable) {}
    }
  }
  // The 0.1 s margins ignore tiny offsets: start 0 and end 9.95 on a 10 s video means no trim,
  // while end 9.8 does trim.
  var needTrim = startTime > 0.1 || (endTime > 0 && duration > 0 && endTime < duration - 0.1);

  // 注册全局进度回调（幂等，仅首次生效）
  ensureExportLogCallback();
  exportProgressCb = progressCallback;
  var speedFactor = parseSpeedFromVfChain(vfChain);
  // The progress total is the output length after speed-up: a 10 s range with setpts=PTS/2.0 gives
  // 5 s; end 0 stands for the duration; a non-positive result becomes 1.
  exportProgressTotal = ((if (endTime > 0) endTime else duration) - startTime) / speedFactor;
  if (exportProgressTotal <= 0) exportProgressTotal = 1.0;

  // ── 主命令：单次编码完成裁剪+滤镜 ──
  var cmd = "";
  if (needTrim) {
    cmd = "-y -ss " + formatSeconds(startTime);
    // End 0 means until the end, so no length is given.
    if (endTime > 0) cmd = cmd + " -t " + formatSeconds(endTime - startTime);
    cmd = cmd + " -i \"" + inputPath + "\"";
  } else {
    cmd = "-y -i \"" + inputPath + "\"";
  }
  cmd = cmd + " -map 0:v:0 -map 0:a:0?";
  // The size limits scale after the caller's chain, as in compressVideo.
  var scaleFilter = buildScaleFilter(maxWidth, maxHeight);
  var vf = if (scaleFilter.length == 0) vfChain else if (vfChain.length == 0) scaleFilter else vfChain + "," + scaleFilter;
  if (vf.length > 0) cmd = cmd + " -vf \"" + vf + "\"";
  if (afChain.length > 0) cmd = cmd + " -af \"" + afChain + "\"";
  cmd = cmd + " -c:v mpeg4 -q:v " + qProc.toString(10);
  if (bitrate > 0) {
    cmd = cmd + " -maxrate " + (bitrate * 2).toString(10) + "k";
    cmd = cmd + " -bufsize " + (bitrate * 4).toString(10) + "k";
  }
  // With a filter chain the pixel format is left to the chain.
  if (vf.length == 0) cmd = cmd + " -pix_fmt yuv420p";
  if (fps > 0) {
    cmd = cmd + " -r " + fps.toString(10);
    cmd = cmd + " -vsync cfr";
  }
  cmd = cmd + " -color_primaries bt709 -color_trc bt709 -colorspace bt709";
  cmd = cmd + " -c:a aac -b:a 128k -movflags +faststart";
  cmd = cmd + " \"" + outPath + "\"";

  // 需要裁剪时，备用命令在 "-y" 后插入 mediacodec 硬件解码
  var fullCmd = if (needTrim) {
    "-y -hwaccel mediacodec" + cmd.substring(2);
  } else {
    cmd;
  };

  // The plain software command runs first here, the reverse of compressVideo; the hardware variant
  // goes to ExportRetryCallback.
  FFmpegKit.executeAsync(cmd, ExportRetryCallback(callback, outPath, selectedSize, fullCmd));
}

// ── cancelTask ──
fun cancelTask() {
  // The flag is set before cancelling, so callbacks that fire during cancellation already see it.
  exportCancelled = true;
  FFmpegKit.cancel();
  // Raising the generation marks running captures and thumbnails as stale; the waiting capture is
  // dropped, but activeTask is left for its worker to clear.
  taskGeneration += 1;
  pendingTask = null;
}

// ── setScreenOrientation ──
fun setScreenOrientation(mode: String) {
  var activity = UTSAndroid.getUniActivity();
  if (activity != null) {
    // Any mode other than "landscape" or "free" locks to portrait.
    if (mode == "landscape") {
      activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else if (mode == "free") {
      activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else {
      activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }
}

// ── setNavigationBarVisible ──
fun setNavigationBarVisible(visible: Boolean) {
  var activity = UTSAndroid.getUniActivity();
  if (activity == null) return;

  // The change runs on the UI thread because window flags can only be changed there.
  activity.runOnUiThread(NavigationBarRunnable(visible));
}

// ── cleanupTempFiles ──
fun cleanupTempFiles() {
  // Releases the shared retriever and drops both capture slots before deleting files, so later
  // calls start fresh.
  releaseCachedRetriever();
  taskGeneration += 1;
  activeTask = null;
  pendingTask = null;
  try {
    var cacheDir = getCacheDir();
    var tempDir = java.io.File(cacheDir, "video_editor");
    if (tempDir.exists()) {
      var files = tempDir.listFiles();
      if (files != null) {
        var fileIdx = 0;
        while (fileIdx < files.size) {
          var f = files[fileIdx];
          var fname = f.getName();
          // 七天内的缩略图缓存保留
          if (fname.startsWith("thcache_")) {
            // Thumbnail caches modified within 7 days (604800000 ms) are kept; all other entries
            // in video_editor, including earlier exports with generated names, are deleted.
            if (f.lastModified() > Date.now() - 7 * 24 * 60 * 60 * 1000) {
              fileIdx += 1;
              continue;
            }
          }
          deleteRecursive(f);
          fileIdx += 1;
        }
      }
    }
  } catch (e: Throwable) {}
}

// ── 辅助函数 ──
fun pad2(n: Number): String {
  // Pads to two digits only; 100 or more is printed in full.
  if (n < 10) return "0" + n.toString(10);
  return n.toString(10);
}

fun pad3(n: Number): String {
  if (n < 100) {
    if (n < 10) return "00" + n.toString(10);
    return "0" + n.toString(10);
  }
  return n.toString(10);
}

/**
 * Builds an HH:MM:SS.mmm timestamp, the form that FFmpeg's -ss and -t accept.
 */
fun formatSeconds(seconds: Number): String {
  var h = Math.floor(seconds / 3600);
  var m = Math.floor((seconds - h * 3600) / 60);
  var rem = seconds - h * 3600 - m * 60;
  var s = Math.floor(rem);
  var ms = Math.round((rem - s) * 1000);
  // Rounding can reach 1000 ms, for example rem 5.9996; capping at 999 keeps a three-digit field
  // instead of carrying into seconds.
  if (ms >= 1000) ms = 999;
  return pad2(h) + ":" + pad2(m) + ":" + pad2(s) + "." + pad3(ms);
}

fun parseFloatLocal(s: String): Number {
  var n = parseFloat(s);
  // NaN 与自身不相等
  if (!numberEquals(n, n)) return 0;
  return n;
}

fun parseIntLocal(s: String): Number {
  var n = parseInt(s);
  if (!numberEquals(n, n)) return 0;
  return n;
}

// ========== JS wrapper functions ==========
fun getVideoInfoByJs(srcPath: String, callback: UTSCallback) {
  // The Kotlin lambda is stored in callback.fnJS on first use, so later calls with the same
  // UTSCallback reuse the same wrapper.
  getVideoInfo(srcPath, (callback.fnJS ?: run {
    callback.fnJS = fun(res: UTSJSONObject) { callback.invoke(res); };
    callback.fnJS;
  }) as (res: UTSJSONObject) -> Unit);
}

fun trimVideoByJs(srcPath: String, startTime: Number, endTime: Number, bitrate: Number, outputPath: String, callback: UTSCallback, progressCallback: UTSCallback? = null) {
  trimVideo(srcPath, startTime, endTime, bitrate, outputPath, (callback.fnJS ?: run {
    callback.fnJS = fun(res: UTSJSONObject) { callback.invoke(res); };
    callback.fnJS;
  }) as (res: UTSJSONObject) -> Unit, (if (progressCallback == null) null else (progressCallback.fnJS ?: run {
    progressCallback.fnJS = fun(p: Number) { progressCallback.invoke(p); };
    progressCallback.fnJS;
  }) as (p: Number) -> Unit));
}

fun compressVideoByJs(srcPath: String, maxWidth: Number, maxHeight: Number, bitrate: Number, crf: Number, fps: Number, outputPath: String, callback: UTSCallback, progressCallback: UTSCallback? = null) {
  compressVideo(srcPath, maxWidth, maxHeight, bitrate, crf, fps, outputPath, (callback.fnJS ?: run {
    callback.fnJS = fun(res: UTSJSONObject) { callback.invoke(res); };
    callback.fnJS;
  }) as (res: UTSJSONObject) -> Unit, (if (progressCallback == null) null else (progressCallback.fnJS ?: run {
    progressCallback.fnJS = fun(p: Number) { progressCallback.invoke(p); };
    progressCallback.fnJS;
  }) as (p: Number) -> Unit));
}

fun getThumbnailsByJs(srcPath: String, count: Number, width: Number, height: Number, callback: UTSCallback) {
  getThumbnails(srcPath, count, width, height, (callback.fnJS ?: run {
    callback.fnJS = fun(res: UTSJSONObject) { callback.invoke(res); };
    callback.fnJS;
  }) as (res: UTSJSONObject) -> Unit);
}

fun captureFrameAtTimeByJs(srcPath: String, timeSec: Number, width: Number, height: Number, rotation: Number, callback: UTSCallback) {
  captureFrameAtTime(srcPath, timeSec, width, height, rotation, (callback.fnJS ?: run {
    callback.fnJS = fun(res: UTSJSONObject) { callback.invoke(res); };
    callback.fnJS;
  }) as (res: UTSJSONObject) -> Unit);
}

fun applyFilterToImageByJs(imagePath: String, vfChain: String, outputPath: String, callback: UTSCallback) {
  applyFilterToImage(imagePath, vfChain, outputPath, (callback.fnJS ?: run {
    callback.fnJS = fun(res: UTSJSONObject) { callback.invoke(res); };
    callback.fnJS;
  }) as (res: UTSJSONObject) -> Unit);
}

fun exportVideoByJs(srcPath: String, startTime: Number, endTime: Number, vfChain: String, afChain: String, maxWidth: Number, maxHeight: Number, bitrate: Number, crf: Number, fps: Number, outputPath: String, codec: String, cropL: Number, cropR: Number, cropT: Number, cropB: Number, callback: UTSCallback, progressCallback: UTSCallback? = null) {
  exportVideo(srcPath, startTime, endTime, vfChain, afChain, maxWidth, maxHeight, bitrate, crf, fps, outputPath, codec, cropL, cropR, cropT, cropB, (callback.fnJS ?: run {
    callback.fnJS = fun(res: UTSJSONObject) { callback.invoke(res); };
    callback.fnJS;
  }) as (res: UTSJSONObject) -> Unit, (if (progressCallback == null) null else (progressCallback.fnJS ?: run {
    progressCallback.fnJS = fun(p: Number) { progressCallback.invoke(p); };
    progressCallback.fnJS;
  }) as (p: Number) -> Unit));
}

fun cancelTaskByJs() {
  cancelTask();
}

fun setScreenOrientationByJs(mode: String) {
  setScreenOrientation(mode);
}

fun setNavigationBarVisibleByJs(visible: Boolean) {
  setNavigationBarVisible(visible);
}

fun cleanupTempFilesByJs() {
  cleanupTempFiles();
}
