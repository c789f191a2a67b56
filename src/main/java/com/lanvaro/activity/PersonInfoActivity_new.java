/*
 * Shows a user's profile page, either the signed-in user's own page or another user's page, and
 * picks which by comparing userId with the application's current user id. onCreate reads the
 * target id from the intent and, after a short delay, starts init on a worker thread; init fetches
 * the User and posts mInit, which then lays out visibility, visitors, the photo pager, counters
 * and the avatar on the main thread. Static stacks and maps are shared by every instance: they
 * hold the back history between profile pages and cached users and visitor lists, and resetAllData
 * drops the current entries and reloads. A broadcast receiver, pull-to-refresh and click handlers
 * trigger reloads, server calls on worker threads, or navigation to other screens.
 */
package com.lanvaro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.DetailGallery;
import com.lanvaro.component.HorGridView;
import com.lanvaro.component.MyViewPagerAdapter;
import com.lanvaro.model.Family;
import com.lanvaro.model.MyTast;
import com.lanvaro.model.User;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.LoginCheckUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ShareUtil;
import com.lanvaro.util.StringUtils;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 个人主页,主要显示用户的信息
 */
public class PersonInfoActivity_new extends NewCommonActivity {
	/**
	 * Screen width taken from the application in initView; it is the basis for gridWidth.
	 */
	private int displayWidth;
	private TextView tvMyDesc;
	private TextView tv_midTitle;
	private ViewPager protrailViewpager;
	private GridView visitorGridView;
	private MyViewPagerAdapter viewpagerAdapter;
	private Context mContext;
	/**
	 * Static, so it outlives single pages. onCreate pushes an id when the intent has "source", and
	 * onKeyDown pops ids to reopen the previous profile. It is always pushed and popped together
	 * with selfStack, so index i of both stacks describes the same page.
	 */
	private static Stack<Integer> stack = null;// 用户页面跳转历史栈
	/**
	 * Parallel to stack. Each entry records whether that page was opened with "source", so back
	 * navigation can reopen it the same way.
	 */
	private static Stack<Boolean> selfStack = null;// 用户页面跳转历史栈
	/**
	 * Pixels added to every thumbnail row when initProtrailView sizes the photo grid and pager.
	 */
	private static final int VERTICALSPACING = 16;
	/**
	 * Width of one photo cell, computed as (displayWidth - 24) / 4. For example, 720 gives 174.
	 */
	private int gridWidth;
	/**
	 * Static cache of other users' profiles, keyed by user id. Access happens only under the class
	 * lock because init writes it from a worker thread. onCreate clears it when a page opens
	 * without "source", and resetAllData removes the current id from it.
	 */
	private static HashMap<Integer, User> userMap = null;
	/**
	 * Static cache of visitor lists, keyed by the profile id. It is filled by initVisitor and
	 * shares the lock and clearing rules of userMap.
	 */
	private static HashMap<Integer, ArrayList<User>> visiterMap = null;

	private TextView tvRockScore;
	private TextView tvRockDate;
	private TextView tvRockDesc;
	private TextView tvPersonalLevel;
	private TextView tv_nickName;
	private TextView tv_singed;
	private TextView tv_eqtNum;
	private TextView tv_fileNum;

	private ImageView iv_creatorImage;
	private ImageView iv_sex;
	private ImageView iv_level_type;
	private TextView tv_doEdit;
	private ImageView iv_online;
	private ImageView iv_vflag;
	private ImageView iv_car;

	private TextView tv_radioNum;
	private TextView tv_collect;
	private TextView tv_ticket;
	private TextView tv_experience;
	private TextView tv_dynamic;
	private TextView tv_flower;
	private TextView tv_upload;
	private TextView tv_uploadNum;
	private TextView tv_tips;
	private LinearLayout ll_tips;
	private LinearLayout ll_mine_buttom;
	private LinearLayout ll_mine_upload_line;
	private RelativeLayout rl_mine_upload;
	private LinearLayout ll_mine_ticket_top_line;
	private RelativeLayout ll_mine_ticket;

	private TextView tv_city;
	private TextView tv_birthDay;
	private TextView tv_interest;
	private TextView tv_special_focus;
	private TextView tv_focus;
	private RelativeLayout rl_markName;
	private TextView tv_markName;

	private RelativeLayout rlRockInfo;

	private TextView tv_collect_desc;
	private TextView tv_flower_desc;

	private LinearLayout ll_report;
	private LinearLayout ll_focus;
	private LinearLayout ll_doTop;

	private LinearLayout ll_doSingIn;
	private TextView tv_login;
	private TextView tv_novisitor;
	private ImageView tv_goback;

	private ProgressBar pb_loadVisitor;
	private ProgressBar progressbar;
	private TextView tv_blackStatus;

	private Handler mHandler;
	/**
	 * Id of the profile being shown. It starts negative, and showViewByUserId treats any negative
	 * value as the current user. It can be overwritten later by init, login and several
	 * broadcasts.
	 */
	private int userId = -10001010;
	/**
	 * Profile being displayed. Worker threads write it (init, login, onClickChatting) and the main
	 * thread reads it through posted runnables, so most UI methods null-check it or rely on a
	 * surrounding catch.
	 */
	private User user;
	private ArrayList<User> visitorList;
	/**
	 * Message handed from a worker thread to the runnable it posts. Workers set it just before
	 * mHandler.post, and interfaceError, followSuccess and the other runnables read it on the main
	 * thread.
	 */
	private String msgTip;
	private MessageParser mParser;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;
	private Activity mActivity;
	/**
	 * True when this page was opened from another profile (the intent carries "source"). A visitor
	 * click then finishes this page after starting the next one, so the chain of open pages does
	 * not grow.
	 */
	private boolean isFromSelf = false;
	/**
	 * Blink timer for the equipment image. setUserHeadProtrail creates it at most once per
	 * instance and onDestroy cancels it.
	 */
	private Timer animTimer;
	private AnimTimerTask animTimerTask;
	private LinearLayout ll_myInvitation;
	private LinearLayout llInvAndGreetings;
	private LinearLayout ll_myGreetings;
	private LinearLayout ll_myFamily;
	private LinearLayout ll_mine_tast;
	private RelativeLayout rl_family;
	private ImageView iv_familyLogo;
	private TextView tv_familyName;
	private TextView tv_location;

	private TextView tv_doTop;
	private Bitmap userBitmap;
	private DetailGallery taskGallery;
	/**
	 * Creation time of this instance. Appended to the class name, it forms the image loader key,
	 * so onDestroy releases only the images this page loaded.
	 */
	private long tag;

	/**
	 * Builds the page in a fixed order: the shared static structures, the base layout check, the
	 * widgets, the target id, delayed loading, the receiver and pull-to-refresh. The whole body
	 * sits in one try, so a failure partway is logged and leaves the page with whatever was set up
	 * before it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		try {
			// The four static structures are created lazily by the first instance and then reused
			// by every later profile page in the process.
			if (stack == null) {
				stack = new Stack<Integer>();
			}
			if (selfStack == null) {
				selfStack = new Stack<Boolean>();
			}
			if (userMap == null) {
				userMap = new HashMap<Integer, User>();
			}
			if (visiterMap == null) {
				visiterMap = new HashMap<Integer, ArrayList<User>>();
			}
			setContentView(R.layout.common_activity);
			Intent i = getIntent();
			Bundle b = i.getExtras();
			// The navigation key is set only when the "toMainHome" extra is present and equals
			// 1001. The default passed to getIntExtra never applies here because hasExtra is
			// checked first.
			if (i.hasExtra("toMainHome")) {
				if (i.getIntExtra("toMainHome", 1001) == 1001) {
					LhbApplication.getInstance().setNavigationKey(1001);
				}
			}

			tag = System.currentTimeMillis();
			// When the base class reports failure, a toast is shown and the activity finishes
			// before any widget lookup, so no later code runs against a missing layout.
			boolean isCreated = super.onCreate(b, this,
					R.layout.person_info_new);
			if (!isCreated) {
				Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			mContext = this;
			mActivity = this;
			mHandler = new Handler();
			mParser = MessageParser
					.getInstance(mContext);

			// Widgets are looked up only after the base call returned true, because it supplies
			// the person_info_new content the ids belong to.
			initView();


			// Id resolution order: a "userId" string extra is read first, then a "UserId" field in
			// the "params" JSON overrides it. For example, userId "25" with params {"UserId":"40"}
			// shows user 40. A non-numeric value or bad JSON throws and falls back to the current
			// user's id.
			Intent intent = getIntent();
			if (intent == null) {
				userId = LhbApplication.getInstance().getUserId();
			} else {
				try {
					if (intent.hasExtra("userId")) {
						userId = Integer.valueOf(intent
								.getStringExtra("userId"));
					}

					if (intent.hasExtra("params")) {
						String params = getIntent().getStringExtra("params");
						JSONObject json = new JSONObject(params);
						if (!json.isNull("UserId")) {
							userId = Integer
									.valueOf(json.getString("UserId"));
						}

					}
					// "source" marks navigation from another profile page, so the id is pushed
					// onto the history. Without it the page counts as a fresh entry: both stacks
					// and both caches are emptied, which makes the profile data refetch.
					if (intent.hasExtra("source")) {
						isFromSelf = true;
						stack.push(userId);
						selfStack.push(isFromSelf);
					} else {
						isFromSelf = false;
						stack.clear();
						selfStack.clear();
						synchronized (PersonInfoActivity_new.class) {
							userMap.clear();
							visiterMap.clear();
						}
					}

				} catch (Exception e) {
					userId = LhbApplication.getInstance().getUserId();
				}
			}
			// The 50 ms delay lets onCreate finish registering the receiver and the
			// pull-to-refresh view first. init does its network work on its own thread, and
			// initTast does nothing unless the page is the user's own.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					PersonInfoActivity_new.this.init();
					PersonInfoActivity_new.this.initTast();
				}
			}, 50);

			// Actions the page reacts to in bcReceiver. The receiver is registered here and
			// unregistered in onDestroy.
			IntentFilter f = new IntentFilter("refresh_user_info");
			f.addAction("refresh_user_image");
			f.addAction("weibo_count");

			f.addAction("refresh_personalradio_list");
			f.addAction("reset_uploading_number");

			f.addAction("upload_adio_complete");
			f.addAction("upload_adio_progress");
			f.addAction("send_equipment_count");
			f.addAction("refresh_user_info_by_id");
			f.addAction("familyJoined");
			f.addAction("familyKickOut");
			registerReceiver(bcReceiver, f);

			/**
			 * 下拉刷新控件,刷新时重新加载所有数据
			 */
			mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
			mPullRefreshScrollView.setFocusable(false);
			mPullRefreshScrollView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

						@Override
						public void onRefresh(
								PullToRefreshBase<ScrollView> refreshView) {
							PersonInfoActivity_new.this.resetAllData();
						}
					});
			// The inner ScrollView is made non-focusable too, so focus moving to a child does not
			// make it jump.
			mScrollView = mPullRefreshScrollView.getRefreshableView();
			mScrollView.setFocusable(false);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		try {
			// person
			// info起始界面控件
			tvMyDesc = (TextView) findViewById(R.id.tvMyDesc);
			taskGallery = (DetailGallery) findViewById(R.id.taskGallery);
			tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
			protrailViewpager = (ViewPager) findViewById(R.id.viewpager);
			visitorGridView = (GridView) findViewById(R.id.visitorGridView);
			displayWidth = LhbApplication.getInstance().getDisplayWidth();
			// The four-column cell width: 24 pixels are subtracted for margins before dividing,
			// for example (1080 - 24) / 4 = 264.
			gridWidth = (displayWidth - 24) / 4;
			// 摇摇信息
			rlRockInfo = (RelativeLayout) findViewById(R.id.rlRockInfo);
			tvRockScore = (TextView) findViewById(R.id.tvRockScore);
			tvRockDate = (TextView) findViewById(R.id.tvRockDate);
			tvRockDesc = (TextView) findViewById(R.id.tvRockDesc);

			visitorList = new ArrayList<User>();// 访客列表
			tv_novisitor = (TextView) findViewById(R.id.tv_noVisitor);
			pb_loadVisitor = (ProgressBar) findViewById(R.id.pb_loadVisitor);
			progressbar = (ProgressBar) findViewById(R.id.progressbar);
			// The main spinner stays visible until mInit or interfaceError hides it.
			progressbar.setVisibility(View.VISIBLE);

			tv_location = (TextView) findViewById(R.id.tv_location);

			// 门票及上传
			ll_mine_ticket = (RelativeLayout) findViewById(R.id.ll_mine_ticket);
			ll_mine_ticket_top_line = (LinearLayout) findViewById(R.id.ll_mine_ticket_top_line);
			rl_mine_upload = (RelativeLayout) findViewById(R.id.rl_mine_upload);
			ll_mine_upload_line = (LinearLayout) findViewById(R.id.ll_mine_upload_line);
			ll_mine_buttom = (LinearLayout) findViewById(R.id.ll_mine_buttom);
			ll_mine_tast = (LinearLayout) findViewById(R.id.ll_mine_tast);

			// 关注和举报
			ll_report = (LinearLayout) findViewById(R.id.ll_report);
			ll_focus = (LinearLayout) findViewById(R.id.ll_focus);
			tv_focus = (TextView) findViewById(R.id.tv_focus);
			tv_special_focus = (TextView) findViewById(R.id.tv_special_focus);
			tv_blackStatus = (TextView) findViewById(R.id.tv_blackStatus);
			// bottom
			tv_doEdit = (TextView) findViewById(R.id.tv_edit);
			tv_doTop = (TextView) findViewById(R.id.tv_doTop);
			ll_doTop = (LinearLayout) findViewById(R.id.ll_doTop);
			tv_login = (TextView) findViewById(R.id.tv_login);
			tv_goback = (ImageView) findViewById(R.id.iv_back);

			tv_collect_desc = (TextView) findViewById(R.id.tv_collect_desc);
			tv_flower_desc = (TextView) findViewById(R.id.tv_flower_desc);
			ll_doSingIn = (LinearLayout) findViewById(R.id.ll_doSingIn);
			iv_creatorImage = (ImageView) findViewById(R.id.iv_creatorImage);
			iv_online = (ImageView) findViewById(R.id.iv_online);
			iv_vflag = (ImageView) findViewById(R.id.iv_vflag);
			iv_car = (ImageView) findViewById(R.id.iv_car);
			tvPersonalLevel = (TextView) findViewById(R.id.tvPersonalLevel);
			tv_nickName = (TextView) findViewById(R.id.tv_nickName);
			iv_sex = (ImageView) findViewById(R.id.iv_sex);
			iv_level_type = (ImageView) findViewById(R.id.iv_level_type);
			tv_singed = (TextView) findViewById(R.id.tv_singed);

			tv_radioNum = (TextView) findViewById(R.id.tv_radioNum);
			tv_upload = (TextView) findViewById(R.id.tv_upload);
			tv_uploadNum = (TextView) findViewById(R.id.tv_giftNum);
			tv_collect = (TextView) findViewById(R.id.tv_collect);
			tv_ticket = (TextView) findViewById(R.id.tv_ticket);
			tv_experience = (TextView) findViewById(R.id.tv_experience);
			tv_dynamic = (TextView) findViewById(R.id.tv_dynamic);
			tv_flower = (TextView) findViewById(R.id.tv_flower);

			tv_tips = (TextView) findViewById(R.id.tv_tips);
			ll_tips = (LinearLayout) findViewById(R.id.ll_tips);

			tv_birthDay = (TextView) findViewById(R.id.tv_birthDay);
			tv_city = (TextView) findViewById(R.id.tv_city);
			tv_interest = (TextView) findViewById(R.id.tv_interest);

			iv_pen = (ImageView) findViewById(R.id.iv_pen);
			tv_eqtNum = (TextView) findViewById(R.id.tv_eqtNum);
			tv_fileNum = (TextView) findViewById(R.id.tv_fileNum);

			ll_myInvitation = (LinearLayout) findViewById(R.id.ll_myInvitation);
			llInvAndGreetings = (LinearLayout) findViewById(R.id.llInvAndGreetings);

			ll_myGreetings = (LinearLayout) findViewById(R.id.ll_myGreetings);
			ll_myFamily = (LinearLayout) findViewById(R.id.ll_myFamily);

			rl_family = (RelativeLayout) findViewById(R.id.rl_family);
			iv_familyLogo = (ImageView) findViewById(R.id.iv_familyLogo);
			tv_familyName = (TextView) findViewById(R.id.tv_familyName);

			rl_markName = (RelativeLayout) findViewById(R.id.rl_markName);
			tv_markName = (TextView) findViewById(R.id.tv_markName);
   
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * 根据是否是自己显示相应的内容
	 */
	public void showViewByUserId() {
		try {
			// A negative id is replaced by the current user's id, so every later comparison treats
			// the page as the user's own.
			if (userId < 0) {
				userId = LhbApplication.getInstance().getUserId();
			}
			if (userId == LhbApplication.getInstance().getUserId()) {
				tv_midTitle.setText("我的主页");
				tvMyDesc.setText("我的");
				rlRockInfo.setVisibility(View.VISIBLE);// 摇摇返回的本周活动信息
				ll_mine_ticket.setVisibility(View.VISIBLE);
				ll_mine_ticket_top_line.setVisibility(View.VISIBLE);
				rl_mine_upload.setVisibility(View.VISIBLE);
				ll_mine_upload_line.setVisibility(View.VISIBLE);
				ll_mine_buttom.setVisibility(View.VISIBLE);
				ll_report.setVisibility(View.GONE);
				ll_focus.setVisibility(View.GONE);
				tv_doEdit.setVisibility(View.VISIBLE);
				tv_goback.setVisibility(View.GONE);

				ll_doSingIn.setVisibility(View.VISIBLE);
				ll_mine_tast.setVisibility(View.VISIBLE);
				rl_family.setVisibility(View.GONE);
				ll_tips.setVisibility(View.VISIBLE);
				llInvAndGreetings.setVisibility(View.VISIBLE);

				tv_collect_desc.setText("收藏");
				tv_flower_desc.setText("鲜花");
				tv_upload.setText("上传");

				// On the user's own page, registered users get the sign-in button and other users
				// get a login prompt in its place.
				if (LoginCheckUtil.isRegisterUser()) {
					ll_doSingIn.setVisibility(View.VISIBLE);
					tv_login.setVisibility(View.GONE);
				} else {
					ll_doSingIn.setVisibility(View.GONE);
					tv_login.setVisibility(View.VISIBLE);
					tv_login.setOnClickListener(onLoginListener);
				}

				// These listeners are attached only on the user's own page. They open editing, the
				// rock ranking, invitations, greetings and the family page.
				iv_creatorImage.setOnClickListener(toEditPersonInfo);
				rlRockInfo.setOnClickListener(toGameRank);// 点击摇摇信息进入摇摇活动.
				ll_myInvitation.setOnClickListener(myInvitationClick);
				ll_myGreetings.setOnClickListener(myGreetingsClick);
				ll_myFamily.setOnClickListener(familyClick);
				rl_markName.setVisibility(View.GONE);
			} else {
				tv_midTitle.setText("TA的主页");
				tvMyDesc.setText("TA的");
				rlRockInfo.setVisibility(View.GONE);
				ll_mine_ticket.setVisibility(View.GONE);
				ll_mine_ticket_top_line.setVisibility(View.GONE);
				rl_mine_upload.setVisibility(View.GONE);
				ll_mine_upload_line.setVisibility(View.GONE);
				ll_mine_buttom.setVisibility(View.GONE);
				ll_tips.setVisibility(View.GONE);
				ll_report.setVisibility(View.VISIBLE);
				ll_focus.setVisibility(View.VISIBLE);
				tv_login.setVisibility(View.GONE);
				tv_doEdit.setVisibility(View.GONE);
				tv_goback.setVisibility(View.VISIBLE);
				llInvAndGreetings.setVisibility(View.GONE);
				ll_doSingIn.setVisibility(View.GONE);
				ll_mine_tast.setVisibility(View.GONE);
				rl_family.setVisibility(View.VISIBLE);

				// On another user's page the three counter slots are relabelled as channels, fans
				// and gifts. initOtherInfo fills them with the matching radio, fans and gift
				// counts.
				tv_collect_desc.setText("频道");
				tv_flower_desc.setText("粉丝");
				tv_upload.setText("礼物");

				// The rock info row is hidden on another user's page, and its click handler is
				// also removed.
				rlRockInfo.setOnClickListener(null);
				rl_markName.setVisibility(View.VISIBLE);
				rl_markName.setOnClickListener(onMarkNameClick);
				rl_family.setOnClickListener(guestFamilyClick);

			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * 初始化用户信息
	 */
	public void init() {

		new Thread() {

			@Override
			public void run() {
				try {
					// A current user id of 0 means the application is not logged in yet. login
					// fills the application user before any own-page comparison.
					if (LhbApplication.getInstance().getUserId() == 0) {
						login();
					}
					msgTip = "";

					// For other users the cache is checked under the class lock. On a miss the
					// server is queried and the result stored, so returning to the same profile
					// does not refetch until resetAllData or a fresh entry clears it.
					if (userId > 0
							&& userId != LhbApplication.getInstance()
									.getUserId()) {
						boolean cached = false;
						synchronized (PersonInfoActivity_new.class) {
							if (userMap != null && userMap.containsKey(userId)) {
								user = userMap.get(userId);
								cached = true;
							}
						}
						if (!cached) {
							user = LhbApplication.getInstance().getUserApi()
									.queryUserInfoById(userId);
							synchronized (PersonInfoActivity_new.class) {
								if (userMap != null) {
									userMap.put(userId, user);
								}
							}
						}

					} else {// 自己主页返回,同时更新用户信息和缓存

						user = LhbApplication.getInstance().getUserApi()
								.queryUserInfoById(
										LhbApplication.getInstance()
												.getUserId());
						if (user == null) {
							throw new Exception();
						}
						// userId is taken from the fetched user, so a negative starting value
						// becomes the real id.
						userId = user.getUserId();
						// When the server returns a voice limit of 0 but the application already
						// holds a non-zero one, the application value is kept.
						if (LhbApplication.getInstance().getVoiceLimit() != 0
								&& user.getVoiceLimit() == 0) {
							// 在首页有可能是正常方式获取不到用户信息
							user.setVoiceLimit(LhbApplication.getInstance()
									.getVoiceLimit());
						}
						// The fresh own profile is stored in the application, and receivers such
						// as refresh_user_info read it from there.
						LhbApplication.getInstance().setUser(user);
					}
				} catch (LhbException e) {
					msgTip = "失败:" + e.getDesc();
					mHandler.post(interfaceError);
				} catch (IOException e) {
					msgTip = "接口调用失败，请检查网络连接";
					mHandler.post( interfaceError);
				} catch (Exception e) {
					msgTip = "接口调用失败，请检查网络连接";
					mHandler.post(interfaceError);
				}
				mHandler.post(mInit);
			}
		}.start();
	}

	/**
	 * 初始化相册,每页最多8个图片
	 */
	public void initProtrailView() {
		try {
			ArrayList<View> viewList = new ArrayList<View>();
			if (user != null && user.getImages() != null) {
				// Button texts are refreshed here because user is known to be non-null at this
				// point.
				setTextViewStatus();
				int i, beginPos = 0;
				int imageSize = user.getImages().size();
				int protrailHeight = 0;
				int gridViewCount = 0;

				// Page count worked examples: 16 own images give 2 + 1 = 3 pages, the last holding
				// only the add tile; 16 images on another page give 2; 10 images give 10 / 8 + 1 =
				// 2; 0 images give 1 page on the own page and none otherwise.
				if (imageSize >= 8 && imageSize % 8 == 0) {
					gridViewCount = imageSize / 8;
					if (userId == LhbApplication.getInstance().getUserId()) {// 显示添加按钮
						gridViewCount++;
					}
				} else if (imageSize == 0) {
					gridViewCount = 0;
					if (userId == LhbApplication.getInstance().getUserId()) {// 显示添加按钮
						gridViewCount = 1;
					}
				} else {
					gridViewCount = imageSize / 8 + 1;
				}
				for (i = 1; i <= gridViewCount; i++) {
					View view = getLayoutInflater().inflate(
							R.layout.person_protrail_gridview, null);
					HorGridView gridview = (HorGridView) view
							.findViewById(R.id.gv_protrail);
					// Pager height: one row (gridWidth + 16) when a single page holds up to 3 own
					// photos plus the add tile, or up to 4 photos on another page; otherwise two
					// rows. With gridWidth 174 that is 190 or 380 pixels.
					if (gridViewCount == 1 && imageSize <= 3
							&& userId == LhbApplication.getInstance()
									.getUserId()) {
						protrailHeight = gridWidth + VERTICALSPACING;
					} else if (gridViewCount == 1 && imageSize <= 4
							&& userId != LhbApplication.getInstance()
									.getUserId()) {
						protrailHeight = gridWidth + VERTICALSPACING;
					} else {
						protrailHeight = (gridWidth + VERTICALSPACING) * 2;
					}
					gridview.getLayoutParams().height = protrailHeight;

					ArrayList<HashMap<String, Object>> protrailList = new ArrayList<HashMap<String, Object>>();
					int count = 0;
					// j continues from where the previous page stopped. Page i stops when j
					// reaches a multiple of i * 8. For example, page 2 starts at 8, passes 8..15
					// and breaks at 16, since 16 % 16 == 0. A null image or an empty small URL
					// ends the page early.
					for (int j = beginPos; j < imageSize;) {
						if (j> 0 && j % (i * 8) == 0) {
							break;
						}
						if (user.getImages().get(j) == null
								|| user.getImages().get(j).getSmallImageUrl() == null
								|| user.getImages().get(j).getSmallImageUrl()
										.length() == 0) {
							break;
						}
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivFriendImg", user.getImages().get(j)
								.getSmallImageUrl());
						// "ivFriendImg" is bound to iv_protrail by the adapter. "isAdd" is 0 for a
						// photo and 1 for the add tile. "position" is the image index that
						// protrailItemClickListener passes on as the first picture to show.
						map.put("isAdd", 0);
						map.put("position", j);
						protrailList.add(map);
						j++;
						count++;
					}
					// beginPos advances by the number of tiles placed, so the next page starts at
					// the first image not shown yet.
					beginPos += count;
					if (userId == LhbApplication.getInstance().getUserId()
							&& i == gridViewCount) {// 最后一个显示添加按钮
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivFriendImg", R.drawable.person_add_photos);
						map.put("isAdd", 1);
						// The add tile's position is never read, because the click listener opens
						// the add-photo page for any tile whose isAdd is 1.
						map.put("position", beginPos + 1);
						protrailList.add(map);
					}
					CommonAdapter protrailAdapter = new CommonAdapter(mContext,
							protrailList, R.layout.person_protrail_viewpageritem,
							new String[] { "ivFriendImg" },
							new int[] { R.id.iv_protrail },
							R.layout.person_protrail_viewpageritem, true, gridWidth);
					gridview.setAdapter(protrailAdapter);
					gridview.setOnItemClickListener(protrailItemClickListener);
					viewList.add(view);
				}

				// With no photos on the user's own page, one more single-row page is appended that
				// holds only the add tile.
				if (userId == LhbApplication.getInstance().getUserId()
						&& imageSize == 0) {// 自己主页且相片列表为空时
					View view = getLayoutInflater().inflate(
							R.layout.person_protrail_gridview, null);
					HorGridView gridview = (HorGridView) view
							.findViewById(R.id.gv_protrail);
					protrailHeight = gridWidth + VERTICALSPACING;
					ArrayList<HashMap<String, Object>> protrailList = new ArrayList<HashMap<String, Object>>();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ivFriendImg", R.drawable.person_add_photos);
					map.put("isAdd", 1);
					map.put("position", beginPos);
					protrailList.add(map);

					CommonAdapter protrailAdapter = new CommonAdapter(mContext,
							protrailList, R.layout.person_protrail_viewpageritem,
							new String[] { "ivFriendImg" },
							new int[] { R.id.iv_protrail },
							R.layout.person_protrail_viewpageritem, true, gridWidth);
					gridview.setAdapter(protrailAdapter);
					gridview.setOnItemClickListener(protrailItemClickListener);
					viewList.add(view);
				}
				viewpagerAdapter = new MyViewPagerAdapter(mContext, viewList, 0);
				protrailViewpager.setAdapter(viewpagerAdapter);
				// The pager height comes from the last page built. For example, 9 photos on
				// another page give two rows even though the second page holds one photo.
				protrailViewpager.getLayoutParams().height = protrailHeight;
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	private ImageView iv_pen;

	/**
	 * 加载头像及id
	 */
	public void setUserHeadProtrail() {
		try {
			String imageUrl = null;
			if (user != null) {
				imageUrl = user.getImage();

				if (user.isOnline()) {
					iv_online.setVisibility(View.VISIBLE);
				} else {
					iv_online.setVisibility(View.GONE);
				}

				int vip = user.getVip();
				// The flag icon is offset from vip1: vip 3 selects the id two past vip1. A value
				// outside 1..5 hides the flag.
				if (vip > 0 && vip < 6) {
					// VIP等级图标按等级顺序排列
					iv_vflag.setImageResource(R.drawable.vip1 + vip - 1);
				} else {
					iv_vflag.setVisibility(View.GONE);
				}
			}
			if (imageUrl != null && imageUrl.length() > 0
					&& imageUrl.contains("http://")) {
				MyImageLoader.getInstance().DisplayImage(imageUrl,
						iv_creatorImage,
						getClass().toString() + tag);
			} else {
				iv_creatorImage
						.setImageResource(R.drawable.default_avatar_sml);
			}

			if (user != null && user.getEquipmentUrl() != null
					&& user.getEquipmentUrl().length() > 0) {
				MyImageLoader.getInstance().DisplayImage(
						user.getEquipmentUrl(), iv_car,
						 getClass().toString() + tag);
				iv_car.setVisibility(View.VISIBLE);
			} else {
				iv_car.setVisibility(View.GONE);
			}
			// An equipment id above 1000 on API 11 or later starts a daemon Timer. Its first tick
			// comes after 1 second and it repeats every second. The null check keeps the timer to
			// one per page across refreshes.
			if (user.getEquipmentId() > 1000
					&&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if ( animTimer == null) {
					animTimer = new Timer(true);
					animTimerTask = new AnimTimerTask();
					animTimer.schedule(animTimerTask, 1000, 1000);
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * 初始化用户信息
	 */
	@SuppressLint("ResourceAsColor")
	public void initOtherInfo() {
		try {
			if (user != null) {
				tvPersonalLevel.setText("lv" + user.getLevel());
				tv_nickName.setText(mParser.parseHtmlMessage(user
						.getNickName()));
				tv_markName.setText(user.getMarkName());
				// The family row shows a name and logo only for a positive family id. Otherwise it
				// is hidden, including on another user's page where showViewByUserId had made it
				// visible.
				if (user.getFamilyId() > 0) {
					tv_familyName.setText(user.getFamilyName());
					if (user.getFamilyLogo() != null
							&& user.getFamilyLogo().length() > 0) {
						MyImageLoader.getInstance().DisplayImage(
								user.getFamilyLogo(), iv_familyLogo,
								getClass().toString() + tag);
					}
				} else {
					rl_family.setVisibility(View.GONE);
				}

				// Each image change has its own OutOfMemoryError guard: it asks for a GC and logs,
				// so one oversized drawable does not stop the rest of the fields from filling.
				try {
					iv_creatorImage
							.setImageResource(R.drawable.default_avatar_sml);
				} catch (OutOfMemoryError e) {
					System.gc();
					LogUtil.d(this.getClass().getName(), "", e);
				}
				try {
					// Sex is compared as text: 0 shows the male icon and any other value shows the
					// female icon.
					if ("0".equals(user.getSex() + "")) {
						iv_sex.setImageResource(R.drawable.male);
					} else {
						iv_sex.setImageResource(R.drawable.female);
					}
				} catch (OutOfMemoryError e) {
					System.gc();
					LogUtil.d(this.getClass().getName(), "", e);
				}

				// The grade icon id is person_info_upload_icon plus the grade, so grade 2 selects
				// the id two past it. A grade of 0 or below uses person_level01.
				int level = R.drawable.person_info_upload_icon;
				try {
					if (user.getGradeLevel() > 0) {
						iv_level_type
								.setImageResource(user.getGradeLevel()
										+ level);
					} else {
						iv_level_type
								.setImageResource(R.drawable.person_level01);
					}
				} catch (OutOfMemoryError e) {
					System.gc();
					LogUtil.d(this.getClass().getName(), "", e);
				}

				tv_doTop.setText(user.getPraiseCount() + "");
				if (user.getSigning() != null
						&& !user.getSigning().trim().equals("")) {
					tv_singed.setText(mParser.parseHtmlMessage(user
							.getSigning()));
				} else {
					tv_singed.setText("这个家伙很懒，什么也没留下");
				}
				tv_radioNum.setText(user.getRadioCount() + "");
				setUploadText();
				// The collect slot shows favourites on the user's own page and the radio count on
				// another user's page, which matches the "频道" label set earlier.
				if (userId == LhbApplication.getInstance().getUserId()) {
					tv_collect.setText(user.getFavCount() + "");
				} else {
					tv_collect.setText(user.getRadioCount() + "");
				}

				tv_ticket.setText(user.getMoney() + "");
				tv_experience.setText(user.getExp() + "");
				tv_dynamic.setText(user.getDynamicCount() + "");

				try {
					if (userId == LhbApplication.getInstance().getUserId()) {
						// The tips count is drawn with the download_fail_textcolor list when
						// positive and in orange when zero.
						tv_tips.setTextColor(getResources().getColorStateList(user.getTipsCount() > 0 ? R.drawable.download_fail_textcolor : R.color.text_orange));
						tv_tips.setText(user.getTipsCount() + "");

						tv_flower.setText(user.getFlowers() + "");

						if (user.isSign()) {
							iv_pen.setImageResource(R.drawable.icon_pen_orange);
						} else {
							iv_pen.setImageResource(R.drawable.icon_pen_gray);
						}
					} else {
						tv_flower.setText(user.getFansCount() + "");
					}
				} catch (OutOfMemoryError e) {
					System.gc();
					LogUtil.d(this.getClass().getName(), "", e);
				}

				try {
					// The praise background is grey when the count is zero or the viewer has not
					// praised yet, and orange otherwise.
					if (user.getPraiseCount() == 0 || !user.isPraise()) {
						ll_doTop.setBackgroundResource(R.drawable.zan_gray);
					} else {
						ll_doTop.setBackgroundResource(R.drawable.zan_orange);
					}
				} catch (OutOfMemoryError e) {
					System.gc();
					LogUtil.d(this.getClass().getName(), "", e);
				}

				tv_city.setText(user.getCity());
				tv_interest.setText(user.getInterest());
				tv_birthDay.setText(user.getBirthday());
				tv_eqtNum.setText(user.getEquipmentCount() + "");

				// The file slot shows uploads on the user's own page and gifts on another user's
				// page.
				if (userId == LhbApplication.getInstance().getUserId()) {
					tv_fileNum.setText(user.getUploadCount() + "");
				} else {
					tv_fileNum.setText(user.getGiftCount() + "");
				}
				ll_doSingIn.setOnClickListener(signListener);

				LinearLayout ll_myRadio = (LinearLayout) findViewById(R.id.ll_myRadio);
				LinearLayout ll_myUpload = (LinearLayout) findViewById(R.id.ll_myUpload);
				LinearLayout ll_myFav = (LinearLayout) findViewById(R.id.ll_myFav);
				LinearLayout ll_myTicket = (LinearLayout) findViewById(R.id.ll_myTicket);
				LinearLayout ll_myExp = (LinearLayout) findViewById(R.id.ll_myExp);
				LinearLayout ll_myDynamic = (LinearLayout) findViewById(R.id.ll_myDynamic);
				LinearLayout ll_myFlower = (LinearLayout) findViewById(R.id.ll_myFlower);
				LinearLayout ll_listenedRadio = (LinearLayout) findViewById(R.id.ll_listenedRadio);

				LinearLayout ll_privilege = (LinearLayout) findViewById(R.id.ll_privilege);
				LinearLayout ll_upload = (LinearLayout) findViewById(R.id.ll_upload);
				LinearLayout ll_myEqt = (LinearLayout) findViewById(R.id.ll_myEqt);
				LinearLayout ll_uploadfile=(LinearLayout) findViewById(R.id.ll_uploadfile);
				// The equipment row opens its list on both kinds of page. Case 12 of
				// OnClickListener picks the activity by page owner.
				ll_myEqt.setOnClickListener(new OnClickListener(12));
				// On the user's own page each counter row gets a type code, and OnClickListener
				// maps the code to a target screen.
				if (userId == LhbApplication.getInstance().getUserId()) {
					// 自己的主页
					ll_myRadio.setOnClickListener(new OnClickListener(0));
					ll_myUpload.setOnClickListener(new OnClickListener(100));
					ll_upload.setOnClickListener(new OnClickListener(1));
					ll_uploadfile.setOnClickListener(new OnClickListener(1));
					ll_myFav.setOnClickListener(new OnClickListener(2));
					ll_myTicket.setOnClickListener(new OnClickListener(4));
					ll_myExp.setOnClickListener(new OnClickListener(5));
					ll_myDynamic.setOnClickListener(new OnClickListener(6));
					ll_myFlower.setOnClickListener(new OnClickListener(7));
					ll_listenedRadio.setOnClickListener(new OnClickListener(8));
					ll_privilege.setOnClickListener(new OnClickListener(11));
					ll_tips.setOnClickListener(new OnClickListener(13));

					// A weekly rock score of 0 shows only a prompt and hides the score and date.
					if (user.getRockWeek() == 0) {
						tvRockDesc.setText("你本周还没有摇哦~");
						tvRockScore.setVisibility(View.GONE);
						tvRockDate.setVisibility(View.GONE);
					} else {
						tvRockDesc.setText("摇摇最高分");
						tvRockScore.setText(user.getRockWeek() + "");
						tvRockDate.setText(user.getRockWeekTime());
						tvRockScore.setVisibility(View.VISIBLE);
						tvRockDate.setVisibility(View.VISIBLE);
					}
					tv_location.setVisibility(View.GONE);
				} else {
					// On another user's page only four rows react: favourites opens their channels
					// (0), dynamics (6), flowers opens their fans (10), and files opens gifts
					// (100). The distance label is shown formatted.
					ll_myFav.setOnClickListener(new OnClickListener(0));
					ll_myDynamic.setOnClickListener(new OnClickListener(6));
					ll_myFlower.setOnClickListener(new OnClickListener(10));
					ll_uploadfile.setOnClickListener(new OnClickListener(100));
					tv_location.setVisibility(View.VISIBLE);
					if (user != null) {
						String distance = LhbApplication.getInstance()
								.formatdDistance(user.getDistance(), true);
						tv_location.setText(distance);
					} else {
						tv_location.setText("?km");
					}
				}
				// A non-empty honour title replaces the page title. This works only because mInit
				// calls this after showViewByUserId.
				if (user.getHonourTitle() != null
						&& user.getHonourTitle().length() > 0) {
					tv_midTitle.setText(user.getHonourTitle());
				}
			}
			// The refresh header is closed after both success and a null user, so a failed pull
			// does not leave it spinning.
			if (mPullRefreshScrollView != null) {
				mPullRefreshScrollView.onRefreshComplete();
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * 他人主页时设置关注、关心及拉黑按钮的文字
	 */
	public void setTextViewStatus() {
		if (userId != LhbApplication.getInstance().getUserId()) {
			if (user.isFollowed()) {
				tv_focus.setText("已关注");
			} else {
				tv_focus.setText("关注");
			}
			if (user.isSpecialFollowed()) {
				tv_special_focus.setText("取消");
			} else {
				tv_special_focus.setText("关心");
			}
			if (user.isBlackStatus()) {
				tv_blackStatus.setText("取消拉黑");
			} else {
				tv_blackStatus.setText("拉黑");
			}
		}
	}

	/**
	 * 点击签到或者签到日历,已签到则显示日历,未签到则开始签到,并刷新签到按钮
	 */
	public View.OnClickListener signListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (user.isSign()) {
				// 跳转到签到日历界面,并向签到日历界面传递参数
				String url = LhbApplication.getInstance().getServer()
						+ "../web/" + "qdcalendar.html?";
				url += "width=" + LhbApplication.getInstance().getDisplayWidth()
						+ "&height="
						+ LhbApplication.getInstance().getDisplayHeight();
				if (LhbApplication.getInstance().getProperties() != null
						&& LhbApplication.getInstance().getProperties()
								.getWebUrl() != null
						&& LhbApplication.getInstance().getProperties()
								.getWebUrl().length() > 0) {
					url = LhbApplication.getInstance().getProperties()
							.getWebUrl()
							+ "qdcalendar.html?";
					url += "width="
							+ LhbApplication.getInstance().getDisplayWidth()
							+ "&height="
							+ LhbApplication.getInstance().getDisplayHeight();
				}
				Intent i = new Intent();
				i.putExtra("title", "签到日历");
				i.putExtra("url", url);
				i.setClass(PersonInfoActivity_new.this,
						PrivateWebviewActivity.class);
				i.putExtra("tabType", "myTab");
				i.putExtra("isClickable", true);
				startActivity(i);
				PersonInfoActivity_new.this.overridePendingTransition(0,
						0);
			} else {
				// 签到操作,成功之后更新界面
				new Thread() {
					@Override
					public void run() {
						// b stays -1 when the call throws, so only a returned value of 0 or more
						// counts as success.
						int b = -1;
						try {
							msgTip = "";
							b = LhbApplication
									.getInstance()
									.getUserApi()
									.userSignIn(
											LhbApplication.getInstance()
													.getUserId(), 2);
							if (b > -1) {
								msgTip = "签到成功！";

								mHandler.post(new Runnable() {

									@Override
									public void run() {

										Toast.makeText(mContext, "签到成功！",
												Toast.LENGTH_SHORT)
												.show();
										// The local flag is set on the main thread, so the next
										// tap on the button opens the calendar instead of signing
										// in again.
										user.setSign(true);
										iv_pen.setImageResource(R.drawable.icon_pen_orange);
									}
								});
							} else {
								msgTip = "未知错误";
								mHandler.post(interfaceError);
							}
						} catch (LhbException e) {
							msgTip = e.getDesc();
							mHandler.post(interfaceError);
						} catch (IOException e) {
							msgTip = "你的网络不给力，请稍后再试！";
							mHandler.post(interfaceError);
						} catch (Exception e) {
							msgTip = "未知错误";
							mHandler.post(interfaceError);
						}
						// Only a result of exactly 1 also opens the calendar right away. A result
						// of 0 shows only the success toast.
						if (b == 1) {
							// b=1时跳转到签到日历界面,并向签到日历界面传递参数
							String url = LhbApplication.getInstance()
									.getServer()
									+ "../web/" + "qdcalendar.html?";
							url += "width="
									+ LhbApplication.getInstance()
											.getDisplayWidth()
									+ "&height="
									+ LhbApplication.getInstance()
											.getDisplayHeight();
							if (LhbApplication.getInstance().getProperties() != null
									&& LhbApplication.getInstance()
											.getProperties().getWebUrl() != null
									&& LhbApplication.getInstance()
											.getProperties().getWebUrl()
											.length() > 0) {
								url = LhbApplication.getInstance()
										.getProperties().getWebUrl()
										+ "qdcalendar.html?";
								url += "width="
										+ LhbApplication.getInstance()
												.getDisplayWidth()
										+ "&height="
										+ LhbApplication.getInstance()
												.getDisplayHeight();
							}
							Intent i = new Intent();
							i.putExtra("title", "签到日历");
							i.putExtra("url", url);
							i.setClass(PersonInfoActivity_new.this,
									PrivateWebviewActivity.class);
							i.putExtra("tabType", "myTab");
							i.putExtra("isClickable", true);
							startActivity(i);
							PersonInfoActivity_new.this
									.overridePendingTransition(0, 0);
						}
					}
				}.start();
			}
		}

	};

	// 监听个人信息编辑的变化
	BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase(
						"refresh_user_info")) {
					// Replaces the shown user with the application's current user and redraws
					// texts and avatar without touching the photo pager.
					user = LhbApplication.getInstance().getCurrentUser();
					initOtherInfo();// 仅仅只修改信息
					setUserHeadProtrail();// 更改头像
				} else if (intent.getAction().equalsIgnoreCase(
								("refresh_user_image"))) {
					// Copies only the image list and old album size from the application user,
					// then rebuilds the pager.
					user.setImages(LhbApplication.getInstance().getCurrentUser()
							.getImages());
					user.setOldAlbumSize(LhbApplication.getInstance()
							.getCurrentUser().getOldAlbumSize());
					
					initProtrailView();
					
				} else if (intent.getAction().equalsIgnoreCase(
								("weibo_count"))
						|| intent.getAction()
								.equalsIgnoreCase(
										"refresh_personalradio_list")) {
					// These two actions switch the page to the current user before reloading.
					userId = LhbApplication.getInstance().getUserId();
					resetAllData();
				} else if(intent.getAction().equalsIgnoreCase("reset_uploading_number")){

				}else if(intent.getAction().equalsIgnoreCase("upload_adio_complete")){
					// A finished upload increments the local count without a server call. The file
					// slot changes only on the user's own page, where it shows uploads.
					user.setUploadCount(user.getUploadCount() + 1);
					setUploadText();
					if (userId == LhbApplication.getInstance().getUserId()) {
						tv_fileNum.setText(user.getUploadCount() + "");
					}
				} else if(intent.getAction().equalsIgnoreCase("send_equipment_count")){
					// The equipment count applies only when the broadcast's userId matches the
					// shown user. A missing extra gives 0.
					int uId = intent.getIntExtra("userId", 0);
					int eqCount = intent.getIntExtra("eqCount", 0);
					if (user.getUserId() == uId) {
						user.setEquipmentCount(eqCount);
						tv_eqtNum.setText(user.getEquipmentCount() + "");
					}
				} else if(intent.getAction().equalsIgnoreCase("familyJoined")){
					if (userId == LhbApplication.getInstance().getUserId()) {
						// 自己
					}
					// Joining or leaving a family reloads everything, so the family row and the
					// counters reflect the change.
					resetAllData();
				} else if(intent.getAction().equalsIgnoreCase("familyKickOut")){
					if (userId == LhbApplication.getInstance().getUserId()) {
						// 自己
					}
					resetAllData();
				} else if(intent.getAction().equalsIgnoreCase("refresh_user_info_by_id")){
					// When the broadcast names the shown id, the page switches to the current
					// user's id and reloads.
					int id = intent.getIntExtra("userId", 0);
					if (id == userId) {
						userId = LhbApplication.getInstance().getUserId();
						resetAllData();
					}
				} 
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}
	};
	/**
	 * Rows for the task gallery, rebuilt by setTaskRunnable and cleared by resetAllData.
	 */
	ArrayList<HashMap<String, Object>> taskData = null;
	/**
	 * Task list written by GetTaskThread on its worker thread and read by setTaskRunnable on the
	 * main thread.
	 */
	ArrayList<MyTast> tastlist = null;
	/**
	 * Stores the task list in the application, then lists only unfinished tasks (isStatus false)
	 * in the gallery. Any exception hides the whole task section.
	 */
	private Runnable setTaskRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				taskData = new ArrayList<HashMap<String, Object>>();
				LhbApplication.getInstance().setMyTastList(tastlist);
				for (MyTast mt : tastlist) {
					if (!mt.isStatus()) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("title", mt.getTitle());
						map.put("desc", mt.getDesc());
						try {
							// The task image string is used as an index into TASK_UNFINISHED. For
							// example, "3" picks entry 3 when the array is longer than 3. A value
							// of 0 or below, or out of range, uses entry 0. A non-numeric value is
							// logged and the row has no picture.
							int icon = Integer.valueOf(mt.getImage());;
							if (icon > 0 && icon < LhbConstant.TASK_UNFINISHED.length) {
								map.put("pic", LhbConstant.TASK_UNFINISHED[icon]);
							} else {
								map.put("pic", LhbConstant.TASK_UNFINISHED[0]);
							}
						} catch (Exception e) {
							LogUtil.d(this.getClass().getName(), "", e);
						}

						taskData.add(map);
					}
				}

				taskAdapter = new CommonAdapter(mActivity, taskData,
						R.layout.person_info_tast_item, 
						new String[] {"pic", "title", "desc" },
						new int[] {R.id.iv_tast, R.id.tv_tast_title, R.id.tv_tast_subtitle }, R.layout.person_info_tast_item);

				// Tapping any task opens the task list screen. The clicked position is not passed
				// on.
				taskGallery.setAdapter(taskAdapter);
				taskGallery
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
													View arg1, int arg2, long arg3) {
								Intent in = new Intent();
								in.setClass(mContext,
										MyTastActivity.class);
								startActivity(in);
								PersonInfoActivity_new.this.overridePendingTransition(0, 0);
							}
						});
 
			} catch (Exception e) {
				mHandler.post(hideTaskRunnable);
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};
	
	/**
	 * Hides the task section. Posted when the list is empty, loading fails, or building the
	 * gallery throws.
	 */
	private Runnable hideTaskRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				ll_mine_tast.setVisibility(View.GONE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			} 
		} 
	};

	/**
	 * Task gallery adapter, released in onDestroy.
	 */
	CommonAdapter taskAdapter;
	/**
	 * 进入编辑页面
	 */
	public View.OnClickListener toEditPersonInfo = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doEdit(null);
		}
	};
	
	/**
	 * Opens the game ranking. It is attached only on the user's own page.
	 */
	public View.OnClickListener toGameRank = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(PersonInfoActivity_new.this, GameRankActivity.class);
			startActivity(intent);
			PersonInfoActivity_new.this.overridePendingTransition(0, 0);
		}
	};

	/**
	 * 进入我的邀请
	 */
	public View.OnClickListener myInvitationClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("title", "我的邀请");
			intent.putExtra("tuid", userId);
			intent.setClass(PersonInfoActivity_new.this,
					MyInvitationListActivity.class);
			startActivity(intent);
			PersonInfoActivity_new.this.overridePendingTransition(0, 0);
		}
	};

	/**
	 * 进入我的家族,未加入家族时进入家族列表页面
	 */
	public View.OnClickListener familyClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (user != null) {
				if (user.getFamilyId() > 0) {
					Intent intent = new Intent();
					intent.putExtra("role", user.getFamilyRole() + "");
					intent.putExtra("familyId", user.getFamilyId() + "");
					intent.setClass(PersonInfoActivity_new.this,
							FamilyActivity.class);
					startActivity(intent);
					PersonInfoActivity_new.this.overridePendingTransition(0, 0);
				} else {
					// 进入家族列表页面
					Intent intent = new Intent();
					intent.setClass(PersonInfoActivity_new.this,
							FamilyListActivity.class);
					startActivity(intent);
					PersonInfoActivity_new.this.overridePendingTransition(0, 0);
				}
			}

		}
	};

	/**
	 * Opens the shown user's family with the guest role. It does nothing when they have no family.
	 */
	public View.OnClickListener guestFamilyClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (user != null) {
				if (user.getFamilyId() > 0) {
					Intent intent = new Intent();
					intent.putExtra("role", Family.ROLE_GUEST);
					intent.putExtra("familyId", user.getFamilyId() + "");
					intent.setClass(PersonInfoActivity_new.this,
							FamilyActivity.class);
					startActivity(intent);
					PersonInfoActivity_new.this.overridePendingTransition(0, 0);
				}
			}

		}
	};

	/**
	 * 进入我的祝福
	 */
	public View.OnClickListener myGreetingsClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String url = LhbApplication.getInstance().getServer() + "../web/"
					+ "zhufu.html?";
			if (LhbApplication.getInstance().getProperties() != null
					&& LhbApplication.getInstance().getProperties().getWebUrl() != null
					&& LhbApplication.getInstance().getProperties().getWebUrl()
							.length() > 0) {
				url = LhbApplication.getInstance().getProperties().getWebUrl()
						+ "zhufu.html?";
			}
			Intent intent = new Intent();
			intent.putExtra("title", "大喇叭");
			intent.putExtra(
					"url",
					url + "width="
							+ LhbApplication.getInstance().getDisplayWidth()
							+ "&height="
							+ LhbApplication.getInstance().getDisplayHeight());
			intent.setClass(PersonInfoActivity_new.this,
					PrivateWebviewActivity.class);
			startActivity(intent);
			PersonInfoActivity_new.this.overridePendingTransition(0, 0);
		}
	};
	/**
	 * The most recent remark-name dialog.
	 */
	private Dialog setMarkNameDialog;

	/**
	 * 设置备注名
	 */
	public View.OnClickListener onMarkNameClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				final EditText et = new EditText(ScreenManager.getScreenManager().getCurrentActivity());
				et.setMaxLines(1);
				et.setText(user.getMarkName());
				setMarkNameDialog = new AlertDialog.Builder(ScreenManager.getScreenManager().getCurrentActivity())
				.setTitle("请输入TA的备注名:")
				.setIcon(android.R.drawable.ic_dialog_info)
			
				.setView(et)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Input with a full-width or ASCII percent sign, or with a
						// StringUtils.getStrLen value above 30, is rejected with a toast, and the
						// dialog closes without saving.
						if (et.getText().toString().contains("％") || et.getText().toString().contains("%") || StringUtils.getStrLen(et.getText().toString()) > 30) {
							Toast.makeText(mActivity, "昵称不允许包含字符'%',并且不能超过15个汉字！", Toast.LENGTH_SHORT).show();
						} else {
							// setMaxLines limits the field's height, not what the user can type,
							// so a newline is rejected here before saving.
							if (et.getText().toString().contains("\n")) {
								Toast.makeText(mActivity, "不允许输入换行符", Toast.LENGTH_SHORT).show(); 
								return; 
							}
							new Thread() {
								@Override
								public void run() {
									try {
										int res = LhbApplication.getInstance()
												.getUserApi().setMarkName(
														LhbApplication
																.getInstance()
																.getUserId(), userId,
																et.getText().toString());  
										// A result of 0 or more stores the name locally and posts
										// showMarkName. A negative result or an exception shows a
										// failure toast.
										if (res >= 0) {
											user.setMarkName(et.getText().toString());
											mHandler.post(showMarkName);
										} else {
											msgTip = "失败:未知错误";
											mHandler.post(interfaceError);
										}
									} catch (LhbException e) {
										msgTip = "失败:" + e.getDesc();
										mHandler.post(interfaceError); 
										LogUtil.d(this.getClass().getName(), "", e);
									} catch (Exception e) {
										msgTip = "失败:未知错误";
										mHandler.post(interfaceError); 
										LogUtil.d(this.getClass().getName(), "", e);
									}
								}
							}.start();
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
	
		}
	};

	/**
	 * 进入登录页面
	 */
	private View.OnClickListener onLoginListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			toLoginActivity();
			return;
		}

	};
	/**
	 * 主线程mInit
	 */
	Runnable mInit = new Runnable() {
		@Override
		public void run() {
			showViewByUserId();
			initVisitor();
			initProtrailView();
			initOtherInfo();
			setUserHeadProtrail();
			if (progressbar != null) {
				progressbar.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * 图片点击,查看大图或进入添加相片页面
	 */
	AdapterView.OnItemClickListener protrailItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				if (user != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) parent
							.getItemAtPosition(position);
					if (map != null) {
						if ((Integer) map.get("isAdd") != 1) {
							// 查看功能
							int size = user.getImages().size();
							String[] images = new String[size];
							for (int i = 0; i < size; i++) {
								images[i] = user.getImages().get(i)
										.getBigImageUrl();
							}
							Intent intent = new Intent();
							int pos = (Integer) map.get("position");
							intent.putExtra("extra_image", pos);
							intent.putExtra("image_urls", images);
							intent.setClass(
									PersonInfoActivity_new.this.mContext,
									ImageDetailActivity.class);
							startActivity(intent);
							PersonInfoActivity_new.this.overridePendingTransition(0, 0);
						} else {
							Intent i = new Intent();
							i.putExtra("user", user);
							i.setClass(getApplicationContext(),
									PersonalAddPhoto.class);
							startActivity(i);
							PersonInfoActivity_new.this.overridePendingTransition(0, 0);
						}
					}
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * 接口出错提示
	 */
	Runnable interfaceError = new Runnable() {

		@Override
		public void run() {
			try {
				if (msgTip != null && !"".equals(msgTip))
					Toast.makeText(getApplicationContext(), msgTip,
							Toast.LENGTH_SHORT).show();
				if (progressbar != null) {
					progressbar.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}

		}
	};
	/**
	 * Shows the stored remark name after a successful save.
	 */
	Runnable showMarkName = new Runnable() {

		@Override
		public void run() {
			try { 
				tv_markName.setText(user.getMarkName());
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * 访客data
	 */
	public ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Visitor grid adapter. It is released before being replaced and again in onDestroy.
	 */
	public CommonAdapter visitorDapter;

	/**
	 * 显示访客数据
	 */
	Runnable showVisitorData = new Runnable() {

		/**
		 * 最多显示5个访客,满5个时第六个表示更多view
		 */
		@Override
		public void run() {
			// Cells are a sixth of the screen width, less 6. For example, 720 gives 120 - 6 = 114.
			int iconGridWidth = LhbApplication.getInstance().getDisplayWidth()
					/ 6;
			int GridHeight = 0;
			try {
				GridHeight = iconGridWidth - 6;
				int viewCount = 5;
				visitorData.clear();
				// An empty or null list hides the grid and shows the no-visitor text instead.
				if (visitorList == null || visitorList.size() <= 0) {
					visitorGridView.setVisibility(View.GONE);
					tv_novisitor.setVisibility(View.VISIBLE);
				} else {
					for (int i = 0; i < visitorList.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						// A missing avatar falls back to the default drawable. The "[visibility:]"
						// and "gone" strings are handed to CommonAdapter for the online, VIP and
						// prop views.
						if (visitorList.get(i).getImage() != null
								&& visitorList.get(i).getImage().length() != 0) {
							map.put("ivFriendImg", visitorList.get(i).getImage());
						} else {
							map.put("ivFriendImg",
									R.drawable.default_avatar_sml);
						}
						map.put("userId", visitorList.get(i).getUserId());

						if (visitorList.get(i).isOnline()) {
							map.put("isOnline", "[visibility:]visible");
						} else {
							map.put("isOnline", "[visibility:]gone");
						}

						int vipValue = visitorList.get(i).getVip();
						if (vipValue > 0 && vipValue < 6) {
							// VIP等级图标按等级顺序排列
							map.put("vipFlag", R.drawable.vip1 + vipValue-1);
						} else {
							map.put("vipFlag", "gone");
						}

						if (visitorList.get(i).getEquipmentUrl() != null
								&& visitorList.get(i).getEquipmentUrl().length() > 0) {
							map.put("propImg", visitorList.get(i).getEquipmentUrl());
						} else {
							// 道具未显示
							map.put("propImg", "gone");
						}

						visitorData.add(map);
						// Worked cases: with 8 visitors the loop stops after index 4, giving 5
						// rows plus the more tile. With exactly 5 visitors all 5 are added, the
						// count also reaches 5, and the more tile is added too. With 3 visitors
						// there is no more tile.
						if (visitorList.size() > viewCount) {
							if (i == viewCount - 1) {
								break;
							}
						}
					}
					if (visitorData.size() == viewCount) {// 达到五个显示更多图标
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivFriendImg", R.drawable.visitors_morebox);
						// A userId of -1 marks the more tile for the click handler.
						map.put("userId", -1);
						map.put("isOnline", "[visibility:]gone");
						map.put("vipFlag", "gone");
						map.put("propImg", "gone");
						visitorData.add(map);
					}

					visitorGridView.setVisibility(View.VISIBLE);
					tv_novisitor.setVisibility(View.GONE);

					// 更新用户gallery显示数据
					if (visitorDapter != null) {
						visitorDapter.release();
					}
					visitorDapter = new CommonAdapter(mContext, visitorData,
							R.layout.visitorgalleryitem, new String[] {
									 "ivFriendImg", "isOnline","vipFlag","propImg" },
							new int[] { R.id.friendsPic, R.id.online, R.id.iv_vflag, R.id.iv_car },
							R.layout.visitorgalleryitem, true, GridHeight);
					visitorGridView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
					visitorGridView.setAdapter(visitorDapter);
					visitorGridView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> adapter,
										View arg1, int pos, long arg3) {
									try {
										@SuppressWarnings("unchecked")
										HashMap<String, Object> map = (HashMap<String, Object>) adapter
												.getItemAtPosition(pos);
										// The more tile opens the visitor list, type 7, for the
										// shown user. A visitor tile opens that user's profile
										// with "source", which pushes it onto the history stack.
										int uId = (Integer) map.get("userId");
										if (map != null) {
											if (uId == -1) {// 更多访客
												Intent in = new Intent();
												in.putExtra("type", 7);
												in.putExtra("tUserId", userId);
												in.putExtra("title", "访客");
												in.setClass(
														getApplicationContext(),
														SimpleFriendListActivity.class);
												startActivity(in);
				
											} else {
												Intent in = new Intent();
												in.putExtra("userId", uId + "");
												in.putExtra("source", "self");
												in.setClass(
														getApplicationContext(),
														PersonInfoActivity_new.class);
												startActivity(in);
												// A page that was itself opened from a profile
												// finishes, so going back from the new page goes
												// through onKeyDown's stack rather than through
												// stacked activities.
												if(isFromSelf) {
													PersonInfoActivity_new.this.finish();
												}
				
											}
										}
									} catch (Exception e) {
										LogUtil.d(this.getClass().getName(), "",
												e);
									}
				
								}
							});
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * 加载访客列表
	 */
	public void initVisitor() {
		try {
			pb_loadVisitor.setVisibility(View.VISIBLE);
			visitorGridView.setVisibility(View.GONE);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

		new Thread() {

			@Override
			public void run() {
				try {
					msgTip = "";
					// 有缓存就不从服务端获取数据
					if (visitorList == null || visitorList.size() == 0) {
						boolean cached = false;
						synchronized (PersonInfoActivity_new.class) {
							if (visiterMap != null
									&& visiterMap.containsKey(userId)) {
								visitorList = visiterMap.get(userId);
								cached = true;
							}
						}
						// On a cache miss the server is queried with fixed arguments and the
						// result cached for this id, even when it comes back empty.
						if (!cached) {
							visitorList = LhbApplication.getInstance()
									.getUserApi()
									.queryResentVisitor(userId, 1, 6, 1, 0);
							synchronized (PersonInfoActivity_new.class) {
								if (visiterMap != null) {
									visiterMap.put(userId, visitorList);
								}
							}
						}

					}
					mHandler.post(showVisitorData);
				} catch (LhbException e) {
					msgTip = e.getDesc();
					mHandler.post(interfaceError);
				} catch (IOException e) {
					msgTip = "请求失败，网络不给力！";
					mHandler.post(interfaceError);
				} catch (Exception e) {
					msgTip = "请求失败，网络不给力！";
					mHandler.post(interfaceError);
				} finally {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (pb_loadVisitor != null) {
								pb_loadVisitor.setVisibility(View.GONE);
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 点击特别关注
	 * 
	 * @param view
	 */
	public void onClickSpecialFocus(View view) {
		try {
			if (user != null) {
				specialFollow();
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * 点击关注
	 * 
	 * @param view
	 */
	public void onClickFocus(View view) {
		try {
			if (user != null) {
				follow();
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Shows a login prompt with a "don't ask again" checkbox. Either button stores settingStr as
	 * true when the box is ticked. The first button opens login, and the second follows the user
	 * when type is 0.
	 */
	private void showLoginAlertDialog(String Title, String Message,
			String btn1, String btn2, int type, final String settingStr) {
		try{
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView textView = new TextView(this);
			textView.setText(Message);
			final CheckBox checkBox = new CheckBox(this);
			checkBox.setText("下次不再询问");
			layout.addView(textView);
			layout.addView(checkBox);
			( new AlertDialog.Builder(this))
					.setTitle(Title)
					.setCancelable(false)
					.setPositiveButton(btn1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (checkBox.isChecked()) {
										LhbApplication
												.getInstance()
												.getDatabaseInterface()
												.addSetting(
														settingStr,
														true);
									}
									dialog.dismiss();
									toLoginActivity();
								}
							})
					.setNegativeButton(btn2,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (checkBox.isChecked()) {
										LhbApplication
												.getInstance()
												.getDatabaseInterface()
												.addSetting(
														settingStr,
														true);
									}
									if (type == 0) {
										follow();
									}
								}
							}).setView(layout).show();
		}catch(Exception e){
			
		}
	}

	/**
	 * 关心/取消关心某人
	 */
	private void specialFollow() {
		new Thread() {
			@Override
			public void run() {
				try {
					msgTip = "";
					if (user.isSpecialFollowed()) {
						LhbApplication
								.getInstance()
								.getUserApi()
								.unspecialfollow(
										LhbApplication.getInstance()
												.getUserId(), user.getUserId());
						user.setSpecialFollowed(false);
						msgTip = "取消关心成功";
					} else {
						LhbApplication
								.getInstance()
								.getUserApi()
								.specialfollow(
										LhbApplication.getInstance()
												.getUserId(), user.getUserId());
						user.setSpecialFollowed(true);
						msgTip = "关心成功";
					}

					mHandler.post(specialFollowSuccess);
				} catch (LhbException e) {
					LogUtil.e("", "", e);
					msgTip = e.getDesc();
					mHandler.post(interfaceError);
				} catch (Exception e) {
					msgTip = "关注失败";
					mHandler.post(interfaceError);
				}
			}
		}.start();
	}

	/**
	 * 关注/取消关注某人
	 */
	private void follow() {
		new Thread() {
			@Override
			public void run() {
				try {
					msgTip = "";
					if (user.isFollowed()) {
						LhbApplication
								.getInstance()
								.getUserApi()
								.unfollow(LhbApplication.getInstance().getUserId(), user.getUserId());
						user.setFollowed(false);
						msgTip = "取消关注成功";
					} else {
						LhbApplication
								.getInstance()
								.getUserApi()
								.follow(LhbApplication.getInstance().getUserId(), user.getUserId());
						user.setFollowed(true);
						msgTip = "关注成功";
					}
					mHandler.post(followSuccess);
				} catch (LhbException e) {
					LogUtil.e("", "", e);
					msgTip = e.getDesc();
					mHandler.post(interfaceError);
				} catch (Exception e) {
					msgTip = "关注失败";
					mHandler.post(interfaceError);
				}
			}
		}.start();
	}

	/**
	 * 关注之后的操作
	 */
	Runnable followSuccess = new Runnable() {

		@Override
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), msgTip,
						Toast.LENGTH_SHORT).show();
				if (user.isFollowed()) {
					tv_focus.setText("已关注");
				} else {
					tv_focus.setText("+关注");
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			} catch (OutOfMemoryError e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * 关心之后的操作
	 */
	Runnable specialFollowSuccess = new Runnable() {

		@Override
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), msgTip,
						Toast.LENGTH_SHORT).show();
				if (user.isSpecialFollowed()) {
					tv_special_focus.setText("取消");
				} else {
					tv_special_focus.setText("关心");
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			} catch (OutOfMemoryError e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Opens the task list screen with isClickable false, unlike the gallery click, which passes no
	 * extras.
	 */
	public void toMyTast(View v) {
		Intent in = new Intent();
		in.setClass(PersonInfoActivity_new.this,
				MyTastActivity.class);
		in.putExtra("isClickable", false);
		in.putExtra("tabType", "myTab");
		startActivity(in);
		PersonInfoActivity_new.this.overridePendingTransition(0, 0);
	}

	/**
	 * 进入个人资料编辑页面
	 * 
	 * @param v
	 */
	public void doEdit(View v) {
		Intent i = new Intent();
		i.setClass(PersonInfoActivity_new.this,
				PersonalInfoEditor.class);

		i.putExtra("tabType", "myTab");
		i.putExtra("isClickable", true);
		startActivity(i);
		PersonInfoActivity_new.this.overridePendingTransition(0, 0);
	}

	/**
	 * 频道编辑页面
	 * 
	 * @param v
	 */
	public void toEditChannel(View v) {
		if (!LoginCheckUtil.isRegisterUser()) {
			// 非注册用户不能跳转到编辑页面
			showLoginDialog("非注册用户，不能新建频道，马上注册一个账号吧？");
		} else {
			Intent i = new Intent();
			i.setClass(PersonInfoActivity_new.this, ChannelEditActivity.class);
			startActivity(i);
			PersonInfoActivity_new.this.overridePendingTransition(0, 0);
		}
	}

	/**
	 * 点击聊天
	 * 
	 * @param view
	 */
	public void onClickChatting(View view) {
		try {
			if (user == null) {
				ToastUtil.showMessage(this, "获取用户信息失败,请稍后再试!");
				new Thread() {

					@Override
					public void run() {
						try {
							user = LhbApplication.getInstance().getUserApi()
									.queryUserInfoById(userId);
						} catch (Exception e) {
							LogUtil.d(this.getClass().getName(), "", e);
						}
					}
				}.start();

			} else {
				Intent intent = new Intent();
				intent.setClass(mContext, ChartingActivity.class);
				intent.putExtra("target", userId + "");
				intent.putExtra("source", LhbApplication.getInstance()
						.getUserId()
						+ "");
				intent.putExtra("senderName", user.getNickName());
				intent.putExtra("userImgUrl", user.getImage());
				intent.putExtra("senderSigning", user.getSigning());
				intent.putExtra("sex", user.getSex() + "");
				startActivity(intent);
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	/**
	 * 点击赠歌
	 * 
	 * @param view
	 */
	public void onClickSendSong(View view) {
		try {
			ShareUtil.sendSong(mActivity, user, 1,
					null);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	/**
	 * 点击赠送礼物
	 * 
	 * @param view
	 */
	public void onClickSendGift(View view) {
		try {
			Intent intent = new Intent();
			intent.setClass(mActivity, GiftListActivity.class);
			intent.putExtra("user", user);
			startActivity(intent);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * 点击送道具
	 * 
	 * @param view
	 */
	public void onClickGiveEquipment(View view) {
		try {
			Intent intent = new Intent();
			intent.setClass(mActivity, GiveEquipmentActivity.class);
			intent.putExtra("tUserId", user.getUserId());
			intent.putExtra("tUserName", user.getNickName());
			startActivity(intent);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * 点击举报
	 * 
	 * @param view
	 */
	public void onClickReport(View view) {
		Intent intent = new Intent();
		intent.putExtra("tUserId", userId);
		intent.putExtra("tabType", "myTab");
		intent.setClass(PersonInfoActivity_new.this,
				ReportBadMessageActivity.class);
		startActivity(intent);
		PersonInfoActivity_new.this.overridePendingTransition(0, 0);
	}

	/**
	 * The block operation sent to setIntoBlackList: 1 when the user is already blocked (unblock)
	 * and 0 otherwise. It is set while the dialog is built and read later by the worker thread.
	 */
	int status = 0;

	/**
	 * 点击拉黑
	 * 
	 * @param view
	 */
	public void onClickIntoBlackList(View view) {
		String message = "";
		if (user != null) {
			if (user.isBlackStatus()) {
				message = "该用户已被你拉黑了，你确定要取消拉黑吗？";
				status = 1;
			} else {
				message = "用户被拉黑之后不能对你加关注、写评论、砸蛋、发消息和点歌，你确定吗？";
				status = 0;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage(message);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					msgTip = "";
					new Thread() {
						public void run() {
							try {
								LhbApplication
										.getInstance()
										.getUserApi()
										.setIntoBlackList(
												LhbApplication.getInstance()
														.getUserId(), userId, status);
								if (user.isBlackStatus()) {
									user.setBlackStatus(false);
								} else {
									user.setBlackStatus(true);
								}
								Intent intent = new Intent("refresh_black_list");
								sendBroadcast(intent);
								msgTip = "操作成功";
								mHandler.post(resetFocusStatus);
							} catch (LhbException e) {
								msgTip = e.getDesc();
								mHandler.post(interfaceError);
							} catch (IOException e) {
								msgTip = "你的网络不给力，请稍后再试！";
								mHandler.post(interfaceError);
							} catch (Exception e) {
								msgTip = "未知错误";
								mHandler.post(interfaceError);
							}
						}
					}.start();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.show();
		}
	}

	/**
	 * 重新设置拉黑按钮的状态
	 */
	public Runnable resetFocusStatus = new Runnable() {
		public void run() {
			if (user != null && user.isBlackStatus()) {
				tv_blackStatus.setText("取消拉黑");
			} else {
				tv_blackStatus.setText("拉黑");
			}
			ToastUtil.showMessage(getApplicationContext(), msgTip);
		}
	};
	/**
	 * 点击赞
	 * 
	 * @param view
	 */
	public void onClickPraise(View view) {
		if (user != null) {
			if (LhbApplication.getInstance().getUserId() == userId
					&& user.getPraiseCount() >= 0) {
				// 进入查看被赞页面
				Intent in = new Intent();
				in.putExtra("type", 8);
				in.putExtra("tUserId", userId);
				in.putExtra("title", "赞过我的人");
				in.setClass(getApplicationContext(),
						SimpleFriendListActivity.class);
				startActivity(in);
				PersonInfoActivity_new.this.overridePendingTransition(0, 0);
			} else {
				if (user.isPraise()) {
					Toast.makeText(mContext, "您已经赞过了哦~", Toast.LENGTH_SHORT)
							.show();
					return;
				} else {
					// 成功之后修改用户信息里面的赞的个数和是否已点赞,然后刷新赞的显示
					msgTip = "";
					new Thread() {
						@Override
						public void run() {
							try {
								int praiseCount = LhbApplication
										.getInstance()
										.getUserApi()
										.praising(
												LhbApplication.getInstance()
														.getUserId(), userId,
												1);
								if (praiseCount > 0) {
									user.setPraise(true);
									user.setPraiseCount(praiseCount);
								}
								// Setting msgTip to null makes interfaceError only hide the
								// spinner, without a toast.
								msgTip = null;
								mHandler.post(interfaceError);
							} catch (LhbException e) {
								msgTip = e.getDesc();
								mHandler.post(interfaceError);
							} catch (IOException e) {
								msgTip = "你的网络不给力，请稍后再试！";
								mHandler.post(interfaceError);
							} catch (Exception e) {
								msgTip = "未知错误";
								mHandler.post(interfaceError);
							} finally {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										tv_doTop.setText(user.getPraiseCount() + "");
										if (user.getPraiseCount() == 0) {
											ll_doTop.setBackgroundResource(R.drawable.zan_gray);
										} else {
											ll_doTop.setBackgroundResource(R.drawable.zan_orange);
										}
									}
								});
							}
						}
					}.start();
				}
			}
		}
	}

	/**
	 * Turns the back key into a return to the previous profile taken from the shared history.
	 * super still handles the key afterwards, so this page closes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		try {
			// Runs for each back key press. The current page pushed its own id when opened with
			// "source", so a top entry equal to userId is dropped and the entry below it is
			// reopened. An empty stack throws; the exception is logged and the key still reaches
			// super.
			int uid = stack.pop();
			boolean self = selfStack.pop();
			if (uid == userId) {
				uid = stack.pop();
				self = selfStack.pop();
			}
			// Worked example: A opened fresh, then visitor B pushes [B], then B opens C, which
			// pushes [B, C], and B finishes. Back on C pops C, which matches, then pops B and
			// reopens B with "source", and B pushes itself again. Back on that B then pops B,
			// finds the stack empty and falls through to super.
			Intent in = new Intent();
			in.putExtra("userId", uid + "");
			if (self) {
				in.putExtra("source", "self");
			}
			in.setClass(getApplicationContext(), PersonInfoActivity_new.class);
			startActivity(in);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 重写OnDestory
	 */
	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(bcReceiver);
			if (iv_creatorImage != null
					&& iv_creatorImage.getBackground() != null) {
				iv_creatorImage.getBackground().setCallback(null);
			}
			if (userBitmap != null) {
				userBitmap.recycle();
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

		if (animTimer != null) {
			animTimer.cancel();
			animTimer = null;
		}
		if (animTimerTask != null) {
			animTimerTask = null;
		}
		try {
			if (taskAdapter != null) {
				taskAdapter.release();
				taskAdapter = null;
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		try {
			if (visitorDapter != null) {
				visitorDapter.release();
				visitorDapter = null;
			}
			 MyImageLoader.getInstance().releaseImageResource(getClass().toString() + tag);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		} 
		super.onDestroy();
	}

	/**
	 * Loads the task list for the given id. It uses the list cached in the application, or queries
	 * the server when that is null, then posts the gallery build or the hide.
	 */
	class GetTaskThread extends Thread {
		private int userId;

		public GetTaskThread(int userId) {
			this.userId = userId;
		}

		@Override
		public void run() {
			try {
				tastlist = LhbApplication.getInstance().getMyTastList();
				if (tastlist == null) {
					tastlist = LhbApplication.getInstance()
							.getUserApi().queryMyTast(userId);
				}

				if (tastlist != null && tastlist.size() > 0) {

					mHandler.post(setTaskRunnable);
				} else { 
					mHandler.post(hideTaskRunnable);
				}

			} catch (Exception e) { 
				mHandler.post(hideTaskRunnable);
			}

		}

	}

	/**
	 * Tasks are loaded only for the user's own page. On other pages showViewByUserId already hides
	 * the section.
	 */
	public void initTast() {
		if (userId == LhbApplication.getInstance().getUserId()) {
			GetTaskThread t = new GetTaskThread(userId);
			t.start();
		}

	}

	/**
	 * Click handler selected by a type code. Most cases set extras and activityClass and share the
	 * launch at the end. A code with no case, or with no privilege, leaves activityClass null and
	 * opens nothing.
	 */
	class OnClickListener implements View.OnClickListener {
		private int type;

		public OnClickListener(int type) {
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			Class activityClass = null;
			switch (type) {
			// The list type is 0 for the user's own channels and 1 for another user's channels.
			// tUserId is always the shown id.
			case 0:// 自己主页跳转到我的频道,他人主页跳转到TA的频道
				if (userId == LhbApplication.getInstance().getUserId()) {
					i.putExtra("type", 0);
					i.putExtra("title", "我的频道");
				} else {
					i.putExtra("title", "TA的频道");
					i.putExtra("type", 1);
				}
				i.putExtra("tUserId", userId);
				activityClass = RadioListActivity.class;
				break;
			case 1:// 上传文件
				// Unregistered users get the login dialog and return before anything launches.
				if (!LoginCheckUtil.isRegisterUser()) {
					// 非注册用户不能使用上传功能
					showLoginDialog("非注册用户，不能使用上传功能，马上注册一个账号吧？");
					return;
				} else {
					i.putExtra("userId", userId+"");
					activityClass = UploadManagerActivity.class;
				}
				break;
			case 2:// 我的收藏
				i.putExtra("type", 2);
				i.putExtra("title", "收藏");
				i.putExtra("tUserId", userId);
				activityClass = RadioListActivity.class;
				break;
			case 3:
				// Passes the shown id, sex and nickname to the honour screen.
				i.putExtra("tUserId", userId);
				i.putExtra("sex", user.getSex() + "");
				i.putExtra("nickName", user.getNickName());
				activityClass = PersonHonourActivity.class;
				break;
			case 4:
				activityClass = MyLedouActivity.class;
				break;

			case 6:// 动态
				i.putExtra("dynamicType", 1);
				i.putExtra("tUserId", userId);
				activityClass = PersoninfoDynamicActivity.class; 
				break;
			// The flower help URL uses the same base choice as the calendar: the server plus
			// "../web/", replaced by the properties web URL when that is non-empty.
			case 7:// 鲜花获取说明
				String url = LhbApplication.getInstance().getServer()
						+ "../web/" +  "help/xianhua.html?";
				url += "width=" + LhbApplication.getInstance().getDisplayWidth()
						+ "&height="
						+ LhbApplication.getInstance().getDisplayHeight();
				if (LhbApplication.getInstance().getProperties() != null
						&& LhbApplication.getInstance().getProperties().getWebUrl() != null
						&& LhbApplication.getInstance().getProperties().getWebUrl().length() > 0) {
					url = LhbApplication.getInstance().getProperties().getWebUrl()
							+ "help/xianhua.html?";
					url += "width="
							+ LhbApplication.getInstance().getDisplayWidth()
							+ "&height="
							+ LhbApplication.getInstance().getDisplayHeight();
				}
				i.putExtra("title", "鲜花获取说明");
				i.putExtra("url", url);
				activityClass = PrivateWebviewActivity.class;
				break;
			case 8:// 已听频道
				i.putExtra("type", 8);
				i.putExtra("title", "已听频道");
				i.putExtra("tUserId", userId);
				activityClass = RadioListActivity.class;
				break;
			case 10:// 获取其他用户的粉丝
				i.putExtra("type", 5);
				i.putExtra("tUserId", userId);
				i.putExtra("title", "粉丝列表");
				activityClass = SimpleFriendListActivity.class;
				break;
			case 11:// 特权
				// Privileges open only for users with isPrivGrade. Others get a toast.
				if (user != null && user.isPrivGrade()) {
					activityClass = PrivilegeActivity.class; 
				} else {
					Toast.makeText(mActivity, "您还没特权哦，努力升级吧~", Toast.LENGTH_SHORT).show();
				}
				break;
			case 13:// 温馨提示
				// Builds and starts its own intent, so activityClass stays null and the shared
				// launch below is skipped.
				String url1 = LhbApplication.getInstance().getServer()
						+ "../web/" + "tips.html?";
				if (LhbApplication.getInstance().getProperties() != null
						&& LhbApplication.getInstance().getProperties().getWebUrl() != null
						&& LhbApplication.getInstance().getProperties().getWebUrl().length() > 0) {
					url1 = LhbApplication.getInstance().getProperties()
							.getWebUrl()+ "tips.html?";
				}
				url1 += "width=" + LhbApplication.getInstance().getDisplayWidth()
						+ "&height="
						+ LhbApplication.getInstance().getDisplayHeight(); 
				Intent in = new Intent();
				in.putExtra("title", "温馨提示");
				in.putExtra("url", url1);
				in.setClass(PersonInfoActivity_new.this,
						PrivateWebviewActivity.class);
				in.putExtra("tabType", "myTab");
				in.putExtra("isClickable", true);
				startActivity(in);
				PersonInfoActivity_new.this.overridePendingTransition(0, 0);
				break;
			case 12:// 道具
				i.putExtra("tUserId", userId);
				// Equipment opens the editable list on the user's own page and the simple list for
				// others.
				if (userId == LhbApplication.getInstance().getUserId()) {
					activityClass = MyEquipmentActivity.class;
				} else {
					activityClass = EquipmentSimpleListActivity.class;
				}
				break;
			case 100://我的礼物
				i.putExtra("tUserId", userId);
				activityClass = MyGiftsCategoryActivity.class;
				break;
			}
			// Shared launch: every target opened here gets tabType "myTab" and isClickable true,
			// and no transition animation.
			if (activityClass != null) {
				i.setClass(PersonInfoActivity_new.this, activityClass);
				i.putExtra("tabType", "myTab");
				i.putExtra("isClickable", true);
				startActivity(i);
				PersonInfoActivity_new.this.overridePendingTransition(0, 0);
			}
		}
	}

	/**
	 * Forces a reload of the shown profile. It drops the visitor list and this id's cache entries
	 * under the lock, then reruns init and initTast. Other users' pages refetch only because the
	 * entry is removed.
	 */
	public void resetAllData() {
		visitorList = null;
		synchronized (PersonInfoActivity_new.class) {
			visiterMap.remove(userId);
			userMap.remove(userId);
		}
		taskData = null;
		viewpagerAdapter = null;
		init();
		initTast();
		
	}

	/**
	 * On the user's own page the gift count goes to the view found by id tv_giftNum. On another
	 * user's page it goes to tv_fileNum.
	 */
	private void setUploadText() {
		try {
			if (user != null) {
				if (userId == LhbApplication.getInstance().getUserId()) {
					tv_uploadNum.setText(user.getGiftCount()+"");
				} else {
					tv_fileNum.setText(user.getGiftCount()+"");
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * 获取缓存上传列表的缓存的个数
	 */
	private int getUploadNumber() {
		int i = 0;
		try {
			if (LhbApplication.getInstance().getUploadRecordList() != null
					&& LhbApplication.getInstance().getUploadRecordList()
							.size() > 0) {

				i = LhbApplication.getInstance().getUploadRecordList().size();
			} else if (LhbApplication.getInstance().getUploadInterface()
					.getInstantUploadQueue() != null
					&& LhbApplication.getInstance().getUploadInterface()
							.getInstantUploadQueue().size() > 0) {
				i = LhbApplication.getInstance().getUploadInterface()
						.getInstantUploadQueue().size();
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		return i;
	}

	@Override
	protected void onResume() {
		if (LhbApplication.getInstance().getCurrentUser() == null) {
			new Thread() {
				@Override
				public void run() {
					login();
				}
			}.start();
		} else {
			if (userId == LhbApplication.getInstance().getUserId()) {
				setUploadText();
			}
		}
		
		super.onResume();
	}

	/**
	 * Runs on worker threads. A non-empty stored third-party id is tried first, with its stored
	 * type and the IMSI. If that yields no user or an id of 0 or below, it logs in by IMSI and
	 * clears both stored values. Any user found becomes the application user and the shown id.
	 */
	private void login() {
		try {
			String otherCountId = LhbApplication.getInstance()
					.getDatabaseInterface().queryStringSetting("otherCountId");
			if (!"".equals(otherCountId)) {
				user = LhbApplication.getInstance().getUserApi()
						.login2(
								otherCountId,
								LhbApplication.getInstance()
										.getDatabaseInterface()
										.queryStringSetting("otherCountType"),
								LhbApplication.getInstance().getImsi(), 0);
			}
			if (user == null || user.getUserId() <= 0) {
				user = LhbApplication.getInstance().getUserApi()
						.login(LhbApplication.getInstance().getImsi());
				LhbApplication.getInstance().getDatabaseInterface()
						.addSetting("otherCountId", "");
				LhbApplication.getInstance().getDatabaseInterface()
						.addSetting("otherCountType", "");
			}
		} catch (Exception e) {
			LogUtil.d("PersonInfoActivity_new", "login fail..");
		}
		if (user != null) {
			LhbApplication.getInstance().setUser(user);
			userId = user.getUserId();
		}
	}

	/**
	 * Each tick checks the equipment id again and posts a visibility toggle of the equipment image
	 * to the main thread, so the image blinks on and off once a second.
	 */
	class AnimTimerTask extends TimerTask {
		@Override
		public void run() {
			if (user.getEquipmentId() > 1000) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							if (iv_car.getVisibility()==View.GONE) {
								iv_car.setVisibility(View.VISIBLE);
							} else {
								iv_car.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							LogUtil.e("", "", e);
						} 
					}
				});
			}
		}
	}
}
