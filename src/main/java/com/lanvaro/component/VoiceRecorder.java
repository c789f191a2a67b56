package com.lanvaro.component;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import com.lanvaro.LhbConstant;
import com.lanvaro.util.LogUtil;

import java.io.File;

/**
 * 语音留言录音工具：用MediaRecorder录到BASE_PATH/Voice/下的文件，并可试听。
 * 状态：0空闲 1录音中 2播放中 3录好 4播放结束 5暂停；错误：1存储不可用 2内部错误 4未知错误
 */
public class VoiceRecorder implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;
	public static final int PLAYING_STATE = 2;
	public static final int RECORDED_STATE = 3;
	public static final int PLAY_END_STATE = 4;
	public static final int PAUSE_STATE = 5;

	public static final int SDCARD_ACCESS_ERROR = 1;
	public static final int INTERNAL_ERROR = 2;
	public static final int UNKNOWN_ERROR = 4;

	public interface OnStateChangedListener {
		void onStateChanged(int state);

		void onError(int error);
	}

	private int mState = IDLE_STATE;
	private OnStateChangedListener mListener;
	private long mSampleStart = 0;
	private int mSampleLength = 0; // 秒
	private File mSampleFile;
	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mListener = listener;
	}

	public int state() {
		return mState;
	}

	public File sampleFile() {
		return mSampleFile;
	}

	public int sampleLength() {
		return mSampleLength;
	}

	/** 录音已进行的秒数 */
	public int progress() {
		if (mState == RECORDING_STATE) {
			return (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
		}
		return 0;
	}

	/** 试听已播放的秒数 */
	public int getCurrentTime() {
		try {
			if (mPlayer != null && (mState == PLAYING_STATE || mState == PAUSE_STATE)) {
				return mPlayer.getCurrentPosition() / 1000;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		return 0;
	}

	public int getMaxAmplitude() {
		if (mState != RECORDING_STATE || mRecorder == null) {
			return 0;
		}
		try {
			return mRecorder.getMaxAmplitude();
		} catch (Exception e) {
			return 0;
		}
	}

	/** 删除录好的文件，回到空闲 */
	public void delete() {
		stop();
		if (mSampleFile != null) {
			mSampleFile.delete();
		}
		mSampleFile = null;
		mSampleLength = 0;
		setState(IDLE_STATE);
	}

	public void startRecording(int outputfileformat, String extension, Context context) {
		stop();
		if (mSampleFile != null) {
			mSampleFile.delete();
			mSampleFile = null;
			mSampleLength = 0;
		}
		try {
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				setError(SDCARD_ACCESS_ERROR);
				return;
			}
			File dir = new File(LhbConstant.BASE_PATH + "Voice/");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			mSampleFile = File.createTempFile("Laihb", extension, dir);
		} catch (Exception e) {
			setError(SDCARD_ACCESS_ERROR);
			return;
		}
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(outputfileformat);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			mSampleFile.delete();
			mSampleFile = null;
			setError(INTERNAL_ERROR);
			return;
		}
		mSampleStart = System.currentTimeMillis();
		setState(RECORDING_STATE);
	}

	public void stopRecording() {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			mRecorder.release();
			mRecorder = null;
			if (mSampleFile != null) {
				mSampleFile.delete();
			}
			mSampleFile = null;
			mSampleLength = 0;
			setState(IDLE_STATE);
			setError(INTERNAL_ERROR);
			return;
		}
		mRecorder.release();
		mRecorder = null;
		mSampleLength = (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
		setState(RECORDED_STATE);
	}

	public void startPlayback(String path) {
		stop();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(path);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			setError(INTERNAL_ERROR);
			mPlayer.release();
			mPlayer = null;
			return;
		}
		setState(PLAYING_STATE);
	}

	public void pausePlayback() {
		if (mPlayer != null && mState == PLAYING_STATE) {
			mPlayer.pause();
			setState(PAUSE_STATE);
		}
	}

	public void startPlayFromPause() {
		if (mPlayer != null && mState == PAUSE_STATE) {
			mPlayer.start();
			setState(PLAYING_STATE);
		}
	}

	public void stopPlayback() {
		if (mPlayer == null) {
			return;
		}
		try {
			mPlayer.stop();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		mPlayer.release();
		mPlayer = null;
		setState(PLAY_END_STATE);
	}

	/** 停止录音和试听 */
	public void stop() {
		stopRecording();
		stopPlayback();
	}

	public void onCompletion(MediaPlayer mp) {
		stopPlayback();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopPlayback();
		setError(UNKNOWN_ERROR);
		return true;
	}

	private void setState(int state) {
		if (state == mState) {
			return;
		}
		mState = state;
		if (mListener != null) {
			mListener.onStateChanged(state);
		}
	}

	private void setError(int error) {
		if (mListener != null) {
			mListener.onError(error);
		}
	}
}
