/*
 * Shows the current user's level and offers four daily-limited actions: requesting a song for fans
 * or for new friends, and sending a text message to fans or to new friends. Each action loads its
 * Privilege record from the database by type number and checks the stored send time and count
 * against that type's limit. It then either hands off to ShareUtil or opens a text dialog. A
 * confirmed message send runs recordSendTime, which writes the updated count back for the next
 * check. A broadcast receiver closes the screen on a refresh broadcast if the user's level is
 * below 11.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.model.Privilege;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ShareUtil;
import com.lanvaro.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

public class PrivilegeActivity extends NewCommonActivity {
	
	private TextView tv_level;
	private TextView tv_title;
	/**
	 * Last dialog built by createDialog, kept so that another tap while it is showing does not
	 * stack a second dialog.
	 */
	private AlertDialog alertDialog;
	/**
	 * Created with the activity on the main thread, so runnables posted from the send thread run
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.common_activity);
			Bundle bundle = getIntent().getExtras();
			// The common frame is set first, and the superclass gets the page layout and reports
			// success; on false the screen shows an error toast and closes.
			boolean isCreated = super.onCreate(bundle, this,R.layout.privilege_activity);
			if(!isCreated) {
				Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				tv_level = (TextView) findViewById(R.id.tv_level);
				int level  = LhbApplication.getInstance().getCurrentUser().getLevel();
				tv_level.setText("您的级别是"+level+"，开启了以下特权，提高级别可以获得更多的特权");
				tv_title = (TextView) findViewById(R.id.tv_midTitle);
				tv_title.setText("特权");
				// The receiver is registered only on this success path.
				IntentFilter intentFilter = new IntentFilter("refresh_personalradio_list");
				registerReceiver(bcReceiver, intentFilter);
			}
		} catch(Exception e) {
			LogUtil.d(this.getClass().getName(),"",e);
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		}catch(OutOfMemoryError e){
			finish();
		}
	}
	
	public void sendSongToFuns(View v) {
		try {
			// Type 7 is the song-for-fans privilege with a limit of 1. A null record goes straight
			// to sending with a fresh record of count 0, skipping the limit check.
			Privilege p = LhbApplication.getInstance().getDatabaseInterface().queryPrivilege(7);
			if(p != null) {
				if(ShareUtil.isCanBeSend(p.getSendTime(),p.getSendCount(), 1)) {
					ShareUtil.sendSong(this, null, 7, p);
				} else {
					Toast.makeText(this, "点歌给粉丝每天限1次！", Toast.LENGTH_SHORT).show();
				}
			} else {
				p = new Privilege();
				p.setSendCount(0);
				p.setType(7);
				p.setLimitCount(1);
				ShareUtil.sendSong(this, null, 7, p);
			}
		} catch(Exception e) {
			Toast.makeText(this, "你还没播放歌曲！", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void sendSongToFriends(View v) {
		try {
			// Same flow as sendSongToFuns, using type 9 and a limit of 3.
			Privilege p = LhbApplication.getInstance().getDatabaseInterface().queryPrivilege(9);
			if(p != null) {
				if(ShareUtil.isCanBeSend(p.getSendTime(),p.getSendCount(), 3)) {
					ShareUtil.sendSong(this,null, 9, p);
				} else {
					Toast.makeText(this, "点歌给新朋友每天限3次！", Toast.LENGTH_SHORT).show();
				}
			} else {
				p = new Privilege();
				p.setSendCount(0);
				p.setType(9);
				p.setLimitCount(3);
				ShareUtil.sendSong(this, null, 9, p);
			}
		} catch(Exception e) {
			Toast.makeText(this, "你还没播放歌曲！", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void talkToFuns(View v) {
		try {
			// Type 6 with a limit of 1. Here the check only opens the dialog, and the count is
			// recorded later, only after a successful send.
			Privilege p = LhbApplication.getInstance().getDatabaseInterface().queryPrivilege(6);
			if(p != null) {
				if(ShareUtil.isCanBeSend(p.getSendTime(), p.getSendCount(), 1)) {
					createDialog("向您的粉丝们说句话", p);
				} else {
					Toast.makeText(this, "群发消息每天限1次！", Toast.LENGTH_SHORT).show();
				}
			} else {
				p = new Privilege();
				p.setSendCount(0);
				p.setType(6);
				p.setLimitCount(1);
				createDialog("向您的粉丝们说句话", p);
			}
		} catch (Exception e) {
		}
		
	}
	
	public void talkToFriends(View v) {
		// Type 8 with a limit of 3, following the same flow as talkToFuns.
		Privilege p = LhbApplication.getInstance().getDatabaseInterface().queryPrivilege(8);
		if(p != null) {
			if(ShareUtil.isCanBeSend(p.getSendTime(), p.getSendCount(), 3)) {
				createDialog("向新来的朋友们说句话", p);
			} else {
				Toast.makeText(this, "群发消息每天限3次！", Toast.LENGTH_SHORT).show();
			}
		} else {
			p = new Privilege();
			p.setSendCount(0);
			p.setType(8);
			p.setLimitCount(3);
			createDialog("向新来的朋友们说句话", p);
		}
	}
	
	public void createDialog(final String title,final Privilege p) {
		// The whole dialog is built only when no earlier one is still showing; otherwise the call
		// does nothing.
		if(alertDialog == null || !alertDialog.isShowing()) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		final EditText editText = new EditText(this);
		editText.setMinLines(2);
		editText.setText("你好，欢迎来我的频道！");
		builder.setView(editText);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Toggling the dialog's private mShowing flag keeps it open on invalid input
				Field field = null;
				try {
					// mShowing is looked up on the superclass of the runtime dialog class. The
					// same field handle is used by every branch below.
					field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
				} catch (Exception e1) {
					LogUtil.d(this.getClass().getName(),"",e1);
				}
				
				// Length is measured by StringUtils.getStrLen against 200, and whitespace-only
				// text is rejected separately. Both rejections clear the flag and return without
				// sending.
				if(StringUtils.getStrLen(editText.getText().toString()) > 200) {
					Toast.makeText(PrivilegeActivity.this, "输入不能超过100个汉字！", Toast.LENGTH_SHORT).show();
					try {
						field.set(dialog, false);
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(),"",e);
					}
					return;
				} else if(editText.getText().toString().trim().length() == 0) {
					Toast.makeText(PrivilegeActivity.this, "请输入要说的话！", Toast.LENGTH_SHORT).show();
					try {
						field.set(dialog, false);
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(),"",e);
					}
					return;
				}
				try {
					// The flag is restored to true before dismiss(); otherwise the dialog treats
					// itself as already hidden and stays open.
					field.set(dialog, true);
					dialog.dismiss();
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(),"",e);
				}
				Thread t = new Thread() {
					public void run() {
						try {
							StringBuilder sb = new StringBuilder();
							// The request body is form-style: sender id, ToUserId 0, URL-encoded
							// content, MsgType set to the privilege type (6 or 8 from the talk
							// methods), and an empty Extended value.
							sb.append("FromUserId=").append(LhbApplication.getInstance().getUserId());
							sb.append("&ToUserId=0");
							sb.append("&Content=").append(URLEncoder.encode(editText.getText().toString()));
							sb.append("&MsgType=").append(p.getType());
							sb.append("&Extended=");
							boolean isSucceed = LhbApplication.getInstance().getUserApi().sendMessage(sb.toString());
							// A false return shows nothing and leaves the stored count unchanged.
							if(isSucceed) {
								mHandler.post(new Runnable() {
									
									public void run() {
										Toast.makeText(PrivilegeActivity.this, "消息发送成功！", Toast.LENGTH_SHORT).show();
										// The count and limit recorded here are the ones the
										// dialog was opened with.
										recordSendTime(p.getSendCount(), p.getType(), p.getLimitCount());
									}
								});
							}
						} catch (IOException e) {
							mHandler.post(new Runnable() {
								
								public void run() {
									Toast.makeText(PrivilegeActivity.this, "发送失败，你的网络不给力！", Toast.LENGTH_SHORT).show();
								}
							});
						} catch (final LhbException e) {
							mHandler.post(new Runnable() {
								
								public void run() {
									Toast.makeText(PrivilegeActivity.this, "消息发送失败:" + e.getDesc(), Toast.LENGTH_SHORT).show();
								}
							});
						} catch (Exception e) {
							mHandler.post(new Runnable() {
								
								public void run() {
									Toast.makeText(PrivilegeActivity.this, "发送失败！", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				};
				t.start(); 
				
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The flag may still be false after a rejected OK press, so it is set back to
					// true, letting Cancel close the dialog.
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
					dialog.dismiss();
				} catch (Exception e1) {
					LogUtil.d(this.getClass().getName(),"",e1);
				}
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
		}
		
	}
	
	private BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if("refresh_personalradio_list".equalsIgnoreCase(action)) {
					// On the refresh action, a user below level 11 has the screen closed; other
					// actions are ignored.
					if(LhbApplication.getInstance().getCurrentUser().getLevel() < 11) {
						finish();
					}
				}				
		}
	};
	
	/**
	 * Writes a new record rather than editing the loaded one. The count rolls over once it reaches
	 * the limit: with limit 3, a count of 3 becomes 0 and then 1, while a count of 1 becomes 2.
	 * The send time is always set to now.
	 */
	public void recordSendTime(int sendTimer,int type, int limitCount) {
		Privilege p = new Privilege();
		long currentTime = System.currentTimeMillis();
		p.setSendTime(currentTime);
		if(sendTimer >= limitCount) sendTimer = 0;
		sendTimer++;
		p.setSendCount(sendTimer);
		p.setType(type);
		p.setLimitCount(limitCount);
		LhbApplication.getInstance().getDatabaseInterface().updatePrivilege(p);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with more than one tracked activity removes this one from ScreenManager and closes
		// it with no transition animation; otherwise default key handling applies.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && ScreenManager.getScreenManager().getActivities().size() > 1) {
			ScreenManager.getScreenManager().getActivities().remove(this);
			finish();
			overridePendingTransition(0, 0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onDestroy() {
		try {
			unregisterReceiver(bcReceiver);
		} catch (IllegalArgumentException e) {
			// receiver was never registered because onCreate did not complete
		}
		super.onDestroy();
	}
}
