/*
 * Captures 16 kHz mono microphone audio on its own thread and encodes it natively in 320-sample
 * frames. In file mode each encoded frame goes to a file, named by the path prefix plus a random
 * hex token, and the raw PCM bytes are fed to GLSpeechRecognizer. In realtime mode the encoded
 * frames from one read are batched and handed to sendVoiceData. Recording ends on a read returning
 * zero or an error, on the native stop flag, or after MAX_FRAME_NUM frames. Each frame's loudness
 * and the running duration are reported through updateRecordingState, with START_RECORD and
 * STOP_RECORD events dispatched around the whole run.
 */
package me.gamelink;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 *@brief 音频自动采集任务线程
 *
 */
public class GLAudioRecordTask extends Thread {
	
	/**
	 * UKEY
	 */
	private String uKey;
	
	/**
	 * 是否实时语音
	 */
	private boolean mRealtime;
	
	/**
	 * 采集的录音buffer大小
	 */
	private int mMinBufferSize = 0;
	
	/**
	 * Audio录制器
	 */
	private AudioRecord mRecorder;
	
	/**
	 * 目标录制文件
	 */
	private String path;
	
	private String mExceptionMessage = "";
	
	public void setRealtime(boolean realtime) {
		mRealtime = realtime;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getuKey() {
		return uKey;
	}

	public void setuKey(String uKey) {
		this.uKey = uKey;
	}

	/**
	 * @brief Create recorder
	 */
	private boolean createRecorder() {
		
		// There are up to three attempts. Each failure releases any half-built recorder and keeps
		// the latest message for the START_RECORD error event.
		boolean success = false;
		int tryTimes = 3;
		while(tryTimes > 0) {
			try {
				// The capture buffer is eight times the platform minimum, to absorb delays in the
				// encode loop.
				mMinBufferSize = 8 * AudioRecord.getMinBufferSize(GLAudioConfig.SAMPLE_RATE,
						android.media.AudioFormat.CHANNEL_IN_MONO,
						android.media.AudioFormat.ENCODING_PCM_16BIT);
				Log.i("GameLink","min buffer size:"+mMinBufferSize);
				mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
						GLAudioConfig.SAMPLE_RATE,
						android.media.AudioFormat.CHANNEL_IN_MONO,
						android.media.AudioFormat.ENCODING_PCM_16BIT,
						mMinBufferSize);
				mRecorder.startRecording();
				success = true;
				break;
			} catch(Exception ex) {
				success = false;
				mExceptionMessage = ex.getMessage();
				Log.e("GameLink", "creating recorder failed:" + mExceptionMessage);
				ex.printStackTrace();
				try {
					if(mRecorder != null) {
						mRecorder.release();
						mRecorder = null;
					}
				} catch (Exception e) {
				}
			}
			--tryTimes;
		}
		
		return success;
	}
	

	  /**
	   * Samples are written low byte first. For example, 0x1234 becomes 0x34, 0x12, and -1 becomes
	   * 0xFF, 0xFF.
	   */
	  byte[] shortArrayToByteArray(short[] input) { 
          int index; 
          int iterations = input.length; 
          byte[] bytelist = new byte[input.length *  2];
          
          for (index = 0; index != iterations; ++index) { 
              bytelist[2 *index] = (byte) (input[index] &  0x00ff); 
              bytelist[(2 *index) + 1] = (byte) ((input[index] &  0xff00) >> 8); 
          } 
          
          return bytelist; 
      }
	
	/**
	 * @brief Recording data
	 * @param path The output file path
	 */
	private void record(String path) {
		if(mRecorder == null) return;
		
		FileOutputStream output = null;
		try {
			// If opening the file fails, output stays null. The first write then throws, and the
			// outer catch ends recording.
			if(!mRealtime) {
				File file = new File(path);
				output = new FileOutputStream(file);
			}
			
		} catch(Exception ex) {
		}
		
		int size = 0;
		int frames = 0;
		
		// PCM data buffer
		short[] readData = new short[GLAudioConfig.FRAME_SIZE];
		try {
			while(true) {
				// Fill buffer
				int count = mRecorder.read(readData, size, readData.length - size);
				if(count <= 0)
					break;

				size += count;
				short[] feedData = new short[size];
				System.arraycopy(readData, 0, feedData, 0, size);
				// This buffer holds the encoded bytes for one read, sized by the sample count.
				// That is far more than one 41-byte Opus frame.
				byte[] opusDatas = new byte[feedData.length];
				
				// feed all data to encoder
				int codelen = 0;
				int sendlen = 0;
				// For example, a read of 200 samples encodes nothing and keeps all 200. The next
				// read then asks for the remaining 120.
				while(feedData.length - codelen >= GLAudioConfig.FRAME_SIZE) {
					short[] buffer = new short[GLAudioConfig.FRAME_SIZE];
					System.arraycopy(feedData, codelen, buffer, 0, buffer.length);
					byte[] pcmdata =  shortArrayToByteArray(buffer);

					byte[] encodedata = encode(buffer);
					
					if(!mRealtime) {
						GLSpeechRecognizer.getInstance().feedData(pcmdata);
						output.write(encodedata);
					} else {
						System.arraycopy(encodedata, 0, opusDatas, sendlen, encodedata.length);
						sendlen += encodedata.length;
					}
					
					++frames;
					codelen += buffer.length;
					double power = GLAudioHelper.caculateRMS(buffer);
					// The reported duration counts whole frames. For example, 50 frames gives 1000
					// ms.
					updateRecordingState((float)power, frames * GLAudioConfig.FRAME_DURATION);
					// The cap of 1500 frames at 20 ms each ends recording at 30 s.
					if(frames >= GLAudioConfig.MAX_FRAME_NUM)
						break;

					if(shouldStop())
						break;

				}
				
				if(mRealtime) {  //发送语音数据
					// This is called after every read, even when sendlen is 0 because no whole
					// frame was ready yet.
					sendVoiceData(opusDatas, sendlen);
				}
				
				// Move reserved buffer to beginning
				if((feedData.length - codelen) > 0) {
					System.arraycopy(feedData,
						codelen,
						readData,
						0,
						feedData.length - codelen);
				}
				size = feedData.length - codelen;      // remain data buffer 

				// The recognizer is stopped only on a cap or stop. A failed read or an exception
				// skips stopRecognizing.
				if(frames >= GLAudioConfig.MAX_FRAME_NUM || shouldStop()) {
					// The logged size is an estimate at 41 bytes per frame, not the actual file
					// length.
					Log.i("GameLink", "file size:" + frames * GLAudioConfig.OPUS_FRAME_SIZE);
					if(!mRealtime) {
						GLSpeechRecognizer.getInstance().stopRecognizing();
					}
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Stop recorder
		try {
			// The file is closed before the recorder is stopped. If close throws, stop and release
			// are skipped, but the field is still cleared below.
			if(!mRealtime && output != null) {
				output.close();
			}
			mRecorder.stop();
			mRecorder.release();
		} catch(Exception ex) {
			Log.e("GameLink", "recording exception:" + ex.getMessage());
		}
		
		mRecorder = null;
	}
	
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		Log.i("GameLink", "[+]recording task(realtime:"+mRealtime+")");
		if(!createRecorder()) {
			GameLink.getInstance().dispatchEvent(GLJNIEventCode.START_RECORD, GLJNIErrorCode.MICPHONE_ACCESS_FAILED, mExceptionMessage, getuKey());
			return;
		}
		
		// Generate random file name
		UUID token = UUID.randomUUID();
		// A random UUID with its dashes removed is appended to the path prefix. Safe mode appends
		// a second token.
		String tmpPath = token.toString().replace("-", "");
		path += tmpPath;

		if(GLXTool.getSafeMode()) {
			token = UUID.randomUUID();
			tmpPath = token.toString().replace("-", "");
			path += tmpPath;
		}
		Log.i("GameLink","file name:"+path);

		// Listeners get the final file name before encoding starts. The recorder has already been
		// capturing since createRecorder.
		GameLink.getInstance().dispatchEvent(GLJNIEventCode.START_RECORD, 0L, path, getuKey());
		initEncoder();
		if(!mRealtime) {
			GLSpeechRecognizer.getInstance().startRecognizing(getuKey());
		}
		record(path);
		destroyEncoder();
		// STOP_RECORD is sent even when recording ended early through an exception.
		GameLink.getInstance().dispatchEvent(GLJNIEventCode.STOP_RECORD, getuKey());
		Log.i("GameLink", "[-]recording task");
	}
	
	private native void initEncoder();
	
	private native byte[] encode(short[] buffer);
	
	private native void destroyEncoder();
	
	private native void sendVoiceData(byte[] encodedata,int sendlen);
	
	private native void updateRecordingState(float power, int durationMs);
	
	private native boolean shouldStop();
}
