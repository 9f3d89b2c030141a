package me.gamelink;

import android.app.Activity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.NativeLibrary;
import standin.ShadowSpeaker;

/**
 * What the jobs' tests share: each test begins as a new game process would, with the SDK not yet
 * started (GameLink is a process-wide singleton that outlives one Robolectric test).
 */
public abstract class JobTestBase {
	
	protected Activity activity;
	
	@Before
	public void newGameProcess() {
		// Clears the singleton so createInstance starts fresh. These names must match GameLink's
		// fields.
		ReflectionHelpers.setStaticField(GameLink.class, "mInstance", null);
		ReflectionHelpers.setStaticField(GameLink.class, "instanceInited", false);
		// Safe mode is static and would otherwise carry over between tests.
		GLXTool.setSafeMode(false);
		NativeLibrary.reset();
		ShadowSpeaker.played.clear();
		ShadowSpeaker.writeError = 0;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}
	
	protected void start() {
		GameLink.createInstance(activity);
		// Runs the work start posted to the main thread.
		ShadowLooper.idleMainLooper();
	}
	
	protected String filesPath(String name) {
		return activity.getFilesDir() + "/" + name;
	}
	
	/**
	 * Records (to a file under the files dir, or live) until 200 ms are in, then asks the stop.
	 * @return the path that event 0 announced
	 */
	protected String record(long realtime, String ukey) {
		NativeLibrary.invoke(GLJNICommand.START_RECORD, realtime, 0, filesPath(""), null, ukey);
		// Ten states stand for 200 ms, one per 20 ms frame.
		NativeLibrary.await(() -> NativeLibrary.recordingStates.size() >= 10, "200 ms recorded");
		NativeLibrary.stopRecording();
		NativeLibrary.awaitEvent(GLJNIEventCode.STOP_RECORD);
		return NativeLibrary.event(GLJNIEventCode.START_RECORD).param;
	}
	
}
