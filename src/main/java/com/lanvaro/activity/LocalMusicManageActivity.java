/*
 * Shows the local-music screen: counts of all, downloaded and in-progress tracks, plus a list of
 * user labels (named track lists) read through the application's database interface.
 * freshClassListStatus is the one full refresh path; it runs in onCreate, on every resume after
 * the first, and when a "fav_fresh" broadcast arrives, while a "refresh_downloadstatus" broadcast
 * only rewrites the three counters. The inner ClassListAdapter draws label rows from the
 * classListData maps; a tap opens the label's detail screen and a long press offers play, rename
 * or delete. The add, rename and delete dialogs share the builder field, which their button,
 * cancel and back handlers reset to null.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.model.Label;
import com.lanvaro.model.PlayList;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Depends on the parent's three-argument onCreate to inflate the page layout into the common
 * frame; every view lookup below assumes that call succeeded.
 */
public class LocalMusicManageActivity extends NewCommonActivity {
	private TextView tvDownloadedDesc;
	private TextView tvDownloadingDesc;
	private TextView allMusicDesc;
	private TextView tv_title;
	
	private String[] operator;
	private Activity mActivity;
	private Handler mHandler;
	
	/**
	 * Each row map holds "classId" (Integer), "className" (String) and "classSize" (String);
	 * freshClassListStatus replaces the whole list on every refresh.
	 */
	private List<Map<String, Object>> classListData = new ArrayList<Map<String, Object>>();
	
	/**
	 * Static, but reloaded from resources on each successful onCreate before the add dialog's
	 * spinner reads it.
	 */
	private static String[] defaultClassListNames;
	private ClassListAdapter classListAdapter = null;
	
	private ListView classListView = null;
	/**
	 * Chooses the source of a new label's name: true reads the spinner, false reads the free-text
	 * field; the add dialog's checkbox toggles it and the dialog resets it to true on opening.
	 */
	private boolean isFromSpinner = true;
	/**
	 * Switches the adapter's rows between play/playing-indicator mode and edit/delete-button mode.
	 */
	private boolean isClassListEditMode = false;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Bundle b = getIntent().getExtras();
		// A false return means the page could not be set up, so the activity shows an error toast
		// and closes; mActivity then stays null, which onDestroy uses to skip unregistering.
		boolean isCreated = super.onCreate(b, this, R.layout.local_music_manage_activity);
		if(!isCreated) {
			Toast.makeText(LocalMusicManageActivity.this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			mActivity = this;
			defaultClassListNames = getResources().getStringArray(R.array.default_classlist_name_entry);
			classListView = (ListView) findViewById(R.id.FavClassList);
			allMusicDesc = (TextView) findViewById(R.id.tvAllMusicDesc);
			tvDownloadedDesc = (TextView)findViewById(R.id.tvDownloadedDesc);
			tvDownloadingDesc = (TextView)findViewById(R.id.tvDownloadingDesc);
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			tv_title.setText("本地音乐");
			mHandler = new Handler();
			Intent intent = getIntent();
			// noNetwork keeps its default false unless the launching intent carries the extra.
			if(intent != null && intent.hasExtra("noNetwork")) {
				noNetwork = intent.getBooleanExtra("noNetwork", false);
			}
			// One receiver serves both actions; mReceiver tells them apart by action name.
			IntentFilter favFilter = new IntentFilter("fav_fresh");
			favFilter.addAction("refresh_downloadstatus");
			registerReceiver(mReceiver, favFilter);
			freshClassListStatus();
		}
	}

	
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// isCreate is false on the first resume, which directly follows onCreate's own refresh, so
		// only later resumes (returning from another screen) reload the counts and labels.
		if(isCreate) {
			freshClassListStatus();
		}
		isCreate = true;
	}
	
	



	@Override
	public void onDestroy() {
		super.onDestroy();
		// mActivity is only set on the branch that registered mReceiver, so this guard pairs each
		// unregister with a registration.
		if (mActivity != null) {
			unregisterReceiver(mReceiver);
		}
		try {
			// Any failure while removing this activity from the shared activity list is logged and
			// ignored so destruction still completes.
			ScreenManager.getActivities().remove(LocalMusicManageActivity.this);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}



	public void onClickAll (View view) {
		try {
			// Opens the full local list only when it has at least one track; otherwise a toast is
			// shown, and any database error is logged and reported as an unknown-error toast.
			int size = LhbApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(false).getSize();
			if(size == 0) {
				Toast.makeText(getApplicationContext(), "本地还没有音乐", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.putExtra("tabType", "moreTab");
				intent.putExtra("title", "本地音乐");
				intent.putExtra("type", -101);
				intent.setClass(LocalMusicManageActivity.this, LocalMusicActivity.class);
				startActivity(intent);
				// Passing 0 and 0 turns off the enter and exit animations for the screen switch.
				overridePendingTransition(0, 0);
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
			Toast.makeText(getApplicationContext(), "未知错误", Toast.LENGTH_SHORT).show();
		}
	}

	public void onClickDownloaded (View view) {
		try {
			
			// Counts the playlist loaded with id -2; an empty result shows a toast instead of
			// opening the screen with type 2.
			int size = LhbApplication.getInstance().getDatabaseInterface().loadPlaylist((short) -2).getSize();
			if(size == 0) {
				Toast.makeText(getApplicationContext(), "亲，您还没下载过音乐哦，赶紧去下载一首吧", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.putExtra("title", "已下载音乐");
				intent.putExtra("type", 2);
				intent.setClass(LocalMusicManageActivity.this, LocalMusicActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
			
			
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
			Toast.makeText(getApplicationContext(), "未知错误", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Cached queue size from the last refresh or download-status broadcast; onClickDownloading
	 * checks this value rather than querying the queue again.
	 */
	private int downloadTaskSize = 0;
	public void onClickDownloading (View view) {
		if(downloadTaskSize == 0) {
			Toast.makeText(LocalMusicManageActivity.this, "当前没有下载任务", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			intent.setClass(LocalMusicManageActivity.this, DownloadManagerActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}
		
	public void onClickAddMusicTag(View view) {
		showAddTadDialog();
	}
	
	/**
	 * Non-null while a dialog built here is open; showAddTadDialog and the row edit/delete buttons
	 * only open a new one when it is null, and every close path sets it back to null.
	 */
	private AlertDialog.Builder builder = null;
	/***
	 * 弹出添加歌曲标签对话框
	 */
	private void showAddTadDialog() {
		// Reset on each opening because the checkbox starts unchecked, matching the visible
		// spinner and hidden text field set just below.
		isFromSpinner = true;
		View view = null;
		LayoutInflater li = LayoutInflater.from(LocalMusicManageActivity.this);
		view = li.inflate(R.layout.fav_addnewclasslist_dialog, null);

		final EditText text = (EditText) view
				.findViewById(R.id.newclasslist_edittext);

		final Spinner spin = (Spinner) view.findViewById(R.id.newclasslist_spinner);
		spin.setVisibility(View.VISIBLE);
		text.setVisibility(View.GONE);

		CheckBox check = (CheckBox) view.findViewById(R.id.newclasslist_checkbox);
		// Checking the box disables the spinner and shows the text field so the name is typed;
		// unchecking restores spinner selection.
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					spin.setFocusable(false);
					spin.setEnabled(false);
					text.setVisibility(View.VISIBLE);
					isFromSpinner = false;
				} else {
					spin.setFocusable(true);
					spin.setEnabled(true);
					text.setVisibility(View.GONE);
					isFromSpinner = true;
				}
			}
		});

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(LocalMusicManageActivity.this,
				android.R.layout.simple_spinner_item, defaultClassListNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // 设置导航的下拉样式
		spin.setAdapter(adapter);

		// When builder is still set from an earlier dialog, nothing is shown, which keeps a second
		// add dialog from stacking on the first.
		if (builder == null) {
			builder = new AlertDialog.Builder(LocalMusicManageActivity.this);
			builder.setTitle("添加列表");
			builder.setMessage("请输入新列表的名称：");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setView(view);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					builder = null;
				}
			});

			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String newClassListName = "";
							if (isFromSpinner) {
								// With the spinner as source, the name is the chosen entry from
								// defaultClassListNames.
								newClassListName = spin.getSelectedItem().toString();
							} else {
								newClassListName = text.getText().toString();
								if (newClassListName != null) {
									// Typed names are trimmed, so input made only of spaces counts
									// as empty.
									newClassListName = newClassListName.trim();
								}
							}

							// Names must be 1 to 6 UTF-16 characters long; for example "Workout"
							// (7) is rejected with the too-long toast while "Gym" is passed to
							// addLabel.
							if (newClassListName.length() == 0) {
								Toast.makeText(LocalMusicManageActivity.this, "输入的列表名无效，请检查列表名是否为空！",
										Toast.LENGTH_LONG).show();
							} else if (newClassListName.length() > 6) {
								Toast.makeText(LocalMusicManageActivity.this, "列表名太长了，长度应在6个字符以内。",
										Toast.LENGTH_LONG).show();
							} else {
								int returnValue = LhbApplication.getInstance().getDatabaseInterface().addLabel(newClassListName);
								// A negative return from addLabel is reported as a duplicate name;
								// the list is still refreshed either way.
								if (returnValue < 0) {
									Toast.makeText(LocalMusicManageActivity.this,
											"输入的列表名无效，已有一个列表名为<" + newClassListName + ">了！",
											Toast.LENGTH_LONG).show();									
								} 
								freshClassListStatus();
							}
							builder = null;
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							builder = null;
						}
					});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Clearing builder here lets the dialog be opened
					// again. Returning false keeps the default back handling.
					if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
						// Back dismisses the dialog and clears builder so the next tap can open a
						// new one.
						dialog.dismiss();
						builder = null;
					}
					return false;
				}
			});
			builder.show();
		}
	}
	
	
	/****
	 * 添加列表按钮响应事件
	 * @param v
	 */
	public void addPlayListTag(View v) {
		showAddTadDialog();
	}

	
	/****
	 * 初始化标签列表
	 */
	private void freshClassListStatus() {
		try {

			// Refreshes the three counters first, then rebuilds the label list; any exception
			// stops the refresh and is only logged, leaving earlier text and adapter in place.
			int size = LhbApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(true).getSize();
			allMusicDesc.setText("全部音乐(共" + size + "首)");
			
			size = LhbApplication.getInstance().getDatabaseInterface().loadPlaylist((short) -2).getSize();
			tvDownloadedDesc.setText("已下载音乐(共" + size + "首)");
			
			downloadTaskSize = LhbApplication.getInstance().getDownloadInterface().getInstantDownloadQueue().size();
			tvDownloadingDesc.setText("正在下载(" + downloadTaskSize + ")");
			
			classListData = LhbApplication.getInstance().getDatabaseInterface().queryLabel();
			// The ListView sits inside a ScrollView, so its height is set explicitly to fit every
			// row: one divider of ceil(density) pixels per label plus the row height in pixels per
			// label.
			int devideHeight = (int) Math.ceil(1.0F * getResources().getDisplayMetrics().density) * classListData.size();
			
			// Example: density 1.5 gives a 2 px divider; with a 75 px row and 4 labels the height
			// is 4*75 + 4*2 = 308 px.
			float height = getResources().getDimension(R.dimen.favclasslist_item_height)*classListData.size()+devideHeight;

			ViewGroup.LayoutParams params = classListView.getLayoutParams();
			params.height = (int) height;
			classListView.setLayoutParams(params);
			
			// A new adapter and both listeners are attached on every refresh, so rows always
			// reflect the freshly queried classListData.
			classListAdapter = new ClassListAdapter();
			classListView.setAdapter(classListAdapter);
			classListView.setOnItemLongClickListener(onItemLongClickListener);
			classListView.setOnItemClickListener(onItemClickListener);
			final ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
			// Posted so the scroll runs after the new layout pass, returning the page to its top
			// instead of staying where the resized list left it.
			sv.post(new Runnable() {
				public void run() {
					sv.scrollTo(0, 0);
				}
			});

		} catch (Exception e) {
			LogUtil.e("freshClassListStatus", "QueryLabel throw exception.", e);
		}
	}
	
	public void onClickHome(View target) {
		LhbApplication.getInstance().finishActivity();
	}
	
	private void playLabelMusic(int classListId, String classListName) {
		// Builds the label's playlist, sorts it by title and starts playback from the first track,
		// then closes the activity through the application; an empty list only shows a toast.
		PlayList playList = LhbApplication.getInstance().getDatabaseInterface().getPlayListByLabelIdFromBuffer(classListId, classListName);
		playList.sortItemsAsTitle();
		
		if (playList.getSize() > 0) {
			playList.select(0);
			LhbApplication.getInstance().getPlayerEngineInterface().playFavoriteSpecificList(playList, classListId);
			// Redraws rows so the playing indicator follows the newly playing label id.
			classListAdapter.notifyDataSetChanged();
			LhbApplication.getInstance().finishActivity();
		} else {
			Toast.makeText(LocalMusicManageActivity.this, "你所选择的列表内没有歌曲！", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Opens a rename dialog prefilled with the current name; position is passed through to
	 * updateLabel along with the label id.
	 */
	private void editClass(final int classId, final String className, final int position){
		final EditText text = new EditText(LocalMusicManageActivity.this);
		text.setText(className);
				
		builder = new AlertDialog.Builder(LocalMusicManageActivity.this);
		builder.setTitle("编辑列表名称");
		builder.setMessage("请输入列表的新名称：");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setView(text);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				builder = null;
			}
		});

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String updatedClassListName = text.getText().toString();

				// Same 1-to-6 length rule as adding, but the text is not trimmed here, so
				// surrounding spaces count toward the length.
				if (updatedClassListName.length() == 0) {
					Toast.makeText(LocalMusicManageActivity.this, "输入的列表名无效，请检查列表名是否为空！", Toast.LENGTH_SHORT).show();
				} else if (updatedClassListName.length() > 6) {
					Toast.makeText(LocalMusicManageActivity.this, "列表名太长了，长度应在6个字符以内。",Toast.LENGTH_LONG).show();
				} else {
					int returnValue = LhbApplication.getInstance().getDatabaseInterface().updateLabel(classId,
									position, updatedClassListName);
					// A negative updateLabel result is shown as a duplicate-name toast; the list
					// is refreshed regardless.
					if (returnValue < 0) {
						Toast.makeText(LocalMusicManageActivity.this, "输入的列表名无效，已有一个列表名为<"
										+ updatedClassListName + ">了！",Toast.LENGTH_LONG).show();
					}
					freshClassListStatus();
				}
				builder = null;
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder = null;
			}
		});

		builder.show();
	}
	
	private void delClass(final String className, final int classId) {
		builder = new AlertDialog.Builder(LocalMusicManageActivity.this);
		builder.setTitle("操作提示")
			.setMessage("是否确认删除列表\"" + className + "\"？");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				builder = null;
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
				
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Label label = new Label(classId, className);
					// Track ids are read before removeLabel, while the label still exists, and the
					// names and ids arrays are filled in parallel so entry i of each matches
					// trackIds[i].
					final int[] trackIds = LhbApplication.getInstance().getDatabaseInterface().getTrackIdsByLabel(label);
					final String[] tagNames = new String[trackIds.length];
					final int[] tagIds = new int[trackIds.length];
					for (int i = 0; i < trackIds.length; i++) {
						tagNames[i] = className;
						tagIds[i] = classId;
					}
					// The local label is removed and the screen refreshed on the UI thread; the
					// remote tag removal then runs on a background thread, and its failure is only
					// logged without restoring the local label.
					LhbApplication.getInstance().getDatabaseInterface().removeLabel(classId);
					builder = null;
					freshClassListStatus();
					
					new Thread() {
						@Override
						public void run() {
							try {
								LhbApplication.getInstance().getUserApi().removeMusicTag(trackIds, tagNames, tagIds);
							} catch (Exception e) {
								LogUtil.e(this.getClass().getName(), "", e);
							}
						}						
					}.start();
					
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder = null;
			}
		});
		builder.show();
	}
	
	public void operatorSelectDialog(final int classListId,
			final String classListName, final int position) {
		// The item index picked in the dialog maps in this array's order: 0 plays, 1 renames, 2
		// deletes; other indices do nothing.
		operator = new String[] {"播放","编辑","删除"};
		new AlertDialog.Builder(LocalMusicManageActivity.this)
			.setTitle("请选择操作")
			.setItems(operator, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						playLabelMusic(classListId, classListName);
						break;
					case 1:
						editClass(classListId, classListName, position);
						break;
					case 2:
						delClass(classListName, classListId);
						break;
					}
				}
			}).show();
	}	
	
	/**
	 * Returning true consumes the long press so the row's normal click does not also open the
	 * detail screen.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The item is the row map from classListData, read through the adapter's getItem.
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			int classListId = ((Integer) item.get("classId")).intValue();
			String classListName = ((String) item.get("className"));
			operatorSelectDialog(classListId, classListName, position);
			return true;
		}
	};
	
	/**
	 * Opens the detail screen for the tapped label, passing its id and name as extras.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			String classListName = ((String) item.get("className"));
			Intent intent = new Intent();
			intent.putExtra("labelId", (Integer)item.get("classId"));
			intent.putExtra("labelName", classListName);
			intent.setClass(LocalMusicManageActivity.this, MusicPlayListDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	};
	
	private boolean noNetwork = false;
	private boolean isCreate = false;
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "fav_fresh" triggers the full refresh including the label list;
			// "refresh_downloadstatus" only updates the three counters and leaves the rows as they
			// are.
			if (intent.getAction().equalsIgnoreCase("fav_fresh")) {
				freshClassListStatus();
			} else if(intent.getAction().equalsIgnoreCase("refresh_downloadstatus")) {
				// Unlike freshClassListStatus, which passes true, this count and onClickAll's
				// check both pass false to loadLocalMusicPlayList.
				int size = LhbApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(false).getSize();
				allMusicDesc.setText("全部音乐(共" + size + "首)");
				
				size = LhbApplication.getInstance().getDatabaseInterface().loadPlaylist((short) -2).getSize();
				tvDownloadedDesc.setText("已下载音乐(共" + size + "首)");
				
				downloadTaskSize = LhbApplication.getInstance().getDownloadInterface().getInstantDownloadQueue().size();
				tvDownloadingDesc.setText("正在下载(" + downloadTaskSize + ")");
			}
		}
	};
	
	
	/****
	 * 标签列表适配器
	 */
	class ClassListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return classListData.size();
		}

		@Override
		public Object getItem(int position) {
			return classListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions, so they change when labels are added or removed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A fresh row view is inflated on every call; convertView is not reused.
			View view = getLayoutInflater().inflate(R.layout.private_music_taglist_item, null);
			TextView className = (TextView) view.findViewById(R.id.favClassName);
			TextView classSize = (TextView) view.findViewById(R.id.favClassSize);

			ImageView isPlayingImg = (ImageView) view.findViewById(R.id.ClassListIsPlaying);
			ImageButton playButton = (ImageButton) view.findViewById(R.id.ClassListPlayBtn);
			playButton.setImageDrawable(LhbApplication.getInstance().getFriendsContext().getResources().getDrawable(R.drawable.play_blue));
			
			ImageButton editButton = (ImageButton) view.findViewById(R.id.ClassListEditBtn);
			ImageButton delButton = (ImageButton) view.findViewById(R.id.ClassListDelBtn);

			final int classListId = ((Integer) classListData.get(position).get("classId")).intValue();
			final String classListName = (String) classListData.get(position).get("className");

			className.setText(classListName);
			classSize.setText((String) classListData.get(position).get("classSize"));
			
			boolean isPlaying = false;
			try {
				// A row counts as playing when its label id equals the player's current list id;
				// if the player lookup throws, the row is shown as not playing.
				if (classListId == LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayingListId()) {
					isPlaying = true;
				}
			} catch (Exception ex) {
				LogUtil.d("", ex.getMessage());
			}

			// The play button uses the id and name captured when this row was drawn.
			playButton.setTag(position);
			playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					playLabelMusic(classListId, classListName);
				}
			});
			
			if (isClassListEditMode) {
				isPlayingImg.setVisibility(View.GONE);
				playButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
				delButton.setVisibility(View.VISIBLE);

				editButton.setTag(position);
				editButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Object tag = v.getTag();
						// Edit and delete read the position back from the button's tag and look up
						// id and name from classListData at click time.
						int position = Integer.parseInt(tag.toString());
						
						final int classId = (Integer)classListData.get(position).get("classId");
						final String className = (String)classListData.get(position).get("className");
								
						// Skipped while another dialog built here is still open, as tracked by
						// builder.
						if (builder == null) {
							editClass(classId, className, position);
						}
					}
				});

				delButton.setTag(position);
				delButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Object tag = v.getTag();
						int position = Integer.parseInt(tag.toString());
						
						final int classId = (Integer)classListData.get(position).get("classId");
						final String className = (String)classListData.get(position).get("className");

						if (builder == null) {
							delClass(className, classId);
						}
					}
				});
			} else {
				// Outside edit mode each row shows either the playing indicator or the play
				// button, never both, and the edit and delete buttons stay hidden.
				if (isPlaying) {
					isPlayingImg.setVisibility(View.VISIBLE);
					playButton.setVisibility(View.GONE);
				} else {
					isPlayingImg.setVisibility(View.GONE);
					playButton.setVisibility(View.VISIBLE);
				}

				editButton.setVisibility(View.GONE);
				delButton.setVisibility(View.GONE);
			}

			return view;
		}
	}
	
}
