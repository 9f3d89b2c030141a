/*
 * Times successive calls and turns 16-bit PCM frames into a loudness level from 0 to 1.
 * printConsumeTime keeps one static timestamp shared by every caller, and caculateRMS converts a
 * frame's RMS level into decibels and scales it.
 */
package me.gamelink;

import android.util.Log;

/**
 * @brief 用于数据计算
 *
 */
public final class GLAudioHelper {
	
	/**
	 * 音量范围：[-POWER_OFFSET,0] 分贝
	 */
	private static final double POWER_OFFSET = 40.0;
	
	/**
	 * 上次计数的时间
	 */
	private static long mLastTime = 0;
	
	/**
	 * 统计时长
	 */
	public static void printConsumeTime(String tag) {
		// The first call only sets the start time. Each later call logs the time since the
		// previous call and then restarts the clock.
		if(mLastTime == 0) {
			mLastTime = System.nanoTime();
			return;
		}
		
		long currTime = System.nanoTime();
		long timeNanos = currTime - mLastTime;
		mLastTime = currTime;
		long timeMs = timeNanos / 1000000;
		if(tag.length() > 0) {
			Log.i("GameLink", tag + ":" + timeMs + "ms");
		}
		
	}
	
	
	/**
	 * @brief 根据原始语音数据，计算理论音量大小
	 */
	public static double caculateRMS(short[] pcmbuf) {
		double rms = 0.0;
		for(short shortValue: pcmbuf) {
			double value = (double)shortValue / 0x8000;
			rms += value * value;
		}
		rms = rms / pcmbuf.length;
		rms = Math.sqrt(rms);
		double db = 20 * Math.log10(rms);
		// This maps the range -40..0 dB onto 0..1. For example, an RMS of 0.1 gives -20 dB, and
		// (-20+40)/40 = 0.5. An all-zero frame gives log10(0) = -Infinity, which is clamped to 0.
		db = (db + POWER_OFFSET) / POWER_OFFSET;
		if(db < 0) db = 0;
		if(db > 1) db = 1;
		
		return db;
	}
	
}
