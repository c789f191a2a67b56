/*
 * Song registration form: the title may be prefilled from the intent's "title" extra, and the user
 * adds singer and description. onClickOk hides the keyboard, checks network status and the title,
 * then reads all three fields. It calls feedbackNoSongsSearch on a worker thread, which posts
 * mSuccess, mFail or an error toast through mHandler. Only mSuccess finishes the activity, so
 * after a failure the form stays open for another try. onDestroy unbinds drawables under RootView
 * before the base teardown.
 */
package com.lanvaro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.util.LogUtil;

import java.io.IOException;

public class ReportMusicActivity extends BaseFragmentActivity
{
	private EditText etTitle;
	private EditText etCreator;
	private EditText etDescription;
	private TextView tv_midTitle;
	private TextView tv_save;
	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.report_music);
		Bundle b = getIntent().getExtras();
		super.onCreate(b, this);
		etTitle = (EditText) findViewById(R.id.etTitle);
		etCreator = (EditText) findViewById(R.id.etCreator);
		etDescription = (EditText) findViewById(R.id.etDescription);
		mHandler = new Handler();
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("歌曲登记");
		tv_save = (TextView) findViewById(R.id.tv_rightOperation);
		tv_save.setText("提交");
		tv_save.setVisibility(View.VISIBLE);
		tv_save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onClickOk();
			}
		});
		Intent intent = getIntent();
		if (intent != null) {
			String title = intent.getStringExtra("title");
			// A missing extra gives null, which the EditText shows as empty text.
			etTitle.setText(title);
		}
	}

	public void onClickOk() {
		try {

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etTitle.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etCreator.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);

			// A network status of 0 is treated as no connection, and the submit stops with a
			// toast.
			if (LhbApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(this, "没有检测到网络连接，请稍候再试！", Toast.LENGTH_SHORT).show();
				return;
			}
			if (etTitle.getText() == null
					|| etTitle.getText().toString().trim().length() == 0) {
				Toast.makeText(this, "请输入歌曲名", Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		// Title, singer and description are captured on the UI thread before the worker starts.
		final String title = etTitle.getText().toString();
		final String singer = etCreator.getText().toString();
		final String description = etDescription.getText().toString();
		new Thread() {

			@Override
			public void run() {
				try {
					// Arguments go in the order user id, singer, title, description; the field
					// reads shown on screen as creator are sent as the singer.
					final boolean isSuccess = LhbApplication
							.getInstance()
							.getPersonalRadioApi()
							.feedbackNoSongsSearch(
									LhbApplication.getInstance().getUserId(),
									singer,
									title,
									description);
					if (isSuccess) {
						mHandler.post(mSuccess);
					} else {
						mHandler.post(mFail);
					}
				} catch (final LhbException e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ReportMusicActivity.this,
									e.getDesc(), Toast.LENGTH_SHORT).show();
						}
					});
				} catch (IOException e) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(ReportMusicActivity.this,
									"你的网络不给力，请稍后再试。", Toast.LENGTH_SHORT)
									.show();
						}
					});
				} catch (Exception e) {
					// Any other exception is only logged, so the user sees no message and the form
					// stays open.
					LogUtil.d(getClass().getName(), "", e);
				}
			}

		}.start();
	}

	private Runnable mSuccess = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(ReportMusicActivity.this, "感谢您登记的歌曲，我们将尽快处理。",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	};

	private Runnable mFail = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(ReportMusicActivity.this, "歌曲登记失败，请稍后再试！",
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Hides the keyboard for each of the three fields before finishing; errors are logged and the
	 * activity then stays open.
	 */
	public void onClickCancel(View view) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etTitle.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etCreator.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
			finish();
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Releases drawables in the view tree under RootView; a failure is logged and does not
			// block super.onDestroy.
			LhbApplication.getInstance().unbindDrawables(
					findViewById(R.id.RootView));
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();
	}
}
