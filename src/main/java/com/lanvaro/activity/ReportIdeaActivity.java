/*
 * Collects free-text feedback plus contact details and sends them as one bug-report string through
 * the system API on a background thread. The thank-you dialog appears as soon as the thread
 * starts, without waiting for the result. The worker posts mHideProgressBar when it ends, and
 * pressing OK in the dialog finishes the activity.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ToastUtil;

public class ReportIdeaActivity extends BaseFragmentActivity{
	private EditText etReport;// 意见反馈内容
	private EditText report_contact;//联系方式
	private TextView tv_midTitle;// 标题
	private TextView tv_save;// 右上角提交按钮
	private Handler mHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.report_idea);
		Bundle b = getIntent().getExtras();
		super.onCreate(b, this);
		etReport = (EditText) findViewById(R.id.etReport);
		report_contact= (EditText) findViewById(R.id.report_contact);
		mHandler = new Handler();
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("意见/反馈");

		tv_save = (TextView) findViewById(R.id.tv_rightOperation);
		tv_save.setText("提交");
		tv_save.setVisibility(View.VISIBLE);
		tv_save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onSubmit();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private int trackId;
	private String title;
	private String contentId;
	private ProgressDialog progress;

	public void onSubmit() {
		try {
			String report = etReport.getText().toString().trim();
			String contact= report_contact.getText().toString().trim();
			// The text is trimmed first, so input made only of spaces counts as empty and no
			// dialog or request is started.
			if (report == null || report.length() == 0) {
				ToastUtil.showMessage(this, "提示：请输入内容！");
				return;
			}
			progress = new ProgressDialog(this);
			progress.setTitle("正在提交");
			progress.setMessage("请稍候...");
			// Not cancelable, so only mHideProgressBar closes it.
			progress.setCancelable(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();

			// Builds semicolon-separated key:value pairs, e.g.
			// "ver:V;UserId:7;title:…;trackId:…;contentId:…;contact:abc", using the current title,
			// trackId and contentId field values.
			final String param = "ver:"
					+ LhbApplication.getInstance().getVersion() + ";UserId:"
					+ LhbApplication.getInstance().getUserId() + ";title:"
					+ title + ";trackId:" + trackId + ";contentId:"
					+ contentId+";contact:"+contact;
			// The "\r" separates the user's text from the parameter block in the single string
			// passed to reportBug.
			final String content = "BUG报告： " + report + "\r param: "
					+ param;
			new Thread() {

				@Override
				public void run() {
					try {
						LhbApplication app = LhbApplication.getInstance();
						app.getSystemApi().reportBug(content);
						// Both the success path and the catch post the hide runnable, so the
						// spinner closes whether reportBug returns or throws.
						mHandler.post(mHideProgressBar);
					} catch (Exception e) {
						mHandler.post(mHideProgressBar);
					}
				}

			}.start();
			// The thanks is shown whatever the outcome of the request, which has only just started
			// on the worker.
			showMsg("提示：", "感谢您的反馈！");
		} catch (Exception e) {
			showMsg("提示：", "感谢您的反馈！");
			// The worker thread may also post this runnable. It checks isShowing, so a second run
			// does nothing.
			mHandler.post(mHideProgressBar);
		}
	}

	Runnable mHideProgressBar = new Runnable() {
		public void run() {
			try {
				if (progress != null && progress.isShowing()) {
					progress.cancel();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Builds a one-button alert whose OK finishes the activity; any failure to build or show it is
	 * only logged.
	 */
	public void showMsg(String title, String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setMessage(message);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).show();
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
}
