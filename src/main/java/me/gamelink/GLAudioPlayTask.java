/*
 * Plays Opus audio on its own thread, from either a file of fixed 41-byte frames or, in realtime
 * mode, chunks taken from the static queue that FillOpusData fills. Each frame is decoded
 * natively, its loudness is stored by frame index, and the PCM is written to a streaming
 * AudioTrack. The track's periodic position callback reads back the volume of the frame being
 * heard and reports it natively, which is why accessVolume is synchronized. Setters are meant to
 * be called before start(). run then creates and starts the track, initialises the decoder, plays,
 * and destroys the decoder.
 */
package me.gamelink;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * @brief 音频播放任务线程
 * 
 */
public class GLAudioPlayTask extends Thread implements AudioTrack.OnPlaybackPositionUpdateListener {
	/**
	 * UKEY for callback
	 */
	private String uKey;

	/**
	 * 播放器
	 */
	private AudioTrack mPlayer;

	/**
	 * 请求ID
	 */
	private long mTag;

	/**
	 * Voice Path or Voice stream
	 */
	private String path;

	/**
	 * 是否需要回调播放事件
	 */
	private boolean mNeedCallback = true;

	/**
	 * 是否是 实时流播放
	 */
	private boolean mRealtime;

	private volatile boolean mShouldStop = false;

	private float[] volumeList = null;

	public void setPath(String cachePath) {
		this.path = cachePath;
		// A path of exactly one character selects realtime queue playback. Any longer string is
		// opened as a file.
		this.mRealtime = cachePath.length() == 1;
	}
	
	public void setNeedCallback(boolean needCallback) {
		this.mNeedCallback = needCallback;
	}

	public void stopPlay() {
		this.mShouldStop = true;
	}

	public String getuKey() {
		return uKey;
	}

	public void setuKey(String uKey) {
		this.uKey = uKey;
	}

	/**
	 * @brief Create player
	 */
	private void createPlayer() {
		int minSize = AudioTrack.getMinBufferSize(GLAudioConfig.SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC,
				GLAudioConfig.SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				minSize * 4,
				AudioTrack.MODE_STREAM);
		mPlayer.setStereoVolume(1.0f, 1.0f);
		// At 16000 Hz, 160 frames is a callback every 10 ms. That is twice per 20 ms audio frame,
		// so each volume entry is reported.
		mPlayer.setPositionNotificationPeriod(160);
		mPlayer.setPlaybackPositionUpdateListener(this);
	}

	public void setTag(long tag) {
		this.mTag = tag;
	}


	/**
	 * A volume of -1 reads the stored value, and any other value stores it. Indexes past the list,
	 * or a null list as in realtime mode, give 0 and nothing is stored.
	 */
	public synchronized float accessVolume(int numOfFrame, float volume) {
		if(volumeList == null || numOfFrame >= volumeList.length) return 0;
		if(volume == -1) {
			return volumeList[numOfFrame];
		} else {
			volumeList[numOfFrame] = volume;

		}
		return volume;
	}


	/**
	 * @brief Play a audio file
	 */
	private void play(String path) {
		// Read file data
		byte[] srcdata = null;
		try {
			int bytes = 0;
			if(!mRealtime) {
				File file = new File(path);
				FileInputStream in = new FileInputStream(file);
				bytes = in.available();
				srcdata = new byte[bytes];
				in.read(srcdata);
				in.close();
				// For example, a 4100-byte file gives 100 frames. Trailing bytes short of a whole
				// frame are never decoded.
				int numFrame = bytes / GLAudioConfig.OPUS_FRAME_SIZE;
				if(numFrame > 0){
					volumeList = new float[numFrame];
				}
			}
			if(mNeedCallback) {
				GameLink.getInstance().dispatchEvent(GLJNIEventCode.START_PLAY, getuKey());
				
			}
		} catch(Exception ex) {
			// The track created in run is released here before the error event. run still calls
			// destroyDecoder afterwards.
			if(mPlayer != null) {
				mPlayer.stop();
				mPlayer.release();
			}
			if(mNeedCallback) {
				GameLink.getInstance().dispatchEvent(GLJNIEventCode.START_PLAY, GLJNIErrorCode.PLAY_FAILED, ex.getMessage(), getuKey());
			}
			return;
		}

		byte[] srcFeedBuffer = srcdata; // 输入FEED缓存区
		int remainDataLen = 0;
		int feedLen = 0;
		int framesCount = 0;
		// Realtime playback blocks until the first chunk arrives. If clearVoiceCache was never
		// called, take() on the null queue throws, the buffer stays null, and nothing is played.
		if(mRealtime) {
			srcFeedBuffer = null;
			try {
				GLAudioPlayTask.OpusData o = voiceBlockingQueue.take();		
				srcFeedBuffer = o.data;
				remainDataLen = srcFeedBuffer.length;
			} catch(Exception e) {
				srcFeedBuffer = null;
			}

		} else {
			remainDataLen = srcFeedBuffer.length;
		}


		while(srcFeedBuffer != null) {
			// With a 100-byte chunk, frames start at offsets 0 and 41. Once 82 bytes are consumed,
			// 18 remain, and these are not carried into the next chunk because feedLen is reset.
			while(remainDataLen - feedLen >= GLAudioConfig.OPUS_FRAME_SIZE && !shouldStop()) {
				++framesCount;
				byte frameData[] = new byte[GLAudioConfig.OPUS_FRAME_SIZE];
				System.arraycopy(srcFeedBuffer, feedLen, frameData, 0, frameData.length);
				feedLen += frameData.length;
				short[] pcmFrameData = decode(frameData);
				double power = GLAudioHelper.caculateRMS(pcmFrameData);
				// Index framesCount-1 matches the index that onPeriodicNotification derives from
				// the play position divided by 20 ms.
				accessVolume(framesCount - 1, (float)power);
				playFrameBuffer(pcmFrameData);
			}
			// A file is a single pass. Realtime playback keeps taking chunks until the native stop
			// flag is set, or until an item with null data or a failed take ends the loop.
			if(!mRealtime || shouldStop()) {
				break;
			}
			try {
				GLAudioPlayTask.OpusData o = voiceBlockingQueue.take();
				srcFeedBuffer = o.data;
				remainDataLen = srcFeedBuffer.length;
				feedLen = 0;
				if(srcFeedBuffer == null) {
					break;
				}
			} catch(Exception e) {
				srcFeedBuffer = null;
			}
		}

		if(mPlayer != null) {
			int block = 0;
			// Waits until the played time reaches frames times 20 ms, or gives up after four polls
			// with the head still at 0; with callbacks on, the native stop flag ends the wait
			// instead of the local one.
			while((mNeedCallback ? !shouldStop() : !mShouldStop)  && framesCount > 0) {
				// With 100 frames queued, the loop exits once the head reaches 32000 samples, that
				// is 2000 ms.
				float realtime = 1.0f * mPlayer.getPlaybackHeadPosition()
						/ mPlayer.getPlaybackRate() * 1000;
				// 所有帧播放完毕
				if(Math.round(realtime) >= (framesCount * GLAudioConfig.FRAME_DURATION))
					break;

				if(realtime == 0) {
					block++;
					if(block >= 4) {
						break;
					}
				}

				try {
					Thread.sleep(5);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}

			}
			mPlayer.stop();
			mPlayer.release();
		}

		if(mNeedCallback) {
			// The stop event carries the request tag and the path string, which in realtime mode
			// is the one-character marker.
			GameLink.getInstance().dispatchEvent(GLJNIEventCode.STOP_PLAY, mTag, path, getuKey());		
		}
	}
	
	public void playFrameBuffer(short[] data) {
		int offset = 0;
		do {
			// Each decoded frame is assumed to hold FRAME_SIZE (320) samples; write is repeated
			// until all of them are accepted, or the track answers an error code.
			int len = mPlayer.write(data, offset, GLAudioConfig.FRAME_SIZE - offset);
			if(len < 0)
				break;
			offset += len;
		} while(offset < GLAudioConfig.FRAME_SIZE);

		mPlayer.flush();
	}

	public void run() {
		// The audio-priority thread keeps frame writes ahead of the track's consumption.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		Log.i("GameLink", "[+]playing task");
		createPlayer();
		mPlayer.play();
		initDecoder();
		play(path);
		destroyDecoder();
		Log.i("GameLink", "[-]playing task");
	}

	@Override
	public void onMarkerReached(AudioTrack track) {
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {
		try {
			// This runs on the track's notification thread. A head position of 3200 samples is 200
			// ms, which is index 10.
			if(!mNeedCallback) return;
			float realtime = 1.0f * mPlayer.getPlaybackHeadPosition()
					/ mPlayer.getPlaybackRate();  //单位秒
			realtime = realtime * 1000;  // 转化成 毫秒
			int index = (int) (realtime / GLAudioConfig.FRAME_DURATION);
			float volume = accessVolume(index, -1);

			updatePlayingState(volume, (int)realtime);
		} catch(Exception ex) {
			Log.e("GameLink", "onPeriodicNotification, exception(%s) " + ex.getMessage());
		}

	}
	
	private native void initDecoder();

	private native short[] decode(byte[] buffer);

	private native void destroyDecoder();

	private native void updatePlayingState(float volume, int durationMs);

	private native boolean shouldStop();


	/**
	 * One queue is shared by every play task. It is null until clearVoiceCache creates it.
	 */
	public static LinkedBlockingQueue<OpusData> voiceBlockingQueue = null;

	/**
	 * Clearing drops chunks left over from an earlier stream before a new one starts.
	 */
	public static void clearVoiceCache() {
		if(voiceBlockingQueue == null) {
			voiceBlockingQueue = new LinkedBlockingQueue<GLAudioPlayTask.OpusData>();
		}
		voiceBlockingQueue.clear();
	}

	/**
	 * If this is called before clearVoiceCache, put on the null queue throws. The exception is
	 * only printed, and the chunk is lost.
	 */
	public static void FillOpusData(byte[] opusdata) {
		OpusData od = new OpusData();
		od.data = opusdata;
		try {
			voiceBlockingQueue.put(od);
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	static class OpusData {
		byte[] data;
	}
}
