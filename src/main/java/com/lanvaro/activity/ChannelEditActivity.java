/*
 * Screen for editing one of the user's radio channels. It loads the channel named by the radioId
 * extra on a worker thread and stores it, plus the items of a cloned playlist, as temporary edit
 * data in the LhbApplication singleton. It then fills in the song count, the image count and the
 * cover image. Worker threads report to mHandler with what codes 0 (loaded), -1 (error text in
 * obj) and 1 (cover bitmap ready). A broadcast receiver re-reads the shared temporary RadioInfo to
 * refresh the counts and cover. Leaving the screen clears that shared data and recycles the image
 * bitmaps.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.LoginCheckUtil;
import com.lanvaro.util.ScreenManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ChannelEditActivity extends NewCommonActivity{
	private ProgressDialog progressDialog;
	private TextView tv_midTitle;
	private TextView tv_music,tv_images;
	private ImageView iv_radioImage;
	private View ll_image ;
	private View ll_addImage;
	private View ll_addSong;
	private View ll_edit;
	private View ll_publish; 
	private RadioInfo radioInfo ;
	private int radioId;
	private Context mContext;
	private ImageView homeView;
	/**
	 * Cache directory for downloaded cover images; setViewData and the receiver both build file
	 * names under it.
	 */
	private static final String TEMP_PATH = LhbConstant.BASE_PATH + "PersonalPic/";
	private String fileName = "";
	/**
	 * Written by the download threads and by the receiver, read by the handler on what 1, and
	 * recycled in onDestroy.
	 */
	private Bitmap channelBitmap=null;;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			mContext=this;
			Bundle b = this.getIntent().getExtras();
			setContentView(R.layout.common_activity);
			// Views are looked up only when the base three-argument onCreate returns true;
			// otherwise an error toast is shown and the activity finishes.
			boolean isCreated = super.onCreate(b, this, R.layout.channeledit_activity);
			if(isCreated){
				tv_midTitle = (TextView)findViewById(R.id.tv_midTitle);
				tv_midTitle.setText("\u9891\u9053\u7f16\u8f91");
				// Defaults to 0 when the extra is absent, and init loads data only for a positive
				// id.
				radioId = this.getIntent().getIntExtra("radioId", 0);
				tv_music = (TextView) findViewById(R.id.tv_music);
				tv_images = (TextView) findViewById(R.id.tv_images);
				iv_radioImage = (ImageView) findViewById(R.id.iv_radioImage);
				ll_addImage = findViewById(R.id.ll_addImage);
				ll_addSong = findViewById(R.id.ll_addSong);
				ll_edit = findViewById(R.id.ll_edit);
				ll_publish = findViewById(R.id.ll_publish);
				homeView = (ImageView) findViewById(R.id.iv_back);
				homeView.setOnClickListener(homeClick);
				init();	
				IntentFilter filter = new IntentFilter("refresh_radio_image");
				filter.addAction("refresh_radio_annotation");
				// Registered only on the success path; onDestroy unregisters it inside its own
				// try, so an unregister failure is logged rather than thrown.
				registerReceiver(bcReceiver, filter);
			}else{
				Toast.makeText(ChannelEditActivity.this, "\u51fa\u9519\u4e86\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\uff01", Toast.LENGTH_SHORT).show();	
				this.finish();
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
	public void init(){
		 // The display width is used for both dimensions, so the image area is a square as wide as
		 // the screen, e.g. 1080 px wide gives 1080x1080.
		 int height = LhbApplication.getInstance().getDisplayWidth();
		 ll_image = findViewById(R.id.ll_image);
		 ll_image.getLayoutParams().height = height;
		 ll_image.getLayoutParams().width = height;
		 ll_publish = findViewById(R.id.ll_publish);
		this.ll_addImage.setOnClickListener(editImageListener);
		this.ll_addSong.setOnClickListener(this.editSongListener);
		this.ll_edit.setOnClickListener(this.editContentListener);
		this.ll_publish.setOnClickListener(this.publishRadioListener);
		if(this.radioId>0){
			this.getRadioInfo();
		}
	}
	/**
	 * Shows the progress dialog on the UI thread, then queries on a worker thread. The result
	 * lands in the radioInfo field and in the application's temporary RadioInfo before what 0 is
	 * sent.
	 */
	public void getRadioInfo(){
		 try {
			 progressDialog = new ProgressDialog(this);
			 progressDialog.setMessage("\u6b63\u5728\u52a0\u8f7d\u6570\u636e...");
			 progressDialog.show();
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		new Thread() {
			public void run() {
				Message message = new Message();
				try {
					radioInfo = LhbApplication.getInstance().getPersonalRadioApi().queryRadioInfo(LhbApplication.getInstance().getUserId(), radioId, 1, 1, 50);
					
					// The dialog is dismissed through the handler so it is touched on the main
					// thread; the empty catch tolerates a dialog that is already gone.
					mHandler.post(new Runnable() {
								public void run() {
									try {
										progressDialog.dismiss();
									} catch (Exception e) {
									}
								}
							});
					// The edit list comes from a clone of the loaded playlist. When nothing was
					// loaded an empty list is stored instead, so the stored edit list is never
					// null.
					if (radioInfo != null && radioInfo.getPlayList() != null) {
						PlayList play = (PlayList) radioInfo.getPlayList().clone();
						LhbApplication.getInstance().setEditChannelPlayList(play.getItems());
					} else {
						LhbApplication.getInstance().setEditChannelPlayList(new ArrayList<>());
					}
					// Stored even when the query returned null; the handler then skips setViewData
					// for a null radioInfo.
					LhbApplication.getInstance().setTempRadioInfo(radioInfo);
					message.what = 0;
					mHandler.sendMessage(message);
				} catch (LhbException e) {
					message.what = -1;
					message.obj = e.getDesc();
					mHandler.sendMessage(message);
				}catch (IOException e) {
					message.what = -1;
					message.obj = "\u4f60\u7684\u7f51\u7edc\u4e0d\u7ed9\u529b\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5!";
					mHandler.sendMessage(message);
				}catch (Exception e) {
					message.what = -1;
					message.obj = "\u4f60\u7684\u7f51\u7edc\u4e0d\u7ed9\u529b\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5!";
					mHandler.sendMessage(message);
				}
			}

		}.start();
		
	}
	/**
	 * Runs on the UI thread from handler case 0. It shows the first image's in-memory bitmap if it
	 * has one; otherwise it loads the cover from a cache file named after that image's big URL.
	 */
	public void setViewData(){
		try {	
			if(radioInfo.getPlayList()!=null){
				tv_music.setText("\u6b4c\u5355("+radioInfo.getPlayList().getSize()+")");		
			}
			if(this.radioInfo.getImages()!=null){
				tv_images.setText("\u9891\u9053\u56fe("+radioInfo.getImages().size()+")");
			}
			ImageItem ii =  this.radioInfo.getImages().get(0);
			if(ii.getImageObject()!=null){
				this.iv_radioImage.setImageBitmap(ii.getImageObject());
			}else{
				try {
					String url = ii.getBigImageUrl();;
					this.fileName = "";
					if (url.length() > 0) {
						// a URL whose last segment has no extension becomes a flattened file name
						if (url.substring(url.lastIndexOf("/") + 1)
								.indexOf(".") == -1) {
							fileName = url + LhbConstant.TEMP_IMAGE_SUFFIX;
							fileName = fileName.replaceAll(":|/", "");
						} else {
							fileName = url.substring(url.lastIndexOf("/") + 1)
									+ LhbConstant.TEMP_IMAGE_SUFFIX;
						}
						// A final copy is needed because the anonymous threads below can capture
						// only effectively final locals, and fileName is a mutable field.
						final String imageName = fileName;
						File file = new File(TEMP_PATH + fileName);
						if (file.exists() ) {
							channelBitmap = FileUtil.getLocalAlbumImg(TEMP_PATH + fileName, 0);
							// A null decode marks the cached file as unusable, so it is deleted
							// and the image is downloaded again.
							if (channelBitmap == null) {
								file.delete();
								
									new Thread() {
										public void run() {
											boolean result = HttpRequest
													.downloadFile(TEMP_PATH,
															imageName, url);
											// On success the file is decoded off the UI thread and
											// what 1 asks the handler to show it. On failure any
											// file left at the path is deleted, so the next
											// attempt does not find an undecodable cache entry.
											if (result) {
												channelBitmap = FileUtil.getLocalAlbumImg(TEMP_PATH + imageName, 0);
													Message ms = new Message();
													ms.what = 1;
													mHandler.sendMessage(ms);
												} else {
													File file = new File(TEMP_PATH
															+ imageName);
													if (file.exists()) {
														file.delete();
													}
												}
											
										}

									}.start();
								

							} else {
								iv_radioImage.setImageBitmap(channelBitmap);					
							}

						} else {
							// No cached file exists, so the image is downloaded by the same steps
							// as the re-download above.
							new Thread() {
								public void run() {
									boolean result = HttpRequest.downloadFile(
											TEMP_PATH, imageName, url);
									if (result) {
										channelBitmap = FileUtil.getLocalAlbumImg(TEMP_PATH + imageName,0);
											Message ms = new Message();
											ms.what = 1;
											mHandler.sendMessage(ms);
										} else {
											File file = new File(TEMP_PATH
													+ imageName);
											if (file.exists()) {
												file.delete();
											}
										}
									
								}

							}.start();
						

					}

					}
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
			}			
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread and
	 * may touch views.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(radioInfo!=null){
					setViewData();
				}
				progressDialog.cancel();
				break;
			case -1:
				Toast.makeText(ChannelEditActivity.this, msg.obj + "", Toast.LENGTH_SHORT).show();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case 1:
				// Checked because decoding the downloaded file may return null.
				if(channelBitmap!=null){
					iv_radioImage.setImageBitmap(channelBitmap);
				}
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * All three editor buttons pass the same radioId, and overridePendingTransition(0,0) turns off
	 * the switch animation.
	 */
	public OnClickListener editSongListener = new OnClickListener() {
		public void onClick(View view) {
			Intent in = new Intent(mContext, ChannelPickMusicActivity.class);
			in.putExtra("radioId", radioId);
			startActivity(in);
			overridePendingTransition(0,0);
		}
	};
	
	public OnClickListener editImageListener = new OnClickListener() {
		public void onClick(View view) {
			Intent in = new Intent(mContext, ChannelEditImageActivity.class);
			in.putExtra("radioId", radioId);
			startActivity(in);
			overridePendingTransition(0,0);
		}
	};
	
	public OnClickListener editContentListener = new OnClickListener() {
		public void onClick(View view) {
			Intent in = new Intent(mContext, ChannelDetailActivity.class);
			in.putExtra("radioId", radioId);
			startActivity(in);
			overridePendingTransition(0,0);
		}
	};
	
	public OnClickListener publishListener = new OnClickListener() {
		public void onClick(View view) {

		}
	};
/**
 * For refresh_radio_image, counts are recomputed from the application's temporary RadioInfo rather
 * than the field. That object then becomes radioInfo, and the cover is reloaded from the cache
 * only, with no download. The refresh_radio_annotation action currently does nothing.
 */
BroadcastReceiver bcReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
		 if("refresh_radio_image".equals(intent.getAction())){
			 int imageSize = 0;
			 if(LhbApplication.getInstance().getTempRadioInfo().getImages()!=null){
				 imageSize = LhbApplication.getInstance().getTempRadioInfo().getImages().size() ;
			 }
			 tv_images.setText("\u9891\u9053\u56fe(" + imageSize +")");
			 int songSize = 0;
			 if(LhbApplication.getInstance().getTempRadioInfo()!=null&&LhbApplication.getInstance().getTempRadioInfo().getPlayList()!=null){
				 songSize = LhbApplication.getInstance().getTempRadioInfo().getPlayList().getSize();
			 }
			 tv_music.setText("\u6b4c\u66f2(" +songSize+")");
			 if(LhbApplication.getInstance().getTempRadioInfo()!=null){
				 radioInfo = LhbApplication.getInstance().getTempRadioInfo();
				 ImageItem ii = radioInfo.getImages().get(0);
				 if (ii != null) {
					 try{
					String url = ii.getBigImageUrl();
					fileName = "";
					if (url.length() > 0) {
						if (url.substring(url.lastIndexOf("/") + 1).indexOf(".") == -1) {
							fileName = url + LhbConstant.TEMP_IMAGE_SUFFIX;
							fileName = fileName.replaceAll(":|/", "");
						} else {
							fileName = url.substring(url.lastIndexOf("/") + 1)
									+ LhbConstant.TEMP_IMAGE_SUFFIX;
						}
						File file = new File(TEMP_PATH + fileName);
						// Only an existing cache file is used; a missing file leaves the current
						// image in place.
						if (file.exists()) {
							channelBitmap = FileUtil.getLocalAlbumImg(TEMP_PATH + fileName, 0);
							// When decoding fails the file is deleted, and passing the null bitmap
							// clears the image view.
							if (channelBitmap == null) {
								file.delete();
									iv_radioImage.setImageBitmap(channelBitmap);
								
							} else {
								iv_radioImage.setImageBitmap(channelBitmap);					
							}

						}

						}
					
					 }catch(Exception e){
							 LogUtil.d(this.getClass().getName(), "", e);							 
						 }
				 }
					
			 }
		  }else if(intent.getAction().equalsIgnoreCase("refresh_radio_annotation")){
			 
		 }
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}
};
private String msgTip;
private View.OnClickListener publishRadioListener = new View.OnClickListener(){

	@Override
	public void onClick(View arg0) {
		publishMyRadio();
	}};

/**
 * Asks for confirmation. Confirming clears the temporary edit data and lets ScreenManager finish
 * activities using the application's navigation key; cancelling only closes the dialog.
 */
public OnClickListener homeClick = new OnClickListener() {
	public void onClick(View view) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("\u63d0\u793a");
		builder.setMessage("\u4f60\u786e\u5b9a\u8981\u653e\u5f03\u6b63\u5728\u7f16\u8f91\u7684\u7684\u9891\u9053\u5417\uff1f");
		builder.setNegativeButton("\u53d6\u6d88", new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("\u786e\u5b9a", new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				LhbApplication.getInstance().clearTempEditRadioData();
				int toMainHome = LhbApplication.getInstance().getNavigationKey();
				ScreenManager.finishNavigationActivity(toMainHome);
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}

};
/**
 * Checks run in order, each showing a toast and returning on failure: the playlist must be
 * non-empty, the title must not start with a fixed prefix when permission is 0, and network status
 * must be non-zero. Only a registered user then reaches the confirm screen.
 */
public void publishMyRadio() {
	try {
		msgTip = "";
		RadioInfo ri = LhbApplication.getInstance().getTempRadioInfo();
		if (ri.getPlayList() == null || ri.getPlayList().getSize() == 0) {
			Toast.makeText(this, "\u60a8\u7684\u6b4c\u5355\u8fd8\u6ca1\u6709\u6b4c\u66f2\u54e6\uff0c\u53ef\u4ee5\u70b9\u51fb'\u6b4c\u5355'\u6309\u94ae\u6dfb\u52a0", Toast.LENGTH_LONG).show();
			return;
		}
		if (ri.getTitle().startsWith("\u9ed8\u8ba4\u9891\u9053") && ri.getPermission() == 0) {
			Toast.makeText(this, "\u9891\u9053\u540d\u4e0d\u80fd\u4ee5\u2018\u9ed8\u8ba4\u9891\u9053\u2019\u5f00\u5934\uff0c\u8bf7\u6362\u4e2a\u540d\u5b57\u5427", Toast.LENGTH_SHORT).show();
			return;
		}
		if (LhbApplication.getInstance().getNetworkStatus() == 0) {
			Toast.makeText(this, "\u6ca1\u6709\u68c0\u6d4b\u5230\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_LONG).show();
			return;
		}

		if(LoginCheckUtil.isRegisterUser(ChannelEditActivity.this)){
			Intent in = new Intent();
			in.setClass(mContext, ChannelPublishConfirmActivity.class);
			startActivity(in);
		}
	} catch (Exception e) {
	LogUtil.d(this.getClass().getName(), "", e);
	}
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// The back key is always consumed. Unsaved edits bring up a confirmation dialog. Otherwise the
	// activity finishes only if ScreenManager tracks more than one activity, so back does nothing
	// when this is the only one.
	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		if(LhbApplication.getInstance().getTempRadioInfo()!=null&&LhbApplication.getInstance().getTempRadioInfo().isEdited()){
			onClickReturn();
		}else{
			if(ScreenManager.getScreenManager().getActivities().size()>1){
				// The activity is removed from ScreenManager's list before finishing, so that list
				// does not keep a finished activity.
				ScreenManager.getScreenManager().getActivities().remove(this);
				LhbApplication.getInstance().clearTempEditRadioData();
				this.recycleBitmap();
				this.finish();
				this.overridePendingTransition(0, 0);
			}
		}
		return true;
	}
	return super.onKeyDown(keyCode, event);
}
/**
 * Confirming clears the shared edit data and recycles the bitmaps before finishing, the same
 * cleanup as the plain back path.
 */
private void onClickReturn() {
	final AlertDialog.Builder builder = new AlertDialog.Builder(
			this);
	builder.setTitle("\u63d0\u793a");
	builder.setMessage("\u653e\u5f03\u6b63\u5728\u7f16\u8f91\u7684\u7684\u9891\u9053\uff1f");
	builder.setNegativeButton("\u53d6\u6d88",
			new android.content.DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			});
	builder.setPositiveButton("\u786e\u5b9a",
			new android.content.DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int which) {
					LhbApplication.getInstance().clearTempEditRadioData();
					recycleBitmap();
					ChannelEditActivity.this.finish();
					ChannelEditActivity.this.overridePendingTransition(0, 0);
					

				}
			});

	AlertDialog alertDialog = builder.create();
	alertDialog.show();

}
@Override
public void onDestroy() {
	// Recycles the per-image bitmaps and the cover, marks the shared RadioInfo as edited, and
	// unregisters the receiver. Each failure is logged, so super.onDestroy still runs.
	try {
		this.recycleBitmap();
		if(channelBitmap!=null){
			channelBitmap.recycle();
		}
		try{
			LhbApplication.getInstance().getTempRadioInfo().setEdited(true);
			this.unregisterReceiver(bcReceiver);
		}catch(Exception e){
			LogUtil.d(this.getClass().getName(), "", e);
		}
	} catch (Exception e) {
		LogUtil.d(this.getClass().getName(), "", e);
	}
	super.onDestroy();
}
/**
 * Recycles the in-memory bitmap of every image in the temporary RadioInfo, skipping null items and
 * bitmaps. Recycled bitmaps can no longer be drawn, so this is called only on the way out of the
 * screen.
 */
private void recycleBitmap() {
	try {
		RadioInfo ri = LhbApplication.getInstance().getTempRadioInfo();
		if (ri != null) {
			ArrayList<ImageItem> images = ri.getImages();
			if (images != null && images.size() > 0) {
				for (int i = 0; i < images.size(); i++) {
					ImageItem ii = images.get(i);
					if (ii != null) {
						Bitmap bmp = ii.getImageObject();
						if (bmp != null) {
							bmp.recycle();
						}
					}

				}
			}
		}
	} catch (Exception e) {
		LogUtil.d(this.getClass().getName(), "", e);
	}
};
}
