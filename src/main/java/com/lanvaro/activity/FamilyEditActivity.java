/*
 * Lets the user edit or create a family's name, description and logo. onCreate parses the optional
 * "family" extra into the shared family object, and init fills the fields and wires the click
 * handlers. Tapping either logo opens TakePhotoDialog, and the returned picture goes through a
 * crop step in onActivityResult and then refreshFamilyImg, which hands a saved copy to
 * UploadImageAndUpdateThread. That thread writes the logo URLs back into the same family object.
 * Save validates the input, sends the family from a background thread and then opens
 * FamilyActivity, while a "familyKickOut" broadcast closes the screen.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.dialog.TakePhotoDialog;
import com.lanvaro.model.Family;
import com.lanvaro.model.ImageItem;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.StringUtils;

import java.io.File;
import java.io.IOException;

public class FamilyEditActivity extends NewCommonActivity{
	
	private ImageView ivFamilyImageBig,ivFamilyImageSmall;
	private EditText etFamilyDesc;
	private EditText etFamilyName;
	/**
	 * Starts empty and is replaced by the parsed extra; the upload thread and the save thread both
	 * use this one object, so logo URLs set by a finished upload go out with the next save.
	 */
	private Family family=new Family();
	private Handler mHandler=new Handler();
	/**
	 * Background threads set this and then post showTextMsg, which shows whatever value the field
	 * holds when it runs on the main thread.
	 */
	private String textMsg="";
	private TextView tv_title;
	private TextView tvSave,tv_rightOperation;
	/**
	 * Filled by refreshFamilyImg and read by showFamilyImage, so the uploaded picture is also the
	 * one displayed.
	 */
	private Bitmap familyImgBm;
	private boolean isPicChange = false;
    private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent intent=getIntent();
		Bundle bundle = intent.getExtras();
		// The parent's three-argument onCreate reports whether setup worked; on false the activity
		// shows a toast and finishes before looking up any views.
		boolean created=super.onCreate(bundle,this, R.layout.family_edit_activity);
		if(!created){
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}else{
			try {
				// The family arrives as a string and is rebuilt by the Family string constructor.
				if(intent.hasExtra("family")){
					String fStr=intent.getStringExtra("family");
					family=new Family(fStr);
				
				}
			} catch (Exception e) {
				// an unparsable family extra leaves the empty family in place
			}
			((ImageView)findViewById(R.id.iv_back)).setVisibility(View.GONE);
			tv_title=(TextView)findViewById(R.id.tv_midTitle);
			tvSave=(TextView)findViewById(R.id.tvSave);
			ivFamilyImageBig=(ImageView)findViewById(R.id.ivFamilyImageBig);
			ivFamilyImageSmall=(ImageView)findViewById(R.id.ivFamilyImageSmall);
			etFamilyDesc=(EditText)findViewById(R.id.etFamilyDesc);
			etFamilyName=(EditText)findViewById(R.id.etFamilyName);
			tv_title.setText("家族设置");
			init();
			
			// The receiver is registered only on the success path, which is why onDestroy wraps
			// unregisterReceiver in a catch.
			IntentFilter filter=new IntentFilter();
			filter.addAction("familyKickOut");
			this.registerReceiver(mFamilyReceiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		try {
			this.unregisterReceiver(mFamilyReceiver);
		} catch (Exception e) {
			// receiver was never registered
		}
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Results other than RESULT_OK, such as a cancelled pick, are ignored entirely.
	    if (resultCode == Activity.RESULT_OK) {
	    	switch (requestCode) {
	    	// Crops the URI carried in the result intent to a 1:1 square of 200 by 200.
	    	case 3021:
	    		try {
					ImageUtil.cropPhoto(this, data.getData(), 1, 1, 200, 200);
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
			break;

			// This request carries no URI in its result, so the crop source comes from
			// ImageUtil.getImageUri instead.
			case 3023:
				try {
					ImageUtil.cropPhoto(this, ImageUtil.getImageUri(this), 1, 1, 200, 200);
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
				break;
			// The crop result; isPicChange is set only when refreshFamilyImg returns without
			// throwing.
			case 3024:
				try {
					refreshFamilyImg(data);
					isPicChange = true;
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
				break;
			}
	    	super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	private void refreshFamilyImg(Intent data) {
    	try {
			// The dialog is built once and reused, so later picks just show it again.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("正在上传图片...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			} else {
				progressDialog.show();
			}
			
			// The cropped file at this fixed path is preferred; when it is absent, the "data"
			// bitmap from the result extras is used, and it may stay null.
			final String 		path 	= LhbConstant.BASE_PATH+"PersonalPic/"+"cropped"+".jpg";
			File f= new File(path);
			if (!f.exists()) {
				if(data!=null){
				Bundle b = data.getExtras();
				if (b != null) {
					familyImgBm = (Bitmap) b.getParcelable("data");
				}
				}
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds only the dimensions are read, letting
				// calculateInSampleSize choose a sample ratio for 200 by 200 before the real
				// decode.
				options.inJustDecodeBounds = true; 
				BitmapFactory.decodeFile(path, options);
				int ratio = ImageUtil.calculateInSampleSize(options, 200, 200);
				familyImgBm = FileUtil.getLocalAlbumImg(path, ratio);
			}
			
			// The bitmap is scaled to 200 by 200 and saved to Temp/bigFamilyImage.jpg, the file
			// the upload thread reads; with no bitmap no thread is started, so the dialog is
			// dismissed here.
			if (familyImgBm != null) {
				familyImgBm=ImageUtil.resizeImage(familyImgBm, 200, 200);
				ImageUtil.savePic(LhbConstant.BASE_PATH+"Temp/","bigFamilyImage.jpg", familyImgBm);
				new UploadImageAndUpdateThread(LhbConstant.BASE_PATH+"Temp/"+"bigFamilyImage.jpg").start();
			} else if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		catch (OutOfMemoryError e) {
            LogUtil.d(this.getClass().getName(), "", e);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
	}
	
	private void init(){
		try {
			etFamilyDesc.setText(family.getDesc());
			etFamilyName.setText(family.getFamilyName());
			MyImageLoader.getInstance().DisplayImage(family.getBigLogo(), ivFamilyImageBig, this.getClass().getName());
			MyImageLoader.getInstance().DisplayImage(family.getSmallLogo(), ivFamilyImageSmall, this.getClass().getName());
			// Both logo views open the same dialog, and one uploaded picture supplies both the big
			// and small logo.
			ivFamilyImageBig.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TakePhotoDialog dialog=new TakePhotoDialog(FamilyEditActivity.this, R.style.takephotodialog);
					dialog.show();
				}
			});
			ivFamilyImageSmall.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TakePhotoDialog dialog=new TakePhotoDialog(FamilyEditActivity.this, R.style.takephotodialog);
					dialog.show();
				}
			});
			tvSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 保存之前先判断家族信息：名字,简介
					if(etFamilyName.getText().toString().length() == 0){
						Toast.makeText(FamilyEditActivity.this, "请输入家族名称", Toast.LENGTH_SHORT).show();
					}else if(etFamilyName.getText().toString().contains("％")||etFamilyName.getText().toString().contains("%")||(StringUtils.getStrLen(etFamilyName.getText().toString())>(8*2))){
						//名字不能超过8个汉字
						Toast.makeText(FamilyEditActivity.this, "家族名称不允许包含字符'%',并且不能超过8个汉字！", Toast.LENGTH_SHORT).show();
					}else if(etFamilyName.getText().toString().contains("\n")){
						Toast.makeText(FamilyEditActivity.this, "家族名称不允许输入换行符", Toast.LENGTH_SHORT).show();
					}
					else if(etFamilyDesc.getText().toString().length() == 0){
						Toast.makeText(FamilyEditActivity.this, "请输入家族简介", Toast.LENGTH_SHORT).show();
					}else if(StringUtils.getStrLen(etFamilyDesc.getText().toString())>(70*2*2)){
			    		Toast.makeText(FamilyEditActivity.this, "家族简介不能超过140个汉字！", Toast.LENGTH_SHORT).show();
					} 
					else{
						// Disabling the button stops a double submit; the finally block posts
						// enableSaveBtn on every outcome.
						tvSave.setEnabled(false);
						new Thread(){
							public void run() {
								try{
									family.setDesc(etFamilyDesc.getText().toString());
									family.setFamilyName(etFamilyName.getText().toString());
									int res=LhbApplication.getInstance().getFamilyApi().updateFamily(LhbApplication.getInstance().getUserId(), family);
									// A result of zero or more counts as success, and familyId 0
									// marks a new family; in that case res is used as the new
									// family's ID below.
									if(res>=0){
										//保存成功
										if(family.getFamilyId()==0){
										textMsg="家族创建成功！";
										}else
											textMsg="家族信息已保存！";
										mHandler.post(showTextMsg);
										// Existing families broadcast "refreshFamilyInfo", while
										// new ones broadcast "createFamilySuccess".
										if(family.getFamilyId()>0){
											sendBroadcast(new Intent("refreshFamilyInfo"));
										}else
											sendBroadcast(new Intent("createFamilySuccess"));
										Intent intent=new Intent();
										// FLAG_ACTIVITY_CLEAR_TOP together with finish makes
										// FamilyActivity replace this screen, opened as owner with
										// the family string and res as familyId.
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										//如果是创建，相当于无缝切换到我的家族页面
										intent.setClass(FamilyEditActivity.this, FamilyActivity.class);
										intent.putExtra("role", Family.ROLE_OWNER+"");
										intent.putExtra("family", family.toString());
										intent.putExtra("familyId", res+"");
										startActivity(intent);
										FamilyEditActivity.this.finish();
										//将家族ID也保存到内存中
										if(family.getFamilyId()>0){
											LhbApplication.getInstance().getCurrentUser().setFamilyId(family.getFamilyId());
										}else{
											LhbApplication.getInstance().getCurrentUser().setFamilyId(res);
										}
										LhbApplication.getInstance().getCurrentUser().setFamilyName(family.getFamilyName());
										if(family.getSmallLogo()!=null&&family.getSmallLogo().length()>0)
											LhbApplication.getInstance().getCurrentUser().setFamilyLogo(family.getSmallLogo());
										LhbApplication.getInstance().getCurrentUser().setFamilyRole(Family.ROLE_OWNER);
									}
								}catch(LhbException e){
									textMsg=e.getDesc();
									mHandler.post(showTextMsg);
								}catch(Exception e){
									textMsg="系统错误，请稍候再试";
									mHandler.post(showTextMsg);
								}finally{
									mHandler.post(enableSaveBtn);
								}
							};
						}.start();
					}
				}
			});
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
	/**
	 * Always posted through mHandler so the toast is created on the main thread.
	 */
	Runnable showTextMsg=new Runnable() {
		@Override
		public void run() {
			Toast.makeText(FamilyEditActivity.this, textMsg, Toast.LENGTH_SHORT).show();
		}
	};
	Runnable enableSaveBtn=new Runnable() {
		@Override
		public void run() {
			tvSave.setEnabled(true);
		}
	};
	/*
	 * 显示上传之后的家族图片
	 */
	Runnable showFamilyImage = new Runnable() {
		
		@Override
		public void run() {
			// The same bitmap goes into both views, matching the single picture uploaded for both
			// logos.
			ivFamilyImageBig.setImageBitmap(familyImgBm);
			ivFamilyImageSmall.setImageBitmap(familyImgBm);
		}
	};
	
	 /**
	  * Uploads the saved file and, when an item comes back, stores its big and small image URLs in
	  * the shared family so the next save sends them.
	  */
	 class UploadImageAndUpdateThread extends Thread{
			private String file_name;
			public UploadImageAndUpdateThread(String file_name){
				this.file_name = file_name;
			}
			@Override
			public void run() {
				try {
					// A null item is treated as a failed upload; network IOExceptions get their
					// own message, and other exceptions are only logged.
					ImageItem item=LhbApplication.getInstance().getFileUpdateApi().uploadPicture(LhbApplication.getInstance().getUserId(), file_name, 14);
					if(item!=null){
						family.setBigLogo(item.getBigImageUrl());
						family.setSmallLogo(item.getSmallImageUrl());
						mHandler.post(showFamilyImage);
					}else{
						textMsg="图片上传失败，请稍候再试";
						mHandler.post(showTextMsg);
					}
				} catch (LhbException e) {
					textMsg=e.getDesc();
					mHandler.post(showTextMsg);
				} catch (IOException e) {
					textMsg="你的网络不给力，请稍后再试!";
					mHandler.post(showTextMsg);
				}catch(Exception e){
					LogUtil.d(this.getClass().getName(), "", e);
				}finally{
					// The progress dialog is dismissed on every path, including the ones that are
					// only logged.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				
			}
	};
	BroadcastReceiver mFamilyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any broadcast with the "familyKickOut" action, in any letter case, closes this
                // screen.
                if (intent.getAction().equalsIgnoreCase("familyKickOut")) {
                    // 被移出家族，直接finish
                    FamilyEditActivity.this.finish();
                }
            } catch (Exception e) {
                LogUtil.e("", "", e);
            }
        }
    };
}
