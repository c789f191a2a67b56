/*
 * Lets the user pick where to find songs for a channel being edited: a search box, plus rows for
 * uploaded, downloaded and local songs and other channels' lists. Each choice opens a list screen
 * and forwards the insertPosition, actionType and insertIndex extras read from the launching
 * intent, plus a type code that selects the list. The back button asks for confirmation before
 * discarding the temporary edit data. A "refresh_temp_radio_list" broadcast closes the screen; its
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.util.ScreenManager;

public class ChannelAddMusicActivity extends BaseFragmentActivity {
	private Context mContext;
	private EditText searchbox;
	private View rl_upload, rl_download, rl_localMusic, rl_otherRadio;
	private TextView tv_midTitle;
	private ImageView homeView;
	private int insertPos;
	private short actionType;
	private int insertIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.channel_search_music_activity);
		mContext = this;
		super.onCreate(savedInstanceState, this);
		// The search bar lookups use findViewById, so they must run after setContentView.
		initSearchbar();

		rl_upload = findViewById(R.id.rl_upload);
		rl_download = findViewById(R.id.rl_download);
		rl_localMusic = findViewById(R.id.rl_localMusic);
		rl_otherRadio = findViewById(R.id.rl_otherRadio);

		// The constructor argument picks the list: 0 sends type 1, 1 sends type 4, 2 sends type
		// -101, and 4 opens SimpleRadioListActivity with type 3.
		rl_upload.setOnClickListener(new onClickToActivity(0));
		rl_download.setOnClickListener(new onClickToActivity(1));

		// Whether the local-music row appears is decided once here from the DJ live state and is
		// not re-checked while the screen stays open.
		if (LhbApplication.getInstance().isDJLiving()) {
			rl_localMusic.setVisibility(android.view.View.VISIBLE);
			rl_localMusic.setOnClickListener(new onClickToActivity(2));
		} else {
			rl_localMusic.setVisibility(android.view.View.GONE);
		}
		rl_otherRadio.setOnClickListener(new onClickToActivity(4));

		// The listeners read insertPos, actionType and insertIndex only when clicked, so assigning
		// them after the listeners are attached still forwards the right values.
		insertPos = getIntent().getIntExtra("insertPosition", 0);

		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("选歌");
		homeView = (ImageView) findViewById(R.id.iv_back);
		homeView.setOnClickListener(homeClick);

		IntentFilter filter = new IntentFilter("refresh_temp_radio_list");
		// Must be balanced by the unregisterReceiver call in onDestroy.
		mContext.registerReceiver(bcRecevier, filter);

		// If the extras are absent, -1 is forwarded to the next screen.
		actionType = getIntent().getShortExtra("actionType", (short) -1);
		insertIndex = getIntent().getIntExtra("insertIndex", -1);
	}

	private ImageButton searchbtn;
	private ImageButton btn_clearsearch;

	public void initSearchbar() {
		searchbtn = (ImageButton) findViewById(R.id.searchbtn);
		searchbox = (EditText) findViewById(R.id.searchbox);
		btn_clearsearch = (ImageButton) findViewById(R.id.btn_clearsearch);

		btn_clearsearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchbox.setText("");

			}
		});

		searchbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty query still launches the result screen with an empty "content" extra.
				String editTextContent = searchbox.getText().toString();
				Intent intent = new Intent(mContext,
						ChannelSearchMusicResultActivity.class);
				intent.putExtra("content", editTextContent);
				intent.putExtra("type", 0);
				intent.putExtra("actionType", actionType);
				intent.putExtra("insertIndex", insertIndex);
				intent.putExtra("insertPosition", insertPos);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
	}

	// 打开所选的歌曲来源列表
	class onClickToActivity implements View.OnClickListener {
		private int type;

		public onClickToActivity(int type) {
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("insertPosition", insertPos);
			intent.putExtra("actionType", actionType);
			intent.putExtra("insertIndex", insertIndex);

			Class<?> intentClass = null;

			// A type with no case leaves intentClass null, so the click does nothing.
			switch (type) {
			case 0:
				// 上传的歌曲列表
				intentClass = ChannelSearchMusicResultActivity.class;
				intent.putExtra("type", 1);
				break;
			case 1:
				// 下载的歌曲列表
				intentClass = ChannelSearchMusicResultActivity.class;
				intent.putExtra("type", 4);
				break;
			case 2:
				// 本地歌曲列表
				intentClass = ChannelSearchMusicResultActivity.class;
				intent.putExtra("type", -101);
				break;
			case 4:
				intentClass = SimpleRadioListActivity.class;
				intent.putExtra("title", "其他频道列表");
				intent.putExtra("type", 3);

				break;
			}
			if (intentClass != null) {
				intent.setClass(mContext, intentClass);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}

		}
	}

	/**
	 * Cancel only closes the dialog; confirm clears the temporary edit data and passes the
	 * application's navigation key to ScreenManager.finishNavigationActivity.
	 */
	public View.OnClickListener homeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage("你确定要放弃正在编辑的的频道吗？");
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
						}
					});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LhbApplication.getInstance()
									.clearTempEditRadioData();
							int toMainHome = LhbApplication.getInstance()
									.getNavigationKey();
							ScreenManager.finishNavigationActivity(toMainHome);
						}
					});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();

		}
	};

	public BroadcastReceiver bcRecevier = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The filter admits only this action, so any broadcast reaching here closes the
			// screen, letting the list screens close this screen when the edited list changes.
			if (intent.getAction().equalsIgnoreCase("refresh_temp_radio_list")) {
				finish();
			}

		}
	};

	@Override
	protected void onDestroy() {
		// Unregisters the receiver added in onCreate; otherwise the destroyed activity would stay
		// registered.
		unregisterReceiver(bcRecevier);
		super.onDestroy();
	}
}
