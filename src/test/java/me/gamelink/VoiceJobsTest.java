/*
 * Robolectric tests of the SDK's start, network reports, recording, recognition and playback, as
 * seen by NativeLibrary. Each test begins with the SDK unstarted. Recordings come from the record
 * helper, which captures about 200 ms. The frame and packet sizes of GLAudioConfig tie file
 * lengths, sample counts and durations together. Jobs run off the main thread, so the tests wait
 * through NativeLibrary.await, which also idles the main looper.
 */
package me.gamelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.NativeLibrary;
import standin.NativeLibrary.Event;
import standin.ShadowSpeaker;

@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest extends JobTestBase {
	
	@Test
	public void startIgnoresEarlierCommandsAndReadiesTheFolders() {
		// A command sent before createInstance must leave no event behind.
		NativeLibrary.invoke(GLJNICommand.START_PLAY, 0, 0, filesPath("early"), null, "early");
		
		assertEquals(activity.getPackageName(), GameLink.createInstance(activity));
		// Part of the start runs on the main looper, so it has to be idled before the folders and
		// package name are checked.
		ShadowLooper.idleMainLooper();
		
		assertEquals(activity.getPackageName(), NativeLibrary.packageName);
		assertEquals(activity.getCacheDir().getAbsolutePath(), NativeLibrary.dataCacheDir);
		assertEquals(filesPath("upload/"), GLXTool.getUploadPath());
		assertEquals(filesPath("download/"), GLXTool.getDownloadPath());
		assertTrue(new File(GLXTool.getUploadPath()).isDirectory());
		assertTrue(new File(GLXTool.getDownloadPath()).isDirectory());
		assertTrue(NativeLibrary.events.isEmpty());
	}
	
	@Test
	public void networkChangesReachTheGame() {
		start();
		ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
		// Each pair is (mobile, wifi). The expected reports are 2 for mobile only, 1 for wifi only
		// and 0 for neither.
		boolean[][] mobileAndWifi = {{true, false}, {false, true}, {false, false}};
		for(boolean[] connected : mobileAndWifi) {
			shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, connected[0]));
			shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, connected[1]));
			activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Arrays.asList(2, 1, 0), NativeLibrary.networkTypes);
	}
	
	private static NetworkInfo networkInfo(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}
	
	@Test
	public void recordsWholeOpusFramesToAFileAndRecognisesThem() {
		start();
		NativeLibrary.invoke(GLJNICommand.INIT_RECOGNITION, 0, 0, "test-app", null, null);
		String path = record(0, "rec");
		
		File file = new File(path);
		// In normal mode the file sits in the given folder under a 32-character name.
		assertEquals(filesPath(""), path.substring(0, path.length() - 32));
		int frames = NativeLibrary.recordingStates.size();
		// Each recording state stands for one fixed-size Opus packet in the file, so 10 states
		// mean 10 × OPUS_FRAME_SIZE bytes.
		assertEquals(frames * GLAudioConfig.OPUS_FRAME_SIZE, file.length());
		assertEquals(frames * GLAudioConfig.FRAME_DURATION, NativeLibrary.recordingStates.get(frames - 1).durationMs);
		
		Event started = NativeLibrary.events.get(0);
		assertEquals(GLJNIEventCode.START_RECORD, started.id);
		assertEquals(0, started.long1);
		assertEquals("rec", started.ukey);
		Event recognised = NativeLibrary.event(GLJNIEventCode.RECOGNIZATION_FINISH);
		// Each frame sends 20 ms of PCM to the recognizer, so 10 frames give "0.20s". Locale.US
		// keeps the decimal point.
		assertEquals(String.format(Locale.US, "%.2fs", frames * 0.02), recognised.param);
		assertEquals("rec", recognised.ukey);
		// Recognition finishes before the stop event, which is the last event of all.
		assertEquals(GLJNIEventCode.STOP_RECORD, NativeLibrary.events.get(NativeLibrary.events.size() - 1).id);
		assertTrue(NativeLibrary.livePackets.isEmpty());
		// A file recording sends no live packets and leaves no Opus coder open.
		assertEquals(0, NativeLibrary.openCoders.get());
	}
	
	@Test
	public void recordingToAMissingFolderReleasesTheMicrophone() {
		start();
		AudioRecord[] microphone = new AudioRecord[1];
		// The provider captures the AudioRecord the SDK creates, so the test can check afterward
		// that it was released.
		ShadowAudioRecord.setSourceProvider(recorder -> {
			microphone[0] = recorder;
			return new ShadowAudioRecord.AudioRecordSource() {};
		});
		NativeLibrary.invoke(GLJNICommand.START_RECORD, 0, 0, filesPath("missing/"), null, "rec");
		NativeLibrary.awaitEvent(GLJNIEventCode.STOP_RECORD);
		
		// A released AudioRecord reports STATE_UNINITIALIZED.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone[0].getState());
	}
	
	@Test
	public void recordsLiveVoiceAsPacketsWithoutAFile() {
		start();
		// realtime = 1 streams the packets to the game instead of writing the file whose path was
		// announced.
		String path = record(1, "live");
		
		assertFalse(new File(path).exists());
		assertFalse(NativeLibrary.livePackets.isEmpty());
		for(byte[] packet : NativeLibrary.livePackets) {
			assertEquals(GLAudioConfig.OPUS_FRAME_SIZE, packet.length);
		}
	}
	
	@Test
	public void playsAVoiceFile() {
		start();
		String path = record(0, "rec");
		int frames = (int)(new File(path).length() / GLAudioConfig.OPUS_FRAME_SIZE);
		// Clearing the recording's events makes START_PLAY the first event in the list.
		NativeLibrary.events.clear();
		
		NativeLibrary.invoke(GLJNICommand.START_PLAY, 7, 0, path, null, "play");
		Event stopped = NativeLibrary.awaitEvent(GLJNIEventCode.STOP_PLAY);
		
		Event started = NativeLibrary.events.get(0);
		assertEquals(GLJNIEventCode.START_PLAY, started.id);
		assertEquals(0, started.long1);
		// The 7 passed as long1 to START_PLAY comes back in the stop event.
		assertEquals(7, stopped.long1);
		assertEquals(path, stopped.param);
		assertEquals("play", stopped.ukey);
		assertEquals(frames * GLAudioConfig.FRAME_SIZE, ShadowSpeaker.samplesPlayed());
		// Playing states can arrive after STOP_PLAY, so the test waits for two per frame before
		// counting them.
		NativeLibrary.await(() -> NativeLibrary.playingStates.size() >= 2 * frames, "playing states");
		assertEquals(2 * frames, NativeLibrary.playingStates.size());
		assertEquals(frames * GLAudioConfig.FRAME_DURATION, NativeLibrary.playingStates.get(2 * frames - 1).durationMs);
		NativeLibrary.await(() -> NativeLibrary.openCoders.get() == 0, "the decoder destroyed");
	}
	
	@Test
	public void playbackEndsByItselfForLongFilesAndOnSpeakerErrors() throws Exception {
		start();
		byte[] recorded = Files.readAllBytes(new File(record(0, "rec")).toPath());
		// 803 frames, a 16 s message: its float play time falls just short of 16060 ms
		byte[] opus = new byte[803 * GLAudioConfig.OPUS_FRAME_SIZE];
		for(int i = 0; i < opus.length; i++) {
			// The recording is a whole number of packets, so repeating it byte by byte keeps every
			// frame boundary in place.
			opus[i] = recorded[i % recorded.length];
		}
		String path = filesPath("long");
		Files.write(new File(path).toPath(), opus);
		
		// The first pass plays normally. The second makes every speaker write fail with
		// ERROR_DEAD_OBJECT, and STOP_PLAY must still arrive with the path.
		for(int error : new int[] {0, AudioTrack.ERROR_DEAD_OBJECT}) {
			ShadowSpeaker.writeError = error;
			NativeLibrary.events.clear();
			NativeLibrary.invoke(GLJNICommand.START_PLAY, 7, 0, path, null, "play");
			assertEquals(path, NativeLibrary.awaitEvent(GLJNIEventCode.STOP_PLAY).param);
			// Joining the play thread ensures one pass is fully over before the next one starts,
			// and before the sample count is read.
			ReflectionHelpers.<Thread>getField(GameLink.getInstance(), "audioPlayTask").join();
		}
		// The two passes together add up to exactly one whole file: 803 frames of samples.
		assertEquals(803 * GLAudioConfig.FRAME_SIZE, ShadowSpeaker.samplesPlayed());
	}
	
	@Test
	public void playingAMissingFileFails() {
		start();
		NativeLibrary.invoke(GLJNICommand.START_PLAY, 7, 0, filesPath("missing"), null, "play");
		
		Event started = NativeLibrary.awaitEvent(GLJNIEventCode.START_PLAY);
		// A file that can't be opened fails at the START_PLAY event and keeps the caller's ukey.
		assertEquals(GLJNIErrorCode.PLAY_FAILED, started.long1);
		assertEquals("play", started.ukey);
	}
	
	@Test
	public void playsALiveStreamUntilItEnds() throws Exception {
		start();
		byte[] opus = Files.readAllBytes(new File(record(0, "rec")).toPath());
		int frames = opus.length / GLAudioConfig.OPUS_FRAME_SIZE;
		// Half is rounded down to a frame boundary. With 11 frames, the first chunk holds 5
		// packets.
		int half = frames / 2 * GLAudioConfig.OPUS_FRAME_SIZE;
		
		NativeLibrary.invoke(GLJNICommand.START_PLAY, 9, 0, "s", null, "stream");
		GameLink.FillVoiceData(Arrays.copyOfRange(opus, 0, half));
		GameLink.FillVoiceData(Arrays.copyOfRange(opus, half, opus.length));
		// null marks the end of the stream, and playback then stops once the queued data has
		// played.
		GameLink.FillVoiceData(null);
		Event stopped = NativeLibrary.awaitEvent(GLJNIEventCode.STOP_PLAY);
		
		assertEquals(9, stopped.long1);
		assertEquals("s", stopped.param);
		assertEquals(frames * GLAudioConfig.FRAME_SIZE, ShadowSpeaker.samplesPlayed());
	}
	
}
