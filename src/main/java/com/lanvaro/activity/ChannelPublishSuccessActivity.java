/*
 * Shows the result after a channel is published, reading the permission and radioId extras that
 * the publish screen sends as strings and parsing them to ints. The background layout's height is
 * set to the content height, and a button handler opens the user's channel list.
 */
package com.lanvaro.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.LogUtil;

public class ChannelPublishSuccessActivity extends NewCommonActivity {
	private int permission;
	private int radioId;
	private Handler mHandler = new Handler();
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		boolean isCreated = super.onCreate(savedInstanceState, this,
				R.layout.new_editchannel_publishsuccess);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			// If permission is absent or not a number, parsing throws and the empty catch skips
			// radioId too, leaving both fields at 0.
			try {
				Intent intent = getIntent();
				permission = Integer.valueOf(intent
						.getStringExtra("permission"));
				if (intent.hasExtra("radioId")) {
					radioId = Integer.valueOf(intent.getStringExtra("radioId"));
				}
			} catch (Exception e) {
			}

			LinearLayout ll_background = (LinearLayout) findViewById(R.id.ll_background);
			try {
				// The height is changed on the existing params object, and any exception here is
				// ignored.
				final LayoutParams params = ll_background.getLayoutParams();
				params.height = ActivityUtil.getContentHeight(this);
			} catch (Exception ex) {
			}
		}
	}

	public void onClickChannelList(View v) {
		Intent intent = new Intent();
		intent.putExtra("title", "我的频道");
		intent.putExtra("type", 0);
		intent.putExtra("tUserId", LhbApplication.getInstance().getUserId());
		intent.setClass(this, RadioListActivity.class);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		// Re-reads each extra only when it is present, so a missing one keeps its earlier value;
		// parse errors are logged.
		try {
			Intent intent = getIntent();
			if (intent.hasExtra("permission")) {
				permission = Integer.valueOf(intent
						.getStringExtra("permission"));
			}
			if (intent.hasExtra("radioId")) {
				radioId = Integer.valueOf(intent.getStringExtra("radioId"));
			}
		} catch (Exception ex) {
			LogUtil.d(this.getClass().getName(), "", ex);
		}

		super.onResume();
	}

}
