/*
 * Full-screen translucent dialog that collects a password and reports the result to the Handler
 * its caller supplies. Pressing start checks the length, sends LIVE_PWD_OK with the text in
 * msg.obj and dismisses. Closing by the close icon or the back key goes through onBackPressed,
 * which sends LIVE_PWD_CLOSE. The handler is also used in onCreate to schedule the keyboard, so it
 * must be non-null before the dialog is shown.
 */
package com.lanvaro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.util.LogUtil;

public class LivePasswordDialog extends Dialog {

	private Context mContext;
	private ImageView ivClose;
	private Handler mHandler;
	private TextView tvStartLive;
	private EditText etPassword;
	/**
	 * Static so the constructor can pass it to super, where instance fields cannot yet be
	 * referenced.
	 */
	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;

	View.OnClickListener startLiveListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String pw = etPassword.getText().toString();
				// Accepts 4 to 16 characters inclusive; for example "abc" (length 3) shows the
				// toast and leaves the dialog open for another try.
				if (pw == null || pw.length() < 4 || pw.length() > 16) {
					Toast.makeText(mContext, "请重新输入大于4个及小于16个字符的密码", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				Message msg = new Message();
				msg.what = LhbPlayerActivity.LIVE_PWD_OK;
				msg.obj = pw;
				mHandler.sendMessage(msg);

				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);

				// Dismissing directly skips onBackPressed, so this path sends no LIVE_PWD_CLOSE
				// and does not call unbindDrawables.
				LivePasswordDialog.this.dismiss();

			} catch (Exception e) {
				LogUtil.e("", "", e);
			}

		}
	};

	View.OnClickListener closeListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Routes the icon through the back-key path so both ways of closing send the same
			// message to the handler.
			LivePasswordDialog.this.onBackPressed();
		}
	};

	public LivePasswordDialog(Context context, Handler handler) {
		super(context, theme);
		this.mContext = context;
		this.mHandler = handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

		setContentView(R.layout.livepassword_dialog);

		ivClose = (ImageView) findViewById(R.id.ivClose);
		tvStartLive = (TextView) findViewById(R.id.tvStartLive);
		etPassword = (EditText) findViewById(R.id.etPassword);
		ivClose.setOnClickListener(closeListener);
		tvStartLive.setOnClickListener(startLiveListener);

		etPassword.setSelected(true);
		etPassword.setFocusable(true);
		etPassword.setFocusableInTouchMode(true);
		// Focus is taken here so the delayed showSoftInput below has a focused target once the
		// window is laid out.
		etPassword.requestFocus();

		// Show the soft keyboard once the dialog has been laid out
		mHandler.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) etPassword
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(etPassword, 0);
			}

		}, 500);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Message msg = new Message();
		msg.what = LhbPlayerActivity.LIVE_PWD_CLOSE;
		mHandler.sendMessage(msg);
		// The layout root is passed to the application's unbindDrawables only after the close
		// message has been queued.
		LhbApplication.getInstance().unbindDrawables(
				findViewById(R.id.RootView));
	}

}
