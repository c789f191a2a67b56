/*
 * Shows a one-screen shake guide and records that it has been seen. A tap anywhere on the root
 * view, or the back key, leads to ShakeActivity. Only the radio, message interval, length limit
 * and start-second extras are carried over, each only when present. CLEAR_TOP is set and the
 * transition animation is disabled, then the guide finishes so it leaves the back stack.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.util.LogUtil;

public class ShakeGuideActivity extends BaseFragmentActivity {
	private Activity mActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shake_guide_one);
		View v = findViewById(R.id.RootView);
		v.setClickable(true);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToShakeActivity();				
			}
		});	
		// Written on creation, so the guide counts as seen even if the user leaves before tapping.
		LhbApplication.getInstance().getDatabaseInterface().addSetting("first_start_shake", true);
	}

	@Override
	protected void onDestroy() {
		try {
			LhbApplication.getInstance().unbindDrawables(
					findViewById(R.id.RootView));
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	private void goToShakeActivity() {
		try {
			Intent in = getIntent();
			Intent intent = new Intent();
			if (in.hasExtra("radio")) {
				intent.putExtra("radio", in.getSerializableExtra("radio"));
			}
			if(in.hasExtra("msgInterval")){
				intent.putExtra("msgInterval", in.getIntExtra("msgInterval", 0));
			}
			if(in.hasExtra("msgLengthLimit")){
				intent.putExtra("msgLengthLimit", in.getIntExtra("msgLengthLimit", 30));
			}
			if(in.hasExtra("msgStartSec")){
				intent.putExtra("msgStartSec", in.getIntExtra("msgStartSec", 0));
			}
			intent.setClass(this, ShakeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed and goes forward to ShakeActivity, so it never simply closes the guide.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			this.goToShakeActivity();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
