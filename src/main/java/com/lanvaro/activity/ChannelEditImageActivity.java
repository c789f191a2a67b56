/*
 * Lets the user edit the image list of the radio info that the application holds for editing.
 * Existing images appear in a grid, and a background thread fetches their bitmaps. New images come
 * from the camera or the album through a crop step, and each one is uploaded on its own thread.
 * The grid adapter reads selectedGridData. The loader thread, the upload threads (through handler
 * posts) and the button handlers all change that list, and each change is followed by setGridData
 * and a refresh. Saving writes the list back to the radio info, finishes the screen and broadcasts
 * a refresh.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ChannelEditImageActivity extends BaseFragmentActivity {
	/** 添加图片的选项 */
	private static String[] addImageDialogItems = new String[] { "拍照", "从相册选择" };

	/** 拍照的照片存储位置 */
	private final static String TEMP_PATH = LhbConstant.BASE_PATH + "PersonalPic/";

	/**
	 * The one dialog reference shared by the save, delete and add-image prompts. Each prompt
	 * checks isShowing before opening, so these prompts do not stack on top of each other.
	 */
	private AlertDialog alertDialog;

	private TextView tv_midTitle;
	private TextView tv_save;
	private ProgressBar loadDataProgressBar;
	private GridView gv_selectedimages;
	private SelectedGridAdapter selectedGridAdapter;
	/**
	 * Backing list of the grid, in display order. Its order is the order written back to the radio
	 * info on save.
	 */
	private ArrayList<ImageItem> selectedGridData;
	private Activity mActivity;
	private ImageView homeView;

	/**
	 * Sent with each upload as the owner of the picture.
	 */
	private int userId = 0;
	private RadioInfo radio;
	/**
	 * Side length of every grid cell: 30% of the display width. For example, a 1080-pixel-wide
	 * display gives 324.
	 */
	private int itemWidth;
	/**
	 * Created during activity construction, so its posts run on the UI thread. Background threads
	 * use it for every view change.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Set by every edit (delete, move, starting an add). It decides whether the back key asks
	 * about saving and whether the radio info is marked edited.
	 */
	private boolean isChanged = false;

	/**
	 * Maximum number of images. It defaults to 8 and is replaced by the radio's own limit when
	 * that limit is nonzero.
	 */
	private int limit = 8;
	/**
	 * Written by an upload thread before it posts uploadFailed, and read there on the UI thread.
	 * It stays empty unless an upload threw LhbException or IOException.
	 */
	private String msgException = "";

	/**
	 * 刷新grid view
	 */
	Runnable refreshGridViewRunnable = new Runnable() {
		public void run() {
			// Setting the adapter again, not only notifying it, makes the grid rebuild every cell
			// from the current list.
			selectedGridAdapter.setGridData(selectedGridData);
			gv_selectedimages.setAdapter(selectedGridAdapter);
		}
	};
	/**
	 * 网络请求失败
	 */
	Runnable uploadFailed = new Runnable() {
		public void run() {
			// No toast is shown while no error text has been recorded. The null-result upload
			// branch does not set one.
			if (msgException.length() > 0) {
				Toast.makeText(ChannelEditImageActivity.this,
						"失败:" + msgException, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.new_editchannel_image);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("频道图");
		tv_save = (TextView) findViewById(R.id.tv_rightOperation);
		tv_save.setText("保存");
		tv_save.setVisibility(View.VISIBLE);
		tv_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEditContent();
			}
		});
		homeView = (ImageView) findViewById(R.id.iv_back);
		homeView.setOnClickListener(homeClick);
		userId = LhbApplication.getInstance().getUserId();
		gv_selectedimages = (GridView) findViewById(R.id.gv_selectedimages);
		selectedGridAdapter = new SelectedGridAdapter(mActivity);
		selectedGridData = new ArrayList<ImageItem>();
		// The same width is used for the column width and for each cell's layout params, so cells
		// stay square.
		itemWidth = (int) (LhbApplication.getInstance().getDisplayWidth() * 0.3);
		radio = LhbApplication.getInstance().getTempRadioInfo();
		if (radio != null && radio.getRadioImageLimit() != 0) {
			limit = radio.getRadioImageLimit();
		}
		// The images are taken from the radio info only for display. The list is rebuilt from them
		// and written back only on save.
		ArrayList<ImageItem> images = radio != null ? radio.getImages() : null;
		if (images != null && images.size() > 0) {
			// The spinner is shown only when there is something to load. The loader thread hides
			// it after its loop ends.
			loadDataProgressBar.setVisibility(View.VISIBLE);
			for (final ImageItem image : images) {
				selectedGridData.add(image);
			}
		} else {
			loadDataProgressBar.setVisibility(View.GONE);
		}
		selectedGridAdapter.setGridData(selectedGridData);
		gv_selectedimages.setAdapter(selectedGridAdapter);
		gv_selectedimages.setColumnWidth(itemWidth);
		new Thread() {
			public void run() {
				try {
					if (selectedGridData == null || selectedGridData.size() <= 0) {
						return;
					}
					File file_path = new File(TEMP_PATH);
					if (!file_path.exists()) {
						file_path.mkdir();
					}
					int len = selectedGridData.size();
					for (int i = 0; i < len; i++) {
						ImageItem image = selectedGridData.get(i);
						// Items that already carry a bitmap, for example added in this session,
						// are not fetched again.
						if (image.getImageObject() != null)
							continue;
						BitmapDrawable bd = null;
						String url = "";
						if (image.getBigImageUrl() != null) {
							url = image.getBigImageUrl();
						}
						// Items without a big image URL are skipped and keep whatever bitmap they
						// have.
						if (url.length() > 0) {
							try {
								String fileName = url.substring(url
										.lastIndexOf("/") + 1);
								if (fileName.indexOf(".") == -1) {
									// 无后缀，则增加约定的后缀
									fileName = (url + LhbConstant.TEMP_IMAGE_SUFFIX)
											.replaceAll(":|/", "");
								} else {
									fileName = fileName + LhbConstant.TEMP_IMAGE_SUFFIX;
								}
								// A null result falls back to the bundled ic_radio image, so the
								// cell still has a bitmap, and a toast names the loop index of the
								// item.
								bd = MyImageLoader.getInstance().getBitmap(url);
						        if (bd!=null) {
									image.setImageObject(bd.getBitmap());
									// Adapter changes must happen on the UI thread, so the refresh
									// is posted through mHandler instead of being called here.
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											selectedGridAdapter
													.notifyDataSetChanged();
										}
									});
								} else {
									Bitmap bm = ImageUtil
											.decodeSampledBitmapFromResource(
													getResources(),
													R.drawable.ic_radio, 1);
									image.setImageObject(bm);
									final int k = i;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											selectedGridAdapter
													.notifyDataSetChanged();
											ToastUtil
													.showMessage(mActivity,
															"获取第" + k
																	+ "张图片失败");
										}
									});
								}
							} catch (OutOfMemoryError e) {
								// Only a bitmap that was actually obtained and is still live is
								// recycled. The item is then left without a bitmap.
								if (bd != null && bd.getBitmap() != null
										&& !bd.getBitmap().isRecycled()) {
									bd.getBitmap().recycle();
								}
								final int k = i;
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										selectedGridAdapter
												.notifyDataSetChanged();
										ToastUtil.showMessage(mActivity, "获取第"
												+ k + "张图片失败");
									}
								});
								LogUtil.e(getClass().getName(), "", e);
							}
						}
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							loadDataProgressBar.setVisibility(View.GONE);
						}
					});
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			};
		}.start();

		// Runs right after the loader thread starts, without waiting for it.
		LhbApplication.getInstance().reportUserAction("StartActivity",
				getClass().getName(), getClass().getName());
	}

	/**
	 * 保存编辑信息
	 */
	public void saveEditContent() {
		try {
			boolean someUnfinish = false;
			// An item without a big image URL has not finished uploading, because only a
			// successful upload sets that URL.
			for (ImageItem item : selectedGridData) {
				if (item.getBigImageUrl() == null
						|| item.getBigImageUrl().length() == 0) {
					someUnfinish = true;
					break;
				}
			}
			if (someUnfinish) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("提示");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage("您还有图片没有上传完毕，确定要现在回到频道预览吗？(未上传完毕的图片将不作保存)");
				builder.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									dialog.dismiss();
								} catch (Exception e) {
								}
							}
						});
				builder.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The iterator's remove is used so that items can be dropped
								// during the loop. Removing them through the list would break the
								// iteration.
								for (Iterator<ImageItem> iterator = selectedGridData
										.iterator(); iterator.hasNext();) {
									ImageItem item = iterator.next();
									if (item.getBigImageUrl() == null
											|| item.getBigImageUrl().length() == 0) {
										iterator.remove();
									}
								}
								// Dropping the unfinished images is an edit too, so
								// dispatchClickConfirm sets the edited flag on the radio info.
								isChanged = true;
								dispatchClickConfirm();
							}
						});
				// Any open prompt is closed first, so the field points at the dialog actually on
				// screen.
				if (alertDialog != null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
				alertDialog = builder.create();
				alertDialog.show();
				return;
			}
			// With every item uploaded, the list is saved without asking.
			dispatchClickConfirm();
		} catch (Exception e) {
		}

	}

	private void dispatchClickConfirm() {
		// The current list, including any reordering, becomes the radio info's image list before
		// the screen closes.
		LhbApplication.getInstance().getTempRadioInfo()
				.setImages(selectedGridData);
		finish();
		if (isChanged) {
			LhbApplication.getInstance().getTempRadioInfo().setEdited(true);
		}
		// Sent after the edited flag is set, so receivers that reload the radio info see both the
		// new images and the flag.
		sendBroadcast(new Intent("refresh_radio_image"));
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelled results are ignored entirely, including the call to super.
		if (resultCode == RESULT_OK) {
			try {
				switch (requestCode) {
				// This request code sends the result to refreshAlbum, which reads the cropped
				// image.
				case 3024:
					refreshAlbum(data);
					break;
				// 拍照
				case 3023:
					ImageUtil.cropPhoto(ChannelEditImageActivity.this,
							ImageUtil.getImageUri(ChannelEditImageActivity.this), 1, 1,
							400, 400);
					break;
				// The album result is cropped from the URI returned in the intent, using the same
				// fixed crop arguments as the camera case.
				case 3021:
					// 从相册选择
					ImageUtil.cropPhoto(ChannelEditImageActivity.this, data.getData(),
							1, 1, 400, 400);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
			// Runs only for successful results, even when the switch above threw.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 关闭到主界面
	 */
	public View.OnClickListener homeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("提示");
			builder.setMessage("你确定要放弃正在编辑的的频道吗？");
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
						}
					});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Discarding clears the temporary edit data and returns through the
							// navigation stack. Nothing is written back to the radio info.
							LhbApplication.getInstance().clearTempEditRadioData();
							int toMainHome = LhbApplication.getInstance().getNavigationKey();
							ScreenManager.finishNavigationActivity(toMainHome);
						}
					});
			// A local dialog is used here, so this prompt bypasses the shared alertDialog guard.
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	};

	/**
	 * 修改图片位置
	 * 
	 * @param positionA
	 * @param positionB
	 */
	private void swapImgPosition(int positionA, int positionB) {
		// The caller must pass indexes that are valid in the list. Collections.swap throws
		// otherwise, and SwapImageOnClickListener catches that.
		Collections.swap(selectedGridData, positionA, positionB);
	}

	/**
	 * 已选图片的grid view适配器
	 * 
	 */
	class SelectedGridAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<ImageItem> imageData;

		private SelectedGridAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The extra count is the add tile at position imageData.size(). For example, 3 images
			// give 4 cells, and position 3 is the add tile.
			return imageData.size() + 1;
		}

		@Override
		public Object getItem(int i) {
			return imageData.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * setGridData must be called before the grid first asks for its count, because imageData
		 * starts null.
		 */
		public void setGridData(List<ImageItem> imageData) {
			this.imageData = imageData;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			try {
				// The trailing tile shows a full icon once the limit is reached. Its click then
				// only shows a toast instead of opening the add dialog.
				if (position == imageData.size()) {
					ImageView imageView = new ImageView(mActivity);
					view = imageView;
					if (imageData.size() >= limit) {
						imageView.setImageResource(R.drawable.photo_full);
					} else {
						imageView.setImageResource(R.drawable.add_photo);
					}
					imageView.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							if (imageData.size() >= limit) {
								Toast.makeText(mActivity,
										"频道相册图片只能设置最多" + limit + "张，请删除部分图片",
										Toast.LENGTH_SHORT).show();
							} else {
								createImgSetDialog();
							}
						}

					});
					imageView.setLayoutParams(new GridView.LayoutParams(
							itemWidth, itemWidth));
					return view;
				} else {

					// Each call inflates a fresh row instead of reusing convertView. The click
					// listeners therefore always capture the position of the current binding.
					convertView = inflater.inflate(
							R.layout.editchannel_selectedimages_item, null);
					GridHolder holder = new GridHolder();
					holder.viewGrid = (FrameLayout) convertView
							.findViewById(R.id.fl_viewgrid);
					holder.btnLine = (RelativeLayout) convertView
							.findViewById(R.id.ll_btnline);
					holder.selectedImage = (ImageView) convertView
							.findViewById(R.id.iv_selectedimage);
					holder.moveImage = (ImageButton) convertView
							.findViewById(R.id.ib_moveimage);
					holder.deleteImage = (ImageButton) convertView
							.findViewById(R.id.ib_deleteimage);

					holder.viewGrid.setLayoutParams(new GridView.LayoutParams(
							itemWidth, itemWidth));
					holder.btnLine.getLayoutParams().width = itemWidth;
					holder.selectedImage.setImageBitmap(imageData
							.get(position).getImageObject());
					holder.pbUpload = (ProgressBar) convertView
							.findViewById(R.id.pbUpload);
					// The first image has no earlier slot, so its move button is hidden. For other
					// positions, moving swaps with the previous index: tapping move on position 2
					// swaps positions 2 and 1.
					if (position == 0) {
						holder.moveImage.setVisibility(View.GONE);
					} else {
						holder.moveImage.setVisibility(View.VISIBLE);
						holder.moveImage.setOnClickListener(new SwapImageOnClickListener(
								position, position - 1));
					}

					// The upload spinner stays visible until an upload thread marks the item as
					// uploaded and the grid is refreshed.
					if (!imageData.get(position).isUploaded()) {
						holder.pbUpload.setVisibility(View.VISIBLE);
					} else {
						holder.pbUpload.setVisibility(View.GONE);
					}
					holder.deleteImage.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							if (alertDialog == null || !alertDialog.isShowing()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										mActivity);
								builder.setTitle("提示");
								builder.setMessage("确认删除这张图片吗？");
								builder.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												isChanged = true;
												// The index captured at bind time is still valid
												// here, because every list change is followed by a
												// refresh that rebinds all rows.
												selectedGridData
														.remove(position);
												selectedGridAdapter
														.setGridData(selectedGridData);
												selectedGridAdapter
														.notifyDataSetChanged();
											}
										});
								builder.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
								alertDialog = builder.create();
								alertDialog.show();
							}
						}
					});
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			// Normal image rows return the inflated row through this line. The add tile returns
			// earlier.
			view = convertView;
			return view;
		}

		private class GridHolder {
			FrameLayout viewGrid;
			RelativeLayout btnLine;
			ImageView selectedImage;
			ImageButton moveImage;
			ImageButton deleteImage;
			ProgressBar pbUpload;
		}
	}

	/**
	 * Moves one image by swapping two list indexes that were fixed when the row was bound.
	 */
	class SwapImageOnClickListener implements View.OnClickListener {
		private int swapPositionA;
		private int swapPositionB;

		public SwapImageOnClickListener(int swapPositionA, int swapPositionB) {
			this.swapPositionA = swapPositionA;
			this.swapPositionB = swapPositionB;
		}

		public void onClick(View v) {
			try {
				isChanged = true;
				swapImgPosition(swapPositionA, swapPositionB);
				selectedGridAdapter.setGridData(selectedGridData);
				selectedGridAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				Toast.makeText(mActivity, "图片未移动", Toast.LENGTH_SHORT).show();
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	private void createImgSetDialog() {
		// The add dialog opens only when no shared prompt is showing.
		if (alertDialog == null || !alertDialog.isShowing()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("添加频道图片");
			builder.setItems(addImageDialogItems,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							// 拍照
							case 0:
								// The change flag is set as soon as an add is started, before any
								// image comes back.
								ImageUtil.takePicture(mActivity);
								isChanged = true;
								break;
							// 从相册中选择
							case 1:
								ImageUtil.pickPhoto(mActivity);
								isChanged = true;
								break;
							default:
								break;
							}
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Saves the full-size bitmap of one new image, uploads it, and then updates the grid item or
	 * drops it, depending on the result.
	 */
	class UploadImageAndUpdateThread extends Thread {
		private ImageItem mImageItem;
		private String file_name;
		private String new_path;
		private Bitmap image;
		/**
		 * Removes the item object itself, not an index. Items added or moved while this upload ran
		 * therefore do not shift the target.
		 */
		private Runnable removeItem = new Runnable() {
			public void run() {
				selectedGridData.remove(mImageItem);
			}
		};

		public UploadImageAndUpdateThread(ImageItem imageItem, Bitmap bmp,
				String fileName, String newPath) {
			this.mImageItem = imageItem;
			this.file_name = fileName;
			this.new_path = newPath;
			image = bmp;
		}

		public void run() {
			try {
				String path = LhbConstant.BASE_PATH + "PersonalPic/";
				String fileName = "cropped.jpg";
				if (file_name != null) {
					fileName = file_name;
				}
				String localPath;
				// Upload reads from new_path when one was given, otherwise from PersonalPic/ plus
				// the file name, which defaults to cropped.jpg.
				if (new_path != null) {
					localPath = new_path;
				} else {
					localPath = path + fileName;
				}
				File bigImageFile = new File(localPath);
				try {
					// A missing file is written from the bitmap. An existing file is kept unless
					// it is over 100 KB.
					if (!bigImageFile.exists()) {
						// 保存剪切位图
						ImageUtil.savePic(path, fileName, image);
					} else {
						long fileSize = bigImageFile.length();
						// 超过100KB时降低质量重新保存
						if (fileSize > 102400L) {
							// Quality scales with how far the file exceeds 100 KB. For example,
							// 204800 bytes gives floor(102400 / 204800 * 100) = 50, and 409600
							// bytes gives 25.
							int quality = (int) Math.floor(102400.0 / fileSize * 100.0);
							bigImageFile.delete();
							ImageUtil.savePic(path, fileName, image, quality);
						}
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				ImageItem item = LhbApplication.getInstance().getFileUpdateApi()
						.uploadPicture(ChannelEditImageActivity.this.userId,
								localPath, 2);
				if (item != null) {
					// The same object shown in the grid is updated in place. Its big image URL
					// then makes saveEditContent treat it as finished.
					mImageItem.setBigImageUrl(item.getBigImageUrl());
					mImageItem.setSmallImageUrl(item.getSmallImageUrl());
					mImageItem.setImageState(item.getImageState());
					mImageItem.setUploaded(true);
					String bigImageUrl = ImageUtil.getImageName(mImageItem
							.getBigImageUrl())
							+ LhbConstant.TEMP_IMAGE_SUFFIX;
					if (bigImageUrl != null) {
						// After upload, the local copy is renamed to the server image name plus
						// the temporary suffix under PersonalPic/.
						File localFile = new File(localPath);
						if (localFile.exists() && localFile.canWrite()) {
							File newFile = new File(path + bigImageUrl);
							localFile.renameTo(newFile);
						}
					}
					mHandler.post(refreshGridViewRunnable);
				} else {
					// The three posts run in this order on the UI thread: the item is removed, the
					// grid is rebuilt without it, and then the error toast is shown.
					mHandler.post(removeItem);
					mHandler.post(refreshGridViewRunnable);
					mHandler.post(uploadFailed);
				}
			} catch (LhbException e) {
				// The error text is set before the posts, so uploadFailed can read it when it
				// runs.
				msgException = e.getDesc();
				mHandler.post(removeItem);
				mHandler.post(refreshGridViewRunnable);
				mHandler.post(uploadFailed);
			} catch (IOException e) {
				msgException = "你的网络不给力，请稍后再试!";
				mHandler.post(removeItem);
				mHandler.post(refreshGridViewRunnable);
				mHandler.post(uploadFailed);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	public void refreshAlbum(Intent data) {
		// Checked again here because the limit can be reached between opening the add dialog and
		// the result arriving.
		if (selectedGridData.size() >= limit) {
			Toast.makeText(mActivity,
					"频道相册图片只能设置最多" + limit + "张，请删除部分图片",
					Toast.LENGTH_SHORT).show();
			return;
		}
		Bitmap sdCardPhoto = null;
		try {
			String path = LhbConstant.BASE_PATH + "PersonalPic/";
			String fileName = "cropped.jpg";
			File croppedFile = new File(path + fileName);
			String fileNameStr = null;
			File newFile = null;
			// A cropped file takes priority over a bitmap in the intent extras. Renaming it to a
			// timestamp name means cropped.jpg exists on a later call only if it is written again.
			if (croppedFile.exists()) {
				fileNameStr = System.currentTimeMillis() + ".jpg";
				newFile = ImageUtil.getTempFile(fileNameStr);
				croppedFile.renameTo(newFile);
				// The full bitmap is decoded with 400 by 400 as the sampling target. The same
				// bitmap is later handed to the upload thread.
				sdCardPhoto = ImageUtil.decodeSampledBitmapFromFile(
						newFile.getAbsolutePath(), 400, 400);
			} else {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						sdCardPhoto = (Bitmap) extras.getParcelable("data");
					}
				}
			}
			if (sdCardPhoto == null) {
				ToastUtil.showMessage(ChannelEditImageActivity.this,
						"图片裁剪失败，请重新再试！");
				return;
			}

			// Only the 100 by 100 thumbnail is kept on the item for display. The larger bitmap
			// goes to the upload.
			Bitmap resizeBmp = ImageUtil.resizeImage(sdCardPhoto, 100, 100);
			resizeBmp = ImageUtil.createRectImage(resizeBmp);
			final ImageItem sdCardImage = new ImageItem();
			sdCardImage.setImageObject(resizeBmp);
			sdCardImage.setUploaded(false);
			String newPath=null;
			if (newFile!=null) {
				newPath = newFile.getAbsolutePath();
			}
			// The item is added before its upload starts, so it appears at once with its spinner
			// visible.
			selectedGridData.add(sdCardImage);
			selectedGridAdapter.setGridData(selectedGridData);
			selectedGridAdapter.notifyDataSetChanged();
			// fileNameStr and newPath are both null when the bitmap came from the intent extras.
			// The upload thread then uses cropped.jpg under PersonalPic/.
			new UploadImageAndUpdateThread(sdCardImage, sdCardPhoto,
					fileNameStr, newPath).start();
		} catch (OutOfMemoryError e) {
			// After an out-of-memory error, the decoded bitmap is released and nothing is added.
			if (sdCardPhoto != null && !sdCardPhoto.isRecycled()) {
				sdCardPhoto.recycle();
			}
		} catch (Exception e) {

		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool = true;
		// The back key is handled here and the event is consumed, so the default finish does not
		// run.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			confirmSave();
			return bool;
		}
		bool = super.onKeyDown(keyCode, event);
		return bool;
	}

	public void confirmSave() {
		// Without any edit the screen closes at once, with no transition animation and no save.
		if (isChanged) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("操作提示").setMessage("是否保存已做的修改？");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isChanged = true;
							// Confirming goes through saveEditContent, so unfinished uploads still
							// trigger its prompt.
							saveEditContent();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							overridePendingTransition(0, 0);
						}
					});
			builder.show();
		} else {
			finish();
			overridePendingTransition(0, 0);
		}

	}
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Removes this activity from the list that ScreenManager keeps. Failures are only
			// logged.
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}
}
