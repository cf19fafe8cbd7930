/*
 * Stand-in for media3-effect's HslAdjustment and RgbFilter (androidx.media3.effect), which no
 * registry serves: the GPU renderer is not rebuilt; these are plain Effects keeping their values.
 */
package androidx.media3.effect

import androidx.media3.common.Effect

class HslAdjustment(val hueAdjustmentDegrees: Float, val saturationAdjustment: Float) : Effect {
    class Builder {
        private var hue = 0f
        private var saturation = 0f
        fun adjustHue(degrees: Float): Builder { hue = degrees; return this }
        fun adjustSaturation(percent: Float): Builder { saturation = percent; return this }
        fun build(): HslAdjustment = HslAdjustment(hue, saturation)
    }
}

class RgbFilter private constructor(val grayscale: Boolean) : Effect {
    companion object {
        @JvmStatic fun createGrayscaleFilter(): RgbFilter = RgbFilter(true)
    }
}
