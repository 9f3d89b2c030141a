/*
 * Stand-in for the speaker: a shadow of AudioTrack over Robolectric's own, which leaves
 * write(short[], ...) answering 0, the playback rate 0, and resets the head on every flush.
 * Here every sample written is played at once and kept in `played`, the head counts them, a flush
 * while playing changes nothing (as on a device), and each notification period played reaches the
 * listener's onPeriodicNotification through the track's own event handler. A test may set
 * writeError to have every write answer that error code, as a device's dead track does.
 */
package standin;

import android.media.AudioTrack;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    /** Every sample played, in order of writing. */
    public static final List<short[]> played = new CopyOnWriteArrayList<>();
    /** The error code every write answers, or 0 to play. */
    public static volatile int writeError;

    @RealObject
    private AudioTrack track;
    private volatile int headPosition;
    private int notificationPeriod;

    public static int samplesPlayed() {
        int count = 0;
        for (short[] samples : played) {
            count += samples.length;
        }
        return count;
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        if (writeError != 0) {
            return writeError;
        }
        played.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
        int before = headPosition;
        // The head moves on every write, even before play(), whereas a device's head moves only as
        // frames are played out.
        headPosition += sizeInShorts;
        if (notificationPeriod > 0) {
            int newPosition = ReflectionHelpers.getStaticField(AudioTrack.class, "NATIVE_EVENT_NEW_POS");
            for (int periods = headPosition / notificationPeriod - before / notificationPeriod; periods > 0; periods--) {
                ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<AudioTrack>(track)),
                        ClassParameter.from(int.class, newPosition),
                        ClassParameter.from(int.class, 0),
                        ClassParameter.from(int.class, 0),
                        ClassParameter.from(Object.class, null));
            }
        }
        return sizeInShorts;
    }

    @Implementation
    protected int native_get_playback_rate() {
        return track.getSampleRate();
    }

    @Implementation
    protected int native_set_pos_update_period(int updatePeriod) {
        notificationPeriod = updatePeriod;
        return AudioTrack.SUCCESS;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return headPosition;
    }

    @Override
    @Implementation
    protected void flush() {
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            headPosition = 0;
        }
    }
}
