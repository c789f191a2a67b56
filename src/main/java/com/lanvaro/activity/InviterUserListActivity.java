/*
 * Searches users by the nickname typed into the search box and lets the current user choose one of
 * them as their inviter. A tap on the search icon checks the input and the network. A worker
 * thread then queries the user API one page at a time and posts the result to the main thread,
 * where setAdapterRunnable turns each User into a row map in mData and shows it through a
 * CommonAdapter with a next-page footer. A row's invite button calls the API on another thread and
 * reports back through mHandler messages 1 (success) and -1 (failure); on success the current user
 * is marked invited, a refresh broadcast is sent and the screen closes. The fields page,
 * pageUsers, isRemain and mData are read and written both by worker threads and by code posted to
 * the main thread.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.model.User;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class InviterUserListActivity extends AbsListViewBaseActivity {
	private CommonAdapter adapter;
	private Activity mContext;
	private View nextPageView = null;
	/**
	 * One-based page number sent to the search API; initRut resets it to 1 and the next-page
	 * footer increments it.
	 */
	private int page = 1;
	/**
	 * Backing rows for the adapter, each map keyed by the names bound in setAdapterRunnable;
	 * rendering page 1 clears it, later pages append to it.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds only the most recently fetched page of users, not the whole result set.
	 */
	private ArrayList<User> pageUsers = null;
	private int pageSize = 20;
	private ProgressBar loadDataProgressBar;
	private TextView tvNoData;
	/**
	 * Message for showException; a worker thread sets it just before posting that runnable.
	 */
	private String excep = "";
	private boolean isFromLive = false;
	private ImageView ib_search;
	private EditText et_content;
	private TextView tv_title;
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds the activity, which is the main thread here. The what codes 1 and -1 come from
	 * onItemClickFocus; any other code is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtil.showMessage(mContext, msg.obj + "");
				break;
			case 1:
				try {
					ToastUtil.showMessage(mContext, msg.obj + "");
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// The cached current user is marked invited before the broadcast, so receivers
					// of "refresh_invite_state" see the new state; the activity then closes.
					LhbApplication.getInstance().getCurrentUser().setInvited(true);
					sendBroadcast(new Intent("refresh_invite_state"));
					finish();
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Static, and assigned in onCreate before any search can run; used to convert nicknames and
	 * signatures into displayable text.
	 */
	private static MessageParser mParser;
	private int radioId;
	private int type;
	/**
	 * initNextPageView compares its argument with NEXT_PAGE to decide whether the footer gets a
	 * click listener.
	 */
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	/**
	 * Set by the search thread: true when the last request returned at least one user, false when
	 * it returned none or null. For example, a full page of 20 followed by an empty page flips
	 * this to false, and the footer switches to LAST_PAGE.
	 */
	private boolean isRemain = false;
	private ProgressDialog waitingDialog;
	private ProgressDialog progressDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate receives the intent extras instead of savedInstanceState and reports
		// through its boolean result whether setup worked; on false the user sees a toast and the
		// activity finishes.
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		boolean isCreated = super.onCreate(b, this,
				R.layout.inviter_user_list_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			mContext = this;
			// listView is a field inherited from the base class and is cast to ListView wherever
			// list methods are needed.
			listView = (ListView) findViewById(R.id.lv_dynamic);
			loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar); // 加载图
			loadDataProgressBar.setVisibility(View.GONE);
			tvNoData = (TextView) findViewById(R.id.tvNoData); // 没数据显示的图标
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			tv_title.setText("设置邀请者");
			ib_search = (ImageView) findViewById(R.id.ib_search);
			et_content = (EditText) findViewById(R.id.et_search);
			mParser = MessageParser.getInstance(mContext);
			// A search starts only when the icon is tapped, never while typing.
			ib_search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					init();
				}
			});

		}
	}

	public void init() {

		// An empty query only shows a prompt. A network status of 0 shows a no-connection toast.
		// Only other statuses reach initRut.
		if (et_content.getText().toString().length() == 0) {
			ToastUtil.showMessage(this, "请输入要搜索的昵称");

		} else {
			int networkStatus = LhbApplication.getInstance().getNetworkStatus();
			if (networkStatus == 0) {
				Toast.makeText(this, "没有网络连接", Toast.LENGTH_LONG).show();
			} else {
				initRut();
			}
		}

	}

	private void initRut() {
		if (pageUsers != null) {
			// Rebuilds the result list and starts a new background search for the current text
			// from the first page.
			pageUsers.clear();
		}
		pageUsers = new ArrayList<User>();
		// With page back at 1, setAdapterRunnable clears mData before adding rows, so a new search
		// replaces the old results instead of appending to them.
		page = 1;
		getAndShowVisitor();
	}

	/**
	 * 按昵称搜索用户
	 */
	class GetVisitorThread extends Thread {
		@Override
		public void run() {
			// The search runs on this worker thread with the current page; searchUsers returns
			// null on any error.
			final ArrayList<User> result = searchUsers(page, pageSize);
			// pageUsers is swapped on the main thread. setAdapterRunnable is then called directly,
			// because the posted runnable already runs there. If the result is null, no rows are
			// added, and on page 1 the cleared list shows the no-data view.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (pageUsers != null) {
						pageUsers.clear();
					}
					pageUsers = result;
					setAdapterRunnable.run();
				}
			});
		}
	}

	Runnable setAdapterRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Only page 1 clears the rows. For example, page 1 with 20 users followed by page
				// 2 with 5 users leaves 25 rows in mData.
				if (page == 1 && mData != null) {
					mData.clear();
				}
				if (pageUsers != null && pageUsers.size() > 0) {
					HashMap<String, Object> map = null;
					// The VIP icon resource is computed as this base id plus the user's VIP level,
					// so a level of 2 gives the base id + 2.
					int vipValue = R.drawable.upload_top_bar_bg;
					for (User user : pageUsers) {
						map = new HashMap<String, Object>();
						// 如果用户有动态信息，则显示，否则不显示
						if (user.getUserAction() != null) {
							// The action type name is wrapped in brackets, and span1 colors only
							// that bracketed prefix, not the content that follows.
							String actionName = "【"
									+ user.getUserAction().getTypeName() + "】";
							
							SpannableStringBuilder ss = new SpannableStringBuilder(actionName+user.getUserAction().getContent());      
							ss.setSpan(span1, 0, actionName.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);  
							
							map.put("content", ss); // 内容
							map.put("time", user.getUserAction().getActionTime()); // 发表时间
							map.put("targetId", user.getUserAction().getTargetId());
							map.put("targetType", user.getUserAction().getType());
							map.put("targetOnClick", new ToRadioOrPersonInfo(map));
						} else {
							// A targetType of -1 makes ToRadioOrPersonInfo return without starting
							// anything.
							map.put("targetType", -1);
							map.put("targetId", -1);
							map.put("targetOnClick", new ToRadioOrPersonInfo(map));
							if (isFromLive) {
								map.put("content", user.getJoinTime());
							} else {
								map.put("content", "没有动态哦~");
							}
							map.put("time", "[visibility:]gone");
						}
						if (type == 8 || type == 17) {
							map.put("ivMore", "gone");
						} else {
							map.put("ivMore", "visible");
						}

						// A non-empty path is stored as a string, otherwise the default avatar
						// resource id is stored; onDestroy later checks this key for Bitmap or
						// Drawable values.
						String path = user.getImage();
						if (path != null && path.length() > 0) {
							map.put("ivFriendImg", path);
						} else {
							map.put("ivFriendImg",
									R.drawable.default_avatar_sml); // 头像
						}
						map.put("tvFriendName",
								mParser.parseHtmlMessage(user.getNickName())); // 昵称
						// 如果用户有签名，则显示，否则显示默认签名
						if (user.getSigning() == null
								|| "".equals(user.getSigning())) {
							map.put("tvSigning", "签名：TA什么也没写~~"); // 签名
						} else {
							map.put("tvSigning", mParser
									.parseHtmlMessage("签名：" + user.getSigning()));
						}
						map.put("userId", user.getUserId()); // 用户ID

						String distance = user.getDistanceStr();
						if (distance != null && !"".equals(distance)) {
							map.put("distance", "(" + distance + ")");
						} else {
							map.put("distance", "");
						}

						// Sex is compared as a string, so only 0 gets the male icon; every other
						// value, including unexpected ones, gets the female icon.
						if ("0".equals(user.getSex() + "")) {
							map.put("sex", R.drawable.male);
						} else {
							map.put("sex", R.drawable.female);
						}
						// 如果用户是VIP，则显示vip图标，否则不显示任何VIP图标
						if (user.getVip() > 0) {
							map.put("vip", user.getVip() + vipValue); // vip
						} else {
							map.put("vip", "gone"); // vip
						}

						// 不能把自己设为邀请者
						if (user.getUserId() == LhbApplication.getInstance()
								.getUserId()) {
							// For the signed-in user's own row, a visibility marker is stored
							// instead of a click listener.
							map.put("inviter", "[visibility:]gone");
						} else {
							map.put("inviter", new onItemClickFocus(map));
						}
						map.put("text", "设为邀请");

						if (user.isOnline()) {
							map.put("online", R.drawable.online);
						} else {
							map.put("online", "gone");
						}

						mData.add(map);
					}

				}
				// The footer is rebuilt on every render, reflecting whether the last request
				// returned users.
				initNextPageView(isRemain ? NEXT_PAGE : LAST_PAGE);

				
				// The adapter is built once and pairs the key array with the id array by index.
				// Both "inviter" and "text" map to tv_focus: one supplies the click listener, the
				// other the label. Later renders only call notifyDataSetChanged on the same mData.
				if (adapter == null) {
					adapter = new CommonAdapter(mContext, mData,
							R.layout.simple_friend_activity_item, new String[] {
									"inviter", "text", "content",
									"ivFriendImg", "tvFriendName", "distance",
									"tvSigning", "sex", "vip", "online",
									"time", "ivMore", "targetOnClick"

							},

							new int[] { R.id.tv_focus, R.id.tv_focus,
									R.id.tv_dynamic, R.id.iv_radio,
									R.id.tv_nickName, R.id.tv_distance,
									R.id.tv_singing, R.id.iv_sex, R.id.iv_vip,
									R.id.iv_online, R.id.tv_time, R.id.iv_more,
									R.id.rl_b },

							R.layout.simple_friend_activity_item);



					((ListView) listView).setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				
				((ListView) listView).setOnItemClickListener(onItemClickListener);

				loadDataProgressBar.setVisibility(View.GONE);

				// When there are no rows, the no-data view replaces the list; otherwise the list
				// is shown again.
				if (mData != null && mData.size() == 0) {
					tvNoData.setVisibility(View.VISIBLE);
					((ListView) listView).setVisibility(View.GONE);
				} else {
					tvNoData.setVisibility(View.GONE);
					((ListView) listView).setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// A failed render still hides the loading bar, so the spinner is not left running.
				loadDataProgressBar.setVisibility(View.GONE);
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * 添加下一页的TextView内容
	 * 
	 * @param strDesc
	 *            当前TextView要显示的内容
	 */
	private void initNextPageView(String strDesc) {
		// The footer is inflated once and removed before being re-added, so the list never carries
		// two footers and item positions stay stable. The click listener is attached only for
		// NEXT_PAGE; once attached it stays on the view for later texts.
		try {
			// 如果再添加一个footer，在onItemClickListener中的posion就会发生变化。所以再点击时就更显示不了来。
			// 处理方法，再添加一个footer前，先删除另一个footer
			if (this.nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(
						R.layout.nextpage_item, null);
			} else {
				((ListView) listView).removeFooterView(nextPageView);
			}

			TextView desc = (TextView) nextPageView
					.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);

			// 添加新的footer
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The isRemain check happens at tap time. If it is true, the footer shows
						// the loading text, the page advances and a new fetch starts; otherwise
						// the footer switches to LAST_PAGE.
						if (isRemain) {
							TextView desc = (TextView) nextPageView
									.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);
							page++;
							getAndShowVisitor();
						} else {
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}

			((ListView) listView).addFooterView(nextPageView);
		} catch (Exception e) {
		}
	}

	/**
	 * Posted from worker threads, so that the footer is changed only on the main thread.
	 */
	Runnable NextPageView_Last = new Runnable() {
		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	/**
	 * 按输入的昵称分页搜索用户
	 */
	private ArrayList<User> searchUsers(int page, int pageSize) {
		// Runs on a worker thread and reads the search text directly from the EditText. A null or
		// empty result sets isRemain to false and queues the last-page footer. An LhbException
		// shows its description, an IOException shows a network message, and other exceptions are
		// only logged; every error path returns null.
		try {
			ArrayList<User> list = new ArrayList<User>();
			int userId = LhbApplication.getInstance().getUserId();
			list = LhbApplication
					.getInstance()
					.getUserApi()
					.queryUser(userId, et_content.getText().toString(), page, 20);

			if (list == null || list.size() == 0) {
				isRemain = false;
				mHandler.post(NextPageView_Last);
			} else {
				isRemain = true;
			}

			return list;
		} catch (LhbException e) {
			mHandler.post(new Runnable() {
				public void run() {
					ToastUtil.showMessage(InviterUserListActivity.this,
							e.getDesc());
				}
			});
		} catch (IOException e) {
			mHandler.post(new Runnable() {
				public void run() {
					ToastUtil.showMessage(InviterUserListActivity.this,
							"你的网络不给力，请稍后再试！");
				}
			});
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		return null;
	}

	/**
	 * Opens the profile of the tapped row's user. The userId stored as an Integer in the row map
	 * is passed as a string, and the zero transitions turn off the activity animation.
	 */
	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			// 点击头像查看用户详情
			
			try {
				HashMap<String, Object> map = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				int userId = (Integer) map.get("userId");

				Intent intent = new Intent();
				intent.setClass(InviterUserListActivity.this,
						PersonInfoActivity_new.class);
				intent.putExtra("userId", userId + "");
				intent.putExtra("isClickable", true);
				intent.putExtra("tabType", "friendTab");
				startActivity(intent);
				InviterUserListActivity.this.overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}
	};

	/**
	 * 清理列表项中的图片和Adapter，释放内存
	 */
	@Override
	public void onDestroy() {
		// Walks every row, recycling Bitmap avatars and clearing Drawable callbacks; the adapter
		// is released and set to null only when mData has rows. super.onDestroy runs last, even
		// after an exception.
		try {
			if (mData != null && mData.size() > 0) {
				for (int i = 0; i < mData.size(); i++) {
					if (mData.get(i).get("ivFriendImg") instanceof Bitmap) {
						Bitmap bm = ((Bitmap) mData.get(i).get(
								"ivFriendImg"));
						bm.recycle();
					} else if (mData.get(i).get("ivFriendImg") instanceof Drawable) {
						((Drawable) mData.get(i).get("ivFriendImg"))
								.setCallback(null);
					}
					/**
					 * 回收Bitmap内存
					 */

					try {
						if (mData.get(i).get("ivFriendImg") instanceof Bitmap) {
							Bitmap bm = ((Bitmap) mData.get(i).get(
									"ivFriendImg"));
							bm.recycle();
						} else if (mData.get(i).get("ivFriendImg") instanceof Drawable) {
							((Drawable) mData.get(i).get("ivFriendImg"))
									.setCallback(null);
						}
					} catch (Exception e) {

					}
				}

				if (adapter != null) {
					adapter.release();
					adapter = null;
				}
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	/**
	 * 加入黑名单
	 */
	class FriendsOnClick implements View.OnClickListener {
		/**
		 * Holds the row map, so that after the API call the same map object can be removed from
		 * mData.
		 */
		private HashMap<String, Object> map;

		public FriendsOnClick(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			// errorMsg is shared with showTip and is reset before each attempt. The dialog is
			// created lazily and reused.
			errorMsg = "";
			if (waitingDialog == null) {
				waitingDialog = new ProgressDialog(InviterUserListActivity.this);
			}
			waitingDialog.setMessage("正在执行...");
			waitingDialog.show();
			new Thread() {
				@Override
				public void run() {
					try {
						boolean f = LhbApplication
								.getInstance()
								.getUserApi()
								.setIntoBlackList(
										LhbApplication.getInstance()
												.getUserId(),
										(Integer) map.get("userId"), 1);
						// A false result changes nothing and shows no message; only true removes
						// the row on the main thread.
						if (f) {
							mHandler.post(new Runnable() {
								public void run() {
									try {
										mData.remove(map);
										if (mData != null && mData.size() == 0) {
											tvNoData.setVisibility(View.VISIBLE);
											((ListView) listView)
													.setVisibility(View.GONE);
										}
										ToastUtil.showMessage(
												InviterUserListActivity.this,
												"取消操作成功");
										adapter.notifyDataSetChanged();
									} catch (Exception e) {
										LogUtil.d(this.getClass().getName(),
												"", e);
									}
								}
							});
						}
					} catch (LhbException e) {
						errorMsg = e.getDesc();
						mHandler.post(showTip);
						return;
					} catch (IOException e) {
						errorMsg = "你的网络不给力，请稍后再试！";
						mHandler.post(showTip);
						return;
					} catch (Exception e) {
						errorMsg = "未知错误";
						mHandler.post(showTip);
						return;
					} finally {
						/**
						 * 关闭进度条
						 */
						mHandler.post(new Runnable() {
							public void run() {
								if (waitingDialog != null
										&& waitingDialog.isShowing()) {
									waitingDialog.dismiss();
								}
							}
						});
					}
				}
			}.start();
		}
	}

	/**
	 * Written by worker threads and read by showTip after it is posted to the main thread.
	 */
	private String errorMsg;
	/** 显示错误信息的runnable */
	public Runnable showTip = new Runnable() {
		@Override
		public void run() {
			ToastUtil.showMessage(InviterUserListActivity.this, errorMsg);
		}
	};

	

	/**
	 * 启动搜索用户的线程
	 */
	private void getAndShowVisitor() {
		// Each call starts a new thread that uses the page value current when it runs.
		GetVisitorThread gvt = new GetVisitorThread();
		gvt.start();
	}

	/**
	 * 获取电台最近到访用户
	 */
	class GetRadioVisitorThread extends Thread {
		@Override
		public void run() {
			// Assigns pageUsers directly from this worker thread. An empty result only switches
			// the footer and does not re-render; a non-empty result posts setAdapterRunnable.
			try {
				pageUsers = LhbApplication
						.getInstance()
						.getUserApi()
						.queryResentVisitor(
								LhbApplication.getInstance().getUserId(), page,
								pageSize, 2, radioId);

				if (pageUsers == null || pageUsers.size() == 0) {
					isRemain = false;
					mHandler.post(NextPageView_Last);
				} else {
					isRemain = true;
					mHandler.post(setAdapterRunnable);
				}
			} catch (IOException e) {
				LogUtil.d(this.getClass().getName(), "", e);
				// excep is set before the post, so showException reads the message for this
				// failure.
				excep = "网络不给力，请稍后再试";
				mHandler.post(showException);
			} catch (LhbException e) {
				LogUtil.d(this.getClass().getName(), "", e);
				excep = e.getDesc();
				mHandler.post(showException);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
				excep = "未知错误";
				mHandler.post(showException);
			}
		}
	}

	/**
	 * 显示异常信息的runnable
	 */
	private Runnable showException = new Runnable() {
		@Override
		public void run() {
			try {
				ToastUtil.showMessage(InviterUserListActivity.this, excep);

			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * The View argument is not used; mContext is null until onCreate has succeeded.
	 */
	public void goBack(View view) {
		if (mContext != null) {
			mContext.finish();
		}
	}

	/**
	 * 跳转到个人信息页面或电台页面
	 */
	class ToRadioOrPersonInfo implements View.OnClickListener {
		private HashMap<String, Object> map;

		public ToRadioOrPersonInfo(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				// targetType 1 opens the profile for targetId. targetType 2 opens the radio
				// player, unless LiveUtil.checkDJLiving returns true, in which case nothing is
				// started. Any other value, including -1, returns without acting.
				if ((Integer) map.get("targetType") == 1) {// 点击用户昵称 进入个人信息页面
					intent.putExtra("userId", "" + map.get("targetId"));
					intent.setClass(mContext, PersonInfoActivity_new.class);
				} else if ((Integer) map.get("targetType") == 2) {// 进入电台主页
					if (LiveUtil
							.checkDJLiving(mContext, 
									Integer.valueOf(map.get("targetId") + ""))) {
						return;
					}
					intent.putExtra("radioId", "" + map.get("targetId"));
					intent.setClass(mContext, LhbPlayerActivity.class);
				} else {
					return;
				}
				startActivity(intent);
				InviterUserListActivity.this.overridePendingTransition(0, 0);

			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}

	/**
	 * 跳转到聊天页面
	 */
	class onItemClickChart implements View.OnClickListener {
		private HashMap<String, Object> map;

		public onItemClickChart(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				// Every extra is built by string concatenation of the row map values. For example,
				// "sex" carries the drawable resource id as text, and "userImgUrl" carries either
				// the image path or the default avatar id.
				Intent intent = new Intent();
				intent.setClass(mContext, ChartingActivity.class);
				intent.putExtra("target", (Integer) map.get("userId") + "");
				intent.putExtra("source", LhbApplication.getInstance()
						.getUserId() + "");
				intent.putExtra("senderName", map.get("tvFriendName") + "");
				intent.putExtra("userImgUrl", map.get("ivFriendImg") + "");
				intent.putExtra("senderSigning", "");
				intent.putExtra("sex", map.get("sex") + "");
				startActivity(intent);
				InviterUserListActivity.this.overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}
	}

	/**
	 * 把该用户设为邀请者
	 */
	class onItemClickFocus implements View.OnClickListener {
		private HashMap<String, Object> map;

		public onItemClickFocus(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				// The dialog is created once and reused. Because the API call runs on a worker
				// thread, the click handler returns right away.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(mContext);
					progressDialog.setMessage("正在执行操作...");
				} 
				progressDialog.show();
				new Thread() {
					@Override
					public void run() {
						// The message is always sent from finally: what 1 with a success text, or
						// -1 with a failure text that includes the LhbException description when
						// there is one.
						Message msg = new Message();
						try {
							LhbApplication
									.getInstance()
									.getUserApi()
									.setInviterUser(
											LhbApplication.getInstance()
													.getUserId(),
											(Integer) map.get("userId"));
							msg.what = 1;
							msg.obj = "设置成功";
							msg.arg1 = mData.indexOf(map);
						} catch (LhbException e) {
							msg.what = -1;
							msg.obj = "设置失败：" + e.getDesc();
						} catch (Exception e) {
							msg.what = -1;
							msg.obj = "设置失败!";
						} finally {
							mHandler.sendMessage(msg);
						}
					}
				}.start();

			}
			catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}
	}

	/**
	 * One orange span instance, set on each action line's SpannableStringBuilder to color the
	 * bracketed type name.
	 */
	ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#FF7F00"));
	
}
