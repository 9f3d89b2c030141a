/*
 * Stand-in for the game's native library (libGameLink.so), which can't be had here. The shadows
 * in this package replace its `native` methods; this class is the library's game side: it calls
 * GameLink.invoke as the library does, keeps in order what the Java half hands it (events, network
 * types, recording and playing states, live voice packets), and takes the game's stop requests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import me.gamelink.GameLink;

public final class NativeLibrary {
    /** A dispatchJNIEvent call. */
    public static final class Event {
        public final int id;
        public final long long1;
        public final long long2;
        public final String param;
        public final String param2;
        public final String ukey;

        Event(int id, long long1, long long2, String param, String param2, String ukey) {
            this.id = id;
            this.long1 = long1;
            this.long2 = long2;
            this.param = param;
            this.param2 = param2;
            this.ukey = ukey;
        }

        @Override
        public String toString() {
            return "event " + id + " (" + long1 + ", " + long2 + ", " + param + ", " + param2 + ", ukey " + ukey + ")";
        }
    }

    /** An updateRecordingState or updatePlayingState call. */
    public static final class State {
        public final float level;
        public final int durationMs;

        State(float level, int durationMs) {
            this.level = level;
            this.durationMs = durationMs;
        }

        @Override
        public String toString() {
            return String.format("level %.2f at %d ms", level, durationMs);
        }
    }

    private static final long WAIT_MS = 60_000;

    public static final List<Event> events = new CopyOnWriteArrayList<>();
    public static final List<Integer> networkTypes = new CopyOnWriteArrayList<>();
    public static final List<State> recordingStates = new CopyOnWriteArrayList<>();
    public static final List<State> playingStates = new CopyOnWriteArrayList<>();
    public static final List<byte[]> livePackets = new CopyOnWriteArrayList<>();
    /** Opus encoders and decoders initialised and not yet destroyed. */
    public static final AtomicInteger openCoders = new AtomicInteger();
    public static volatile String packageName;
    public static volatile String dataCacheDir;
    /** Where each thing received is printed as it arrives; null prints nothing. */
    public static volatile PrintStream log;

    static volatile boolean recordingStopRequested;
    static volatile boolean playingStopRequested;

    private NativeLibrary() {
    }

    public static void reset() {
        events.clear();
        networkTypes.clear();
        recordingStates.clear();
        playingStates.clear();
        livePackets.clear();
        openCoders.set(0);
        packageName = null;
        dataCacheDir = null;
        recordingStopRequested = false;
        playingStopRequested = false;
    }

    /** GameLink.invoke with its strings as UTF-8, as the library sends them. */
    public static void invoke(int command, long long1, long long2, String str1, String str2, String ukey) {
        GameLink.invoke(command, long1, long2, utf8(str1), utf8(str2), utf8(ukey));
    }

    /** The game asks the recording under way to stop: shouldStop answers true until the next one. */
    public static void stopRecording() {
        recordingStopRequested = true;
    }

    /** The game asks the playback under way to stop. */
    public static void stopPlaying() {
        playingStopRequested = true;
    }

    /** The first event with this id, or null. */
    public static Event event(int id) {
        for (Event event : events) {
            if (event.id == id) {
                return event;
            }
        }
        return null;
    }

    /** Waits for the event, running the UI thread's work meanwhile. */
    public static Event awaitEvent(int id) {
        return await(() -> event(id), "event " + id);
    }

    /**
     * Call on the main thread: idles the main looper (the UI thread's handler) until the value
     * is there, for at most a minute.
     */
    public static <T> T await(Supplier<T> value, String what) {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Keeps what the Java half handed over, and prints it where log points. */
    static <T> void keep(List<T> list, T value, String what) {
        list.add(value);
        PrintStream out = log;
        if (out != null) {
            out.println(what + ": " + value);
        }
    }

    private static byte[] utf8(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }
}
