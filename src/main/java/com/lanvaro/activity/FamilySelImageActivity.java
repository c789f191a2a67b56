/*
 * Shows the image paths passed in the "data" extra as a selectable grid and forwards the chosen
 * ones to FamilySendImageActivity for upload. Selection is kept by ChildAdapter, which receives
 * the per-screen limit and mHandler so it can ask for the count label to be refreshed or for an
 * over-limit toast. The send listener turns the selected positions back into paths from list. A
 * broadcast receiver closes the screen once an album upload reports back or the user is removed
 * from the family.
 */
package com.lanvaro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.R;
import com.lanvaro.component.ChildAdapter;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class FamilySelImageActivity extends NewCommonActivity {
	private GridView mGridView;
	private TextView tvSend;
	private List<String> list;
	private ChildAdapter adapter;
	private int familyId;
	/**
	 * Default upload cap; replaced in onCreate when the "limit" extra parses as an int.
	 */
	private int limit=100;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Message 1 rewrites the send label with the current selection count, e.g. 3 selected
			// gives "上传(3)"; message 2 shows the over-limit toast.
			switch (msg.what) {
			case 1:
				tvSend.setText("上传(" + adapter.getSelectItems().size() + ")");
				break;
			case 2:
				Toast.makeText(FamilySelImageActivity.this, "选择的图片数量超过了上传限额", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	private View.OnClickListener sendClick =new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// An empty or null selection only shows a toast and opens nothing.
				if(adapter.getSelectItems()==null||adapter.getSelectItems().size()==0){
					Toast.makeText(FamilySelImageActivity.this, "没有选择任何图片", Toast.LENGTH_SHORT).show();
				}else{
					if(adapter.getSelectItems()!=null&&adapter.getSelectItems().size()>0){
						List<String> images=new ArrayList<String>();
						for (int i = 0; i < adapter.getSelectItems().size(); i++) {
							// Selected items are positions into list, so a selection of [0, 4]
							// forwards list.get(0) then list.get(4), in selection order.
							images.add(list.get(adapter.getSelectItems().get(i)));
						}
						Intent mIntent=new Intent(FamilySelImageActivity.this,FamilySendImageActivity.class);
						mIntent.putStringArrayListExtra("data",(ArrayList<String>) images);
						// Sent as a string because the receiving screen reads it with
						// getStringExtra and parses it.
						mIntent.putExtra("familyId", familyId+"");
						startActivity(mIntent);
					}
				}
			} catch (Exception e) {
				// Any failure while building the list, such as a position outside list, ends in
				// this toast.
				Toast.makeText(FamilySelImageActivity.this, "出错了，请稍候再试", Toast.LENGTH_SHORT).show();
			}
		}
	};
	BroadcastReceiver mFamilyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// FamilySendImageActivity broadcasts addFamilyAlbumSuccess when its upload thread
				// ends, so both actions end this screen.
				if(intent.getAction().equalsIgnoreCase("addFamilyAlbumSuccess")){
					finish();
				}else if(intent.getAction().equalsIgnoreCase("familyKickOut")){
					finish();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent i =getIntent();
		Bundle b =i.getExtras();
		// The base class must report success before any views are looked up; otherwise the screen
		// closes at once.
		boolean isCreated=super.onCreate(b, this, R.layout.family_selectimage_activity);
		if(!isCreated){
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		try {
			if(i.hasExtra("familyId")){
				// A missing extra leaves familyId at 0 and a non-numeric one is reset to 0 below.
				familyId=Integer.parseInt(i.getStringExtra("familyId"));
			}
			
		} catch (Exception e1) {
			familyId=0;
		}
		try {
			if(i.hasExtra("limit")){
				// A non-numeric "limit" extra falls back to 100.
				limit=Integer.parseInt(i.getStringExtra("limit"));
			}
			
		} catch (Exception e1) {
			limit=100;
		}
		
		findViewById(R.id.RootView).setBackgroundColor(Color.parseColor("#00000000"));
		mGridView = (GridView) findViewById(R.id.child_grid);
		tvSend=(TextView) findViewById(R.id.tvSend);
		tvSend.setOnClickListener(sendClick);
		// The order of this list defines the positions that sendClick maps back to paths.
		list = getIntent().getStringArrayListExtra("data");
		adapter = new ChildAdapter(this, list, mGridView, limit, mHandler);
		mGridView.setAdapter(adapter);
		
		//注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("addFamilyAlbumSuccess");
		filter.addAction("familyKickOut");
		registerReceiver(mFamilyReceiver, filter);
	}
}
