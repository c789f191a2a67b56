/*
 * Lets the user confirm the title, singer and rights type of a local audio file, then checks the
 * file with the server and either queues it for upload or reports the server's verdict. A send tap
 * locks the form and starts a worker thread. The worker hashes a 100000-byte slice of the file,
 * enforces the size limit, calls the upload API and turns the returned result code into a message
 * for mHandler. The handler runs on the UI thread and queues the upload, shows a tip and adds the
 * matched track to the radio, or unlocks the form. The fields tip and failException are written by
 * the worker and read by the UI-thread runnables.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MD5HashUtil;
import com.lanvaro.util.StringUtils;
import com.lanvaro.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

public class UploadInfoActivity extends BaseFragmentActivity{

	private Activity mActivity;

	private RelativeLayout rl_original, rl_cover, rl_other,rl_rigthExplain;

	private ImageView iv_original, iv_cover, iv_other;

	private TextView tv_cancel, tv_send;

	private EditText et_song, et_singer;

	private ProgressBar uploadProgress;

	private TextView uploadDesc;

	private String uploadMusicTitle;

	private String uploadMusicCreator;

	private PlayListItem uploadItem;

	/**
	 * Taken from the "djSec" extra and passed unchanged both to the server check and to the queued
	 * UploadRecord.
	 */
	private String dJSec;
	
	/**
	 * Message text written on the worker thread and read by the UI-thread runnables; it is reset
	 * to empty before each server result is mapped.
	 */
	private String tip = "";
	
	private String failException = "";
	
	/**
	 * Values of Message.what sent from doUploadJob to mHandler; a Message whose what is never set
	 * stays at 0 and so is handled as UPLOAD_FAIL.
	 */
	private static final int UPLOAD_FAIL = 0;
	
	private static final int ADD_TO_UPLOAD = 1;

	private static final int HAS_UPLOADED = 2;
	
	private static final int FILE_NOT_FOUND = -100;

	/**
	 * Codes compared with UploadRecord.getResult(): 1 to 3 mean a similar track already exists, 0
	 * means no match so the file must be sent, and negatives mean the server refused.
	 */
	public static final int ChkResultNotFound = 0;
	public static final int ChkResultMd5Match = 1;
	public static final int ChkResultTitleSingerMatch = 2;
	public static final int ChkResultBothMatch = 3;
	public static final int ChkResultSizeLimited = -1;
	public static final int ChkResultTimeLimited = -2;
	public static final int ChkResultNoQuota = -3;
	public static final int ChkResultAuthFail = -4;
	public static final int ChkResultFormat = -5;
	
	private UploadFirstThread uploadFirstThread;

	private int duraLimit;

	private int sizeLimit;

	private int limit;

	private int totalNum;
	
	/**
	 * Sent with the check and stored in the queued record; the three rows set 1, 2 or 100, and 1
	 * matches the row that initView shows as selected.
	 */
	private int rightsType = 1;
	
	/**
	 * Set only by the cancel button; once true, mHandler drops every result, so a worker that is
	 * still running cannot toast, queue or finish afterwards.
	 */
	private boolean isCancel = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.upload_info_activity);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		Intent in = getIntent();
		if (in != null && in.getExtras() != null) {
			// With no extras at all, sizeLimit stays 0, so any file larger than 0 bytes fails the
			// size check in doUploadJob.
			duraLimit = in.getIntExtra("duraLimit",0);
			// Defaults to 15728640 bytes, that is 15 MB, when the extra is missing.
			sizeLimit = in.getIntExtra("sizeLimit",15728640);
			limit = in.getIntExtra("limit", 0);
			totalNum = in.getIntExtra("totalNum", 0);
			dJSec = in.getStringExtra("djSec");
			if (in.hasExtra("playListItem")) {
				uploadItem = (PlayListItem) in.getSerializableExtra("playListItem");
			}
		}
		if (uploadItem != null) {
			uploadMusicTitle = uploadItem.getTitle();
			uploadMusicCreator = uploadItem.getCreator();
		}
		initView();
		viewAction();
	}

	private void initView() {
		et_song = (EditText) findViewById(R.id.et_song);
		if (uploadMusicTitle != null) {
			et_song.setText(uploadMusicTitle);
			// Puts the cursor at the trimmed length; trimming never lengthens the text, so the
			// index stays in range.
			et_song.setSelection(uploadMusicTitle.trim().length());
		}
		et_singer = (EditText) findViewById(R.id.et_singer);
		if (uploadMusicCreator != null) {
			et_singer.setText(uploadMusicCreator);
			et_singer.setSelection(uploadMusicCreator.trim().length());
		}

		rl_original = (RelativeLayout) findViewById(R.id.rl_original);
		rl_cover = (RelativeLayout) findViewById(R.id.rl_cover);
		rl_other = (RelativeLayout) findViewById(R.id.rl_other);
		iv_original = (ImageView) findViewById(R.id.iv_original);
		iv_cover = (ImageView) findViewById(R.id.iv_cover);
		iv_other = (ImageView) findViewById(R.id.iv_other);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		tv_send = (TextView) findViewById(R.id.tv_send);
		uploadDesc = (TextView)findViewById(R.id.uploadDesc);
		uploadProgress = (ProgressBar)findViewById(R.id.uploadProgress);
		// The original row starts selected, which matches the initial rightsType of 1.
		iv_original.setVisibility(View.VISIBLE);
		iv_cover.setVisibility(View.GONE);
		iv_other.setVisibility(View.GONE);
		rl_rigthExplain = (RelativeLayout)findViewById(R.id.rl_rigthExplain);
	}

	private void viewAction() {
		rl_original.setOnClickListener(typeClickListener);
		rl_cover.setOnClickListener(typeClickListener);
		rl_other.setOnClickListener(typeClickListener);
		tv_cancel.setOnClickListener(cancelClickListener);
		tv_send.setOnClickListener(uploadClickListener);
		rl_rigthExplain.setOnClickListener(rightClickListener);
	}
	
	@Override
	protected void onDestroy() {
		cancelUploadJob();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Drops the worker for every key press, not only for back, but leaves isCancel false, so a
		// result that is already queued is still handled.
		cancelUploadJob();
		return super.onKeyDown(keyCode, event);
	}
	
	private View.OnClickListener typeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Only the tick of the chosen row stays visible, so exactly one rights type is
				// shown as selected.
				switch (v.getId()) {
				case R.id.rl_original:
					rightsType = 1;
					iv_original.setVisibility(View.VISIBLE);
					iv_cover.setVisibility(View.GONE);
					iv_other.setVisibility(View.GONE);
					break;
				case R.id.rl_cover:
					rightsType = 2;
					iv_original.setVisibility(View.GONE);
					iv_cover.setVisibility(View.VISIBLE);
					iv_other.setVisibility(View.GONE);
					break;
				case R.id.rl_other:
					rightsType = 100;
					iv_original.setVisibility(View.GONE);
					iv_cover.setVisibility(View.GONE);
					iv_other.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			} catch (Exception exception) {
				LogUtil.d(getClass().getName(), "", exception);
			}
			
		}
	};
	
	private View.OnClickListener cancelClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			isCancel = true;
			cancelUploadJob();
			finish();
		}
	};
	
	private View.OnClickListener rightClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// By default the page is resolved relative to the API server; a non-empty web URL from
			// the properties replaces that base, and the screen size goes in the query.
			String url = LhbApplication.getInstance().getServer() + "../web/"+"m/explain.html?" + "width=" + LhbApplication.getInstance().getDisplayWidth() + "&height=" + LhbApplication.getInstance().getDisplayHeight();
			if(LhbApplication.getInstance().getProperties() != null && LhbApplication.getInstance().getProperties().getWebUrl() != null && LhbApplication.getInstance().getProperties().getWebUrl().length() > 0){
				url = LhbApplication.getInstance().getProperties().getWebUrl()+"m/explain.html?" + "width=" + LhbApplication.getInstance().getDisplayWidth() + "&height=" + LhbApplication.getInstance().getDisplayHeight();
			}
			Intent intent = new Intent();
			intent.setClass(mActivity, PrivateWebviewActivity.class);
			intent.putExtra("title", "免责声明");
			intent.putExtra("url", url);
			startActivity(intent);
		}
	};

	private View.OnClickListener uploadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Both names must have text after trimming, and each may be at most 40 as counted
				// by StringUtils.getStrLen.
				if(et_song.getText().toString().trim().length() == 0 || et_singer.getText().toString().trim().length() == 0){
					ToastUtil.showMessage(mActivity, "上传文件歌手和歌名不能为空");
					return;
				}
				if(StringUtils.getStrLen(et_song.getText().toString()) > 40){
					ToastUtil.showMessage(mActivity, "上传文件歌名太长了,最多输入英文40个或者中文20个");
					return;
				}
				if(StringUtils.getStrLen(et_singer.getText().toString()) > 40){
					ToastUtil.showMessage(mActivity, "上传文件歌名太长了,最多输入英文40个或者中文20个");
					return;
				}
				// The form is locked before the thread starts, so a second tap cannot start a
				// second worker; unlockControls undoes this on failure.
				tv_send.setClickable(false);
				rl_original.setClickable(false);
				rl_cover.setClickable(false);
				rl_other.setClickable(false);
				et_song.setEnabled(false);
				et_singer.setEnabled(false);
				uploadFirstThread = new UploadFirstThread();
				uploadFirstThread.start();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * 上传任务
	 */
	class UploadFirstThread extends Thread {
		@Override
		public void run() {
			try {
				System.out.println("======running========");
				doUploadJob();
				System.out.println("======finish=========");
			} catch (LhbException exception) {
				failException = exception.getDesc();
				mHandler.post(failedRunnable);
			} catch (IOException e) {
				failException = "你的网络不给力，请稍后再试！";
				mHandler.post(failedRunnable);
			} catch (Exception e) {
				failException = "上传失败";
				mHandler.post(failedRunnable);
			}
		}
	}

	private void doUploadJob() throws IOException, LhbException {
		// The trimmed edits are written into uploadItem first, so both the server check and the
		// queued record carry the names the user typed.
		uploadItem.setTitle(et_song.getText().toString().trim());
		uploadItem.setCreator(et_singer.getText().toString().trim());
		mHandler.post(uploadingRunnable);
		String[] fileContent = seekFileContent();
		if (fileContent == null) {
			Message msg = new Message();
			msg.what = FILE_NOT_FOUND;
			msg.obj = "获取文件校验码失败，文件可能不存在了或不可读取";
			mHandler.sendMessage(msg);
			return;
		} else {
			String md5 = "";
			int fileTotalSize = 0;
			if (fileContent != null) {
				// A file larger than Integer.MAX_VALUE bytes makes this parse throw, and run
				// reports it as the generic failure.
				fileTotalSize = Integer.valueOf(fileContent[0]);
				md5 = fileContent[1];
				if(fileTotalSize > sizeLimit){
					// Example: 15728640 / 1024 / 1024 = 15.0, which the pattern formats as
					// "15.00", so the tip reads 15.00M.
					double d = (double)sizeLimit / 1024 / 1024;
					tip = "您上传文件大小不能超出" + new DecimalFormat("######.00").format(d)+"M";
					// Only a toast is shown here and no message is sent to mHandler.
					mHandler.post(downUploadingRunnable);
					return;
				}
			}
			String fullPath = uploadItem.getLocalUrl();
			// Takes the text after the last dot, e.g. "/sdcard/a.mp3" gives "mp3"; with no dot,
			// lastIndexOf returns -1 and the whole path is used.
			String filePostfix = fullPath.substring(fullPath.lastIndexOf(".") + 1, fullPath.length());
			UploadRecord ur = LhbApplication.getInstance().getFileUpdateApi().uploadAduio(md5, filePostfix, LhbApplication.getInstance().getUserId(), rightsType, uploadItem, fileTotalSize, dJSec);
			int key = 0;
			tip = "";
			failException = "";
			Message msg =new Message();
			Bundle bundle = new Bundle();
			if (ur != null) {
				boolean isUpload = false;
				if (ur.getResult() == ChkResultBothMatch) {//标题和歌手都匹配
					key = ChkResultBothMatch;
					tip = "上传成功,已经有相同的歌曲了"; // 有相同歌曲
				} else if (ur.getResult() == ChkResultMd5Match) {//文件校验码匹配
					key = ChkResultMd5Match;
					PlayListItem item = ur.getPlayListItem();
					// For an MD5 match, the tip names the title if the titles are equal, otherwise
					// the singer if the singers are equal, otherwise it reports a generic
					// duplicate.
					if(uploadItem.getTitle().equals(item.getTitle())){
						tip = "上传成功,已经有相同歌名的歌曲了"; // 有相同歌曲
					} else if(uploadItem.getCreator().equals(item.getCreator())){
						tip = "上传成功,已经有相同歌手的歌曲了"; // 有相同歌曲
					} else {
						tip = "上传成功,已经有相同的歌曲了"; // 有相同歌曲
					}
					
				} else if (ur.getResult() == ChkResultTitleSingerMatch) {//标题和歌手匹配
					key = ChkResultTitleSingerMatch;
					tip = "上传成功,已经有相同歌名的歌曲了";// 有相同歌名歌曲
				} else if(ur.getResult() == ChkResultFormat){//不支持的格式
					key = ChkResultFormat;
					tip = "不支持此格式的文件上传";
				}else if(ur.getResult() == ChkResultAuthFail){
					key = ChkResultAuthFail;
					tip = "鉴权失败";
				}else if(ur.getResult() == ChkResultNoQuota){//用户文件数达上限
					key = ChkResultNoQuota;
					tip = "上传文件数已达该用户上限";
				}else if(ur.getResult() == ChkResultSizeLimited){
					key = ChkResultSizeLimited;
					tip = "上传文件的大小超过限制";
				}else if(ur.getResult() == ChkResultTimeLimited){//播长
					key = ChkResultTimeLimited;
					tip = "上传文件的播长时长超过限制";
				} else if(ur.getResult() == ChkResultNotFound){
					key = ChkResultNotFound;
					isUpload = true;
				}
				// Only result 0 fills in the record with everything needed to send the file later;
				// isDone 0 marks it as not yet uploaded.
				if(isUpload){
					if(key == ChkResultNotFound){//未找到匹配的文件，上传上去
						ur.setFilePostfix(filePostfix);
						ur.setdJSec(dJSec);
						ur.setTotalSize(fileTotalSize);
						ur.setRightsType(rightsType);
						ur.setPlayListItem(uploadItem);
						ur.setIsDone(0);
						msg.what = ADD_TO_UPLOAD;
					}
				}else {
					//如果找到相似歌曲，重新设置uploadItem的trackId、歌手、歌名
					PlayListItem item = ur.getPlayListItem();
					if(item  != null){
						uploadItem.setTrackId(item.getTrackId());
						uploadItem.setTitle(item.getTitle());
						uploadItem.setCreator(item.getCreator());
					}
				}
				// The three match codes go to HAS_UPLOADED and the negative codes go to
				// UPLOAD_FAIL, each carrying its tip in the bundle.
				if(key == ChkResultBothMatch || key == ChkResultMd5Match || key == ChkResultTitleSingerMatch){
					bundle.putString("tips", tip);
					msg.what = HAS_UPLOADED;
				}else if(key < 0){
					bundle.putString("tips", tip);
					msg.what = UPLOAD_FAIL;
				}
			} else {
				failException = "上传失败";
				msg.what = UPLOAD_FAIL;
				bundle.putString("tips", failException);
			}
			// The record is attached even for failures, and ADD_TO_UPLOAD reads it back from
			// msg.obj.
			msg.obj = ur;
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Posted at the start of the job so that the progress UI changes on the UI thread rather than
	 * on the worker.
	 */
	Runnable uploadingRunnable = new Runnable() {
		@Override
		public void run() {
			uploadProgress.setVisibility(View.VISIBLE);
			uploadDesc.setText("正在上传...");
		}
	};
	
	public Runnable add2RadioRunnable = new Runnable() {
		@Override
		public void run() {
			tv_send.setClickable(true);
			try {
				// Marks the item with source type 5 before handing it to the application's radio
				// list.
				uploadItem.setSourceType(5);
				LhbApplication.getInstance().addMusic2Radio(mActivity, uploadItem);
			} catch (Exception exception) {
				LogUtil.d(getClass().getName(), "", exception);
			}
		}
	};
	
	public Runnable failedRunnable = new Runnable() {
		@Override
		public void run() {
			// An empty failException skips the toast, but the form is unlocked in every case.
			if(failException.length() > 0){
				ToastUtil.showMessage(mActivity, "失败:"+failException);
			}
			unlockControls();
		}
	};

	private void unlockControls() {
		tv_send.setClickable(true);
		rl_original.setClickable(true);
		rl_cover.setClickable(true);
		rl_other.setClickable(true);
		et_song.setEnabled(true);
		et_singer.setEnabled(true);
		uploadProgress.setVisibility(View.GONE);
		uploadDesc.setText("");
	}

	public void upload(final UploadRecord ur) {
		try {
			// When the instant queue is missing or empty, the item is added with true and the
			// screen finishes; when other items are waiting, it is added with false and the screen
			// stays open until the handler finishes it.
			if(LhbApplication.getInstance().getUploadInterface().getInstantUploadQueue() == null || LhbApplication.getInstance().getUploadInterface().getInstantUploadQueue().size() == 0){
				if(LhbApplication.getInstance().getUploadInterface().addToInstantUploadQueue(uploadItem, ur,true)){
					ToastUtil.showMessage(mActivity, "<" + uploadItem.getTitle() + ">已加到上传队列");
					sendBroadcast(new Intent("upload_adio_progress"));
				}
				finish();
			} else {
				if(LhbApplication.getInstance().getUploadInterface().addToInstantUploadQueue(uploadItem, ur,false)){
					ToastUtil.showMessage(mActivity, "<" + uploadItem.getTitle() + ">已加到上传队列");
					sendBroadcast(new Intent("upload_adio_progress"));
				}
			}
		} catch (Exception exception) {
			LogUtil.d(getClass().getName(), "", exception);
		}
	}

	/**
	 * 读取文件第100000字节起的100000字节生成md5码（文件较小时从头读取）
	 * 
	 * @return String[] 文件总大小和md5码，读取失败时返回null
	 */
	public String[] seekFileContent() {
		// Hashes 100000 bytes starting at offset 100000, or from the start for smaller files; the
		// whole buffer is always hashed. For a 150000-byte file, read fills 50000 bytes and the
		// rest of the new buffer stays zero. For a 60000-byte file, bytes 0 to 59999 are read.
		// Element 0 is the total length as a decimal string.
		byte[] by;
		RandomAccessFile accessFile = null;
		File file;
		int seekSize = 100000;
		String[] mfileCode = null;
		String filePath = uploadItem.getLocalUrl();
		file = new File(filePath);
		// A missing or unreadable file returns null, and so does any exception while reading;
		// doUploadJob then sends FILE_NOT_FOUND.
		if (file.exists() && file.canRead()) {
			mfileCode = new String[2];
			try {
				long totalSize = 0;
				by = new byte[seekSize];
				accessFile = new RandomAccessFile(file, "r");
				totalSize = file.length();
				if(totalSize >= seekSize){
					accessFile.seek(seekSize);
				}
				accessFile.read(by, 0, seekSize);
				mfileCode[0] = totalSize+"";
				mfileCode[1] = MD5HashUtil.hashCode(by, true);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
				mfileCode = null;
			} finally {
				if (accessFile != null) {
					try {
						accessFile.close();
					} catch (IOException e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}
			}
		}
		return mfileCode;
	}
	
	private void cancelUploadJob(){
		try {
			if(uploadFirstThread != null){
				// Interrupts the worker and clears the reference; the worker's result can still
				// arrive later unless isCancel has been set.
				uploadFirstThread.interrupt();
				uploadFirstThread = null;
			}
		} catch (Exception exception) {
			LogUtil.d(getClass().getName(), "", exception);
		}
	}
	
	/**
	 * Created with the field initializers, so it is bound to the looper of the thread that builds
	 * the activity, and every case below touches views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if(!isCancel){
				switch (msg.what) {
				case ADD_TO_UPLOAD:
					try {
						UploadRecord ur = (UploadRecord) msg.obj;
						upload(ur);
						// upload may already have called finish when the queue was empty; this
						// call closes the screen in the other branch too.
						finish();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
					break;
				case UPLOAD_FAIL:
					try {
						Bundle bundle = msg.getData();
						if(bundle != null){
							tip = bundle.getString("tips");
						} else {
							tip = "上传失败";
						}
						// A tip of zero length shows no toast but still unlocks the form.
						if(tip.length() > 0){
							ToastUtil.showMessage(mActivity, tip);
						}
						unlockControls();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
					break;
				case HAS_UPLOADED:
					try {
						Bundle bundle = msg.getData();
						if(bundle != null){
							tip = bundle.getString("tips");
						} else {
							tip = "上传成功,已经有相同歌手的歌曲了";
						}
						if(tip.length() > 0){
							ToastUtil.showMessage(mActivity, tip);
						}
						// The fields and rights rows stay disabled and only send becomes clickable
						// again; the radio add is posted so that it runs after this message
						// finishes.
						tv_send.setClickable(true);
						uploadProgress.setVisibility(View.GONE);
						uploadDesc.setVisibility(View.GONE);
						mHandler.post(add2RadioRunnable);
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
					break;
				case FILE_NOT_FOUND:
					String tips;
					try {
						// The worker always puts a String here; the catch supplies a fallback text
						// if the cast fails.
						tips = (String)msg.obj;
					} catch (Exception exception) {
						LogUtil.d(getClass().getName(), "", exception);
						tips = "读取文件失败或者文件不存在了";
					}
					Toast.makeText(mActivity, tips, Toast.LENGTH_SHORT).show();
					finish();
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/** 文件过大 **/
	Runnable downUploadingRunnable = new Runnable() {
		@Override
		public void run() {
			// Shows the size-limit tip built in doUploadJob; an empty tip shows nothing.
			if(tip.length() > 0){
				ToastUtil.showMessage(mActivity, tip);
			}
		}
	};
}
