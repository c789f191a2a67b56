/*
 * Shows one family's detail screen: a header with logo, name, creator and member count, a
 * description/announcement text area, and a short list that holds honors for guests or activity
 * entries for everyone else. init() fetches the family and then the list on a worker thread,
 * stores the results in shared fields (family, role, dynamicList, errMsg, tmpData), and posts
 * Runnables to mHandler, which draw them. The role decides which views show, which list loads,
 * what the top-right button does and which actions its menu offers. Broadcasts rerun init, switch
 * the role, or close the screen, and onDestroy releases the adapter and unregisters the receiver.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.MMAlert;
import com.lanvaro.component.MMAlert.OnAlertSelectItem;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.Dynamic;
import com.lanvaro.model.Family;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Relies on NewCommonActivity's onCreate(Bundle, Activity, int), called from onCreate below with
 * the inner layout, which reports whether base setup succeeded; all screen state is kept in the
 * fields that follow.
 */
public class FamilyActivity extends NewCommonActivity {
	private ListView lvFamilyList;
	private TextView tvFamilyName;
	private TextView tvCreatorName;
	private TextView tvMemberCount;
	private TextView tvPeopleDetail;
	private TextView tvFamilyDesc;
	private TextView tvFamilyAnnounce;
	private TextView tvFamilyText;
	private TextView tvFamilyListDesc;
	private TextView tvNodate;
	private ImageView ivFamilyImage;
	
	private ProgressBar pbLoading;
	
	/**
	 * Rebuilt each time a list is drawn; released and set to null in onDestroy.
	 */
	private ShareDialogAdapter adapter;
	/**
	 * Holds honor entries or activity entries, depending on the role at the last init; the worker
	 * thread writes it, and the draw Runnables and OnItemClick read it by position.
	 */
	private ArrayList<Dynamic> dynamicList;
	/**
	 * One map per row built from dynamicList; each map's keys must match the from-keys handed to
	 * ShareDialogAdapter, or that column is not bound.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String,Object>>();
	private PullToRefreshScrollView mPullRefreshScrollView;
	
	private ImageView ivEdit;
	
	/**
	 * Text of the last successful edit, read by changeFamilyData when it runs.
	 */
	private String tmpData;
	/**
	 * Set from the intent's serialized family in onCreate when present, then replaced by each init
	 * fetch; it stays null until one of these happens, and moreForFamily checks for that.
	 */
	private Family family;
	private Dialog editDialog;

	private TextView tv_title;
	// 消息处理器
	private Handler mHandler = new Handler();

	// 表示显示的是家族简介还是家族公告
	private boolean displayDesc = false;
	/**
	 * Text shown by showErrorMsg; threads set it just before posting that Runnable, and since the
	 * Runnable reads it only when run, a later write in between changes what is shown.
	 */
	private String errMsg = "";
	/**
	 * Parsed from a string extra and left at 0 when missing or unparsable; every API call and
	 * forwarded intent uses this id.
	 */
	private int familyId;
	/**
	 * Starts as member, then is replaced by the intent extra, by the fetched family's role in
	 * init, and by the familyJoined broadcast.
	 */
	private int role = Family.ROLE_MEMBER;

	// 更多的动作
	private TextView tv_rightOperation;
	private View moreView;
	/**
	 * Points at one of the three per-role arrays below, chosen again each time the menu opens.
	 */
	private static String[] moreActions = null;
	/**
	 * These labels double as the keys compared in moreForFamily's click handler, so a label
	 * changed here must be changed there too.
	 */
	private String[] moreAction4owner = {"编辑家族资料","审核入族申请","家族成员","家族荣誉","家族动态","家族相册","群聊","解散"};
	private String[] moreAction4admin = {"审核入族申请","家族成员","家族荣誉","家族动态","家族相册","群聊","退族"};
	private String[] moreAction4member = {"家族成员","家族荣誉","家族动态","家族相册","群聊","退族"};
	
	/**
	 * Static and set in onCreate from MessageParser.getInstance; the draw Runnables use it to turn
	 * creator nicknames and row text into displayable text.
	 */
	private static MessageParser mParser; 

	/**
	 * 打开编辑对话框
	 */ 
	class OnEditClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Prefills a one-line editor with the text currently shown and titles the dialog by
			// displayDesc, so one dialog serves both the description and the announcement.
			try {
				final EditText et = new EditText(FamilyActivity.this);
				et.setMaxLines(1);
				String desc;
				if (displayDesc) {
					desc = "请输入家族简介";
				} else {
					desc = "请输入家族公告";
				}
				et.setText(tvFamilyText.getText());
				et.setSelectAllOnFocus(true);
				et.setPadding(10, 10, 10, 10);
				// Built on the screen manager's current activity rather than directly on this one.
				editDialog = new AlertDialog.Builder(ScreenManager.getScreenManager().getCurrentActivity()).setTitle(desc).setIcon(android.R.drawable.ic_dialog_info)
				    .setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		// Does nothing unless a family with a positive id has loaded.
				    		if (family != null && family.getFamilyId() > 0) {
				    			// Empty input, and input whose StringUtils.getStrLen is over 280,
				    			// only show a toast and save nothing; the toast states the limit
				    			// as 140 Chinese characters.
				    			if (et.getText().toString().length() == 0) {
				    				if (displayDesc) Toast.makeText(FamilyActivity.this, "请输入家族简介", Toast.LENGTH_SHORT).show(); 
				    				else Toast.makeText(FamilyActivity.this, "请输入家族公告", Toast.LENGTH_SHORT).show(); 
				    			}
				    			else if (StringUtils.getStrLen(et.getText().toString()) > 280) {
				    				if (displayDesc) Toast.makeText(FamilyActivity.this, "家族简介不能超过140个汉字！", Toast.LENGTH_SHORT).show(); 
				    				else Toast.makeText(FamilyActivity.this, "家族公告不能超过140个汉字！", Toast.LENGTH_SHORT).show(); 
				    			}
				    			else {
				    				// The save runs on its own thread; its outcome returns through
				    				// errMsg, tmpData and Runnables posted to mHandler.
				    				new Thread() {
				    					public void run() {
				    						String oldDesc = family.getDesc();
				    						String oldAnnounce = family.getAnnouncement();
				    						boolean saved = false;
				    						try {
				    							// The edited text is written into the shared family
				    							// object before the request, so later redraws use
				    							// it; the previous text is put back if the request fails.
				    							if (displayDesc) family.setDesc(et.getText().toString());
				    							else family.setAnnouncement(et.getText().toString());
				    							// Sends the whole family object carrying the edited
				    							// field; any result of zero or more counts as
				    							// success.
				    							int res = LhbApplication.getInstance().getFamilyApi().updateFamily(LhbApplication.getInstance().getUserId(), family);
				    							if (res >= 0) {
				    								saved = true;
				    								// tmpData is set before changeFamilyData is posted,
				    								// so that Runnable reads the new text.
				    								tmpData = et.getText().toString();
				    								mHandler.post(changeFamilyData);
				    								errMsg = "信息修改成功！";
				    								mHandler.post(showErrorMsg);
				    							} else {
				    								errMsg = "信息修改失败，请稍候再试";
				    								mHandler.post(showErrorMsg);
				    							}
				    						} catch (LhbException e) {
				    							errMsg = e.getDesc();
				    							mHandler.post(showErrorMsg);
				    						} catch (Exception e) {
				    							errMsg = "信息修改失败，请稍候再试";
				    							mHandler.post(showErrorMsg);
				    						} finally {
				    							// Both fields are restored whenever success was not
				    							// reached, including after either exception, so a
				    							// failed save leaves family as it was.
				    							if (!saved) {
				    								family.setDesc(oldDesc);
				    								family.setAnnouncement(oldAnnounce);
				    							}
				    						}
				    					}
				    				}.start();
				    			}
			    			}
				    	}
		    	}).setNegativeButton("取消", null).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		
		}
		
	}

	/**
	 * 动态列表点击监听类
	 */
	class OnItemClick implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
	            long id) {
			try {

				// Routes by the tapped entry's type: album additions open the album, join
				// applications open approvals only for admins and owners, and joins open the
				// member list with the role; any other type does nothing.
				if (dynamicList != null && dynamicList.get(position) != null) {
					if (dynamicList.get(position).getToType() == Family.DYNAMIC_ADDALBUM) {
						Intent intent = new Intent();
						intent.putExtra("familyId", familyId + "");
						intent.setClass(FamilyActivity.this, FamilyAlbumActivity.class);
						startActivity(intent);
					}
					else if (dynamicList.get(position).getToType() == Family.DYNAMIC_MEMBERAPPLY) {
						if (role == Family.ROLE_ADMIN || role == Family.ROLE_OWNER) {
							Intent intent = new Intent();
							intent.putExtra("familyId", familyId + "");
							intent.setClass(FamilyActivity.this, FamilyMemberApprovalActivity.class);
							startActivity(intent);
						}
					}
					else if (dynamicList.get(position).getToType() == Family.DYNAMIC_MEMBERJOIN) {
						Intent intent = new Intent();
						intent.putExtra("familyId", familyId + "");
						intent.putExtra("role", role + "");
						intent.setClass(FamilyActivity.this, FamilyMemberListActivity.class);
						startActivity(intent);
					}
				}
				
			} catch (Exception e) {
				// Any exception here hides the list section through showNodata.
				mHandler.post(showNodata);
			}
		}
	}

	/**
	 * Opens the profile screen for one fixed user id, sent as a string extra; showDynamicData
	 * attaches it to avatars of join and quit rows.
	 */
	class OnPortraitListener implements OnClickListener {
		private int userId;
		public OnPortraitListener(int userId) {
			this.userId = userId;
		}
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.setClass(FamilyActivity.this, PersonInfoActivity_new.class);
				intent.putExtra("userId", "" + userId);
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	}

	/**
	 * 显示错误信息
	 */
	Runnable showErrorMsg = new Runnable() {
		// Reads errMsg when it runs, not when it was posted.
		public void run() {
			Toast.makeText(FamilyActivity.this, errMsg, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * 显示家族信息
	 */
	Runnable showFamilyData = new Runnable() {
		public void run() {
			// Calls initViewByRole directly rather than posting it, so visibility and displayDesc
			// are reset by role before the fields are filled; for non-guests each redraw therefore
			// starts on the announcement tab.
			try {
				// 初始化视图
				initViewByRole.run();
				
				// Ends any pull-to-refresh spinner, since the pull-down handler also leads here
				// through init.
				mPullRefreshScrollView.onRefreshComplete();
				
				
				MyImageLoader.getInstance().DisplayImage(family.getBigLogo(), ivFamilyImage, FamilyActivity.this.getClass().getName());
				tvFamilyName.setText(family.getFamilyName());
				tvCreatorName.setText(mParser.parseHtmlMessage(family.getCreatorNick()));
				// Shown as count over limit, for example 12 members of 50 gives "12/50".
				tvMemberCount.setText(family.getMemberCount() + "/" + family.getMemberLimit());
				// Guests always see the description, since initViewByRole hides the announcement
				// tab for them.
				if (displayDesc || role == Family.ROLE_GUEST) {
        			tvFamilyText.setText(family.getDesc());
        			tvFamilyDesc.setBackgroundResource(R.drawable.family_button_bg_on);
        			tvFamilyAnnounce.setBackgroundResource(R.drawable.family_button_bg_off);
        			tvFamilyDesc.setTextColor(Color.WHITE);
        			tvFamilyAnnounce.setTextColor(Color.GRAY);
        		} else {
        			tvFamilyText.setText(family.getAnnouncement());
        			tvFamilyDesc.setBackgroundResource(R.drawable.family_button_bg_off);
        			tvFamilyAnnounce.setBackgroundResource(R.drawable.family_button_bg_on);
        			tvFamilyDesc.setTextColor(Color.GRAY);
        			tvFamilyAnnounce.setTextColor(Color.WHITE);
        		}
				
				// These listeners are attached again on every redraw, each replacing the previous
				// one.
				tvPeopleDetail.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("familyId", familyId + "");
						intent.putExtra("role", role + "");
						intent.setClass(FamilyActivity.this, FamilyMemberListActivity.class);
						startActivity(intent);
					}
					
				});
				
				// The two tabs act only when switching; tapping the active tab does nothing. They
				// read family at click time, so they show its latest fetched or edited text.
				tvFamilyDesc.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							if (!displayDesc) {
								displayDesc = true;
								tvFamilyText.setText(family.getDesc());
								tvFamilyDesc.setBackgroundResource(R.drawable.family_button_bg_on);
								tvFamilyAnnounce.setBackgroundResource(R.drawable.family_button_bg_off);
								tvFamilyDesc.setTextColor(Color.WHITE);
								tvFamilyAnnounce.setTextColor(Color.GRAY);
							}
						} catch (Exception e) {
							LogUtil.e("", "", e);
						}
					}
					
				});
				
				tvFamilyAnnounce.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							if (displayDesc) {
								displayDesc = false;
								tvFamilyText.setText(family.getAnnouncement());
								tvFamilyDesc.setBackgroundResource(R.drawable.family_button_bg_off);
								tvFamilyAnnounce.setBackgroundResource(R.drawable.family_button_bg_on);
								tvFamilyDesc.setTextColor(Color.GRAY);
								tvFamilyAnnounce.setTextColor(Color.WHITE);
							}
						} catch (Exception e) {
							LogUtil.e("", "", e);
						}
					}
					
				});
				
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * 显示家族荣誉
	 */
	Runnable showHonorData = new Runnable() {
		public void run() {
			try {
				// Builds a new mData and a new adapter on every call instead of clearing the old
				// ones.
				tvFamilyListDesc.setVisibility(View.VISIBLE);
				lvFamilyList.setVisibility(View.VISIBLE);
				mData = new ArrayList<HashMap<String, Object>>();
				if (dynamicList != null && dynamicList.size() > 0) {
					for (int i = 0; i < dynamicList.size(); i++) {
						Dynamic d = dynamicList.get(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivActionImage", d.getHeadProtrail());
						map.put("tvActionTime", d.getActionTime());
						map.put("tvActionName", mParser.parseHtmlMessage(d.getActionName()));
						map.put("tvActionDesc", mParser.parseHtmlMessage(d.getActionDesc()));
						// Honor rows never show the more-arrow.
						map.put("iv_more", "gone");
						mData.add(map);
					}
					
					adapter = new ShareDialogAdapter(FamilyActivity.this, mData, R.layout.family_dynamic_item, new String[] { "ivActionImage", "tvActionTime",
							"tvActionName", "tvActionDesc", "iv_more" }, new int[] { R.id.ivActionImage, R.id.tvActionTime, R.id.tvActionName,
							R.id.tvActionDesc, R.id.iv_more }, R.layout.family_dynamic_item);
					// The footer is inflated once and reused; removing it before adding it again
					// keeps repeated refreshes from attaching it twice.
					if (moreView == null) {
						LayoutInflater inflater = getLayoutInflater();
						moreView = inflater.inflate(R.layout.family_activity_item_more, null);
					}else {
						lvFamilyList.removeFooterView(moreView);
					}
					lvFamilyList.addFooterView(moreView);
					// 设置查看更多的点击逻辑
					moreView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("familyId", familyId + "");
							intent.setClass(FamilyActivity.this, FamilyHonerListActivity.class);
							startActivity(intent);
						}
					});
					lvFamilyList.setAdapter(adapter);
					
					
					// Measures the first row with spec 0, which is MeasureSpec's unspecified mode,
					// to get its natural height; the list sits inside a scroll view, so its height
					// is set by hand below.
					View viewItem = adapter.getView(0, null, lvFamilyList);
					viewItem.measure(0, 0);
					lvFamilyList.measure(0, 0);
					
					ViewGroup.LayoutParams lp = lvFamilyList.getLayoutParams();
					// Fixes the list height so every row and the footer show, measured from the first row only,
					// so all rows are taken to be that height. For example, 10 rows of 60 px with
					// a 1 px divider give 10 × 61 = 610 px, plus the footer.
					float scale = getResources().getDisplayMetrics().density;
					// The footer is 40 dp turned into pixels and rounded: at density 1.5, 40 × 1.5
					// + 0.5 = 60.5, truncated to 60 px.
					int moreHeight = (int) (40 * scale + 0.5f);
					lp.height = Math.round(mData.size() * (viewItem.getMeasuredHeight() + lvFamilyList.getDividerHeight())) + moreHeight;
					
					tvFamilyName.requestFocus();
					tvFamilyName.setSelected(true);
					tvFamilyName.requestFocus();
					tvFamilyName.setSelected(true);
					
					// Posted to the scroll view, so the scroll to the top runs after the current
					// pass, once the new list height has been applied.
					mPullRefreshScrollView.post(new Runnable() {
			  			  public void run() {
			  			   mPullRefreshScrollView.getRefreshableView().scrollTo(0, 0);
			  			  }
			  		});
				}
			} catch (Exception e) {
				// Any failure while building the list hides the list section instead.
				mHandler.post(showNodata);
			}
		}
	};
	
	/**
	 * 显示动态
	 */
	Runnable showDynamicData = new Runnable() {
		public void run() {
			try {
				tvFamilyListDesc.setVisibility(View.VISIBLE);
				lvFamilyList.setVisibility(View.VISIBLE);
				mData = new ArrayList<HashMap<String, Object>>();
				if (dynamicList != null && dynamicList.size() > 0) {
					for (int i = 0; i < dynamicList.size(); i++) {
						Dynamic d = dynamicList.get(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivActionImage", d.getHeadProtrail());
						// Avatars are tappable only on join and quit entries with a positive user
						// id; the listener goes under its own key, which the adapter binds to the
						// same image view id as the avatar picture.
						if (d.getUserId() > 0 && (d.getToType() == Family.DYNAMIC_MEMBERJOIN || d.getToType() == Family.DYNAMIC_MEMBERQUIT)) {
							map.put("ivActionImageClick", new OnPortraitListener(d.getUserId()));
						}
						map.put("tvActionTime", d.getActionTime());
						map.put("tvActionName", mParser.parseHtmlMessage(d.getActionName()));
						map.put("tvActionDesc", mParser.parseHtmlMessage(d.getActionDesc()));
						
						// The more-arrow shows for exactly the three types that OnItemClick
						// routes.
						if (d.getToType() == Family.DYNAMIC_ADDALBUM || d.getToType() == Family.DYNAMIC_MEMBERAPPLY || d.getToType() == Family.DYNAMIC_MEMBERJOIN) {
							map.put("iv_more", "visible");
						} else {
							map.put("iv_more", "gone");
						}
						
						mData.add(map);
					}
					
					// From-keys and view ids pair up by position, so both the avatar key and
					// ivActionImageClick target R.id.ivActionImage; rows without the click key
					// simply lack it in their map.
					adapter = new ShareDialogAdapter(FamilyActivity.this, mData, R.layout.family_dynamic_item, new String[] { "ivActionImage", "ivActionImageClick", "tvActionTime",
							"tvActionName", "tvActionDesc", "iv_more" }, new int[] { R.id.ivActionImage, R.id.ivActionImage, R.id.tvActionTime, R.id.tvActionName,
							R.id.tvActionDesc, R.id.iv_more }, R.layout.family_dynamic_item);
					if (moreView == null) {
						LayoutInflater inflater = getLayoutInflater();
						moreView = inflater.inflate(R.layout.family_activity_item_more, null);
					}else {
						lvFamilyList.removeFooterView(moreView);
					}
					lvFamilyList.addFooterView(moreView);
					// 设置查看更多的点击逻辑
					moreView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("familyId", familyId + "");
							intent.putExtra("role", role + "");
							intent.setClass(FamilyActivity.this, FamilyDynamicListActivity.class);
							startActivity(intent);
						}
					});
					lvFamilyList.setAdapter(adapter);
					
					// Same 40 dp footer arithmetic as in showHonorData.
					float scale = getResources().getDisplayMetrics().density;
					int moreHeight = (int) (40 * scale + 0.5f);
					View viewItem = adapter.getView(0, null, lvFamilyList);
					viewItem.measure(0, 0);
					lvFamilyList.measure(0, 0);
					ViewGroup.LayoutParams lp = lvFamilyList.getLayoutParams();
					// Same sizing as the honor list, footer included. For example, at
					// density 2.0 the footer is 80 px, so 10 rows of 61 px give 610 + 80 = 690 px.
					lp.height = Math.round(mData.size() * (viewItem.getMeasuredHeight() + lvFamilyList.getDividerHeight())) + moreHeight;
					
					// Item clicks are wired only for the activity list; the honor list gets no
					// item listener.
					lvFamilyList.setOnItemClickListener(new OnItemClick());
					tvFamilyName.requestFocus();
					tvFamilyName.setSelected(true);
					
					mPullRefreshScrollView.post(new Runnable() {
			  			  public void run() {
			  			   mPullRefreshScrollView.getRefreshableView().scrollTo(0, 0);
			  			  }
			  		});
				}
			} catch (Exception e) {
				mHandler.post(showNodata);
			}
		}
	};


	/**
	 * 更新家族信息
	 */
	Runnable changeFamilyData = new Runnable() {
		public void run() {
			// Updates only the text area, whichever tab is active; the header fields are not
			// redrawn.
			tvFamilyText.setText(tmpData);
		}
	};

	Runnable hideLoadingBar = new Runnable() {
		public void run() {
			// Posted from init's finally block, so it runs after every list fetch, successful or
			// not, but not when the family fetch fails and init returns early.
			pbLoading.setVisibility(View.GONE);
		}
	};

	Runnable showNodata = new Runnable() {
		public void run() {
			// Stops the refresh spinner and hides both the list and its heading.
			mPullRefreshScrollView.onRefreshComplete();
			lvFamilyList.setVisibility(View.GONE);
			tvFamilyListDesc.setVisibility(View.GONE);
		}
	};
	
	Runnable initViewByRole = new Runnable() {
		public void run() {
			// Guests get only the description tab, a join button in place of the menu icon, the
			// honor heading and no edit icon; everyone else gets both tabs with the announcement
			// active, the menu icon and the activity heading.
			if (role == Family.ROLE_GUEST) {
				tvFamilyAnnounce.setVisibility(View.GONE);
				tvFamilyDesc.setBackgroundResource(R.drawable.family_button_bg_on);
				tv_rightOperation.setBackgroundResource(R.drawable.topbar_button_bg);
				displayDesc = true;
				tv_rightOperation.setText("申请加入");
				tvFamilyListDesc.setText("家族荣誉");
				tv_title.setText("家族详情");
				ivEdit.setVisibility(View.GONE);
			}else {
				displayDesc = false;
				tvFamilyAnnounce.setVisibility(View.VISIBLE);
				tvFamilyDesc.setBackgroundResource(R.drawable.family_button_bg_off);
				tvFamilyAnnounce.setBackgroundResource(R.drawable.family_button_bg_on);
				tv_rightOperation.setBackgroundResource(R.drawable.ic_livemore);
				tv_rightOperation.setText("");
				tv_title.setText("我的家族");
				tvFamilyListDesc.setText("家族动态");
				// Only admins and owners are shown the edit icon here; for plain members this
				// branch leaves its visibility unchanged.
				if (role == Family.ROLE_ADMIN || role == Family.ROLE_OWNER) ivEdit.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * 广播
	 */
	BroadcastReceiver mFamilyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Actions are compared case-insensitively against the three names registered in
				// onCreate.
				if (intent.getAction().equalsIgnoreCase("refreshFamilyInfo")) {
					// 刷新家族信息
					init();
				} else if (intent.getAction().equalsIgnoreCase("familyJoined")) {
					// Switches to member before the refetch, which then replaces role with the
					// server's value.
					role = Family.ROLE_MEMBER;
					// 初始化视图
					mHandler.post(initViewByRole);
					init();
				} else if (intent.getAction().equalsIgnoreCase("familyKickOut")) {
					// Closes this screen, including when the broadcast came from this activity's
					// own dissolve or leave action.
					finish();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * 初始化调用
	 */
	public void onCreate(Bundle savedInstanceState) {
		// Sets the outer layout before handing the extras and the inner layout to the base class;
		// if that setup fails, a toast is shown and the screen closes without wiring any views.
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		boolean isCreated =super.onCreate(b, this, R.layout.family_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		}
		else {
			try {
				// Role and family id arrive as string extras; an unparsable value falls back to
				// member and 0.
				if (i.hasExtra("role")) {
					role = Integer.parseInt(i.getStringExtra("role"));
				}
			} catch (Exception e) {
				role = Family.ROLE_MEMBER;
			}
			
			try {
				if(i.hasExtra("familyId")){
					familyId = Integer.parseInt(i.getStringExtra("familyId"));
				}
				
			} catch (Exception e) {
				familyId = 0;
			}
			
			try{
				// A serialized family in the extras is drawn early; posting rather than running it
				// lets the view lookups below finish first, since the posted Runnable runs after
				// onCreate returns.
				if (i.hasExtra("family")) {
					String fStr = i.getStringExtra("family");
					family = new Family(fStr);
					mHandler.post(showFamilyData);
				}
			} catch (Exception e) {
			}

			// 得到消息解析器
			mParser = MessageParser.getInstance(this);
			
			// The back button in the common header is hidden on this screen.
			ImageView homeView = (ImageView) findViewById(R.id.iv_back);
			homeView.setVisibility(View.GONE);
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			lvFamilyList = (ListView) findViewById(R.id.lvFamilyList);
			tvFamilyName = (TextView) findViewById(R.id.tvFamilyName);
			tvCreatorName = (TextView) findViewById(R.id.tvCreatorName);
			tvMemberCount = (TextView) findViewById(R.id.tvMemberCount);
			tvPeopleDetail = (TextView) findViewById(R.id.tvPeopleDetail);
			tvFamilyDesc = (TextView) findViewById(R.id.tvFamilyDesc);
			tvFamilyAnnounce = (TextView) findViewById(R.id.tvFamilyAnnounce);
			tvFamilyText = (TextView) findViewById(R.id.tvFamilyText);
			tvFamilyListDesc = (TextView) findViewById(R.id.tvFamilyListDesc);
			ivFamilyImage = (ImageView) findViewById(R.id.ivFamilyImage);
			ivEdit = (ImageView) findViewById(R.id.ivEdit);
			tvNodate = (TextView) findViewById(R.id.tvNodate);
			pbLoading = (ProgressBar)findViewById(R.id.pbLoading);
			tv_rightOperation = (TextView)findViewById(R.id.tv_rightOperation);
			tv_rightOperation.setVisibility(View.VISIBLE);
			
			mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
			mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

				// Pull-down reruns the whole fetch; pull-up has nothing further to load and just
				// ends the gesture.
				public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
					init();
				}

				public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
						mPullRefreshScrollView.onRefreshComplete();
				}
				
		   });
			
			// Makes the scroll view's content not focusable.
			mPullRefreshScrollView.getRefreshableView().setFocusable(false);
			
			tv_title.setText("我的家族");
			// The list heading stays hidden until a list loads and its draw Runnable shows it.
			tvFamilyListDesc.setVisibility(View.GONE);
			
			
			// 初始化顶部的按钮
			mHandler.post(initViewByRole);
			ivEdit.setOnClickListener(new OnEditClickListener());
			
			// Guests send a join request on a worker thread; everyone else opens the role-based
			// action menu.
			tv_rightOperation.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						if (role == Family.ROLE_GUEST) {
							new Thread() {
								public void run() {
									try {
										// Any result of zero or more means the request was
										// accepted; the toast asks the user to wait for an admin's
										// review.
										int res = LhbApplication.getInstance().getFamilyApi().joinFamily(LhbApplication.getInstance().getUserId(), familyId);
										if (res >= 0) {
											errMsg = "申请成功，请耐心等待管理员审核";
											mHandler.post(showErrorMsg);
										} else {
											errMsg = "系统错误，请稍候再试";
											mHandler.post(showErrorMsg);
										}
									} catch (LhbException e) {
										errMsg = e.getDesc();
										mHandler.post(showErrorMsg);
									} catch (Exception e) {
										errMsg = "系统错误，请稍候再试";
										mHandler.post(showErrorMsg);
									}
								}
							}.start();
						} else {
							moreForFamily();
						}
						
					} catch (Exception e) {
						LogUtil.e("", "", e);
					}
				}
				
			});
			
			// 初始化调用
			pbLoading.setVisibility(View.VISIBLE);
			// The loading bar is shown before init starts; hideLoadingBar hides it once the list
			// fetch finishes.
			init();

			// 注册广播接收器
			IntentFilter filter = new IntentFilter();
			filter.addAction("refreshFamilyInfo");
			filter.addAction("familyJoined");
			filter.addAction("familyKickOut");
			// Registered last, so these broadcasts can rerun init, switch the role or close the
			// screen only once the views are wired.
			registerReceiver(mFamilyReceiver, filter);
		}
		
	}

	
	/**
	 * Releases the last list adapter before unregistering the receiver and finishing base
	 * teardown.
	 */
	public void onDestroy() {
		try {
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		
		// 未注册时会抛出异常，忽略即可
		try {
			unregisterReceiver(mFamilyReceiver);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		
		super.onDestroy();
		
	}

	/**
	 * 初始化调用
	 */
	private void init() {
		// 启动线程获得信息
		new Thread() {
			public void run() {

				// Two stages on one thread: the family must load first, because its role picks
				// which list to fetch; any failure in that stage shows an error, hides the list
				// and returns.
				try {
					family = getFamilyData();
					if (family == null) {
						errMsg = "系统错误，请稍候再试";
						mHandler.post(showErrorMsg);
						mHandler.post(showNodata);
						return;
					}
					// The server's role overrides any role from the intent or a broadcast.
					role = family.getRole();
					// 显示家族信息
					mHandler.post(showFamilyData);
				} catch (LhbException e) {
					errMsg = e.getDesc();
					mHandler.post(showErrorMsg);
					mHandler.post(showNodata);
					return;
				} catch (Exception e) {
					errMsg = "系统错误，请稍候再试";
					mHandler.post(showErrorMsg);
					mHandler.post(showNodata);
					return;
				}
				
				// Guests load honors and others load activity entries; a null or empty result
				// hides the list section instead of drawing it.
				try {
					if (role == Family.ROLE_GUEST) {
						dynamicList = getHornerList();
						
						if (dynamicList == null || dynamicList.size() == 0) {
							mHandler.post(showNodata);
						} else {
							// 显示家族荣誉
							mHandler.post(showHonorData);
						}
					} else {
						dynamicList = getDynamicList();
						
						if (dynamicList == null || dynamicList.size() == 0) {
							mHandler.post(showNodata);
						} else {
							// 显示家族动态
							mHandler.post(showDynamicData);
						}
					}
				} catch (LhbException e) {
					mHandler.post(showNodata);
				} catch (Exception e) {
					mHandler.post(showNodata);
				} finally {
					// The loading bar is hidden however the list stage ends.
					mHandler.post(hideLoadingBar);
				}
			}
		}.start();
	}

	/**
	 * 获得家族的信息
	 */
	private Family getFamilyData() throws Exception {
		// Queries as the current user; init then takes the role from the returned family.
		return LhbApplication.getInstance().getFamilyApi().queryFamilyInfo(LhbApplication.getInstance().getUserId(), familyId);
	}

	/**
	 * 获得家族的动态
	 */
	private ArrayList<Dynamic> getDynamicList() throws Exception {
		ArrayList<Dynamic> list;
		
		// Requests a first batch with arguments 1 and 10; the footer opens the full activity list
		// screen.
		list = LhbApplication.getInstance().getFamilyApi().queryFamilyDynamic(LhbApplication.getInstance().getUserId(), familyId, 1, 10);

		return list;
	}

	/**
	 * 获得荣誉列表
	 */
	private ArrayList<Dynamic> getHornerList() throws Exception {
		ArrayList<Dynamic> list;
		
		// Same arguments as the activity query; the honor footer opens the full honor list.
		list = LhbApplication.getInstance().getFamilyApi().queryFamilyHonor(LhbApplication.getInstance().getUserId(), familyId, 1, 10);
		
		return list;
	}
	
	/**
	 * 更多
	 */
	private void moreForFamily() {
		 
		try {
			// Returns quietly until a family with a nonzero id has loaded.
			if (family == null || family.getFamilyId() == 0) return; 
			
		    // Chooses the menu from the role stored on family, not from the role field.
		    if (family.getRole() == Family.ROLE_OWNER) {
		    	moreActions = moreAction4owner;
		    }
		    else if (family.getRole() == Family.ROLE_ADMIN) {
		    	moreActions = moreAction4admin;
		    }else {
		    	moreActions = moreAction4member;
		    	
		    }
		    
			MMAlert.showAlert(FamilyActivity.this, null, moreActions, null, new OnAlertSelectItem() {
				
				@Override
				public void onClick(String whichButton) {
					// Branches compare the tapped label text, so each label must match an entry in
					// the arrays above.
					if (whichButton.equalsIgnoreCase("编辑家族资料")) {
						Intent intent = new Intent();
						// Sends the whole family to the edit screen as its toString form.
						intent.putExtra("family", family.toString());
						intent.setClass(FamilyActivity.this, FamilyEditActivity.class);
						startActivity(intent);
					}
					else if (whichButton.equalsIgnoreCase("审核入族申请")) {
						Intent intent = new Intent();
						intent.putExtra("familyId", familyId + "");
						intent.setClass(FamilyActivity.this, FamilyMemberApprovalActivity.class);
						startActivity(intent);
					}
					else if (whichButton.equalsIgnoreCase("家族成员")) {
						Intent intent = new Intent();
						intent.putExtra("familyId", familyId + "");
						intent.putExtra("role", role + "");
						intent.setClass(FamilyActivity.this, FamilyMemberListActivity.class);
						startActivity(intent);
					}
					else if (whichButton.equalsIgnoreCase("家族荣誉")) {
						Intent intent = new Intent();
						intent.putExtra("familyId", familyId + "");
						intent.setClass(FamilyActivity.this, FamilyHonerListActivity.class);
						startActivity(intent);
					}
					else if (whichButton.equalsIgnoreCase("家族动态")) {
						Intent intent = new Intent();
						intent.putExtra("familyId", familyId + "");
						intent.putExtra("role", role + "");
						intent.setClass(FamilyActivity.this, FamilyDynamicListActivity.class);
						startActivity(intent);
					}
					else if (whichButton.equalsIgnoreCase("家族相册")) {
						Intent intent = new Intent();
						intent.putExtra("familyId", familyId + "");
						intent.setClass(FamilyActivity.this, FamilyAlbumActivity.class);
						startActivity(intent);
					}
					else if (whichButton.equalsIgnoreCase("解散")) { 
						// Dissolving asks for confirmation, then calls the same member-role API as
						// leaving, with the current user as both actor and target and the quit
						// action.
						AlertDialog.Builder builder = new AlertDialog.Builder(FamilyActivity.this);
						builder.setMessage("您是否确认解散本家族？");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								new Thread() {
									public void run() {
										try {
											int res = LhbApplication.getInstance().getFamilyApi().setMemberRole(LhbApplication.getInstance().getUserId(), LhbApplication.getInstance().getUserId(), familyId, Family.ACTION_QUIT);
											if (res >= 0) {
												errMsg = "解散成功！";
												mHandler.post(showErrorMsg);
												
												// After success the cached user's family id, logo,
												// name and role are cleared before the familyKickOut
												// broadcast goes out.
												LhbApplication.getInstance().getCurrentUser().setFamilyId(0);
												LhbApplication.getInstance().getCurrentUser().setFamilyLogo("");
												LhbApplication.getInstance().getCurrentUser().setFamilyName("");
												LhbApplication.getInstance().getCurrentUser().setFamilyRole(Family.ROLE_GUEST);

												Intent intent = new Intent("familyKickOut");
												sendBroadcast(intent);
												// Deletes stored messages for this family id with
												// type 16, the same value sent as msgType when
												// opening the group chat.
												LhbApplication.getInstance().getDatabaseInterface().deleteYouLinMessageByUserId(familyId, 16);
												// Called on the worker thread after the broadcast
												// has been sent.
												finish();
												
											} else {
												errMsg = "未知错误，请稍候再试";
												mHandler.post(showErrorMsg);
											}
										} catch (LhbException e) {
											errMsg = e.getDesc();
											mHandler.post(showErrorMsg);
										} catch (Exception e) {
											errMsg = "未知错误，请稍候再试";
											mHandler.post(showErrorMsg);
										}
									}
								}.start();
							}
						});
						builder.setNegativeButton("取消", null);
						builder.show();
					}
					else if (whichButton.equalsIgnoreCase("退族")) { 
						AlertDialog.Builder builder = new AlertDialog.Builder(FamilyActivity.this);
						builder.setMessage("您是否确认退出本家族？");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								new Thread() {
									public void run() {
										try {
											// Same call as dissolving; only the confirmation text
											// and success message differ.
											int res = LhbApplication.getInstance().getFamilyApi().setMemberRole(LhbApplication.getInstance().getUserId(), LhbApplication.getInstance().getUserId(), familyId, Family.ACTION_QUIT);
											if (res >= 0) {
												errMsg = "退出成功！";
												mHandler.post(showErrorMsg);
												
												LhbApplication.getInstance().getCurrentUser().setFamilyId(0);
												LhbApplication.getInstance().getCurrentUser().setFamilyLogo("");
												LhbApplication.getInstance().getCurrentUser().setFamilyName("");
												LhbApplication.getInstance().getCurrentUser().setFamilyRole(Family.ROLE_GUEST);

												Intent intent = new Intent("familyKickOut");
												// Here stored messages are deleted before the
												// broadcast, the reverse of the order used when
												// dissolving.
												LhbApplication.getInstance().getDatabaseInterface().deleteYouLinMessageByUserId(familyId, 16);
												sendBroadcast(intent);
												finish();
												
											} else {
												errMsg = "未知错误，请稍候再试";
												mHandler.post(showErrorMsg);
											}
										} catch (LhbException e) {
											errMsg = e.getDesc();
											mHandler.post(showErrorMsg);
										} catch (Exception e) {
											errMsg = "未知错误，请稍候再试";
											mHandler.post(showErrorMsg);
										}
									}
								}.start();
							}
						});
						builder.setNegativeButton("取消", null);
						builder.show();
					
					}
					else if (whichButton.equalsIgnoreCase("群聊")) {
						// The group chat is targeted at the family id cached on the current user,
						// not this screen's familyId.
						Intent intent = new Intent();
						intent.setClass(FamilyActivity.this, ChartingActivity.class);
						intent.putExtra("target", LhbApplication.getInstance().getCurrentUser().getFamilyId() + "");
						intent.putExtra("source", LhbApplication.getInstance().getUserId() + "");
						intent.putExtra("senderName", LhbApplication.getInstance().getCurrentUser().getNickName());
						intent.putExtra("userImgUrl", LhbApplication.getInstance().getCurrentUser().getImage());
						intent.putExtra("senderSigning", LhbApplication.getInstance().getCurrentUser().getSigning());
						intent.putExtra("sex", LhbApplication.getInstance().getCurrentUser().getSex() + "");
						intent.putExtra("groupId", LhbApplication.getInstance().getCurrentUser().getFamilyId() + "");
						// Sends message type 16, the same value used when deleting a family's
						// stored messages.
						intent.putExtra("msgType", "16");
						intent.putExtra("groupName", LhbApplication.getInstance().getCurrentUser().getFamilyName());
						startActivity(intent);
					}
				}
			});
			
			
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
			// logged.
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}
}
