/*
 * Binds a list of radio-channel entries into list rows and wires each row's two action buttons
 * according to the type given at construction. Each entry is a map holding a RadioInfo under
 * "radio", plus optional image values. With type 0 the buttons edit or delete the channel; any
 * other type makes them share or play it. Deleting asks for confirmation, calls the remove API on
 * a background thread and posts the outcome to mHandler, which dismisses the shared progress
 * dialog and drops the row. Images load through MyImageLoader under the activity's class name,
 * which release() later uses to free them.
 */
package com.lanvaro.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.activity.ChannelEditActivity;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.activity.ShareActivity;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ShareUtil;
import com.lanvaro.util.ToastUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class RadioListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * The constructor replaces this empty list with the caller's list reference, so rows removed
	 * by the handler are removed from the caller's list as well.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private Activity mContext;
	private ViewHolder holder;
	/**
	 * Side length in pixels, applied to both the width and the height of the photo frame when a
	 * row is first inflated.
	 */
	private int width;
	/**
	 * Selects the button pair: 0 gives edit and delete, and any other value gives share and play.
	 */
	private int type;
	private MessageParser mParser;

	public RadioListAdapter(Activity context,
			ArrayList<HashMap<String, Object>> appList,
			int radioImageWidth,int type) {
		// The activity is kept for starting screens and building dialogs, and the parser is a
		// shared instance looked up with it.
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = appList;
		width = radioImageWidth;
		this.type = type;
		mParser = MessageParser.getInstance(context);
	}

	public void setViewImage(ImageView v, String value) {
		// Tags the request with the activity's class name so that release() can free every image
		// loaded for this activity.
		MyImageLoader.getInstance().DisplayImage(value, v, mContext.getClass().getName());
	}

	public void release() {
		// Frees the images tagged with this activity's class name, then clears the activity
		// reference that setViewImage and the click listeners read.
		MyImageLoader.getInstance().releaseImageResource(mContext.getClass().getName());
		mContext = null;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mData.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever a row is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflates a row only when no recycled view is supplied and keeps its child views in a
		// ViewHolder stored as the tag. A recycled row reads its holder back from that tag.
		// Exceptions are logged and the view is returned as it stands.
		try {
			HashMap<String, Object> appInfo = mData.get(position);
			holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.radio_list_activity_item, null);
				holder.iv_radioImage = (ImageView) convertView.findViewById(R.id.iv_radio);
				holder.iv_status = (ImageView) convertView.findViewById(R.id.iv_permision);
				holder.iv_creatorImage = (ImageView) convertView.findViewById(R.id.iv_creator);
				holder.iv_car = (ImageView) convertView.findViewById(R.id.iv_car);
				holder.tv_radioTile = (TextView) convertView.findViewById(R.id.tv_radioTitle);
				holder.tv_radioDesc = (TextView) convertView.findViewById(R.id.tv_radioDesc);
				holder.tv_nickName = (TextView) convertView.findViewById(R.id.tv_nickName);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.fl_photo = convertView.findViewById(R.id.fl_photo);
				// The frame is squared only at inflation, so recycled rows keep the size set then.
				holder.fl_photo.getLayoutParams().height = width;
				holder.fl_photo.getLayoutParams().width = width;
				holder.iv_edit = (ImageView) convertView.findViewById(R.id.iv_edit);
				holder.iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);
				holder.tv_edit = (TextView) convertView.findViewById(R.id.tv_edit);
				holder.tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);
				holder.ll_edit = convertView.findViewById(R.id.ll_edit);
				holder.ll_delete = convertView.findViewById(R.id.ll_delete);
				holder.tv_popular = (TextView) convertView.findViewById(R.id.tv_popular);
				holder.tv_flowers = (TextView) convertView.findViewById(R.id.tv_flowers);
				holder.tv_comments = (TextView) convertView.findViewById(R.id.tv_comments);
				holder.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
				holder.iv_online = (ImageView) convertView.findViewById(R.id.online);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Listeners are rebuilt on every bind so they capture the current position, and they
			// replace those left on a recycled row by its previous binding.
			if(type==0){
				holder.tv_edit.setText("编辑");
				holder.tv_delete.setText("删除");
				holder.ll_edit.setOnClickListener(new EditChannel(position));
				holder.ll_delete.setOnClickListener(new DeleteChannel(position));
				holder.iv_edit.setImageResource(R.drawable.icon_edit);
				holder.iv_delete.setImageResource(R.drawable.ic_playlist_delete);
				
			}else{
				holder.tv_edit.setText("分享");
				holder.tv_delete.setText("播放");
				holder.ll_edit.setOnClickListener(new ShareChannel(position));
				holder.ll_delete.setOnClickListener(new PlayChannel(position));
				holder.iv_edit.setImageResource(R.drawable.icon_share);
				holder.iv_delete.setImageResource(R.drawable.play_blue);
				
			}

			if (appInfo != null) {
				// An entry without a RadioInfo under "radio" throws at its first use and the
				// exception is logged, so the remaining views keep whatever the recycled row
				// showed before.
				try {
					RadioInfo radio=(RadioInfo)appInfo.get("radio");
					holder.tv_radioTile.setText(radio.getTitle());
					holder.tv_radioDesc.setText(radio.getInfo());
					holder.tv_nickName.setText(mParser.parseHtmlMessage(radio.getCreatorName()));
					holder.tv_time.setText(radio.getUpdateTime());
					// Prefixing an empty string makes setText receive a CharSequence; the int
					// overload would treat the count as a string resource id.
					holder.tv_popular.setText("" +radio.getPlaytimes());
					holder.tv_flowers.setText(""+radio.getTop());
					holder.tv_comments.setText(""+radio.getComment());
					// A Bitmap is shown directly and a String is loaded as an image address. Any
					// other value is cast to Integer and used as a drawable resource id, so
					// another type throws and is logged. Null clears the view so the previous
					// picture doesn't remain.
					if (appInfo.get("radioImage") != null) {
						if (appInfo.get("radioImage") instanceof android.graphics.Bitmap) {
							holder.iv_radioImage.setImageBitmap((Bitmap)appInfo.get("radioImage"));
						} else if (appInfo.get("radioImage") instanceof String) {
							setViewImage(holder.iv_radioImage, (String) appInfo.get("radioImage"));
						} else {
							holder.iv_radioImage.setImageResource((Integer)appInfo.get("radioImage"));
						}
					} else {
						holder.iv_radioImage.setImageDrawable(null);
					}
					// The car icon shows only when propImg is non-null and its string form is
					// non-empty; for example, "" hides it. A non-String value passes this check
					// but fails the cast below.
					if(appInfo.get("propImg")!=null&&(appInfo.get("propImg")+"").length()>0){
						setViewImage(holder.iv_car, (String)appInfo.get("propImg"));
						holder.iv_car.setVisibility(View.VISIBLE);
					}else{
						holder.iv_car.setVisibility(View.GONE);
					}
					
					// Same three cases for the creator avatar as for the radio image above.
					if (appInfo.get("creatorImage") != null) {
						if (appInfo.get("creatorImage") instanceof android.graphics.Bitmap) {
							holder.iv_creatorImage.setImageBitmap((Bitmap)appInfo.get("creatorImage"));
						} else if (appInfo.get("creatorImage") instanceof String) {
							setViewImage(holder.iv_creatorImage, (String) appInfo.get("creatorImage"));
						} else {
							holder.iv_creatorImage.setImageResource((Integer)appInfo.get("creatorImage"));
						}
					} else {
						holder.iv_creatorImage.setImageDrawable(null);
					}
					if (radio.isOnline()) {
						holder.iv_online.setVisibility(View.VISIBLE);
					} else {
						holder.iv_online.setVisibility(View.GONE);
					}
					// Gender 0 shows the male icon; any other value, such as 1 or -1, shows the
					// female one.
					if (radio.getCreatorGender() == 0) {
						holder.iv_sex.setImageResource(R.drawable.male);
					} else {
						holder.iv_sex.setImageResource(R.drawable.female);
					}
					holder.iv_creatorImage.setOnClickListener(new PersonInfoListener(radio.getCreatorId()));
					// Permission 9 shows the lock icon, and every other value hides it.
					if(9==radio.getPermission()){
						holder.iv_status.setImageResource(R.drawable.ic_lock);
						holder.iv_status.setVisibility(View.VISIBLE);
					}else{
						holder.iv_status.setVisibility(View.GONE);
					}
				} catch (java.lang.OutOfMemoryError e) {
					LogUtil.d(getClass().getName(), "", e);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

		return convertView;
	}

	/**
	 * Holds a row's child views, found once at inflation, so rebinding avoids repeated
	 * findViewById lookups.
	 */
	public final class ViewHolder {
		ImageView iv_radioImage;
		ImageView iv_creatorImage;
		ImageView iv_status;
		ImageView iv_edit;
		ImageView iv_delete;
		TextView tv_edit;
		TextView tv_delete;
		TextView tv_radioTile;
		TextView tv_radioDesc;
		TextView tv_nickName;
		TextView tv_time;
		TextView tv_popular;
		TextView tv_flowers;
		TextView tv_comments;
		ImageView iv_car;
		ImageView iv_sex;
		ImageView iv_online;
		View fl_photo;
		View ll_edit;
		View ll_delete;
	}
	class EditChannel implements View.OnClickListener {
		/**
		 * Position captured at bind time; the entry is read from mData only when the button is
		 * clicked.
		 */
		int pos;
		public EditChannel(int pos) {
			this.pos = pos;
		}
		@Override
		public void onClick(View v) {
			try {
				RadioInfo radio=(RadioInfo)mData.get(pos).get("radio");
				int radioId=radio.getRadioId();
				// When a live broadcast is running on this same radio id, a toast stops the edit.
				// Otherwise the edit screen opens with radioId as an int extra and no transition
				// animation.
				if(LhbApplication.getInstance().isDJLiving()){
					if(radioId==LhbApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId()){
						Toast.makeText(mContext, "该频道正在直播，不能编辑！",Toast.LENGTH_SHORT).show();
						return;
					}
				}
				Intent in = new Intent(mContext,ChannelEditActivity.class);
				in.putExtra("radioId", radioId);
				mContext.startActivity(in);
				mContext.overridePendingTransition(0,0);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}

		}

	}
	class DeleteChannel implements View.OnClickListener {
		int pos;
		public DeleteChannel(int pos) {
			this.pos = pos;
		}
		@Override
		public void onClick(View v) {
			try {
			// The map itself is captured so the worker can pass it back for removal by object;
			// this still finds the right row if positions shift before the reply arrives.
			final HashMap<String, Object> item = mData.get(pos);
			RadioInfo radio=(RadioInfo)item.get("radio");
			final String title =radio. getTitle();
			final int radioId=radio.getRadioId();
			// Same live-broadcast guard as for editing: the channel currently on air cannot be
			// deleted.
			if(LhbApplication.getInstance().isDJLiving()){
				if(radioId==LhbApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId()){
					Toast.makeText(mContext, "该频道正在直播，不能删除！",Toast.LENGTH_SHORT).show();
					return;
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage("你是否要删除《" + title + "》吗？");
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
						}
			});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is created on the first delete and reused by later ones;
							// the handler dismisses it on either outcome.
							if (progressDialog == null) {
								progressDialog = new ProgressDialog(mContext);
							}
							progressDialog.setMessage("正在删除...");
							progressDialog.show();
							// The remove call runs off the UI thread. The finally block posts the
							// message whether the call returned or threw an exception.
							new Thread() {
								@Override
								public void run() {
									Message msg = new Message();
									try {
										int result = LhbApplication.getInstance().getPersonalRadioApi().removeRadio(LhbApplication.getInstance().getUserId(), radioId);
										// A non-negative result counts as success. The captured
										// entry travels in obj for the handler to remove.
										if (result >= 0) {
											msg.what = 1;
											msg.obj = item;
										} else {
											msg.what = -1;
											msg.obj = "操作失败，请稍候再试";
										}
									} catch (LhbException e) {
										// An LhbException supplies its own description as the
										// toast text; any other exception falls back to the fixed
										// failure message.
										msg.what = -1;
										msg.obj = e.getDesc();
									} catch (Exception e) {
										msg.what = -1;
										msg.obj = "操作失败，请稍候再试";
									} finally {
										mHandler.sendMessage(msg);
									}
								}
							}.start();
						}
					}).show();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}

		}

	}
	class PersonInfoListener implements View.OnClickListener {
		private int userId;

		public PersonInfoListener(int userId) {
			this.userId = userId;
		}
		@Override
		public void onClick(View v) {
			try {
				Intent i = new Intent();
				i.setClass(mContext, PersonInfoActivity_new.class);
				// The id goes out as a String extra; for example, 42 is sent as "42".
				i.putExtra("userId", userId + "");
				mContext.startActivity(i);
				mContext.overridePendingTransition(0,0);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}
	class PlayChannel implements View.OnClickListener {
		int pos;
		public PlayChannel(int pos) {
			this.pos = pos;
		}
		@Override
		public void onClick(View v) {
			try {
				RadioInfo radio = (RadioInfo) mData.get(pos).get("radio");
				// A true result from checkDJLiving ends the click; otherwise the player opens with
				// radioId as a string and playRadio set to true.
				if (LiveUtil.checkDJLiving(mContext, radio.getRadioId())) {
					return;
				}
				Intent i = new Intent();
				i.setClass(mContext, LhbPlayerActivity.class);
				i.putExtra("radioId", radio.getRadioId() + "");
				i.putExtra("playRadio", true);
				mContext.startActivity(i);
				mContext.overridePendingTransition(0,0);
				
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		
		}
		
	}
	class ShareChannel implements View.OnClickListener {
		int pos;
		public ShareChannel(int pos) {
			this.pos = pos;
		}
		@Override
		public void onClick(View v) {
			try {
				final RadioInfo radio=(RadioInfo)mData.get(pos).get("radio");
				// Shows a five-option menu, and the chosen index drives the switch below.
				MMAlert.showAlert(mContext, "分享", new String[] { "分享到微信",
						"分享到QQ空间", "分享到新浪", "分享到豆瓣", "分享到其他" }, null,
						new MMAlert.OnAlertSelectId() {

							@Override
							public void onClick(int whichButton) {
								try {
									// songid stays 0 when there is no playlist or it has no items;
									// otherwise it is the first track's id.
									int songid=0;
									if(radio.getPlayList()!=null&&radio.getPlayList().getItems()!=null&&radio.getPlayList().getItems().size()>0){
										songid = radio.getPlayList()
												.getItems().get(0).getTrackId();
									}
									// The link and message text built here are used only by menu
									// indices 1 to 3.
									String raidoUrl = "http://www.music.example/ting/?radioid="+radio.getRadioId()+"&songid=" + songid;
									String shareContent="我正在收听频道《"+radio.getTitle()+"》,真不错！ "+raidoUrl;
									shareContent+="，来嗨吧一起听歌一起玩吧"+"http://www.music.example/ting/dj";
									Intent in = new Intent();
									switch (whichButton) {
									case 0: {
										// Index 0 registers the app id with the IWXAPI client and
										// shares only if that app is installed; otherwise a toast
										// is shown.
										IWXAPI api = WXAPIFactory.createWXAPI(
												mContext, "WX_APP_ID_PLACEHOLDER");
										api.registerApp("WX_APP_ID_PLACEHOLDER");
										if (api.isWXAppInstalled()) {
											ShareUtil.shareToWX(mContext, api,radio,2);
										} else {
											Toast.makeText(mContext, "亲，您还没安装微信，暂不能分享",Toast.LENGTH_SHORT).show();
										}
										break;
									}
									case 1:
									case 2:
									// The menu index is passed on as shareType, with the text and
									// the big image address when it is non-empty. The radio is
									// also stored on the application object.
									case 3: {
										in.setClass(mContext,
												ShareActivity.class);
										in.putExtra("shareType", whichButton);
										in.putExtra("content",shareContent);
										if (radio.getBigImageUrl() != null&& radio.getBigImageUrl().length() > 0) {
											in.putExtra("imageUrl", radio.getBigImageUrl());
										}
										mContext.startActivity(in);
										LhbApplication.getInstance().setShareRadio(radio);
										break;
									}
									// Index 4 sends plain text through the system chooser, titled
									// with the activity's title, then reports the share through
									// ShareUtil.feedback.
									case 4: {
										String songurl="http://www.music.example/ting/?radioid="+radio.getRadioId();
										String songStr = " 马上试听: " + songurl;
										String content = "正在使用\" @"
												+ mContext.getString(R.string.app_name)
												+ " \"客户端收听"+radio.getCreatorName()+"创建的频道《"
												+ radio.getTitle() + "》 " + songStr;
										Intent shareIntent = new Intent();
										shareIntent.setAction(Intent.ACTION_SEND);
										shareIntent.setType("text/plain");
										shareIntent.putExtra(
												Intent.EXTRA_SUBJECT, "分享");
										shareIntent.putExtra(
												Intent.EXTRA_TEXT, content);
										mContext.startActivity(Intent.createChooser(shareIntent,
												mContext.getTitle()));
										ShareUtil.feedback(radio,null);
										break;
									}
									}
								} catch (Exception e) {
									// Any failure while building the share is logged and shown as
									// a toast, and the application's share state is reset.
									LogUtil.d(getClass().getName(), "", e);
									Toast.makeText(mContext,"数据有误",Toast.LENGTH_SHORT).show();
									LhbApplication.getInstance().setDaultShareState();
								}
							}
						});
			} catch (Exception e) {
				// Failures in showing the menu, including OutOfMemoryError, are logged at error
				// level.
				LogUtil.e(getClass().getName(), "", e);
			}catch (OutOfMemoryError e) {
				LogUtil.e(getClass().getName(), "", e);
			}

		
		}
		
	}
	/**
	 * Held as a field so the delete confirmation and the handler share one dialog across clicks.
	 */
	private ProgressDialog progressDialog;
		/**
		 * Constructed without a Looper, so it handles messages on the looper of the thread that
		 * creates the adapter; delete workers post their results here.
		 */
		private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				// Only 1 (deleted) and -1 (failed) are handled. Other codes are ignored, and
				// exceptions here are logged.
				switch (msg.what) {
				case 1: {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// The row is removed by the entry captured when delete was tapped.
						mData.remove(msg.obj);
						notifyDataSetChanged();
					}
					break;
				case -1: {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// Shows the failure text carried in obj, either the exception's
						// description or the fixed message.
						ToastUtil.showMessage(mContext, msg.obj + "");
					}
					break;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
			// Runs after the switch for every message; the base Handler implementation does
			// nothing.
			super.handleMessage(msg);
		}
	};
}
