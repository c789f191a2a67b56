/*
 * Records microphone audio to a temporary .amr file in the Voice folder under the base path, as an
 * AsyncTask. After starting the recorder it broadcasts "startRadioDescRecord". Every 250 ms it
 * publishes a volume level from 0 to 5 until the task is cancelled, then stops the recorder. Other
 * outcomes broadcast "nosd" or "recordRadioDescFail" and return a message that onPostExecute shows
 * as a toast. Calling cancel() is what ends the loop; AsyncTask then calls onCancelled instead of
 * onPostExecute, so no toast is shown for a cancelled recording.
 */
package com.lanvaro.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvaro.LhbConstant;

import java.io.File;

public class RecordVoiceTask extends AsyncTask<Void, Integer, String> {

	private MediaRecorder mMediaRecorder;
	private boolean recording = false;
	private File mRecAudioPath;
	private File mRecAudioFile;
	private int progress = 0;
	private Context context;
	private Handler handler;
	private ImageView img_volume;
	private String prefix = "Laihb";

	public RecordVoiceTask(Context context, ImageView img) {
		this.context = context;
		img_volume = img;
		// A Handler created with no arguments binds to the constructing thread's Looper, so the
		// task must be built on a Looper thread such as the UI thread.
		handler = new Handler();
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// Recording proceeds only when external storage is mounted.
			if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
				mRecAudioPath = new File(LhbConstant.BASE_PATH + "Voice/");
				if (!mRecAudioPath.exists())
					mRecAudioPath.mkdir();

				mMediaRecorder = new MediaRecorder();
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				try {
					// createTempFile gives a unique name made of the prefix, a random part and
					// ".amr". If it fails, mRecAudioFile stays null, the next line throws, and the
					// outer catch reports the failure.
					mRecAudioFile = File.createTempFile(prefix, ".amr", mRecAudioPath);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				mMediaRecorder.setOutputFile(mRecAudioFile.getAbsolutePath());
				// On a recorder error, stops the recorder and deletes the partial file.
				mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						LogUtil.w(getClass().getName(), "PlayerEngineImpl fail, what (" + what + ") extra (" + extra + ")");
						try {
							stopRecord();
							if (mRecAudioFile != null && mRecAudioFile.exists()) {
								mRecAudioFile.delete();
							}
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
							LogUtil.e(getClass().getName(), "", e);
						}
					}
				});
				// MediaRecorder requires source, format, encoder and output to be set before
				// prepare, and prepare before start.
				mMediaRecorder.prepare();
				mMediaRecorder.start();

				Intent intent = new Intent("startRadioDescRecord");
				context.sendBroadcast(intent);
			
				recording = true;
				while (!isCancelled()) {
					Thread.sleep(250);
					// getMaxAmplitude gives the peak since the last call (0 to 32767), scaled to 0
					// to 5; 16384 gives 6*16384/32768 = 3, and 32767 gives 5.
					int volume = 6 * (mMediaRecorder.getMaxAmplitude()) / 32768;
					publishProgress(volume);
				}
				stopRecord();
				recording = false;
				return "OK";
			} else {
				Intent intent = new Intent("nosd");
				context.sendBroadcast(intent);
				return "没有SD卡";
			}
			
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			Intent intent = new Intent("recordRadioDescFail");
			context.sendBroadcast(intent);
			return "录音失败，请稍后再试";
		}
	}

	/**
	 * Runs on the UI thread with the string returned by doInBackground.
	 */
	protected void onPostExecute(String message) {
		try {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	};

	Runnable updateVolumeState = new Runnable() {

		@Override
		public void run() {
		}
	};

	protected void onProgressUpdate(Integer... values) {
	};

	protected void onCancelled() {
		try {
			if (mRecAudioFile != null)
				mRecAudioFile.exists();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onCancelled();
	}

	public void stop() {
		recording = false;
	}

	/**
	 * Nulls the recorder after releasing it, so a second call, from the error listener and then
	 * from the end of the loop, does nothing.
	 */
	public void stopRecord() {
		try {
			if (mMediaRecorder != null) {
				mMediaRecorder.stop();
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

}
