/*
 * Reports a share action off the UI thread. doInBackground builds a Feedback with action 6, zero
 * play time and ids, and the current user id, then hands it to reportUserAction. The task ignores
 * its String parameters, and any failure is only logged.
 */
package com.lanvaro.util;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvaro.LhbApplication;
import com.lanvaro.model.Feedback;

public class ShareSuccessTask extends AsyncTask<String, Void, Void> {
	private Context context;
	
	public ShareSuccessTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		try {
			Feedback feedback = new Feedback();
			feedback.setAction(6);
			feedback.setPlayedTime(0);
			feedback.setRadioId(0);
			feedback.setTrackId(0);
			feedback.setPreTrackId(0);
			feedback.setUserId(LhbApplication.getInstance().getUserId());
			LhbApplication.getInstance().reportUserAction(feedback);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
}
