package com.lanvaro.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 选项列表对话框：点中的一项交给回调（按序号或按文字），exit不为空时作为最后一项“取消”
 */
public class MMAlert {

	public interface OnAlertSelectId {
		void onClick(int whichButton);
	}

	public interface OnAlertSelectItem {
		void onClick(String whichButton);
	}

	public static Dialog showAlert(Context context, String title, final String[] items,
			String exit, final OnAlertSelectId alertDo) {
		return show(context, title, items, exit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (alertDo != null) {
					alertDo.onClick(which);
				}
			}
		});
	}

	public static Dialog showAlert(Context context, String title, final String[] items,
			String exit, final OnAlertSelectItem alertDo) {
		return show(context, title, items, exit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (alertDo != null) {
					alertDo.onClick(items[which]);
				}
			}
		});
	}

	private static Dialog show(Context context, String title, final String[] items,
			String exit, final DialogInterface.OnClickListener pick) {
		String[] shown = items;
		if (exit != null) {
			shown = new String[items.length + 1];
			System.arraycopy(items, 0, shown, 0, items.length);
			shown[items.length] = exit;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setItems(shown, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which < items.length) {
					pick.onClick(dialog, which);
				}
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
}
