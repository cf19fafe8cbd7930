/*
 * Stand-in for media3-effect's PreviewingSingleInputVideoGraph (androidx.media3.effect), which no
 * registry serves: ExoPlayer.setVideoEffects only checks that this factory exists; the GPU graph
 * that would draw the effects is a renderer and is not rebuilt, so create refuses.
 */
package androidx.media3.effect

import android.content.Context
import androidx.media3.common.ColorInfo
import androidx.media3.common.DebugViewProvider
import androidx.media3.common.Effect
import androidx.media3.common.PreviewingVideoGraph
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.VideoFrameProcessor
import androidx.media3.common.VideoGraph
import java.util.concurrent.Executor

class PreviewingSingleInputVideoGraph {
    class Factory(private val videoFrameProcessorFactory: VideoFrameProcessor.Factory) : PreviewingVideoGraph.Factory {
        override fun create(context: Context, outputColorInfo: ColorInfo, debugViewProvider: DebugViewProvider, listener: VideoGraph.Listener, listenerExecutor: Executor, compositionEffects: List<Effect>, initialTimestampOffsetUs: Long): PreviewingVideoGraph =
            throw VideoFrameProcessingException("no video effect renderer in this stand-in")
    }
}
