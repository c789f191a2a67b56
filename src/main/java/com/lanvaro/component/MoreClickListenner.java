/*
 * Opens a two-item choice dialog for one PlayListItem when its view is clicked. The first item
 * queues the track for download, and the second hands it to LhbApplication.addMusic2Radio.
 * download runs a chain of checks against the player, the favorites database and the instant
 * download queue, showing a toast and stopping at the first check that applies. Only when every
 * check passes is a reset item queued.
 */
package com.lanvaro.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.model.DownloadJob2;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;

public class MoreClickListenner implements View.OnClickListener {

	private Context mContext;
	private PlayListItem item;
	public MoreClickListenner(Context context, PlayListItem pi) {
		super();
		this.item = pi;
		mContext = context;
	}

	@Override
	public void onClick(View v) {
		// Any exception while building the dialog is dropped without logging.
		try {
			operatorSelectDialog(mContext, item);
		} catch (Exception e) {
		}
	}

	private void download(Context mContext, PlayListItem item) {
		try {
			// The local-music toast appears only when the item is the player's selected track and
			// the play list's source type is 4. Other items go on to the favorites check.
			if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList() != null
					&& LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() != null
					&& item.getTrackId() == LhbApplication.getInstance().getPlayerEngineInterface().getPlayList()
							.getSelectedTrack().getTrackId()
					&& LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSourceType() == 4) {
				Toast.makeText(mContext, "本地音乐无需下载", Toast.LENGTH_SHORT).show();
			} else {
				PlayListItem pi = LhbApplication.getInstance().getDatabaseInterface().queryFromFavorites(item.getTrackId());
				if (pi != null && pi.isDownloaded() && pi.isFileExists()) {
					Toast.makeText(mContext, "歌曲已经下载，无需重新下载", Toast.LENGTH_SHORT).show();
				} else {
					if (item.getDownPermission() == 1) {
						Toast.makeText(mContext, "该歌曲被设置了不允许下载", Toast.LENGTH_SHORT).show();
					} else {

						// 这里对下载队列判断是否已经有在下载队伍中
						ArrayList<DownloadJob2> jobs = LhbApplication.getInstance().getDownloadInterface().getInstantDownloadQueue();
						// A failure while scanning the queue is logged, and the item is still
						// queued.
						try{
							for (int j = 0; j < jobs.size(); j++) {
								if (item.getTrackId() == jobs.get(j).getPlayListItem().getTrackId()) {
	
									Toast.makeText(mContext, "《" + item.getTitle() + "》已在下载队列", Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}catch(Exception e){
							LogUtil.d(getClass().getName(), "", e);

						}
						// The download fields are reset on the value returned by clone rather than
						// on item, so the item given to this listener is left untouched.
						PlayListItem addQueueItem = (PlayListItem) item.clone();
						//如果数据库中，之前有下载相关记录，这里就先擦除
						addQueueItem.setLocalUrl("");
						addQueueItem.setDownloaded(false);
						LhbApplication.getInstance().getDownloadInterface().addToInstantDownloadQueue(addQueueItem);
						Toast.makeText(mContext, "已经加入下载队列", Toast.LENGTH_SHORT).show();
						LhbApplication.getInstance().notifyUpdateDownLoadStatus();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}

	}

	private void operatorSelectDialog(final Context mContext, final PlayListItem item) {
		final String[] operator = { "下载","加入我的频道" };
		new AlertDialog.Builder(mContext).setTitle("请选择操作").setItems(operator, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The case numbers follow the order of the operator array, so reordering it
				// changes which action runs.
				switch (which) {
				case 0:
					// 下载
					download(mContext, item);
					break;
				case 1:
					//加入我的频道
					LhbApplication.getInstance().addMusic2Radio(mContext,item);
					break;
				default:
					break;
				}
			}
		}).show();
	}

}
