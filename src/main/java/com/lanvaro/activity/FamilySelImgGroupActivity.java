package com.lanvaro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.R;
import com.lanvaro.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 家族相册上传第一步：把手机里的图片按所在文件夹分组列出，
 * 选中一组后进入FamilySelImageActivity挑选图片（familyId、limit原样传下去）
 */
public class FamilySelImgGroupActivity extends NewCommonActivity {

	private String familyId, limit;
	private ListView lv_imgGroup;
	private TextView tvNodate;
	private ArrayList<String> groupNames = new ArrayList<String>();
	private ArrayList<ArrayList<String>> groups = new ArrayList<ArrayList<String>>();
	private Handler mHandler = new Handler();
	private boolean registered = false;

	Runnable showGroups = new Runnable() {
		public void run() {
			ArrayList<String> items = new ArrayList<String>();
			for (int i = 0; i < groupNames.size(); i++) {
				items.add(new File(groupNames.get(i)).getName() + " (" + groups.get(i).size() + "张)");
			}
			lv_imgGroup.setAdapter(new ArrayAdapter<String>(FamilySelImgGroupActivity.this,
					android.R.layout.simple_list_item_1, items));
			tvNodate.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		}
	};

	BroadcastReceiver mFamilyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 上传成功或被踢出家族时关闭
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		boolean isCreated = super.onCreate(i.getExtras(), this, R.layout.family_selimggroup_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		familyId = i.getStringExtra("familyId");
		limit = i.getStringExtra("limit");
		TextView tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("选择相册");
		tvNodate = (TextView) findViewById(R.id.tvNodate);
		lv_imgGroup = (ListView) findViewById(R.id.lv_imgGroup);
		lv_imgGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(FamilySelImgGroupActivity.this, FamilySelImageActivity.class);
				intent.putStringArrayListExtra("data", groups.get(position));
				intent.putExtra("familyId", familyId);
				intent.putExtra("limit", limit);
				startActivity(intent);
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction("addFamilyAlbumSuccess");
		filter.addAction("familyKickOut");
		registerReceiver(mFamilyReceiver, filter);
		registered = true;
		new Thread() {
			public void run() {
				loadGroups();
				mHandler.post(showGroups);
			}
		}.start();
	}

	/** 按文件夹分组，新图在前 */
	private void loadGroups() {
		LinkedHashMap<String, ArrayList<String>> map = new LinkedHashMap<String, ArrayList<String>>();
		Cursor c = null;
		try {
			c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " desc");
			while (c != null && c.moveToNext()) {
				String path = c.getString(0);
				if (path == null || !new File(path).exists()) {
					continue;
				}
				String dir = new File(path).getParent();
				if (!map.containsKey(dir)) {
					map.put(dir, new ArrayList<String>());
				}
				map.get(dir).add(path);
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		final ArrayList<String> names = new ArrayList<String>(map.keySet());
		final ArrayList<ArrayList<String>> lists = new ArrayList<ArrayList<String>>(map.values());
		mHandler.post(new Runnable() {
			public void run() {
				groupNames = names;
				groups = lists;
			}
		});
	}

	@Override
	public void onDestroy() {
		try {
			if (registered) {
				unregisterReceiver(mFamilyReceiver);
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		super.onDestroy();
	}
}
