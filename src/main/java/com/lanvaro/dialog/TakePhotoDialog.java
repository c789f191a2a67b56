/*
 * Shows a title-less dialog with two choices, picking a photo from the album or taking one with
 * the camera, and hands each choice to ImageUtil along with the Activity given to the constructor.
 * Both click handlers first check the application's network status, and each handler closes the
 * dialog whichever branch it takes.
 */
package com.lanvaro.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.ToastUtil;

public class TakePhotoDialog extends Dialog {

	private Activity context;
	private LinearLayout photofromfolder;
	private LinearLayout photobyphone;

	public TakePhotoDialog(Activity context, int theme) {
		super(context, theme);
		this.context = context;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before super.onCreate and setContentView, because
		// Android only accepts window features before any content is added.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.take_photo_dialog);
		photofromfolder = (LinearLayout) findViewById(R.id.photofromfolder);
		photobyphone = (LinearLayout) findViewById(R.id.photobyphone);

		photofromfolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// A network status of 0 only shows a toast. The dialog is dismissed on both
					// paths, and an exception thrown before dismiss() is reported with a toast and
					// also closes the dialog.
					if (LhbApplication.getInstance().getNetworkStatus() == 0) {
						ToastUtil.showMessage(context, "你还没开启网络");
					} else {
						ImageUtil.pickPhoto(context);
					}
					dismiss();
				} catch (Exception e) {
					ToastUtil.showMessage(context, "打开相册失败");
					dismiss();
				}
			}

		});

		photobyphone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// Works like the album handler: a status of 0 only shows the network toast,
					// any other status calls ImageUtil.takePicture, and an exception shows the
					// camera-specific toast before the dialog closes.
					if (LhbApplication.getInstance().getNetworkStatus() == 0) {
						ToastUtil.showMessage(context, "你还没开启网络");
					} else {
						ImageUtil.takePicture(context);
					}
					dismiss();
				} catch (Exception e) {
					ToastUtil.showMessage(context, "打开相机失败");
					dismiss();
				}

			}

		});

	}

}
