/*
 * Plays a video with ExoPlayer inside a FrameLayout, drawing it on a TextureView over a solid
 * background, and exposes playback control, hue/saturation filters and events to the page. NVLoad
 * builds the views and player and stores them in gPlayer, gTextureView and gFrameLayout, which the
 * other methods read; NVUnloaded releases them and clears those references. Prop setters dispatch
 * to watchers registered in $init, and page commands arrive as playerAction plus playerActionData,
 * run when playerActionId grows. A 100 ms tick posted on the main handler turns player state into
 * play, pause, ended, timeupdate and loadedmetadata events, while filter changes wait 300 ms
 * before effects are rebuilt.
 */
package uts.sdk.modules.ffmpegVideoEditor

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout

import androidx.media3.common.C
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.effect.HslAdjustment
import androidx.media3.effect.RgbFilter
import androidx.media3.exoplayer.ExoPlayer

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.times

/**
 * Lifecycle order matters: NVLoad creates the player and handler, watchers and JS methods do
 * nothing while gPlayer or mainHandler is null, and NVUnloaded tears both down.
 */
open class FilteredVideoComponent : UTSComponent<FrameLayout> {
	constructor(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) : super(instance, parent, componentData) {
	}
	override fun created(): Unit {}
	override fun unmounted(): Unit {}
	override fun NVBeforeLoad(): Unit {}
	override fun NVBeforeUnload(): Unit {}
	override fun NVLoaded(): Unit {}

	override fun NVLoad(): FrameLayout {
		val ctx: Context = `$androidContext`!!
		val exoPlayer = ExoPlayer.Builder(ctx).build()
		exoPlayer.setPlayWhenReady(autoplay)
		player = exoPlayer
		gPlayer = exoPlayer

		val container = FrameLayout(ctx)
		gFrameLayout = container

		val bgView = View(ctx)
		// Color.parseColor throws on a string it cannot parse, so bgColor must be a valid colour
		// such as the default "#000000".
		bgView.setBackgroundColor(Color.parseColor(bgColor))
		container.addView(bgView, FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
		))

		// The TextureView is not opaque, so the background view behind it shows wherever no video
		// frame is drawn.
		val tv = TextureView(ctx)
		tv.isOpaque = false
		textureView = tv
		gTextureView = tv
		container.addView(tv, FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
		))
		exoPlayer.setVideoTextureView(tv)

		// The handler must exist before prepareAndPlay below, because startTimer returns early
		// without it and no events would be emitted.
		mainHandler = Handler(Looper.getMainLooper())
		initDone = false
		duration = 0.0

		if (muted) { exoPlayer.setVolume(0f) }
		// Speed is only applied when it differs from 1; for example 4 becomes 3 and 1.5 stays 1.5.
		if (!numberEquals(speed, 1.0)) {
			// Playback speed is capped at 3x
			val cappedSpeed = if (speed > 3.0) 3.0 else speed
			exoPlayer.setPlaybackSpeed(cappedSpeed.toFloat())
		}
		
		gHflip = hflip
		gVflip = vflip
		container.setScaleX(if (gHflip) -1.0f else 1.0f)
		container.setScaleY(if (gVflip) -1.0f else 1.0f)
		
		// An empty src loads nothing here; a later non-empty src reaches the player through the
		// src watcher instead.
		if (src != "") { prepareAndPlay(src) }
		return container
	}

	override fun NVLayouted(): Unit {
		val p = gPlayer
		val tv = gTextureView
		// Detaches and reattaches the texture view only while the player is not playing, so a
		// running playback is left alone.
		if (p != null && tv != null && !p.isPlaying()) {
			p.clearVideoTextureView(tv)
			p.setVideoTextureView(tv)
			p.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
		}
	}


	override fun NVUnloaded(): Unit {
		// The timer and pending filter callback are removed before mainHandler is cleared, since
		// both stopTimer and removeCallbacks need the handler.
		stopTimer()
		val filterDebounce = this.filterDebounce
		val mainHandler = this.mainHandler
		if (mainHandler != null && filterDebounce != null) {
			mainHandler.removeCallbacks(filterDebounce)
		}
		this.filterDebounce = null

		val p = gPlayer
		if (p != null) {
			val tv = gTextureView
			if (tv != null) { p.clearVideoTextureView(tv) }
			p.stop()
			p.release()
			gPlayer = null
		}
		gFrameLayout = null
		gTextureView = null
		player = null
		this.mainHandler = null
	}

	/**
	 * Props set from the page; each has a matching componentSet method below that stores the value
	 * and dispatches it to any watcher.
	 */
	open var src: String = ""
	open var muted: Boolean = false
	open var autoplay: Boolean = true
	open var filterParams: Any = _uO()
	open var speed: Number = 1.0
	open var rotationAngle: Number = 0
	open var hflip: Boolean = false
	open var vflip: Boolean = false
	open var playerAction: String = ""
	open var playerActionId: Number = 0
	open var playerActionData: Number = 0
	open var bgColor: String = "#000000"


	@WXComponentProp(name = "bgColor")
	open fun componentSetBgColor(value: String) {
		bgColor = value
		`$componentWatchDispatch`("bgColor", value)
	}

	private var player: ExoPlayer? = null
	private var textureView: TextureView? = null
	private var mainHandler: Handler? = null
	private var initDone: Boolean = false
	private var wasPlaying: Boolean = false
	/**
	 * Pending filter rebuild; replaced on every filter change and cleared once it runs.
	 */
	private var filterDebounce: TickRunnable? = null
	/**
	 * Current tick runnable; onTick reposts it only while this field still holds a value.
	 */
	private var timeupdateRunnable: TickRunnable? = null
	/**
	 * Duration in seconds, 0 until onTick first sees a positive player duration.
	 */
	private var duration: Number = 0.0
	/**
	 * Highest playerActionId handled so far, used to ignore repeated or older action ids.
	 */
	private var lastActionId: Number = 0

	override fun `$init`() {
		`$watch`("src", fun (newSrc: String?) {
			// A null or empty src is ignored, so the current video keeps playing.
			if (newSrc == null || newSrc.length <= 0) return
			// Posted to the main handler; before NVLoad or after NVUnloaded the handler is null
			// and the change is dropped.
			mainHandler?.postDelayed({ prepareAndPlay(newSrc) }, 0)
		})
		`$watch`("speed", fun (newSpeed: Number) {
			val p = gPlayer
			if (p != null) {
				val s = if (newSpeed > 3.0) 3.0 else newSpeed
				p.setPlaybackSpeed(s.toFloat())
			}
		})
		`$watch`("muted", fun (newMuted: Boolean) {
			val p = gPlayer
			// Unmuting always restores volume 1.0, not any earlier level.
			if (p != null) { p.setVolume(if (newMuted) 0.0f else 1.0f) }
		})
		`$watch`("rotationAngle", fun (newAngle: Number) {
			val fl = gFrameLayout
			if (fl != null) {
				fl.setRotation(newAngle.toFloat())
			}
		})
		`$watch`("filterParams", fun (newParams: Any) { applyFilter(newParams as UTSJSONObject) })
		`$watch`("hflip", fun (newHflip: Boolean) {
			gHflip = newHflip
			val fl = gFrameLayout
			if (fl != null) {
				fl.setScaleX(if (newHflip) -1.0f else 1.0f)
			}
		})
		`$watch`("vflip", fun (newVflip: Boolean) {
			gVflip = newVflip
			val fl = gFrameLayout
			if (fl != null) {
				fl.setScaleY(if (newVflip) -1.0f else 1.0f)
			}
		})
		`$watch`("playerActionId", fun (actionId: Number) {
			// Only act on action ids newer than the last handled one
			if (actionId <= lastActionId) return
			lastActionId = actionId
			val h = mainHandler ?: return
			// Action and data are read now, when the id changes, so both props must be set before
			// playerActionId is bumped.
			val action = playerAction
			val actionData = playerActionData
			h.postDelayed({
				when (action) {
					"play" -> doPlay()
					"pause" -> doPause()
					"seek" -> doSeek(actionData)
					"playFrom" -> {
						val p = gPlayer
						if (p != null) {
							wasPlaying = false
							// When the player is idle, the media item and effects are set
							// again and prepare is called after the seek, using the same filter
							// rules as rebuildEffects.
							if (p.getPlaybackState() == Player.STATE_IDLE) {
								val s = src
								p.setMediaItem(MediaItem.fromUri("file://" + (if (s.startsWith("file://")) s.substring(7) else s)))
								val effects = mutableListOf<Effect>()
								if (gSaturation < 0.01) { effects.add(RgbFilter.createGrayscaleFilter()) }
								else if (!numberEquals(gHue, 0) || !numberEquals(gSaturation, 1)) {
									val b = HslAdjustment.Builder()
									if (!numberEquals(gHue, 0)) { b.adjustHue(gHue.toFloat()) }
									if (!numberEquals(gSaturation, 1)) { b.adjustSaturation(Math.max(-100, Math.min(100, (gSaturation - 1) * 100)).toFloat()) }
									effects.add(b.build())
								}
								p.setVideoEffects(effects)
								p.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
							}
							// actionData is in seconds; 12.5 seeks to 12500 ms.
							p.seekTo((actionData * 1000).toLong())
							if (p.getPlaybackState() == Player.STATE_IDLE) { p.prepare() }
							p.play()
							startTimer()
						}
					}
				}
			}, 0)
		})
	}

	open fun prepareAndPlay(srcPath: String): Unit {
		val p = gPlayer
		if (p == null) { return }
		val cleanPath = if (srcPath.startsWith("file://")) srcPath.substring(7) else srcPath
		val mediaItem = MediaItem.fromUri("file://" + cleanPath)
		p.setMediaItem(mediaItem)
		// A new source starts with no effects, even though gHue and gSaturation keep their last
		// values.
		p.setVideoEffects(mutableListOf<Effect>())
		p.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
		// Each source reports its own metadata; playback starts only with autoplay.
		initDone = false
		duration = 0.0
		p.prepare()
		p.setPlayWhenReady(autoplay)
		startTimer()
	}

	/**
	 * Runs on the main looper; the play event fires once per start because wasPlaying records that
	 * it was sent.
	 */
	open fun onTick(): Unit {
		val p = gPlayer; if (p == null) { return }
		val state: Number = p.getPlaybackState()
		val playWhenReady = p.getPlayWhenReady()
		val playing = playWhenReady && numberEquals(state, Player.STATE_READY)

		if (playing && !wasPlaying) { `$emit`("play", Map<String, Any?>()); wasPlaying = true }
		// On STATE_ENDED this emits pause (if playing) and ended, then returns without reposting, so
		// ticks stop until startTimer runs again.
		if (numberEquals(state, Player.STATE_ENDED)) {
			if (wasPlaying) { `$emit`("pause", Map<String, Any?>()) }
			`$emit`("ended", Map<String, Any?>()); wasPlaying = false
			return
		}
		// Paused while ready once metadata is reported: pause is emitted once and ticking stops
		// the same way.
		if (numberEquals(state, Player.STATE_READY) && !playWhenReady && initDone) {
			if (wasPlaying) { `$emit`("pause", Map<String, Any?>()) }
			wasPlaying = false
			return
		}
		if (playing) {
			val timeMap = Map<String, Any?>()
			// Position is converted from milliseconds, so 1500 ms is reported as 1.5.
			timeMap.set("currentTime", p.getCurrentPosition() / 1000.0)
			`$emit`("timeupdate", timeMap)
		}
		// Metadata is emitted only once per load, the first tick the player reports a positive
		// duration.
		if (!initDone && p.getDuration() > 0) {
			duration = p.getDuration() / 1000.0
			initDone = true
			val vs = p.getVideoSize()
			val metaMap = Map<String, Any?>()
			metaMap.set("duration", duration)
			metaMap.set("width", vs.width)
			metaMap.set("height", vs.height)
			`$emit`("loadedmetadata", metaMap)
		}
		val t = timeupdateRunnable
		val h = mainHandler
		if (t != null && h != null) { h.postDelayed(t, 100) }
	}

	// Polls the player state every 100 ms
	open fun startTimer(): Unit {
		// Cancels any running tick first so two tick chains never run at once.
		val h = mainHandler ?: return
		stopTimer()
		val r = TickRunnable({ onTick() })
		timeupdateRunnable = r
		h.postDelayed(r, 100)
	}

	open fun stopTimer(): Unit {
		val h = mainHandler ?: return
		val r = timeupdateRunnable
		if (r !== null) { h.removeCallbacks(r); timeupdateRunnable = null }
	}

	open fun doPlay(): Unit {
		val p = gPlayer ?: return
		wasPlaying = false
		// When ended, play restarts from the beginning instead of staying at the end.
		if (p.getPlaybackState() == Player.STATE_ENDED) { p.seekTo(0) }
		p.play()
		startTimer()
	}

	open fun doPause(): Unit {
		val p = gPlayer ?: return
		p.pause()
		stopTimer()
		wasPlaying = false
		// Emitted here because stopTimer prevents onTick from reporting this pause.
		`$emit`("pause", Map<String, Any?>())
	}

	open fun doSeek(timeSec: Number): Unit {
		val p = gPlayer ?: return
		p.seekTo((timeSec * 1000).toLong())
	}

	@JSMethod(uiThread = true)
	open fun play(): Unit { doPlay() }

	@JSMethod(uiThread = true)
	open fun pause(): Unit { doPause() }

	@JSMethod(uiThread = true)
	open fun seek(timeSec: Number): Unit { doSeek(timeSec) }

	@JSMethod(uiThread = true)
	open fun setPlaybackRate(rate: Number): Unit {
		val p = gPlayer ?: return
		val s = if (rate > 3.0) 3.0 else rate
		p.setPlaybackSpeed(s.toFloat())
	}

	@JSMethod(uiThread = true)
	open fun getCurrentTime(): Number {
		val p = gPlayer
		// Returns 0 when there is no player.
		return if (p != null) p.getCurrentPosition() / 1000.0 else 0
	}

	@JSMethod(uiThread = false)
	open fun getDuration(): Number { return duration }

	@JSMethod(uiThread = true)
	open fun isPlaying(): Boolean {
		val p = gPlayer
		return if (p != null) p.isPlaying() else false
	}

	@JSMethod(uiThread = false)
	fun setFilter(hue: Number, saturation: Number) {
		applyFilterValues(hue, saturation)
	}

	open fun applyFilter(params: UTSJSONObject) {
		if (gPlayer == null) { return }
		val h: Number = if (params["hue"] != null) { params["hue"] as Number } else { 0 }
		// Missing keys fall back to hue 0 and saturation 1, which produce an empty effect list.
		val s: Number = if (params["saturation"] != null) { params["saturation"] as Number } else { 1 }
		applyFilterValues(h, s)
	}
	
	// Debounces filter changes so the effects are rebuilt once after rapid updates
	open fun applyFilterValues(hue: Number, saturation: Number) {
		// Values are stored even when there is no handler, so a later rebuild still uses them.
		gHue = hue
		gSaturation = saturation
		val dh = mainHandler ?: return
		val oldDebounce = filterDebounce
		if (oldDebounce !== null) { dh.removeCallbacks(oldDebounce) }
		// Three calls 100 ms apart give one rebuild, 300 ms after the last; doPlay then resumes
		// playback with the new effects.
		val newDebounce = TickRunnable({
			filterDebounce = null
			rebuildEffects()
			doPlay()
		})
		filterDebounce = newDebounce
		dh.postDelayed(newDebounce, 300)
	}
	
	open fun rebuildEffects(): Unit {
		val p = gPlayer ?: return
		val effects = mutableListOf<Effect>()
		// Saturation below 0.01 switches to a grayscale filter and ignores hue.
		if (gSaturation < 0.01) {
			effects.add(RgbFilter.createGrayscaleFilter())
		} else if (!numberEquals(gHue, 0) || !numberEquals(gSaturation, 1)) {
			val b = HslAdjustment.Builder()
			if (!numberEquals(gHue, 0)) { b.adjustHue(gHue.toFloat()) }
			if (!numberEquals(gSaturation, 1)) {
				// Saturation maps to a percentage change clamped to -100..100: 0.5 gives -50, 2.5
				// gives 150 clamped to 100.
				b.adjustSaturation(Math.max(-100, Math.min(100, (gSaturation - 1) * 100)).toFloat())
			}
			effects.add(b.build())
		}
		// With hue 0 and saturation 1 the list is empty and all effects are removed.
		p.setVideoEffects(effects)

	}

	@WXComponentProp(name = "src")
	open fun componentSetSrc(value: String) {
		src = value
		`$componentWatchDispatch`("src", value)
	}

	@WXComponentProp(name = "muted")
	open fun componentSetMuted(value: Boolean) {
		muted = value
		`$componentWatchDispatch`("muted", value)
	}

	@WXComponentProp(name = "autoplay")
	open fun componentSetAutoplay(value: Boolean) {
		autoplay = value
		`$componentWatchDispatch`("autoplay", value)
	}

	@WXComponentProp(name = "filterParams")
	open fun componentSetFilterParams(value: Any) {
		filterParams = value
		`$componentWatchDispatch`("filterParams", value)
	}

	@WXComponentProp(name = "speed")
	open fun componentSetSpeed(value: Number) {
		speed = value
		`$componentWatchDispatch`("speed", value)
	}

	@WXComponentProp(name = "rotationAngle")
	open fun componentSetRotationAngle(value: Number) {
		rotationAngle = value
		`$componentWatchDispatch`("rotationAngle", value)
	}

	@WXComponentProp(name = "hflip")
	open fun componentSetHflip(value: Boolean) {
		hflip = value
		`$componentWatchDispatch`("hflip", value)
	}

	@WXComponentProp(name = "vflip")
	open fun componentSetVflip(value: Boolean) {
		vflip = value
		`$componentWatchDispatch`("vflip", value)
	}

	@WXComponentProp(name = "playerAction")
	open fun componentSetPlayerAction(value: String) {
		playerAction = value
		`$componentWatchDispatch`("playerAction", value)
	}

	@WXComponentProp(name = "playerActionId")
	open fun componentSetPlayerActionId(value: Number) {
		playerActionId = value
		// Dispatching this id triggers the playerActionId watcher, which runs the stored
		// playerAction.
		`$componentWatchDispatch`("playerActionId", value)
	}

	@WXComponentProp(name = "playerActionData")
	open fun componentSetPlayerActionData(value: Number) {
		playerActionData = value
		`$componentWatchDispatch`("playerActionData", value)
	}

}
