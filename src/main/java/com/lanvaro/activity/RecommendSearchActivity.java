package com.lanvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvaro.R;

/**
 * Shows a search box. Tapping it opens SearchResultActivity with tabType "homeTab".
 */
public class RecommendSearchActivity extends NewCommonActivity {

	private RelativeLayout rl_search_box;
	private Activity mActivity;
	
	@Override
	protected void onCreate(Bundle arg0) {
		this.setContentView(R.layout.common_activity);
		Intent i = this.getIntent();
		Bundle b = i.getExtras();
		// The base onCreate takes the inner layout. If it reports failure, a toast is shown and
		// the activity finishes before views are bound.
		boolean isCreated = super.onCreate(b, this, R.layout.search_recomm_activity);
		if (!isCreated) {
			Toast.makeText(RecommendSearchActivity.this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		// Kept so the click listener can build its Intent.
		mActivity = this;
		initView();
		viewAction();
	}

	private void initView() {
		rl_search_box = (RelativeLayout) findViewById(R.id.rl_search_box);
	}

	private void viewAction() {
		rl_search_box.setOnClickListener(search_listener);
	}
	
	private View.OnClickListener search_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i=new Intent();
	        i.putExtra("tabType", "homeTab");
	        i.setClass(mActivity, SearchResultActivity.class);
	        startActivity(i);
		}
	};
	
}
