package me.gamelink;

/**
 *@brief 音频配置结构
 */
public class GLAudioConfig {
	
	/**
	 * 采样率
	 */
	public static final int SAMPLE_RATE = 16000;
	
	/**
	 * 帧大小
	 */
	public static final int FRAME_SIZE = (SAMPLE_RATE / 1000 * 20); // 20ms->320
	
	/**
	 * 每帧时长 毫秒
	 */
	public static final int FRAME_DURATION = 20;
	
	/**
	 * 一次录音的最大长度，1500个帧， 相当于30s
	 */
	public static final int MAX_FRAME_NUM = 1500;
	
	/**
	 * opus 压缩一帧的大小
	 */
	public static final int OPUS_FRAME_SIZE = 41;

}
