package com.lanvaro;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.LiveActivity;
import com.lanvaro.live.ILiveDelegate;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.Equipment;
import com.lanvaro.util.EquipmentMgr;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

/**
 * This application holds the live delegate shared by all screens, and it tracks the live status
 * through getLiveStatus and setLiveStatus.
 */
public class LhbApplication extends Application {
    /**
     * 还有多少时间
     */
    private final Intent leftTimeIntent = new Intent("showLiveLeftTime");
    /**
     * These three intents are shared by every call. Each call overwrites the "result" extra before
     * sending, so a receiver reads only the value put in for that send.
     */
    private final Intent sendGiftIntent = new Intent("sendGiftResult");
    private final Intent sendFlowerIntent = new Intent("sendFlowerResult");
    private final Intent showFlowerIntent = new Intent("gotFlowerInLive");
    /**
     * This delegate turns live-engine callbacks into broadcasts, comment entries, toasts or
     * dialogs. UI work is posted through mHandler, and some broadcasts are delayed.
     */
    public ILiveDelegate liveDelegate = new ILiveDelegate() {
        @Override
        public void startLiveResult(byte result, boolean isInRock,
                                    byte deleMode, short deleDjLiveId) {
            final Intent intent = new Intent("startLiveResult");
            intent.putExtra("result", result);
            intent.putExtra("inRock", isInRock);
            intent.putExtra("deleMode", deleMode);
            intent.putExtra("deleDjLiveId", deleDjLiveId);
            // Both branches broadcast the result after the same 2000 ms delay. They differ only in
            // that a new live with a non-negative result first calls sayWelcomeToNewer, which runs
            // at once, before the broadcast goes out.
            if (isDJLiving()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(intent);
                    }
                }, 2000);
            } else {
                if (result >= 0) {
                    sayWelcomeToNewer();
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(intent);
                    }
                }, 2000);
            }
        }

        @Override
        public void attendNotice(LiveUser liveUser, boolean showProp, String propWelcome) {
            try {
                // Nothing is shown unless there is a user and the app is living. Any exception is
                // logged rather than passed to the caller.
                if (liveUser != null && LhbApplication.getInstance().isLiving()) {
                    if (showProp) {
                        setEquimentAnim(liveUser, propWelcome);
                    } else if (liveUser.getPropId() > 0) {
                        // With no welcome text, the name of the user's equipment is shown. If the
                        // equipment is not found, no message is added.
                        if (null == propWelcome) {
                            Equipment eq = EquipmentMgr.getInstance().getEquipment(liveUser.getPropId());
                            if (eq != null) {
                                String textMsg = "欢迎 " + liveUser.getNick()
                                        + "开着[" + eq.getName()
                                        + "]加入直播!";
                                addLiveCommentData(0, textMsg, liveUser, false, (byte) 1);
                            }
                        } else {
                            String textMsg = "欢迎 " + liveUser.getNick() + " 加入直播\r\n" + propWelcome;
                            addLiveCommentData(0, textMsg, liveUser, false, (byte) 1);
                        }
                    } else {
                        String textMsg = "欢迎 " + liveUser.getNick() + " 加入直播";
                        addLiveCommentData(0, textMsg, liveUser, false, (byte) 1);
                    }
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }

        /**
         * 播放界面更新剩余时间
         *
         * @param leftTime
         * @see com.lanvaro.live.ILiveDelegate#leftTimeChanged(int)
         */
        @Override
        public void leftTimeChanged(int leftTime) {
            // This shared intent is reused, so "leftTime" is replaced on every call before the
            // broadcast.
            leftTimeIntent.putExtra("leftTime", leftTime);
            sendBroadcast(leftTimeIntent);
        }

        @Override
        public void audienceCountChanged(int aCount) {
            final Intent intent = new Intent("showAudienceCount");
            intent.putExtra("audienceCount", aCount);
            sendBroadcast(intent);
        }

        @Override
        public void musicChanged(int musicId, String musicTitle) {
            // Only the title is broadcast. The musicId is not put into the intent.
            Intent intent = new Intent("showChangedMusic");
            intent.putExtra("musicTitle", musicTitle);
            sendBroadcast(intent);
        }

        @Override
        public void updateLiveState(byte liveState) {
            Intent intent = new Intent("updateLiveState");
            intent.putExtra("liveState", liveState);
            sendBroadcast(intent);
        }

        @Override
        public void sendGiftResult(short giftId, byte result) {
            // A result of 0 or more counts as success. Only then is the gift handled, but the
            // broadcast always carries the result, failures included.
            if (result >= 0)
                handleGiftResult(giftId);
            sendGiftIntent.putExtra("result", result);
            sendBroadcast(sendGiftIntent);
        }

        @Override
        public void sendFlowerResult(byte result) {
            if (result >= 0) {
                handleFlowerResult();

                // The flower count is lowered only while it is above zero, so it never goes
                // negative. If there is no user, the count is skipped, but the result is still
                // broadcast.
                if (LhbApplication.getInstance().getUser_2() != null) {
                    int count = LhbApplication.getInstance().getUser_2().getFlowers();
                    if (count > 0) {
                        LhbApplication.getInstance().getUser_2().setFlowers(count - 1);
                    }
                }
            }
            sendFlowerIntent.putExtra("result", result);
            sendBroadcast(sendFlowerIntent);
        }

        @Override
        public void leaveLive(byte reason) {
            // The status is reset to 0 before the broadcast is sent, so receivers that read it see
            // 0.
            LhbApplication.getInstance().setLiveStatus((byte) 0);
            Intent intent = new Intent("leaveTheCurrentLive");
            intent.putExtra("reason", reason);
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void textMsgCome(long timestamp, String text, short liveId,
                                LiveUser liveUser, int atUserId, String atUserNick) {
            // Text messages use type 0. The atUserId and atUserNick values are not passed on.
            handleReceivedMessage(timestamp, text, liveId, liveUser,
                    (byte) 0);
        }

        @Override
        public void gotGift(short giftId, short fromLiveId, LiveUser fromUser) {
            handleGotGift(giftId, fromLiveId, fromUser);
        }

        @Override
        public void gotFlower(short fromLiveId, LiveUser fromUser) {
            String content = "送了一朵鲜花[玫瑰]";
            // Flowers use timestamp 0 and type 3, and are also announced through the shared
            // showFlowerIntent.
            handleReceivedMessage(0, content, fromLiveId, fromUser,
                    (byte) 3);
            sendBroadcast(showFlowerIntent);
        }

        @Override
        public void switchToRock() {
            Intent intent = new Intent("switchToRock");
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void abortLive(byte reason) {
            // As with leaveLive, the status is reset to 0 before the abortLive broadcast goes out.
            LhbApplication.getInstance().setLiveStatus((byte) 0);
            Intent intent = new Intent("abortLive");
            intent.putExtra("reason", reason);
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotExceptionMsg(String msg) {
            Intent intent = new Intent("liveExceptionMsg");
            intent.putExtra("msg", msg);
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotExceptionMsg(byte type, String msg) {
            // Both overloads use the same action, and only this one adds "type". Receivers must
            // allow for it being absent.
            Intent intent = new Intent("liveExceptionMsg");
            intent.putExtra("msg", msg);
            intent.putExtra("type", type);
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotSystemInfo(String info, byte type) {
            // System info has no user, and its type is passed through unchanged.
            addLiveCommentData(0, info, null, false, type);
        }

        @Override
        public void gotMicRequest(LiveUser liveUser) {
            Intent intent = new Intent("gotMicRequest");
            // liveUser must be non-null, since its nick is read at once.
            intent.putExtra("user", liveUser.getNick());

            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMicRequestRes(byte result, String failMsg) {
            Intent intent = new Intent("gotMicRequestRes");
            intent.putExtra("result", result);
            intent.putExtra("msg", failMsg);
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMicGrant() {
            // The class name is compared as a string. Only when the player screen is current does
            // the grant go out as a broadcast. In every other case, including no current activity,
            // a dialog is posted through mHandler instead.
            if (null != ScreenManager.getScreenManager().getCurrentActivity() && ScreenManager.getScreenManager()
                    .getCurrentActivity().getClass().getName().equalsIgnoreCase("com.lanvaro.activity.LhbPlayerActivity")) {
                Intent intent = new Intent("gotMicGrant");
                LhbApplication.this.sendBroadcast(intent);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showMicGrantDialog();
                    }
                });
            }
        }

        @Override
        public void gotMicGrantRes(byte result, String failMsg) {
            Intent intent = new Intent("gotMicGrantRes");
            intent.putExtra("result", result);
            intent.putExtra("msg", failMsg);
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMicAcceptance(final boolean isAccepted, final LiveUser liveUser) {
            // No toast is shown when there is no current activity or when LiveActivity is current.
            // That screen is left to react to the broadcast.
            if (null != ScreenManager.getScreenManager().getCurrentActivity() && !ScreenManager.getScreenManager()
                    .getCurrentActivity().getClass().getName().equalsIgnoreCase(LiveActivity.class.getName())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAccepted) {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), liveUser.getNick() + " 接了麦", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), liveUser.getNick() + " 没有接麦", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            // The status moves from 1 to 3 only on acceptance. Other statuses are left unchanged.
            // This step and the broadcast run even when no toast is shown.
            if (isAccepted
                    && LhbApplication.getInstance().getLiveStatus() == 1) {
                LhbApplication.getInstance().setLiveStatus((byte) 3);
            }

            Intent intent = new Intent("gotMicAcceptance");
            intent.putExtra("isAccepted", isAccepted);
            if (liveUser != null) {
                intent.putExtra("user", liveUser.getNick());
                intent.putExtra("liveId", liveUser.getLiveId());
                intent.putExtra("image", liveUser.getPortraitUrl());
                intent.putExtra("userId", liveUser.getUserId());
            }

            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMicReturnRes() {
            // The mic return is confirmed by resetting the status to 0 before the broadcast.
            LhbApplication.getInstance().setLiveStatus((byte) 0);
            Intent intent = new Intent("gotMicReturnRes");
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMicTakenBackRes() {
            Intent intent = new Intent("gotMicTakenBackRes");
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMicReturn(final LiveUser dj) {
            // No toast is shown while the player screen is current or when there is no current
            // activity.
            if (null != ScreenManager.getScreenManager().getCurrentActivity() && !ScreenManager.getScreenManager()
                    .getCurrentActivity().getClass().getName().equalsIgnoreCase(LhbPlayerActivity.class.getName())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), "麦还回来了", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Both dj and getUser_2() must be non-null here. Only when the returned mic belongs to
            // the current user does the status go back to 1.
            if (dj.getUserId() == LhbApplication.getInstance().getUser_2().getUserId()) {
                LhbApplication.getInstance().setLiveStatus((byte) 1);
            }
            Intent intent = new Intent("gotMicReturn");
            intent.putExtra("user", dj.getNick());
            intent.putExtra("userId", dj.getUserId());

            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void micTakenBack(final LiveUser dj) {
            // The toast is skipped on the player screen, and any failure while showing it is
            // ignored. The status reset and broadcast below always run.
            if (null != ScreenManager.getScreenManager().getCurrentActivity() && !ScreenManager.getScreenManager()
                    .getCurrentActivity().getClass().getName().equalsIgnoreCase(LhbPlayerActivity.class.getName())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), "DJ已经收回了麦", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // The status is reset to 0 for every taken-back mic, whichever DJ it names.
            LhbApplication.getInstance().setLiveStatus((byte) 0);
            Intent intent = new Intent("micTakenBack");
            intent.putExtra("user", dj.getNick());
            intent.putExtra("userId", dj.getUserId());

            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMicAcceptanceRes(byte result, String failMsg) {
            // The broadcast is suppressed only when the result is 0 and the live status is 2. Any
            // non-zero result is always broadcast.
            if (result != 0 || 2 != LhbApplication.getInstance().getLiveStatus()) {
                Intent intent = new Intent("getMicAcceptanceRes");
                intent.putExtra("result", result);
                intent.putExtra("msg", failMsg);
                LhbApplication.this.sendBroadcast(intent);
            }
        }

        @Override
        public void reseat() {
            Intent intent = new Intent("LiveReseat");
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMarriageAsk(final LiveUser from, final LiveUser to) {
            // There are three toast variants: the current live is the asker, the current live is
            // the recipient, or it is neither.
            if (from.getLiveId() == LhbApplication.getInstance().getLiveEngine().getLiveId()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), "你向" + to.getNick() + "求婚", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (to.getLiveId() == LhbApplication.getInstance().getLiveEngine().getLiveId()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), from.getNick() + "向" + "你求婚", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), from.getNick() + "向" + to.getNick() + "求婚", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // This delay applies only to the proposal dialog. The two handleGotGift calls below
            // run at 0 ms and 5500 ms whatever screen is showing.
            int delay = 0;
            // the dialog waits longer while a player or live screen is showing
            if (ScreenManager.getScreenManager().getCurrentActivity().
                    getClass().getName().equalsIgnoreCase(LhbPlayerActivity.class.
                            getName())
                    || ScreenManager.getScreenManager().
                    getCurrentActivity().
                    getClass().getName().equalsIgnoreCase(LiveActivity.class.
                            getName())
                    ) {
                delay = 10000;
            }
            handleGotGift((short) 13, from.getLiveId(), from);

            // With the 10000 ms delay, the recipient's proposal dialog appears 4500 ms after this
            // second handleGotGift call at 5500 ms. With a delay of 0 it appears at once, before
            // that call.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleGotGift((short) 16, from.getLiveId(), from);
                }
            }, 5500);

            if (to.getLiveId() == LhbApplication.getInstance().getLiveEngine().getLiveId()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String msg = from
                                    .getNick()
                                    + "带着钻戒和一束\"我心永恒\"玫瑰花向你求婚，如果你接受求婚，系统会向你们颁发结婚证";
                            // The dialog cannot be cancelled, so the recipient must accept or
                            // refuse. Exceptions from acceptMarriageAsk are logged and the dialog
                            // still closes.
                            new AlertDialog.Builder(
                                    ScreenManager.getScreenManager()
                                            .getCurrentActivity())
                                    .setTitle("提示").setCancelable(false)
                                    .setMessage(msg).setPositiveButton("接受求婚",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            try {
                                                LhbApplication.getInstance().getLiveEngine().acceptMarriageAsk(true, from.getLiveId());
                                            } catch (Exception e) {
                                                LogUtil.d(getClass().getName(), "", e);
                                            }
                                        }
                                    }).setNegativeButton("拒绝",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            try {
                                                LhbApplication.getInstance().getLiveEngine().acceptMarriageAsk(false, from.getLiveId());
                                            } catch (Exception e) {
                                                LogUtil.d(getClass().getName(), "", e);
                                            }
                                        }
                                    }).show();
                        } catch (Exception e) {

                        }
                    }
                }, delay);
            }
        }

        @Override
        public void marriageAskAccepted(final LiveUser from, final LiveUser to,
                                        String certUrl, int watiSecs, final String msg) {
            try {
                // A null or empty certUrl means the proposal was not accepted. The asker and
                // bystanders get different toasts, and the recipient gets none. A non-empty
                // certUrl always leads to the gotMarriage broadcast below.
                if ((certUrl == null || certUrl.length() == 0) &&
                        (from.getLiveId() == LhbApplication.getInstance().getLiveEngine().getLiveId())) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), "TA没有接受你的求婚，继续加油哦", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if ((certUrl == null || certUrl.length() == 0) &&
                        to.getLiveId() != LhbApplication.getInstance().getLiveEngine().getLiveId()
                        && from.getLiveId() != LhbApplication.getInstance().getLiveEngine().getLiveId()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), from.getNick() + "拒绝了" + to.getNick() + "的求婚", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                if (certUrl != null && certUrl.length() > 0) {
                    Intent intent = new Intent("gotMarriage");
                    intent.putExtra("url", certUrl);
                    intent.putExtra("delay", watiSecs);
                    intent.putExtra("msg", msg);
                    LhbApplication.this.sendBroadcast(intent);
                }

            } catch (Exception e) {
                LogUtil.e("", "", e);
            }
        }

        @Override
        public void setupLine(LiveUser lu) {
            Intent intent = new Intent("setupLine");
            intent.putExtra("liveId", lu.getLiveId());
            intent.putExtra("nick", lu.getNick());
            intent.putExtra("image", lu.getPortraitUrl());
            intent.putExtra("userId", lu.getUserId());
            LhbApplication.this.sendBroadcast(intent);

            // Status changes only while the engine reports being in line: 0 becomes 6, 2 becomes
            // 5, 1 becomes 4 and 3 becomes 7. Any other value is left as it is. The broadcast
            // above is sent first, whatever the status.
            if (LhbApplication.getInstance().getLiveEngine().isInLine()) {
                if (LhbApplication.getInstance().getLiveStatus() == 0) {
                    LhbApplication.getInstance().setLiveStatus((byte) 6);
                } else if (LhbApplication.getInstance().getLiveStatus() == 2) {
                    LhbApplication.getInstance().setLiveStatus((byte) 5);
                } else if (LhbApplication.getInstance().getLiveStatus() == 1) {
                    LhbApplication.getInstance().setLiveStatus((byte) 4);
                } else if (LhbApplication.getInstance().getLiveStatus() == 3) {
                    LhbApplication.getInstance().setLiveStatus((byte) 7);
                }
            }
        }

        @Override
        public void gotLineRequest(LiveUser aUser) {
            Intent intent = new Intent("gotLineRequest");
            intent.putExtra("nick", aUser.getNick());
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void lineAsked(final LiveUser aDJ) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String nick = aDJ.getNick();
                        // The request dialog cannot be cancelled. Any exception from acceptLineReq
                        // is discarded, so no reply failure reaches the user.
                        new AlertDialog.Builder(ScreenManager.getScreenManager().getCurrentActivity()).setTitle("连线请求").setMessage("用户" + nick + "发起了连线请求，是否同意？").setCancelable(false).setPositiveButton("同意", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    LhbApplication.getInstance().getLiveEngine().acceptLineReq(true);
                                } catch (Exception e) {

                                }
                            }
                        }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    LhbApplication.getInstance().getLiveEngine().acceptLineReq(false);
                                } catch (Exception e) {

                                }
                            }
                        }).show();
                    } catch (Exception e) {
                        LogUtil.e("", "", e);
                    }
                }
            });
        }

        @Override
        public void quitLine(LiveUser lu) {
            Intent intent = new Intent("quitLine");
            // With no user, liveId is 0 and no "nick" extra is put, so receivers must handle a
            // missing nick.
            if (lu == null) {
                intent.putExtra("liveId", 0);
            } else {
                intent.putExtra("liveId", lu.getLiveId());
                intent.putExtra("nick", lu.getNick());
            }
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void lineNetworkStateChanged(byte aState) {
        }

        @Override
        public void refreshUserRockGiftLeft(int left) {
            Intent intent = new Intent("urgLeft");
            intent.putExtra("left", left);
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void refreshUserRockGiftData(byte action) {
            Intent intent = new Intent("urgData");
            intent.putExtra("action", action);
            LhbApplication.this.sendBroadcast(intent);
        }

    };
}
