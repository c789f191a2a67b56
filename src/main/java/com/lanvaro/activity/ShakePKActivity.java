/*
 * Runs the screen for a shake PK match between the current live radio and an opposing radio.
 * onCreate checks that the live engine is in the rock PK scene and reads the opponent, bet and
 * time figures from the intent. It then builds either a player layout, with the contribution board
 * on a dark background, or an audience layout, with the comment bar, emoji grid, popup menu and
 * mic toggle. The match starts either at once or after a five-step countdown, and from then on
 * mLiveReceiver drives the screen: reports update scores, portraits and falling gifts, bet
 * messages update totals and add comment rows, second ticks update the clock, and the end message
 * opens the result dialog. Comments go to a marquee queue for players and to a list capped at 25
 * rows for the audience. onDestroy dismisses open dialogs, frees gift images and unregisters the
 * receiver.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.ext.SatelliteAnimationCreator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.EmotionGridAdapter;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.component.ParentView4PK;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.dialog.GiftlistDialog;
import com.lanvaro.dialog.ShakePKResultDialog;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.LiveClient;
import com.lanvaro.live.message.BetRockPKReq;
import com.lanvaro.live.message.BetRockPKRes;
import com.lanvaro.live.message.EndRockPKReq;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.live.model.RockGift;
import com.lanvaro.live.model.RockPKReport;
import com.lanvaro.model.Equipment;
import com.lanvaro.model.User;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ParseMsgUtil;
import com.lanvaro.util.ScreenManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Views are only changed on the main thread: the receiver, click listeners and mHandler runnables
 * run there. Background threads here only call the engine, look up equipment or fetch gift images,
 * and they hand any view work back through mHandler.
 */
public class ShakePKActivity extends NewCommonActivity {

    private EditText et_comment;
    private EmotionGridAdapter emoAdapter;
    private GridView gvEmotion;
    private LinearLayout ll_liveComment, ll_rockPKQuit;
    private ImageButton ib_face;
    private ImageView ivGiftView, ivMenu;
    /**
     * True while the emoji grid is shown in place of the soft keyboard. emotion_listener flips it,
     * and the HIDE_INPUTMETHOD case of mHandler reads it so the comment bar stays open while the
     * grid is up.
     */
    private boolean isEmotionShowing = false;
    private Button btn_sendComment;
    private TextView tv_title, tv_rightOperation;
    private ProgressDialog progressDialog;
    /**
     * Gift table built in onCreate. Index 0 is a local entry with id 0 and the a000 image, index 1
     * is a local entry with id -1 and the flower image, and the engine's gifts follow from index
     * 2. dropGift searches it by id, and clearGiftData frees its images.
     */
    private RockGift[] rockPKGifts;
    private static int[] DRAWABLES = { R.drawable.ic_live_comment };
    private ShareDialogAdapter adapter;
    private GiftlistDialog giftDialog;
    private View view, rlCommentBar;
    private PopupWindow popMenu;
    /**
     * Played on the menu icon in turns: the left rotation when the popup opens and the inverse
     * when it closes, with rotated recording which one comes next.
     */
    private Animation mainRotateLeft, mainRotateRight;
    /**
     * Flipped on every startMenuAnimation call. Because hidePopupMenu only animates after an
     * actual dismiss, the flag stays paired with whether the popup is showing.
     */
    private boolean rotated = false;
    /**
     * Offsets passed to showAtLocation with right and bottom gravity. x is the menu margin, and y
     * is the menu icon's layout height plus that margin, which keeps the popup above the icon.
     */
    private int x = 0;
    private int y = 0;
    private LinearLayoutForListView  listComment;
    /**
     * Backing rows for the audience comment list, newest first. Rows go in at index 0, and once
     * there are more than 25 the last row is removed. Both the data and the shown views are
     * trimmed together in showSendedLiveComment and addViewToFirst.
     */
    private List<HashMap<String, Object>> commentData = Collections
            .synchronizedList(new ArrayList<HashMap<String, Object>>());
    private CommonAdapter simpleAdapter;
    /**
     * What codes mHandler switches on: 3 only focuses the comment field, and 4 hides the comment
     * bar unless the emoji grid is showing.
     */
    private static final int SHOW_INPUTMETHOD = 3;
    private static final int HIDE_INPUTMETHOD = 4;
    private ScrollView scrollview;
    private InputMethodManager imm;
    private ShakePKResultDialog resultDialog;
    /**
     * Read from the isPlayer extra. It selects the player or audience layout in onCreate, the
     * marquee or list path in addLiveComment, the exit warning text in escape, and whether rank
     * and personal score are filled in by updateViewByReport.
     */
    private boolean isPlayer = false;
    // 用于悬浮显示信息。
    private TextView tvTitleView;
    // 评论最多的汉字数。
    private int msgLengthLimit = 30;
    private TextView tvLeftTime;
    /**
     * Keeps the marquee to one line at a time. showContentAnimation sets it when an animation
     * starts. It is cleared by the delayed runnable that ends that animation, or by the catch
     * block if starting it failed.
     */
    private boolean isConmentRuning;
    private ImageView ivCountDown, ivMic;
    private RelativeLayout rlCountDown;
    private TextView tvSelected;
    private TextView tvSelfBetLedou,tvOppBetLedou;
    private TextView tvSelfScore,tvOppScore;
    private TextView tvMySelfBet,tvMyOppBet;
    private ImageView ivSelfRadioImage,ivOppRadioImage;
    private ImageView ivSelfPlayerImage1, ivOppPlayerImage1,ivSelfPlayerImage2, ivOppPlayerImage2,ivSelfPlayerImage3, ivOppPlayerImage3;
    private ImageView ivSelfPlayerArrowImage1, ivOppPlayerArrowImage1,ivSelfPlayerArrowImage2, ivOppPlayerArrowImage2,ivSelfPlayerArrowImage3, ivOppPlayerArrowImage3;
    private String oppRadioName,oppRadioImage;
    private int oppRadioId;
    private RelativeLayout rlShakePKInfo, rlPlayerInfo;
    // 我方的贡献榜id。
    private short[] ourPlayer = new short[3];
    // 对方的贡献榜id。
    private short[] oppPlayer = new short[3];
    // 定义一个运行标志。
    private boolean isCountDownRunning = false;
    /**
     * Fetched from the engine on the first setMicState call that finds a live session, then reused
     * by micListener and by the callstate_busy branch of the receiver.
     */
    private IAudioMixer mixer;
    
    /**
     * From the isAttend extra. When false, onCreate plays the countdown and starts the PK five
     * seconds later. When true, it starts at once and resumes the host's live stream and
     * background music.
     */
    private boolean isAttend = false;
    /**
     * Totals bet on this side and on the opposing side. They seed the bet labels in init and are
     * replaced on screen by later bet broadcasts.
     */
    private int totalBet1,totalBet2;
    /**
     * myBet1 and myBet2 are this user's own bets on each side, and time is the starting clock, all
     * taken from extras. leftTime follows the update_game_leftsecond broadcast, and the endRockPK
     * branch uses it to hold back the result dialog.
     */
    private short myBet1,myBet2,leftTime,time;
    private int ledou;
    private TextView tvSpeed;
    /**
     * Round copy of the small default avatar. It goes into all six contribution board slots so
     * they show a placeholder until a report supplies real portraits.
     */
    private Bitmap roundDefaultImg;
    
    /**
     * Created as a field, so it is bound to the thread that builds the activity, and everything
     * posted to it runs on the UI thread. It drives countdown steps, the delayed PK start, comment
     * list updates, marquee timing and the ten-second fallback close.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case SHOW_INPUTMETHOD:
                et_comment.requestFocus();
                break;
            case HIDE_INPUTMETHOD:
                // Only the bar hides here. If the emoji grid is open the message is ignored, so
                // the user's half-written comment stays.
                if (!isEmotionShowing) {
                    hideCommentBar();
                }
                break;
            default:
                break;
            }
        };
    };
    
    private TextView tvScore,tvRank;
    private MessageParser mParser;
    /**
     * Builds the screen in a fixed order. It sets up the parent layout, checks the engine scene,
     * reads the extras, finds the views and picks the layout branch, then fills in the gift table.
     * After that it starts or schedules the PK, registers the receiver, decodes the arrow bitmaps
     * and finally calls init to fill in the labels.
     */
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the display awake for the whole match, since a shake PK can run without any touch
        // input.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.common_activity);
        Intent i = getIntent();
        Bundle b = i.getExtras();
        // The bundle handed to the parent's onCreate carries hasPlayerBar set to false, along with
        // the intent's own extras.
        b.putBoolean("hasPlayerBar", false);
        boolean isCreated = super.onCreate(b, this, R.layout.shakepk_activity);
        // A false result from the parent setup means the layout was not attached, so none of the
        // view lookups below would find anything. The activity shows a toast and closes.
        if (!isCreated) {
            Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
            finish();
        } else {
        	// finish() does not stop this method, so the setup below, which needs the engine in a
        	// PK, is skipped by the return.
        	if(LhbApplication.getInstance().getLiveEngine()==null||
        			LhbApplication.getInstance().getLiveEngine().getSceneStat()!=LiveClient.SCENE_ROCKPK) {
        		finish();
        		return;
        	}
        	// Each extra falls back to a default when missing: ids and bets to 0, names to null,
        	// flags to false. Any exception is swallowed, so the values read before the failure
        	// are kept.
        	try{
        		if(i.hasExtra("oppRadioId"))
        		    oppRadioId=i.getIntExtra("oppRadioId", 0);
        		if(i.hasExtra("oppRadioName"))
        		    oppRadioName=i.getStringExtra("oppRadioName");
        		if(i.hasExtra("oppRadioImage"))
        		    oppRadioImage=i.getStringExtra("oppRadioImage");
        		isPlayer=i.getBooleanExtra("isPlayer", false);
        		isAttend=i.getBooleanExtra("isAttend", false);
        		totalBet1=i.getIntExtra("totalBet1", 0);
        		totalBet2=i.getIntExtra("totalBet2", 0);
        		myBet1=i.getShortExtra("myBet1", (short)0);
        		myBet2=i.getShortExtra("myBet2", (short)0);
        		ledou=i.getIntExtra("ledou", 0);
        		time=i.getShortExtra("time", (short)0);
            }catch(Exception ie){
            	
            }
            // The back icon is hidden, so leaving goes through the quit button, the back key or
            // the menu. All three reach escape and its confirmation dialog.
            ImageView homeView = (ImageView) findViewById(R.id.iv_back);
            homeView.setVisibility(View.GONE);
            int faceWidth = (int) getResources().getDimension(
                    R.dimen.ringmessage_face_width);
            int faceHeight = (int) getResources().getDimension(
                    R.dimen.ringmessage_face_height);

            tv_title = (TextView) findViewById(R.id.tv_midTitle);
            tvLeftTime = (TextView) findViewById(R.id.tvLeftTime);
            tvSelfBetLedou = (TextView) findViewById(R.id.tvSelfBetLedou);
            tvOppBetLedou = (TextView) findViewById(R.id.tvOppBetLedou);
            tvSelfScore = (TextView) findViewById(R.id.tvSelfScore);
            tvOppScore = (TextView) findViewById(R.id.tvOppScore);
            tvMySelfBet = (TextView) findViewById(R.id.tvMySelfBet);
            tvMyOppBet = (TextView) findViewById(R.id.tvMyOppBet);
            ivSelfRadioImage = (ImageView) findViewById(R.id.ivSelfRadioImage);
            ivOppRadioImage = (ImageView) findViewById(R.id.ivOppRadioImage);
            ivSelfPlayerImage1 = (ImageView) findViewById(R.id.ivSelfPlayerImage1);
            ivOppPlayerImage1 = (ImageView) findViewById(R.id.ivOppPlayerImage1);
            ivSelfPlayerImage2 = (ImageView) findViewById(R.id.ivSelfPlayerImage2);
            ivOppPlayerImage2 = (ImageView) findViewById(R.id.ivOppPlayerImage2);
            ivSelfPlayerImage3 = (ImageView) findViewById(R.id.ivSelfPlayerImage3);
            ivOppPlayerImage3 = (ImageView) findViewById(R.id.ivOppPlayerImage3);
            ivSelfPlayerArrowImage1 = (ImageView) findViewById(R.id.ivSelfPlayerArrowImage1);
            ivSelfPlayerArrowImage2 = (ImageView) findViewById(R.id.ivSelfPlayerArrowImage2);
            ivSelfPlayerArrowImage3 = (ImageView) findViewById(R.id.ivSelfPlayerArrowImage3);
            ivOppPlayerArrowImage1 = (ImageView) findViewById(R.id.ivOppPlayerArrowImage1);
            ivOppPlayerArrowImage2 = (ImageView) findViewById(R.id.ivOppPlayerArrowImage2);
            ivOppPlayerArrowImage3 = (ImageView) findViewById(R.id.ivOppPlayerArrowImage3);
            
            listComment = (LinearLayoutForListView) findViewById(R.id.listComment);
            rlShakePKInfo = (RelativeLayout) findViewById(R.id.rlShakePKInfo);
            rlCountDown = (RelativeLayout) findViewById(R.id.rlCountDown);
            ivCountDown = (ImageView) findViewById(R.id.ivCountDown);
            tvSelected = (TextView) findViewById(R.id.tvSelected);
            scrollview = (ScrollView) findViewById(R.id.svRockPK);
            // 评论相关。
            rlCommentBar = findViewById(R.id.rlCommentBar);
            et_comment = (EditText) findViewById(R.id.et_comment);
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            gvEmotion = (GridView) findViewById(R.id.gvEmotion);
            // 主播头像添加麦克风
            ivMic = (ImageView) findViewById(R.id.iv_mic);
            ib_face = (ImageButton) findViewById(R.id.ib_face);
            ivMenu = (ImageView) findViewById(R.id.iv_menu);
            ivGiftView = (ImageView) findViewById(R.id.ivGiftView);
            rlPlayerInfo = (RelativeLayout)findViewById(R.id.rlPlayerInfo);
            tvSpeed=(TextView)findViewById(R.id.tvSpeed);
            tvRank=(TextView)findViewById(R.id.tvRank);
            tvScore=(TextView)findViewById(R.id.tvScore);
            
            tvTitleView = (TextView) findViewById(R.id.tvTitleView);
            tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
            tv_rightOperation.setVisibility(View.VISIBLE);
            tv_rightOperation.setBackgroundResource(R.drawable.ic_quit_press);
            tv_rightOperation.setText("");
            tv_rightOperation.measure(0,0);
            // The quit button is widened to 1.33 times its layout height. For example, a height of
            // 60 px gives Math.round(79.8) = 80 px.
            tv_rightOperation.getLayoutParams().width=(int)Math.round(tv_rightOperation.getLayoutParams().height*1.33);
            tv_rightOperation.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try{
						escape();
					}catch(Exception ie){
						LogUtil.e("", "", ie);
					}
				}});
            // Players only watch the contribution board, so all comment input, the menu and the
            // mic are hidden. The audience branch below wires those controls and hides the board
            // instead.
            if (isPlayer) {
                rlCommentBar.setVisibility(View.GONE);
                et_comment.setVisibility(View.GONE);
                listComment.setVisibility(View.GONE);
                gvEmotion.setVisibility(View.GONE);
                ivMenu.setVisibility(View.GONE);
                ivMic.setVisibility(View.GONE);
                // 显示贡献榜相关。
                rlPlayerInfo.setVisibility(View.VISIBLE);
                scrollview.setBackgroundColor(Color.parseColor("#FF000000"));
            } else {
                emoAdapter = new EmotionGridAdapter(this, LhbConstant.EMOTION_RES,
                        faceWidth, faceHeight);
                gvEmotion.setAdapter(emoAdapter);
                gvEmotion.setOnItemClickListener(itemclicklistener);
                ib_face.setOnClickListener(emotion_listener);
                btn_sendComment = (Button) findViewById(R.id.btn_send);
                btn_sendComment.setOnClickListener(send_listener);
                // The mic icon is offered only when this user is the host live. setMicState can
                // still hide it if no live session or mixer is found.
                if (LhbApplication.getInstance().isDJLiving()) {
                    ivMic.setVisibility(View.VISIBLE);
                    ivMic.setOnClickListener(micListener);
                    setMicState();
                } else {
                    ivMic.setVisibility(View.GONE);
                }
                ivMenu.setOnClickListener(menuListener);
                LayoutInflater inflater = LayoutInflater.from(this);
                view = inflater.inflate(R.layout.audience_rockpk_popupmenu, null);
                popMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                x = getResources().getDimensionPixelSize(R.dimen.live_menu_margin);
                // Vertical offset from the bottom edge: the menu icon's height plus one margin, so
                // the popup clears the icon.
                y = ivMenu.getLayoutParams().height
                        + getResources().getDimensionPixelSize(
                                R.dimen.live_menu_margin);
                mainRotateLeft = SatelliteAnimationCreator
                        .createMainButtonAnimation(this);
                mainRotateRight = SatelliteAnimationCreator
                        .createMainButtonInverseAnimation(this);
                ll_rockPKQuit = (LinearLayout) view
                        .findViewById(R.id.ll_rockPKQuit);
                ll_liveComment = (LinearLayout) view
                        .findViewById(R.id.ll_liveComment);
                ll_liveComment = (LinearLayout) view
                        .findViewById(R.id.ll_liveComment);
                ll_liveComment.setOnClickListener(commentListener);
                ll_rockPKQuit.setOnClickListener(quitListener);
                rlPlayerInfo.setVisibility(View.GONE);
                scrollview.setBackgroundColor(Color.parseColor("#FFF2F2F2"));
            }
            try {
                tv_title.setText("PK中");
                // 高度与屏幕宽度相同，重新设置控件高度
                int height = Math.round(LhbApplication.getInstance()
                        .getDisplayWidth() * 1);
                rlShakePKInfo.measure(0, 0);
                rlShakePKInfo.getLayoutParams().height = height;
            } catch (Exception e) {
            }
      
            try{
            	// Decoding is guarded against OutOfMemoryError. On failure the six slots keep
            	// whatever the layout gave them.
            	roundDefaultImg=ImageUtil.toRoundBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.default_avatar_sml));
            	ivSelfPlayerImage1.setImageBitmap(roundDefaultImg);
            	ivSelfPlayerImage2.setImageBitmap(roundDefaultImg);
            	ivSelfPlayerImage3.setImageBitmap(roundDefaultImg);
            	ivOppPlayerImage1.setImageBitmap(roundDefaultImg);
            	ivOppPlayerImage2.setImageBitmap(roundDefaultImg);
            	ivOppPlayerImage3.setImageBitmap(roundDefaultImg);
            }catch(Exception |OutOfMemoryError e){
            }
            
            mParser = MessageParser.getInstance(this);
            // Tells the engine this client is in the PK. The call runs on its own thread so it
            // stays off the UI thread, and any failure is ignored.
            new Thread() {
                public void run() {
                    try {
                        LhbApplication.getInstance().getLiveEngine()
                                .sendRockInPK();
                    } catch (Exception e) {
                    }
                };
            }.start();
            // 下载礼物
            if (LhbApplication.getInstance().getLiveEngine() != null) {
                try {
                    RockGift[] tmpGifts = LhbApplication.getInstance()
                            .getLiveEngine().getRockGifts();
                    if (tmpGifts != null) {
                        // The table has two more entries than the engine list. For example, 4
                        // engine gifts give 6 entries, with engine gift k at index k + 2.
                        rockPKGifts = new RockGift[tmpGifts.length + 2];
                        rockPKGifts[0] = new RockGift();
                        rockPKGifts[0].setGiftId((short) 0);
                        Bitmap img = ImageUtil.decodeSampledBitmapFromResource(
                                getResources(), R.drawable.a000, 0);
                        rockPKGifts[0].setImage(img);
                        rockPKGifts[1] = new RockGift();
                        rockPKGifts[1].setGiftId((short) -1);

                        img = ImageUtil.decodeSampledBitmapFromResource(
                                getResources(), R.drawable.flower, 0);
                        rockPKGifts[1].setImage(img);

                        for (int j = 0; j < tmpGifts.length; j++) {
                            rockPKGifts[j + 2] = tmpGifts[j];
                        }
                        if (rockPKGifts != null) {
                            // Fills in images, in the background, for table entries that have none
                            // yet. The two local entries already carry bitmaps, so the thread
                            // skips them.
                            DownGiftImageThread d = new DownGiftImageThread(
                                    rockPKGifts);
                            d.start();
                        }
                    }
                } catch (Exception e) {
                    // finish only schedules the close. The rest of onCreate still runs, including
                    // the receiver registration.
                    finish();
                    LogUtil.d("", "", e);
                }
            }
            // Fresh entry: the countdown overlay starts at the ic_countdown_5 frame, and the PK
            // start is posted 5000 ms later. That delay is fixed and does not wait for the
            // countdown animation to finish.
            if (!isAttend) {
                // 开始倒计时访问
                this.initCountDownAnim(R.drawable.ic_countdown_5);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            LhbApplication.getInstance().getLiveEngine()
                                    .startRockPK(LhbApplication.getInstance().gameDelegate);
                        } catch (Exception e) {
                        }
                    }
                }, 5000L);
            } else {
                // Rejoining an ongoing PK starts it straight away. If this user is hosting (live
                // status 1 or 2), a paused stream is resumed and background music is restarted
                // when the mixer is not already playing.
                LhbApplication.getInstance().getLiveEngine()
                        .startRockPK(LhbApplication.getInstance().gameDelegate);
                try {
                    if ((LhbApplication.getInstance().getLiveStatus() == 1) || (LhbApplication.getInstance().getLiveStatus() == 2)) {

                        ILiveEngine liveEng = LhbApplication.getInstance()
                                .getLiveEngine();
                        if (liveEng != null) {
                            if (liveEng.isPaused()) {
                                liveEng.resumeLive();
                            }
                            IAudioMixer mixer = liveEng.getLiveMixer();

                            if (!mixer.isPlaying()) {
                                mixer.playBgMusic();
                                liveEng.getAudioStreamer()
                                        .startMusic(
                                                LhbApplication.getInstance()
                                                        .getLiveEngine()
                                                        .getDJLivingRadio()
                                                        .getPlayList()
                                                        .getSelectedTrack());
                            } 
                        }
                    }
                } catch (Exception e) {
                    LogUtil.d(getClass().getName(), "", e);
                }
            }

            // Every action added here has a branch in mLiveReceiver. An action left out of this
            // filter never reaches the activity, even if the receiver handles it.
            IntentFilter filter = new IntentFilter();
            filter.addAction("gotMicAcceptance");
            filter.addAction("getMicAcceptanceRes");
            filter.addAction("leaveTheLive");
            filter.addAction("leaveTheCurrentLive");
            filter.addAction("endRockPK");
            filter.addAction("liveRockPKIsOver");
            filter.addAction("gotRockPKReport");
            filter.addAction("update_game_leftsecond");
            filter.addAction("addLiveCommentData");
            filter.addAction("gotRockPKBetRes");
            filter.addAction("gotRockPKBetReq");
            filter.addAction("callstate_busy");
            filter.addAction("showRockSpeed");
            
            registerReceiver(mLiveReceiver, filter);
            try{
            	// Arrow order is index 0 fast up, 1 up, 2 fast down, 3 down, 4 no change. The
            	// portrait updaters read entry orderType - 1, so an order type of 2 picks index 1,
            	// the up arrow.
            	arrowBitmap[0]=BitmapFactory.decodeResource(getResources(), R.drawable.rockpk_fastup);
            	arrowBitmap[1]=BitmapFactory.decodeResource(getResources(), R.drawable.rockpk_up);
            	arrowBitmap[2]=BitmapFactory.decodeResource(getResources(), R.drawable.rockpk_fastdown);
            	arrowBitmap[3]=BitmapFactory.decodeResource(getResources(), R.drawable.rockpk_down);
            	arrowBitmap[4]=BitmapFactory.decodeResource(getResources(), R.drawable.rockpk_nochange);
            }catch(OutOfMemoryError out){
            	
            }
            // Runs last so the labels show the extras read above and the host's radio image from
            // the engine.
            init();
        }
    }
    
    private Bitmap[] arrowBitmap=new Bitmap[5];
    // 控制返回键
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (rlCommentBar.getVisibility() == View.VISIBLE) {
                    hideCommentBar();
                } else {
                    if (popMenu != null && popMenu.isShowing()) {
                        hidePopupMenu();
                    } else {
                        escape();
                    }
                }
                return true;
            }
        } catch (Exception e) {
            LogUtil.e("", "", e);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dismisses dialogs that are still showing before the window goes away, then releases the gift
     * images and takes the live receiver away.
     */
    public void onDestroy() {
        try {
            if (adapter != null) {
                adapter.release();
                adapter = null;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (resultDialog != null && resultDialog.isShowing()) {
                resultDialog.dismiss();
            }
            if(giftDialog!=null&&giftDialog.isShowing()){
    			giftDialog.dismiss();
    		}
            clearGiftData();
            unregisterReceiver(mLiveReceiver);
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
        // Called outside the try, so the parent's teardown still runs when one of the cleanup
        // steps above throws.
        super.onDestroy();
    }

    
    /**
     * Shows the mic icon as open or closed from the mixer's recording state. The icon is hidden
     * when no live session is running, when the engine has no mixer, or when any step throws. An
     * OutOfMemoryError only triggers a gc request and a log entry and leaves the icon as it was.
     */
    private void setMicState() {
        try {
            if (LhbApplication.getInstance().isLiving()) {
                if (mixer == null)
                    mixer = LhbApplication.getInstance().getLiveEngine()
                            .getLiveMixer();
                if (mixer != null) {
                    ivMic.setVisibility(View.VISIBLE);
                    if (mixer.isReocrding())
                        ivMic.setImageResource(R.drawable.mic_open);
                    else
                        ivMic.setImageResource(R.drawable.mic_close);
                } else {
                    ivMic.setVisibility(View.GONE);
                }
            } else {
                ivMic.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
            ivMic.setVisibility(View.GONE);
        } catch (OutOfMemoryError e) {
            System.gc();
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    /**
     * Asks before leaving, with wording chosen by role. If the user confirms while the live status
     * is 1, 2 or 3, an end-PK request goes to the engine and the page waits for the result.
     * Otherwise the live session is ended, leaveTheLive is broadcast, the page finishes and
     * LiveUtil data is cleared. Either path also posts a finish ten seconds later.
     */
    private void escape() {
        try {
            String words = "摇摇PK尚未结束，是否退出？";
            // Hosting status 1 or 2 is checked before isPlayer, so a host who is also flagged as a
            // player sees the warning that leaving loses the match for their side.
            if ((LhbApplication.getInstance().getLiveStatus() == 1) || (LhbApplication.getInstance().getLiveStatus() == 2)) {
                words = "摇摇PK尚未结束，主持人退出会导致本方失利，是否退出？";
            } else if (isPlayer)
                words = "摇摇PK尚未结束，是否退出直播？";
            new AlertDialog.Builder(ScreenManager.getScreenManager()
                    .getCurrentActivity())
                    .setTitle("警告")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(words)
                    .setCancelable(false)
                    .setPositiveButton("退出",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    try {
                                        dialog.dismiss();
                                        // Status 3 is included here but not in the warning text
                                        // choice above, so for that status the default text is
                                        // shown, but confirming still sends the end request.
                                        if ((LhbApplication.getInstance()
                                                .getLiveStatus() == 1)
                                                || (LhbApplication
                                                        .getInstance()
                                                        .getLiveStatus() == 2)
                                                || (LhbApplication
                                                        .getInstance()
                                                        .getLiveStatus() == 3)) {
                                            // 要求结束摇摇PK。
                                            LhbApplication.getInstance()
                                                    .getLiveEngine().sendRockPKEndReq();
                                        } else {
                                            // 直播结束
                                            ApplicationUtil.endCurrentLive();
                                            // 退出Activity
                                            Intent intent = new Intent(
                                                    "leaveTheLive");
                                            sendBroadcast(intent);
                                            finish();
                                            // 释放数据资源
                                            LiveUtil.clear();
                                        }
                                        // 如果10秒之后还没有结束，也关闭页面
                                        mHandler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    finish();
                                                } catch (Exception e) {
                                                }
                                            }
                                        }, 10000);
                                    } catch (Exception e) {
                                        LogUtil.d(getClass().getName(), "", e);
                                    }
                                }
                            }).setNegativeButton("取消", null).show();
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    /**
     * Loads the opponent's radio image from the extras and this side's radio image from the
     * engine's live radio. Scores are reset to zero and the bet and time labels are filled from
     * the fields set in onCreate. A failure, for example no live radio in the engine, is logged
     * and leaves the rest of the labels unset.
     */
    private void init() {
        try {
            // 设置图片
        	MyImageLoader.getInstance().DisplayImage(oppRadioImage, ivOppRadioImage, this.getClass().getName());
        	MyImageLoader.getInstance().DisplayImage(LhbApplication.getInstance().getLiveEngine()
                    .getDJLivingRadio().getSmallImageUrl(), ivSelfRadioImage, this.getClass().getName());
        	//开始的是零
        	tvSelfScore.setText("0");
        	tvOppScore.setText("0");
        	tvSelfBetLedou.setText(""+totalBet1);
        	tvOppBetLedou.setText(""+totalBet2);
        	tvMySelfBet.setText(""+myBet1);
        	tvMyOppBet.setText(""+myBet2);
        	tvLeftTime.setText(""+time);
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);

        }
    }

  
    /**
     * Drawable id of the countdown frame currently shown. It is -1 before the first step, and each
     * step stores it so the end callback knows which frame comes next.
     */
    private int lastCountDownRes = -1;

    /**
     * Shows one countdown frame and chains the next. When the shakepk_countdown animation ends, it
     * posts a call with res - 1 until the frame reaches ic_countdown_1, then calls stopCountDown.
     * The chain relies on the ic_countdown_1 to ic_countdown_5 ids being consecutive and
     * ascending, so starting at frame 5 gives five steps. An undecodable frame, an exception or an
     * OutOfMemoryError ends the countdown early.
     */
    private void initCountDownAnim(int res) {
        try {
            rlCountDown.setVisibility(View.VISIBLE);
            this.lastCountDownRes = res;
            Bitmap bm = BitmapFactory.decodeResource(this.getResources(),
                    lastCountDownRes);
            // A resource that decodes to null stops the chain and removes the overlay instead of
            // showing an empty frame.
            if (bm == null) {
                stopCountDown();
            } else {
                ivCountDown.setImageBitmap(bm);
                if ((ivCountDown != null)
                        && (ivCountDown.getAnimation() != null))
                    ivCountDown.clearAnimation();
                AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(
                        this, R.anim.shakepk_countdown);
                set.setFillAfter(true);
                ivCountDown.setAnimation(set);
                set.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Compares resource ids, not frame numbers. Any id above
                                // ic_countdown_1 steps down by one, and reaching it ends the
                                // countdown.
                                if (lastCountDownRes > R.drawable.ic_countdown_1)
                                    initCountDownAnim(lastCountDownRes - 1);
                                else {
                                    stopCountDown();
                                }
                            }
                        });
                    }
                });
                set.start();
            }
        } catch (Exception e) {
            LogUtil.s("Ex", e);
            stopCountDown();
        } catch (OutOfMemoryError e) {
            LogUtil.s("OOM", e);
            stopCountDown();
        }
    }

    /**
     * Clears the animation and bitmap and hides both the countdown overlay and the selection
     * label. The running flag is reset in finally, so it is cleared even if a view call throws.
     */
    public void stopCountDown() {
        try {
            if ((ivCountDown != null) && (ivCountDown.getAnimation() != null))
                ivCountDown.clearAnimation();
            ivCountDown.setImageBitmap(null);
            rlCountDown.setVisibility(View.GONE);
            tvSelected.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isCountDownRunning = false;
        }
    }
    
    
    

    /**
     * Toggles between the emoji grid and the soft keyboard. Opening the grid hides the keyboard
     * first. Closing the grid hides it at once, while the keyboard request is posted so it runs
     * after this click has been handled.
     */
    private View.OnClickListener emotion_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (gvEmotion.getVisibility() == View.VISIBLE) {
                    // Runs 20 ms later, after this handler has returned and the grid is gone, then
                    // focuses the field and asks for the keyboard.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            et_comment.requestFocus();
                            imm.showSoftInput(et_comment, 0);
                        }
                    }, 20);

                    gvEmotion.setVisibility(View.GONE);
                    ib_face.setImageResource(R.drawable.btn_insert_face);
                    isEmotionShowing = false;

                } else {
                    imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
                    gvEmotion.setVisibility(View.VISIBLE);
                    ib_face.setImageResource(R.drawable.btn_insert_keyboard);
                    isEmotionShowing = true;
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };
    /**
     * Opens the popup only when it exists and is closed. Every other case goes to hidePopupMenu,
     * which does nothing if there is no popup showing.
     */
    private View.OnClickListener menuListener = new View.OnClickListener() {
        public void onClick(View v) {
            if ((popMenu != null) && (!popMenu.isShowing())) {
                showPopupMenu();
            } else {
                hidePopupMenu();
            }
        }
    };
   
    /**
     * Adds one falling gift view per requested id, on the UI thread. Each id is matched to the
     * first table entry with that id that has an image. Every view is a ParentView4PK sized to the
     * gift width and the screen height, and it gets a random left margin so gifts spread across
     * the screen. Ids with no match, or whose matches all lack images, add nothing.
     */
    private void dropGift(final short[] giftIds) {
        mHandler.post(new Runnable() {
            public void run() {
                RelativeLayout rl_gift = (RelativeLayout) ShakePKActivity.this
                        .findViewById(R.id.ll_gift);

                try {
                    int maxDuration = 0;
                    if (rockPKGifts != null) {
                        rl_gift.setVisibility(View.VISIBLE);
                        int width = LhbApplication.getInstance()
                                .getDisplayWidth();
                        int theTotalHeight = LhbApplication.getInstance()
                                .getDisplayHeight();
                        // Gift width steps with screen width: 50 px, 80 px above 600 and 120 px
                        // above 1000. On a 720 px screen that gives theWidth 80, halfWidth 360,
                        // oneThirdWidth 240, theGap 72 and endWidth 720 - 80 - 72 = 568.
                        int theWidth = 50;
                        if (width > 1000)
                            theWidth = 120;
                        else if (width > 600)
                            theWidth = 80;
                        int halfWidth = width / 2;
                        int oneThirdWidth = width / 3;
                        int theGap = width / 10;
                        int endWidth = width - theWidth - theGap;

                        // A draw in 1 to 100 above 50, that is 51 to 100, sets theMod to 0. That
                        // is an even split, and it decides which half or third the placement rules
                        // below favour.
                        int theMod = 1;
                        // 随机产生左右边。
                        if (getRandomValue2(1, 100) > 50)
                            theMod = 0;
                        int giftCount = giftIds.length;
                        ArrayList<ParentView4PK> pvList = new ArrayList<ParentView4PK>();
                        for (int i = 0; i < giftCount; i++) {
                            short giftId = giftIds[i];
                            // The placement rules use j, the gift's index in the table, not its
                            // position in giftIds. So the two local entries are always j 0 and 1
                            // and the engine gifts start at j 2.
                            for (int j = 0; j < rockPKGifts.length; j++) {
                                if ((giftId == rockPKGifts[j].getGiftId())) {
                                    // 没有图片的礼物跳过。
                                    if ((rockPKGifts[j].getImage() == null))
                                        continue;
                                    final ParentView4PK pv = new ParentView4PK(
                                            ShakePKActivity.this, theWidth,
                                            theTotalHeight, ivGiftView, pvList);
                                    pvList.add(pv);
                                    pv.setImageObject(rockPKGifts[j].getImage());
                                    pv.setGiftId(giftId);
                                    // Insert index is the gift's position in the request, capped
                                    // at the current child count, so addView never gets an index
                                    // past the end.
                                    rl_gift.addView(pv, Math.min(i, rl_gift.getChildCount()));
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pv
                                            .getLayoutParams();
                                    // With fewer than 5 gifts, or a table index above 3, parity
                                    // decides the half. When j % 2 equals theMod the margin falls
                                    // in [theGap, halfWidth], otherwise in [halfWidth, endWidth].
                                    // With 5 or more gifts, index 3 takes neither branch and keeps
                                    // the margin its layout params start with.
                                    if (!((5 <= giftCount) && j <= 3)) {
                                        lp.leftMargin = (j % 2 == theMod) ? getRandomValue2(
                                                theGap, halfWidth) : getRandomValue2(
                                                halfWidth, endWidth);
                                    } else if (j < 3) {
                                        if (theMod == 0) {
                                            if (j == 0)
                                                lp.leftMargin = getRandomValue2(
                                                        theGap, oneThirdWidth);
                                            else if (1 == j) {
                                                lp.leftMargin = getRandomValue2(
                                                        oneThirdWidth,
                                                        oneThirdWidth * 2);
                                            } else {
                                                lp.leftMargin = getRandomValue2(
                                                        oneThirdWidth * 2,
                                                        endWidth);
                                            }
                                        } else {
                                            if (j == 0)
                                                lp.leftMargin = getRandomValue2(
                                                        oneThirdWidth * 2,
                                                        endWidth);
                                            else if (1 == j) {
                                                lp.leftMargin = getRandomValue2(
                                                        oneThirdWidth,
                                                        oneThirdWidth * 2);
                                            } else {
                                                lp.leftMargin = getRandomValue2(
                                                        theGap, oneThirdWidth);
                                            }
                                        }
                                    }

                                    if (pv.getDuration() > maxDuration)
                                        maxDuration = pv.getDuration();
                                    break;
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    LogUtil.e("", "", e);
                }

            }
        });
    }

    /**
     * Returns a value in the inclusive range, for example (1, 100) gives nextInt(100) + 1, so 1 to
     * 100. It requires maxValue >= minValue. A smaller max gives nextInt a bound of zero or below,
     * which throws IllegalArgumentException, and dropGift's catch logs it.
     */
    private int getRandomValue2(int minValue, int maxValue) {
        Random r = new Random();
        return r.nextInt(maxValue - minValue + 1) + minValue;
    }

    /**
     * Releases every gift image: Drawables lose their callback, Bitmaps are recycled, and each
     * entry's image is set to null. After this, dropGift finds no images, so it adds no views.
     */
    private void clearGiftData() {
        RockGift[] file = rockPKGifts;
        try {

            if (file != null) {
                for (int i = 0; i < rockPKGifts.length; i++) {
                    RockGift rg = rockPKGifts[i];
                    Object o = rg.getImage();
                    if (o == null)
                        continue;
                    if (o instanceof Drawable) {
                        ((Drawable) o).setCallback(null);

                    } else if (o instanceof Bitmap) {

                        ((Bitmap) o).recycle();
                    }
                    rg.setImage(null);
                }
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }

    }

    /**
     * 下载礼物图片的线程。
     */
    class DownGiftImageThread extends Thread {

        private RockGift[] rockGifts;

        public DownGiftImageThread(RockGift[] rockGifts) {
            this.rockGifts = rockGifts;
        }

        /**
         * Runs at background priority and fetches images only for entries that still have none and
         * whose small image URL starts with "http:". Other schemes are skipped. Each fetch asks
         * MyImageLoader for a drawable with a000 as the default. Any exception ends the loop, and
         * entries not reached yet keep no image.
         */
        public void run() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                for (int i = 0; i < rockGifts.length; i++) {
                    RockGift rg = rockGifts[i];
                    if (rg.getImage() != null)
                        continue;
                    String imgUrl = rg.getSmallImg();
                    if ((imgUrl == null) || !imgUrl.startsWith("http:"))
                        continue;
                    // 下载gift的图片的时候默认展示R.drawable.a000
                    rg.setImage(MyImageLoader.getInstance().getDrawable(imgUrl,
                            1, R.drawable.a000));

                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Clears the typed text, drops the keyboard for the field's window, and hides both the bar and
     * the emoji grid. That way the next opening starts empty and shows the keyboard view.
     */
    private void hideCommentBar() {
        try {
            et_comment.setText("");
            imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
            rlCommentBar.setVisibility(View.GONE);
            gvEmotion.setVisibility(View.GONE);
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);

        }
    }

    /**
     * Picks the animation from rotated and then flips it, so show and hide calls take turns
     * between the two rotations.
     */
    private void startMenuAnimation() {
        if (!rotated)
            ivMenu.startAnimation(mainRotateLeft);
        else
            ivMenu.startAnimation(mainRotateRight);
        rotated = !rotated;
    }

    private void showPopupMenu() {
        try {
            startMenuAnimation();
            popMenu.showAtLocation(ivMenu, Gravity.RIGHT | Gravity.BOTTOM, x, y);
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    /**
     * Animates only when a showing popup was actually dismissed, so a hide request with the menu
     * already closed does not spin the icon out of step.
     */
    private void hidePopupMenu() {
        try {
            if ((popMenu != null) && (popMenu.isShowing())) {
                popMenu.dismiss();
                startMenuAnimation();
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    private void hideLiveCommentBar() {
        try {
            et_comment.setText("");
            imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
            rlCommentBar.setVisibility(View.GONE);
            gvEmotion.setVisibility(View.GONE);
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);

        }
    }

    /**
     * pos is the emoji grid position. It indexes LhbConstant.EMOTION_TEXT, so that array must stay
     * in the same order as the EMOTION_RES images the grid adapter shows. The token is appended at
     * the end of the text, and an out-of-range position is caught and logged.
     */
    private void onClickInsertFace(int pos) {
        try {
            String emotion = LhbConstant.EMOTION_TEXT[pos];
            et_comment.append(emotion);
            int index = et_comment.getSelectionStart();
            et_comment.setSelection(index);
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    /**
     * Checks the trimmed text in order: not empty, at most the allowed emoji count, then the byte
     * length limit. Whitespace-only input counts as empty. A passing comment closes the bar and is
     * handled on a background thread. There, it is sent to the engine and its time stored if a
     * live session runs, and it is always added through the application as a comment from the
     * current user.
     */
    private void doLiveComment() {
        try {
            final String content = et_comment.getText().toString().trim();

            if ((content == null) || (content.length() <= 0)) {
                Toast.makeText(getApplicationContext(), "评论的内容不能为空",
                        Toast.LENGTH_SHORT).show();
            } else if (ParseMsgUtil.isEmotionOverFlow(content)) {
                Toast.makeText(getApplicationContext(), "亲，表情不能多于5个哦!",
                        Toast.LENGTH_SHORT).show();
            } else {
                // The limit counts GBK bytes, where a Chinese character takes 2 and an ASCII
                // character 1. With the limit of 30, 30 Chinese characters give 60 bytes and pass,
                // while 61 Latin letters give 61 bytes and are refused.
                if (content.getBytes("gbk").length > (this.msgLengthLimit * 2)) {
                    Toast.makeText(
                            getApplicationContext(),
                            "文字不能超过" + msgLengthLimit + "个汉字或"
                                    + (msgLengthLimit * 2) + "个英文字符，请重新输入",
                            Toast.LENGTH_SHORT).show();
                } else {
                    hideLiveCommentBar();
                    LhbApplication.getInstance().setSendingContent(null);
                    new Thread() {
                        public void run() {
                            try {
                                android.os.Process
                                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            } catch (Exception e) {
                                LogUtil.d(getClass().getName(), "", e);
                            }

                            // Only a running live session gets the text and the last comment
                            // timestamp. Without one, the comment is still added to the local
                            // comment data below.
                            if (LhbApplication.getInstance().isLiving()) {
                                try {
                                    LhbApplication.getInstance()
                                            .getLiveEngine().sendText(content);
                                } catch (Exception e) {
                                    LogUtil.d(getClass().getName(), "", e);
                                }
                                LhbApplication.getInstance().getDatabaseInterface()
                                        .addSetting("lastLiveComentTime",
                                                System.currentTimeMillis());
                            }
                            // Builds the sender's profile from the current user so the local copy
                            // of the comment shows the same avatar, name and sex as others see.
                            // The true argument marks it as the user's own comment.
                            LiveUser liveUser = new LiveUser();
                            User user = LhbApplication.getInstance()
                                    .getCurrentUser();
                            liveUser.setNick(user.getNickName());
                            liveUser.setUserId(user.getUserId());
                            liveUser.setPortraitUrl(user.getImage());
                            liveUser.setSex(user.getSex());
                            // The equipment id passes through its decimal text into a short, so it
                            // must fit in -32768 to 32767.
                            liveUser.setPropId(Short.valueOf(""
                                    + user.getEquipmentId()));
                            if (LhbApplication.getInstance().isLiving())
                                liveUser.setLiveId(LhbApplication.getInstance()
                                        .getLiveEngine().getLiveId());
                            LhbApplication
                                    .getInstance()
                                    .addLiveCommentData(
                                            System.currentTimeMillis(), content,
                                            liveUser, true,
                                            (byte) 0);

                        }
                    }.start();
                }
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }
    /**
     * Routes an incoming comment by role. Players get a coloured one-line marquee entry queued on
     * conmentList. The audience gets a full list row, built after an equipment image lookup on a
     * background thread when the comment carries a positive propId, or straight away otherwise.
     */
    public synchronized void addLiveComment(final Intent intent) {
        if (intent != null) {
            try {
               
                if(isPlayer) {
                	HashMap<String, Object> map = (HashMap<String, Object>) intent
                            .getSerializableExtra("map");
                	
                	if (map != null) {
                		String content = (String) map.get("text");
                        byte msgType = intent.getByteExtra("msgType",
                                (byte) 0);
	                    // Type 4 shows only the parsed text in orange, with no nickname. Type 1 is
	                    // blue and types 2 and 3 are orange, all three as nickname, colon, text,
	                    // and any other type is plain.
	                    if (msgType == 4) {
	                        CharSequence cs = mParser
	                                .parseHtmlMessage(content);
	                        SpannableStringBuilder ss = new SpannableStringBuilder(
	                                cs);
	                        // 橙色
	                        ss.setSpan(LhbConstant.ORANGE_SPAN, 0, cs.length(),
	                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                        conmentList.add(ss);
	                    }
                        else if (msgType == 1) {
                            // For type 1 the shown name is replaced by the host's cached nickname
                            // when this client is live and the engine has that user cached.
                            // Otherwise the map's nickname stays.
                            String nickname = (String) map.get("nickname");
                            if (msgType == 1) {
                                if (LhbApplication.getInstance().isLiving()) {
                                    short djLiveId = LhbApplication
                                            .getInstance().getLiveEngine()
                                            .getDjLiveId();
                                    LiveUser dj = LhbApplication.getInstance()
                                            .getLiveEngine().getCachedUser(
                                                    djLiveId);
                                    if (dj != null)
                                        nickname = dj.getNick();
                                }
                            }
                            CharSequence cs = mParser
                                    .parseHtmlMessage(nickname + ":" + content);
                            SpannableStringBuilder ss = new SpannableStringBuilder(
                                    cs);
                            // 蓝色的
                            ss.setSpan(LhbConstant.LBLUE_SPAN, 0, cs.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            conmentList.add(ss);
                        } else if ((msgType == 3)
                                || (msgType == 2)) {
                            String nickname = (String) map.get("nickname");
                            CharSequence cs = mParser
                                    .parseHtmlMessage(nickname + ":" + content);
                            SpannableStringBuilder ss = new SpannableStringBuilder(
                                    cs);
                            // 橙色
                            ss.setSpan(LhbConstant.ORANGE_SPAN, 0, cs.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            conmentList.add(ss);
                        } else {
                            String nickname = (String) map.get("nickname");
                            conmentList.add(mParser.parseHtmlMessage(nickname
                                    + ":" + content));
                        }
                        showContentAnimation();
	                }
                } else {	
	                final HashMap<String, Object> map = (HashMap<String, Object>) intent
	                        .getSerializableExtra("map");
	                // propId is read through its text, so any type whose string form parses as a
	                // short works here. Zero or negative ids skip the lookup. A non-numeric value
	                // throws and is logged.
	                if ((map.containsKey("propId"))
	                        && (Short.valueOf("" + map.get("propId")) > 0)) {
	                    new Thread() {
	
	                        @Override
	                        public void run() {
	                            try {
	                                int userId = (Integer) map.get("commentuserid");
	                                final Equipment eq = LhbApplication
	                                        .getInstance()
	                                        .getUserApi()
	                                        .queryEquipmentById("" + map.get("propId"),
	                                                userId);
	                                // The lookup result is applied on the UI thread. A null result
	                                // leaves propImg unset, and addLiveCommentData then marks it
	                                // as gone.
	                                mHandler.post(new Runnable() {
	
	                                    @Override
	                                    public void run() {
	                                        if (eq != null)
	                                            map.put("propImg", eq.getImage());
	                                        addLiveCommentData(intent, map);
	                                    }
	                                });
	
	                            } catch (Exception e) {
	                                LogUtil.e("", e.getMessage());
	                            }
	                        };
	                    }.start();
	                } else {
	                    addLiveCommentData(intent, map);
	                }
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Turns one comment map into a list row. It attaches the avatar, long-press and reply
     * listeners and fills the display keys that the adapter binds: commentusernickname, Content
     * and propImg. It then puts the row at the top and posts one of the two list runnables, chosen
     * by the sendComment extra. The map is changed in place and becomes the row itself.
     */
    private synchronized void addLiveCommentData(Intent intent,
            HashMap<String, Object> map) {
        if (intent != null) {
            try {
                String nickname = (String) map.get("nickname");
                String userId = "" + map.get("commentuserid");

                String content = (String) map.get("text");
                content = mParser.parseEmotion(content);
                byte msgType = intent.getByteExtra("msgType", (byte) 0);
                // The long-press listener used for kicking is added only when the live status is
                // not 2. Without it, a long press on the avatar does nothing.
                map.put("iv_avatar", new AvatarClickListener(map));
                // 主播可以踢人。
                if (LhbApplication.getInstance().getLiveStatus() != 2)
                    map.put("AvatarLongClickListener",
                            new AvatarLongClickListener(map));
                map.put("ll_comment", new ShowCommentListener(userId, nickname));
                // A missing or empty equipment image becomes the string "gone" for the car image
                // slot.
                if ((map.get("propImg") == null)
                        || (("" + map.get("propImg")).length() == 0))
                    map.put("propImg", "gone");
                // Types 1 and 4 put the "[visibility:]gone" string in the nickname slot, so those
                // rows carry no parsed name and show only the coloured content.
                if (msgType == 1) {
                    map.put("commentusernickname", "[visibility:]gone");
                    CharSequence cs = mParser.parseHtmlMessage(content);
                    SpannableStringBuilder ss = new SpannableStringBuilder(cs);
                    // 蓝色
                    short propId = 0;
                    // Here propId must be stored as a Short object. This differs from the text
                    // parse in addLiveComment, and ids above 1000 turn the text brown instead of
                    // blue.
                    if (map.containsKey("propId"))
                        propId = (Short) map.get("propId");
                    if (propId > 1000) {
                        ss.setSpan(LhbConstant.BROWN_SPAN, 0, cs.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        ss.setSpan(LhbConstant.BLUE_SPAN, 0, cs.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    map.put("Content", ss);
                } else if (msgType == 4) {
                    map.put("commentusernickname", "[visibility:]gone");
                    CharSequence cs = mParser.parseHtmlMessage(content);
                    SpannableStringBuilder ss = new SpannableStringBuilder(cs);
                    // 橙色
                    ss.setSpan(LhbConstant.ORANGE_SPAN, 0, cs.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    map.put("Content", ss);
                } else {
                    map.put("commentusernickname", mParser
                            .parseHtmlMessage(nickname));
                    if ((msgType == 2)
                            || (msgType == 3)) {
                        CharSequence cs = mParser.parseHtmlMessage(content);
                        SpannableStringBuilder ss = new SpannableStringBuilder(
                                cs);
                        // 橙色
                        ss.setSpan(LhbConstant.ORANGE_SPAN, 0, cs.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        map.put("Content", ss);
                    } else
                        map.put("Content", mParser.parseHtmlMessage(content));
                }

                if (map != null) {
                    boolean sendComment = intent.getBooleanExtra(
                            "sendComment", false);
                    // Newest rows go to index 0, and the list runnables render position 0 as the
                    // new top view.
                    commentData.add(0, map);
                    if (sendComment)
                        mHandler.post(showSendedLiveComment);
                    else
                        mHandler.post(showLiveComment);
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    }

    /**
     * On the first comment it creates the adapter over commentData and attaches it to an emptied
     * list. Later comments inflate only position 0 and insert it at the top through
     * addViewToFirst. Incoming comments never scroll the page.
     */
    Runnable showLiveComment = new Runnable() {
        public void run() {
            try {
                if (simpleAdapter == null) {

                	// The from-keys and to-ids pair by index. iv_avatar receives the portrait, the
                	// click listener and the long-click listener, and tv_delete receives both its
                	// text and its listener, so both arrays must keep the same length and order.
                	simpleAdapter = new CommonAdapter(
                                ShakePKActivity.this, commentData,
                                R.layout.comment_list_item, new String[] {
                                        "headportrait", "commentusernickname",
                                        "createtime", "Content", "Sex",
                                        "iv_avatar", "ll_comment", "tv_delete",
                                        "deleteListener", "online",
                                        "AvatarLongClickListener", "propImg" },
                                new int[] { R.id.iv_avatar, R.id.tv_name,
                                        R.id.tv_time, R.id.tv_comment,
                                        R.id.iv_sex, R.id.iv_avatar,
                                        R.id.ll_comment, R.id.tv_delete,
                                        R.id.tv_delete, R.id.online,
                                        R.id.iv_avatar, R.id.iv_car },
                                R.layout.comment_list_item);
                        try {
                            listComment.removeAllViews();
                        } catch (Exception e) {
                            LogUtil.d(getClass().getName(), "", e);
                        }
                        listComment.setAdapter(simpleAdapter);
                } else if (simpleAdapter.getCount() > 0) {
                    addViewToFirst();
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };
    Runnable showSendedLiveComment = new Runnable() {

        public void run() {
            try {
                if (simpleAdapter == null) {

                	simpleAdapter = new CommonAdapter(
                                ShakePKActivity.this, commentData,
                                R.layout.comment_list_item, new String[] {
                                        "headportrait", "commentusernickname",
                                        "createtime", "Content", "Sex",
                                        "iv_avatar", "ll_comment", "tv_delete",
                                        "deleteListener", "online",
                                        "AvatarLongClickListener", "propImg" },
                                new int[] { R.id.iv_avatar, R.id.tv_name,
                                        R.id.tv_time, R.id.tv_comment,
                                        R.id.iv_sex, R.id.iv_avatar,
                                        R.id.ll_comment, R.id.tv_delete,
                                        R.id.tv_delete, R.id.online,
                                        R.id.iv_avatar, R.id.iv_car },
                                R.layout.comment_list_item);

                        try {
                            listComment.removeAllViews();
                        } catch (Exception e) {
                            LogUtil.d(getClass().getName(), "", e);
                        }
                        listComment.setAdapter(simpleAdapter);
                    
                    // The user's own comment also scrolls the page to the top of the list so it is
                    // visible straight away.
                    scrollview.smoothScrollTo(0, listComment.getTop());
                } else {
                    try {
                        if (simpleAdapter != null) {
                            View v = simpleAdapter.getView(0, null, null);
                            v.setOnClickListener(listComment.getOnclickListner());
                            listComment.addView(v, 0);
                            scrollview.smoothScrollTo(0, listComment.getTop());
                            // The cap is kept in both the data and the views. Adding the 26th row
                            // makes the size 26, so the last map is removed and the view at index
                            // 25 dropped, leaving 25 of each.
                            if (commentData.size() > 25) {
                                commentData.remove(commentData.size() - 1);
                                listComment.removeView(25);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }

                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    /**
     * Inserts a view for the newest row at the top and applies the same 25-row cap as
     * showSendedLiveComment, without scrolling. Each new view gets the list's own click listener.
     */
    private void addViewToFirst() {
        try {
            if (simpleAdapter != null) {
                View v = simpleAdapter.getView(0, null, null);
                v.setOnClickListener(listComment.getOnclickListner());
                listComment.addView(v, 0);
                if (commentData.size() > 25) {
                    commentData.remove(commentData.size() - 1);
                    listComment.removeView(25);
                }
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    private void showLiveCommentView(String nickname, String userId) {
        try {
            showCommentViews();
            if ((nickname != null) && (!"".equals(nickname))) {
                String at = "@" + nickname + " ";
                et_comment.setText(at);
                et_comment.setSelection(at.length());
            }
        } catch (Exception e) {
            LogUtil.e("", "", e);
        }
    }

    /**
     * Opens the bar only when the network status is not 0 and a user is signed in, and shows a
     * toast for whichever check fails first. The keyboard request is posted 100 ms later, after
     * the bar has been made visible.
     */
    private void showCommentViews() {
        try {
            if (LhbApplication.getInstance().getNetworkStatus() == 0)
                Toast.makeText(getApplicationContext(), "没有网络，请在有网络的时候再试吧",
                        Toast.LENGTH_SHORT).show();
            else if (LhbApplication.getInstance().getCurrentUser() == null)
                Toast.makeText(getApplicationContext(), "请先登录再评论吧",
                        Toast.LENGTH_SHORT).show();
            else {
                rlCommentBar.setVisibility(View.VISIBLE);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        et_comment.requestFocus();
                        imm.showSoftInput(et_comment, 0);
                    }
                }, 100);
            }
        } catch (Exception e) {
            LogUtil.e("", "", e);
        }
    }

    /**
     * Sends the kick request on a background thread, and only while a live session runs. Failures
     * are only logged, and the comment list is not changed here.
     */
    private void kickOut(final short liveId) {
        if (LhbApplication.getInstance().isLiving()) {
            new Thread() {
                public void run() {
                    try {
                        android.os.Process
                                .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                    try {
                        LhbApplication.getInstance().getLiveEngine()
                                .kickOut(liveId);
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }

                }
            }.start();
        }
    }

    /**
     * Refuses to kick the host's own liveId. Any other user gets a confirmation dialog first, and
     * kickOut runs only on the positive button.
     */
    private void checkKickOut(final String nickname, final short liveId) {
        try {
            if (LhbApplication.getInstance().isLiving()) {
                if (liveId == LhbApplication.getInstance().getLiveEngine()
                .getDjLiveId()) {
                    Toast.makeText(getApplicationContext(), "不能把自己请出直播",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("你确定将\u2018" + nickname + "\u2019请出直播？");
            builder.setPositiveButton("确定",
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            kickOut(liveId);
                        }
                    });
            builder.setNegativeButton("取消",
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                        }
                    });
            builder.show();
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    /**
     * Opens the commenter's profile page, passing commentuserid as a string. A missing id arrives
     * as the text "null".
     */
    class AvatarClickListener implements View.OnClickListener {
        private HashMap<String, Object> map;

        public AvatarClickListener(HashMap<String, Object> map) {
            this.map = map;
        }

        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent();
                intent.putExtra("userId", "" + map.get("commentuserid"));
                intent.setClass(ShakePKActivity.this,
                        PersonInfoActivity_new.class);
                startActivity(intent);
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }

    }

    /**
     * Offers the kick dialog only when this user is hosting live, and returns true in that case so
     * the long press is consumed. The map's liveId must be a Short, since it is cast directly.
     */
    class AvatarLongClickListener implements View.OnLongClickListener {

        private HashMap<String, Object> map;

        public AvatarLongClickListener(HashMap<String, Object> map) {
            this.map = map;
        }

        @Override
        public boolean onLongClick(View v) {
            String nickname = (String) map.get("nickname");
            short liveId = (Short) map.get("liveId");
            boolean z=false;
            if (LhbApplication.getInstance().isDJLiving()) {
                checkKickOut(nickname, liveId);
                z= true;
            }
            return z;
        }
    }

    /**
     * Replies to a comment's author by opening the bar with an @ mention. The author's id string
     * must parse as an int. A non-numeric id throws and is logged, so no bar opens.
     */
    class ShowCommentListener implements View.OnClickListener {
        private String nickname, userId;

        public ShowCommentListener(String userId,String nickname) {
            this.nickname = nickname;
            this.userId = userId;
        }

        @Override
        public void onClick(View v) {
            try {
            	// Replying to oneself is refused with a toast. The id is compared with the
            	// signed-in user's numeric id.
            	if(Integer.valueOf(userId).intValue()==LhbApplication.getInstance().getUserId()){
            		Toast.makeText(ShakePKActivity.this, "亲，您不可以@自己哦，请试试@其他人吧", Toast.LENGTH_SHORT).show();
            	}else{
            	   
            		showLiveCommentView(nickname, userId);
            	}
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    }

    /**
     * 点击菜单之后的信息。
     */
    private View.OnClickListener commentListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the comment bar first, then closes the menu and plays its closing rotation.
            showCommentViews();
            hidePopupMenu();
        }
    };
    /**
     * The menu is closed in finally, so it goes away even when building the exit dialog throws.
     */
    private View.OnClickListener quitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                escape();
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            } finally {
                hidePopupMenu();
            }
        }
    };

   
    private View.OnClickListener send_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doLiveComment();
        }
    };

    private AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            onClickInsertFace(position);
        }
    };
    /**
     * Toggles the host's microphone. A paused stream is resumed first, then recording is switched
     * and the icon updated to match. With no cached mixer the icon is hidden instead, so it can
     * only work after setMicState has found one.
     */
    private View.OnClickListener micListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                if (mixer != null) {
                    ILiveEngine liveEng = LhbApplication.getInstance()
                            .getLiveEngine();
                    if (liveEng != null && liveEng.isPaused())
                        liveEng.resumeLive();

                    if (mixer.isReocrding()) {
                        mixer.stopRecording();
                        ivMic.setImageResource(R.drawable.mic_close);
                    } else {
                        mixer.startRecording();
                        ivMic.setImageResource(R.drawable.mic_open);
                    }
                } else {
                    ivMic.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            } catch (OutOfMemoryError e) {
                System.gc();
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };
   
   
  
    /**
     * Registered on the main thread with no handler, so each branch can touch views directly.
     * Actions are matched ignoring case, and exactly one branch runs per broadcast. Any exception
     * inside a branch is logged and the broadcast is dropped.
     */
    BroadcastReceiver mLiveReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                // Getting mic acceptance, its response, or either leave-live action simply closes
                // the PK page.
                if (intent.getAction().equalsIgnoreCase("gotMicAcceptance")) {
                    finish();
                } else if (intent.getAction().equalsIgnoreCase(
                        "getMicAcceptanceRes")) {
                    finish();
                } else if (intent.getAction().equalsIgnoreCase("leaveTheCurrentLive")) {
                    finish();
                } else if (intent.getAction().equalsIgnoreCase(
                        "leaveTheLive")) {
                    finish();
                }else if (intent.getAction().equalsIgnoreCase("endRockPK")) {
                    if(!intent.hasExtra("req")){
                        Toast.makeText(ShakePKActivity.this, "出错了！", Toast.LENGTH_SHORT).show();
                        finish();
                    }
            		String reqStr = intent.getStringExtra("req");
            		EndRockPKReq req = EndRockPKReq.toObject(reqStr);
            		// A state of 0 or more is a real result. The winner and loser fields are
            		// rebuilt from known names and images so the result dialog can show both
            		// radios. The final scores also replace the on-screen ones.
            		if(req.getState()>=0){
                		// When the opponent won, the opponent fills the winner slots, this host's
                		// radio the loser slots, and this side's score label shows the loser
                		// score.
                		if(req.getWinnerRadioId()==oppRadioId){
    	            		req.setWinnerRadioId(oppRadioId);
    	            		req.setWinnerRadioImage(oppRadioImage);
    	            		req.setWinnerRadioName(oppRadioName);
    	            		req.setLoserRadioId(LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getRadioId());
    	            		req.setLoserRadioImage(LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getSmallImageUrl());
    	            		req.setLoserRadioName(LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getTitle());
    	            		tvSelfScore.setText(""+req.getLoserScore());
    	            		tvOppScore.setText(""+req.getWinnerScore());
    	            	}else{
    	            		// Otherwise this host's radio image and name fill the winner slots and
    	            		// the opponent's id, image and name fill the loser slots. This side's
    	            		// label then shows the winner score.
    	            		req.setLoserRadioId(LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getRadioId());
    	            		req.setWinnerRadioImage(LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getSmallImageUrl());
    	            		req.setWinnerRadioName(LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getTitle());
    	            		
    	            		req.setLoserRadioId(oppRadioId);
    	            		req.setLoserRadioImage(oppRadioImage);
    	            		req.setLoserRadioName(oppRadioName);
    	            		tvSelfScore.setText(""+req.getWinnerScore());
    	            		tvOppScore.setText(""+req.getLoserScore());
    	            	}
        				
        				//倒计时未结束时，延时弹出结果对话框
        						resultDialog = new ShakePKResultDialog(ShakePKActivity.this, req);
                        // If the clock is still showing 1 to 5 seconds, the dialog is held for
                        // leftTime + 1 seconds. For example, 3 seconds left waits 4000 ms, then
                        // sets the clock to 0, closes the wait dialog and shows the result. In
                        // every other case the result shows at once.
                        if(leftTime>0&&leftTime<=5)
                        	mHandler.postDelayed(new Runnable(){
            				@Override
            				public void run(){
                        		
            					try {
            						
            					leftTime=0;
            					tvLeftTime.setText(""+leftTime);
            					if(progressDialog!=null&&progressDialog.isShowing())
            						progressDialog.dismiss();
            					if(resultDialog!=null&&!resultDialog.isShowing())
                            	  resultDialog.show();
            					}catch(Exception e){}
            				}}
            				,1000*(leftTime+1));
                        else
                        {
                        	if(progressDialog!=null&&progressDialog.isShowing()){
        						progressDialog.dismiss();
        					}
            				resultDialog.show();
                        	}
            		}else{
            			// A negative state carries an error description. It is shown as a toast
            			// and the page closes without a result dialog.
            			Toast.makeText(ShakePKActivity.this, req.getDesc(), Toast.LENGTH_SHORT).show();
            			finish();
            		}
        		}else if (intent.getAction().equalsIgnoreCase("liveRockPKIsOver")) {
                    finish();
                }else if (intent.getAction().equalsIgnoreCase(
                                "gotRockPKReport")) {
                    String strObj = intent.getStringExtra("report");
                    // Each report carries scores, the top three for both sides and any gifts sent
                    // since the last report. updateViewByReport applies all of them.
                    RockPKReport report = new RockPKReport(strObj);
                    updateViewByReport(report);
                } else if (intent.getAction().equalsIgnoreCase(
                        "update_game_leftsecond")) {
                	// Stores the server's remaining seconds, which the endRockPK branch uses to
                	// time the result dialog.
                	leftTime= intent
                            .getShortExtra("left", (short) 0);
                    tvLeftTime.setText(""+leftTime);
                	
                  
                	   // At zero a non-cancellable wait dialog is shown. It is created once and
                	   // shown again on later zero ticks, and the end result dismisses it.
                	   if(leftTime==0 ){
                		   if (progressDialog==null) {
                			progressDialog = new ProgressDialog(ShakePKActivity.this);
       						progressDialog.setMessage("等待服务器计算PK结果……");
       						progressDialog.setCancelable(false);
       						progressDialog.show();
       					  } else {
       						 progressDialog.show();
       					  }
                	   }
                    
                    
                } else if (intent.getAction().equalsIgnoreCase(
                        "addLiveCommentData")) {
                    addLiveComment(intent);
                } else if(intent.getAction().equalsIgnoreCase("gotRockPKBetRes")){
            		String resStr = intent.getStringExtra("res");
            		// The reply to this user's own bet: both side totals and this user's bets on
            		// each side are replaced at once.
            		BetRockPKRes res = new BetRockPKRes(resStr);
            		updateBetInfo(res.getTotalBet1(),res.getTotalBet2(),res.getMyBet1(),res.getMyBet2());
            		
            	}else if(intent.getAction().equalsIgnoreCase("gotRockPKBetReq")){
            		String reqStr = intent.getStringExtra("req");
            		// Someone's bet notice updates only the side totals and adds a comment row
            		// describing the bet.
            		BetRockPKReq req = new BetRockPKReq(reqStr);
            		updateBetInfo(req);
            	}else if(intent.getAction().equalsIgnoreCase("callstate_busy")){
            		// When a phone call takes the line, recording stops if it was on, and the icon
            		// always shows the mic as closed.
            		if(mixer.isReocrding()){
						mixer.stopRecording();
					}
					ivMic.setImageResource(R.drawable.mic_close);
            	}else if(intent.getAction().equalsIgnoreCase("showRockSpeed")){
            		int speed=intent.getIntExtra("speed", 0);
            		updateSpeed(speed);
            	}
            } catch (Exception e) {
                LogUtil.e("", "", e);
            }

        }
    };
    /**
     * Shows the speed value from the showRockSpeed broadcast as plain text.
     */
    private void updateSpeed(int speed){
    	try{
    		tvSpeed.setText(""+speed);
    	}catch(Exception ie){
    		LogUtil.e("", "", ie);
    	}
    }
    /**
     * our and opp are the side totals, and my1 and my2 this user's bets on each side, all shown as
     * plain numbers.
     */
    private void updateBetInfo(int our,int opp,int my1,int my2){
    	try{
    		tvSelfBetLedou.setText(""+our);
        	tvOppBetLedou.setText(""+opp);
        	tvMySelfBet.setText(""+my1);
        	tvMyOppBet.setText(""+my2);
    	}catch(Exception ie){
    		LogUtil.e("", "", ie);
    	}
    }
    /**
     * Turns a bet notice into a normal comment row of type 0 without scrolling. The text says the
     * bet was on this side when the notice's radio id equals this host's radio id, and on the
     * opposing side otherwise. For example, a 100 coin bet by Ann on the opponent reads
     * "Ann押注对方100嗨币".
     */
    private void updateBetInfo(BetRockPKReq req){
    	try{
    		tvSelfBetLedou.setText(""+req.getTotalBet1());
        	tvOppBetLedou.setText(""+req.getTotalBet2());
        	//押注己方还是对方，显示不同的评论文字。
        	Intent intent=new Intent();
        	byte msgType = 0;
            
			intent.putExtra("msgType", msgType);
			intent.putExtra("sendComment", false);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("nickname", req.getNick());
			map.put("headportrait", req.getHead());
			map.put("commentuserid", req.getUserId());
        	String text=req.getNick()+"押注对方"+req.getBet()+"嗨币";
        	// The comparison uses the engine's live radio, so a missing live radio throws and is
        	// logged, and then no row is added.
        	if(LhbApplication.getInstance().getLiveEngine().getDJLivingRadio()
                    .getRadioId()==req.getRadioId())
        	    text=req.getNick()+"押注己方"+req.getBet()+"嗨币";
        	map.put("text", text);
        	map.put("createtime", "");
        	
        	addLiveCommentData(intent, map);
    	}catch(Exception ie){
    		LogUtil.e("", "", ie);
    	}
    }
    /**
     * 更新比分、贡献榜和礼物。
     * @param report
     */
    private void updateViewByReport(RockPKReport report){
    	try{
    		// Scores always update. Rank, personal score and portraits update only when needed,
    		// and gifts fall only when the report lists some.
    		tvSelfScore.setText(""+report.getOurScore());
        	tvOppScore.setText(""+report.getOpponentScore());
        	// Rank and personal score exist only on the player layout, so the audience skips them.
        	if(isPlayer){
        		tvRank.setText(""+report.getScoreOrder());
        	    tvScore.setText(""+report.getMyScore());
        	}
        	
        	// Since && binds tighter than ||, a side reloads when any one of its three slots is
        	// present with a liveId that differs from the stored one. Absent slots never trigger a
        	// reload.
        	if(report.getOppUser1()!=null&&report.getOppUser1().getLiveId()!=oppPlayer[0]||
        			report.getOppUser2()!=null&&report.getOppUser2().getLiveId()!=oppPlayer[1]||
        			report.getOppUser3()!=null&&report.getOppUser3().getLiveId()!=oppPlayer[2])
        		updateOppPortrait(report);
        	if(report.getOurUser1()!=null&&report.getOurUser1().getLiveId()!=ourPlayer[0]||
        			report.getOurUser2()!=null&&report.getOurUser2().getLiveId()!=ourPlayer[1]||
        			report.getOurUser3()!=null&&report.getOurUser3().getLiveId()!=ourPlayer[2])
        		updateOurPortrait(report);
        	// 显示礼物
            short[] giftIds = report.getGiftIds();
            // An empty or missing gift list adds no falling views.
            if ((giftIds != null) && (giftIds.length > 0))
                dropGift(giftIds);
    	}catch(Exception e){
    		LogUtil.e("", "", e);
    	}
    }
    /**
     * Refreshes this side's three portrait slots. Each present user gets a round portrait, its
     * liveId is stored for the next comparison, and its trend arrow is taken from
     * arrowBitmap[orderType - 1]. A missing user keeps the previous portrait, id and arrow. An
     * order type outside 1 to 5 throws, which is swallowed, so the previous arrow stays.
     */
    private void updateOurPortrait(RockPKReport report){
    	try{
    		try{
	    		if(report.getOurUser1()!=null){
	    			MyImageLoader.getInstance().DisplayRoundImage(report.getOurUser1().getPortraitUrl(), ivSelfPlayerImage1, ShakePKActivity.class.getName());
	    			ourPlayer[0]=report.getOurUser1().getLiveId();
	    			try{
	        			// An order type of 1 shows the fast up arrow, and 5 the no-change arrow.
	        			ivSelfPlayerArrowImage1.setImageBitmap(arrowBitmap[report.getOurNo1OrderType()-1]);
	        			
	    			}catch(Exception ie){}
	    		}
	    		if(report.getOurUser2()!=null){
	    			MyImageLoader.getInstance().DisplayRoundImage(report.getOurUser2().getPortraitUrl(), ivSelfPlayerImage2, ShakePKActivity.class.getName());
	    			ourPlayer[1]=report.getOurUser2().getLiveId();
	    			try{
	        			ivSelfPlayerArrowImage2.setImageBitmap(arrowBitmap[report.getOurNo2OrderType()-1]);
	        			
	    			}catch(Exception ie){}
	    		}
	    		if(report.getOurUser3()!=null){
	    			MyImageLoader.getInstance().DisplayRoundImage(report.getOurUser3().getPortraitUrl(), ivSelfPlayerImage3, ShakePKActivity.class.getName());
	    			ourPlayer[2]=report.getOurUser3().getLiveId();
	    			try{
	        			ivSelfPlayerArrowImage3.setImageBitmap(arrowBitmap[report.getOurNo3OrderType()-1]);
	        			
	    			}catch(Exception ie){}
	    		}
    		}catch(Exception e){
    			LogUtil.e("", "", e);
    		}
    	}catch(OutOfMemoryError out){
    		LogUtil.e("", "", out);
    	}
    }
    /**
     * Same refresh for the opposing side's three slots. It uses the opponent's order types and
     * stores the liveIds in oppPlayer.
     */
    private void updateOppPortrait(RockPKReport report){
    	try{
    		try{
	    		if(report.getOppUser1()!=null){
	    			MyImageLoader.getInstance().DisplayRoundImage(report.getOppUser1().getPortraitUrl(), ivOppPlayerImage1, ShakePKActivity.class.getName());
	    			oppPlayer[0]=report.getOppUser1().getLiveId();
	    			try{
	        			ivOppPlayerArrowImage1.setImageBitmap(arrowBitmap[report.getOpNo1OrderType()-1]);
	    			}catch(Exception ie){}
	    		}
	    		if(report.getOppUser2()!=null){
	    			MyImageLoader.getInstance().DisplayRoundImage(report.getOppUser2().getPortraitUrl(), ivOppPlayerImage2, ShakePKActivity.class.getName());
	    			oppPlayer[1]=report.getOppUser2().getLiveId();
	    			try{
	        			ivOppPlayerArrowImage2.setImageBitmap(arrowBitmap[report.getOpNo2OrderType()-1]);
	    			}catch(Exception ie){}
	    		}
	    		if(report.getOppUser3()!=null){
	    			MyImageLoader.getInstance().DisplayRoundImage(report.getOppUser3().getPortraitUrl(), ivOppPlayerImage3, ShakePKActivity.class.getName());
	    			oppPlayer[2]=report.getOppUser3().getLiveId();
	    			try{
	        			ivOppPlayerArrowImage3.setImageBitmap(arrowBitmap[report.getOpNo3OrderType()-1]);
	    			}catch(Exception ie){}
	    		}
    		}catch(Exception e){
    			LogUtil.e("", "", e);
    		}
    	}catch(OutOfMemoryError out){
    		LogUtil.e("", "", out);
    	}
    }

    /**
     * Queue of marquee lines for the player layout. The head is the line on screen now, and it is
     * removed only when its animation time is up.
     */
    public ArrayList<CharSequence> conmentList = new ArrayList<CharSequence>();
    
    /**
     * Scrolls the head of the queue across tvTitleView from the right edge until it has fully left
     * on the left. A delayed runnable then clears the text, drops the head and starts the next
     * line, so queued lines play one after another. Calls while a line is running, or with an
     * empty queue, return at once.
     */
    public synchronized void showContentAnimation() {
        try {
            if ((conmentList.size() == 0) || isConmentRuning)
                return;
            isConmentRuning = true;
            tvTitleView.setText(conmentList.get(0));
            int width = LhbApplication.getInstance().getDisplayWidth();
            
           
            tvTitleView.measure(0, 0);
            float v=0.0f;
            // v is milliseconds per pixel travelled: 6 above 1000 px screen width, 8 above 600, 20
            // below 300 and 15 otherwise. So the text moves faster across wider screens.
            if(width>1000)
                v=6f;
            else if(width>600)
                v=8f;
            else if(width<300)
            	v=20f;
            else
            	v=15f;
            int toXDelta = tvTitleView.getMeasuredWidth();
            final TranslateAnimation titleViewAnimation = new TranslateAnimation(width, -toXDelta, 0.0F, 0.0F);
           
            // The distance is screen width plus text width. On a 720 px screen with 400 px of text
            // that is 1120 px × 8 = 8960 ms.
            int duration =(int) ((toXDelta + width) *v);
           
            titleViewAnimation.setFillAfter(false);
            titleViewAnimation.setDuration(duration);
            tvTitleView.startAnimation(titleViewAnimation);
            // The end of each line is timed by postDelayed with the same duration, not by an
            // animation listener. So the queue moves on even if the animation is cancelled or
            // never drawn.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (tvTitleView != null)
                            tvTitleView.setText("");
                        if (titleViewAnimation != null) {
                            titleViewAnimation.cancel();
                        } 
                        isConmentRuning = false;
                        conmentList.remove(0);
                        if ((conmentList != null) && (conmentList.size() > 0))
                            showContentAnimation();
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                }
            }, duration);

        } catch (Exception e) {
            isConmentRuning = false;
            LogUtil.d(getClass().getName(), "", e);
            
        }
    }
}
