/*
 * Stand-in for the game's native library (libGameLink.so): GLAudioRecordTask's `native` methods,
 * as a Robolectric shadow. Opus encoding is Concentus's; what the task hands over is kept in
 * NativeLibrary.
 */
package standin;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

import me.gamelink.GLAudioConfig;
import me.gamelink.GLAudioRecordTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GLAudioRecordTask.class, isInAndroidSdk = false)
public class ShadowGLAudioRecordTask {
    /** The largest Opus packet. */
    private static final int MAX_PACKET = 1275;
    /** With CBR this gives GLAudioConfig.OPUS_FRAME_SIZE (41) bytes per 20 ms frame. */
    private static final int BITRATE = 16400;

    private OpusEncoder encoder;

    /** Starts a recording: a new encoder, and the game's stop request cleared. */
    @Implementation
    protected void initEncoder() throws OpusException {
        encoder = new OpusEncoder(GLAudioConfig.SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(BITRATE);
        encoder.setUseVBR(false);
        NativeLibrary.openCoders.incrementAndGet();
        NativeLibrary.recordingStopRequested = false;
    }

    @Implementation
    protected void destroyEncoder() {
        encoder = null;
        NativeLibrary.openCoders.decrementAndGet();
    }

    @Implementation
    protected byte[] encode(short[] buffer) throws OpusException {
        byte[] packet = new byte[MAX_PACKET];
        int length = encoder.encode(buffer, 0, buffer.length, packet, 0, packet.length);
        return Arrays.copyOf(packet, length);
    }

    @Implementation
    protected void sendVoiceData(byte[] encodedata, int sendlen) {
        NativeLibrary.keep(NativeLibrary.livePackets, Arrays.copyOf(encodedata, sendlen), "live packet");
    }

    @Implementation
    protected void updateRecordingState(float power, int durationMs) {
        NativeLibrary.keep(NativeLibrary.recordingStates, new NativeLibrary.State(power, durationMs), "recording");
    }

    @Implementation
    protected boolean shouldStop() {
        return NativeLibrary.recordingStopRequested;
    }
}
