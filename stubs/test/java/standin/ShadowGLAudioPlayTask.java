/*
 * Stand-in for the game's native library (libGameLink.so): GLAudioPlayTask's `native` methods,
 * as a Robolectric shadow. Opus decoding is Concentus's; what the task hands over is kept in
 * NativeLibrary.
 */
package standin;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

import me.gamelink.GLAudioConfig;
import me.gamelink.GLAudioPlayTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GLAudioPlayTask.class, isInAndroidSdk = false)
public class ShadowGLAudioPlayTask {
    private OpusDecoder decoder;

    /** Starts a playback: a new decoder, and the game's stop request cleared. */
    @Implementation
    protected void initDecoder() throws OpusException {
        decoder = new OpusDecoder(GLAudioConfig.SAMPLE_RATE, 1);
        NativeLibrary.openCoders.incrementAndGet();
        NativeLibrary.playingStopRequested = false;
    }

    @Implementation
    protected void destroyDecoder() {
        decoder = null;
        NativeLibrary.openCoders.decrementAndGet();
    }

    @Implementation
    protected short[] decode(byte[] buffer) throws OpusException {
        short[] pcm = new short[GLAudioConfig.FRAME_SIZE];
        int samples = decoder.decode(buffer, 0, buffer.length, pcm, 0, pcm.length, false);
        return Arrays.copyOf(pcm, samples);
    }

    @Implementation
    protected void updatePlayingState(float volume, int durationMs) {
        NativeLibrary.keep(NativeLibrary.playingStates, new NativeLibrary.State(volume, durationMs), "playing");
    }

    @Implementation
    protected boolean shouldStop() {
        return NativeLibrary.playingStopRequested;
    }
}
