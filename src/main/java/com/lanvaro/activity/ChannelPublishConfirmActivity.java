/*
 * Lets the user pick a channel's visibility and play order, then publishes the channel held in the
 * application's temporary RadioInfo on a worker thread and moves on to a success screen. The
 * worker never touches views. It calls sendMessage, and mHandler, running on the thread that built
 * the activity, dismisses the progress dialog and then either toasts an error (what -1) or
 * navigates (2 for private, 3 for public). The isPublishing flag is set before the thread starts
 * and cleared when a result is posted, so extra save taps only show a wait toast.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

import java.io.IOException;
import java.util.ArrayList;

public class ChannelPublishConfirmActivity extends NewCommonActivity {
	private TextView tv_title;
	private TextView tv_save;

	private RadioButton rb_open;
	private RadioButton rb_close;
	private RadioButton rb_random;
	private RadioButton rb_order;

	private RadioGroup rg_status;
	private RadioGroup rg_mode;
	private ImageView homeView;

	private ProgressDialog progressDialog;
	private Activity mActivity;
	private int radioId;

	/**
	 * True from the save tap until sendMessage posts a result. It is also cleared directly after a
	 * successful publish, before the result is posted.
	 */
	private boolean isPublishing = false;
	/**
	 * Every handled case dismisses the progress dialog if it is showing. Unknown codes fall
	 * through to the default handling only.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				Toast.makeText(mActivity, msg.obj + "", Toast.LENGTH_SHORT)
						.show();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case 2:
				toPrivateSuccessActivity();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case 3:
				toPublicSuccessActivity();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Stored first so handler callbacks and dialog listeners have an activity context to use.
		this.mActivity = this;
		setContentView(R.layout.common_activity);
		boolean isCreated = super.onCreate(savedInstanceState, this,
				R.layout.new_editchannel_publishconfirm);
		// When the base setup reports failure, the activity shows an error toast and finishes
		// without binding any views.
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			homeView = (ImageView) findViewById(R.id.iv_back);
			homeView.setOnClickListener(homeClick);

			rg_status = (RadioGroup) findViewById(R.id.rg_status);
			rg_mode = (RadioGroup) findViewById(R.id.rg_mode);
			rb_open = (RadioButton) findViewById(R.id.rb_open);
			rb_close = (RadioButton) findViewById(R.id.rb_close);
			rb_random = (RadioButton) findViewById(R.id.rb_random);
			rb_order = (RadioButton) findViewById(R.id.rb_order);

			// Preselects the radios from the stored channel: permission 0 checks open and any
			// other value checks closed, and play mode 2 checks random while any other value
			// checks ordered. radioId keeps the stored id so the error path below can query it
			// again.
			RadioInfo ri = LhbApplication.getInstance().getTempRadioInfo();
			radioId = ri.getRadioId();
			if (ri.getPermission() == 0) {
				rb_open.setChecked(true);
			} else {
				rb_close.setChecked(true);
			}
			if (ri.getPlaymode() == 2) {
				rb_random.setChecked(true);
			} else {
				rb_order.setChecked(true);
			}

			tv_save = (TextView) findViewById(R.id.tv_save);
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			tv_title.setText("发布");
			tv_save.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A second tap while a publish is in flight only shows a wait toast instead of
					// starting another thread.
					if (isPublishing) {
						Toast.makeText(getApplicationContext(),
								"服务正在处理中，请耐心等待...", Toast.LENGTH_SHORT).show();
					} else {
						executePublish();
					}

				}
			});

		}
	}

	/**
	 * Shows the progress dialog, writes the chosen options into the temporary RadioInfo, then
	 * publishes on a new thread. The dialog is built once and reused on later attempts.
	 */
	private void executePublish() {
		isPublishing = true;
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("提示");
			progressDialog.setMessage("处理请求中，请稍候...");
		}
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
		final RadioInfo ri = LhbApplication.getInstance().getTempRadioInfo();
		// Open maps to permission 0 and closed to 9. The routing after publishing treats 9 as
		// private, so these values must stay in step.
		if (rg_status.getCheckedRadioButtonId() == rb_open.getId()) {
			ri.setPermission(0);
			LhbApplication.getInstance().getTempRadioInfo().setPermission(0);
		} else {
			ri.setPermission(9);
			LhbApplication.getInstance().getTempRadioInfo().setPermission(9);
		}

		// Random maps to play mode 2 and anything else to 1, matching how onCreate reads the value
		// back.
		if (rg_mode.getCheckedRadioButtonId() == rb_random.getId()) {
			ri.setPlaymode(2);
		} else {
			ri.setPlaymode(1);
		}

		new Thread() {
			public void run() {
				isPublishing = true;
				try {
					// The id returned by PublishRadio replaces radioId and is later passed to the
					// success screen as a string extra.
					radioId = LhbApplication.getInstance()
							.getPersonalRadioApi()
							.PublishRadio(
									LhbApplication.getInstance().getUserId(), ri);
					String msg = "发布成功！";
					isPublishing = false;

					// For example, permission 9 posts what 2 and opens the channel list, while
					// permission 0 posts what 3 and opens the success screen.
					if (9 == ri.getPermission()) {// 发布到私密电台
						sendMessage(2, msg);
					} else {// 发布到公开电台
						sendMessage(3, msg);
					}

					// The result is posted before this refresh, so navigation can start while the
					// list reloads. The cached list is cleared first and stays null if the reload
					// throws, since that failure is only logged.
					LhbApplication.getInstance().setPersonalRadioList(null);
					try {
						ArrayList<RadioInfo> radioList = LhbApplication
								.getInstance()
								.getPersonalRadioApi()
								.queryRadioListByUser(
										LhbApplication.getInstance().getUserId(),
										LhbApplication.getInstance().getUserId(),
										1, 50);
						LhbApplication.getInstance().setPersonalRadioList(
								radioList);
					} catch (Exception e) {
						LogUtil.e("", "", e);
					}
				} catch (LhbException ex) {
					// For error id -110 the channel is fetched again by the current radioId, and
					// its old image and play-list sizes are copied into the temporary RadioInfo
					// when either one differs. The user still gets a failure toast either way.
					if (ex.getExceptionId() == -110) {

						try {
							RadioInfo radio = LhbApplication.getInstance()
									.getPersonalRadioApi()
									.queryRadioInfo(
											LhbApplication.getInstance()
													.getUserId(),
											ChannelPublishConfirmActivity.this.radioId,
											1, 1, 50);
							RadioInfo tempRadio = LhbApplication.getInstance()
									.getTempRadioInfo();
							if (radio.getOldImageSize() != tempRadio
									.getOldImageSize()
									|| radio.getOldPlayListSize() != tempRadio
											.getOldPlayListSize()) {
								tempRadio.setOldImageSize(radio
										.getOldImageSize());
								tempRadio.setOldPlayListSize(radio
										.getOldPlayListSize());
							}
							sendMessage(-1, "发送不成功，请稍后再试");
						} catch (LhbException e) {
							sendMessage(-1, e.getDesc());
						} catch (IOException e) {
							sendMessage(-1, "网络不给力,请稍后再试！");
						}
					} else {
						sendMessage(-1, ex.getDesc());
					}
				} catch (IOException ex) {
					sendMessage(-1, "网络不给力,请稍后再试！");
				} catch (Exception ex) {
					sendMessage(-1, ex.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Wraps the code and text in a Message for mHandler and clears isPublishing; a failure while
	 * posting is only logged.
	 */
	private void sendMessage(int what, String msg) {
		try {
			Message message = new Message();
			message.what = what;
			message.obj = msg;
			mHandler.sendMessage(message);
			isPublishing = false;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Private-channel path: closes the navigation activities for the stored key, toasts, drops the
	 * temporary edit data, and opens the user's channel list with type 0 and the current user id.
	 */
	public void toPrivateSuccessActivity() {
		try {
			int toMainHome = LhbApplication.getInstance().getNavigationKey();
			ScreenManager.finishNavigationActivity(toMainHome);
			Toast.makeText(mActivity, "私密频道发布成功", Toast.LENGTH_LONG).show();
			LhbApplication.getInstance().clearTempEditRadioData();
			Intent intent = new Intent();
			intent.putExtra("title", "我的频道");
			intent.putExtra("type", 0);
			intent.putExtra("tUserId", LhbApplication.getInstance().getUserId());
			intent.setClass(mActivity, RadioListActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	public void toPublicSuccessActivity() {
		try {
			// Permission and navigation key are read before clearTempEditRadioData, so the values
			// captured by the dialog listeners come from the published channel.
			final int permission = LhbApplication
                    .getInstance()
                    .getTempRadioInfo().getPermission();
			final int toMainHome = LhbApplication
					.getInstance().getNavigationKey();
			LhbApplication.getInstance()
					.clearTempEditRadioData();
			// A null or empty avatar image triggers a prompt. Cancel continues to the success
			// screen and confirm opens the profile editor instead. With an avatar set, the success
			// screen opens directly.
			if (LhbApplication
					.getInstance().getCurrentUser().getImage() == null
					|| LhbApplication
							.getInstance().getCurrentUser().getImage()
							.length() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mActivity);
				builder.setTitle("提示");
				builder.setMessage("用户优秀的DJ都是有头有脸的，请上传个头像吧!");
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								ScreenManager
										.finishNavigationActivity(toMainHome);
								Intent intent = new Intent(mActivity,
										ChannelPublishSuccessActivity.class);
								// Both extras are sent as strings because the success screen
								// parses them with Integer.valueOf.
								intent.putExtra("permission", "" + permission);
								intent.putExtra("radioId", ""+radioId);
								startActivity(intent);
								overridePendingTransition(0, 0);
							}
						});
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ScreenManager
										.finishNavigationActivity(toMainHome);
								Intent intent = new Intent(mActivity,
										PersonalInfoEditor.class);
								startActivity(intent);
								overridePendingTransition(0, 0);
							}
						}).show();

			} else {

				ScreenManager.finishNavigationActivity(toMainHome);
				Intent intent = new Intent(mActivity,
						ChannelPublishSuccessActivity.class);
				intent.putExtra("permission", "" + permission);
				intent.putExtra("radioId", ""+radioId);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * Asks before leaving. Confirming discards the temporary edit data and closes the navigation
	 * activities for the stored key, while cancel only dismisses the dialog.
	 */
	public View.OnClickListener homeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("提示");
			builder.setMessage("你确定要放弃正在编辑的的频道吗？");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					LhbApplication.getInstance().clearTempEditRadioData();
					int toMainHome = LhbApplication.getInstance()
							.getNavigationKey();
					ScreenManager.finishNavigationActivity(toMainHome);
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	};

}
