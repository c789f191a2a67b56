/*
 * Loads the signed-in user's profile on a worker thread (the application's cached user, or an API
 * query by user id), then fills the form on the main thread through mHandler. Each row opens a
 * small dialog that checks the input and writes it into a label. Saving builds a new User from
 * those labels. If a new portrait was cropped, it uploads the portrait file first. It then posts
 * the User to the server and, on success, copies the fields into the application's current user.
 * Worker threads only post Runnables to mHandler; the save path sends it a Message whose obj is
 * the User to submit.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.dialog.TakePhotoDialog;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.User;
import com.lanvaro.util.AsyncHttpRequest;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.StringUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 编辑个人信息界面
 *
 */
public class PersonalInfoEditor extends NewCommonActivity {
	/**
	 * Set only after super.onCreate succeeds, together with registering bReceiver; onDestroy uses
	 * a non-null value here to know the receiver needs unregistering.
	 */
	private Activity mActivity;
	
	private TextView tv_title;
	private TextView tv_save;
	private GetUserThread gut;
	private ProgressBar pb;
	private MessageParser mParser;

	private RelativeLayout rl_setPortrait;
	private RelativeLayout rl_nickname;
	private RelativeLayout rl_signing;
	private RelativeLayout rl_telNum;
	private RelativeLayout rl_datePickers;
	private RelativeLayout rl_city;
	private RelativeLayout rl_love;

	private TextView tv_nicknameContent;
	private TextView tv_signingContent;
	private TextView tv_birthdayContent;
	private TextView tv_cityContent;
	private TextView tv_loveContent;
	private TextView tv_telNumContent;
	private TextView tv_lifePhotoContent;
	private TextView tv_setEmailContent;
	private TextView tv_usernameContent;

	private RadioGroup rg_sex;
	private RadioButton rb_male;
	private RadioButton rb_female;
	private ImageView iv_avatar;
	private View rl_inviter;
	private View ll_line;
	/**
	 * Set to true by every accepted edit, by a new portrait result and by a failed portrait
	 * upload.
	 */
	private boolean isChange = false;
private AlertDialog alertDialog;
	private User user;
	/**
	 * 0 for the male button and 1 for the female button, as written by mChangeSex; parseUser casts
	 * it to a byte for the saved User.
	 */
	private int sex = 0;
	/**
	 * Passed to startActivityForResult in onClickEditLifePhoto; onActivityResult then rereads the
	 * application's current user to refresh the album counter.
	 */
	private static final int ADD_PHOTO = 100;// 添加生活照请求码
	/**
	 * Shared between SetPortraitThread, refreshPersonImg and setPersonBmRunnable: worker threads
	 * write it, and the main thread reads it only after the write has been posted through
	 * mHandler.
	 */
	private Bitmap personImgBm;
	/**
	 * Becomes true only in refreshPersonImg, once the cropped bitmap is written to
	 * Temp/bigPortrait.jpg; saveClickListener then uploads that same file before submitting.
	 */
	private boolean changedUserPortrait = false;
	private ProgressDialog progressDialog;

	/**
	 * Written just before saveRunnable is posted; saveRunnable shows it as the toast, whether the
	 * save succeeded or failed.
	 */
	private String saveExceptionMsg;
	private boolean isFromReg = false;

	/**
	 * Created in initData on the main thread, so every Runnable or Message sent to it from a
	 * worker thread runs on the UI thread.
	 */
	private Handler mHandler;

	/**
	 * Posted when loading the user fails or returns null; hides the loading spinner and reports a
	 * network problem.
	 */
	Runnable interfaceError = new Runnable() {
		public void run() {
			try {
				pb.setVisibility(View.GONE);
				Toast.makeText(mActivity, "接口调用失败，请检查网络连接", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Posted by GetUserThread so that init touches views only on the main thread.
	 */
	Runnable mInit = new Runnable() {
		public void run() {
			init();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class's onCreate overload receives the extras and this screen's inner layout
		// and reports whether setup worked. On false the screen closes early, without registering
		// the receiver or starting the load.
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		boolean isCreated = super.onCreate(b, PersonalInfoEditor.this, R.layout.personal_info_editor);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			mActivity = PersonalInfoEditor.this;
			
			// Stays false unless the extra is present; doBack uses it to decide where navigation
			// goes on leaving.
			if (i.hasExtra("isFromReg")) {
				isFromReg = i.getBooleanExtra("isFromReg", false);
			}
			
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			tv_save = (TextView) findViewById(R.id.tv_rightOperation);
			tv_title.setText("个人资料设置");
			
			tv_save.setText("保存");
			tv_save.setVisibility(View.VISIBLE);
			tv_save.setOnClickListener(saveClickListener);
			
			// Registered here and unregistered in onDestroy; both depend on mActivity having been
			// set in this branch.
			IntentFilter filter = new IntentFilter("refresh_invite_state");
			registerReceiver(bReceiver, filter);

			// Order matters: views must exist before initData starts the loader thread, whose
			// posted mInit fills them. viewAction registers listeners last.
			initView();
			initData();
			viewAction();
		}
	}

	private void initView() {
		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		
		rl_setPortrait = (RelativeLayout) findViewById(R.id.rl_setPortrait);
		rl_nickname = (RelativeLayout) findViewById(R.id.rl_nickname);
		rl_signing = (RelativeLayout) findViewById(R.id.rl_signing);
		rl_telNum = (RelativeLayout) findViewById(R.id.rl_telNum);
		rl_datePickers = (RelativeLayout) findViewById(R.id.rl_datePickers);
		rl_city = (RelativeLayout) findViewById(R.id.rl_city);
		rl_love = (RelativeLayout) findViewById(R.id.rl_love);

		tv_nicknameContent = (TextView) findViewById(R.id.tv_nicknameContent);
		tv_signingContent = (TextView) findViewById(R.id.tv_signingContent);
		tv_birthdayContent = (TextView) findViewById(R.id.tv_birthdayContent);
		tv_cityContent = (TextView) findViewById(R.id.tv_cityContent);
		tv_loveContent = (TextView) findViewById(R.id.tv_loveContent);
		tv_telNumContent = (TextView) findViewById(R.id.tv_telNumContent);
		
		rg_sex = (RadioGroup) findViewById(R.id.rg_sex);
		rb_male = (RadioButton) findViewById(R.id.rb_male);
		rb_female = (RadioButton) findViewById(R.id.rb_female);  
		
		tv_lifePhotoContent = (TextView) findViewById(R.id.tv_lifePhotoContent);
		tv_setEmailContent = (TextView) findViewById(R.id.tv_setEmailContent);
		tv_usernameContent = (TextView) findViewById(R.id.tv_usernameContent);
		pb = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		// Stays visible until init or interfaceError hides it.
		pb.setVisibility(View.VISIBLE);
		rl_inviter = this.findViewById(R.id.rl_inviter);
		ll_line = this.findViewById(R.id.ll_line);
	}

	private void initData() {
		// Only Messages reach handleMessage, and only the save path sends them. Posted Runnables
		// run directly and never pass through here.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				PersonalInfoEditor.this.handleSavingMessage(msg);
				super.handleMessage(msg);
			}

		};

		gut = new GetUserThread();
		gut.start();
	}
	/**
	 * Prefers the user cached in the application object and queries the user API only when none is
	 * cached. A null result posts interfaceError and then mInit; init skips all filling when user
	 * is null. Any exception posts interfaceError alone.
	 */
	class GetUserThread extends Thread {
		public void run() {
			try {
				//获取数据
				if(LhbApplication.getInstance().getCurrentUser() != null){
					user = LhbApplication.getInstance().getCurrentUser();
				}
				else{
					user = LhbApplication.getInstance().getUserApi().queryUserInfoById(LhbApplication.getInstance().getUserId()) ;
				}
				
				if (user == null) {
					mHandler.post(interfaceError);
				}
				mHandler.post(mInit);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
				mHandler.post(interfaceError);
			}
		}
	}
	private void viewAction() {
		rg_sex.setOnCheckedChangeListener(mChangeSex);
		rl_setPortrait.setOnClickListener(setPortrait_listener);
		rl_nickname.setOnClickListener(nickName_onClickListener);
		rl_signing.setOnClickListener(signing_onClickListener);
		rl_telNum.setOnClickListener(telNum_onClickListener);
		rl_datePickers.setOnClickListener(onClickListener);
		rl_city.setOnClickListener(city_onClickListener);
		rl_love.setOnClickListener(love_onClickListener);
		
	}

	/**
	 * Runs on the main thread via mInit. Any exception is only logged, which can leave later
	 * fields unfilled.
	 */
	private void init() {		
		try {
			mParser = MessageParser.getInstance(this);
			pb.setVisibility(View.GONE);
			if (user != null) {
				tv_nicknameContent.setText(mParser.parseHtmlMessage(user
						.getNickName()));
				// The label shows the HTML-parsed nickname, while this keeps the raw string; the
				// nickname dialog and parseUser use the raw value, not the label text.
				sourceNickName = user.getNickName();

				tv_signingContent.setText(mParser.parseHtmlMessage(user
						.getSigning()));
				
				sourceSigning = user.getSigning();
				
				tv_birthdayContent.setText(user.getBirthday());
				tv_cityContent.setText(user.getCity());
				tv_loveContent.setText(user.getInterest());
				tv_telNumContent.setText(user.getMobileNumber());
				tv_setEmailContent.setText(user.getEmail());
				tv_usernameContent.setText(user.getUserName());

				// 设置生活照相册
				if (user.getImages() != null) {
					if (user.getImages().size() > user.getUserAlbumLimitCount()) {
						tv_lifePhotoContent.setText(user.getImages().size()
								+ "/" + user.getImages().size());
					} else {
						tv_lifePhotoContent.setText(user.getImages().size()
								+ "/" + user.getUserAlbumLimitCount());
					}
				} else {
					tv_lifePhotoContent.setText("0/"
							+ user.getUserAlbumLimitCount());
				}

				// The sex value is compared as a string, so only a value printing as "0" checks
				// male; anything else checks female.
				if ("0".equals(user.getSex() + "")) {
					rb_male.setChecked(true);
				} else {
					rb_female.setChecked(true);
				}
				
				if(!user.isInvited()){
					rl_inviter.setVisibility(View.GONE);
					ll_line.setVisibility(View.GONE);
				}else{
					rl_inviter.setVisibility(View.GONE);
					ll_line.setVisibility(View.GONE);
				}
				// 设置头像
				setPersonPortrait(user);
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	private void setPersonPortrait(User user) {
		String url = user.getImage();
		if (url != null && url.length() > 0 && url.contains("http://")) {
			PersonalInfoEditor.SetPortraitThread spt = new PersonalInfoEditor.SetPortraitThread();
			spt.start();
		} else if (url != null && url.length() > 0) {
			try {
				int resId = Integer.valueOf(url);
				iv_avatar.setImageResource(resId);
			} catch (Exception e) {
				setDefaultPortrait(user);
			}
		} else {
			setDefaultPortrait(user);
		}
	}
	
	private void setDefaultPortrait(User user) {
		try {
			if ((user.getSex() + "").equalsIgnoreCase("0")) {
				iv_avatar.setImageResource(R.drawable.default_avatar_sml);
			} else {
				iv_avatar.setImageResource(R.drawable.default_avatar_sml);
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Any checked change counts as an edit, including one set by code after the listener is
	 * registered.
	 */
	private RadioGroup.OnCheckedChangeListener mChangeSex = new RadioGroup.OnCheckedChangeListener() {

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == rb_male.getId()) {
				sex = 0;
			} else if (checkedId == rb_female.getId()) {
				sex = 1;
			}
			isChange = true;
		}
	};

	/**
	 * 选择头像
	 */
	private View.OnClickListener setPortrait_listener = new View.OnClickListener() {

		// Only shows the photo dialog. The new portrait comes back through onActivityResult and
		// refreshPersonImg.
		public void onClick(View v) {
			TakePhotoDialog dialog = new TakePhotoDialog(mActivity,R.style.takephotodialog);
			dialog.show();
		}
	};

	/**
	 * 修改昵称
	 */
	public View.OnClickListener nickName_onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			createNickNameDialog("昵称");
		}
	};

	/**
	 * 编辑个性签名
	 */
	public View.OnClickListener signing_onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			createSigningDialog("个性签名");
		}
	};

	/**
	 * 编辑手机号码
	 */
	public View.OnClickListener telNum_onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			createTelNumDialog("手机号码");
		}
	};

	/**
	 * 编辑出生年月
	 */
	public View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			
			// The title argument is not used by createDialog; the date picker has no custom title.
			createDialog("出生年月");
		}
	};

	/**
	 * 编辑城市
	 */
	public View.OnClickListener city_onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			createCityDialog("城市");
		}
	};

	/**
	 * 编辑爱好
	 */
	public View.OnClickListener love_onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			createLoveDialog("爱好");
		}
	};

	/**
	 * Raw nickname and signature text. init loads them and the dialogs update them; parseUser
	 * saves them in place of the label text.
	 */
	String sourceNickName = "";
	String sourceSigning = "";

	/**
	 * Shows the bitmap left by SetPortraitThread, or the default portrait when loading failed.
	 * OutOfMemoryError is caught here as well as exceptions.
	 */
	Runnable setPersonBmRunnable = new Runnable() {
		public void run() {
			try {
				if (personImgBm != null) {
					iv_avatar.setImageBitmap(personImgBm);
				} else {
					setDefaultPortrait(user);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			} catch (OutOfMemoryError e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	// 保存个人信息，头像有改动时先上传头像
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		// Checks run in order: no user means nothing happens, a network status of 0 refuses, and
		// an empty nickname label refuses. Only then is the progress dialog shown, and it is
		// created once and reused on later saves.
		public void onClick(View v) {
			if (user != null) {
				if (LhbApplication.getInstance().getNetworkStatus() == 0) {
					Toast.makeText(mActivity, "没有网络保存失败！", Toast.LENGTH_SHORT)
							.show();
				} else if (tv_nicknameContent.getText().length() == 0) {
					Toast.makeText(mActivity, "昵称不能为空！", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(mActivity);
					}
					progressDialog.setMessage("正在保存，请稍后...");
					progressDialog.show();
					
					if (changedUserPortrait) {
						// The upload runs off the main thread. The User is built first, then
						// Temp/bigPortrait.jpg is uploaded and its small-image URL replaces the
						// image parseUser copied. Each failure branch sets a message and posts
						// saveRunnable, which also closes the screen, and returns before any
						// Message is sent.
						new Thread() {
							public void run() {
								try {
									User user2save = parseUser();
									try {
										String bigPic = LhbConstant.BASE_PATH
												+ "Temp/" + "bigPortrait.jpg";
										ImageItem image = LhbApplication
												.getInstance()
												.getFileUpdateApi()
												.uploadPicture(
														LhbApplication
																.getInstance()
																.getUserId(),
														bigPic,
														1);
										if (image == null) {
											saveExceptionMsg = "上传头像失败，请稍候再试";
											mHandler.post(saveRunnable);
											isChange = true;
											return;
										} else {
											user2save.setImage(image.getSmallImageUrl());
										}
									} catch (LhbException e) {
										saveExceptionMsg = e.getDesc();
										mHandler.post(saveRunnable);
										isChange = true;
										return;
									} catch (IOException e) {
										saveExceptionMsg = "你的网络不给力，请稍后再试!";
										mHandler.post(saveRunnable);
										isChange = true;
										return;
									} catch (Exception e) {
										LogUtil.e("PersonalInfoActivity_old", "Image Upload Error", e);
										saveExceptionMsg = "上传头像失败，请稍候再试";
										mHandler.post(saveRunnable);
										isChange = true;
										return;
									}
									
									// Hands the User to mHandler, so handleSavingMessage runs on
									// the main thread even though this code runs on the upload
									// thread.
									Message msg = new Message();
									msg.obj = user2save;
									mHandler.sendMessage(msg);
								}catch(Exception e){
									LogUtil.e(getClass().getName(),"",e) ;
								}
							}
						}.start();
					} else {
						// With no new portrait, parseUser runs on the main thread and the message
						// is sent at once.
						Message msg = new Message();
						msg.obj = parseUser();
						mHandler.sendMessage(msg);
					}
				}
			}
		}
	};
	/**
	 * Shared ending for success and most failures. It dismisses the progress dialog, shows
	 * saveExceptionMsg, broadcasts refresh_user_info and leaves through doBack. The only failure
	 * that keeps the screen open is a server reply carrying exId.
	 */
	Runnable saveRunnable = new Runnable() {
		public void run() {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(mActivity, saveExceptionMsg, Toast.LENGTH_SHORT)
						.show();
				sendBroadcast(new Intent("refresh_user_info"));
				doBack();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	// 加载头像Bitmap
	class SetPortraitThread extends Thread {
		/**
		 * Tries the cached local file first. If the file is missing or will not decode, it
		 * downloads to that path and decodes again, and falls back to ImageUtil.getNetAlbumImg
		 * when the download reports failure. The finally block always posts setPersonBmRunnable,
		 * so the view is updated even after an exception.
		 */
		public void run() {
			try {
				// Cleared first so that any failed path leaves null, which setPersonBmRunnable
				// turns into the default portrait.
				personImgBm = null;
				
				String url = user.getImage();
				if (url.length() > 0) {
					String fileName = ImageUtil.getLocalImagePath(url);
					File file = new File(fileName);
					if (file.exists()) {
						personImgBm = FileUtil.getLocalAlbumImg(fileName, 0);
					}
					// 如果本地没有该头像文件，则去网上取
					if (personImgBm == null) {
						// A local file that exists but did not decode is deleted before
						// downloading again to the same path.
						if (file.exists()) {
							file.delete();
						}
						boolean result = ImageUtil.downloadFile(url);
						if (result) {
							personImgBm = FileUtil.getLocalAlbumImg(fileName, 0);
						} else {
							personImgBm = FileUtil.getNetAlbumImg(url, 0);
						}
					}
				}
			} catch (Exception e) {
				personImgBm = null;
				LogUtil.e(getClass().getName(), "", e);
			} finally{
				mHandler.post(setPersonBmRunnable);
			}
		}
	}

	/**
	 * Only RESULT_OK results are handled, and super.onActivityResult is reached only in that case
	 * too.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			try {
				switch (requestCode) {
				// Request code 3021 crops the Uri carried in the result, and 3023 crops the Uri
				// returned by ImageUtil.getImageUri; both use the same crop arguments.
				case 3021:
					ImageUtil.cropPhoto(mActivity, data.getData(), 1, 1, 200, 200);
					break;
				case 3023:
					Uri uri=ImageUtil.getImageUri(mActivity);
					ImageUtil.cropPhoto(mActivity, uri, 1, 1, 200, 200);
					break;
				// The crop result (request code 3024) replaces the portrait and marks the form as
				// changed.
				case 3024:
					refreshPersonImg(data);
					isChange = true;
					break;
				// Rereads the application's current user, which the album screen may have changed,
				// and redraws the counter with the same rule init uses.
				case ADD_PHOTO:
					user = LhbApplication.getInstance().getCurrentUser();
					if (user != null) {
						if (user.getImages() != null) {
							if (user.getImages().size() > user
									.getUserAlbumLimitCount()) {
								tv_lifePhotoContent.setText(user.getImages()
										.size()
										+ "/"
										+ user.getImages().size());
							} else {
								tv_lifePhotoContent
										.setText(user.getImages().size() + "/"
												+ user.getUserAlbumLimitCount());
							}
						} else {
							tv_lifePhotoContent.setText("0/"
									+ user.getUserAlbumLimitCount());
						}
					}
					break;
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 刷新主界面个人图像的Bitmap
	 */
	public void refreshPersonImg(Intent data) {
		// Any exception or OutOfMemoryError is logged, which leaves changedUserPortrait unchanged.
		try {
		
			// The cropped file is preferred. Only when it is missing is the bitmap taken from the
			// "data" extra of the result.
			String path = LhbConstant.BASE_PATH + "PersonalPic/"
					+ "cropped.jpg";
			File f = new File(path);
			if (!f.exists()) {
				if (data != null) {
					Bundle b = data.getExtras();
					if (b != null) {
						personImgBm = (Bitmap) b.getParcelable("data");
					}
				}
			} else {
				// A bounds-only decode reads the size without loading pixels;
				// ImageUtil.calculateInSampleSize then picks the sample size for the real decode
				// toward 200x200.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				
				int sampleSize = ImageUtil.calculateInSampleSize(options, 200, 200);
				personImgBm = FileUtil.getLocalAlbumImg(path, sampleSize);
			}

			// The bitmap is resized to 200x200 and saved as Temp/bigPortrait.jpg, the exact path
			// the save thread uploads. The cropped file is deleted afterwards so a later result
			// cannot reuse it.
			if (personImgBm != null) {
				personImgBm = ImageUtil.resizeImage(personImgBm, 200, 200);
				
				ImageUtil.savePic(LhbConstant.BASE_PATH + "Temp/",
						"bigPortrait.jpg", personImgBm);
				iv_avatar.setImageBitmap(personImgBm);
				changedUserPortrait = true;

				if (f.exists()) {
					f.delete();
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		} catch (OutOfMemoryError e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * 修改昵称
	 */
	public void createNickNameDialog(String title) {
		// alertDialog is shared by all the text dialogs here, so a new one opens only when none is
		// showing. The birthday picker is not stored in it and is not counted by this check.
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PersonalInfoEditor.this);
			builder.setTitle(title);
			final EditText editText = new EditText(PersonalInfoEditor.this);
			editText.setText(sourceNickName);
			editText.setSelection(sourceNickName.length());
			builder.setView(editText);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Rejects both the ASCII and the full-width percent sign and any text
							// whose StringUtils.getStrLen is over 30; the toast words this as 15
							// Chinese characters. The positive button still closes the dialog, so
							// a rejected value is discarded.
							if (editText.getText().toString().contains("％")
									|| editText.getText().toString()
											.contains("%")
									|| StringUtils.getStrLen(editText.getText()
											.toString()) > 30) {
								Toast.makeText(mActivity,
										"昵称不允许包含字符'%',并且不能超过15个汉字！",
										Toast.LENGTH_SHORT).show();
							} else if (editText.getText().toString()
									.contains("\n")) {
								Toast.makeText(mActivity, "不允许输入换行符",
										Toast.LENGTH_SHORT).show();
							} else {
								// The label and sourceNickName are updated together, since save
								// reads the source field and the dialog reopens with it.
								tv_nicknameContent.setText(editText.getText());
								sourceNickName = editText.getText().toString();
								isChange = true;
								hideInputMethod(editText.getWindowToken());
							}
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideInputMethod(editText.getWindowToken());
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * 编辑个性签名
	 */
	public void createSigningDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PersonalInfoEditor.this);
			builder.setTitle(title);
			final EditText editText = new EditText(PersonalInfoEditor.this);
			editText.setText(sourceSigning);
			editText.setSelection(sourceSigning.length());
			builder.setView(editText);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The limit is 80 by StringUtils.getStrLen, which the toast words as
							// 40 Chinese characters.
							if (StringUtils.getStrLen(editText.getText()
									.toString()) > 80) {
								Toast.makeText(mActivity, "个性签名不能超过40个汉字！",
										Toast.LENGTH_SHORT).show();
							} else {
								tv_signingContent.setText(editText.getText());
								sourceSigning = editText.getText().toString();
								isChange = true;
								hideInputMethod(editText.getWindowToken());
							}
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideInputMethod(editText.getWindowToken());
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * 编辑手机号码
	 */
	public void createTelNumDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PersonalInfoEditor.this);
			builder.setTitle(title);
			final EditText editText = new EditText(PersonalInfoEditor.this);
			editText.setText(tv_telNumContent.getText());
			editText.setSelection(tv_telNumContent.getText().toString().length());
			builder.setView(editText);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Accepts exactly 11 digits starting with 1. Empty input clears the
							// label without setting isChange or hiding the keyboard.
							Pattern p = Pattern.compile("1[0-9]{10}");
							if (editText.getText().toString().length() == 0) {
								tv_telNumContent.setText(editText.getText());
							} else if (!p.matcher(editText.getText())
									.matches()) {
								Toast.makeText(mActivity, "手机号输入有误！",
										Toast.LENGTH_SHORT).show();
							} else {
								tv_telNumContent.setText(editText.getText());
								isChange = true;
								hideInputMethod(editText.getWindowToken());
							}
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideInputMethod(editText.getWindowToken());
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * 编辑出生年月
	 */
	private Calendar c;

	@SuppressWarnings("deprecation")
	public void createDialog(String title) {
		// c is captured when the dialog opens, and each picked date is compared with it. A later
		// year, a later month in the same year, or a later day in the same month is rejected.
		if (alertDialog == null || !alertDialog.isShowing()) {
			c = Calendar.getInstance();
			DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
				
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					// DatePicker months are 0-based; this converts to 1-based, so January is
					// stored as 1. The label is written as year-month-day without zero padding.
					monthOfYear++;
					if (c.get(Calendar.YEAR) < year
							|| (c.get(Calendar.YEAR) == year && c
									.get(Calendar.MONTH) + 1 < monthOfYear)
							|| (c.get(Calendar.YEAR) == year
									&& c.get(Calendar.MONTH) + 1 == monthOfYear && c
									.get(Calendar.DAY_OF_MONTH) < dayOfMonth)) {
						Toast.makeText(mActivity, "日期超过今天，请重新输入！",
								Toast.LENGTH_SHORT).show();
					} else {
						tv_birthdayContent.setText(year + "-" + monthOfYear
								+ "-" + dayOfMonth);
						isChange = true;
					}
				}
			};
			
      // Defaults are used when the label is empty. When parsing fails partway, the fields assigned
      // before the failure keep their parsed values. Subtracting one turns the stored month back
      // into the picker's 0-based month.
      int initYear=1990;
      int initMonth=0;
      int initDay=1;
      String dateStr=tv_birthdayContent.getText().toString();
      if(dateStr.length()>0){
      	try{
      		String[] str=dateStr.split("-");
      		initYear=Integer.parseInt(str[0]);
      		initMonth=Integer.parseInt(str[1])-1;
      		initDay=Integer.parseInt(str[2]);
      	}catch(Exception e){
      		LogUtil.e(getClass().getName(), "",e);
      	}
      }
      
			DatePickerDialog dialog = new DatePickerDialog(PersonalInfoEditor.this,dateListener,
					initYear, initMonth, initDay);
			dialog.show();
		}
	}

	/**
	 * 编辑城市
	 */
	public void createCityDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PersonalInfoEditor.this);
			builder.setTitle(title);
			final EditText editText = new EditText(PersonalInfoEditor.this);
			editText.setText(tv_cityContent.getText());
			editText.setSelection(tv_cityContent.getText().toString().length());
			builder.setView(editText);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The limit is 20 by StringUtils.getStrLen, which the toast words as
							// 10 Chinese characters.
							if (StringUtils.getStrLen(editText.getText()
									.toString()) > 20) {
								Toast.makeText(mActivity, "城市输入不能超过10个汉字！",
										Toast.LENGTH_SHORT).show();
							} else {
								tv_cityContent.setText(editText.getText());
								isChange = true;
								hideInputMethod(editText.getWindowToken());
							}
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideInputMethod(editText.getWindowToken());
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * 编辑爱好
	 */
	public void createLoveDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PersonalInfoEditor.this);
			builder.setTitle(title);
			final EditText editText = new EditText(PersonalInfoEditor.this);
			editText.setText(tv_loveContent.getText());
			editText.setSelection(tv_loveContent.getText().toString().length());
			builder.setView(editText);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The limit is 200 by StringUtils.getStrLen, which the toast words as
							// 100 Chinese characters.
							if (StringUtils.getStrLen(editText.getText()
									.toString()) > 200) {
								Toast.makeText(mActivity, "爱好输入不能超过100个汉字！",
										Toast.LENGTH_SHORT).show();
							} else {
								tv_loveContent.setText(editText.getText());
								isChange = true;
								hideInputMethod(editText.getWindowToken());
							}
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideInputMethod(editText.getWindowToken());
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * 编辑邮箱
	 */
	public void onClickUpdateEmail(View view) {
		// A valid address is accepted, non-empty invalid text only toasts, and empty text clears
		// the email.
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PersonalInfoEditor.this);
			builder.setTitle("邮箱设置");
			final EditText editText = new EditText(PersonalInfoEditor.this);
			editText.setText(tv_setEmailContent.getText());
			editText.setSelection(tv_setEmailContent.getText().toString()
					.length());
			builder.setView(editText);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (StringUtils.isEmail(editText.getText()
									.toString())) {
								tv_setEmailContent.setText(editText.getText());
								isChange = true;
							} else if (editText.getText().toString().length() > 0) {
								Toast.makeText(mActivity, "输入邮箱格式不对",
										Toast.LENGTH_SHORT).show();
							} else {
								tv_setEmailContent.setText(editText.getText());
								isChange = true;
								hideInputMethod(editText.getWindowToken());
							}
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideInputMethod(editText.getWindowToken());
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * 修改密码，打开密码修改网页
	 * @param v
	 */
	public void onClickUpdatePsw(View v) {
		try{
			// The URL defaults to the server address plus "../web/". A non-empty web URL from the
			// application properties replaces that base. Display width and height are added as
			// query parameters.
			String url =LhbApplication.getInstance().getServer()+ "../web/" + "m/meditpassword.html?"
				+ "width="+LhbApplication.getInstance().getDisplayWidth()
				+"&height="+LhbApplication.getInstance().getDisplayHeight();
		
			if(LhbApplication.getInstance().getProperties()!=null&&LhbApplication.getInstance().getProperties().getWebUrl()!=null&&LhbApplication.getInstance().getProperties().getWebUrl().length()>0){
				url=LhbApplication.getInstance().getProperties().getWebUrl() + "m/meditpassword.html?"
						+ "width="+LhbApplication.getInstance().getDisplayWidth()
						+"&height="+LhbApplication.getInstance().getDisplayHeight();
			}
			
			Intent in=new Intent() ;
			in.setClass(this,PrivateWebviewActivity.class);
			in.putExtra("url",url);
			in.putExtra("title","密码修改");
			startActivity(in);
			
		
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "",e);
		}
	}

	/**
	 * 编辑生活照
	 */
	public void onClickEditLifePhoto(View v) {
		try {
			// A status of 0 is treated as offline, the same test the save button uses.
			short status = LhbApplication.getInstance().getNetworkStatus() ;

			if (status != 0) {
				Intent i = new Intent();
				i.putExtra("user", user);
				i.setClass(getApplicationContext(), PersonalAddPhoto.class);
				startActivityForResult(i,ADD_PHOTO);
			} else {
				Toast.makeText(getApplicationContext(), "没有网络，不支持编辑",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * 根据界面上的内容构造待保存的用户信息，出错时返回null
	 */
	private User parseUser() {
		// Builds a new User from the labels and the two source strings. The session id and image
		// come from the application's current user, and the album list from the loaded user. Any
		// exception, such as no current user, is logged and null is returned.
		User user = null;
		try {
			user = new User();

			user.setSessionId(LhbApplication.getInstance().getCurrentUser().getSessionId());
			user.setUserId(LhbApplication.getInstance().getUserId());
			user.setNickName(sourceNickName);
			user.setMobileNumber(tv_telNumContent.getText().toString());
			user.setBirthday(tv_birthdayContent.getText().toString());
			user.setCity(tv_cityContent.getText().toString());
			user.setSigning(sourceSigning);
			user.setInterest(tv_loveContent.getText().toString());
			user.setSex((byte) sex);
			user.setImage(LhbApplication.getInstance().getCurrentUser().getImage());
			user.setImages(this.user.getImages());
			user.setEmail(tv_setEmailContent.getText().toString()) ;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
			user=null ;
		}
		return user;
	}

	/**
	 * Runs after the server accepts the save. Copying the fields into the application's current
	 * user lets GetUserThread and other screens see the new values without a query. The session id
	 * and album list are not touched.
	 */
	private void setUserAfterSave(User user2save) {
		try {
			//获取数据
			User user = LhbApplication.getInstance().getCurrentUser() ;

			user.setNickName(user2save.getNickName());
			user.setMobileNumber(user2save.getMobileNumber());
			user.setBirthday(user2save.getBirthday());
			user.setCity(user2save.getCity());
			user.setSigning(user2save.getSigning());
			user.setInterest(user2save.getInterest());
			user.setSex(user2save.getSex());
			user.setImage(user2save.getImage());
			user.setEmail(user2save.getEmail());
			saveExceptionMsg = "保存成功！";
			mHandler.post(saveRunnable);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Posts the User to "auth.do?cmd=modifyUserInfo&". A JSON reply with a non-null exId counts as
	 * a server error: the progress dialog closes, exDesc is shown and the screen stays open. Any
	 * other reply counts as success. A parse error or HTTP failure reports "未知错误" through
	 * saveRunnable, which also leaves the screen.
	 */
	private void handleSavingMessage(Message msg) {
		try {
			final User user2save = (User) msg.obj;
			String url = "auth.do?cmd=modifyUserInfo&";

			RequestParams params = AsyncHttpRequest.makeParams(user2save);
			AsyncHttpRequest.post(url, params,new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String arg0) {
					try {
						JSONObject retObj=new JSONObject(arg0);
						if (!retObj.isNull("exId")){
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							String exDesc = retObj.getString("exDesc");
							Toast.makeText(mActivity, exDesc, Toast.LENGTH_SHORT).show();
						}else{
							//没有异常信息，表示保存成功
							setUserAfterSave(user2save);
						}
					} catch (Exception e) {
						saveExceptionMsg = "未知错误";
						mHandler.post(saveRunnable);
					}
					
				}
				@Override
				public void onFailure(Throwable arg0, String arg1) {
					super.onFailure(arg0, arg1);
					saveExceptionMsg = "未知错误";
					mHandler.post(saveRunnable);
				}
			});
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// doBack runs first, then the key event still goes to the base class.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			doBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * After a registration flow, all tracked screens are closed and the tab screen opens with tag
	 * "我的". In every case this screen then finishes.
	 */
	private void doBack() {
		try {
			if(isFromReg){
				ScreenManager.getScreenManager().finishAll();
				Intent intent = new Intent();
				intent.putExtra("tag", "我的");
				intent.setClass(mActivity, LhbTabActivity.class);
				startActivity(intent);
			}
			finish();
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Uses the edit text's window token, which every dialog button passes in.
	 */
	private void hideInputMethod(IBinder token) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(token, 0);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
	
	public void onClickInviter(View v){
		Intent intent = new Intent();
		intent.setClass(mActivity, InviterUserListActivity.class);
		startActivity(intent);
		// Passing 0 for both animations opens the inviter list with no transition.
		overridePendingTransition(0,0);
	}
	
	/**
	 * Hides the inviter row and its divider when the invite state changes.
	 */
	BroadcastReceiver bReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("refresh_invite_state")) {
				rl_inviter.setVisibility(View.GONE);
				ll_line.setVisibility(View.GONE);
			}
		}
	};
	
	public void onDestroy() {
		// mActivity is set only in the branch that registered bReceiver, so this skips
		// unregistering when onCreate failed early.
		if (mActivity != null) {
			unregisterReceiver(bReceiver);
		}
		super.onDestroy();
	}
}
