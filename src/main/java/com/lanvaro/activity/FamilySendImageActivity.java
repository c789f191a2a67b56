/*
 * Receives the chosen image paths and a family id, lays them out in a fixed-height three-column
 * grid, and uploads them on tapping the title bar action. The upload runs on
 * UploadImageAndUpdateThread: each file over 300 KB is first shrunk into a temporary file, then
 * uploaded through the file API and added to the family album with the typed description. Status
 * reaches the user by writing textMsg and posting showTextMsg to mHandler. Cancelling the progress
 * dialog asks for confirmation and interrupts the thread. When the thread ends, it dismisses the
 * dialog, broadcasts addFamilyAlbumSuccess (which closes the selection screen) and finishes this
 * screen.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.ImageItem;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FamilySendImageActivity extends NewCommonActivity {
	private List<String> list;
	private GridView gvImages;
	private EditText etImageDesc;

	private ShareDialogAdapter adapter;

	/**
	 * The running upload, checked by sendClick to refuse a second start and interrupted when the
	 * user confirms cancelling.
	 */
	private UploadImageAndUpdateThread ut;

	private TextView tv_title, tv_rightOperation;

	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

	private ProgressDialog progressDialog;

	/**
	 * Written by both threads before posting showTextMsg; the runnable reads the field when it
	 * runs, so a later write made before it runs changes the text shown.
	 */
	private String textMsg;
	
	private int familyId;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private Dialog alertDialog;

	Runnable showTextMsg = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(FamilySendImageActivity.this, textMsg, Toast.LENGTH_SHORT).show();
		}
	};

	private View.OnClickListener sendClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// One upload at a time: the images share the temporary cropped file, so a tap
				// while the upload thread still runs starts nothing.
				if (ut != null && ut.isAlive()) {
					return;
				}
				// Descriptions longer than 200 by StringUtils.getStrLen are refused before any
				// dialog or thread starts.
				if (StringUtils.getStrLen(etImageDesc.getText().toString()) > 200) {
					Toast.makeText(FamilySendImageActivity.this,
							"图片简介不能超过100个汉字！", Toast.LENGTH_SHORT).show();
					return;
				}
				// The dialog is built once and reused, so the cancel listener is attached only on
				// the first upload.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(
							FamilySendImageActivity.this);
					progressDialog.setMessage("正在上传图片，请稍候...");
					progressDialog.setCancelable(true);
					progressDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									// Cancelling by back opens a confirm dialog: the positive
									// button interrupts the upload, the negative one shows the
									// progress dialog again.
									final AlertDialog.Builder aDialog = new AlertDialog.Builder(
											FamilySendImageActivity.this);
									aDialog.setTitle("提示");

									aDialog.setMessage("上传尚未完成，是否确认取消？");
									aDialog.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													try {
														// The loop checks isInterrupted before each image,
														// so the upload stops there; the thread's finally
														// block still reports, broadcasts and finishes.
														ut.interrupt();
														textMsg = "上传终止，部分相片上传失败，请返回相册查看";
														mHandler.post(showTextMsg);
													} catch (Exception e) {
													}
												}
											});
									aDialog.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													try {
														progressDialog.show();
													} catch (Exception e) {
													}

												}
											});
									alertDialog = aDialog.create();
									alertDialog.show();
								}
							});
					progressDialog.show();
				} else {
					progressDialog.show();
				}
				// A click with no upload running starts a new thread over the whole list.
				ut = new UploadImageAndUpdateThread();
				ut.start();
			} catch (Exception e) {
				// A failure while starting the upload hides the progress dialog and shows a
				// generic error.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				textMsg = "图片上传失败，请稍候再试";
				mHandler.post(showTextMsg);
				LogUtil.e("", "", e);
			}
		}
	};
	BroadcastReceiver mFamilyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if(intent.getAction().equalsIgnoreCase("familyKickOut")){
					finish();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent i =getIntent();
		Bundle b =i.getExtras();
		boolean isCreated=super.onCreate(b, this, R.layout.family_sendimage_activity);
		if(!isCreated){
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		try {
			if(i.hasExtra("familyId")){
				// Missing or non-numeric ids leave familyId at 0, as on the selection screen.
				familyId=Integer.parseInt(i.getStringExtra("familyId"));
			}
			
		} catch (Exception e1) {
			familyId=0;
		}
		
		list = getIntent().getStringArrayListExtra("data");
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			gvImages = (GridView) findViewById(R.id.gvImages);
			etImageDesc = (EditText) findViewById(R.id.etImageDesc);

			// The back icon is hidden and the right title action becomes the upload button.
			findViewById(R.id.iv_back).setVisibility(View.GONE);
			tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
			tv_rightOperation.setVisibility(View.VISIBLE);
			tv_rightOperation.setText("上传");
			tv_rightOperation.setOnClickListener(sendClick);

			try {
						tv_title.setText("上传图片");
			} catch (Exception e) {
			}
			init();
			//注册广播
			IntentFilter filter = new IntentFilter();
			filter.addAction("familyKickOut");
			registerReceiver(mFamilyReceiver, filter);
	}

	@Override
	public void onDestroy() {
		try {
			if (adapter != null) {
				// Releases the adapter's resources and hides a still-showing dialog before
				// unregistering the receiver.
				adapter.release();
				adapter = null;
			}
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			unregisterReceiver(mFamilyReceiver);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	private void init() {
		try {
			gvImages.setVisibility(View.VISIBLE);
			mData = new ArrayList<HashMap<String, Object>>();
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					String url = list.get(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					// One map per path, keyed by the adapter's from-keys; the move, delete and
					// progress entries all get "gone".
					map.put("iv_selectedimage", url);
					map.put("ib_moveimage", "gone");
					map.put("ib_deleteimage", "gone");

					map.put("pbUpload", "gone");
					mData.add(map);
				}
			}

			// Cells are square at 30% of the display width, e.g. 1080 px wide gives 324 px.
			int itemWidth = (int) (LhbApplication.getInstance()
					.getDisplayWidth() * 0.3);
			adapter = new ShareDialogAdapter(this, mData,
					R.layout.family_albumimage_item, new String[] {
							"iv_selectedimage", "ib_moveimage",
							"ib_deleteimage", "pbUpload" }, new int[] {
							R.id.iv_selectedimage, R.id.ib_moveimage,
							R.id.ib_deleteimage, R.id.pbUpload },
					R.layout.family_albumimage_item, true, itemWidth, itemWidth);
			gvImages.setAdapter(adapter);

			gvImages.setColumnWidth(itemWidth);

			gvImages.measure(0, 0);

			ViewGroup.LayoutParams lp = gvImages.getLayoutParams();
			// Rows are counted for three columns: 7 images give ceil(7/3) = 3 rows, so with 324 px
			// cells and 10 px spacing the grid is 3 × 334 = 1002 px high; no images give height 0.
			double lines = Math.ceil(mData.size() / 3f);

			try {
				lp.height = Math.round((int) lines
						* (itemWidth + gvImages.getVerticalSpacing()));
			} catch (NoSuchMethodError e) {
				// getVerticalSpacing unavailable: assume a 5dp spacing
				float scale = getResources().getDisplayMetrics().density;
				// Converts 5dp to pixels with rounding, e.g. density 3 gives 15 px.
				int devideHeight = (int) (5 * scale + 0.5f);
				lp.height = Math.round((int) lines
						* (itemWidth + devideHeight));
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	class UploadImageAndUpdateThread extends Thread {
		public void run() {
			int failCount = 0;
			try {
				for (int i = 0; i < list.size() && !isInterrupted(); i++) {
					String path = LhbConstant.BASE_PATH + "PersonalPic/";
					String fileName = "cropped.jpg";
					String newFileName = list.get(i);
					File imgFile = new File(list.get(i));
					try {
						if (imgFile.exists()) {
							// Files over 307200 bytes are decoded at up to 1000×1000 and saved to
							// the temporary file, whose path is uploaded instead; smaller files
							// are uploaded as they are, and paths that do not exist are skipped
							// without counting as failures.
							if (imgFile.length() > 300 * 1024) {
								Bitmap bm = MyImageLoader
										.getInstance()
										.getBitmapFromLocal(list.get(i), 1000, 1000)
										.getBitmap();

								ImageUtil.savePic(path, fileName, bm);

								newFileName = path + fileName;
							}

							ImageItem item = LhbApplication.getInstance()
									.getFileUpdateApi()
									.uploadPicture(LhbApplication.getInstance().getUserId(), newFileName, 15);
							// A null upload result or a negative album result each count as one
							// failure; every image gets the same description text.
							if (item != null) {
								item.setImageDesc(etImageDesc.getText().toString());
								int ret = LhbApplication.getInstance()
										.getFamilyApi()
										.addFamilyAlbum(LhbApplication.getInstance().getUserId(), familyId, item);
								if(ret<0){
									failCount++;
								}
							}else{
								failCount++;
							}
						}
					} catch (LhbException e) {
						// Server errors show their own description, IO errors a network message,
						// and any other exception only adds to failCount.
						textMsg = e.getDesc();
						mHandler.post(showTextMsg);
						failCount++;
						continue;
					} catch (IOException e) {
						textMsg = "你的网络不给力，请稍后再试!";
						mHandler.post(showTextMsg);
						failCount++;
					} catch (Exception e) {
						failCount++;
					}
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			} finally {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				// Success needs no failures and no interruption, e.g. 5 images with 1 failing show
				// the partial-failure message.
				if (failCount == 0 && !isInterrupted()) {
					textMsg = "上传成功";
				} else {
					textMsg = "部分相片上传失败，请返回相册查看";
				}
				mHandler.post(showTextMsg);
				// 发送广播
				sendBroadcast(new Intent("addFamilyAlbumSuccess"));
				finish();
			}
		}
	}

}
