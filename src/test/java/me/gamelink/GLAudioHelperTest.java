/*
 * Checks caculateRMS at three points: silence gives 0, a tenth of full scale gives 0.5, and full
 * scale gives 1.
 */
package me.gamelink;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class GLAudioHelperTest {
	
	private static short[] frame(int sample) {
		short[] frame = new short[GLAudioConfig.FRAME_SIZE];
		Arrays.fill(frame, (short)sample);
		return frame;
	}
	
	@Test
	public void loudnessMapsSilenceMinus20dBFSAndFullScale() {
		assertEquals(0.0, GLAudioHelper.caculateRMS(frame(0)), 1e-9);
		// 0x8000 / 10 is a tenth of full scale, which is -20 dBFS.
		assertEquals(0.5, GLAudioHelper.caculateRMS(frame(0x8000 / 10)), 1e-3);
		assertEquals(1.0, GLAudioHelper.caculateRMS(frame(-0x8000)), 1e-9);
	}
	
}
