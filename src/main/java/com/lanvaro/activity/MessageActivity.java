/*
 * Shows a paged list of message conversations read from the local database, then fills in sender
 * details from a user lookup on a background thread. freshMessagView sets the page window and
 * starts a thread that loads one page through the database interface. It then posts
 * initDataRunnable, so showData runs on the main thread, turns each Message into a row map,
 * rebuilds the adapter and calls downLoadImage for the rows just added. downLoadImage queries the
 * senders named in the comma-joined userIds, updates the matching row maps in place and posts
 * refresh to redraw. The footer button loads the next page, a "refresh_message" broadcast reloads
 * from page 1, and long-press dialogs delete one sender's records or all records while keeping the
 * app-wide unread count in step.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.MyFixedListView;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.Message;
import com.lanvaro.model.User;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 信息
 * 
 */
public class MessageActivity extends BaseFragment {

	/**
	 * Root view inflated in onCreateView; onDestroyView passes it to unbindDrawables.
	 */
	public View view;
	private Context mContext;
	private ProgressBar progressbar;
	private MyFixedListView messageListView; // 信息列表
	private Handler mHandler; // 图片显示处理
	private Thread downlaodImgThread; // 头像下载线程
	private ShareDialogAdapter messageItemAdapter;
	/**
	 * Both default bitmaps are decoded from the same drawable. downLoadImage uses them as the
	 * portrait when no sender image can be loaded, and onDestroy recycles them.
	 */
	private Bitmap maleDefBm; // 男性默认头像
	private Bitmap femaleDefBm; // 女性默认头像
	private LinearLayout ll_noData;
	private MessageParser messagePareser;
	/**
	 * Row maps backing the adapter, one per loaded Message, appended page after page; the keys
	 * match the from-array given to ShareDialogAdapter in showData.
	 */
	private ArrayList<HashMap<String, Object>> messageItem;

	/**
	 * inputDf parses stored send times and outputDf reformats them; both are used only by
	 * convertTimeFormat.
	 */
	private SimpleDateFormat inputDf;
	private SimpleDateFormat outputDf;
	private Button btn_moreMsg;
	private View ll_maincontent;

	/**
	 * 1-based page number passed with pageSize to queryAllMessageRecordMessages.
	 */
	private int currentPage = 1;
	private int pageSize = 10;

	/**
	 * Comma-joined sender ids of the current page's non-type-16 messages; freshMessagView clears
	 * it, showData builds it and downLoadImage sends it in one query.
	 */
	private String userIds = "";
	/**
	 * startIndex and endIndex bound the half-open range of messageItem rows added by the latest
	 * page. For example, the first page of 10 rows gives 0 to 10, and the next gives 10 to 20.
	 */
	private int startIndex = 0;
	private int endIndex = 0;
	private View messsage_more_record;
	private List<Message> list = null; // 存放所有信息
	/**
	 * Copy of freshMessagView's argument, read later by showData to choose between the
	 * no-more-pages case and the no-data case.
	 */
	private boolean isNext=false; //是否向后翻页

	/**
	 * Posted by the loader thread so that showData, which touches views, runs on the handler's
	 * thread.
	 */
	Runnable initDataRunnable = new Runnable() {

		@Override
		public void run() {
			showData();
		}
	};

	private Runnable showListData = new Runnable() {

		@Override
		public void run() {
			progressbar.setVisibility(View.GONE);
			messageListView.setVisibility(View.VISIBLE);
			ll_noData.setVisibility(View.GONE);
		}
	};
	
	ForegroundColorSpan font_gray = new ForegroundColorSpan(0xFF888888); // 普通灰字
	/**
	 * Posted after each row map is updated in downLoadImage; any exception, such as a null adapter
	 * after release, is only logged.
	 */
	Runnable refresh = new Runnable() {
		public void run() {
			try {
				messageItemAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Empty state: hides the spinner, list and "load more" footer, and shows the no-data layout.
	 */
	private Runnable showNoData = new Runnable() {

		@Override
		public void run() {
			try {
				progressbar.setVisibility(View.GONE);
				if (messsage_more_record != null
						&& messageListView.getFooterViewsCount() > 0) {
					messageListView.removeFooterView(messsage_more_record);
				}
				messageListView.setVisibility(View.GONE);
				ll_noData.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * On "refresh_message", replaces list and messageItem with empty lists only if they already
	 * exist, then reloads from page 1; freshMessagView(false) also resets the row window and
	 * re-adds the footer.
	 */
	private BroadcastReceiver bcReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); // 广播Action
			 if ("refresh_message".equalsIgnoreCase(action)) {//刷新信息列表
				 if (list != null) {
						list = new ArrayList<Message>();
					}
					if (messageItem != null) {
						messageItem = new ArrayList<HashMap<String, Object>>();
					}
					currentPage = 1;
					freshMessagView(false);
			}
		}
	};

	/**
	 * Stores the host activity as mContext, which later serves for inflating the footer, building
	 * dialogs, sending broadcasts and registering the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = getActivity();
		super.onCreate(savedInstanceState, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.message_activity, container, false);

		messageListView = (MyFixedListView) view.findViewById(R.id.lvInfoListView);
		progressbar = (ProgressBar) view.findViewById(R.id.loadDataProgressBar);

		// 加载更多
		getFooterListView();
		// getFooterListView must run first, because it creates messsage_more_record before the
		// footer is attached.
		messageListView.addFooterView(messsage_more_record);

		ll_noData = (LinearLayout) view.findViewById(R.id.ll_noData);
		ll_maincontent = view.findViewById(R.id.ll_maincontent);

		ll_maincontent.getLayoutParams().height = ActivityUtil
				.getContentHeight(getActivity());

		// A decode OutOfMemoryError is logged, so the view still builds and the default bitmap
		// stays null.
		try {
			maleDefBm = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_avatar_sml);
		} catch (OutOfMemoryError e) {
			System.gc();
			LogUtil.e(getClass().getName(), "", e);
		}
		try {
			femaleDefBm = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_avatar_sml);
		} catch (OutOfMemoryError e) {
			System.gc();
			LogUtil.e(getClass().getName(), "", e);
		}
		
		// Clearing these makes freshMessagView create a new row list. mHandler must exist before
		// the loader thread posts to it.
		messageItem = null;
		messageItemAdapter = null;
		mHandler = new Handler();
		freshMessagView(false);
		// The formatters are created after the loader starts, yet showData can only run once this
		// method returns, because its post waits in the main thread's queue.
		inputDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		outputDf = new SimpleDateFormat("MM-dd HH:mm");

		// Registered here and unregistered in onDestroy.
		IntentFilter f = new IntentFilter();
		f.addAction("refresh_message");
		mContext.registerReceiver(bcReceiver, f);
		return view;
	}

	/**
	 * Registers the host activity with ScreenManager each time the fragment resumes; failures are
	 * logged.
	 */
	public void onResume() {
		try {
			super.onResume();
			// 获得Activity管理器对象，使用管理器对象的相关方法管理该Activity
			ScreenManager.getScreenManager().setCurrentActivity(getActivity());
			// 添加到集合中
			ScreenManager.getActivities().add(getActivity());
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	
	/**
	 * Releases the adapter and the view's drawables before the base class tears down the view.
	 */
	public void onDestroyView() {
		LhbApplication.getInstance().unbindDrawables(view);// 释放背景
		try {

			if (messageItemAdapter != null) {
				messageItemAdapter.release();
				messageItemAdapter = null;
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		super.onDestroyView();
	}

	/**
	 * Inflates the "load more" footer without a parent; its button asks freshMessagView for the
	 * next page.
	 */
	public void getFooterListView() {
		messsage_more_record = LayoutInflater.from(mContext).inflate(
				R.layout.message_more_records, null);
		btn_moreMsg = (Button) messsage_more_record
				.findViewById(R.id.btn_viewHistory);
		btn_moreMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				freshMessagView(true);
			}
		});
	}

	/**
	 * With isNext true, the new rows start where the last page ended and the page number advances;
	 * with false, the window resets to 0 and the footer is re-added if it was removed. The
	 * database query runs on a new thread, which posts initDataRunnable on success and showNoData
	 * on failure.
	 */
	private void freshMessagView(final boolean isNext) {
		try {
			if (isNext) {
				startIndex = endIndex;
				currentPage++;
			} else {
				if (messageListView != null
						&& messageListView.getFooterViewsCount() == 0) {
					messageListView.addFooterView(messsage_more_record);
				}
				startIndex = 0;
				endIndex = 0;
			}
			this.isNext=isNext;
			// Cleared so that downLoadImage queries only the senders of the page being loaded.
			userIds = "";
			if (messagePareser == null) {
				messagePareser = MessageParser.getInstance(mContext);
			}
			if (messageItem == null) {
				messageItem = new ArrayList<HashMap<String, Object>>();
			}
			if (list != null) {
				list = new ArrayList<Message>();
			}
			new Thread() {
				public void run() {
					try {

						if (mHandler == null)
							mHandler = new Handler();
						// The query result replaces list; showData reads it after the post
						// arrives.
						list=new ArrayList<Message>();
						list = LhbApplication.getInstance()
								.getDatabaseInterface()
								.queryAllMessageRecordMessages(pageSize,
										currentPage);

						mHandler.post(initDataRunnable);
					} catch (Exception e) {
						try {
							mHandler.post(showNoData);
						} catch (Exception e1) {
						}
						LogUtil.d(getClass().getName(), "", e);
					}
				}
			}.start();
		} catch (Exception e) {
			mHandler.post(showNoData);
			LogUtil.e(getClass().getName(), "", e);
		}
	}


	/**
	 * Turns each loaded Message into a row map appended to messageItem, counting the new rows in
	 * endIndex. It then rebuilds the adapter over all rows and starts downLoadImage for the new
	 * range. If the page is empty, it shows either the last-page notice or the no-data view.
	 */
	public void showData() {
		try {

			if (list != null && list.size() > 0) {
				HashMap<String, Object> map = null;
				for (Message message : list) {
					map = new HashMap<String, Object>();
					map.put("tvSenderId", message.getSender()); // 发信人Id
					map.put("tvSenderName",messagePareser.parseHtmlMessage(message.getSenderNick())); // 发信人姓名
					try {
						map.put("tvSenderInfo",messagePareser.parseHtmlMessage(message.getContent())); // 内容
					} catch (Exception e) {
						map.put("tvSenderInfo", message.getContent()); // 内容
						LogUtil.d(getClass().getName(), "", e);
					}
					map.put("tvSendTime", convertTimeFormat(message.getSendTime())); // 时间
					// Type-16 rows take their portrait from the message itself and hide the gender
					// icon, and their senders are not added to userIds, so downLoadImage never
					// updates them.
					if (message.getMsgType() == 16) {
						map.put("ivSenderGender", "gone");//默认不显示
						map.put("ivSenderPortrait", message.getSenderHeadPortrait());
					} else { 
						// Builds the id list, for example senders 7 then 9 give "7,9".
						if (userIds.length() == 0) {
							userIds = message.getSender() + "";
						} else {
							userIds += "," + message.getSender();
						}
						// A senderSex of "0" picks the male icon and any other value the female
						// one; both use the same default avatar until downLoadImage replaces it.
						if ("0".equalsIgnoreCase(message.getSenderSex())) {// 男
							map.put("ivSenderGender", R.drawable.male);
							map.put("ivSenderPortrait", R.drawable.default_avatar_sml);
						} else {// 女
							map.put("ivSenderGender",R.drawable.female);
							map.put("ivSenderPortrait",R.drawable.default_avatar_sml);
						}
						
					}
					map.put("headPortrait",message.getSenderHeadPortrait());
					// Stores a positive count as an Integer and otherwise a hide marker string;
					// removeMessageOfUser relies on this split when it checks instanceof Integer.
					if (message.getUnReadNum() > 0) {
						map.put("tvUnreadMsgNum", message.getUnReadNum()); // 未读信息
					} else {
						map.put("tvUnreadMsgNum", "[visibility:]gone");// 隐藏
					}

					map.put("senderSex", message.getSenderSex() + "");
					map.put("ivNetworkStatus", "gone");
					map.put("vipFlag", "gone");
					// The Message kept here is read by the click listener and by
					// removeMessageOfUser.
					map.put("object", message);// 发信人文本信息map里面添加了一个"object",在长按删除用户信息记录时要用到
					map.put("propImg", "gone");
					// Counts the rows this page added, which sets the end of the range passed to
					// downLoadImage.
					endIndex++;
					messageItem.add(map);
				}
				if (messageListView != null && messageListView.getFooterViewsCount() == 0) {
					messageListView.addFooterView(messsage_more_record);
				}
				mHandler.post(showListData);
			} else if (isNext) {
				//当向后翻页，如果后面无数据，则当前页还是当前页
				if (currentPage > 1) {
					// For example, a click from page 2 moves to page 3; if page 3 comes back
					// empty, this returns to 2, so the next click asks for page 3 again.
					currentPage--;
				}
				Toast t = Toast.makeText(mContext, "已经到了最后一页了", Toast.LENGTH_SHORT);
				t.setGravity(Gravity.BOTTOM, 10, 10);
				t.show();
				try {
					messageListView.removeFooterView(messsage_more_record);
				} catch (Exception e) { 
					LogUtil.d(getClass().getName(), "", e);
				} 
				mHandler.post(showListData);
			} else {
				// An empty first load, or any load where isNext is false, shows the empty state.
				mHandler.post(showNoData);
			}
			// A new adapter is built over the whole messageItem on every load, and keys and view
			// ids pair by position; for example "vipFlag" feeds iv_vflag and "propImg" feeds
			// iv_car.
			messageItemAdapter = new ShareDialogAdapter(mContext, messageItem,R.layout.message_activity_item, new String[] {
							"tvSenderName", "tvSendTime", "tvSenderInfo",
							"ivSenderPortrait", "ivNetworkStatus",
							"ivSenderGender", "tvUnreadMsgNum","vipFlag","propImg" }, new int[] {
							R.id.tvSenderName, R.id.tvSendTime,R.id.tvSenderInfo, R.id.ivSenderPortrait,
							R.id.ivNetworkStatus, R.id.ivSenderGender,R.id.tvUnreadMsgNum,R.id.iv_vflag ,R.id.iv_car}, R.layout.message_activity_item);
			messageListView.setAdapter(messageItemAdapter);
			messageListView.setOnItemClickListener(onItemClickListener);
			messageListView.setOnItemLongClickListener(onItemLongClickListener);// 信息长按删除
			// Only rows added by this page are passed on to be enriched.
			downLoadImage(startIndex, endIndex);
		} catch (Exception e) {
			// Any failure while building rows is shown to the user as a toast with the exception
			// message.
			mHandler.post(new Runnable() {
				public void run() {
					ToastUtil.showMessage(mContext, e.getMessage());
				}
			});
		}
	}

	/**
	 * 下载头像
	 */
	public void downLoadImage(final int startIndex, final int endIndex) {
		// Runs one user query for all ids in userIds, then for each returned user finds the first
		// row in the given range with that sender id. It fills that row with nickname, portrait,
		// gender, online state, VIP and equipment values and posts refresh.
		downlaodImgThread = new Thread() {
			public void run() {
				try {
					// Nothing to do when the page added no rows or when every row was type 16,
					// which leaves userIds empty.
					if (startIndex >= messageItem.size()
							|| userIds.length() == 0) {
						return;
					}
					ArrayList<User> userInfo = LhbApplication.getInstance()
							.getUserApi().queryUsersByUserIds(userIds);
					// 匹配id并修改加加载数据
					if (userInfo != null) {
						// The inner loop breaks after the first matching row, so only one row per
						// returned user is updated.
						for (User u : userInfo) {
							for (int i = startIndex; i < endIndex; i++) {
								try {
									// 获取messageItem对应的数据
									HashMap<String, Object> itemMap = messageItem.get(i);
									if (itemMap == null)
										break;
									if (u.getUserId() == (Integer) itemMap.get("tvSenderId")) {
										// A user id of -1 gets the app icon, the male icon and the
										// online marker, and none of the other fields.
										if (u.getUserId() == -1) {
											itemMap.put("ivSenderPortrait",R.drawable.icon);
											itemMap.put("ivSenderGender",R.drawable.male);
											itemMap.put("ivNetworkStatus",
													"visible");
											mHandler.post(refresh);
											break;
										}

										// The nickname is shown with the formatted distance in
										// parentheses appended.
										String distance = "("
												+ LhbApplication.getInstance().formatdDistance(
														u.getDistance(), false)+ ")";
										CharSequence nickName = messagePareser.parseHtmlMessage(u.getNickName()+ distance);
										// 昵称
										itemMap.put("tvSenderName",
												nickName);
										Bitmap bmp = null;
										String url = u.getImage();
										// Tries the locally cached image first. If it is missing
										// or fails to decode, the file is deleted and downloaded
										// again, and if that download fails the bitmap is read
										// straight from the network.
										if (url != null && !"null".equals(url)
												&& url.length() > 0) {
											String fileName = ImageUtil
													.getLocalImagePath(url);
											File file = new File(fileName);
											if (file.exists()) {
												bmp = FileUtil
														.getLocalAlbumImg(
																fileName, 0);
											}
											if (bmp == null) {
												if (file.exists()) {
													file.delete();
												}
												boolean result= ImageUtil.downloadFile(url);
												if (result) {
													bmp = FileUtil.getLocalAlbumImg(ImageUtil
															.getLocalImagePath(url),0);
												}else{
													bmp=FileUtil.getNetAlbumImg(url, 0);
												}
											}
										}

										if (bmp != null) {
											itemMap.put("ivSenderPortrait", bmp);
										} else {
											// When no image could be loaded, sex "0" falls back to
											// the male default bitmap and any other value to the
											// female one.
											if ((u.getSex()+"").equalsIgnoreCase("0")) {
												bmp = maleDefBm;
											} else {
												bmp = femaleDefBm;
											}
											itemMap.put("ivSenderPortrait", bmp);
										}
										if ((u.getSex()+"").equalsIgnoreCase("0")) {// 男
											itemMap.put("ivSenderGender",R.drawable.male);
										} else {// 女
											itemMap.put("ivSenderGender",R.drawable.female);
										}
										if (u.isOnline()) {
											itemMap.put("ivNetworkStatus","visible");
										} else {
											itemMap.put("ivNetworkStatus","gone");
										}
										itemMap.put("senderSex", u.getSex()+ "");
										int vipValue = u.getVip();
										// VIP等级1~5对应连续排列的图标资源
										if (vipValue > 0 && vipValue < 6) {
											// For example, a VIP value of 3 stores R.drawable.vip1
											// + 2; values outside 1 to 5 hide the flag.
											itemMap.put("vipFlag", R.drawable.vip1 + vipValue - 1);
										} else {
											itemMap.put("vipFlag", "gone");
										}
										// Only replaced when an equipment URL is present;
										// otherwise the "gone" value set in showData stays.
										if (u.getEquipmentUrl() != null
												&& u.getEquipmentUrl().length() > 0) {
											itemMap.put("propImg", u.getEquipmentUrl());
										}
										mHandler.post(refresh);
										break;
									}
								} catch (Exception e) {
									// A failure on one row is logged and the scan moves on to the
									// next row.
									LogUtil.e(getClass().getName(), "", e);
								}catch (OutOfMemoryError e) {
									LogUtil.e(getClass().getName(), "", e);
								}
							}
						}
					}
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
				}catch (OutOfMemoryError e) {
					LogUtil.e(getClass().getName(), "", e);
				}
			}
		};
		downlaodImgThread.start();
	}

	/**
	 * Reformats "yyyy-MM-dd HH:mm:ss" into "MM-dd HH:mm", dropping the year and seconds;
	 * unparsable input yields an empty string.
	 */
	private String convertTimeFormat(String inputDataFormat) {
		String outputDataFormat = "";
		Date date;
		try {
			date = inputDf.parse(inputDataFormat);
			outputDataFormat = outputDf.format(date);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

		return outputDataFormat;
	}
	
	/**
	 * Opens ChartingActivity for the tapped row and passes every id as a string. The source is the
	 * current user, while senderId and target are both the sender. A msgType of 16 is passed
	 * through and any other type is sent as "0", and groupName reuses the sender nickname.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

			try {
				HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
				int senderId = (Integer) map.get("tvSenderId");
				String senderName = ((Message) map.get("object")).getSenderNick();
				int groupId = ((Message) map.get("object")).getFamilyId();
				int msgType = ((Message) map.get("object")).getMsgType();
				String headPortrait = (String) map.get("headPortrait");
				Intent intent = new Intent();
				intent.setClass(mContext, ChartingActivity.class);
				intent.putExtra("source",
						LhbApplication.getInstance().getUserId()+ "");
				intent.putExtra("senderName", senderName);
				intent.putExtra("senderId", senderId + "");
				intent.putExtra("target", senderId + "");
				intent.putExtra("userImgUrl", headPortrait);
				intent.putExtra("sex", (String) map.get("senderSex"));
				intent.putExtra("groupId", groupId + "");
				if (msgType == 16) {
					intent.putExtra("msgType", msgType + "");
				} else {
					intent.putExtra("msgType", "0");
				}
				intent.putExtra("groupName", senderName);
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Returning true consumes the long press, so the dialog opens without the item click also
	 * starting a chat. Choice 0 deletes this row's sender records and choice 1 clears everything.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(final AdapterView<?> adapterView, View view,
				final int position, long arg3) {
			 String[] operator = { "删除与此用户聊天记录", "删除所有的聊天记录" };

			 new AlertDialog.Builder(mContext)
			 .setTitle("请选择操作")
			 .setItems(operator, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
			 switch (which) {
			 case 0:
				try {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
					if (map != null)
						removeMessageOfUser(map);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				break;
			 case 1:
				onClickClear();
				break;
			 default:
				break;
			 }
			 }
			 }).show();
			return true;
		}
	};

	/**
	 * Asks for confirmation, then takes this row's unread count off the app-wide total and deletes
	 * the sender's records of this message type. It removes the row, refreshes the list and
	 * broadcasts "refresh_message_count" and "refresh_action_count".
	 */
	public void removeMessageOfUser(final HashMap<String, Object> map) {
		String nickName = ((Message) map.get("object")).getSenderNick();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("操作提示").setMessage("是否确认删除与\"" + nickName+ "\"的聊天记录？");
		builder.setIcon(android.R.drawable.ic_dialog_info); // 设置图标
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					int userId = (Integer) map.get("tvSenderId");
					int msgType = ((Message) map.get("object")).getMsgType();
					// The count is an Integer only when it was positive. The total is clamped at
					// zero, so a total of 5 with 3 unread leaves 2, while a total of 5 with 8
					// unread leaves 0.
					if (map.get("tvUnreadMsgNum") instanceof Integer) {
						int removeUnReadMsg = (Integer) map.get("tvUnreadMsgNum");// 当前用户未读消息
						int UnReadMsgCount = LhbApplication.getInstance().getUnReadMessageCount();// 总未读信息条数
						int left = UnReadMsgCount - removeUnReadMsg;// 剩余未读信息
						if (left >= 0) {
							LhbApplication.getInstance().setUnReadMessageCount(UnReadMsgCount - removeUnReadMsg);
						} else {
							LhbApplication.getInstance().setUnReadMessageCount(0);
						}

					}
					LhbApplication.getInstance().getDatabaseInterface().deleteYouLinMessageByUserId(userId, msgType);

					mContext.sendBroadcast(new Intent("refresh_message_count"));
					if (messageItem != null) {
						messageItem.remove(map);
						if (messageItem.size() == 0) {
							// With no rows left, the "load more" footer is removed.
							messageListView.removeFooterView(messsage_more_record);
						}
						messageItemAdapter.notifyDataSetChanged();
						mContext.sendBroadcast(new Intent("refresh_action_count"));
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * After confirmation, clears all stored messages. If rows exist, it also empties the list,
	 * removes the footer, zeroes the unread total and broadcasts "refresh_message_count".
	 */
	public void onClickClear() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("删除提示");
		builder.setMessage("确定清空所有聊天信息？");
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					LhbApplication.getInstance().getDatabaseInterface().clearAllYouLinMessage();
					if (messageItem != null) {
						messageItem.clear();
						messageListView.removeFooterView(messsage_more_record);
						messageItemAdapter.notifyDataSetChanged();
						LhbApplication.getInstance().setUnReadMessageCount(0);
						mContext.sendBroadcast(new Intent("refresh_message_count"));
					}
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	/**
	 * Clears the parser and recycles any Bitmap held in a row's portrait or gender slot; resource
	 * ids stored as Integer are skipped. It then recycles both default bitmaps and unregisters the
	 * receiver, and any exception is logged before the base class runs.
	 */
	@Override
	public void onDestroy() {
		try {
			if (messagePareser != null) {
				messagePareser.clear();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		try {
			if (messageItem != null) {
				for (int i = 0; i < messageItem.size(); i++) {
					Object o = messageItem.get(i).get("ivSenderPortrait");
					if (o instanceof Bitmap) {
						((Bitmap) o).recycle();
					} else if (o instanceof Drawable) {
						((Drawable) o).setCallback(null);
					}
					o = messageItem.get(i).get("ivSenderGender");
					if (o instanceof Bitmap) {
						((Bitmap) o).recycle();
					} else if (o instanceof Drawable) {
						((Drawable) o).setCallback(null);
					}
				}
			}
			if (downlaodImgThread != null) {
				if (downlaodImgThread.isAlive()) {
					downlaodImgThread = null;
				}
			}
			messsage_more_record = null;

			if (maleDefBm != null) {
				maleDefBm.recycle();
			}
			if (femaleDefBm != null) {
				femaleDefBm.recycle();
			}
			if (messageItemAdapter != null) {
				messageItemAdapter = null;
			}
			mContext.unregisterReceiver(bcReceiver);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

}
