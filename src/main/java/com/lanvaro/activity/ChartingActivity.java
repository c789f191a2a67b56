/*
 * Runs a one-to-one or group chat screen: onCreate reads the peer or group ids from string extras,
 * marks that conversation read in the local database, loads the newest page of stored records into
 * a pull-to-refresh list and registers a receiver for "add_message" broadcasts. Sending flows
 * sendMessage → handleSendingMessage (HTTP GET) → handleMessageAfterSended, which hands a display
 * row to mHandler and logs the message locally; resumeWidgetsAvailable unlocks sending once the
 * server replies or the request fails. Every list row is a HashMap with keys such as tvSenderName,
 * tvSenderInfo and headPic, kept in messageItem and shown by MessageRecordAdapter; loadData
 * prepends rows while addReceivedMessage and mHandler append them. An emoji grid inserts image
 * spans into the edit box and swaps places with the soft keyboard.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.component.EmotionGridAdapter;
import com.lanvaro.component.MessageRecordAdapter;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.User;
import com.lanvaro.util.AsyncHttpRequest;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ShareUtil;
import com.lanvaro.util.StringEscapeUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ChartingActivity extends BaseFragmentActivity {
	private EditText editText = null;// 文本编辑框
	private Button sendButton = null;// 发送按钮
	/**
	 * Built in onCreate from the target and senderName extras; passed as the peer to the database
	 * record queries in loadData, and its sex fills in rows whose stored sex is missing.
	 */
	private User mSender; // 要发送聊天的用户
	private ListView listView;
	/**
	 * 1-based page index passed to the record queries; nextLoad increments it before loading older
	 * records, and loadData's catch steps it back while it is above 1.
	 */
	private int currentPage = 1;// 设置聊天记录当前页
	private int source;// 信息来源
	private int target;// 信息发送给谁（userId）
	private int senderId;
	private String senderName;// 信息发送给谁（用户名）
	private String userImgUrl;
	private String userSignature;
	private PullToRefreshListView messageRecordsListView;
	private MessageRecordAdapter messageItemAdapter;
	private TextView nickName;// 昵称
	private ImageButton ib_face;
	ArrayList<Integer> resIDs = new ArrayList<Integer>();
	/**
	 * Set by lockSendMessageWidgets and cleared by resumeWidgetsAvailable; while true, sendMessage
	 * only shows a "sending" toast, so a second tap doesn't start another request.
	 */
	private boolean isSendingMessage = false;// 是否正在发送消息中
	/**
	 * Formats the display time of rows built after a successful send, using the same MM-dd HH:mm
	 * pattern as outputDf.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private int pageSize = 10;// 默认聊天的数据10
	/**
	 * Registered in onCreate for add_message and refresh_message and unregistered in onDestroy;
	 * only add_message with a non-null serializable "msg" extra reaches addReceivedMessage, which
	 * then filters out messages for other conversations.
	 */
	BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase("add_message")) {
					com.lanvaro.model.Message msg = (com.lanvaro.model.Message) intent.getSerializableExtra("msg");
					if (msg != null) {
						addReceivedMessage(msg);
					}
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	private int msgType;
	private int groupId;
	private GridView emotion_view;
	private EmotionGridAdapter adapter;
	private InputMethodManager imm;
	private Context mContext;
	private ArrayList<HashMap<String, Object>> messageItem;
	/**
	 * Toggles between the emoji grid and the soft keyboard: an open grid is hidden and the
	 * keyboard requested; otherwise the keyboard is hidden first and the grid shown, with the face
	 * button icon switched to match.
	 */
	private View.OnClickListener emotion_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (emotion_view.getVisibility() == View.VISIBLE) {
				// This runnable runs 20 ms later, after the grid below has already been set GONE,
				// so focus and the keyboard come after the layout change.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						editText.requestFocus();
						imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
					}
				}, 20);
				mHandler.postDelayed(new Runnable() {
					public void run() {
					}
				}, 500);
				emotion_view.setVisibility(View.GONE);
				ib_face.setImageResource(R.drawable.btn_insert_face);
			} else {
				// Hiding the keyboard before showing the grid keeps both from occupying the screen
				// together.
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				emotion_view.setVisibility(View.VISIBLE);
				ib_face.setImageResource(R.drawable.btn_insert_keyboard);
				mHandler.postDelayed(new Runnable() {
					public void run() {
					}
				}, 100);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.charting_activity);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		// Emoji cell size in pixels from dimension resources, handed to EmotionGridAdapter further
		// down.
		faceWidth = (int) getResources().getDimension(R.dimen.ringmessage_face_width);
		faceHeight = (int) getResources().getDimension(R.dimen.ringmessage_face_height);
		messageParser = MessageParser.getInstance(this);
		messageRecordsListView = (PullToRefreshListView) findViewById(R.id.messageRecords);
		listView = messageRecordsListView.getRefreshableView();
		// ALWAYS_SCROLL keeps the list pinned to the bottom as rows are appended; loadData turns
		// it off briefly while prepending older pages.
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		editText = (EditText) findViewById(R.id.et_comment);
		emotion_view = (GridView) findViewById(R.id.emotion_view);
		mContext = this;
		nickName = (TextView) findViewById(R.id.tv_nickname);
		ib_face = (ImageButton) findViewById(R.id.ib_face);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		Intent intent = getIntent();
		if (intent != null) {
			// Extras arrive as strings; an unparseable source becomes -100, and sendMessage sends
			// only when source >= 0. An absent extra leaves the field at 0.
			try {
				if (intent.hasExtra("source"))
					source = Integer.parseInt(intent.getStringExtra("source"));
			} catch (Exception e) {
				source = -100;
			}
			// target and senderId are parsed from the same extra; both become -100 on failure,
			// which userInfoView rejects as a negative target.
			try {
				if (intent.hasExtra("target")){
					target = Integer.parseInt(intent.getStringExtra("target"));
					senderId = Integer.parseInt(intent.getStringExtra("target"));
				}
			} catch (Exception e) {
				target = -100;
				senderId = -100;
			}
			// An unparseable groupId or msgType falls back to 0, the same as an absent extra.
			try {
				if (intent.hasExtra("groupId"))
					groupId = Integer.parseInt(intent.getStringExtra("groupId"));
			} catch (Exception e) {
				groupId = 0;
			}
			try {
				if (intent.hasExtra("msgType")) {
					msgType = Integer.parseInt(intent.getStringExtra("msgType"));
				}
			} catch (Exception e) {
				msgType = 0;
			}
			// Missing names become empty strings, whereas a missing userImgUrl becomes the text
			// "null" through string concatenation.
			groupName = intent.getStringExtra("groupName") == null ? "" : intent.getStringExtra("groupName");
			senderName = intent.getStringExtra("senderName") == null ? "" : intent.getStringExtra("senderName");
			userImgUrl = intent.getStringExtra("userImgUrl") + "";
			if (intent.hasExtra("senderSigning")) {
				userSignature = intent.getStringExtra("senderSigning");
			}
		}

		mSender = new User();
		mSender.setUserId(target);
		mSender.setUserName(senderName);
		mSender.setNickName(senderName);
		mSender.setImage(userImgUrl);
		// Records the open conversation on the application object: msgType 16 stores groupId, any
		// other type stores the peer id; onKeyDown resets the id to 0 when leaving by Back.
		LhbApplication.getInstance().setChartingType(msgType);
		if (msgType == 16) {
			LhbApplication.getInstance().setChartingUserId(groupId);
			nickName.setText(messageParser.parseHtmlMessage(groupName));
		} else {
			LhbApplication.getInstance().setChartingUserId(senderId);
			nickName.setText(messageParser.parseHtmlMessage(senderName));
		}
		messageItem = new ArrayList<HashMap<String, Object>>();
		// 设置已读
		try {
			int counts = LhbApplication.getInstance().getDatabaseInterface().updateUnReadMessageByUser(target,msgType);
			if (counts > 0) {
				int old = LhbApplication.getInstance().getUnReadMessageCount();
				if (old > 0) {
					int news = old - counts;
					if (news < 0) {
						news = 0;
					}
					LhbApplication.getInstance().setUnReadMessageCount(news);
				}
				LhbApplication.getInstance().getDatabaseInterface().setUnReadMessageCountByUser(target);
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		// Initial load of page 1; with isNext false it skips refresh completion and creates the
		// adapter when records exist.
		loadData(false);
		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});
		// refresh_message is registered too, though onReceive acts only on add_message; onKeyDown
		// broadcasts refresh_message when leaving.
		IntentFilter f = new IntentFilter("add_message");
		f.addAction("refresh_message");
		registerReceiver(bcReceiver, f);
		// Adds the activity to ScreenManager's list once; it is removed in onDestroy and on Back.
		if (!ScreenManager.getActivities().contains(this))
			ScreenManager.getActivities().add(this);

		try {
			adapter = new EmotionGridAdapter(this, LhbConstant.EMOTION_RES, faceWidth, faceHeight);
			emotion_view.setAdapter(adapter);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		ib_face.setOnClickListener(emotion_listener);
		emotion_view.setOnItemClickListener(itemclicklistener);
		editText.setOnClickListener(editor_listener);
		// Pulling the list loads the next older page through nextLoad.
		messageRecordsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				nextLoad();

			}
		});
	}

	/**
	 * Checks run in order: a send already in flight, trimmed text over 300 characters, empty text,
	 * and for msgType 16 a groupId different from the current user's family id. Only after all
	 * pass are the widgets locked and the query string built.
	 */
	private void sendMessage() {
		try {
			if (isSendingMessage) {
				Toast.makeText(this, "消息发送中...", Toast.LENGTH_SHORT).show();
			} else {
				Editable textContentEditable = editText.getText();
				if (textContentEditable.toString().trim().length() > 300) {
					Toast.makeText(this, "内容太多了！", Toast.LENGTH_SHORT).show();
				} else if (textContentEditable.toString().trim().length() == 0) {
					Toast.makeText(this, "请输入内容！", Toast.LENGTH_SHORT).show();
				}else if(msgType == 16 && groupId != LhbApplication.getInstance().getCurrentUser().getFamilyId()){
					Toast.makeText(this, "您目前不是此家族成员，无法发送群聊消息", Toast.LENGTH_SHORT).show();
				} else {
					lockSendMessageWidgets();
					// Html.toHtml encodes the emoji spans as img tags; literal <p> and </p> tags
					// are stripped and HTML entities unescaped, and the trimmed result is what the
					// server and the local log receive.
					String parsedStr = StringEscapeUtils.unescapeHtml3(Html.toHtml(textContentEditable).replace("<p>", "").replace("</p>", ""));
					String filteredTextContent = parsedStr.trim();
					msgException = "";
					// A negative source, set by a parse failure in onCreate, shows the failure
					// prompt instead of sending.
					if (source >= 0) {
						// Content is URL-encoded with the platform default charset; the other
						// values are numbers, and Extended is sent empty.
						String param = "FromUserId=" + LhbApplication.getInstance().getUserId() + "&ToUserId=" + target + "&Content=" + URLEncoder.encode(filteredTextContent) + "&MsgType=" + msgType + "&GId="
								+ groupId + "&Extended=";
						handleSendingMessage(param, filteredTextContent, textContentEditable);
					} else {
						msgException = "消息发送失败！";
						mHandler.post(createFailPrompt);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 发送信息
	 */
	private void handleSendingMessage(final String param, final String filteredTextContent, final Editable textContentEditable) {
		try {
			// The request is a GET to auth.do with cmd=sentMessage and the prepared parameters
			// appended.
			String url = "auth.do?cmd=sentMessage&" + param;
			AsyncHttpRequest.get(url, null, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					try {
						JSONObject retObj = new JSONObject(content);
						// A null or absent exId in the reply means success; any other value
						// selects a recovery branch by its code.
						if (retObj.isNull("exId")) {
							handleMessageAfterSended(filteredTextContent, textContentEditable);
						} else {
							int exid = Integer.valueOf(retObj.getString("exId"));
							String desc = retObj.getString("exDesc");
							// For -33 the app logs in again, first with the stored otherCountId
							// and otherCountType account, then by IMSI, and resends the same
							// parameters; each resend is a new asynchronous request, repeated as
							// long as the server returns -33 and a login yields a user.
							if (exid == -33) {
								// 重新登录后再次发送
								User user = null;
								try {
									String otherCountId = LhbApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountId");
									if (!"".equals(otherCountId)) {
										user = LhbApplication.getInstance().getUserApi().login2(otherCountId, LhbApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountType"), LhbApplication.getInstance().getImsi(), 0);
									}
									// The IMSI login is the fallback when no stored account exists
									// or its login gives no positive user id.
									if (user == null || user.getUserId() <= 0) {
										user = LhbApplication.getInstance().getUserApi().login(LhbApplication.getInstance().getImsi());
									}
								} catch (Exception e2) {
									LogUtil.d(getClass().getName(), "", e2);
									try {
										user = LhbApplication.getInstance().getUserApi().login(LhbApplication.getInstance().getImsi());
									} catch (Exception e) {
										LogUtil.d(getClass().getName(), "", e);
									}
								}
								if (user != null) {
									LhbApplication.getInstance().setUser(user);
									handleSendingMessage(param, filteredTextContent, textContentEditable);
								} else {
									msgException = "消息发送失败！请稍后再试";
									mHandler.post(createFailPrompt);
								}
							} else if (exid == -79 || exid == -67) {
								try {
									int oldUserId = LhbApplication.getInstance().getUserId();
									User user = LhbApplication.getInstance().getUserApi().login(LhbApplication.getInstance().getImsi());
									if (exid == -67) {
										LhbApplication.getInstance().setUser(user);
									}
									LhbApplication.getInstance().showLoginReqDialog(desc, oldUserId);
								} catch (Exception e) {
								}
								String exDesc = retObj.getString("exDesc");
								Toast.makeText(mActivity, exDesc, Toast.LENGTH_SHORT).show();
							} else {
								// Any other exId just shows the server's description.
								String exDesc = retObj.getString("exDesc");
								Toast.makeText(mActivity, exDesc, Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						// Unparseable JSON or a missing field reports a generic send failure.
						msgException = "消息发送失败！请稍后再试";
						mHandler.post(createFailPrompt);
					} finally {
						// Runs for every onSuccess outcome, so sending unlocks whether the reply
						// was a success, a server error code or unparseable.
						mHandler.post(resumeWidgetsAvailable);
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					// Network failures show their own prompt and unlock sending.
					msgException = "网络不给力！请稍后再试";
					mHandler.post(createFailPrompt);
					mHandler.post(resumeWidgetsAvailable);
				}
			});
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 发送成功后显示消息并保存到本地记录
	 */
	private void handleMessageAfterSended(String filteredTextContent, Editable textContentEditable) {
		try {
			// The row is delivered through mHandler rather than added here; handleMessage appends
			// it, refreshes the adapter and clears the edit box.
			HashMap<String, Object> map = new HashMap<String, Object>();
			Date sendDate = new Date();
			String sendTime = dateFormat.format(sendDate);
			map.put("tvSenderName", "我");
			// The Editable itself is stored as the row content, keeping its emoji spans; loaded
			// rows hold MessageParser output instead.
			map.put("tvSenderInfo", textContentEditable);
			map.put("tvSendTime", sendTime);
			map.put("tvSenderId", LhbApplication.getInstance().getUserId());
			// The display row's msgType is 0 even in a group chat, while the logged record ends up
			// with msgType.
			map.put("msgType", 0);
			User me = LhbApplication.getInstance().getCurrentUser();
			if (me != null) {
				map.put("senderSex", me.getSex() + "");
				map.put("headPic", me.getImage());
			}
			Message msg = new Message();
			msg.obj = map;
			mHandler.sendMessage(msg);
			ArrayList<com.lanvaro.model.Message> messages = new ArrayList<com.lanvaro.model.Message>();
			com.lanvaro.model.Message message = new com.lanvaro.model.Message();
			message.setSender(LhbApplication.getInstance().getUserId());
			message.setSenderNick("我");
			message.setReceiver(target);
			message.setReceiverNick(senderName);
			message.setContent(filteredTextContent);
			// setMsgType is called twice on this record; the later call with msgType decides the
			// stored value.
			message.setMsgType(0);
			message.setExtended("");
			if (me != null) {
				message.setSenderSex(me.getSex() + "");
				message.setSenderHeadPortrait(me.getImage());
			}
			// The logged send time uses inputDf (yyyy-MM-dd HH:mm:ss), the format
			// convertTimeFormat parses when records are loaded back.
			message.setSendTime(inputDf.format(sendDate));
			message.setSenderSignature(userSignature);
			// The sender's own message is logged already marked read.
			message.setRead(true);
			message.setFamilyId(groupId);
			message.setMsgType(msgType);
			messages.add(message);
			LhbApplication.getInstance().getDatabaseInterface().logYouLinSentOutMessage(messages);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Only a logged-in user (non-null with an id other than 0) can page back; currentPage advances
	 * before the 100 ms delayed load, loadData steps it back if loading throws, and an empty page
	 * keeps the advanced number.
	 */
	public void nextLoad() {

		// 判断用户是否登陆
		if (LhbApplication.getInstance().getCurrentUser() != null && LhbApplication.getInstance().getCurrentUser().getUserId() != 0) {
			currentPage++;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadData(true);
				}

			}, 100);
		} else {
			Toast.makeText(mContext, "请登录后再查看消息记录", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Fetches one page of pageSize records, by groupId when msgType is 16 and by the peer mSender
	 * otherwise, and turns each into a row map. Rows are inserted at index 0, so the page's last
	 * record ends up first and the whole page sits above the rows loaded earlier.
	 */
	public void loadData(boolean isNext) {
		try {

			List<com.lanvaro.model.Message> msgList;
			if (msgType == 16) {
				msgList = LhbApplication.getInstance().getDatabaseInterface().queryGroupMessageRecords(mSender, groupId, pageSize, currentPage);
			} else {
				msgList = LhbApplication.getInstance().getDatabaseInterface().queryMessageRecordsByUser(mSender, pageSize, currentPage);
			}
			if (msgList != null && msgList.size() > 0) {
				for (int i = 0; i < msgList.size(); i++) {
					com.lanvaro.model.Message message = msgList.get(i);
					if (message != null) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						if (message.getSenderNick() != null && message.getSenderNick().length() > 0) {
							map.put("tvSenderName", message.getSenderNick());
						} else {
							// Without a nickname the label is a prefix plus the sender id; sender
							// 42 shows as 用户42.
							map.put("tvSenderName", "用户" + message.getSender());
						}
						map.put("tvSenderInfo", messageParser.parseHtmlMessage(message.getContent()));
						map.put("tvSendTime", convertTimeFormat(message.getSendTime()));
						map.put("tvSenderId", message.getSender());
						map.put("msgType", message.getMsgType());
						map.put("extended", message.getExtended());
						map.put("messageObj", message);
						// Sender 0 takes the current user's avatar; sender 1 uses its portrait, or
						// the icon_kefu drawable when the portrait is empty or the text "null";
						// others use the stored portrait, so headPic holds either a String or an
						// Integer drawable id.
						if (message.getSender() == 0) {
							map.put("headPic", LhbApplication.getInstance().getCurrentUser().getImage());
						} else if (message.getSender() == 1) {
							String portrait = message.getSenderHeadPortrait();
							if (portrait != null && !"null".equals(portrait) && portrait.length() > 0) {
								map.put("headPic", message.getSenderHeadPortrait());
							} else {
								map.put("headPic", R.drawable.icon_kefu);
							}
						} else {
							map.put("headPic", message.getSenderHeadPortrait());
						}
						map.put("senderSex", message.getSenderSex());
						// Sex for sender 0 comes from the current user; for other senders a
						// missing or empty value falls back to mSender's sex.
						if (message.getSender() == 0) {
							map.put("senderSex", LhbApplication.getInstance().getCurrentUser().getSex() + "");
						} else if(mSender != null && (message.getSenderSex() == null || message.getSenderSex().length() == 0)){
							map.put("senderSex", mSender.getSex() + "");
						}
						messageItem.add(0, map);
					}
				}

				if (isNext) {
					refreshComplete();
				}
				// When paging back, transcript scrolling is turned off so the prepend doesn't jump
				// to the bottom, position msgList.size() is selected near the rows that were on
				// top before, and ALWAYS_SCROLL returns after 500 ms.
				if (isNext && messageItemAdapter != null) {
					listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
					messageItemAdapter.notifyDataSetChanged();
					listView.setSelection(msgList.size());

					mHandler.postDelayed(new Runnable() {
						public void run() {
							listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						}
					}, 500);
				}

				// The first non-empty load creates the adapter and selects the last row.
				if (messageItemAdapter == null) {
					messageItemAdapter = new MessageRecordAdapter(this, messageItem);
					listView.setAdapter(messageItemAdapter);
					listView.setSelection(messageItem.size() - 1);
				}
			} else {
				if (isNext) {
					// An empty older page tells the user there is no more history.
					Toast.makeText(this, "没有更多消息记录了", Toast.LENGTH_SHORT).show();
				}
				if (isNext) {
					refreshComplete();
				}
			}
		} catch (Exception e) {
			// On any error the pull indicator is stopped and the page increment undone unless
			// already at page 1.
			if (isNext) {
				refreshComplete();
			}
			if (currentPage > 1) {
				currentPage--;
			}
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Stops the pull-to-refresh indicator; errors are logged rather than thrown.
	 */
	private void refreshComplete() {
		try {
			messageRecordsListView.onRefreshComplete();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	@Override
	public void onDestroy() {
		// The first block clears the parser, unregisters the receiver, releases the adapter and
		// unbinds drawables under ll_ringmessage; its own catch means a failure there still lets
		// super.onDestroy and the ScreenManager removal run.
		try {
			try {
				if (messageParser != null) {
					messageParser.clear();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}

			unregisterReceiver(bcReceiver);
			if (messageItemAdapter != null)

			{
				messageItemAdapter.release();
				messageItemAdapter = null;
			}

			// 解除各个控件背景图片所占用的内存
			LhbApplication.getInstance().unbindDrawables(findViewById(R.id.ll_ringmessage));

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		try {

			if (messageItemAdapter != null) {
				messageItemAdapter = null;
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		super.onDestroy();
		try {
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void addReceivedMessage(com.lanvaro.model.Message message) {
		try {
			// Drops messages for other conversations: type 0 from anyone but target, or type 16
			// for a different family id; other types pass through.
			if (message.getMsgType() == 0 && message.getSender() != target) {
				return;
			}
			if(message.getMsgType() == 16 && message.getFamilyId() != groupId){
				return;
			}
			if (messageItem != null) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				if (message.getSenderNick() != null && message.getSenderNick().length() > 0) {
					map.put("tvSenderName", message.getSenderNick());
				} else {
					map.put("tvSenderName", "用户" + message.getSender());
				}
				map.put("tvSenderInfo", messageParser.parseHtmlMessage(message.getContent()));
				// The time shown is the text from character 10 on, so a stored "yyyy-MM-dd
				// HH:mm:ss" value leaves " HH:mm:ss" with its leading space.
				map.put("tvSendTime", message.getSendTime().subSequence(10, message.getSendTime().length()));
				map.put("tvSenderId", message.getSender());
				map.put("msgType", message.getMsgType());
				map.put("messageObj", message);
				map.put("extended", message.getExtended());
				if (message.getSender() == 1) {
					String portrait = message.getSenderHeadPortrait();
					if (portrait != null && !"null".equals(portrait) && portrait.length() > 0) {
						map.put("headPic", message.getSenderHeadPortrait());
					} else {
						map.put("headPic", R.drawable.icon_kefu);
					}
				} else {
					map.put("headPic", message.getSenderHeadPortrait());
				}
				map.put("senderSex", message.getSenderSex());
				// Appended at the end, unlike loadData's prepending, so ALWAYS_SCROLL carries the
				// list to the new row.
				messageItem.add(map);
				// Only the in-memory message is marked read; no database update happens here.
				message.setRead(true);
				if (messageItemAdapter != null) {
					messageItemAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Paired with resumeWidgetsAvailable, which re-enables both the button and the edit box and
	 * clears the flag.
	 */
	private void lockSendMessageWidgets() {
		sendButton.setEnabled(false);
		isSendingMessage = true;
	}


	public void immediatePlay(View v) {

	}

	/**
	 * Extended holds fields separated by "_~-"; field 0 is parsed as a track id and fetched for
	 * the current user, then the player is paused, the track placed at the playlist's next index
	 * and the playing list id set to 0. Any failure shows promptOperationFail.
	 */
	public void nextPlay(View v) {
		try {
			com.lanvaro.model.Message message = (com.lanvaro.model.Message) v.getTag();
			String[] parts = message.getExtended().split("_~-");
			if (parts != null && parts.length > 0) {
				int trackId = Integer.parseInt(parts[0]);
				int userId = LhbApplication.getInstance().getUserId();
				PlayListItem item = LhbApplication.getInstance().getRadioApi().queryTrackInfo(userId, trackId);
				if (item == null) {
					promptOperationFail();
				} else {
					LhbApplication.getInstance().getPlayerEngineInterface().pause();
					int nextIndex = LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().getNextIndex();
					LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().replace(item, nextIndex);
					LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().setPlayingListId(0);
					Toast.makeText(this, "已将此歌曲设为下一首", Toast.LENGTH_SHORT).show();
				}
			} else {
				promptOperationFail();
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "play exception", e);
			promptOperationFail();
		}
	}

	/**
	 * Fields 4 and 5 of Extended give the user id and nickname; the id is assigned before the
	 * nickname is read, so a missing field 5 keeps the parsed id, and otherwise the defaults 0 and
	 * empty are shared to via ShareUtil.sendSong.
	 */
	public void sendMusic(View v) {
		try {
			com.lanvaro.model.Message message = (com.lanvaro.model.Message) v.getTag();
			String[] parts = message.getExtended().split("_~-");
			if (parts != null && parts.length > 0) {
				int userId = 0;
				String userNick = "";
				try {
					userId = Integer.parseInt(parts[4]);
					userNick = parts[5];
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "parse exception", e);
				}
				User user = new User();
				user.setUserId(userId);
				user.setNickName(userNick);
				ShareUtil.sendSong(this, user, 1, null);
			}
		} catch (Exception e) {
		}
	}

	private void promptOperationFail() {
		Toast.makeText(this, "当前不能进行此操作", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Refuses negative targets, including the -100 parse-failure value, and a network status of 0;
	 * otherwise closes this chat and opens PersonInfoActivity_new with the user id as a string.
	 */
	public void userInfoView(View v) {
		try {
			if (target < 0) {
				Toast toast = Toast.makeText(mContext, "不能查看该用户的个人信息", Toast.LENGTH_SHORT);

				toast.show();
				return;
			} else if (LhbApplication.getInstance().getNetworkStatus() == 0) {
				Toast toast = Toast.makeText(mContext, "没有网络连接", Toast.LENGTH_SHORT);
				toast.show();
				return;
			}

			// 跳转到该用户的个人信息界面
			finish();

			Intent intent = new Intent();
			intent.setClass(mContext, PersonInfoActivity_new.class);

			// 需要传递的值userId

			intent.putExtra("userId", target + "");

			intent.putExtra("isClickable", true);
			intent.putExtra("tabType", "myTab");
			mContext.startActivity(intent);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Reformats stored yyyy-MM-dd HH:mm:ss text to MM-dd HH:mm; text that fails to parse,
	 * including null, is returned unchanged.
	 */
	private String convertTimeFormat(String str) {
		try {
			Date date = inputDf.parse(str);
			str = outputDf.format(date);
		} catch (Exception e) {
		}
		return str;
	}

	/**
	 * Shows msgException when it is non-empty; callers set the text first and post this to
	 * mHandler so the toast runs on the main thread.
	 */
	Runnable createFailPrompt = new Runnable() {
		public void run() {
			try {
				if (msgException != null && msgException.length() > 0)
					Toast.makeText(ChartingActivity.this, msgException, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * Creates the adapter on first use, otherwise notifies it that messageItem changed.
	 */
	Runnable flushMessageRecordListView = new Runnable() {
		public void run() {
			try {
				if (messageItemAdapter == null) {
					messageItemAdapter = new MessageRecordAdapter(ChartingActivity.this, messageItem);
					listView.setAdapter(messageItemAdapter);
				} else {
					messageItemAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	Runnable setMessageItemAdapter = new Runnable() {
		public void run() {
			try {
				listView.setAdapter(messageItemAdapter);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * Posted after each server reply or network failure to undo lockSendMessageWidgets.
	 */
	Runnable resumeWidgetsAvailable = new Runnable() {
		public void run() {
			try {
				sendButton.setEnabled(true);
				editText.setEnabled(true);
				isSendingMessage = false;
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * outputDf is the list display format; inputDf is the stored send-time format, used both to
	 * write and to parse records.
	 */
	SimpleDateFormat outputDf = new SimpleDateFormat("MM-dd HH:mm");

	SimpleDateFormat inputDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Activity mActivity = null;
	private String groupName;
	private int faceWidth;
	private String msgException;
	private MessageParser messageParser;
	private int faceHeight;
	// 将发送成功的消息加入列表
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// msg.obj must be a row map; handleMessageAfterSended is the only caller of
				// sendMessage on this handler, and posted runnables bypass handleMessage.
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				if (messageItem == null) {
					messageItem = new ArrayList<HashMap<String, Object>>();
				}
				messageItem.add(map);
				if (messageItemAdapter == null) {
					messageItemAdapter = new MessageRecordAdapter(ChartingActivity.this, messageItem);
					listView.setAdapter(messageItemAdapter);
				} else {
					messageItemAdapter.notifyDataSetChanged();
				}
				// The edit box is cleared only here, after the sent row is shown.
				editText.setText("");
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	private AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Grid position indexes LhbConstant.EMOTION_RES, the same array the grid adapter was
			// built from.
			onClickInsertFace(position);
		}
	};
	private View.OnClickListener editor_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping the edit box closes the emoji grid and restores the face icon.
			emotion_view.setVisibility(View.GONE);
			ib_face.setImageResource(R.drawable.btn_insert_face);
			mHandler.postDelayed(new Runnable() {
				public void run() {
				}
			}, 100);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open emoji grid and consumes the key; otherwise it clears the
		// open-conversation id, broadcasts refresh_message and removes the activity from
		// ScreenManager before default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (emotion_view.getVisibility() == View.VISIBLE) {
				emotion_view.setVisibility(View.GONE);
				ib_face.setImageResource(R.drawable.btn_insert_face);
				return true;
			} else {
				LhbApplication.getInstance().setChartingUserId(0);
				sendBroadcast(new Intent("refresh_message"));
				ScreenManager.getActivities().remove(this);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void onClickInsertFace(int position) {
		try {
			// Builds an img tag whose src is the drawable resource id, lets MessageParser turn it
			// into an image span, inserts it at the cursor and moves the cursor past it.
			int drawResID = LhbConstant.EMOTION_RES[position];
			if (messageParser == null) {
				messageParser = MessageParser.getInstance(mContext);
			}
			CharSequence cs1 = messageParser.parseHtmlMessage("<img src='" + drawResID + "'/>");
			int index = editText.getSelectionStart();
			// getSelectionStart gives -1 without a cursor, so insertion falls back to the end of
			// the text.
			if (index < 0) {
				index = editText.length();
			}
			editText.getText().insert(index, cs1);
			editText.setSelection(index + cs1.length());
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	Runnable setSelectionRunnable = new Runnable() {
		public void run() {
		}
	};

}
