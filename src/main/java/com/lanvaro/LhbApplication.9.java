package com.lanvaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;
import com.lanvaro.activity.LiveActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.activity.ShakePKActivity;
import com.lanvaro.activity.ShakePKBetActivity;
import com.lanvaro.activity.ShakePKSelectPlayerActivity;
import com.lanvaro.dialog.VoteResultDialog;
import com.lanvaro.live.IGameDelegate;
import com.lanvaro.live.IRockDelegate;
import com.lanvaro.live.message.BetRockPKReq;
import com.lanvaro.live.message.BetRockPKRes;
import com.lanvaro.live.message.EndRockPKReq;
import com.lanvaro.live.message.RockPKReq;
import com.lanvaro.live.message.VoteReq;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.live.model.RockPKReport;
import com.lanvaro.live.model.RockReport;
import com.lanvaro.live.model.RockResult;
import com.lanvaro.mediaplayer.IPlayerEngine;
import com.lanvaro.model.Equipment;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.EquipmentMgr;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

/**
 * Application-wide state for the app: family images, messages, the player engine wrapper, radio
 * info and the live game delegate. Callbacks that arrive off the UI thread post their UI work
 * through mHandler.
 */
public class LhbApplication extends Application {
    private ArrayList<ImageItem> mFamilyImageItems;

	/**
	 * Returns true as soon as any build or device check matches. An exception thrown during the
	 * checks makes it return false. Reading the device id can throw SecurityException without
	 * phone-state permission.
	 */
	public boolean isEmulator() {
		boolean result = true;
		try {
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();

			// A null device id skips this check and falls through to the build-property checks.
			if (imei != null && imei.equals("000000000000000")) {
				return true;
			}

			// The checks return at the first match. Their order affects how many properties are
			// read, not the result.
			result = Build.FINGERPRINT.startsWith("generic")
					|| Build.FINGERPRINT.startsWith("unknown")
					|| Build.MODEL.contains("google_sdk")
					|| Build.MODEL.contains("Emulator")
					|| Build.MODEL.contains("Android SDK built for x86");
			if (result) {
				return true;
			}
			result |= (Build.BRAND.startsWith("generic") && Build.DEVICE
					.startsWith("generic"));
			if (result) {
				return true;
			}
			result |= "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT);
			if (result) {
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Looks up the user's equipment on a worker thread, then posts the welcome text and the
	 * "showEquiment" broadcast to the UI thread. When the lookup returns null, nothing is shown or
	 * sent.
	 */
	public void setEquimentAnim(final LiveUser liveUser,final String propWelcome) {
		Thread thread = new Thread() {
			public void run() {
				try {
					final Equipment eq = EquipmentMgr.getInstance().getEquipment(liveUser.getPropId());
					mHandler.post(new Runnable() {

						public void run() {
							if (eq != null) {
								// With no propWelcome, the welcome line names the equipment.
								// Otherwise the propWelcome text follows on a new line.
								if(propWelcome==null){
									Equipment eq = EquipmentMgr.getInstance().getEquipment(liveUser.getPropId());
									if(eq!=null){
									String text = "欢迎 " + liveUser.getNick() + "开着["+eq.getName()+"]加入直播!";
									addLiveCommentData(0,text, liveUser, false,
											(byte) 1);}
								}else{
									String text = "欢迎 " + liveUser.getNick() + " 加入直播\r\n"+propWelcome;
									addLiveCommentData(0,text, liveUser, false,
											(byte) 1);
								}
								// This is sent whenever equipment was found, whichever welcome
								// branch ran.
								Intent intent = new Intent("showEquiment");
								intent.putExtra("equipmentUrl", eq.getImage());
								intent.putExtra("nick", liveUser.getNick());
								intent.putExtra("eqid",(int) eq.getId());
								LhbApplication.this.sendBroadcast(intent);
							}
						}

					});
				} catch (Exception e) {
					// Only failures in the lookup are caught here. The posted runnable runs later,
					// outside this try.
					LogUtil.e("", e.getMessage());
				}
			}
		};
		thread.start();
	}

    public ArrayList<ImageItem> getFamilyImageItems() {
        return mFamilyImageItems;
    }

    public void setFamilyImageItems(ArrayList<ImageItem> mFamilyImageItems) {
        this.mFamilyImageItems = mFamilyImageItems;
    }

    private ArrayList<com.lanvaro.model.Message> mMessages;
    private int chartingType;

    private IPlayerEngine mServicePlayerEngine;
    private RadioInfo mRadioInfo;

    /**
     * Counts DataRefreshTimerTask runs. refresh_radio is broadcast on every timerTimes-th run.
     */
    int timerCounter = 0;
    int timerTimes = 30;

    public int getChartingType() {
        return chartingType;
    }

    public void setChartingType(int chartingType) {
        this.chartingType = chartingType;
    }

    /**
     * Opens the profile of the user whose "UserId" is in the map. FLAG_ACTIVITY_NEW_TASK is needed
     * because the activity is started from the Application context, not from an Activity.
     */
    class AvatarClickListener implements View.OnClickListener {
        private HashMap<String, Object> map;

        public AvatarClickListener(HashMap<String, Object> map) {
            this.map = map;
        }

        public void onClick(View v) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A missing key becomes the string "null" through concatenation.
                intent.putExtra("userId", map.get("UserId") + "");

                intent.setClass(LhbApplication.getInstance(),
                        PersonInfoActivity_new.class);
                startActivity(intent);
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }

    }

    /**
     * Imports old message records at background priority so the work does not compete with the UI.
     * If setting the priority fails, the import still runs.
     */
    class ImportOldMessageThread implements Runnable {

        public void run() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }

            getDatabaseInterface().importOldMessageRecord();
        }


    }


    /**
     * Forwards to mServicePlayerEngine when it is set. When it is null or a call throws, seekTo
     * does nothing and position and duration read as 0.
     */
    private class IntentPlayerEngine implements IPlayerEngine {
        long flushTime = 0;

        public void seekTo(int s) {
            try {
                if (mServicePlayerEngine != null) {
                    mServicePlayerEngine.seekTo(s);
                }
            } catch (Exception e) {
                LogUtil.e(getClass().getName(), "", e);
            }
        }

        public void playVoice() {

        }

        public int getCurrentPosition() {
            try {
                if (mServicePlayerEngine != null) {
                    return mServicePlayerEngine.getCurrentPosition();
                }
            } catch (Exception e) {
            }
            return 0;
        }

        public int getDuration() {
            try {
                if (mServicePlayerEngine != null) {
                    return mServicePlayerEngine.getDuration();
                }
            } catch (Exception e) {
            }

            return 0;
        }

        public PlayList getPlayList() {
            // This is null until radio info has been set.
            return (mRadioInfo == null) ? null : mRadioInfo.getPlayList();
        }

        public RadioInfo getRadioInfo() {
            return mRadioInfo;
        }
    }

    /**
     * Periodic background refresh. It counts runs, reloads the ad list and pulls action messages
     * for the current user. Any failure is logged, and the next run tries again.
     */
    class DataRefreshTimerTask extends TimerTask {
        public void run() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            } catch (Exception e) {
                try {
                    LogUtil.d(getClass().getName(), "", e);
                } catch (Exception e2) {
                    LogUtil.e("", "", e2);
                    return;
                }
            }
            try {
                // The counter is reset before it is incremented, so it never overflows. With
                // timerTimes at 30, runs 30, 60 and 90 send refresh_radio.
                if (timerCounter >= Integer.MAX_VALUE) {
                    timerCounter = 0;
                }
                timerCounter++;
                if (timerCounter % timerTimes == 0) {
                    sendBroadcast(new Intent("refresh_radio"));
                }
                initAdvList();
                ArrayList<com.lanvaro.model.Message> actionMessage = getUserApi().queryActionMessages(
                        getUserId());

                if (actionMessage != null && actionMessage.size() > 0) {
                    for (int i = 0; i < actionMessage.size(); i++) {
                        com.lanvaro.model.Message m = actionMessage.get(i);
                        // Each message is inserted at index 0. For a batch [a, b, c], mMessages
                        // ends up starting with c, b, a.
                        mMessages.add(0, m);
                        // Every message is added to the list, but only type 4 also raises a
                        // notification.
                        if (m.getMsgType() == 4) {
                            newActionNotify(m);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e("", "", e);
            }
        }

    }

    /**
     * Receives game, rock and vote callbacks from the live engine. Most results are rebroadcast as
     * intents. Toasts and dialogs need a current activity, so when none is on screen those UI
     * events are dropped. Some broadcasts are still sent in that case.
     */
    public class GameDelegateImpl implements IGameDelegate, IRockDelegate {
        private VoteResultDialog voteResultDialog;
        private android.app.AlertDialog voteDialog;

        public Activity getActivity() {
            LogUtil.s("GameDelegateImpl getActivity");
            // Returns the current activity, or null when none is registered.
            return (ScreenManager.getScreenManager().getCurrentActivity() != null) ? ScreenManager.getScreenManager().getCurrentActivity() : null;
        }

        public void gotRockReport(RockReport report) {
            LogUtil.s("GameDelegateImpl gotRockReport");
        }

        public void endRock(RockResult result) {
            LogUtil.s("GameDelegateImpl endRock");
        }

        public void jumpUp() {
            LogUtil.s("GameDelegateImpl jumpUp");
        }

        public void disappear() {
            LogUtil.s("GameDelegateImpl disappear");
        }

        public void leftSecondChanged(short leftSeconds) {
            Intent intent = new Intent();
            intent.setAction("update_game_leftsecond");
            // leftSeconds is a short extra, so receivers must read it with getShortExtra.
            intent.putExtra("left", leftSeconds);
            sendBroadcast(intent);
        }

        public void gotException(String msg) {
            LogUtil.s("GameDelegateImpl gotException");
        }

        public void showRockSpeed(int hzPerMin, int type) {
            Intent intent = new Intent();
            intent.setAction("showRockSpeed");
            intent.putExtra("speed", hzPerMin);
            intent.putExtra("type", type);
            sendBroadcast(intent);
        }

        public void gotRockPKChallengeRes(final byte result, final String msg) {
            // Only a negative result shows a toast. Success shows nothing here.
            if (ScreenManager.getScreenManager().getCurrentActivity() != null && result < 0) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (result < 0) {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(),
                                    "挑战失败，请稍候再试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        public void gotRockPKBroadcastRes(final byte result, final String msg) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null && result < 0) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (result < 0) {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(),
                                    "发起挑战失败，请稍候再试", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(),
                                    "发起广播挑战成功，请等候挑战者", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            // A non-negative result is broadcast as a byte extra, even when no activity is on
            // screen.
            if (result >= 0) {
                Intent intent = new Intent();
                intent.setAction("gotBroadcastRockPKRes");
                intent.putExtra("result", result);
                intent.putExtra("msg", msg);
                sendBroadcast(intent);
            }
        }

        public void gotRockPKP2PRes(final byte result, final String msg) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null && result < 0) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (result < 0) {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(),
                                    msg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(),
                                    "等待对方回应，请稍候", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            if (result >= 0) {
                Intent intent = new Intent();
                intent.setAction("gotP2PRockPKRes");
                intent.putExtra("result", result);
                intent.putExtra("msg", msg);
                sendBroadcast(intent);
            }
        }

        public void gotRockPKPrepare(int time, int playernum) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null) {
                // Live status 1 or 2 opens the player-selection screen with the player limit. Any
                // other status opens the bet screen.
                if (LhbApplication.getInstance().getLiveStatus() != 1
                        && LhbApplication.getInstance().getLiveStatus() != 2) {
                    LogUtil.s("Start ShakePKBetActivity");
                    // An open bet screen is finished first, so a new prepare event replaces it
                    // instead of stacking a second copy.
                    if (ScreenManager.getScreenManager().getCurrentActivity().getClass().getName().equalsIgnoreCase(ShakePKBetActivity.class.getName())) {
                        ScreenManager.getScreenManager().getCurrentActivity().finish();
                    }

                    Intent intent = new Intent();
                    // The time is only passed when it is positive, and it is passed as a string.
                    // Receivers must handle the extra being absent.
                    if (time > 0) {
                        intent.putExtra("time", time + "");
                    }
                    intent.setClass(ScreenManager.getScreenManager().getCurrentActivity(), ShakePKBetActivity.class);
                    ScreenManager.getScreenManager().getCurrentActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    if (time > 0) {
                        intent.putExtra("time", time + "");
                    }
                    intent.putExtra("playerLimit", playernum + "");
                    intent.setClass(ScreenManager.getScreenManager().getCurrentActivity(),
                            ShakePKSelectPlayerActivity.class);
                    ScreenManager.getScreenManager().getCurrentActivity().startActivity(intent);
                }
            }
        }

        public void gotRockPKStart(RockPKReq req, int totalBet1, int totalBet2, short myBet1, short myBet2, boolean isAttend) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null) {
                // Both the PK screen and the bet screen are closed before a new PK screen starts,
                // so only one PK screen is on top.
                if (ScreenManager.getScreenManager().getCurrentActivity().getClass().getName().equalsIgnoreCase(ShakePKActivity.class.getName())) {
                    ScreenManager.getScreenManager().getCurrentActivity().finish();
                }
                if (ScreenManager.getScreenManager().getCurrentActivity().getClass().getName().equalsIgnoreCase(ShakePKBetActivity.class.getName())) {
                    ScreenManager.getScreenManager().getCurrentActivity().finish();
                }

                Intent intent = new Intent();
                intent.setClass(ScreenManager.getScreenManager().getCurrentActivity(), ShakePKActivity.class);
                intent.putExtra("oppRadioId", req.getRadioId());
                intent.putExtra("oppRadioName", req.getOppoRadioTitle());
                intent.putExtra("oppRadioImage", req.getOppoRadioImg());
                intent.putExtra("totalBet1", totalBet1);
                intent.putExtra("totalBet2", totalBet2);
                // These are short extras, so the receiver must read them with getShortExtra.
                intent.putExtra("myBet1", myBet1);
                intent.putExtra("myBet2", myBet2);
                intent.putExtra("ledou", (int) req.getLedou());
                intent.putExtra("time", req.getPktime());
                // Only player role 1 marks this user as a player. Every other role value is
                // treated as a spectator.
                if (req.getPlayerRole() == 1) {
                    intent.putExtra("isPlayer", true);
                } else {
                    intent.putExtra("isPlayer", false);
                }
                intent.putExtra("isAttend", isAttend);
                ScreenManager.getScreenManager().getCurrentActivity().startActivity(intent);
                // This broadcast goes out after the PK screen has been started.
                Intent i = new Intent();
                i.setAction("startRockPK");

                sendBroadcast(i);
            }

        }

        public void endRockPK(EndRockPKReq req) {
            Intent intent = new Intent("endRockPK");
            // A null request still broadcasts "endRockPK", just without the "req" extra.
            if (req != null) {
                intent.putExtra("req", req.toString());
            }
            sendBroadcast(intent);
        }

        public void gotRockPKReport(RockPKReport report) {
            Intent intent = new Intent("gotRockPKReport");
            // The report must be non-null, because toString is called on it.
            intent.putExtra("report", report.toString());
            sendBroadcast(intent);
        }

        public void gotRockPKBetRes(final BetRockPKRes res) {
            // A non-negative state is broadcast. A negative state shows the server description as
            // a toast, but only when an activity is showing.
            if (res.getState() >= 0) {
                Intent intent = new Intent("gotRockPKBetRes");
                intent.putExtra("res", res.toString());
                sendBroadcast(intent);
            } else if (ScreenManager.getScreenManager().getCurrentActivity() != null) {
                mHandler.post(new Runnable() {

                    public void run() {
                        Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(),
                                res.getDesc(),
                                Toast.LENGTH_SHORT).show();
                    }

                });
            }
        }

        public void gotRockPKBetReq(BetRockPKReq req) {
            Intent intent = new Intent("gotRockPKBetReq");
            intent.putExtra("req", req.toString());
            sendBroadcast(intent);
        }

        /**
         * The dialog cannot be cancelled, so the user has to accept or reject. Both buttons report
         * the choice for radioId, and any failure is ignored.
         */
        public void gotRockPKP2PReq(final int radioId, final String radioTitle, final int player, final int ledou) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null) {
                mHandler.post(new Runnable() {

                    public void run() {
                        try {
                            new android.app.AlertDialog.Builder(ScreenManager.getScreenManager().getCurrentActivity()).setTitle("有人挑战，赶紧应战吧！")
                                    .setMessage("频道《" + radioTitle + "》对您发起了摇摇PK挑战，选手要求" + player
                                            + "人，嗨币赌注" + ledou + "个，是否同意？")
                                    .setCancelable(false)
                                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            try {
                                                getInstance().getLiveEngine().acceptP2PPK(true, radioId);
                                            } catch (Exception e) {

                                            }
                                        }
                                    })

                                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            try {
                                                getInstance().getLiveEngine().acceptP2PPK(false, radioId);
                                            } catch (Exception e) {

                                            }
                                        }
                                    })
                                    .show();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

        public void gotVoteReq(final VoteReq req) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // Only one vote dialog or result dialog is shown at a time. A new vote
                            // request dismisses both before opening its own.
                            if (voteDialog != null && voteDialog.isShowing()) {
                                voteDialog.dismiss();
                            }
                            if (voteResultDialog != null && voteResultDialog.isShowing()) {
                                voteResultDialog.dismiss();
                            }
                            voteDialog = new android.app.AlertDialog.Builder(ScreenManager.getScreenManager()
                                    .getCurrentActivity())
                                    .setTitle(req.getTitle())
                                    .setSingleChoiceItems(req.getItems(), -1, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            try {

                                                getInstance().getLiveEngine().vote((short) which);

                                                dialog.dismiss();
                                            } catch (Exception e) {
                                                LogUtil.e("", "", e);
                                            }
                                        }
                                    })
                                    .create();

                            voteDialog.show();
                        } catch (Exception e) {
                            LogUtil.e("", "", e);
                        }
                    }
                });
            }
        }

        public void gotVoteRes(final String desc) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        // A null or empty description shows nothing.
                        if (desc != null && desc.length() > 0) {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), desc,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            }
        }

        public void gotVoteResult(final VoteReq req) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // The result dialog replaces any open vote or result dialog.
                            if (voteResultDialog != null && voteResultDialog.isShowing()) {
                                voteResultDialog.dismiss();

                            }
                            if (voteDialog != null && voteDialog.isShowing()) {
                                voteDialog.dismiss();
                            }
                            voteResultDialog = new VoteResultDialog(ScreenManager.getScreenManager().getCurrentActivity(), req);
                            voteResultDialog.show();
                            // The vote flag is cleared only after the result dialog has been
                            // shown. If showing the dialog throws, the flag stays set.
                            LiveActivity.isInVote = false;
                        } catch (Exception e) {
                            LogUtil.e("", "", e);
                        }
                    }
                });
            }

        }
    }

}
