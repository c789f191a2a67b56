/*
 * Drives a home-screen player widget that shows the current track's title, creator, rounded album
 * art and a play/pause icon. onUpdate attaches click PendingIntents that send action strings to
 * PlayerService. onReceive reacts to broadcasts by redrawing parts of the widget, and for the
 * local-music and random-play actions it loads the downloaded playlist and starts it on the player
 * engine from LhbApplication. All drawing goes through the remoteViews field, created lazily from
 * the musicplayerwidget layout before any method writes to it.
 */
package com.lanvaro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.db.DatabaseImpl;
import com.lanvaro.mediaplayer.IPlayerEngine;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.service.PlayerService;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;

public class MusicPlayerWidgetProvider extends AppWidgetProvider {

	/**
	 * Built lazily by onUpdate or onReceive; fillTrackAlbumImg and updateWidget read it, so one of
	 * those must run first.
	 */
	private RemoteViews remoteViews;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		try {
			if (remoteViews == null)
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.musicplayerwidget);
			IPlayerEngine playerEngine = LhbApplication.getInstance().getConcretePlayerEngine();
			
			// Track text, art and pause icon are filled only while playing; otherwise the click
			// handlers below go onto whatever remoteViews already holds.
			if(playerEngine.isPlaying()){
				PlayListItem item = playerEngine.getPlayList().getSelectedTrack();
				fillTrackAlbumImg(context, item);
				
				remoteViews.setTextViewText(R.id.widget_trackInfo,
						new StringBuilder().append(item.getTitle())
								.append(" - ").append(item.getCreator())
								.toString());
				remoteViews.setImageViewResource(R.id.widget_play_pause,
						R.drawable.ic_player_pause);
				appWidgetManager.updateAppWidget(appWidgetIds,remoteViews);
			}
			
			Intent playPauseIntent = new Intent(context,PlayerService.class);
			playPauseIntent.setAction("widget_play_pause");
			// The four intents differ by action, so PendingIntent matching keeps them apart even
			// where request codes repeat; FLAG_UPDATE_CURRENT reuses an existing matching
			// PendingIntent and replaces its extras.
			PendingIntent playPausePendingIntent = PendingIntent.getService(
					context, -1, playPauseIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_play_pause,
					playPausePendingIntent);
			// Each updateAppWidget sends the views built so far; the last call carries all four
			// click handlers.
			appWidgetManager.updateAppWidget(appWidgetIds,remoteViews);

			Intent prevIntent = new Intent(context, PlayerService.class);
			prevIntent.setAction("prev");
			PendingIntent prevPendingIntent = PendingIntent.getService(context,
					0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_previous,
					prevPendingIntent);
			appWidgetManager.updateAppWidget(appWidgetIds,remoteViews);

			Intent nextIntent = new Intent(context,PlayerService.class);
			nextIntent.setAction("next");
			PendingIntent nextPendingIntent = PendingIntent.getService(context,
					0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_next,
					nextPendingIntent);
			appWidgetManager.updateAppWidget(appWidgetIds,remoteViews);

			Intent randomPlayIntent = new Intent(context,PlayerService.class);
			// The play-mode button is wired to random play; the click goes to PlayerService, not
			// to onReceive below.
			randomPlayIntent.setAction("widget_random_play");
			PendingIntent randomPlayPendingIntent = PendingIntent.getService(context,
					0, randomPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_playmode,
					randomPlayPendingIntent);
			appWidgetManager.updateAppWidget(appWidgetIds,remoteViews);
			
			System.out.println("MusicPlayerWidgetProvider onUpdate");
		} catch (Exception e) {
			LogUtil.d(getClass().getName(),"",e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches the standard widget broadcasts, such as update, to onUpdate
		// before the custom actions are checked.
		super.onReceive(context, intent);

		if (remoteViews == null)
			remoteViews = new RemoteViews(context.getPackageName(),R.layout.musicplayerwidget);
		String action = intent.getAction();
		System.out.println("MusicPlayerWidgetProvider onReceive:" + action);
		IPlayerEngine playerEngine = LhbApplication.getInstance().getConcretePlayerEngine();
		PlayListItem item = null;
		// A missing play list leaves item null, which fillTrackAlbumImg skips, so the art stays as
		// it was.
		try {
			item = playerEngine.getPlayList().getSelectedTrack();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(),"",e);
		}
		
		if (action.equals("widget_update_trackinfo")) {
			fillTrackAlbumImg(context, item);
			// The text comes from the trackinfo extra while the art comes from the engine's
			// selected track.
			String trackInfo = intent.getStringExtra("trackinfo");
			remoteViews.setTextViewText(R.id.widget_trackInfo, trackInfo);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			ComponentName componentName = new ComponentName(context,
					MusicPlayerWidgetProvider.class);
			updateWidget(appWidgetManager, componentName);
		}

		if (action.equals("widget_pause")) {
			// Paused shows the play icon; widget_play below switches back to the pause icon.
			remoteViews.setImageViewResource(R.id.widget_play_pause,
					R.drawable.play_blue);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			ComponentName componentName = new ComponentName(context,
					MusicPlayerWidgetProvider.class);
			updateWidget(appWidgetManager, componentName);
		}

		if (action.equals("widget_play")) {
			remoteViews.setImageViewResource(R.id.widget_play_pause,
					R.drawable.ic_player_pause);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			ComponentName componentName = new ComponentName(context,
					MusicPlayerWidgetProvider.class);
			updateWidget(appWidgetManager, componentName);
		}
		
		if (action.equals("widget_start_localmusic")) {
			// An absent or empty playlist returns before the engine or widget is touched.
			PlayList playList = new DatabaseImpl(context).loadDownloadedPlaylist((short) -2);
			if(playList==null||playList.getSize()==0)
				return;
			RadioInfo radioInfo=new RadioInfo();
			radioInfo.setPlayList(playList);
			playerEngine.openRadio(radioInfo);
			playerEngine.play();
			// item is reread from the newly opened playlist so the art matches its selected track.
			item = playList.getSelectedTrack();
			fillTrackAlbumImg(context, item);
			remoteViews.setImageViewResource(R.id.widget_play_pause,
					R.drawable.ic_player_pause);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			ComponentName componentName = new ComponentName(context,
					MusicPlayerWidgetProvider.class);
			updateWidget(appWidgetManager, componentName);
		}
		
		if (action.equals("widget_app_stop")) {
			remoteViews.setImageViewResource(R.id.widget_play_pause,
					R.drawable.play_blue);
			// Stop resets the text to the WidgetDefaultInfo string and shows the play icon.
			remoteViews.setTextViewText(R.id.widget_trackInfo, context.getString(R.string.WidgetDefaultInfo));
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName componentName = new ComponentName(context,
					MusicPlayerWidgetProvider.class);
			updateWidget(appWidgetManager, componentName);
		}
		
		if (action.equals("widget_random_play")) {
			PlayList playList = new DatabaseImpl(context).loadDownloadedPlaylist((short) -2);
			if(playList==null||playList.getSize()==0)
				return;
			RadioInfo radioInfo=new RadioInfo();
			radioInfo.setPlayList(playList);
			playerEngine.openRadio(radioInfo);
			playerEngine.randomPlay(radioInfo, playList);
			// The art uses item read at the top of onReceive, before randomPlay ran.
			fillTrackAlbumImg(context, item);
			remoteViews.setImageViewResource(R.id.widget_play_pause,
					R.drawable.ic_player_pause);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			ComponentName componentName = new ComponentName(context,
					MusicPlayerWidgetProvider.class);
			// Sends the views straight to every instance with updateAppWidget instead of the
			// merging updateWidget.
			appWidgetManager.updateAppWidget(componentName, remoteViews);
		}
	}

	/**
	 * remoteViews of a broadcast's new provider instance holds only what onReceive set, so it is
	 * merged into the shown widget, keeping onUpdate's click handlers; partiallyUpdateAppWidget
	 * needs API 11 or later, below that the widget is replaced as before.
	 */
	private void updateWidget(AppWidgetManager appWidgetManager, ComponentName componentName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			appWidgetManager.partiallyUpdateAppWidget(
					appWidgetManager.getAppWidgetIds(componentName), remoteViews);
		else
			appWidgetManager.updateAppWidget(componentName, remoteViews);
	}

	/**
	 * A null item leaves the current art; an image path that fails to decode falls back to the
	 * bundled ic_radio drawable, and either bitmap passes through ImageUtil.getRoundedCornerBitmap
	 * with radius 12.0.
	 */
	private void fillTrackAlbumImg(Context context, PlayListItem item) {
		if(item!=null){
			Bitmap bm=BitmapFactory.decodeFile(item.getLocalImageUrl());
			if(bm==null)
				bm=BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_radio);
			bm=ImageUtil.getRoundedCornerBitmap(bm, 12.0F);
			remoteViews.setImageViewBitmap(R.id.widget_albumImg, bm);
		}
	}

}
