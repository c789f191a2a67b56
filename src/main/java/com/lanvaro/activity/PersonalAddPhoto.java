/*
 * Lets the user build a photo album of up to a limit of images in a grid. Photos are added by
 * picking or shooting and then cropping them, each is uploaded at once, and the ordered album is
 * saved to the server. The user comes from the launching intent or is fetched on a worker thread;
 * initLocalData then builds the add tile and the full placeholder and starts InitDataThread, which
 * fills list_current from a local cache file or a download. list_current is shared by the grid
 * adapter, the worker threads and the save, and it normally ends with one tile: defaultItem to add
 * a photo, or fullItem once the limit is reached. Worker threads hand results back through
 * mHandler, and onClickSave proceeds only after loading has finished and every photo is marked
 * uploaded.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.api.IFileUpdateApi;
import com.lanvaro.dialog.TakePhotoDialog;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.User;
import com.lanvaro.util.AsyncHttpRequest;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PersonalAddPhoto extends Activity {

	private GridView gridview;
	private int itemSize;
	private GridAdapter adapter;
	private ProgressBar loadDataProgressBar;
	/**
	 * Id sent with each upload; set from the application or from the passed user in onCreate.
	 */
	private int userId = 0;
	private Handler mHandler;
	private IFileUpdateApi updateApi;
	private User user;
	/**
	 * Photos in grid order, followed by one trailing tile; the same list object is handed to each
	 * GridAdapter, so removals in the adapter, the upload thread and the save all change what the
	 * grid shows.
	 */
	private ArrayList<ImageItem> list_current = new ArrayList<ImageItem>();
	/**
	 * Album images as the user object holds them; InitDataThread decodes these and copies them
	 * into list_current.
	 */
	private ArrayList<ImageItem> item_local = new ArrayList<ImageItem>();
	/**
	 * Set by any successful photo result, move, swap or delete; the back key asks for confirmation
	 * while it is true.
	 */
	private boolean changed = false;
	/**
	 * Most photos the album may hold; 8 unless the user carries a positive album limit.
	 */
	private int limit = 8;
	/**
	 * Tile shown after the photos to add a new one; it cannot be deleted or moved, and it is
	 * removed before saving.
	 */
	private ImageItem defaultItem;
	/**
	 * Tile that replaces defaultItem in the last slot once the list reaches limit + 1 entries.
	 */
	private ImageItem fullItem;
	/**
	 * Set only when the grid has been filled, and checked by onClickSave so a half-loaded album is
	 * not saved.
	 */
	private boolean isLoaded = false;
	/**
	 * Kept so a second tap on a delete button does not open another dialog over one already
	 * showing.
	 */
	private AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_add_photo);
		initView();
		Intent intent = getIntent();
		mHandler = new Handler();
		// Without an intent the user is fetched on a worker thread, since the user API call may
		// block on the network; the grid is built only after it returns, back on the main thread
		// through mHandler.
		if (intent == null) {
			userId = LhbApplication.getInstance().getUserId();
			loadDataProgressBar.setVisibility(View.VISIBLE);
			new Thread() {
				@Override
				public void run() {
					try {
						user = LhbApplication
								.getInstance()
								.getUserApi()
								.queryUserInfoById(
										LhbApplication.getInstance()
												.getUserId());
						// If the application holds a voice limit and the fetched user has none,
						// the application's value is copied onto the user.
						if (LhbApplication.getInstance().getVoiceLimit() != 0
								&& user.getVoiceLimit() == 0) {
							user.setVoiceLimit(LhbApplication.getInstance()
									.getVoiceLimit());
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								initLocalData();
							}
						});
					} catch (LhbException e) {
						// errorTip is set before errorQuit is posted, so the toast there shows the
						// reason; each failure ends the screen.
						errorTip = e.getDesc();
						mHandler.post(errorQuit);
					} catch (IOException e) {
						errorTip = "你的网络不给力，请稍后再试!";
						mHandler.post(errorQuit);
					} catch (Exception e) {
						errorTip = "获取图片数据失败，请稍候再试！";
						LogUtil.d(getClass().getName(), "", e);
						mHandler.post(errorQuit);
					}
				}
			}.start();
		} else {
			try {
				loadDataProgressBar.setVisibility(View.VISIBLE);
				// If the extra is missing or is not a User, the cast or the getUserId call throws
				// and the catch posts errorQuit, so the null check after initLocalData is only
				// reached with a user.
				user = (User) intent.getSerializableExtra("user");
				userId = user.getUserId();
				initLocalData();
				if(user == null){
					mHandler.post(errorQuit);
				}
			} catch (Exception e) {
				user = null;
				mHandler.post(errorQuit);
			}
		}
		// The activity is registered in ScreenManager's list here; onDestroy removes it again.
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			ScreenManager.getScreenManager().setCurrentActivity(this);
			ScreenManager.getActivities().add(this);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Every decoded bitmap in list_current is recycled when the screen goes away, along
			// with both tiles' bitmaps; the adapter is detached afterwards so the grid stops
			// drawing them.
			if (list_current != null && list_current.size() > 0) {
				for (int i = 0; i < list_current.size(); i++) {
					ImageItem item = list_current.get(i);
					if (item != null) {
						Bitmap bm = item.getImageObject();
						if (bm != null)
							bm.recycle();
					}
				}
			}
			if (defaultItem != null) {
				Bitmap bmp = defaultItem.getImageObject();
				if (bmp != null)
					bmp.recycle();
			}
			if (fullItem != null) {
				Bitmap bp = fullItem.getImageObject();
				if (bp != null)
					bp.recycle();
			}

			if (gridview != null) {
				gridview.setAdapter(null);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		super.onDestroy();
		try {
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void initView() {
		gridview = (GridView) findViewById(R.id.photosetgridview);
		// Each cell is square with a side of 30% of the display width; e.g. a 1080-pixel-wide
		// display gives 324 pixels.
		itemSize = (int) ((LhbApplication.getInstance().getDisplayWidth()) * 0.3);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridview
				.getLayoutParams();
		// Side margins are a fixed 10 raw pixels, not scaled by density.
		int margin = 10;
		params.leftMargin = margin;
		params.rightMargin = margin;

		gridview.setColumnWidth(itemSize);
		loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
	}

	private void initLocalData() {
		try {
			// A zero or negative album limit on the user keeps the default of 8.
			if (user != null && user.getUserAlbumLimitCount() > 0)
				limit = user.getUserAlbumLimitCount();
			viewAction();
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.add_photo);
			defaultItem = new ImageItem();
			defaultItem.setImageObject(bmp);
			defaultItem.setCanDelete(false);
			defaultItem.setCanLeft(false);

			// The full-album placeholder goes through the sampled decoder with 2, while the add
			// tile is decoded at full size.
			Bitmap temp = ImageUtil.decodeSampledBitmapFromResource(
					getResources(), R.drawable.photo_full, 2);
			fullItem = new ImageItem();
			fullItem.setImageObject(temp);
			fullItem.setCanDelete(false);
			fullItem.setCanLeft(false);
			// user must be non-null here; a null user throws, and the exception is only logged.
			item_local = user.getImages();
			// An album with no images shows just the add tile and counts as loaded at once, with
			// no thread started.
			if (item_local == null || item_local.size() <= 0) {
				loadDataProgressBar.setVisibility(View.GONE);
				list_current.add(defaultItem);
				adapter = new GridAdapter(this, list_current);
				gridview.setAdapter(adapter);
				isLoaded = true;
				return;
			}
			// A single image whose URL yields no image name is handled the same as an empty album.
			if (item_local.size() == 1) {
				if (ImageUtil.getImageName(item_local.get(0).getBigImageUrl()) == null) {
					loadDataProgressBar.setVisibility(View.GONE);
					list_current.add(defaultItem);
					adapter = new GridAdapter(this, list_current);
					gridview.setAdapter(adapter);
					isLoaded = true;
					return;
				}
			}
			// 加载图片数据
			new InitDataThread(item_local).start();
		} catch (OutOfMemoryError ex) {
			LogUtil.e("", "OutOfMemoryError", ex);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}

	}

	private void viewAction() {
		// Only a tap on the last cell, the add or full tile, does anything; any network status
		// other than 0 lets it through.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				short internetStatus = LhbApplication.getInstance().getNetworkStatus();
				if(internetStatus!=0){
					if (arg2 == (gridview.getAdapter().getCount() - 1)) {
						if(user!=null){
							// limit is re-read from the user on each tap; a zero album limit keeps
							// the current value.
							if(user.getUserAlbumLimitCount()!=0){
								limit = user.getUserAlbumLimitCount();
							}
						}
						// Example with limit 8: seven photos put the tile at position 7, and 7 < 8
						// opens the photo dialog; eight photos put it at position 8 and show the
						// limit message instead.
						if (arg2 < limit) {
							TakePhotoDialog dialog = new TakePhotoDialog(PersonalAddPhoto.this, R.style.takephotodialog);
							dialog.show();
						} else {
							ToastUtil.showMessage(PersonalAddPhoto.this,
									"图片只能上传" + limit + "张，不能再上传了");
						}
					}
				}else{
					ToastUtil.showMessage(PersonalAddPhoto.this,"木有网络，暂时上传不了图片");
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any successful result marks the screen changed, even a pick or shot whose crop is later
		// cancelled.
		if (resultCode == RESULT_OK) {
			changed = true;
			switch (requestCode) {
			// 从相册选取
			case 3021: {
				if (data != null) {
					ImageUtil.cropPhoto(this, data.getData(), 4, 4,
							400, 400);
				} else {
					return;
				}
				break;
			}
			// 拍照
			case 3023: {
				// A camera shot is cropped from the file ImageUtil.getImageUri points at, so no
				// data intent is needed.
				ImageUtil.cropPhoto(this, ImageUtil.getImageUri(this), 4, 4,
						400, 400);
				break;
			}
			// 裁剪完成
			case 3024: {
				// The crop result is read first; only then is the file at getImageUri deleted if
				// it exists.
				refreshGridViewForCropPhoto(data);
				Uri u = ImageUtil.getImageUri(this);
				if (u != null) {
					File f = new File(u.getPath());
					if (f.exists())
						f.delete();
				}
				break;
			}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void refreshGridViewForCropPhoto(Intent data) {
		Bitmap bp = null;
		try {
			// The crop output is looked for at PersonalPic/cropped.jpg under BASE_PATH; when
			// present it is renamed to a timestamped file, keeping it apart from the next crop
			// written to cropped.jpg, otherwise the bitmap is taken from the result intent's
			// "data" extra.
			String path = LhbConstant.BASE_PATH + "PersonalPic/";
			String name = "cropped.jpg";
			File f = new File(path + name);
			File newFile = null;
			String fileName = null;
			if (!f.exists()) {
				if (data != null) {
					Bundle b = data.getExtras();
					if (b != null)
						bp = b.getParcelable("data");
				}
			} else {
				fileName = "" + System.currentTimeMillis() + ".jpg";
				newFile = ImageUtil.getTempFile(fileName);
				f.renameTo(newFile);
				bp = ImageUtil.decodeSampledBitmapFromFile(
						newFile.getAbsolutePath(), 1);
			}
			if (bp != null) {
				// The grid shows a 200x200 copy, while the full decoded bitmap bp goes to the
				// upload thread.
				Bitmap resizeBmp = ImageUtil.resizeImage(bp, 200, 200);
				ImageItem item = new ImageItem();
				item.setImageObject(resizeBmp);
				item.setUploaded(false);
				item.setCanDelete(true);
				item.setCanLeft(true);
				String newPath = null;
				if (newFile != null)
					newPath = newFile.getAbsolutePath();
				if (bp != null) {
					// The trailing tile is taken off, the new photo appended, and defaultItem
					// appended after it, so the photo lands just before the tile; getView swaps in
					// fullItem if the limit is reached.
					list_current.remove(defaultItem);
					list_current.remove(fullItem);
					list_current.add(item);
					list_current.add(defaultItem);
					if (list_current.size() > 0) {
						// The first photo may be deleted but not moved left, since there is no
						// cell before it.
						list_current.get(0).setCanDelete(true);
						list_current.get(0).setCanLeft(false);
					}
					// The grid is rebuilt only while the list holds at most limit photos plus the
					// tile; e.g. limit 8 with 8 photos and the tile gives 9 <= 9. The upload
					// starts either way.
					if (list_current.size() <= (limit + 1)) {
						adapter = new GridAdapter(this, list_current);
						gridview.setAdapter(adapter);
					}
				}
				// The upload runs off the main thread; fileName and newPath are null when the
				// bitmap came from the intent extra, and the thread then falls back to
				// cropped.jpg.
				SaveAndUploadPhotoThread thread = new SaveAndUploadPhotoThread(
						item, bp, fileName, newPath);
				thread.start();
			} else {
				ToastUtil.showMessage(this, "图片裁剪失败，请重新再试！");
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		} catch (OutOfMemoryError e) {
			LogUtil.d(this.getClass().getName(), "", e);
			// On running out of memory the full-size bitmap is recycled if it was decoded.
			if (bp != null && !bp.isRecycled())
				bp.recycle();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back asks for confirmation only while changed is true; confirming clears it and closes
		// without saving.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (changed) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("操作提示")
						.setMessage("您修改的内容尚未保存，是否确认退出？");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								changed = false;
								PersonalAddPhoto.this.finish();
								PersonalAddPhoto.this.overridePendingTransition(
										0, 0);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			} else {
				this.finish();
				this.overridePendingTransition(0, 0);
			}

		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Blocks a second save while one request is outstanding; cleared in the response handler's
	 * finally, in the -110 retry thread and in failRunnable.
	 */
	boolean isSaving = false;

	public void onClickSave(View view) {
		try {
			// Nothing happens until the user exists and the grid has finished loading.
			if (user == null || list_current == null || !isLoaded) {
				return;
			}
			boolean canSave = true;
			if (list_current.contains(defaultItem)) {
				list_current.remove(defaultItem);
			}
			// The full album's placeholder is no photo either, so it is not saved.
			if (list_current.contains(fullItem)) {
				list_current.remove(fullItem);
			}
			// The add tile and the fullItem placeholder have just been removed; every photo left
			// must be uploaded.
			for (int i = 0; i < list_current.size(); i++) {
				ImageItem item = list_current.get(i);
				// A photo still uploading, with no server URL yet, stops the save with a toast.
				if (!item.isUploaded()) {
					canSave = false;
					break;
				}
			}
			if (!canSave) {
				Toast.makeText(PersonalAddPhoto.this, "图片还未上传完毕，无法保存",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (isSaving) {
				ToastUtil.showMessage(PersonalAddPhoto.this, "正在保存...",
						Toast.LENGTH_SHORT);
				return;
			}
			// Each item's bitmap reference is cleared before the list is stored on the user and
			// turned into request parameters by makeUserAlbumParams.
			for (int j = 0; j < list_current.size(); j++) {
				ImageItem item = list_current.get(j);
				item.setImageObject(null);
			}
			isSaving = true;
			// 更新用户配相数据
			if (user != null) {
				user.setImages(list_current);
			}
			String url = "auth.do?cmd=UserAlbumMgr";
			RequestParams params = AsyncHttpRequest.makeUserAlbumParams(user);
			AsyncHttpRequest.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String result) {
					try {
						JSONObject retObj = new JSONObject(result);

						// A present exId marks a rejection by the server; -110 starts a fresh user
						// fetch off the main thread to pick up the server's old album size, and
						// any other code shows exDesc.
						if (!retObj.isNull("exId")) {
							int exId = Integer.valueOf(retObj.getString("exId"));
							if (exId == -110) {
								new Thread() {
									public void run() {
										try {
											User tempUser = LhbApplication
													.getInstance()
													.getUserApi()
													.queryUserInfoById(
															LhbApplication
																	.getInstance()
																	.getUserId());
											// Only oldAlbumSize is copied from the fresh user; the
											// tip is shown whatever the sizes were.
											if (tempUser.getOldAlbumSize() != user
													.getOldAlbumSize()) {
												user.setOldAlbumSize(tempUser
														.getOldAlbumSize());
											}
											showTips("发送不成功，请稍后再试");
										} catch (LhbException e) {
											showTips(e.getDesc());
										} catch (IOException e) {
											showTips("你的网络不给力，请稍后再试!");
										} catch (Exception e) {
											LogUtil.d(this.getClass().getName(),
													"", e);
										} finally {
											isSaving = false;
										}
									};
								}.start();
							} else {
								String exDesc = retObj.getString("exDesc");
								Toast.makeText(PersonalAddPhoto.this, exDesc,
										Toast.LENGTH_SHORT).show();
							}
							// The save took the photos' bitmaps and the add tile, so a rejected
							// save leaves the screen as a failed one does.
							finish();
							overridePendingTransition(0, 0);
							return;
						}
						// On success the server's album count and the saved list are stored on the
						// application's current user, and refresh_user_image is broadcast before
						// successRunnable closes this screen.
						if (!retObj.isNull("UserAlbumListSize")) {
							LhbApplication
									.getInstance()
									.getCurrentUser()
									.setOldAlbumSize(
											retObj.getInt("UserAlbumListSize"));
						}
						LhbApplication.getInstance().getCurrentUser()
								.setImages(list_current);
						sendBroadcast(new Intent("refresh_user_image"));
						mHandler.post(successRunnable);
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(), "", e);
						mHandler.post(failRunnable);
					} finally {
						isSaving = false;
					}
				}

				@Override
				public void onFailure(Throwable tr, String msg) {
					super.onFailure(tr, msg);
					// A failed request ends the screen through failRunnable, which also clears
					// isSaving.
					mHandler.post(failRunnable);
				}
			});
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}

	}

	private void showTips(final String tip) {
		// Null or empty tips are dropped; others are posted to the main thread, so worker threads
		// can call this.
		if (tip != null && tip.length() > 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), tip,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Grid adapter over a list it shares with the activity; deletes and moves change that list
	 * directly, and getView puts fullItem in the last slot when the list reaches limit + 1
	 * entries.
	 */
	class GridAdapter extends BaseAdapter {

		private List<ImageItem> list;
		/**
		 * One flag per item present when the adapter was built, set true on delete; the count of
		 * unset flags decides whether the add tile comes back.
		 */
		private List<Boolean> status;
		private LayoutInflater _inflater;
		private GridItem item;

		public GridAdapter(Context c, List<ImageItem> list) {
			_inflater = LayoutInflater.from(c);
			this.list = list;
			status = new ArrayList<Boolean>(list.size());
			for (int i = 0; i < list.size(); i++) {
				// 每一项对应一个boolean值，表示是否被删除
				status.add(false);
			}
		}

		public List<Boolean> getCheckBoxesStatus() {
			return status;
		}

		public void setList(List<ImageItem> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Swaps two positions after ordering them so the smaller index is the start, then marks
		 * the screen changed and redraws.
		 */
		public void exchange(int startPosition, int endPosition) {
			if (startPosition > endPosition) {
				int tp = startPosition;
				startPosition = endPosition;
				endPosition = tp;
			}

			Object endObject = getItem(endPosition);
			Object startObject = getItem(startPosition);
			list.set(startPosition, (ImageItem) endObject);
			list.set(endPosition, (ImageItem) startObject);
			changed = true;
			notifyDataSetChanged();
		}

		/**
		 * View holder stored as the cell's tag, so recycled cells skip the findViewById lookups.
		 */
		public class GridItem {
			public FrameLayout fl_layout;
			public ImageView grid_img;
			public ImageButton img_delete;
			public ImageButton img_left;
			public ProgressBar pbUpload;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int pos = position;
			// Positions past the end are clamped to the last item, because deletes and the upload
			// thread can shrink the shared list between layout and drawing.
			if (position >= list.size()) {
				pos = (list.size() - 1);
			}
			final int location = pos;
			ImageItem iItem = list.get(location);
			Bitmap bmp = iItem.getImageObject();
			if (convertView == null) {
				convertView = _inflater.inflate(
						R.layout.editchannel_selectedimages_item, null);
				item = new GridItem();
				item.fl_layout = (FrameLayout) convertView
						.findViewById(R.id.fl_viewgrid);
				item.grid_img = (ImageView) convertView
						.findViewById(R.id.iv_selectedimage);
				item.img_delete = (ImageButton) convertView
						.findViewById(R.id.ib_deleteimage);
				item.img_left = (ImageButton) convertView
						.findViewById(R.id.ib_moveimage);
				item.pbUpload = (ProgressBar) convertView
						.findViewById(R.id.pbUpload);
				item.fl_layout
						.setLayoutParams(new AbsListView.LayoutParams(itemSize,
								itemSize));
				convertView.setTag(item);
			} else {
				item = (GridItem) convertView.getTag();
			}
			// Cells for photos not yet marked uploaded show a progress bar.
			if (!list.get(location).isUploaded()) {
				item.pbUpload.setVisibility(View.VISIBLE);
			} else {
				item.pbUpload.setVisibility(View.GONE);
			}
			if (bmp != null) {
				// When AdjustImage gives no bitmap, the item is removed from the shared list and
				// the grid redrawn instead of showing an empty cell.
				bmp = ImageUtil.AdjustImage(bmp, 200, 200);
				WeakReference<Bitmap> reference = new WeakReference<Bitmap>(bmp);
				if (reference == null || reference.get() == null) {
					list.remove(location);
					notifyDataSetChanged();
					return convertView;
				}
				item.grid_img.setImageBitmap(reference.get());
				if (iItem.isCanDelete()) {
					item.img_delete.setVisibility(View.VISIBLE);
				} else {
					item.img_delete.setVisibility(View.GONE);
				}
				if (iItem.isCanLeft()) {
					item.img_left.setVisibility(View.VISIBLE);
				} else {
					item.img_left.setVisibility(View.GONE);
				}
				int size = this.getCount();
				// Example with limit 8: eight photos plus the tile make 9 entries, 9 >= 9, so the
				// tile is replaced by fullItem and a tap on it shows the limit message.
				if (size >= (limit + 1)) {
					list.set(list.size() - 1, fullItem);
				}
				// The delete button's view id is set to the cell's position, and the delete
				// handler uses that id to index status.
				item.img_delete.setId(location);
				item.img_delete.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						short internetStatus = LhbApplication.getInstance()
								.getNetworkStatus();
						// Delete and move act only on network status 1 or 2; other statuses ignore
						// the tap without a message.
						if (internetStatus == 1 || internetStatus == 2) {
							if (alertDialog == null
									|| !alertDialog.isShowing()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										PersonalAddPhoto.this);
								builder.setTitle("提示");
								builder.setMessage("确认删除这张图片吗？");
								builder.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												try {
													// After the photo is removed, the unset status flags
													// are counted, and if the count is within limit + 1
													// the last slot is set back to defaultItem, turning
													// a full placeholder into the add tile again.
													list.remove(location);
													status.set(v.getId(), true);
													int count = 0;
													for (boolean tmpStatus : status) {
														if (tmpStatus == false) {
															count++;
														}
													}
													if (count <= (limit + 1)) {
														list.set(
																list.size() - 1,
																defaultItem);
													}
													// With more than one entry left, the new first item
													// loses its move-left button but stays deletable.
													if (list.size() > 1) {
														list.get(0)
																.setCanDelete(
																		true);
														list.get(0).setCanLeft(
																false);
													}
													changed = true;
													notifyDataSetChanged();
												} catch (Exception e) {
													LogUtil.d(getClass()
															.getName(), "", e);
												}
											}
										});
								builder.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
								alertDialog = builder.create();
								alertDialog.show();
							}
						}
					}
				});
				item.img_left.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						short internetStatus = LhbApplication.getInstance()
								.getNetworkStatus();
						if (internetStatus == 1 || internetStatus == 2) {
							// Move-left swaps this photo with the one before it; the photo pushed
							// back gets both buttons, and index 0 is then reset to deletable but
							// not movable, so whichever photo is now first shows no move-left
							// button.
							int pre_location = location - 1;
							if (pre_location >= 0) {
								changed = true;
								Object preObject = getItem(pre_location);
								Object currentObject = getItem(location);
								((ImageItem) preObject).setCanDelete(true);
								((ImageItem) preObject).setCanLeft(true);
								list.set(pre_location, (ImageItem) currentObject);
								list.set(location, (ImageItem) preObject);
								list.get(0).setCanDelete(true);
								list.get(0).setCanLeft(false);
								notifyDataSetChanged();
							}
						}
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Posted by InitDataThread once all images are loaded and by each successful upload; it
	 * rebuilds the adapter over list_current and marks loading done, which lets the save proceed.
	 */
	Runnable refreshGridViewRunnable = new Runnable() {

		@Override
		public void run() {
			loadDataProgressBar.setVisibility(View.GONE);
			adapter = new GridAdapter(PersonalAddPhoto.this, list_current);
			gridview.setAdapter(adapter);
			isLoaded = true;
		}

	};

	/**
	 * Runs after a failed upload has removed the photo: with fewer than limit + 1 entries the last
	 * slot becomes defaultItem, rebuilt from add_photo when it is missing or has no bitmap, and
	 * the grid is rebuilt.
	 */
	Runnable refreshGridViewAfterUploadFail = new Runnable() {

		@Override
		public void run() {
			try {
				if (list_current.size() < (limit + 1)) {
					if (defaultItem == null
							|| defaultItem.getImageObject() == null) {
						Bitmap bmp = BitmapFactory.decodeResource(
								getResources(), R.drawable.add_photo);
						defaultItem = new ImageItem();
						defaultItem.setImageObject(bmp);
					}
					list_current.set(list_current.size() - 1, defaultItem);
				}
				adapter = new GridAdapter(PersonalAddPhoto.this, list_current);
				gridview.setAdapter(adapter);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}

	};

	/**
	 * Saves the cropped bitmap to a local file if needed, uploads it, and on success fills the
	 * grid item with the server's URLs and state.
	 */
	class SaveAndUploadPhotoThread extends Thread {

		private ImageItem item;
		private Bitmap image;
		private String file_name;
		private String new_path;

		public SaveAndUploadPhotoThread(ImageItem item, Bitmap bmp,
				String fileName, String newPath) {
			this.item = item;
			image = bmp;
			file_name = fileName;
			new_path = newPath;
		}

		@Override
		public void run() {
			if (item != null) {
				String path = LhbConstant.BASE_PATH + "PersonalPic/";
				String fileName = "cropped.jpg";
				if (file_name != null)
					fileName = file_name;
				try {
					updateApi = LhbApplication.getInstance()
							.getFileUpdateApi();
					String localPath = "";
					// The renamed timestamped file is used when the photo came from the crop file;
					// otherwise the bitmap is written to PersonalPic under cropped.jpg.
					if (new_path != null) {
						localPath = new_path;
					} else {
						localPath = path + fileName;
					}
					File file = new File(localPath);
					if (!file.exists())
						ImageUtil.savePic(path, fileName, image);
					else {
						long fileSize = file.length();
						// Files over 100 KB are rewritten from the bitmap at a quality scaled by
						// the size ratio; e.g. a 204800-byte file gives floor(102400 / 204800 *
						// 100) = 50.
						if (fileSize > (1024 * 100)) {
							int quality = (int) Math.floor(((double) (1024 * 100) / (double) fileSize) * 100);
							file.delete();
							ImageUtil.savePic(path, fileName, image, quality);
						}
					}

					try {
						// Blocking upload call with the user id, the local path and the argument
						// 5.
						ImageItem _item = updateApi.uploadPicture(userId,
								localPath, 5);
						// An empty big-image URL counts as a failed upload and takes the same path
						// as an exception.
						if (_item != null
								&& !"".equals(_item.getBigImageUrl())) {
							item.setBigImageUrl(_item.getBigImageUrl());
							item.setSmallImageUrl(_item.getSmallImageUrl());
							item.setImageState(_item.getImageState());
							item.setUploaded(true);
							// On success the local file is renamed to the server image name plus
							// TEMP_IMAGE_SUFFIX in PersonalPic, the name InitDataThread looks for,
							// so the next load finds it there instead of downloading.
							String imageName = ImageUtil.getImageName(_item
									.getBigImageUrl());
							imageName = imageName
									+ LhbConstant.TEMP_IMAGE_SUFFIX;
							if (imageName != null) {
								File file1 = new File(localPath);
								if (file1 != null && file1.exists()
										&& file1.canWrite()) {
									File newFile = new File(path, imageName);
									file1.renameTo(newFile);
								}
							}
							mHandler.post(refreshGridViewRunnable);
						} else {
							// Each failure removes the photo from list_current and posts the grid
							// refresh before the toast, so the message appears over the updated
							// grid.
							list_current.remove(item);
							mHandler.post(refreshGridViewAfterUploadFail);
							mHandler.post(uploadFailed);
						}
					} catch (LhbException e) {
						// msgException carries the reason to uploadFailed; the outer catch below
						// leaves it unchanged.
						msgException = e.getDesc();
						list_current.remove(item);
						mHandler.post(refreshGridViewAfterUploadFail);
						mHandler.post(uploadFailed);
					} catch (IOException e) {
						msgException = "你的网络不给力，请稍后再试!";
						list_current.remove(item);
						mHandler.post(refreshGridViewAfterUploadFail);
						mHandler.post(uploadFailed);
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(), "", e);
						msgException = "未知错误";
						list_current.remove(item);
						mHandler.post(refreshGridViewAfterUploadFail);
						mHandler.post(uploadFailed);
					}
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
					list_current.remove(item);
					mHandler.post(refreshGridViewAfterUploadFail);
					mHandler.post(uploadFailed);
				}
			}

		}

	}

	Runnable uploadFailed = new Runnable() {

		@Override
		public void run() {
			// Nothing is shown when no message has been set.
			if (msgException.length() > 0)
				Toast.makeText(PersonalAddPhoto.this, "失败:" + msgException,
						Toast.LENGTH_SHORT).show();
		}

	};

	Runnable noNetworkUploadFailed = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(PersonalAddPhoto.this, "没有网络，上传图片失败！",
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Reason shown by errorQuit; written by the loading thread before errorQuit is posted.
	 */
	private String errorTip = "";

	/**
	 * Ends the screen after an optional failure toast; posted when the user cannot be loaded.
	 */
	Runnable errorQuit = new Runnable() {

		@Override
		public void run() {
			if (errorTip.length() > 0)
				Toast.makeText(PersonalAddPhoto.this, "失败:" + errorTip,
						Toast.LENGTH_SHORT).show();
			PersonalAddPhoto.this.finish();
			PersonalAddPhoto.this.overridePendingTransition(0,0);
		}

	};

	/**
	 * Fills list_current from the user's album off the main thread, then appends the add tile and
	 * posts refreshGridViewRunnable.
	 */
	class InitDataThread extends Thread {

		private ArrayList<ImageItem> items;

		public InitDataThread(ArrayList<ImageItem> item) {
			items = item;
		}

		@Override
		public void run() {
			try {
				for (int i = 0; i < items.size(); i++) {
					Bitmap bmp = null;
					try {
						String imageName = ImageUtil.getImageName(items.get(i)
								.getBigImageUrl());
						// 没有图片名的项直接跳过
						if (imageName == null || imageName.length() <= 0) {
							continue;
						}
						String path = LhbConstant.BASE_PATH
								+ "PersonalPic/";
						String fileName = imageName
								+ LhbConstant.TEMP_IMAGE_SUFFIX;
						// Each image is cached as PersonalPic/ plus its image name plus
						// TEMP_IMAGE_SUFFIX; a cached file that fails to decode is deleted and
						// downloaded again.
						String URLValue = path + fileName;
						File file = new File(URLValue);
						bmp = null;
						if (file.exists()) {
							bmp = FileUtil.getLocalAlbumImg(URLValue,
									2);
							if (bmp == null) {
								file.delete();
							}
						}
						if (bmp == null) {
							// downloadFile writes into the cache path, which is then decoded with
							// the same factor of 2 as a cached copy.
							boolean result = HttpRequest.downloadFile(
									path, fileName,
									items.get(i).getBigImageUrl());
							if (result) {
								bmp = FileUtil
										.getLocalAlbumImg(path
												+ fileName, 2);
							} else {
								// 下载失败，删除残留文件
								try {
									File f = new File(URLValue);
									if (f.exists())
										file.delete();
								} catch (Exception e) {
									LogUtil.e(this.getClass().getName(), "", e);
								}
							}
						}
						// The album's photos are on the server already, so a save may keep them.
						items.get(i).setUploaded(true);
						// The first photo can be deleted but not moved left; each later photo can
						// do both.
						if (i == 0) {
							items.get(i).setCanDelete(true);
							items.get(i).setCanLeft(false);
						} else {
							items.get(i).setCanDelete(true);
							items.get(i).setCanLeft(true);
						}
						if (bmp != null) {
							WeakReference<Bitmap> reference = new WeakReference<Bitmap>(
									bmp);
							if (reference == null || reference.get() == null) {
								continue;
							}
							items.get(i).setImageObject(reference.get());
							list_current.add(items.get(i));
						} else {
							// When no bitmap could be had, the item stays in the album with the
							// default avatar image, and a toast gives its zero-based index, so the
							// first image is reported as 0.
							final int j = i;
							bmp = ImageUtil.decodeSampledBitmapFromResource(
									getResources(),
									R.drawable.default_avatar_sml, 1);
							items.get(i).setImageObject(bmp);
							list_current.add(items.get(i));
							mHandler.post(new Runnable() {
								public void run() {
									ToastUtil.showMessage(PersonalAddPhoto.this,
											"获取第" + j + "张图片失败");
								}
							});
						}
					} catch (OutOfMemoryError e) {
						// An image that runs out of memory is logged and left out of list_current.
						LogUtil.d(this.getClass().getName(), "", e);
					} catch (Exception e) {
						// Any other failure keeps the item with the default avatar, as in the
						// branch above.
						final int k = i;
						bmp = ImageUtil.decodeSampledBitmapFromResource(
								getResources(), R.drawable.default_avatar_sml,
								1);
						items.get(i).setImageObject(bmp);
						list_current.add(items.get(i));
						mHandler.post(new Runnable() {
							public void run() {
								ToastUtil.showMessage(PersonalAddPhoto.this,
										"获取第" + k + "张图片失败");
							}
						});
						LogUtil.d(this.getClass().getName(), "", e);
					}
				}
				// The add tile goes last so the grid ends with it; getView may then swap it for
				// fullItem.
				list_current.add(defaultItem);
				mHandler.post(refreshGridViewRunnable);
			} catch (OutOfMemoryError e) {
				// An out-of-memory error here only triggers garbage collection;
				// refreshGridViewRunnable is not posted.
				LogUtil.d(this.getClass().getName(), "", e);
				System.gc();
				Runtime.getRuntime().gc();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	}

	/**
	 * Posted on a failed or unparseable save response; it clears isSaving and closes the screen
	 * with a toast.
	 */
	public Runnable failRunnable = new Runnable() {
		public void run() {
			isSaving = false;
			Toast.makeText(getApplicationContext(), "更新资料失败，请稍后再试",
					Toast.LENGTH_SHORT).show();
			finish();
			overridePendingTransition(0, 0);
		}
	};

	/**
	 * Returns RESULT_OK with an intent naming PersonalInfoEditor and closes the screen.
	 */
	public Runnable successRunnable = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "更新图片成功了",
					Toast.LENGTH_SHORT).show();
			Intent i = new Intent();
			i.setClass(PersonalAddPhoto.this, PersonalInfoEditor.class);
			setResult(RESULT_OK, i);
			finish();
			overridePendingTransition(0, 0);
		};
	};

	/**
	 * Reason shown by uploadFailed, set by SaveAndUploadPhotoThread before it posts that runnable.
	 */
	private String msgException = "";

}
