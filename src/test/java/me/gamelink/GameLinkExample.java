package me.gamelink;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.NativeLibrary;
import standin.ServerStandIn;
import standin.ShadowSpeaker;

/**
 * The game's part, as its native library plays it: start, speech recognition, a one-second tone
 * recorded to a file and played back, then the file sent to storage, fetched back, and one request
 * to the game's API. Prints each event and state that the native library receives.
 * Run with: mvn -q test -Dtest=GameLinkExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameLinkExample {
	
	/**
	 * A microphone that hears a one-second 440 Hz tone, then silence.
	 */
	static ShadowAudioRecord.AudioRecordSource toneMicrophone() {
		return new ShadowAudioRecord.AudioRecordSource() {
			// Kept across reads so the tone stays continuous from one buffer to the next.
			private int sample = 0;
			
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for(int i = 0; i < sizeInShorts; i++, sample++) {
					double tone = Math.sin(2 * Math.PI * 440 * sample / GLAudioConfig.SAMPLE_RATE);
					// The first SAMPLE_RATE samples are one second at amplitude 10000 of 32767.
					// Silence follows.
					audioData[offsetInShorts + i] = sample < GLAudioConfig.SAMPLE_RATE ? (short)(tone * 10000) : 0;
				}
				return sizeInShorts;
			}
		};
	}
	
	@Test
	public void run() throws Exception {
		NativeLibrary.log = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		System.out.println("started: " + GameLink.createInstance(activity));
		NativeLibrary.invoke(GLJNICommand.INIT_RECOGNITION, 0, 0, "example-app", null, null);
		
		ShadowAudioRecord.setSource(toneMicrophone());
		NativeLibrary.invoke(GLJNICommand.START_RECORD, 0, 0, activity.getFilesDir() + "/", null, "record");
		// Waits until the latest state reports at least 1000 ms.
		NativeLibrary.await(() -> !NativeLibrary.recordingStates.isEmpty()
				&& NativeLibrary.recordingStates.get(NativeLibrary.recordingStates.size() - 1).durationMs >= 1000, "1 s recorded");
		NativeLibrary.stopRecording();
		NativeLibrary.awaitEvent(GLJNIEventCode.STOP_RECORD);
		// The recorded file's path comes from the START_RECORD event.
		String path = NativeLibrary.event(GLJNIEventCode.START_RECORD).param;
		
		NativeLibrary.invoke(GLJNICommand.START_PLAY, 1, 0, path, null, "play");
		NativeLibrary.awaitEvent(GLJNIEventCode.STOP_PLAY);
		System.out.println("speaker played " + ShadowSpeaker.samplesPlayed() + " samples");
		
		ServerStandIn server = new ServerStandIn("bucket", "key", "secret");
		try {
			// Domain, bucket, key and secret are joined by "^_^".
			NativeLibrary.invoke(GLJNICommand.INIT_FILETRANSFER, 0, 0, server.url() + "^_^bucket^_^key^_^secret", null, null);
			NativeLibrary.invoke(GLJNICommand.UPLOAD_FILE, 0, 0, path, null, "upload");
			// param2 is the object id that the download asks for.
			String objectId = NativeLibrary.awaitEvent(GLJNIEventCode.UPLOAD_FILE).param2;
			NativeLibrary.invoke(GLJNICommand.DOWNLOAD_FILE, 2, 0, objectId, activity.getFilesDir() + "/copy.opus", "download");
			NativeLibrary.awaitEvent(GLJNIEventCode.DOWNLOAD_FILE);
			NativeLibrary.invoke(GLJNICommand.HTTP_REQUEST, 3, 0, server.url() + "/api/echo?player=alice&score=42", "token=abc", "http");
			NativeLibrary.awaitEvent(GLJNIEventCode.HTTP_RESPONSE);
		} finally {
			// Stops the server even when an await fails.
			server.stop();
		}
	}
	
}
