/*
 * Shows a popup for a song someone sent to the user, or for a live-room invitation, built from one
 * delimited string passed in at construction. onCreate splits that string into a SendMusic record
 * plus an optional radio id, voice-note length, voice URL and image URL. initData then fills the
 * views and starts worker threads that fetch the sender's profile, portrait and radio image. Those
 * threads write shared fields (user, personImgBm, radioBmp) and post Runnables through mHandler,
 * so views are only touched on the thread that created the dialog. Button handlers play the
 * attached voice note while pausing the main player, open the sent track or radio in
 * LhbPlayerActivity, join a live radio, or send a short thanks back to the sender, and the cancel,
 * back and timer paths undo the voice playback and resume the main player.
 */
package com.lanvaro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.SendMusic;
import com.lanvaro.model.User;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ShareUtil;
import com.lanvaro.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

/**
 * Most fields are filled in onCreate from the layout and the parsed payload; sm stays null only
 * when the payload is null or empty, because splitting a non-empty string yields at least one
 * field.
 */
public class ReceiveSongDialog extends Dialog {
    private Context mContext;
    private Button btn_listen;
    private Button btn_thanks;
    private Button btn_cancel;
    private Button btn_sure;
    private EditText et_thanks;
    private View ll_thanks;
    private ImageView img_person;
    private ImageView img_play;
    private TextView tv_person;
    private TextView tv_song;
    private TextView tv_message;
    private TextView tv_voiceLen;
    private RelativeLayout rl_voice;
    private RelativeLayout rl_sendto;
    private Button btn_joinLive;
    private Button btn_notJoin;
    private LinearLayout ll_listen;
    private LinearLayout ll_join;
    private Handler mHandler;
    private SendMusic sm;
    /**
     * Raw payload whose fields are separated by the literal text "_~-", in the order parsed in
     * onCreate.
     */
    private String extended;
    /**
     * A value of 1 switches the dialog to invitation mode, with the join/not-join row instead of
     * listen/thanks; any other value keeps the song-gift layout.
     */
    private byte type;
    private boolean isSucceed;
    private User user;
    private Bitmap personImgBm;
    private Bitmap radioBmp;
    /**
     * Counts taps on the voice play button: odd counts start the voice note and even counts stop
     * it, and the timer's finish resets it to 0.
     */
    private int clickTimes = 0;
    /**
     * Voice-note length in seconds, taken as the payload value divided by 10 with integer
     * division; it stays 0 when absent, which hides the play button.
     */
    private int voiceLen;
    private String voiceUrl;
    /**
     * Only created when the payload has more than seven fields; the voice handler treats null as
     * no recording.
     */
    private RadioInfo radio;
    private CountDownTimer cdt;
    /**
     * Whether the main player engine was playing when the voice note started, so every stop path
     * knows whether to resume it.
     */
    private boolean isPlaying = false;
    private ImageView img_radio;
    /**
     * Holds the last payload field when it is not numeric; it is fetched as the radio image only
     * if it contains "http".
     */
    private String radioImg = null;

    /**
     * Only stores the arguments; parsing and view binding wait until onCreate, so nothing in the
     * payload is checked here.
     */
    public ReceiveSongDialog(Context context, String extended, byte type) {
        super(context);
        this.mContext = context;
        this.extended = extended;
        this.type = type;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, so this call has
        // to come first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        try {
            // An OutOfMemoryError while loading the background drawable is logged and the dialog
            // carries on without it.
            getWindow().setBackgroundDrawableResource(
                    R.drawable.song_received_bg);
        } catch (OutOfMemoryError ex) {
            System.gc();
            LogUtil.d(getClass().getName(), "", ex);
        }

        super.onCreate(savedInstanceState);
        try {
            // If inflating the layout runs out of memory, the dialog closes and returns before any
            // view lookup, leaving every view field and sm null.
            setContentView(R.layout.receive_song_dialog);
        } catch (OutOfMemoryError ex) {
            System.gc();
            dismiss();
            return;
        }
        btn_listen = (Button) findViewById(R.id.btn_listen);
        btn_thanks = (Button) findViewById(R.id.btn_thanks);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_sure = (Button) findViewById(R.id.btn_sure);
        ll_thanks = findViewById(R.id.ll_thanks);
        et_thanks = (EditText) findViewById(R.id.et_thanks_content);

        // A Handler built without a Looper argument binds to the thread running onCreate, so
        // Runnables posted from the worker threads run there and may touch views.
        mHandler = new Handler();
        btn_listen.setOnClickListener(listeningClickListener);
        btn_thanks.setOnClickListener(ThanksClickListener);
        btn_sure.setOnClickListener(sureClickListener);
        btn_cancel.setOnClickListener(cancelClickListener);
        img_person = (ImageView) findViewById(R.id.iv_person);
        img_play = (ImageView) findViewById(R.id.img_playVoice);
        tv_person = (TextView) findViewById(R.id.tv_person);
        tv_song = (TextView) findViewById(R.id.tv_song);
        tv_message = (TextView) findViewById(R.id.tv_message);
        tv_voiceLen = (TextView) findViewById(R.id.tv_voiceLen);
        rl_voice = (RelativeLayout) findViewById(R.id.rl_voice);
        rl_sendto = (RelativeLayout) findViewById(R.id.rl_sendto);
        Button button = (Button) findViewById(R.id.btn_joinLive);
        btn_joinLive = button;
        button.setOnClickListener(joinLiveListener);
        btn_notJoin = (Button) findViewById(R.id.btn_notJoin);
        btn_notJoin.setOnClickListener(notJoinListener);
        ll_listen = (LinearLayout) findViewById(R.id.ll_listen);
        ll_join = (LinearLayout) findViewById(R.id.ll_join);
        img_radio = (ImageView) findViewById(R.id.img_radio);
        String[] strs = null;
        // A null or empty payload leaves strs null and sm null, so initData skips the sender
        // lookup and the text setup.
        if (extended != null && extended.length() > 0) {
            strs = extended.split("_~-");
        }
        if (strs != null && strs.length > 0) {
            try {
                // sm is created before any field is parsed: a payload with fewer than six fields,
                // or a non-numeric id, throws partway, the catch below logs it, and sm keeps
                // whatever setters already ran.
                sm = new SendMusic();
                sm.setTrackId(Integer.parseInt(strs[0])); //歌曲ID
                sm.setMusicName(URLDecoder.decode(strs[1])); //歌名
                sm.setSinger(URLDecoder.decode(strs[2])); //歌手
                sm.setWishes(URLDecoder.decode(strs[3])); //祝福语
                sm.setSenderId(Integer.parseInt(strs[4])); //发送者ID
                sm.setSenderName(URLDecoder.decode(strs[5])); //发送者姓名
                // With exactly seven fields the seventh is the radio id and there is no voice
                // note, so radio stays null.
                if (strs.length == 7) { //7个
                    sm.setRadioId(Integer.parseInt(strs[6]));  //电台id
                } else if (strs.length > 7) { //大于七个
                    sm.setRadioId(Integer.parseInt(strs[6]));
                    if (StringUtils.isNumeric(strs[7])) {
                        // Example: a length field of "150" gives 150 / 10 = 15, which is shown as
                        // 15" and used as a 15000 ms timer.
                        voiceLen = Integer.valueOf(strs[7]) / 10;
                    }
                    if (strs.length > 8) {
                        voiceUrl = strs[8];
                    }
                    // radio carries the voice length and URL to the voice player; it is built even
                    // when the URL is missing, and in that case initData still hides the play
                    // button.
                    radio = new RadioInfo();
                    radio.setVoiceLen(voiceLen);
                    radio.setVoiceUrl(voiceUrl);
                }
                // The final field, whatever its position, is treated as an image URL when it is
                // not numeric; with seven fields it is the numeric radio id, so it is skipped.
                if (!StringUtils.isNumeric(strs[strs.length - 1])) {
                    radioImg = strs[strs.length - 1];
                }

            } catch (Exception ex) {
                LogUtil.d(getClass().getName(), "", ex);
                LogUtil.e(getClass().getName(), "parse exception", ex);
            }
        }

        // Runs even when parsing stopped partway, so the view setup relies on the null checks on
        // sm and voiceUrl.
        initData();

        img_play.setOnClickListener(playVoice_listener);
    }

    /**
     * Fills the views from the parsed fields and starts the background loads; it reads voiceUrl,
     * voiceLen, type and radioImg exactly as onCreate left them.
     */
    private void initData() {
        if (sm != null) {
            // The sender's profile is fetched off the main thread; that thread later posts either
            // the portrait setup or an error toast.
            GetUserThread gut = new GetUserThread(sm.getSenderId());
            gut.start();
        }
        if (sm != null) {
            if (sm.getSenderName() != null) {
                tv_person.setText(sm.getSenderName());
            }

            String str = "点了 " + sm.getSinger() + " 的歌给你听";
            tv_song.setText("《" + sm.getMusicName() + "》");
            // Blank or whitespace-only wishes leave tv_message with the layout's own text.
            if (sm.getWishes() != null
                    && sm.getWishes().trim().length() > 0) {
                tv_message.setText(sm.getWishes());
            }
        }
        // The play button and length label appear only when both a URL and a positive length were
        // parsed; the voice row itself is made visible in both branches.
        if (voiceUrl != null && voiceLen > 0) {
            tv_voiceLen.setText(voiceLen + "\"");
            rl_voice.setVisibility(View.VISIBLE);
            img_play.setVisibility(View.VISIBLE);
            img_play.setClickable(true);
            tv_voiceLen.setVisibility(View.VISIBLE);
        } else {
            rl_voice.setVisibility(View.VISIBLE);
            img_play.setVisibility(View.INVISIBLE);
            tv_voiceLen.setVisibility(View.INVISIBLE);
            img_play.setClickable(false);
        }
        // Invitation mode: swaps the button rows and replaces every "TA" in the message with the
        // value carried in the singer field.
        if (type == 1) {
            ll_listen.setVisibility(View.GONE);
            ll_join.setVisibility(View.VISIBLE);
            if (sm != null && sm.getWishes() != null
                    && sm.getWishes().trim().length() > 0) {
                tv_message
                        .setText(sm.getWishes().replace("TA", sm.getSinger()));
            }
        }
        // Only a string containing "http" starts the radio image download; any other trailing text
        // is ignored.
        if (radioImg != null && radioImg.contains("http")) {
            SetRadioImgThread st = new SetRadioImgThread(radioImg);
            st.start();
        }
    }

    /**
     * Toggles the attached voice note by tap parity. Example: the first tap makes clickTimes 1,
     * starts playback and starts a timer; the second tap makes it 2 and stops playback; if the
     * timer finishes first it resets clickTimes to 0, so the next tap makes it 1 and starts
     * playback again.
     */
    private View.OnClickListener playVoice_listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            clickTimes++;
            // Without a RadioInfo, or with a zero length, a tap only shows a toast saying the
            // recording does not exist.
            if (radio != null && radio.getVoiceLen() > 0) {
                if ((clickTimes % 2) == 0) {
                    img_play.setImageResource(R.drawable.ic_voice_play_new);
                    if (cdt != null) {
                        cdt.cancel();
                    }
                    // Stops the voice player, then resumes the main engine only if this handler
                    // paused it.
                    LhbApplication.getInstance().getVoicePlayerInterface()
                            .stop();
                    if (isPlaying) {
                        LhbApplication.getInstance().getPlayerEngineInterface()
                                .play();
                    }
                } else {
                    img_play.setImageResource(R.drawable.ic_voice_stop_new);
                    // The voice player is paused before the new recording is opened, then started.
                    LhbApplication.getInstance().getVoicePlayerInterface()
                            .pause();
                    LhbApplication.getInstance().getVoicePlayerInterface()
                            .openRadio(radio);
                    LhbApplication.getInstance().getVoicePlayerInterface()
                            .playVoice();
                    // The main player is paused so the two players do not sound together;
                    // isPlaying records whether there is anything to resume later.
                    if (LhbApplication.getInstance().getPlayerEngineInterface() != null
                            && LhbApplication.getInstance()
                                    .getPlayerEngineInterface().isPlaying()) {
                        LhbApplication.getInstance().getPlayerEngineInterface()
                                .pause();
                        isPlaying = true;
                    } else {
                        isPlaying = false;
                    }
                    // No completion callback is used here: the timer runs for voiceLen seconds
                    // with an empty one-second tick, then restores the play icon and the main
                    // player.
                    cdt = new CountDownTimer(voiceLen * 1000, 1000) {
                        public void onTick(long millisUntilFinished) {

                        }

                        public void onFinish() {
                            // Any exception during this cleanup is logged and not rethrown.
                            try {
                                clickTimes = 0;
                                img_play.setImageResource(R.drawable.ic_voice_play_new);
                                LhbApplication.getInstance()
                                        .getVoicePlayerInterface().stop();
                                if (isPlaying) {
                                    LhbApplication.getInstance()
                                            .getPlayerEngineInterface().play();
                                }
                            } catch (Exception e) {
                                LogUtil.d(getClass().getName(), "", e);
                            }
                        }
                    };
                    cdt.start();
                }
            } else {
                Toast.makeText(mContext, "录音文件不存在", Toast.LENGTH_SHORT)
                        .show();
            }

        }
    };

    /**
     * If a live broadcast is running, asks for confirmation and only ends it and joins on confirm,
     * while cancel does nothing; otherwise it joins at once. Either way this dialog closes
     * immediately and the "liveInvitationDialogDismiss" broadcast is sent before the user answers
     * the confirmation.
     */
    private View.OnClickListener joinLiveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (LhbApplication.getInstance().isLiving()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("有直播频道在播放，确定要结束直播吗？");
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ApplicationUtil.endCurrentLive();
                                joinLive();
                            }
                        });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                builder.show();
            } else {
                joinLive();
            }

            dismiss();
            mContext.sendBroadcast(new Intent("liveInvitationDialogDismiss"));
        }
    };

    /**
     * Needs a positive radio id from the payload and otherwise shows a failure toast; a null sm
     * throws inside the try and is only logged.
     */
    private void joinLive() {
        try {
            if (sm.getRadioId() > 0) {
                Intent intent = new Intent();
                intent.setClass(mContext, LhbPlayerActivity.class);
                intent.putExtra("isInvited", true);
                intent.putExtra("isLiveFromIndex", true);
                intent.putExtra("radioId", sm.getRadioId() + "");
                mContext.startActivity(intent);
                // When the dialog sits on an LhbPlayerActivity already showing the same radio,
                // that activity is finished after the new one is started, so only the newly
                // started invited instance remains.
                if (mContext
                        .getClass()
                        .getName()
                        .equalsIgnoreCase(LhbPlayerActivity.class.getName())) {
                    if (((LhbPlayerActivity) mContext).getRadioId() == sm
                            .getRadioId()) {
                        ((LhbPlayerActivity) mContext).finish();
                    }
                }
                LiveUtil.clear();
            } else {
                Toast.makeText(mContext, "获取直播信息失败", Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    /**
     * Same confirmation pattern as the join handler, but it calls listen and sends no dismiss
     * broadcast.
     */
    private View.OnClickListener listeningClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (LhbApplication.getInstance().isLiving()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("有直播频道在播放，确定要结束直播吗？");
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ApplicationUtil.endCurrentLive();
                                listen();
                            }
                        });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                builder.show();
            } else {
                listen();
            }

            dismiss();
        }
    };

    /**
     * Error text written by the worker in listen and read by the Runnable it posts; it is reset to
     * an empty string at the start of each run.
     */
    String msg;

    /**
     * Does the network lookups on a new thread. With a radio id it loads that personal radio and
     * selects the sent track; otherwise it fetches the single track. It then stops any voice note
     * and opens LhbPlayerActivity, and any failure becomes a toast posted through mHandler.
     */
    public void listen() {
        Thread t = new Thread() {
            @Override
            public void run() {
                boolean isNormal = true;
                try {
                    msg = "";
                    if (sm.getRadioId() > 0) {
                        int userId = LhbApplication.getInstance().getUserId();
                        RadioInfo radio = LhbApplication.getInstance()
                                .getPersonalRadioApi()
                                .queryRadioInfo(userId, sm.getRadioId(), 0, 1, 50);
                        radio.setType(1);
                        PlayListItem selectItem = radio.getPlayList()
                                .getPlayListeItemByTrackId(sm.getTrackId());
                        // If the sent track is not in the returned list, no item is selected here
                        // and the list keeps its own selection.
                        if (selectItem != null) {
                            int index = radio.getPlayList().indexOf(selectItem);
                            radio.getPlayList().select(index);
                        }
                        // Order matters: pause the current playback, load the new radio into the
                        // engine, then play it.
                        LhbApplication.getInstance().getPlayerEngineInterface()
                                .pause();
                        LhbApplication.getInstance().getPlayerEngineInterface()
                                .openRadio(radio);
                        LhbApplication.getInstance().getPlayerEngineInterface()
                                .play();
                    } else {
                        PlayListItem item = LhbApplication.getInstance()
                                .getRadioApi()
                                .queryTrackInfo(LhbApplication.getInstance().getUserId(),
                                        sm.getTrackId());

                        // The buffering indicator is shown before playSingle starts loading the
                        // track.
                        LhbApplication.getInstance().showBuffProgressBar();
                        if (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null
                                && LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getType() == -101) {
                            LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo()
                                    .setType(7);
                        }
                        LhbApplication.getInstance().getPlayerEngineInterface()
                                .playSingle(item);
                    }
                    try {
                        // Any voice note started from this dialog is stopped so it does not
                        // overlap the chosen music; a failure here is logged and does not stop the
                        // player from opening.
                        if (LhbApplication.getInstance().getVoicePlayerInterface() != null
                                && LhbApplication.getInstance()
                                        .getVoicePlayerInterface()
                                        .isPlaying()) {
                            LhbApplication.getInstance()
                                    .getVoicePlayerInterface().stop();
                        }
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                    // With FLAG_ACTIVITY_CLEAR_TOP, an LhbPlayerActivity already in the task is
                    // brought back with the activities above it closed; the radio id extra comes
                    // from whatever radio the engine now holds.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (LhbApplication.getInstance()
                            .getPlayerEngineInterface().getRadioInfo() != null) {
                        intent.putExtra("radioId", LhbApplication
                                .getInstance()
                                .getPlayerEngineInterface().getRadioInfo()
                                .getRadioId()
                                + "");
                    }
                    intent.setClass(mContext, LhbPlayerActivity.class);
                    mContext.startActivity(intent);
                } catch (LhbException ex) {
                    // An LhbException supplies its own user-facing text, an IOException is
                    // reported as a network problem, and anything else is reported as an unknown
                    // error.
                    isNormal = false;
                    msg = ex.getDesc();

                } catch (IOException ex) {
                    isNormal = false;
                    msg = "你的网络不给力，请稍后再试。";
                } catch (Exception ex) {
                    LogUtil.d(getClass().getName(), "", ex);
                    isNormal = false;
                    msg = "未知错误";

                    LogUtil.e(getClass().getName(), "play exception", ex);
                } finally {
                    // The toast is posted to mHandler instead of being shown from this worker
                    // thread, which has no Looper.
                    if (!isNormal) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Sends a song to the fetched sender through ShareUtil; user is whatever GetUserThread has
     * stored so far.
     */
    private View.OnClickListener nextListenClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                ShareUtil.sendSong(mContext, user, 1, null);
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    /**
     * Closes the invitation and sends the same dismiss broadcast as the join path, without
     * joining.
     */
    private View.OnClickListener notJoinListener = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                dismiss();
                mContext.sendBroadcast(new Intent(
                        "liveInvitationDialogDismiss"));
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    /**
     * Only reveals the thanks input panel; the text is sent in sureClickListener.
     */
    private View.OnClickListener ThanksClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            ll_thanks.setVisibility(View.VISIBLE);
        }
    };
    private View.OnClickListener sureClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                String et_content = et_thanks.getText().toString();
                // Example: a 31-character message is refused with a toast and the panel stays
                // open, while 30 characters or fewer go on to the next check.
                if (et_content.length() > 30) {
                    Toast.makeText(mContext, "答谢语太长了哦", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // A '%' anywhere is also refused; accepted text is sent to the sender id from
                    // the payload and the panel is hidden.
                    if (et_content.toString().contains("%")) {
                        Toast.makeText(mContext, "答谢语不能包含%",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        LhbApplication.getInstance().senThanksContent(mContext,
                                et_content, sm.getSenderId());
                        ll_thanks.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    /**
     * Dismisses first, then stops the voice note if it is playing, resumes the main player if this
     * dialog paused it, and cancels the timer so its onFinish cannot run later.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                dismiss();
                if (LhbApplication.getInstance().getVoicePlayerInterface() != null
                        && LhbApplication.getInstance()
                                .getVoicePlayerInterface().isPlaying()) {
                    LhbApplication.getInstance().getVoicePlayerInterface()
                            .stop();
                }
                if (isPlaying) {
                    LhbApplication.getInstance()
                            .getPlayerEngineInterface().play();
                }
                if (cdt != null) {
                    cdt.cancel();
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    /**
     * Posted from GetUserThread when the profile lookup throws or returns null, so it runs on
     * mHandler's thread.
     */
    Runnable interfaceError = new Runnable() {
        public void run() {
            try {
                Toast.makeText(mContext, "接口调用失败，请检查网络连接",
                        Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                LogUtil.e("", "", ex);
            }
        }
    };

    /**
     * Looks up the sender's profile by id and stores it in the shared user field before posting,
     * so the posted Runnable reads the stored user.
     */
    class GetUserThread extends Thread {
        private int userId;

        public GetUserThread(int userId) {
            this.userId = userId;
        }

        public void run() {
            try {
                user = LhbApplication.getInstance().getUserApi()
                        .queryUserInfoById(userId);
                if (user == null) {
                    mHandler.post(interfaceError);
                } else {
                    mHandler.post(mSetPortrait);
                }
            } catch (Exception ex) {
                mHandler.post(interfaceError);
            }

        }
    }

    /**
     * Runs on mHandler's thread and passes the profile's image string and its sex value, as text,
     * to setPersonPortrait.
     */
    public Runnable mSetPortrait = new Runnable() {
        public void run() {
            try {
                setPersonPortrait(user.getImage(), user.getSex() + "");

            } catch (Exception ex) {
                LogUtil.d(getClass().getName(), "", ex);
            }
        }
    };

    public Runnable mSendFinish = new Runnable() {
        public void run() {
        }
    };

    private void setPersonPortrait(String logoImage, String sex) {
        if (logoImage != null && logoImage.length() > 0
                && logoImage.contains("http://")) {
            SetPortraitThread spt = new SetPortraitThread(logoImage, sex);
            spt.start();
        } else if (logoImage != null && logoImage.length() > 0) {
            try {
                int res = Integer.valueOf(logoImage);
                img_person.setImageResource(res);
            } catch (Exception e) {
                setDefaultPortrait(sex);
            }
        } else {
            setDefaultPortrait(sex);
        }
    }

    /**
     * A null or empty sex leaves the image view unchanged; otherwise the small default avatar is
     * set.
     */
    private void setDefaultPortrait(String sex) {
        try {
            if (sex != null && sex.length() > 0) {
                if (sex.equalsIgnoreCase("0")) {
                    img_person
                            .setImageResource(R.drawable.default_avatar_sml);
                } else {
                    img_person
                            .setImageResource(R.drawable.default_avatar_sml);
                }
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    /**
     * Loads the portrait bitmap, trying the local image cache before the network.
     */
    class SetPortraitThread extends Thread {
        private String url;
        private String sex;

        public SetPortraitThread(String url, String sex) {
            this.url = url;
            this.sex = sex;
        }

        public void run() {
            try {
                if (url.length() > 0) {
                    personImgBm = null;
                    // A cached file that exists but does not decode is deleted and downloaded
                    // again; if the download fails, the image is read directly from the network.
                    String fileName = ImageUtil.getLocalImagePath(url);
                    File file = new File(fileName);
                    if (file.exists()) {
                        personImgBm = FileUtil.getLocalAlbumImg(fileName,
                                0);
                    }
                    if (personImgBm == null) {
                        if (file.exists()) {
                            file.delete();
                        }
                        boolean result = ImageUtil.downloadFile(url);
                        if (result) {
                            personImgBm = FileUtil
                                    .getLocalAlbumImg(fileName, 0);
                        } else {
                            personImgBm = FileUtil.getNetAlbumImg(
                                    url, 0);
                        }
                    }
                }
            } catch (Exception ex) {
                personImgBm = null;
                LogUtil.e(getClass().getName(), "", ex);
            } finally {
                // Posted in finally, so the view is updated after success, failure or an
                // exception; a null bitmap falls back to the default avatar.
                mHandler.post(setPersonBmRunnable);
            }
        }
    }

    Runnable setPersonBmRunnable = new Runnable() {
        public void run() {
            try {
                if (personImgBm != null) {
                    img_person.setImageBitmap(personImgBm);
                } else {
                    // user is non-null here, because this Runnable is reached only through
                    // mSetPortrait, which is posted only after a non-null lookup.
                    setDefaultPortrait(user.getSex() + "");
                }
            } catch (Exception ex) {
                LogUtil.e(getClass().getName(), "", ex);
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error rather than an Exception, so it needs its own catch
                // to be logged instead of escaping.
                LogUtil.e(getClass().getName(), "", e);
            }
        }
    };

    /**
     * Follows the same cache-then-download steps as SetPortraitThread, for the radio image URL
     * from the payload, and writes radioBmp.
     */
    class SetRadioImgThread extends Thread {
        private String url;

        public SetRadioImgThread(String url) {
            this.url = url;
        }

        public void run() {
            try {
                if (url.length() > 0) {
                    radioBmp = null;
                    String fileName = ImageUtil.getLocalImagePath(url);
                    File file = new File(fileName);
                    if (file.exists()) {
                        radioBmp = FileUtil.getLocalAlbumImg(fileName,
                                0);
                    }
                    if (radioBmp == null) {
                        if (file.exists()) {
                            file.delete();
                        }
                        boolean result = ImageUtil.downloadFile(url);
                        if (result) {
                            radioBmp = FileUtil
                                    .getLocalAlbumImg(fileName, 0);
                        } else {
                            radioBmp = FileUtil.getNetAlbumImg(
                                    url, 0);
                        }
                    }
                }
            } catch (Exception ex) {
                // radioBmp is not reset here, so it keeps whatever value it held when the
                // exception was thrown.
                LogUtil.e(getClass().getName(), "", ex);
            } finally {
                mHandler.post(setRadioBmRunnable);
            }
        }
    }

    Runnable setRadioBmRunnable = new Runnable() {
        public void run() {
            try {
                // With no bitmap, the layout's own image stays in place.
                if (radioBmp != null) {
                    img_radio.setImageBitmap(radioBmp);
                }
            } catch (Exception ex) {
                LogUtil.e(getClass().getName(), "", ex);
            } catch (OutOfMemoryError e) {
                LogUtil.e(getClass().getName(), "", e);
            }
        }
    };

    /**
     * Back runs the same cleanup as the cancel button and returns true, so the default back
     * handling does not also run; other keys go to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    dismiss();
                    try {
                        if (LhbApplication.getInstance()
                                .getVoicePlayerInterface() != null
                                && LhbApplication.getInstance()
                                        .getVoicePlayerInterface().isPlaying()) {
                            LhbApplication.getInstance()
                                    .getVoicePlayerInterface().stop();
                        }
                        if (isPlaying) {
                            LhbApplication.getInstance()
                                    .getPlayerEngineInterface().play();
                        }
                        if (cdt != null) {
                            cdt.cancel();
                        }
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                    return true;
            }
        } catch (Exception e) {
            LogUtil.e(getClass().getName(), "", e);
        }
        return super.onKeyDown(keyCode, event);
    }
}
