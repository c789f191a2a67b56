/*
 * Dialog holding the result handling for a song request. mSendFinish shows a success toast, or a
 * failure toast when an error message is present, and after a success with a known privilege it
 * records the send through recordSendTime.
 */
package com.lanvaro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.model.Privilege;
import com.lanvaro.model.User;
import com.lanvaro.util.LogUtil;

public class SendSongDialog extends Dialog {

	private EditText mInfo;
	private Context mContext;
	private Button okBtn;
	private Button cancelBtn;
	private TextView mDesc;
	private Handler mHandler;
	private boolean isSucceed;
	private String errorMsg;
	private User friend;
	private Privilege privilege;

	public Runnable mSendFinish = new Runnable() {
		public void run() {
			try {
				if (isSucceed) {
					Toast.makeText(mContext, "点歌完成", Toast.LENGTH_SHORT).show();
					if (privilege != null) {
						recordSendTime(privilege.getSendCount(),
								privilege.getType(), privilege.getLimitCount());
					}
				} else {
					if (errorMsg != null && errorMsg.length() > 0) {
						Toast.makeText(mContext, "点歌失败:" + errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	public SendSongDialog(Context context, User friend, int msgType,
			Privilege privilege) {
		super(context);
	}

	public void recordSendTime(int sendTimer, int type, int limitCount) {
		Privilege p = new Privilege();
		long currentTime = System.currentTimeMillis();
		p.setSendTime(currentTime);
		// The count wraps at the limit before it is incremented: with limitCount 3, a count of 3
		// becomes 1 and a count of 1 becomes 2. The new record also carries the current time and
		// is saved with updatePrivilege.
		if (sendTimer >= limitCount) {
			sendTimer = 0;
		}
		p.setSendCount(++sendTimer);
		p.setType(type);
		p.setLimitCount(limitCount);
		LhbApplication.getInstance().getDatabaseInterface().updatePrivilege(p);
	}

}
