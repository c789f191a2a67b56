/*
 * Lets the user report bad content about a user page or a radio page. On submit, the listener
 * checks the text, reads the target ids from the launching intent and shows a progress dialog. It
 * then calls reportBadMessage on a background thread. That thread always posts showTip to
 * mHandler, which toasts errorMsg and closes the dialog. errorMsg is the state the worker writes
 * before the post and showTip reads after it.
 */
package com.lanvaro.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.StringUtils;

import java.io.IOException;

public class ReportBadMessageActivity extends NewCommonActivity {
	private EditText et_content; 
	private TextView tv_submit;
	private TextView tv_cancel;
	private TextView tv_midTitle;
	private String errorMsg; // 错误信息
	private Handler mHandler = new Handler();
	private ProgressDialog waitingDialog;
	
	private int radioId=0;//电台ID
	private int tUserId=0;//被举报人Id的ID
	private int type=1;//1、用户主页 2、电台主页
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Bundle b = getIntent().getExtras();
		// The base onCreate returns false when setup fails; the activity then toasts a generic
		// error and finishes without looking up any views.
		boolean isCreated = super.onCreate(b, this,
				R.layout.report_bad_message_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			et_content = (EditText)findViewById(R.id.et_content);
			tv_submit = (TextView) findViewById(R.id.tv_submit);
			// Each view is null-checked, so a layout lacking one of them still opens, just without
			// that control.
			if (tv_submit != null) {
				tv_submit.setOnClickListener(onClickListener);
			}
			tv_cancel = (TextView) findViewById(R.id.tv_cancel);
			if (tv_cancel != null) {
				tv_cancel.setOnClickListener(onCancelListener);
			}
			tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
			if (tv_midTitle != null) {
				tv_midTitle.setText("举报不良信息");
			}
		}
	}

	public OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			//提交  检查输入信息 是否正确
			if(et_content.getText().toString().trim().length()==0){
				Toast.makeText(ReportBadMessageActivity.this, "您还没有输入举报内容", Toast.LENGTH_SHORT).show();
			}else  if(StringUtils.getStrLen(et_content.getText().toString().trim())>200){
				Toast.makeText(ReportBadMessageActivity.this, "您输入举报内容超过了字数限制(100个中文)", Toast.LENGTH_SHORT).show();
			}else{
				Intent it = getIntent();
				// The ids are reset on each submit before the extras are read. For example, extras
				// radioId=5 and tUserId=9 give type 2, radioId 5 and tUserId 9, while tUserId=9
				// alone gives type 1 and radioId 0.
				radioId=0;
				tUserId=0;
				type=1;
				if (it.hasExtra("radioId")) {
					radioId=it.getIntExtra("radioId", 0);
					type =2;
				}
				if (it.hasExtra("tUserId")){
					tUserId=it.getIntExtra("tUserId", 0);
				}
				// The dialog is created once and reused by later submits.
				if(waitingDialog==null){
					waitingDialog = new ProgressDialog(ReportBadMessageActivity.this);
				}
				waitingDialog.setMessage("正在提交...");
				waitingDialog.show();
				new Thread() {
					public void run() {
						boolean result = false;
						try {
							// If the call returns false without throwing, errorMsg stays empty, so
							// showTip shows an empty toast.
							errorMsg = "";
							result = LhbApplication.getInstance().getUserApi().reportBadMessage(radioId,LhbApplication.getInstance().getUserId(), tUserId, type, et_content.getText().toString());
							if (result) {
								errorMsg = "提交成功！";
								finish();
							} 
						} catch (LhbException e) {
							errorMsg = e.getDesc();
						} catch (IOException e) {
							errorMsg = "你的网络不给力，请稍后再试！";
						}catch (Exception e) {
							errorMsg = "提交失败";
						}finally {
							// Posting from finally means the dialog is dismissed on success,
							// failure and every caught exception alike.
							mHandler.post(showTip);
						}
					}
				}.start();
			}
		}
	};

	/**
	 * Runs on the thread that created mHandler during field initialisation, so the toast and
	 * dismiss happen on the UI thread.
	 */
	public Runnable showTip = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(ReportBadMessageActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			if (waitingDialog != null && waitingDialog.isShowing()) {
				waitingDialog.dismiss();
			}
		}
	};

	public OnClickListener onCancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen only when ScreenManager tracks more than one activity; the
		// event is passed to the superclass either way.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& (ScreenManager.getActivities().size() > 1)) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
