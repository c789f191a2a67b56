/*
 * Acts as the app's local data layer over one SQLite database opened through DatabaseOpenHelper,
 * the "Settings" SharedPreferences store and the MediaStore audio index. Construction calls
 * cacheBuffer. It scans device music, loads buffered and favorite tracks into maps keyed by
 * trackId, rebuilds label playlists from the label tables, and replays pending favorite and label
 * changes read from JSON cache files. After that, favorite and label reads are served from those
 * maps, and favorite adds and removes go to application-level caches instead of t_favorites. Chat
 * messages are stored per owning user (attrUserId) in a direct table and a group table, while
 * t_youlin_last_message keeps one summary row per conversation for unread counts and the paged
 * conversation list. Most methods swallow and log exceptions and end with dbClose, which closes
 * the handle only once the "message_record" setting is true.
 */
package com.lanvaro.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.model.Label;
import com.lanvaro.model.Message;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.Privilege;
import com.lanvaro.model.SyncOperationRecord;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.model.User;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance owns all the in-memory caches below. They match the tables only while changes are
 * made through this object's methods, because no method here re-reads the tables after startup
 * except the explicit loaders.
 */
public class DatabaseImpl implements IDatabase{

	/**
	 * Base content URI for album art; loadLocalMusicPlayList appends each track's album id to it
	 * to find a cover image path.
	 */
	private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	/**
	 * Device music found through MediaStore, with negated ids. loadLabelPlayList resolves label
	 * track ids against it and removeFromLabel(String) searches it by path, so it must be loaded
	 * before either runs; cacheBuffer keeps that order.
	 */
	private PlayList localMusicPlayList;
	// running count of label buffer add/remove operations
	int result = 0;
	/**
	 * Source of every SQLiteDatabase handle through getWritableDb and getReadableDb.
	 */
	private DatabaseOpenHelper mOpenHelper;
	/**
	 * Rows of t_buffer with downloaded=1 at startup, keyed by trackId. addToBuffer,
	 * removeFromBuffer and deleteAllFromBuffer keep it in step with the table; the playlist
	 * loaders and queryFromBuffer read only this map.
	 */
	private Map<Integer, PlayListItem> mDataBuffer;
	/**
	 * Favorites keyed by trackId. isInFavorite, the playlist loaders and the search methods read
	 * this map, never t_favorites, so a favorite exists for the UI as soon as it is put here, even
	 * before any table write.
	 */
	private Map<Integer, PlayListItem> mDataFavorite;
	/**
	 * Lazily built answer of getFavoriteTrackIds. The favorite-changing methods set it to null so
	 * the next call rebuilds it.
	 */
	private Set<Integer> mFavoriteTrackIds = null;
	/**
	 * Label to playlist of local tracks. Keys are Label objects, so every lookup by label id scans
	 * the key set linearly instead of using get.
	 */
	private Map<Label, PlayList> mLabelBuffer;
	/**
	 * Created on the first addServerFavItemToLocal call.
	 */
	private Map<Integer, PlayListItem> mServerTrackBuffer = null;
	private Context context;
	/**
	 * Paging cursor for queryMessageRecordsByUser: the messageId of the last (oldest) row of the
	 * previous page, or 0 when paging starts over.
	 */
	private int lastMessageId = 0;
	/**
	 * Same paging cursor for queryGroupMessageRecords, kept apart so direct and group paging do
	 * not disturb each other.
	 */
	private int lastGroupMessageId = 0;
	
	/**
	 * The three maps must exist before cacheBuffer runs because it fills them. cacheBuffer runs
	 * synchronously, so building this object does database and MediaStore I/O on the calling
	 * thread.
	 */
	public DatabaseImpl(Context context) {
		mOpenHelper = new DatabaseOpenHelper(context);
		mDataBuffer = new HashMap<Integer, PlayListItem>();
		mDataFavorite = new HashMap<Integer, PlayListItem>();
		mLabelBuffer = new HashMap<Label, PlayList>();
		this.context = context;
		cacheBuffer();
	}

	
	
	/**
	 * Startup loader. It scans local music first, then copies downloaded t_buffer and t_favorites
	 * rows into the maps, builds label playlists, and finally replays pending operations from four
	 * JSON files under the Cache folder: favorite adds, favorite removes, label adds, label
	 * removes. Each replay step checks for a null or empty result, so a missing or empty file is
	 * skipped.
	 */
	public void cacheBuffer(){
		try{
			// Forces a fresh MediaStore scan. It has to come before loadLabelPlayList, which looks
			// up every label track in this list and leaves out ids it cannot find.
			loadLocalMusicPlayList(true);
			// Type -1 selects t_buffer; any other value selects t_favorites. A null return (read
			// error) is skipped by the check below.
			PlayList mBufferList = loadDatabase((short) -1);
			if(mBufferList!=null && mBufferList.getSize()>0){
				mBufferList.setLocal(true);
				for(int i=0;i<mBufferList.getSize();i++){
					mDataBuffer.put(mBufferList.getTrack(i).getTrackId(), mBufferList.getTrack(i));
				}
			}
			
			// Null entries are skipped here, so a bad favorites row does not add a null key to
			// mDataFavorite.
			PlayList mFavoriteList = loadDatabase((short) -2);
			if(mFavoriteList!=null && mFavoriteList.getSize()>0){
				mFavoriteList.setLocal(true);
				for(int i=0;i<mFavoriteList.getSize();i++){
					PlayListItem playListItem = mFavoriteList.getTrack(i);
					if(playListItem != null)
						mDataFavorite.put(playListItem.getTrackId(), playListItem);
				}
			}
			// Fills mLabelBuffer. The label replays below depend on it, because addSongToLabelDB
			// and delSongByLabelIdDB return false without touching the database for label ids that
			// are not buffered.
			loadLabelPlayList();
			// Each pending add goes through addToFavorites. That puts the item into mDataFavorite
			// and back into the application's add-favorite cache, and drops it from the remove
			// cache.
			String addInPath = LhbConstant.BASE_PATH + "Cache/" + "addFavoriteDBCache.txt";
			ArrayList<PlayListItem> addFavItemList = FileUtil.readPlayListJSON(addInPath);
			if(addFavItemList !=null && addFavItemList.size() != 0){
				for(PlayListItem playListItem : addFavItemList){
					addToFavorites(playListItem);
				}
			}
			// Removals are replayed after adds, so a track listed in both files ends up absent
			// from mDataFavorite.
			String removeInPath = LhbConstant.BASE_PATH + "Cache/" + "removeFavoriteDBCache.txt";
			ArrayList<PlayListItem> removeFavItemList = FileUtil.readPlayListJSON(removeInPath);
			if(removeFavItemList !=null && removeFavItemList.size() != 0){
				for(PlayListItem playListItem : removeFavItemList){
					removeFromFavorites(playListItem);
				}
			}
			// Keys are label ids and values the tracks queued for that label. Each label is
			// handled in its own try block, so one failing entry does not stop the others.
			String addLabelPath = LhbConstant.BASE_PATH + "Cache/" + "addLabelDBCache.txt";
			Map<Integer, ArrayList<PlayListItem>> addLabelMap = FileUtil.readMapJSON(addLabelPath);
			if(addLabelMap !=null && addLabelMap.size() != 0){
				Iterator<Integer> iterator = addLabelMap.keySet().iterator();
				while(iterator.hasNext()){
					try{
						Integer key = iterator.next();
						ArrayList<PlayListItem> items = addLabelMap.get(key);
						for(int m=0;m<items.size();m++){
							addSongToLabelDB(key,items.get(m));
						}
					}catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}
			}
			// Pending label removals are replayed straight against t_favorites_labels and the
			// buffered playlists, after the adds.
			String removeLabelPath = LhbConstant.BASE_PATH + "Cache/" + "removeLabelDBCache.txt";
			Map<Integer, ArrayList<PlayListItem>> removeLabelMap = FileUtil.readMapJSON(removeLabelPath);
			if(removeLabelMap !=null && removeLabelMap.size() != 0){
				Iterator<Integer> iterator = removeLabelMap.keySet().iterator();
				while(iterator.hasNext()){
					try{
						Integer key = iterator.next();
						ArrayList<PlayListItem> items = removeLabelMap.get(key);
						for(int m=0;m<items.size();m++){
							delSongByLabelIdDB(key,items.get(m));
						}
						// Drops the processed entry from the map just read; the map was built
						// here, so no other cache is changed.
						iterator.remove();
					}catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}
			}
		}catch(Exception e){
			// Any failure outside the per-label try blocks ends the whole load, leaving later
			// steps (for example the remove replays) undone for this start.
			LogUtil.e(getClass().getName(), "", e);
		}
	}
	
	/**
	 * 根据当前歌曲ID，把所有标签中的当前歌曲删除
	 * @param trackId
	 */
	@Override
	public void removeFromLabel(int trackId){
		// Strips the track from every buffered label playlist, then deletes all of its
		// t_favorites_labels rows with one statement, so no label keeps it in memory or on disk.
		try{
			// The keys are copied to an array first; only the item lists inside each playlist are
			// changed, never the map itself.
			Label[] labels = mLabelBuffer.keySet().toArray(new Label[mLabelBuffer.keySet().size()]);
			for(Label label :labels){
				ArrayList<PlayListItem> items = mLabelBuffer.get(label).getItems();
				Iterator<PlayListItem> iterator = items.iterator();
				while (iterator.hasNext()){
					PlayListItem playListItem = iterator.next();
					if(playListItem.getTrackId() == trackId){
						// Removing through the iterator keeps the loop valid while the list
						// shrinks; a direct list remove here would throw
						// ConcurrentModificationException.
						iterator.remove();
					}
				}
			}
			removeRowsFromFavoriteMapLabelTable(trackId);
		}catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}
	/**
	 * 根据当前歌曲的本地地址，把所有标签中的当前歌曲删除
	 * @param localUrl
	 */
	@Override
	public void removeFromLabel(String localUrl){
		// Resolves the path to a track id through localMusicPlayList, then delegates to
		// removeFromLabel(int). Paths not in the local scan change nothing.
		try{
			File f=new File(localUrl);
			// The absolute path is compared case-insensitively with each item's localUrl, so a
			// relative or differently cased path still matches the scanned entry.
			String path =f.getAbsolutePath();
			// 0 means "no match", and the delegate call below is skipped for it.
			int forOperatedTrackId = 0;
			for(PlayListItem item : this.localMusicPlayList.getItems()){
				if(path.equalsIgnoreCase(item.getLocalUrl())){
					forOperatedTrackId = item.getTrackId();
					break;
				}
			}
			if(forOperatedTrackId != 0){
				removeFromLabel(forOperatedTrackId);
			}
		}catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * 更新bufer访问时间
	 * 
	 * @param trackid
	 */
	private void updateBufferAccessTime(int trackid) {
		// Refreshes insertTime on an existing t_buffer row. queryFromBuffer calls it for
		// downloaded hits, and loadDatabase orders by insertTime ascending, so recently played
		// tracks move to the end of the next startup load.
		SQLiteDatabase db = null;
		try {
			db = getWritableDb();
			// Returns without writing when this thread already holds the database lock.
			if (db.isDbLockedByCurrentThread())
				return;

			long time = System.currentTimeMillis();

			ContentValues values = new ContentValues();
			values.put("insertTime", time);

			String whereStr = "trackId=?";
			String[] whereArgs = { trackid + "" };

			db.update("t_buffer", values, whereStr,
					whereArgs);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			try{dbClose(db);}catch(Exception e){e.printStackTrace();}
		}

	}

	/**
	 * Upserts the item into t_buffer. It updates the row with the same trackId and inserts only
	 * when no row changed. The current time goes into both the row and the item so the two agree.
	 * mDataBuffer is updated only if no exception was thrown before that line.
	 */
	@Override
	public void addToBuffer(PlayListItem item) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDb();
			if (db.isDbLockedByCurrentThread())
				return;
			long time = System.currentTimeMillis();
			ContentValues values = item.toContentValues();
			values.put("insertTime", time);
			item.setInsertTime(time);
			String whereStr = "trackId=?";
			String[] whereArgs = { item.getTrackId() + "" };

			int row_count = db.update("t_buffer", values, whereStr,
					whereArgs);
			if (row_count == 0) {
				db.insert("t_buffer", null, values);
			}

			mDataBuffer.put(item.getTrackId(), item);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			try {dbClose(db); } catch (Exception e) {LogUtil.d(getClass().getName(), "", e);}
		}
	}

	/**
	 * Adds a favorite in memory only. The item goes into mDataFavorite and the application's add
	 * cache, and is dropped from the remove cache so the latest action wins. No t_favorites row is
	 * written here. The cached id set is cleared so it is rebuilt.
	 */
	@Override
	public void addToFavorites(PlayListItem item) {
		try {
			updateAddFavoriteBuffer(item);
			LhbApplication.getInstance().getRemoveFavoriteDBCache().remove(item.getTrackId());
			mFavoriteTrackIds = null;
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}
	
	/**
	 * Sync path. It updates mDataFavorite and clears the pending remove, then writes t_favorites
	 * at once through addItemToFavoriteTable. Unlike addToFavorites it does not queue the item in
	 * the add cache.
	 */
	public void addToFavoritesBySync(PlayListItem item) {
		try {
			mDataFavorite.put(item.getTrackId(), item);
			LhbApplication.getInstance().getRemoveFavoriteDBCache().remove(item.getTrackId());
			mFavoriteTrackIds = null;
			addItemToFavoriteTable(item);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}
	/**
	 * Upserts a downloaded track into t_favorites. It returns false without writing when the item
	 * is not downloaded or has no localUrl; for example a streamed item with an empty path is
	 * refused. isSuccess is set to true before the write and becomes false only if an exception is
	 * thrown. The handle is opened before the checks, and the finally block closes it on the early
	 * returns as well.
	 */
	@Override
	public boolean addItemToFavoriteTable(PlayListItem item){
		boolean isSuccess = false;
		SQLiteDatabase db = getWritableDb();
		try {
			if (!item.isDownloaded()){
				return false;
			}
			if(item.getLocalUrl() == null || item.getLocalUrl().length()==0){
				return false;
			}
		
			isSuccess = true;
			long time = System.currentTimeMillis();
			ContentValues values = item.toContentValues();
			values.put("insertTime", time);
			item.setInsertTime(time);
			String whereStr = "trackId=?";
			String[] whereArgs = { item.getTrackId() + "" };
			int row_count = db.update("t_favorites", values, whereStr,
					whereArgs);
			if (row_count == 0) {
				db.insert("t_favorites", null, values);
			}
		} catch (Exception e) {
			isSuccess = false;
			LogUtil.d(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
		return isSuccess;
	}
	
	/**
	 * Removes the favorite from memory and records it in the application's remove cache keyed by
	 * trackId; no table is touched.
	 */
	@Override
	public void updateRemoveFavoriteBuffer(PlayListItem item){
		mDataFavorite.remove(item.getTrackId());
		LhbApplication.getInstance().getRemoveFavoriteDBCache().put(item.getTrackId(), item);
	}
	
	/**
	 * Counterpart of updateRemoveFavoriteBuffer: stores the item in mDataFavorite and in the
	 * application's add cache, again without a table write.
	 */
	@Override
	public void updateAddFavoriteBuffer(PlayListItem item){
		mDataFavorite.put(item.getTrackId(), item);
		LhbApplication.getInstance().getAddFavoriteDBCache().put(item.getTrackId(), item);
	}

	/**
	 * Reads downloaded rows (downloaded=1) from t_buffer when type is -1, otherwise from
	 * t_favorites, oldest insertTime first. Favorites rows are flagged fromFav and set2Fav.
	 * Returns null on any read error, and a repeating, possibly empty list otherwise.
	 */
	public PlayList loadDatabase(short type) {
		SQLiteDatabase db = getReadableDb();
		PlayList list = new PlayList();
		String tablename;
		if (type == -1) {
			tablename = "t_buffer";
		} else {
			tablename = "t_favorites";
		}
		Cursor query = null;
		try {

			String[] columns = { "trackId", "title", "localUrl", "localLyricUrl",
					"creator", "annotation", "info", "localImageUrl",
					"album", "duration", "downloaded", "insertTime",
					"contentId", "style", "pyTitle", "pyCreator"};
				String whereStr = "downloaded=1";

				query = db.query(tablename, columns, whereStr, null,
					null, null, "insertTime ASC", null);

			if (query != null) {
				// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never
				// runs and an empty list is returned.
				query.moveToFirst();
				while (!query.isAfterLast()) {
					PlayListItem item = new PlayListItem(query);
					if(tablename.equalsIgnoreCase("t_favorites")){
						item.setFromFav(true);
						item.setSet2Fav(true);
					}
						list.addItem(item);
					query.moveToNext();
				}
			}

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			// The finally block still runs after this return, so the cursor and handle are
			// released on the error path too.
			return null;
		}finally {
			if (query != null)
				query.close();
			if(db!=null)
				dbClose(db);
		}

		list.setRepeat(true);

		return list;
	}

	/**
	 * Builds a playlist from the in-memory map (buffer for -1, favorites otherwise), marks every
	 * item hasLrc, and sorts by title. toArray(new PlayListItem[1]) on an empty map returns that
	 * one-slot array holding null, which is why each element is null-checked.
	 */
	@Override
	public PlayList loadPlaylist(short type){
		PlayList list = new PlayList();
		try {
			PlayListItem[] items = null;
			if(type == -1){
				items = mDataBuffer.values().toArray(new PlayListItem[1]);
			}else{
				items = mDataFavorite.values().toArray(new PlayListItem[1]);
			}
			for (int i = 0; i < items.length; i++) {
				if(items[i]!=null){
					items[i].setHasLrc(true);
					list.addItem(items[i]);
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		list.setRepeat(true);
		list.sortItemsAsTitle();
		return list;
	}
	/**
	 * Keeps only downloaded items from the chosen map and marks them prepared. The list is not
	 * sorted, so its order is the map's iteration order.
	 */
	@Override
	public PlayList loadDownloadedPlaylist(short type){
		PlayList list = new PlayList();
		try {
			PlayListItem[] items = null;
			if(type == -1){
				items = mDataBuffer.values().toArray(new PlayListItem[1]);
			}else{
				items = mDataFavorite.values().toArray(new PlayListItem[1]);
			}
			for (int i = 0; i < items.length; i++) {
				if(items[i]!=null && items[i].isDownloaded()){
					items[i].setPrepared(true);
					list.addItem(items[i]);
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		list.setRepeat(true);
		list.setSourceType(4);
		return list;
	}
	/**
	 * Complement of loadDownloadedPlaylist: only items not yet downloaded, unsorted and not marked
	 * prepared.
	 */
	@Override
	public PlayList loadDownloadFailedPlaylist(short type){
		PlayList list = new PlayList();
		try {
			PlayListItem[] items = null;
			if(type == -1){
				items = mDataBuffer.values().toArray(new PlayListItem[1]);
			}else{
				items = mDataFavorite.values().toArray(new PlayListItem[1]);
			}
			for (int i = 0; i < items.length; i++) {
				if(items[i]!=null && !items[i].isDownloaded()){
						list.addItem(items[i]);
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		list.setRepeat(true);
		return list;
	}
	/**
	 * Looks up the shared map object, so the prepared flag set here is visible to every other
	 * holder of the item. Only downloaded hits refresh the t_buffer insertTime.
	 */
	@Override
	public PlayListItem queryFromBuffer(int trackId) {
		try {
			PlayListItem item = mDataBuffer.get(trackId);
			if (item == null) {
				return null;
			}
			if(item.isDownloaded()){
				item.setPrepared(true);
				updateBufferAccessTime(trackId);
			}else{
				item.setPrepared(false);
			}
			return item;
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			return null;
		}
	}
	/**
	 * Same as queryFromBuffer but against mDataFavorite and without any database write. Returns
	 * null for unknown ids.
	 */
	@Override
	public PlayListItem queryFromFavorites(int trackId) {
		try {
			PlayListItem item = mDataFavorite.get(trackId);
			if (item == null) {
				return null;
			} else {
				if(item.isDownloaded()){
					item.setPrepared(true);
				}else{
					item.setPrepared(false);
				}
			}
			return item;
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			return null;
		}
	}
	
	/**
	 * The map entry is removed only when the table delete did not throw, so memory never drops a
	 * row the table still has because of a failed delete.
	 */
	@Override
	public void removeFromBuffer(PlayListItem item) {
		SQLiteDatabase db = getWritableDb();
		String[] whereArgs = { item.getTrackId() + "" };
		try {
			db.delete("t_buffer", "trackId = ?", whereArgs);
			mDataBuffer.remove(item.getTrackId());
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
	}
	/**
	 * In-memory removal only. cancelAddFavoriteCache is handed the item, and mFavoriteTrackIds is
	 * cleared. The t_favorites row stays until removeItemFromFavoritesTable is called.
	 */
	@Override
	public void removeFromFavorites(PlayListItem item){
		mDataFavorite.remove(item.getTrackId());
		LhbApplication.getInstance().cancelAddFavoriteCache(item);
		mFavoriteTrackIds = null;
	}
	/**
	 * Deletes every label link for the track; removeFromLabel(int) calls it after clearing the
	 * buffered playlists.
	 */
	private void removeRowsFromFavoriteMapLabelTable(int trackid) {
		SQLiteDatabase db = getWritableDb();
		String[] whereArgs = { trackid + "" };
		try {
			db.delete("t_favorites_labels", "trackId = ?", whereArgs);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
	}
	/**
	 * Returns true unless an exception is thrown, including when no row matched.
	 */
	@Override
	public boolean removeItemFromFavoritesTable(PlayListItem item){
		boolean isSuccess = true;
		SQLiteDatabase db = getWritableDb();
		String[] whereArgs = { item.getTrackId() + "" };
		try {
			db.delete("t_favorites", "trackId = ?", whereArgs);
		} catch (Exception e) {
			isSuccess = false;
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
		return isSuccess;
	}
	/**
	 * SQLite picks one random downloaded row with ORDER BY RANDOM() LIMIT 1. The result is a new
	 * object built from the cursor, not the one held in mDataBuffer. Returns null when the table
	 * has no downloaded rows or on error.
	 */
	@Override
	public PlayListItem queryRandomFromBuffer(){
		SQLiteDatabase db = null;
		Cursor query = null;
		PlayListItem item = null;
		try {
			db = getReadableDb();
			String sql = "SELECT trackId,title,localUrl,localLyricUrl,creator,annotation,info,localImageUrl,album,duration,downloaded,insertTime,contentId,style,pyTitle,pyCreator FROM t_buffer WHERE downloaded=1 ORDER BY RANDOM() LIMIT 1";
			query = db.rawQuery(sql, null);
			if (query != null && query.getCount() > 0) {
				query.moveToFirst();
				item = new PlayListItem(query);
				if(item.isDownloaded()){
					item.setPrepared(true);
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			item = null;
		} finally {
			if (query != null)
				query.close();
			if (db != null)
				dbClose(db);
		}
		return item;
	}
	/**
	 * Same as queryRandomFromBuffer but drawn from t_favorites.
	 */
	@Override
	public PlayListItem queryRandomFromFavorites(){
		SQLiteDatabase db = null;
		Cursor query = null;
		PlayListItem item = null;
		try {
			db = getReadableDb();
			String sql = "SELECT trackId,title,localUrl,localLyricUrl,creator,annotation,info,localImageUrl,album,duration,downloaded,insertTime,contentId,style,pyTitle,pyCreator FROM t_favorites WHERE downloaded=1 ORDER BY RANDOM() LIMIT 1";
			query = db.rawQuery(sql, null);
			if (query != null && query.getCount() > 0) {
				query.moveToFirst();
				item = new PlayListItem(query);
				if(item.isDownloaded()){
					item.setPrepared(true);
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			item = null;
		} finally {
			if (query != null)
				query.close();
			if (db != null)
				dbClose(db);
		}
		return item;
	}
	/**
	 * mDataBuffer is cleared only if the table delete did not throw.
	 */
	@Override
	public void deleteAllFromBuffer() {
		SQLiteDatabase db = getWritableDb();
		try {
			db.delete("t_buffer", null, null);
			mDataBuffer.clear();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
	}

	/**
	 * Every addSetting overload writes to the "Settings" SharedPreferences with mode 0
	 * (Context.MODE_PRIVATE) and uses commit, which writes synchronously before returning. The
	 * query*Setting methods read the same store.
	 */
	@Override
	public void addSetting(String key, long content) {
		try {
			String STORE_NAME = "Settings";
			SharedPreferences settings = context.getSharedPreferences(
					STORE_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(key, content);
			// Edit complete
			editor.commit();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * int counterpart of the long overload; the same key read with a different type accessor would
	 * throw ClassCastException, which those readers catch and turn into the default.
	 */
	@Override
	public void addSetting(String key, int content) {

		try {
			String STORE_NAME = "Settings";
			SharedPreferences settings = context.getSharedPreferences(
					STORE_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key, content);
			// Edit complete
			editor.commit();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	@Override
	public void addSetting(String key, float content) {

		try {
			String STORE_NAME = "Settings";
			SharedPreferences settings = context.getSharedPreferences(
					STORE_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(key, content);
			// Edit complete
			editor.commit();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	@Override
	public void addSetting(String key, boolean content) {

		try {
			String STORE_NAME = "Settings";
			SharedPreferences settings = context.getSharedPreferences(
					STORE_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, content);
			// Edit complete
			editor.commit();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * The String overload also catches OutOfMemoryError and logs it at debug level instead of
	 * letting it reach the caller.
	 */
	@Override
	public void addSetting(String key, String content) {

		try {
			String STORE_NAME = "Settings";
			SharedPreferences settings = context.getSharedPreferences(
					STORE_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, content);
			// Edit complete
			editor.commit();
		} catch (OutOfMemoryError e) {
			LogUtil.d(getClass().getName(), "", e);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * Returns an empty string both for a missing key and for any failure, so the caller cannot
	 * tell the two apart.
	 */
	@Override
	public String queryStringSetting(String key) {
		String result = "";
		try {
			String STORE_NAME = "Settings";
			SharedPreferences settings = context.getSharedPreferences(
					STORE_NAME, 0);
			result = settings.getString(key, "");

		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Missing key or failure returns 0, the same as a stored 0.
	 */
	@Override
	public long queryLongSetting(String key) {
		long result = 0;
		try {
			String STORE_NAME = "Settings";
			SharedPreferences settings = context.getSharedPreferences(
					STORE_NAME, 0);
			result = settings.getLong(key, 0);
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public float queryFloatSetting(String key) {
		float result = 0;
		try {
			String STORE_NAME = "Settings";
			SharedPreferences settings = context.getSharedPreferences(
					STORE_NAME, 0);
			result = settings.getFloat(key, 0);

		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Missing key or failure returns false. dbClose calls this on every close to read
	 * "message_record".
	 */
	@Override
	public boolean queryBooleanSetting(String key) {
		boolean result = false;
		try {
			String STORE_NAME = "Settings";
			SharedPreferences settings = context.getSharedPreferences(
					STORE_NAME, 0);
			result = settings.getBoolean(key, false);
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public int queryIntSetting(String key) {

		int result = 0;
		try {
			String STORE_NAME = "Settings";
			SharedPreferences settings = context.getSharedPreferences(
					STORE_NAME, 0);
			result = settings.getInt(key, 0);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Merges buffer matches followed by favorite matches for the same search keys into one
	 * repeating list.
	 */
	@Override
	public PlayList queryLocalPlayList(String songName,String singer) {
		PlayList list = new PlayList();
		PlayList tmpList = queryFromFavoritesOrBuffer(songName,singer,-1);
		if(tmpList!=null&&tmpList.getSize()>0){
			tmpList.setLocal(true);
			for(int i=0;i<tmpList.getSize();i++){
				list.addItem(tmpList.getTrack(i));
			}
		}
		tmpList = queryFromFavoritesOrBuffer(songName,singer,-2);
		if(tmpList!=null&&tmpList.getSize()>0){
			tmpList.setLocal(true);
			for(int i=0;i<tmpList.getSize();i++){
				list.addItem(tmpList.getTrack(i));
			}
		}
		list.setRepeat(true);
		return list;
	}

	
	/**
	 * Returns null if the helper cannot open the database. setLockingEnabled(false) turns off this
	 * handle's Java-level locking, so concurrent callers rely on SQLite's own locking.
	 */
	private SQLiteDatabase getWritableDb(){
		SQLiteDatabase db = null;
		try{
			db = mOpenHelper.getWritableDatabase();
			db.setLockingEnabled(false);
		}catch(Exception e){
			db = null;
		}
		return db; 
	}

	/**
	 * Read-side twin of getWritableDb with the same null-on-failure result.
	 */
	private SQLiteDatabase getReadableDb(){
		SQLiteDatabase db = null;
		try{
			db = mOpenHelper.getReadableDatabase();
			db.setLockingEnabled(false);
		}catch(Exception e){
			db = null;
		}
		return db; 
	}
	/**
	 * Case-insensitive substring search over title and creator in the buffer map (type -1) or the
	 * favorites map (any other type). songName is tried first and continue skips the singer test,
	 * so an item matching both keys is added once. For example, songName "love" matches the title
	 * "Loving You", and singer "ada" matches the creator "Adam". A null or empty key is skipped.
	 */
	@Override
	public PlayList queryFromFavoritesOrBuffer(String songName,String singer,int type) {
		PlayList list = new PlayList();
		PlayListItem[] items = null;
		if(type == -1){
			items = mDataBuffer.values().toArray(new PlayListItem[1]);
		}else{
			items = mDataFavorite.values().toArray(new PlayListItem[1]);
		}
		if(items != null && items.length>0){
			for(PlayListItem pi : items){
				if(pi!=null&&songName!=null&&songName.length()>0){
					String title = pi.getTitle().toLowerCase();
					String creator = pi.getCreator().toLowerCase();
					String key = songName.toLowerCase();
					if(title.contains(key)||creator.contains(key)){
						list.addItem(pi);
						continue;
					}
				}
				if(pi!=null&&singer!=null&&singer.length()>0){
					String title = pi.getTitle().toLowerCase();
					String creator = pi.getCreator().toLowerCase();
					String key = singer.toLowerCase();
					if(title.contains(key)||creator.contains(key)){
						list.addItem(pi);
					}
				}
			}
		}
		list.setRepeat(true);
		return list;
	}

	/**
	 * Runs the same two-key, case-insensitive title and creator match as
	 * queryFromFavoritesOrBuffer, over the scanned device music in localMusicPlayList instead of
	 * the maps.
	 */
	@Override
	public PlayList queryFromLocalMusic(String songName, String singer, int type) {
		PlayList list = new PlayList();
		ArrayList<PlayListItem> items = this.localMusicPlayList.getItems();
		if(items != null && items.size()>0){
			for(PlayListItem pi : items){
				if(pi!=null&&songName!=null&&songName.length()>0){
					String title = pi.getTitle().toLowerCase();
					String creator = pi.getCreator().toLowerCase();
					String key = songName.toLowerCase();
					if(title.contains(key)||creator.contains(key)){
						list.addItem(pi);
						continue;
					}
				}
				if(pi!=null&&singer!=null&&singer.length()>0){
					String title = pi.getTitle().toLowerCase();
					String creator = pi.getCreator().toLowerCase();
					String key = singer.toLowerCase();
					if(title.contains(key)||creator.contains(key)){
						list.addItem(pi);
					}
				}
			}
		}
		list.setRepeat(true);
		return list;
	}
	
	/**
	 * Rebuilds label playlists from t_label and t_favorites_labels. For each label it reads link
	 * rows ordered by orderNum and resolves every trackId through localMusicPlayList. Rows whose
	 * track is not in the local scan are left out of the playlist but stay in the table. Entries
	 * are put into mLabelBuffer without clearing it first.
	 */
	private Map<Label, PlayList> loadLabelPlayList(){
		SQLiteDatabase _db = null;
		_db = getReadableDb();
		ArrayList<Label> lableList = new ArrayList<Label>();
		Cursor query = null;
		Cursor defaultTracks = null;
		List<Integer> labelIdList = new ArrayList<Integer>();
		try {
			String[] cols = {"trackId","labelId"};
			String[] cols2 = {"labelId", "labelName"};
			query = _db.query("t_label", cols2, null,null,null,null,null, null);
			if(query != null){
				query.moveToFirst();
				while(!query.isAfterLast()){
					int labelId_index = query.getColumnIndex("labelId");
					int labelId = query.getInt(labelId_index);
					int name_index = query.getColumnIndex("labelName");
					String name = query.getString(name_index);
					Label label = new Label();
					label.setLabelId(labelId);
					label.setLabelName(name);
					LogUtil.d("cahce Tag", "TagName:" + name);
					lableList.add(label);
					labelIdList.add(labelId);
					query.moveToNext();
				}
			}
			// The label cursor is closed before the loop because the same variable is reused for
			// each label's link query.
			query.close();
			for(Label label:lableList){
				PlayList list = new PlayList();
				list.setSourceType(4);
				if(query != null)
					query.close();
				// labelId is an int, so concatenating it into the selection only ever inserts
				// digits and a sign.
				query = _db.query("t_favorites_labels", cols, "labelId=" + label.getLabelId(), null, null, null,
						"orderNum ASC", null);
				if(query != null){
					query.moveToFirst();
					while(!query.isAfterLast()){
						int trackId_index = query.getColumnIndex("trackId");
						PlayListItem item = this.localMusicPlayList.getPlayListeItemByTrackId( query.getInt(trackId_index));
						if(item != null){
							item.setSourceType(4);
							list.addItem(item);
						}
						query.moveToNext();
					}
				}
				if(label != null)
					mLabelBuffer.put(label,list);
			}
		}catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(defaultTracks != null)
				defaultTracks.close();
			if(query != null)
				query.close();
			if(_db != null)
				dbClose(_db);
		}
		return mLabelBuffer;
	}

	/**
	 * Returns the live map, so callers see and can change the same entries this class uses.
	 */
	@Override
	public Map<Label, PlayList> getMLableBuffer() {
		return mLabelBuffer;
	}

	/**
	 * 根据labelId在mLabelBuffer中获取对应的歌单
	 * @param labelId
	 * @param labelName
	 * @return 对应的歌单，找不到标签时为null
	 */
	@Override
	public PlayList getPlayListByLabelIdFromBuffer(int labelId,String labelName){
		// Returns the buffered playlist object itself, not a copy, after setting it to repeat;
		// null when no buffered label has this id.
		Label label = null;
		PlayList list = null;
		for(Label l : mLabelBuffer.keySet()){
			if(l.getLabelId() == labelId){
				label = l;
				break;
			}
		}
		if(label != null){
			list = new PlayList();
			if(mLabelBuffer.get(label) == null){
				list = null;
			}else{
				list = mLabelBuffer.get(label);
			}
			list.setRepeat(true);
		}
		return list;

	}

	/**
	 * type -1 queues a removal through delSongByLabelId, 1 adds at once through addSongToLabel,
	 * and other values change nothing. Returns 0 for an unknown label, otherwise the field result.
	 * That counter is never reset, so the return value keeps growing across calls: a third
	 * successful add or remove on any labels returns 3.
	 */
	@Override
	public int addPlayListItemToMLableBuffer(int labelId,PlayListItem playListItem,int type){
		Label label = null;
		for(Label l : mLabelBuffer.keySet()){
			if(l.getLabelId() == labelId){
				label = l;
				break;
			}
		}
		if(label ==null){
			return 0;
		}else{
			if(type == -1){
				delSongByLabelId(labelId,playListItem);
				result++;
			}else if(type == 1){
				addSongToLabel(labelId,playListItem);
				result++;
			}
		}
		return result;

	}
	/**
	 * Inserts a label with trackCount 0 and uses the insert's row id as its label id. insert
	 * returns -1 on failure, so no buffer entry is made then and -1 is returned. Only
	 * SQLiteConstraintException is caught here; other exceptions reach the caller after the
	 * finally block.
	 */
	@Override
	public int addLabel(String labelName) {
		SQLiteDatabase db = getWritableDb();
		ContentValues cv = new ContentValues();
		cv.put("labelName", labelName);
		cv.put("trackCount",0);
		int returnLabelId = -1;
		try {
			Long rowId = db.insert("t_label", null, cv);
			returnLabelId = rowId.intValue();
		} catch (SQLiteConstraintException e) {
			LogUtil.e(getClass().getName(), "", e);
			returnLabelId = -1;
		} finally {
			if (db != null)
				dbClose(db);
		}
		if(returnLabelId > 0){
			Label label = new Label();
			label.setLabelId(returnLabelId);
			label.setLabelName(labelName);
			PlayList list = new PlayList();
			list.setSourceType(4);
			if(label != null)
				mLabelBuffer.put(label,list);
		}
		return returnLabelId;
	}
	
	/**
	 * Builds one map per buffered label with keys classId, className and classSize. classSize is
	 * the playlist size followed by a fixed suffix. Order follows HashMap iteration, not creation.
	 */
	@Override
	public List<Map<String, Object>> queryLabel() {
		List<Map<String, Object>> labelList = new ArrayList<Map<String, Object>>();
		try {
			for (Label label : mLabelBuffer.keySet()) {
				if (label != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("classId", label.getLabelId());
					map.put("className", label.getLabelName());
					map.put("classSize", mLabelBuffer.get(label).getSize() + "首");
					labelList.add(map);
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return labelList;
	}

	/**
	 * The first pass collects ids of labels whose playlist already holds trackId. The second
	 * returns every other label in queryLabel's map format, so the result is the labels the track
	 * could still be added to.
	 */
	@Override
	public List<Map<String, Object>> queryLabelSongNotExist(int labelId, int trackId) {
		List<Map<String, Object>> labelList = new ArrayList<Map<String, Object>>();
		try {
			List<Integer> labelArray = new ArrayList<Integer>();
			Iterator<Map.Entry<Label, PlayList>> it = mLabelBuffer.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Label, PlayList> entry = it.next();
				Label key = entry.getKey();
				PlayList value = entry.getValue();
				for(PlayListItem item: value.getItems()){
					if(item.getTrackId() == trackId){
						labelArray.add(key.getLabelId());
						break;
					}
				}
			}
			boolean f=true;
			for (Label label : mLabelBuffer.keySet()) {
				f = true;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("classId", label.getLabelId());
				map.put("className", label.getLabelName());
				map.put("classSize", mLabelBuffer.get(label).getSize() + "首");
				for(Integer existLabelId : labelArray){
					if(label.getLabelId() == existLabelId.intValue()){
						f = false;
						break;
					}
				}
				if(f)
					labelList.add(map);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return labelList;
	}

	/**
	 * A no-op for ids not in mLabelBuffer. Link rows are deleted before the label row, and the
	 * buffer entry is dropped only if neither delete threw.
	 */
	@Override
	public void removeLabel(int labelId) {
		Label label = null;
		for (Label l : mLabelBuffer.keySet()) {
			if (l.getLabelId() == labelId) {
				label = l;
				break;
			}
		}
		if (label == null)
			return;
		SQLiteDatabase db = getWritableDb();
		String[] whereArgs = { labelId + "" };
		try {
			db.delete("t_favorites_labels", "labelId=?", whereArgs);
			db.delete("t_label", "labelId=?", whereArgs);
			
			mLabelBuffer.get(label).getTrackIdList();
			mLabelBuffer.remove(label);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally {
			if (db != null)
				dbClose(db);
		}
	}

	/**
	 * Looks the id up in t_label by name; with several matching rows only the first is used. It
	 * then delegates to removeLabel(int), which opens its own handle while this cursor is still
	 * open.
	 */
	@Override
	public void removeLabel(String labelName) {
		Cursor query = null;
		SQLiteDatabase db = getReadableDb();
		String[] whereArgs = { labelName + "" };
		try {
			String columns[] = {"labelId"};
			query = db.query("t_label", columns, "labelName=?", whereArgs, null, null, null);
			if(query != null && query.getCount()>0){
				query.moveToFirst();
				int labelId = query.getInt(query.getColumnIndex("labelId"));
				removeLabel(labelId);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally {
			if (query != null)
				query.close();
			if (db != null)
				dbClose(db);
		}
	}
	/**
	 * The label is taken out of the map before its name changes and put back afterwards. The map
	 * therefore never holds a key whose fields changed while it was stored. Returns 1 on success
	 * and -1 for an unknown label or a constraint failure.
	 */
	@Override
	public int updateLabel(int labelId, int position, String updatedLabelName) {
		Label label = null;
		boolean isUpdateSuccess = false;
		for (Label l : mLabelBuffer.keySet()) {
			if (l.getLabelId() == labelId) {
				label = l;
				break;
			}
		}
		if (label == null)
			return -1;

		PlayList playlist = mLabelBuffer.get(label);
		SQLiteDatabase db = getWritableDb();
		ContentValues cv = new ContentValues();
		cv.put("labelName", updatedLabelName);
		String[] whereArgs = { labelId + "" };
		try {
			db.update("t_label", cv, "labelId=?", whereArgs);
			mLabelBuffer.remove(label);
			label.setLabelName(updatedLabelName);
			isUpdateSuccess = true;
			if(label != null)
				mLabelBuffer.put(label,playlist);
		} catch (SQLiteConstraintException e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if (db != null)
				dbClose(db);
		}
		if (isUpdateSuccess)
			return 1;
		else
			return -1;
	}

	/**
	 * Returns false for an unknown label. When the track is already in the buffered playlist
	 * nothing is inserted, but the result is still true. Every new link gets orderNum 0. A
	 * duplicate-key constraint gives false. Any other failure queues the item in the application's
	 * add-label cache under this label id, creating the list if needed.
	 */
	@Override
	public boolean addSongToLabelDB(int labelId, PlayListItem playListItem) {
		Label label = null;
		boolean isInsertSuccess = false;
		for (Label l : mLabelBuffer.keySet()) {
			if (l.getLabelId() == labelId) {
				label = l;
				break;
			}
		}
		if (label == null) return false;
		SQLiteDatabase database = getWritableDb();
		ContentValues cv = new ContentValues();
		cv.put("labelId", labelId);
		cv.put("trackId", playListItem.getTrackId());
		cv.put("orderNum", 0);
		try {
			PlayList list = mLabelBuffer.get(label);
			list.setLocal(true);
			boolean isExist = false;
			for(int i=0;i<list.getSize();i++){
				PlayListItem item = list.getTrack(i);
				if(item != null && item.getTrackId() == playListItem.getTrackId()){
					isExist = true;						
				}
			}
			if (!isExist) {
				database.insert("t_favorites_labels", null, cv);
				mLabelBuffer.get(label).addItem(playListItem);
			}
			isInsertSuccess = true;
		} catch (SQLiteConstraintException e) {
			isInsertSuccess = false;
			LogUtil.d("addSongToLabel error", "Duplicate label and trackId union not allow to be insert to db.");
			LogUtil.e(getClass().getName(), "", e);
		}catch (Exception e) {
			isInsertSuccess = false;
			LogUtil.e(getClass().getName(), "", e);
			ArrayList<PlayListItem> items = LhbApplication.getInstance().getAddLabeDBCache().get(labelId);
			if(items == null){
				items = new ArrayList<PlayListItem>();
				items.add(playListItem);
			}else{
				items.add(playListItem);
			}
			LhbApplication.getInstance().getAddLabeDBCache().put(labelId, items);
		} finally {
			// Closed with close() directly, not dbClose, so this handle is closed whatever the
			// message_record setting is; delSongByLabelIdDB does the same.
			if (database != null)
				database.close();
		}
		return isInsertSuccess;
	}
	
	/**
	 * Checks the buffered playlist for the track and delegates to addSongToLabelDB only when
	 * absent. It returns 1 whether the track was added, already present, or refused inside
	 * addSongToLabelDB; it returns 0 only for an unknown label or an exception here.
	 */
	private int addSongToLabel(int labelId, PlayListItem playListItem) {
		Label label = null;
		for (Label l : mLabelBuffer.keySet()) {
			if (l.getLabelId() == labelId) {
				label = l;
				break;
			}
		}
		if (label == null) return 0;
		try {
			PlayList list = mLabelBuffer.get(label);
			list.setLocal(true);
			boolean isExist = false;
			for(int i=0;i<list.getSize();i++){
				PlayListItem item = list.getTrack(i);
				if(item != null && item.getTrackId() == playListItem.getTrackId()){
					isExist = true;
				}
			}
			if(!isExist){
				addSongToLabelDB(labelId, playListItem);
			}
		} catch (SQLiteConstraintException e) {
			LogUtil.d("addSongToLabel error", "Duplicate label and trackId union not allow to be insert to db.");
			LogUtil.e(getClass().getName(), "", e);
			return 0;
		}catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			return 0;
		}
		return 1;
	}

	/**
	 * Deletes one label-track link and removes the item from the buffered playlist. Returns false
	 * only when the label id is not buffered; otherwise true.
	 */
	@Override
	public boolean delSongByLabelIdDB(int labelId, PlayListItem playListItem){
		Label label = null;
		boolean isDeleteSuccess = true;
		for (Label l : mLabelBuffer.keySet()) {
			if (l.getLabelId() == labelId) {
				label = l;
				break;
			}
		}
		if (label == null)
			return false;
		SQLiteDatabase data_base = getWritableDb();
		String[] whereArgs = { labelId + "", playListItem.getTrackId() + "" };
		try {
			data_base
					.delete("t_favorites_labels", "labelId=? and trackId=?",
							whereArgs);
			mLabelBuffer.get(label).remove(playListItem);
			isDeleteSuccess = true;
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(data_base!=null)
				data_base.close();
		}
		return isDeleteSuccess;
	}
	/**
	 * Queues the removal instead of deleting the table row. The item is appended to the
	 * application's remove-label cache list for this label (the list is created on first use) and
	 * dropped from the buffered playlist. Always returns 0.
	 */
	@Override
	public int delSongByLabelId(int labelId, PlayListItem playListItem) {
		Label label = null;
		for (Label l : mLabelBuffer.keySet()) {
			if (l.getLabelId() == labelId) {
				label = l;
				break;
			}
		}
		if (label == null)
			return 0;
		try {
			ArrayList<PlayListItem> items = LhbApplication.getInstance().getRemoveLabeDBCache().get(labelId);
			if(items == null){
				items = new ArrayList<PlayListItem>();
				items.add(playListItem);
			}else{
				items.add(playListItem);
			}
			LhbApplication.getInstance().getRemoveLabeDBCache().put(labelId, items);
			mLabelBuffer.get(label).remove(playListItem);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return 0;
	}
	
	/**
	 * Matches buffered labels by id rather than object identity, so a fresh Label with the right
	 * id works. Returns null when no label matches.
	 */
	@Override
	public int[] getTrackIdsByLabel(Label label){
		PlayList playList = null;
		for(Label bufferedLabel : mLabelBuffer.keySet()){
			if(label.getLabelId() == bufferedLabel.getLabelId()){
				playList = mLabelBuffer.get(bufferedLabel);
			}
		}
		if(playList == null){
			return null;
		}else{
			return playList.getTrackIds();
		}
	}

	/**
	 * Appends an "add" row to the favorite fail log. The yyyy-MM-dd HH:mm:ss local-time format
	 * sorts text-wise in time order, which the MAX(operationTime) in
	 * queryClientFavoriteFailOperations depends on.
	 */
	@Override
	public void logAddFavoriteOperation(int trackId) {
		SQLiteDatabase db = getWritableDb();
		ContentValues contentValues = new ContentValues();
		contentValues.put("operation", "add");
		contentValues.put("trackId", trackId);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date();
		contentValues.put("operationTime", sdf.format(d));
		try {
			db.insert("t_favorite_local_fail_log", null, contentValues);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
	}

	/**
	 * Logs a "delete" row, then clears this track's "add" rows. A later fail-log query for the
	 * track then yields only the delete. The nested call opens a second handle.
	 */
	@Override
	public void logRemoveFavoriteOperation(int trackId) {
		SQLiteDatabase db = getWritableDb();
		ContentValues contentValues = new ContentValues();
		contentValues.put("operation", "delete");
		contentValues.put("trackId", trackId);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date();
		contentValues.put("operationTime", sdf.format(d));
		try {
			db.insert("t_favorite_local_fail_log", null, contentValues);
			removeFavoriteOperationHistory(trackId);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
	}

	/**
	 * Deletes only "add" rows for the track; "delete" rows are kept.
	 */
	@Override
	public void removeFavoriteOperationHistory(int trackId) {
		SQLiteDatabase db = getWritableDb();
		try {
			String[] whereArgs = {"add", trackId+""};
			db.delete("t_favorite_local_fail_log", "operation=? and trackId=?", whereArgs);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
	}

	/**
	 * Same row shape as the favorite log plus label id and name, stored in t_label_local_fail_log.
	 */
	@Override
	public void logAddLabelOperation(int trackId, int labelId, String labelName) {
		SQLiteDatabase db = getWritableDb();
		ContentValues contentValues = new ContentValues();
		contentValues.put("operation", "add");
		contentValues.put("labelId", labelId);
		contentValues.put("labelName", labelName);
		contentValues.put("trackId", trackId);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date();
		contentValues.put("operationTime", sdf.format(d));
		try {
			db.insert("t_label_local_fail_log", null, contentValues);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
	}

	/**
	 * After logging the delete, removeLabelOperationHistory removes "add" rows matching the label
	 * id and name for every track, not just this trackId.
	 */
	@Override
	public void logRemoveLabelOperation(int trackId, int labelId, String labelName) {
		SQLiteDatabase db = getWritableDb();
		ContentValues contentValues = new ContentValues();
		contentValues.put("operation", "delete");
		contentValues.put("labelId", labelId);
		contentValues.put("labelName", labelName);
		contentValues.put("trackId", trackId);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date();
		contentValues.put("operationTime", sdf.format(d));
		try {
			db.insert("t_label_local_fail_log", null, contentValues);
			removeLabelOperationHistory(labelId, labelName);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
	}

	@Override
	public void removeLabelOperationHistory(int labelId, String labelName) {
		SQLiteDatabase db = getWritableDb();
		try {
			String[] whereArgs = {"add", labelId+""
					, labelName + ""};
			db.delete("t_label_local_fail_log",
					"operation=? and labelId=? and labelName=?",
					whereArgs);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
	}

	/**
	 * Clears t_label only. Link rows and mLabelBuffer are left unchanged;
	 * clearFavoriteLabelTableData and clearLabelBuffer handle those.
	 */
	@Override
	public void clearLabelTableData() {
		SQLiteDatabase db = getWritableDb();
		try {
			db.delete("t_label", null, null);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
	}

	@Override
	public void clearFavoriteLabelTableData() {
		SQLiteDatabase db = getWritableDb();
		try {
			db.delete("t_favorites_labels", null, null);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
	}
	@Override
	public void clearLabelBuffer(){
		mLabelBuffer.clear();
	}

	@Override
	public void clearFavoriteOperationTableData() {
		SQLiteDatabase db = getWritableDb();
		try {
			db.delete("t_favorite_local_fail_log", null, null);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
	}

	@Override
	public void clearLabelOperationTableData() {
		SQLiteDatabase db = getWritableDb();
		try {
			db.delete("t_label_local_fail_log", null, null);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
	}

	/**
	 * Groups the favorite fail log by operation and trackId, giving one record per pair with its
	 * latest time. For example, rows add/5 at 10:00, add/5 at 11:00 and delete/5 at 12:00 give two
	 * records: add at 11:00 and delete at 12:00. The track object comes from mDataFavorite, so a
	 * track no longer there yields a record without one. Returns null on any error.
	 */
	@Override
	public List<SyncOperationRecord<PlayListItem>> queryClientFavoriteFailOperations() {
		SQLiteDatabase db = getReadableDb();
		Cursor query = null;
		List<SyncOperationRecord<PlayListItem>> records = new ArrayList<SyncOperationRecord<PlayListItem>>();
		try {
			String[] columns = { "operation", "trackId", "MAX(operationTime)"};
			query = db.query(
					"t_favorite_local_fail_log", columns,
					null, null, "operation,trackId", null,
					"operationTime ASC");
			if (query != null) {
				query.moveToFirst();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				while (!query.isAfterLast()) {
					int operation_index = query
							.getColumnIndex("operation");
					String opeation = query.getString(operation_index);
					
					int trackid_index = query
							.getColumnIndex("trackId");
					int trackId = query.getInt(trackid_index);
					
					int operationTime_index = query
							.getColumnIndex("MAX(operationTime)");
					String operationTime = query.getString(operationTime_index);


					SyncOperationRecord<PlayListItem> record = new SyncOperationRecord<PlayListItem>();
					if(opeation != null){
						record.setOperation(opeation);
					}
					
					PlayListItem playListItem = queryFromFavorites(trackId);
					if(playListItem != null){
						record.setOperatedObject(playListItem);
					}
					
					Date date = sdf.parse(operationTime);
					if(date!=null){
						record.setOperatedTime(date);
					}
					records.add(record);
					query.moveToNext();
				}
			}else{
				return records;
			}

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			return null;
		}finally{
			if(query != null)
				query.close();
			if(db!=null)
				dbClose(db);
		}
		return records;
	}

	/**
	 * Groups the label fail log by operation and labelName. In SQLite, bare columns beside a
	 * single max() take their values from the row holding the maximum, so labelId and trackId come
	 * from the latest row of each group. The trackId goes into the record's extra field as text.
	 */
	@Override
	public List<SyncOperationRecord<Label>> queryClientLabelFailOperations() {
		SQLiteDatabase db = getReadableDb();
		Cursor query = null;
		List<SyncOperationRecord<Label>> records = new ArrayList<SyncOperationRecord<Label>>();
		try {
			String[] columns = { "operation", "labelId", "labelName", "trackId", "MAX(operationTime)"};
			query = db.query(
					"t_label_local_fail_log", columns,
					null, null, "operation,labelName", null,
					"operationTime ASC");
			if (query != null) {
				query.moveToFirst();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				while (!query.isAfterLast()) {
					int operation_index = query
							.getColumnIndex("operation");
					String opeation = query.getString(operation_index);
					
					int labelId_index = query
							.getColumnIndex("labelId");
					int labelId = query.getInt(labelId_index);
					
					int labelName_index = query
							.getColumnIndex("labelName");
					String labelName = query.getString(labelName_index);
					
					int trackid_index = query
							.getColumnIndex("trackId");
					Integer trackId = query.getInt(trackid_index);
					
					int operationTime_index = query
							.getColumnIndex("MAX(operationTime)");
					String operationTime = query.getString(operationTime_index);


					SyncOperationRecord<Label> record = new SyncOperationRecord<Label>();
					record.setOperation(opeation);
					Label label = new Label();
					label.setLabelId(labelId);
					label.setLabelName(labelName);
					label.setLabelFrom("C");
					record.setOperatedObject(label);
					Date date = sdf.parse(operationTime);
					record.setOperatedTime(date);
					record.setExtra(trackId.toString());
					records.add(record);
					query.moveToNext();
				}
			}else{
				return records;
			}

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			return null;
		}finally{
			if(query != null)
				query.close();
			if(db!=null)
				dbClose(db);
		}
		return records;
	}

	/**
	 * Returns the cached set when present. Otherwise, while mDataFavorite exists, it caches that
	 * map's live key set, which follows later map changes; only with a null map does it read
	 * t_favorites. A read error returns null and leaves an empty set cached.
	 */
	@Override
	public Set<Integer> getFavoriteTrackIds(){
		if(mFavoriteTrackIds != null)
			return mFavoriteTrackIds;
		mFavoriteTrackIds = new HashSet<Integer>();
		if(mDataFavorite == null){
			SQLiteDatabase db = null;
			Cursor query = null;
			db = getReadableDb();
			try {
				String[] columns = {"trackId"};
				query = db.query("t_favorites", columns, null,null, null, null, null, null);
				if(query != null){
					query.moveToFirst();
					while(!query.isAfterLast()){
						int trackId_index = query.getColumnIndex("trackId");
						int trackId = query.getInt(trackId_index);
						mFavoriteTrackIds.add(trackId);
						query.moveToNext();
					}
				}

			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
				return null;
			}finally {
				if (query != null)
					query.close();
				if(db!=null)
					dbClose(db);
			}
		}else{
			mFavoriteTrackIds = mDataFavorite.keySet();
		}
		return mFavoriteTrackIds;
	}

	/**
	 * Checks mDataFavorite only, so a favorite added through addToFavorites counts even before any
	 * table write.
	 */
	@Override
	public boolean isInFavorite(int trackId) {
		return mDataFavorite.keySet().contains(trackId);
	}

	/**
	 * Keeps server favorites by trackId; a later item with the same id replaces the earlier one.
	 */
	@Override
	public void addServerFavItemToLocal(PlayListItem item) {
		if(mServerTrackBuffer == null){
			mServerTrackBuffer = new HashMap<Integer, PlayListItem>();
		}
		mServerTrackBuffer.put(item.getTrackId(), item);
	}

	/**
	 * Stores a batch of incoming messages in one transaction. The whole batch is skipped when
	 * messages is null or another thread holds the lock. msgType 16 goes to the group table with
	 * its groupId; every other type goes to t_youlin_message. receiverId 0 and a fixed receiver
	 * nick mark a row as received. isReaded is stored inverted: "0" for read and "1" for unread,
	 * the value the count queries look for.
	 */
	@Override
	public void logYouLinReceivedMessage(ArrayList<Message> messages) {
		SQLiteDatabase db = getWritableDb();
		try {
			if (messages != null && !db.isDbLockedByOtherThreads()) {
				db.beginTransaction();
				for (Message message : messages) {
					ContentValues contentValues = null;
					if(message.getMsgType()==16){
						contentValues = new ContentValues();
						contentValues.put("groupId", message.getFamilyId());
						contentValues.put("senderId", message.getSender());
						if(message.getSenderNick()!=null){
							if(message.getSenderNick().length()==0){
								// An empty or null nick is replaced by a fixed prefix followed by
								// the sender id, so the conversation list always has a name to
								// show.
								contentValues.put("senderNick", ("用户" + message.getSender()));
							}else{
								contentValues.put("senderNick", message.getSenderNick());
							}
						}else{
							contentValues.put("senderNick", ("用户" + message.getSender()));
						}
		
						String time = null;
						// A missing or empty send time becomes the current local time in the same
						// yyyy-MM-dd HH:mm:ss form used elsewhere.
						if (message.getSendTime() == null||"".equals(message.getSendTime())) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date d = new Date();
							time = sdf.format(d);
						}else{
							time = message.getSendTime();
						}
						contentValues.put("receiverId", 0);
						contentValues.put("receiverNick", "我");
						contentValues.put("content", message.getContent());
						contentValues.put("sendTime", time);
						contentValues.put("msgType", message.getMsgType());
						contentValues.put("extended", message.getExtended());
						contentValues.put("attrUserId",LhbApplication.getInstance().getUserId());
						if(message.isRead()){
							contentValues.put("isReaded", "0");
						}else{
							contentValues.put("isReaded", "1");
						}
						contentValues.put("herPic", message.getSenderHeadPortrait());
						contentValues.put("herSex" , message.getSenderSex());
						long result_m_id = db.insertOrThrow("t_youlin_group_message", null,
								contentValues);
						// insertOrThrow plus this check means any failed row throws before
						// setTransactionSuccessful, so the whole batch, summary updates included,
						// is rolled back.
						if (result_m_id <= 0) {
							throw new SQLException(
									"Failed to insert row into t_youlin_group_message");
						}
						// Runs on the same handle inside the open transaction, so the conversation
						// summary commits or rolls back together with the message row.
						updateLastMessage(message, db);
					}else{
					contentValues = new ContentValues();
					contentValues.put("senderId", message.getSender());
					if(message.getSenderNick()!=null){
						if(message.getSenderNick().length()==0){
							contentValues.put("senderNick", ("用户" + message.getSender()));
						}else{
							contentValues.put("senderNick", message.getSenderNick());
						}
					}else{
						contentValues.put("senderNick", ("用户" + message.getSender()));
					}
	
					String time = null;
					if (message.getSendTime() == null||"".equals(message.getSendTime())) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date d = new Date();
						time = sdf.format(d);
					}else{
						time = message.getSendTime();
					}
					contentValues.put("receiverId", 0);
					contentValues.put("receiverNick", "我");
					contentValues.put("content", message.getContent());
					contentValues.put("sendTime", time);
					contentValues.put("msgType", message.getMsgType());
					contentValues.put("extended", message.getExtended());
					contentValues.put("attrUserId",LhbApplication.getInstance().getUserId());
					if(message.isRead()){
						contentValues.put("isReaded", "0");
					}else{
						contentValues.put("isReaded", "1");
					}
					contentValues.put("herPic", message.getSenderHeadPortrait());
					contentValues.put("herSex" , message.getSenderSex());
					long result_m_id = db.insertOrThrow("t_youlin_message", null,
							contentValues);
					if (result_m_id <= 0) {
						throw new SQLException(
								"Failed to insert row into t_youlin_message");
					}
					updateLastMessage(message, db);
				}
				}
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached; otherwise it
			// rolls back.
			if (db.inTransaction())
				db.endTransaction();
			if(db != null)
				dbClose(db);
		}
	}
	/**
	 * Stores sent messages with senderId 0 marking them outgoing. A receiver of 0 is stored as
	 * -100, the id queryMessageRecordsByUser substitutes for user 0. Plain insert does not throw
	 * on failure, so a failed row does not roll back the others. A non-numeric sender sex makes
	 * Integer.valueOf throw and does roll back the batch.
	 */
	@Override
	public void logYouLinSentOutMessage(ArrayList<Message> messages) {
		SQLiteDatabase db = getWritableDb();
		try {
			if (!db.isDbLockedByOtherThreads()) {
				db.beginTransaction();
				for (Message message : messages) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("senderId", 0);
					contentValues.put("senderNick", "我");
					if(message.getReceiver() == 0){
						contentValues.put("receiverId", -100);
					}else{
						contentValues.put("receiverId", message.getReceiver());
					}
					
					contentValues.put("receiverNick", message.getReceiverNick());
					contentValues.put("content", message.getContent());
					contentValues.put("sendTime", message.getSendTime());
					contentValues.put("msgType", message.getMsgType());
					contentValues.put("extended", message.getExtended());
					contentValues.put("attrUserId",LhbApplication.getInstance().getUserId());
					contentValues.put("herSex" , Integer.valueOf(message.getSenderSex()));
					if(message.getMsgType() == 16){
						contentValues.put("groupId", message.getFamilyId());
						db.insert("t_youlin_group_message", null,
								contentValues);
					}else{
						db.insert("t_youlin_message", null,
								contentValues);
					}
					updateLastMessage(message, db);
				}
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		} finally {
			try {
				if (db.inTransaction())
					db.endTransaction();
				if(db != null)
					dbClose(db);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}
	
	/**
	 * Upserts the conversation summary keyed by (current user, tUserId). For group messages
	 * tUserId is the family id and the nick and portrait come from the current user's family. For
	 * direct messages it is the receiver when the current user sent the message and the sender
	 * otherwise. An unread message adds 1 to msgCount, starting at 1 for a new row. A read one
	 * resets it to 0. For example, two unread messages then a read one leave 1, 2, then 0.
	 */
	public void updateLastMessage(Message message,SQLiteDatabase db){
		Cursor query = null;
		try{
			ContentValues contentValues = new ContentValues();
			String[] whereStr = null;
			contentValues.put("userId", LhbApplication.getInstance().getUserId());
			int tUserId = 0;
			if(message.getMsgType() == 16){
				contentValues.put("tUserId", message.getFamilyId());
				contentValues.put("nickName", LhbApplication.getInstance().getCurrentUser().getFamilyName());
				contentValues.put("groupId", LhbApplication.getInstance().getCurrentUser().getFamilyId());
				contentValues.put("gender", message.getSenderSex());
				contentValues.put("portrait", LhbApplication.getInstance().getCurrentUser().getFamilyLogo());
				tUserId = message.getFamilyId();
			}else{
				if(message.getSender() == LhbApplication.getInstance().getUserId()){
					contentValues.put("tUserId", message.getReceiver());
					contentValues.put("nickName", message.getReceiverNick());
					contentValues.put("groupId", 0);
					tUserId = message.getReceiver();
				}else{
					contentValues.put("tUserId", message.getSender());
					contentValues.put("nickName", message.getSenderNick());
					contentValues.put("gender", message.getSenderSex());
					contentValues.put("portrait", message.getSenderHeadPortrait());
					contentValues.put("groupId", 0);
					tUserId = message.getSender();
				}
			}
			
			contentValues.put("lastTime", message.getSendTime());
			contentValues.put("content", message.getContent());
			contentValues.put("msgType", message.getMsgType());
			whereStr = new String[] { LhbApplication.getInstance().getUserId() + "",
					tUserId + "" };
			if(!message.isRead()){
				String countSql = "select msgCount from t_youlin_last_message where userId=? and tUserId=?";
				query = db.rawQuery(countSql, whereStr);
				// The unread branch updates only when a summary row exists and otherwise inserts;
				// the read branch below upserts by checking the update's row count instead.
				if(query != null && query.getCount()>0){
					query.moveToFirst();
					int count_unread = query.getInt(query.getColumnIndex("msgCount"))+1;
					contentValues.put("msgCount", count_unread);
					db.update("t_youlin_last_message", contentValues, "userId=? and tUserId=?", whereStr);
				}else{
					contentValues.put("msgCount", 1);
					db.insert("t_youlin_last_message", null, contentValues);
				}
			}else{
				contentValues.put("msgCount", 0);
				int row_count = db.update("t_youlin_last_message", contentValues, "userId=? and tUserId=?", whereStr);
				if(row_count == 0){
					db.insert("t_youlin_last_message", null, contentValues);
				}
			}
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}finally{
			if(query!=null)
				query.close();
		}
	}
	

	/**
	 * Lists up to 10 (senderId, receiverId) groups for the current owner, latest first. The peer
	 * is the receiver for outgoing rows (senderId 0) and the sender otherwise. One peer can appear
	 * as both sender and receiver group, so duplicates are dropped and fewer than 10 users may
	 * come back. Returns null when another thread holds the lock or on error.
	 */
	@Override
	public List<User> queryAllMessageRecordUsers() {
		SQLiteDatabase db = getReadableDb();
		Cursor query = null;
		List<User> records = new ArrayList<User>();
			try {
				if (!db.isDbLockedByOtherThreads()) {
					String[] columns = { "senderId", "senderNick", 
							"receiverId", "receiverNick", "(select count(isReaded) from t_youlin_message where isReaded=1) as c"};
					String[] whereStr = { LhbApplication.getInstance().getUserId()+""};
					query = db.query("t_youlin_message", columns,
							"attrUserId=?", whereStr,
							"senderId,receiverId", null,  "MAX(sendTime) DESC","10");
					if (query != null) {
						query.moveToFirst();
						while (!query.isAfterLast()) {
							int senderId_index = query.getColumnIndex("senderId");
							int senderId = query.getInt(senderId_index);
							
							int senderNick_index = query.getColumnIndex("senderNick");
							String senderNick = query.getString(senderNick_index);
							
							int receiverId_index = query.getColumnIndex("receiverId");
							int receiverId = query.getInt(receiverId_index);
							
							int receiverNick_index = query.getColumnIndex("receiverNick");
							String receiverNick = query.getString(receiverNick_index);
							
							int show_index = query.getColumnIndex("c");
							query.getInt(show_index);

							User user = new User();
							if(senderId == 0){
								user.setUserId(receiverId);
								user.setNickName(receiverNick);
							}else{
								user.setUserId(senderId);
								user.setNickName(senderNick);
							}
							boolean isDuplicate = false;
							for(User listedUser : records){
								if(listedUser.getUserId() == user.getUserId()){
									isDuplicate = true;
								}
							}
							if(!isDuplicate){
								records.add(user);
							}
							query.moveToNext();
						}
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
				return null;
			}finally{
				if(query != null)
					query.close();
				if(db!=null)
					dbClose(db);
			}
		return records;
	}

	@Override
	public List<Message> queryAllMessageRecordMessages(int pageSize,int currentPage) {
		return getMessageRecord(currentPage, pageSize);
	}
	
	
	/**
	 * Maps a t_youlin_message row to a Message. For outgoing rows (senderId 0) the receiver is
	 * reported as sender, so the peer is what shows. isReaded 1 means unread. A missing column
	 * makes getColumnIndex return -1 and the next get throw; the catch returns the message with
	 * the fields read so far.
	 */
	public Message setMessageByCursor(Cursor query){
			Message message = new Message();
			try{
				int senderid_index = query.getColumnIndex("senderId");
				int senderId = query.getInt(senderid_index);
				
				int receiverId_index = query.getColumnIndex("receiverId");
				int receiverId = query.getInt(receiverId_index);
				
				int messageId_index = query.getColumnIndex("messageId");
				int messageId = query.getInt(messageId_index);
				
				int senderNick_index = query.getColumnIndex("senderNick");
				String senderNick = query.getString(senderNick_index);
				
				int receiverNick_index = query.getColumnIndex("receiverNick");
				String receiverNick = query.getString(receiverNick_index);
				
				int content_index = query.getColumnIndex("content");
				String content = query.getString(content_index);
				
				int sendTime_index = query.getColumnIndex("sendTime");
				String sendTime = query.getString(sendTime_index);
				
				int msgType_index = query.getColumnIndex("msgType");
				int msgType = query.getInt(msgType_index);
				
				int herPic_index = query.getColumnIndex("herPic");
				String herPic = query.getString(herPic_index);
				
				int isReaded_index = query.getColumnIndex("isReaded");
				int isReaded = query.getInt(isReaded_index);
				
				int herSex_index = query.getColumnIndex("herSex");
				int herSex = query.getInt(herSex_index);
				
				message.setMessageId(messageId);
				if(senderId == 0){
					message.setSender(receiverId);
					message.setSenderNick(receiverNick);
				}else{
					message.setSender(senderId);
					message.setSenderNick(senderNick);
				}
				message.setReceiver(receiverId);
				message.setReceiverNick(receiverNick);
				message.setContent(content);
				message.setSendTime(sendTime);
				message.setMsgType(msgType);
				message.setSenderHeadPortrait(herPic);
				message.setSenderSex(herSex+"");
				if(isReaded == 1){
					message.setRead(false);
				}else{
					message.setRead(true);
				}
			}catch(Exception e){
				LogUtil.d(getClass().getName(), "", e);
			}
		return message;
	}
	
	
	/**
	 * Sets each message's unread count: incoming rows (receiverId 0, isReaded 1) from that
	 * message's sender for the current owner. One cursor variable is reused and the previous
	 * cursor closed before each query.
	 */
	public void setMessageRecordUnread(List<Message> sub_records){
		SQLiteDatabase db = getReadableDb();
		Cursor query = null;
		String countSql = null;
		try{
			for(Message message : sub_records){
				String[] whereStrCount = { "" + message.getSender() ,
						"" + LhbApplication.getInstance().getUserId()};
				try{
					countSql = "select count(isReaded) as c from t_youlin_message  where isReaded=1 and receiverId=0 and senderId=? and attrUserId=?";
					if(query != null)
						query.close();
					query = db.rawQuery(countSql, whereStrCount);
					if(query!=null){
						query.moveToFirst();
						int c = query.getInt(query
								.getColumnIndex("c"));
						message.setUnReadNum(c);
					}
				}catch(Exception e){
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}finally{
			if(query != null)
				query.close();
			if(db!=null)
				dbClose(db);
		}
	}
	
	/**
	 * Keyset paging, newest first. Page 1 resets lastMessageId; a later page with no cursor yet
	 * returns null. Each page asks only for ids below the last one returned. For example, with
	 * pageSize 20, page 1 returns ids 100 to 81, and page 2 returns 80 to 61. The page number is
	 * not used as an offset, so pages must be requested in order. The cursor is shared by all
	 * users, so switching conversation means starting again at page 1.
	 */
	@Override
	public List<Message> queryMessageRecordsByUser(User user,int pageSize,int currentPage) {
		SQLiteDatabase db = getReadableDb();
		Cursor query = null;
		List<Message> records = new ArrayList<Message>();
		if(currentPage == 1){
			lastMessageId = 0;
		}
		if(currentPage>1 && lastMessageId == 0){
			return null;
		}
		if(user.getUserId() == 0){
			// Changes the caller's User: id 0 becomes -100 so it matches outgoing rows stored with
			// receiverId -100.
			user.setUserId(-100);
		}
		String[] whereStr = new String[3];
		whereStr[0] = LhbApplication.getInstance().getUserId()+"";
		whereStr[1] = user.getUserId() + "";
		whereStr[2] = user.getUserId() + "";
			try {
				if (!db.isDbLockedByOtherThreads()) {
					String sql = "select messageId,senderId,senderNick,receiverId,receiverNick,content,sendTime,msgType,extended,herSex,herPic from t_youlin_message where attrUserId=? AND (senderId=? OR receiverId=?) ";
					if(lastMessageId>0){
						sql += "and messageId < " +lastMessageId;
					}
					sql += " order by messageId desc limit 0," + pageSize;
					query = db.rawQuery(sql, whereStr);
					if (query != null) {
						query.moveToFirst();
						while (!query.isAfterLast()) {
							int messageId_index = query.getColumnIndex("messageId");
							int messageId = query.getInt(messageId_index);
							lastMessageId = messageId;
							int senderId_index = query.getColumnIndex("senderId");
							int senderId = query.getInt(senderId_index);
							
							
							int senderNick_index = query.getColumnIndex("senderNick");
							String senderNick = query.getString(senderNick_index);
							
							
							int receiverId_index = query.getColumnIndex("receiverId");
							int receiverId = query.getInt(receiverId_index);
							
							
							int receiverNick_index = query.getColumnIndex("receiverNick");
							String receiverNick = query.getString(receiverNick_index);
							
							int content_index = query.getColumnIndex("content");
							String content = query.getString(content_index);
							
							int sendTime_index = query.getColumnIndex("sendTime");
							String sendTime = query.getString(sendTime_index);
							
							int msgType_index = query.getColumnIndex("msgType");
							int msgType = query.getInt(msgType_index);
							
							int extended_index = query.getColumnIndex("extended");
							String extended = query.getString(extended_index);
							
							int herSex_index = query.getColumnIndex("herSex");
							int herSex = query.getInt(herSex_index);
							
							int herPic_index = query.getColumnIndex("herPic");
							String herPic = query.getString(herPic_index);
							
							Message message = new Message();
							message.setMessageId(messageId);
							message.setSender(senderId);
							message.setSenderNick(senderNick);
							message.setReceiver(receiverId);
							message.setReceiverNick(receiverNick);
							message.setContent(content);
							message.setSendTime(sendTime);
							message.setMsgType(msgType);
							message.setExtended(extended);
							message.setSenderSex(herSex+"");
							message.setSenderHeadPortrait(herPic);
							records.add(message);
							query.moveToNext();
						}
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
				return null;
			}finally{
				if(query != null)
					query.close();
				if(db!=null)
					dbClose(db);
			}
		return records;
	}

	/**
	 * Same keyset paging as queryMessageRecordsByUser, using lastGroupMessageId and filtering by
	 * owner and groupId. Each message carries its groupId as family id.
	 */
	@Override
	public List<Message> queryGroupMessageRecords(User user,int groupId,int pageSize,int currentPage) {
		SQLiteDatabase db = getReadableDb();
		Cursor query = null;
		List<Message> records = new ArrayList<Message>();
		if(currentPage == 1){
			lastGroupMessageId = 0;
		}
		if(currentPage>1 && lastGroupMessageId == 0){
			return null;
		}
		if(user.getUserId() == 0){
			user.setUserId(-100);
		}
		String[] whereStr = new String[2];
		whereStr[0] = LhbApplication.getInstance().getUserId()+"";
		whereStr[1] = groupId+"";
			try {
				if (!db.isDbLockedByOtherThreads()) {
					String sql = "select groupId,messageId,senderId,senderNick,receiverId,receiverNick,content,sendTime,msgType,extended,herSex,herPic from t_youlin_group_message where attrUserId=? AND groupId=? ";
					if(lastGroupMessageId>0){
						sql += "and messageId < " +lastGroupMessageId;
					}
					sql += " order by messageId desc limit 0," + pageSize;
					query = db.rawQuery(sql, whereStr);
					if (query != null) {
						query.moveToFirst();
						while (!query.isAfterLast()) {
							int messageId_index = query.getColumnIndex("messageId");
							int messageId = query.getInt(messageId_index);
							lastGroupMessageId = messageId;
							int senderId_index = query.getColumnIndex("senderId");
							int senderId = query.getInt(senderId_index);
							
							int gId_index = query.getColumnIndex("groupId");
							int gId = query.getInt(gId_index);
							
							int senderNick_index = query.getColumnIndex("senderNick");
							String senderNick = query.getString(senderNick_index);
							
							
							int receiverId_index = query.getColumnIndex("receiverId");
							int receiverId = query.getInt(receiverId_index);
							
							
							int receiverNick_index = query.getColumnIndex("receiverNick");
							String receiverNick = query.getString(receiverNick_index);
							
							int content_index = query.getColumnIndex("content");
							String content = query.getString(content_index);
							
							int sendTime_index = query.getColumnIndex("sendTime");
							String sendTime = query.getString(sendTime_index);
							
							int msgType_index = query.getColumnIndex("msgType");
							int msgType = query.getInt(msgType_index);
							
							int extended_index = query.getColumnIndex("extended");
							String extended = query.getString(extended_index);
							
							int herSex_index = query.getColumnIndex("herSex");
							int herSex = query.getInt(herSex_index);
							
							int herPic_index = query.getColumnIndex("herPic");
							String herPic = query.getString(herPic_index);
							
							Message message = new Message();
							message.setFamilyId(gId);
							message.setMessageId(messageId);
							message.setSender(senderId);
							message.setSenderNick(senderNick);
							message.setReceiver(receiverId);
							message.setReceiverNick(receiverNick);
							message.setContent(content);
							message.setSendTime(sendTime);
							message.setMsgType(msgType);
							message.setExtended(extended);
							message.setSenderSex(herSex+"");
							message.setSenderHeadPortrait(herPic);
							records.add(message);
							query.moveToNext();
						}
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
				return null;
			}finally{
				if(query != null)
					query.close();
				if(db!=null)
					dbClose(db);
			}
		return records;
	}
	/**
	 * Sums msgCount over all of the current user's summary rows. Returns 0 when another thread
	 * holds the lock or on error.
	 */
	@Override
	public int countAllUnReadedMessage() {
		SQLiteDatabase db = getReadableDb();
		Cursor query = null;
		int count = 0;
		String[] whereStr = { LhbApplication.getInstance().getUserId() + "" };
		try {
			if (db.isDbLockedByOtherThreads()) {
				return 0;
			}
			String countSql = "select sum(msgCount) as c from t_youlin_last_message  where userId=?";
			query = db.rawQuery(countSql, whereStr);
			if (query != null) {
				query.moveToFirst();
				count = query.getInt(query
						.getColumnIndex("c"));
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			count = 0;
		} finally {
			if (query != null)
				query.close();
			if(db!=null)
				dbClose(db);
		}
		return count;
	}

	/**
	 * Marks incoming unread rows as read (isReaded "0") for one sender, or for one group when
	 * msgType is 16. The same two arguments fill the senderId or groupId slot and the owner slot.
	 * It counts first and updates only when the count is above 0. Returns rows changed. The
	 * summary's msgCount is left alone; setUnReadMessageCountByUser clears that.
	 */
	@Override
	public int updateUnReadMessageByUser(int senderId , int msgType) {
		SQLiteDatabase db = getWritableDb();
		Cursor query = null;
		int updateCount = 0;
		ContentValues values = new ContentValues();
		values.put("isReaded" , "0");
		String[] whereStr = {
				"" + senderId,
				"" + LhbApplication.getInstance().getUserId() };
		try {
			if (db.isDbLockedByOtherThreads()) {
				return 0;
			}
			String countSql = "select count(isReaded) as c from t_youlin_message  where isReaded=1 and receiverId=0 and senderId=? and attrUserId=?";
			if(msgType == 16){
				countSql = "select count(isReaded) as c from t_youlin_group_message  where isReaded=1 and receiverId=0 and groupId=? and attrUserId=?";
			}
			query = db.rawQuery(countSql, whereStr);
			if (query != null) {
				query.moveToFirst();
				int count = query.getInt(query
						.getColumnIndex("c"));
				if(count>0){
					if(msgType==16){
						updateCount = db.update("t_youlin_group_message", values,
								"receiverId=0 and isReaded=1 and groupId=? and attrUserId=?" , whereStr);	
					}else{
						updateCount = db.update("t_youlin_message", values,
								"receiverId=0 and isReaded=1 and senderId=? and attrUserId=?" , whereStr);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			updateCount = 0;
		} finally {
			if (query != null)
				query.close();
			if(db!=null)
				dbClose(db);
		}
		return updateCount;
	}

	/**
	 * Zeroes msgCount in one summary row; returns rows updated, which is 0 when another thread
	 * holds the lock or no row exists.
	 */
	@Override
	public int setUnReadMessageCountByUser(int tUserId) {
		int updateCount = 0;
		SQLiteDatabase db = getWritableDb();
		try {
			if(db.isDbLockedByOtherThreads()){
				return updateCount;
			}
			ContentValues values = new ContentValues();
			values.put("msgCount", "0");
			String[] whereStr = { LhbApplication.getInstance().getUserId()+"",""+tUserId };
			updateCount = db.update("t_youlin_last_message",
					values, "userId=? and tUserId=?",
					whereStr);
			
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
		return updateCount;
		
	}
	
	/**
	 * Deletes one direct message by id; the conversation summary is left unchanged.
	 */
	@Override
	public void deleteYouLinMessage(int messageId) {
		SQLiteDatabase db = getWritableDb();
		try {
			db.delete("t_youlin_message", "messageId=?",new String[]{messageId+""});
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally {
			if(db!=null)
				dbClose(db);
		}
	}

	/**
	 * In one transaction: msgType 0 deletes direct messages in both directions for the current
	 * owner, and 16 deletes the group's messages by groupId with no owner filter. For any msgType
	 * the summary row for this peer or group is then removed.
	 */
	@Override
	public void deleteYouLinMessageByUserId(int userId,int msgType) {
		SQLiteDatabase db = getWritableDb();
		try {
			db.beginTransaction();
			if(msgType == 0){//点对点消息
				db.delete("t_youlin_message", "(senderId=? OR receiverId=?) and attrUserId=?",new String[]{userId+"",userId+""
					,LhbApplication.getInstance().getUserId()+""});
			}else if(msgType == 16){//群消息
				db.delete("t_youlin_group_message", "groupId=?",new String[]{userId+""});
			}
			db.delete("t_youlin_last_message",
					"userId=? and tUserId=?",
							new String[]{
					LhbApplication.getInstance().getUserId()+"",""+userId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally {
			db.endTransaction();
			if(db!=null)
				dbClose(db);
		}
	}

	/**
	 * Deletes the current owner's direct messages, group messages and summaries together in one
	 * transaction; other owners' rows stay.
	 */
	@Override
	public void clearAllYouLinMessage() {
		SQLiteDatabase db = getWritableDb();
		try {
			db.beginTransaction();
			db.delete("t_youlin_message", "attrUserId=?",new String[]{LhbApplication.getInstance().getUserId()+""});
			db.delete("t_youlin_group_message", "attrUserId=?",new String[]{LhbApplication.getInstance().getUserId()+""});
			db.delete("t_youlin_last_message", "userId=?",new String[]{LhbApplication.getInstance().getUserId()+""});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally {
			db.endTransaction();
			if(db!=null)
				dbClose(db);
		}
	}

	/**
	 * Returns the cached scan unless it is null or isInitAgain is set. Each music file gets a
	 * second MediaStore query for its album art. Items are flagged prepared, downloaded and hasLrc
	 * and sorted by title. If the scan throws partway, the tracks read so far are kept.
	 */
	@Override
	public PlayList loadLocalMusicPlayList(boolean isInitAgain) {
		if(localMusicPlayList == null || isInitAgain){
			localMusicPlayList = new PlayList();
			String[] projections ={
					MediaStore.Audio.Media._ID, 
					MediaStore.Audio.Media.DISPLAY_NAME ,
					MediaStore.Audio.Media.TITLE, 
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.ALBUM_ID
			};
			// skip files inside the app's own buffer directory
			String[] selectionArgs = {LhbConstant.BASE_PATH + "Buff/" + "%","1"};
			Cursor cursor= null;
			try {
				cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projections, MediaStore.Audio.Media.DATA +" not like ? and "+MediaStore.Audio.Media.IS_MUSIC +"=?", selectionArgs, null);
				String regex = "-|_";
				while (cursor.moveToNext()) {
					PlayListItem playListItem = new PlayListItem();
					// local tracks use negative ids so they never clash with server track ids
					int id = 0 - cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)) ;
					String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
					String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
					String creator = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
					String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
					String uri = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
					int album_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
					
					Cursor cursor_albumArt = null;
					try{
						Uri albumArtIdUri = ContentUris.withAppendedId(sArtworkUri, album_id);
						cursor_albumArt = context.getContentResolver().query(
								albumArtIdUri,
				                null, null, null, null);
						if(cursor_albumArt != null && cursor_albumArt.getCount()>0){
							cursor_albumArt.moveToFirst();
							// The album art row may lack a DATA column, so its index is checked
							// before reading to avoid getString(-1).
							if(cursor_albumArt.getColumnIndex(MediaStore.Audio.Media.DATA) != -1){
								String localImageUrl = cursor_albumArt.getString(cursor_albumArt.getColumnIndex(MediaStore.Audio.Media.DATA));
								playListItem.setLocalImageUrl(localImageUrl);
							}

						}
					}catch(Exception e){
						LogUtil.d(getClass().getName(), "", e);
					}finally{
						if(cursor_albumArt != null)
							cursor_albumArt.close();
					} 
					// guess the artist from "title-artist" or "name_artist.ext" when the media store has none
					if((creator == null || "<unknown>".equals(creator)) && title != null){
						// For example, a creator of "<unknown>" with title "Song-Singer" gives
						// "Singer". With no separator in the title, the file name
						// "Song_Singer.mp3" gives "Singer" once the part after the dot is cut off.
						String[] str = title.split(regex);
						if(str.length>1){
							creator = str[1].trim();
						}else{
							String[] str_fileName = fileName.split(regex);
							if(str_fileName.length>1){
								int dotIndex = str_fileName[1].indexOf(".");
								creator = (dotIndex < 0 ? str_fileName[1] : str_fileName[1].substring(0, dotIndex)).trim();
							}
						}
					}
					if(album == null)
						album = "";
					
					playListItem.setTrackId(id);
					playListItem.setTitle(title);
					playListItem.setCreator(creator);
					playListItem.setAlbum(album);
					playListItem.setLocalUrl(uri);
					playListItem.setPrepared(true);
					playListItem.setDownloaded(true);
					playListItem.setHasLrc(true);
					playListItem.setSourceType(4);
					localMusicPlayList.addItem(playListItem);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}finally{
				if(cursor != null)
					cursor.close();
			}
			localMusicPlayList.setSourceType(4);
			localMusicPlayList.setRepeat(true);
			localMusicPlayList.sortItemsAsTitle();
		}
		return localMusicPlayList;
	}
	
	/**
	 * Upserts one t_privilege_record row per privilege type: it updates by type and inserts when
	 * nothing changed.
	 */
	@Override
	public void updatePrivilege(Privilege privilege) {
		SQLiteDatabase db = getWritableDb();
		try {
			String[] whereArgs = { privilege.getType()+"" };
			ContentValues values = new ContentValues();
			values.put("limitCount", privilege.getLimitCount());
			values.put("sendCount", privilege.getSendCount());
			values.put("sendTime", privilege.getSendTime());
			values.put("type", privilege.getType());
			int row_count = db.update("t_privilege_record", values, "type=?",
					whereArgs);
			if (row_count == 0) {
				db.insert("t_privilege_record", null, values);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
	}

	/**
	 * Walks all rows for the type but keeps only the last one read. Returns null when no row
	 * matches or on error. sendTime is stored as text and parsed with Long.valueOf, so a
	 * non-numeric value makes the whole call return null.
	 */
	@Override
	public Privilege queryPrivilege(int type) {
		SQLiteDatabase db = getReadableDb();
		Cursor query = null;
		Privilege p = null;
		try {
			String[] columns = { "sendTime", "type", "sendCount", "limitCount" };
			query = db.query("t_privilege_record", columns,
					"type=?", new String[]{type+""}, null, null, null, null);
			if (query == null) {
				return null;
			}
			query.moveToFirst();
			while (!query.isAfterLast()) {
				p = new Privilege();
				int count_sendTime = query.getColumnIndex("sendTime");
				String sendTime = query.getString(count_sendTime);
				
				int count_sendCount = query.getColumnIndex("sendCount");
				int sendCount = query.getInt(count_sendCount);
				
				int count_limitCount = query.getColumnIndex("limitCount");
				int limitCount = query.getInt(count_limitCount);
				p.setSendTime(Long.valueOf(sendTime));
				p.setSendCount(sendCount);
				p.setType(type);
				p.setLimitCount(limitCount);
				query.moveToNext();
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			return null;
		}finally {
			if (query != null)
				query.close();
			if(db!=null)
				dbClose(db);
		}
		return p;
	}

	/**
	 * Upserts by uId and current user. On insert, the new row id is written back into ur through
	 * setuId, so later calls with the same record update that row instead of adding another. The
	 * column is spelled "rigthType" in the table and must stay so.
	 */
	@Override
	public boolean updateUploadRecord(UploadRecord ur) {
		boolean isSuccess = true;
		SQLiteDatabase db = getWritableDb();
		try {
			PlayListItem playlistItem = ur.getPlayListItem(); 
			String[] whereArgs = {ur.getuId()+"",LhbApplication.getInstance().getUserId()+""};
			ContentValues values = new ContentValues();
			values.put("trackId", playlistItem.getTrackId());
			values.put("totalSize", ur.getTotalSize());
			values.put("uploadedSize", ur.getUploadedSize());
			values.put("title", playlistItem.getTitle());
			values.put("creator", playlistItem.getCreator());
			values.put("path", playlistItem.getLocalUrl());
			values.put("isDone", ur.getIsDone());
			values.put("uploadId", ur.getUploadId());
			values.put("rigthType", ur.getRightsType());
			values.put("userId", LhbApplication.getInstance().getUserId());
			int row_count = db.update("t_upload_record", values, "uId=? and userId=?",
					whereArgs);
			if (row_count == 0) {
			long _id = db.insert("t_upload_record", null, values);
				if(_id > 0){
					ur.setuId((int)_id);
				}
				System.out.println("uId="+_id);
			}
		} catch (Exception e) {
			isSuccess = false;
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
		return isSuccess;
	}
	/**
	 * Returns only unfinished uploads (isDone 0) of the current user, each with a minimal
	 * PlayListItem holding id, title, creator and path. Returns null on error.
	 */
	@Override
	public ArrayList<UploadRecord> queryUploadRecord() {
		SQLiteDatabase db = getReadableDb();
		Cursor query = null;
		ArrayList<UploadRecord> ur = new ArrayList<UploadRecord>();
		try {
			String[] whereAgr = { "0",LhbApplication.getInstance().getUserId()+"" };
			String[] columns = { "uId", "trackId", "totalSize", "uploadedSize", "title",
					"creator", "path", "uploadId", "rigthType" };
			query = db.query("t_upload_record", columns,
					"isDone=? and userId = ?", whereAgr, null, null, null, null);
			if (query == null) {
				return ur;
			}
			query.moveToFirst();
			while (!query.isAfterLast()) {
				UploadRecord p = new UploadRecord();
				PlayListItem item = new PlayListItem();
				
				item.setTrackId(query.getInt(query.getColumnIndex("trackId")));
				item.setTitle(query.getString(query.getColumnIndex("title")));
				item.setCreator(query.getString(query.getColumnIndex("creator")));
				item.setLocalUrl(query.getString(query.getColumnIndex("path")));
				p.setuId(query.getInt(query.getColumnIndex("uId")));
				p.setUploadId(query.getString(query.getColumnIndex("uploadId")));
				p.setTotalSize(query.getLong(query.getColumnIndex("totalSize")));
				p.setUploadedSize(query.getLong(query.getColumnIndex("uploadedSize")));
				p.setRightsType(query.getInt(query.getColumnIndex("rigthType")));
				p.setPlayListItem(item);
				
				ur.add(p);
				query.moveToNext();
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			return null;
		}finally {
			if (query != null)
				query.close();
			if (db != null)
				dbClose(db);
		}
		return ur;
	}
	
	/**
	 * True only when at least one row of the current user with this uId was deleted.
	 */
	@Override
	public boolean delUploadRecord(int uId) {
		boolean isSuccess = true;
		SQLiteDatabase db = getWritableDb();
		String[] whereArgs = { uId+"" ,LhbApplication.getInstance().getUserId()+"" };
		try {
			int result = db.delete("t_upload_record", "uId = ? and userId = ?", whereArgs);
			if(result > 0){
				isSuccess = true;
			}else{
				isSuccess= false;
			}
		} catch (Exception e) {
			isSuccess = false;
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
		return isSuccess;
	}
	
	/**
	 * Updates only trackId and uploadedSize, scoped by the given userId rather than the current
	 * one. It never inserts, so a missing row is a silent no-op that still returns true.
	 */
	@Override
	public boolean saveUploadedSize(UploadRecord ur,int userId) {
		boolean isSuccess = true;
		SQLiteDatabase db = getWritableDb();
		try {
			PlayListItem playlistItem = ur.getPlayListItem(); 
			String[] whereArgs = {ur.getuId()+"",userId+""};
			ContentValues values = new ContentValues();
			values.put("trackId", playlistItem.getTrackId());
			values.put("uploadedSize", ur.getUploadedSize());
			db.update("t_upload_record", values, "uId=? and userId=?",
					whereArgs);
		} catch (Exception e) {
			isSuccess = false;
			LogUtil.e(getClass().getName(), "", e);
		}finally{
			if(db!=null)
				dbClose(db);
		}
		return isSuccess;
	}


	/**
	 * Offset paging over the current user's conversation summaries, excluding tUserId 1, sorted by
	 * unread count then latest time. For example, pageSize 10 and page 3 start at offset 20. Page
	 * 1 also puts the tUserId 1 summary, when present, at the front, so it can hold pageSize + 1
	 * entries. Returns null when another thread holds the lock or on error.
	 */
	public List<Message> getMessageRecord(int currentPage,int pageSize) {	
		SQLiteDatabase db = getReadableDb();
		Cursor query = null;
		int startIndex = pageSize * (currentPage -1);
		if(currentPage == 1){
			startIndex =0;
		}
		List<Message> records = new ArrayList<Message>();
		// The same two arguments serve both queries: owner id and the excluded or pinned tUserId
		// 1.
		String[] whereArgs = {LhbApplication.getInstance().getUserId()+"",1+""};
			try {
				if (db.isDbLockedByOtherThreads()) {
					return null;
				}
				String sql = "select mId,userId,tUserId,gender,nickName,portrait,msgCount,msgCount,lastTime,content,msgType,groupId from t_youlin_last_message where userId=? and tUserId!=? order by msgCount desc,lastTime desc limit "
						+startIndex+","+pageSize;
				query = db.rawQuery(sql, whereArgs);
				if(query != null && query.getCount() > 0){
					query.moveToFirst();
					while (!query.isAfterLast()) {
						Message message = setMessageRecordByCursor(query);
						records.add(message);
						query.moveToNext();
					}
				}
				if(currentPage == 1){
					// the conversation with user 1 is always put at the top of the first page
					Cursor query2 = null;
					try{
						String sql2 = "select mId,userId,tUserId,gender,nickName,portrait,msgCount,msgCount,lastTime,content,msgType,groupId from t_youlin_last_message where userId=? and tUserId=? limit 1";
						query2 = db.rawQuery(sql2, whereArgs);
						if(query2 != null && query2.getCount() > 0){
							query2.moveToFirst();
							Message msg = setMessageRecordByCursor(query2);
							records.add(0,msg);
						}
					}catch(Exception e){
						LogUtil.d(getClass().getName(), "", e);
					}finally{
						if(query2 != null)
							query2.close();
					}
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
				return null;
			}finally{
				try {if (query != null) query.close();if(db!=null)dbClose(db); } catch (Exception e) {LogUtil.d(getClass().getName(), "", e);}
			}
		return records;
	}
	
	
	/**
	 * Maps a summary row to a Message: the peer or group is the sender, the current user is the
	 * receiver with the current nickname, msgCount becomes the unread number, and groupId becomes
	 * the family id.
	 */
	public Message setMessageRecordByCursor(Cursor query){
		Message message = new Message();
		try{
			int mId_index = query.getColumnIndex("mId");
			int mId = query.getInt(mId_index);
			
			int userId_index = query.getColumnIndex("userId");
			int userId = query.getInt(userId_index);
			
			int tUserId_index = query.getColumnIndex("tUserId");
			int tUserId = query.getInt(tUserId_index);
			
			int gender_index = query.getColumnIndex("gender");
			int gender = query.getInt(gender_index);
			
			int msgCount_index = query.getColumnIndex("msgCount");
			int msgCount = query.getInt(msgCount_index);
			
			int nickName_index = query.getColumnIndex("nickName");
			String nickName = query.getString(nickName_index);
			
			int portrait_index = query.getColumnIndex("portrait");
			String portrait = query.getString(portrait_index);
			
			int content_index = query.getColumnIndex("content");
			String content = query.getString(content_index);
			
			int lastTime_index = query.getColumnIndex("lastTime");
			String lastTime = query.getString(lastTime_index);
			
			int msgType_index = query.getColumnIndex("msgType");
			int msgType = query.getInt(msgType_index);
			
			int groupId_index = query.getColumnIndex("groupId");
			int groupId = query.getInt(groupId_index);
			
			message.setMessageId(mId);
			message.setSender(tUserId);
			message.setSenderNick(nickName);
			
			message.setReceiver(userId);
			message.setReceiverNick(LhbApplication.getInstance().getNickName());
			message.setContent(content);
			message.setSendTime(lastTime);
			message.setSenderHeadPortrait(portrait);
			message.setSenderSex(gender+"");
			message.setUnReadNum(msgCount);
			message.setMsgType(msgType);
			message.setFamilyId(groupId);
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}
	return message;
}

	/**
	 * Builds t_youlin_last_message from existing t_youlin_message rows, one summary per
	 * conversation. On success it sets "message_record" to true, which also makes dbClose start
	 * closing handles, beginning with this call's own in the finally block. The finally block then
	 * recomputes the application's unread total. Returns false when another thread holds the lock
	 * or on error.
	 */
	@Override
	public boolean importOldMessageRecord() {
		SQLiteDatabase db = getWritableDb();
		Cursor query = null;
		boolean state = false;
		try {
			if (db.isDbLockedByOtherThreads()) {
				return false;
			}
			long time_s = System.currentTimeMillis();
			String[] columns = { "messageId", "senderId", "senderNick", "receiverId",
					"receiverNick", "attrUserId", "content",
					"sendTime", "msgType", "herPic"
					, "herSex", "isReaded" };
			// Grouping by sender, receiver and owner without aggregates gives one row per group,
			// with column values from a row SQLite picks within the group.
			query = db.query("t_youlin_message", columns, null,
					null, "senderId,receiverId,attrUserId"
					, null, null);
			if (query != null && query.getCount()>0) {
				List<Integer> temp_senderIds = new ArrayList<Integer>();
				List<Integer> temp_receiveIds = new ArrayList<Integer>();
				List<Integer> temp_attrUserIds = new ArrayList<Integer>();
				query.moveToFirst();
				while (!query.isAfterLast()) {
					int senderid_index = query.getColumnIndex("senderId");
					int senderId = query.getInt(senderid_index);
					
					int receiverId_index = query.getColumnIndex("receiverId");
					int receiverId = query.getInt(receiverId_index);
			
					int attrUserId_index = query.getColumnIndex("attrUserId");
					int	attrUserId = query.getInt(attrUserId_index);
					
					int content_index = query.getColumnIndex("content");
					query.getString(content_index);
					
					// only one conversation per sender/receiver pair (either direction) and owner
					boolean isSkip = false;
					if(temp_senderIds.size()>0){
						for(int m=0;m<temp_senderIds.size();m++){
							// A pair already seen in either direction for the same owner is
							// skipped. For example, 0 to 7 for owner 3 is taken and a later 7 to 0
							// for owner 3 is skipped.
							if(((temp_senderIds.get(m) == senderId && temp_receiveIds.get(m) == receiverId) ||
									(temp_senderIds.get(m) == receiverId && temp_receiveIds.get(m) == senderId)	) && temp_attrUserIds.get(m) == attrUserId){
								isSkip = true;
								break;
							}
						}
					}
					if(isSkip){
						query.moveToNext();
						continue;
					}
					temp_senderIds.add(senderId);
					temp_receiveIds.add(receiverId);
					temp_attrUserIds.add(attrUserId);
					Cursor query2 = null;
					try{
						// For outgoing rows setMessageByCursor reports the receiver as sender, so
						// the peer id below is the other party in both directions.
						Message message = setMessageByCursor(query);
						try{
							String[] whereStrCount = { message.getSender()+"" ,
									attrUserId+""};
							String countSql = "select count(isReaded) as c from t_youlin_message  where isReaded=1 and receiverId=0 and senderId=? and attrUserId=?";
							query2 = db.rawQuery(countSql, whereStrCount);
							if(query2!=null){
								query2.moveToFirst();
								int c = query2.getInt(query2
										.getColumnIndex("c"));
								message.setUnReadNum(c);
							}
						}catch(Exception e){
							LogUtil.d(getClass().getName(), "", e);
						}
						ContentValues values = new ContentValues();
						values.put("userId", attrUserId);
						values.put("tUserId", message.getSender());
						// Null fields become empty text, or "0" for gender, so the summary row has
						// no nulls.
						values.put("nickName", message.getSenderNick()==null?"":message.getSenderNick());
						values.put("gender", message.getSenderSex()==null?"0":message.getSenderSex());
						values.put("portrait", message.getSenderHeadPortrait()==null?"":message.getSenderHeadPortrait());
						values.put("lastTime", message.getSendTime()==null?"":message.getSendTime());
						values.put("msgCount", message.getUnReadNum());
						values.put("content", message.getContent()==null?"":message.getContent());
						int row_count = db.update("t_youlin_last_message", values, "userId=? and tUserId=?",
								new String[]{attrUserId+"",message.getSender()+""});
						if (row_count == 0) {
							db.insert("t_youlin_last_message", null, values);
						}
					}catch(Exception e){
						LogUtil.d(getClass().getName(), "", e);
					}finally{
						if(query2 != null)
							query2.close();
					}
					query.moveToNext();
				}
			}
			long time_e = System.currentTimeMillis();
			System.out.println("导入聊天记录时间="+(time_e-time_s));
			this.addSetting("message_record", true);
			state = true;
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			state = false;
		}finally {
			try {if (query != null) query.close();if(db!=null)dbClose(db);int unReadMsgCount = countAllUnReadedMessage();LhbApplication.getInstance().setUnReadMessageCount(unReadMsgCount); } catch (Exception e) {LogUtil.d(getClass().getName(), "", e);}
		}
		return state;
	}
	
	
	
	/**
	 * Rewrites sender id -1 to 1 in t_youlin_message and tUserId -1 to 1 in the summaries, then
	 * records completion under a settings flag. Errors are only logged at debug level.
	 */
	@Override
	public void updateDJMessageUserId() {
		SQLiteDatabase db = getWritableDb();
		try {
			String[] whereArgs = { "-1" };
			ContentValues values = new ContentValues();
			values.put("senderId", "1");
			db.update("t_youlin_message", values,
					"senderId=?", whereArgs);
			
			ContentValues values2 = new ContentValues();
			values2.put("tUserId", "1");
			db.update("t_youlin_last_message", values2,
					"tUserId=?", whereArgs);
			this.addSetting("update_dj_message_-1_to_1", true);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}finally {
			try {if(db!=null)dbClose(db); } catch (Exception e) {LogUtil.d(getClass().getName(), "", e);}
		}
	}

	/**
	 * Closes the handle only when "message_record" is true; before importOldMessageRecord has
	 * succeeded, handles are left open. Each call reads that setting from SharedPreferences.
	 */
	@Override
	public void dbClose(SQLiteDatabase db) {
		try{
			if(this.queryBooleanSetting("message_record")){
				db.close();
			}
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}
	}
}
