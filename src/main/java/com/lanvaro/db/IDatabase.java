package com.lanvaro.db;

import android.database.sqlite.SQLiteDatabase;

import com.lanvaro.model.Label;
import com.lanvaro.model.Message;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.Privilege;
import com.lanvaro.model.SyncOperationRecord;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Storage contract over the tables created by DatabaseOpenHelper. Callers pass and receive model
 * objects rather than cursors.
 */
public interface IDatabase {

	public void clearFavoriteLabelTableData();

	
	
	public void clearFavoriteOperationTableData();
	
	public void clearLabelOperationTableData() ;
	public void clearLabelTableData();

	public void clearLabelBuffer();


	public int[] getTrackIdsByLabel(Label label);


	public int addPlayListItemToMLableBuffer(int labelId, PlayListItem item,int orderNum);

	public Map<Label, PlayList> getMLableBuffer();

	public PlayList getPlayListByLabelIdFromBuffer(int labelId, String labelName);
	
	public boolean addItemToFavoriteTable(PlayListItem playListItem);
	
	public boolean removeItemFromFavoritesTable(PlayListItem playListItem);
	/**
	 * Takes the caller's SQLiteDatabase handle.
	 */
	public void dbClose(SQLiteDatabase db);

	public PlayList queryFromFavoritesOrBuffer(String title, String creator,
			int downloaded);

	public PlayList queryFromLocalMusic(String title, String creator,
			int downloaded);

	public List<Map<String, Object>> queryLabelSongNotExist(int labelId,
			int count);



	public void addToBuffer(PlayListItem playListItem);

	public void addServerFavItemToLocal(PlayListItem playListItem);

	public PlayListItem queryRandomFromFavorites();

	public PlayListItem queryRandomFromBuffer();

	public Set<Integer> getFavoriteTrackIds();
	
	public PlayListItem queryFromFavorites(int trackId);

	public PlayListItem queryFromBuffer(int trackId);

	public void removeFromFavorites(PlayListItem playListItem);

	/**
	 * The id is a short, so only values from -32768 to 32767 can be passed. A larger int must be
	 * cast and wraps around.
	 */
	public PlayList loadPlaylist(short id);

	public void addToFavorites(PlayListItem playListItem);

	public List<Map<String, Object>> queryLabel();

	public void deleteAllFromBuffer();




	public boolean isInFavorite(int trackId);

	public void removeFromBuffer(PlayListItem track);

	/**
	 * Overloads are chosen by the argument's static type: addSetting(n, 5) picks int, 5L picks
	 * long, and 5f picks float. Read the value back with the matching query*Setting.
	 */
	public void addSetting(String name, long value);

	public void addSetting(String name, int value);

	public void addSetting(String name, String value);

	public void addSetting(String name, float value);

	public void addSetting(String name, boolean value);

	/**
	 * Returns an int for the label named labelName.
	 */
	public int addLabel(String labelName);



	public int updateLabel(int labelId, int trackCount, String labelName);

	public void removeLabel(String labelName);

	public void removeLabel(int labelId);

	public void removeFromLabel(String labelName);

	public void removeFromLabel(int labelId);


	public void updateAddFavoriteBuffer(PlayListItem item);

	public void updateRemoveFavoriteBuffer(PlayListItem item);

	public String queryStringSetting(String name);

	public float queryFloatSetting(String name);

	public int queryIntSetting(String name);

	public long queryLongSetting(String name);

	public boolean queryBooleanSetting(String name);

	public PlayList queryLocalPlayList(String where, String orderBy);

	public int delSongByLabelId(int userId, PlayListItem item);

	public boolean addSongToLabelDB(int labelId, PlayListItem item);

	public boolean delSongByLabelIdDB(int labelId, PlayListItem item);


	public PlayList loadLocalMusicPlayList(boolean breakUp);

	public List<SyncOperationRecord<PlayListItem>> queryClientFavoriteFailOperations();

	public List<SyncOperationRecord<Label>> queryClientLabelFailOperations();

	public void logRemoveFavoriteOperation(int trackId);

	void logAddFavoriteOperation(int trackId);

	public void logRemoveLabelOperation(int labelId, int trackId,String labelName);
	
	void logAddLabelOperation(int labelId, int trackId,String labelName);

	public void removeFavoriteOperationHistory(int trackId);


	public void removeLabelOperationHistory(int labelId, String labelName);
	
	public void logYouLinSentOutMessage(ArrayList<Message> list);
	
	public void logYouLinReceivedMessage(ArrayList<Message> list);

	public void clearAllYouLinMessage();

	/**
	 * Parameter names are kept as declared. Read the implementation for what i means.
	 */
	public int setUnReadMessageCountByUser(int i);
	
	/**
	 * As above, i and j are kept as declared.
	 */
	public int updateUnReadMessageByUser(int i,int j);
	
	public int countAllUnReadedMessage();

	public void updateDJMessageUserId();

	public List<User> queryAllMessageRecordUsers();

	public List<Message> queryAllMessageRecordMessages(int num, int time);
	
	public List<Message> queryMessageRecordsByUser(User user, int num, int time);

	public List<Message> queryGroupMessageRecords(User user, int num, int time, int messageId);

	public void deleteYouLinMessageByUserId(int i, int userId);

	public void deleteYouLinMessage(int messageId);

	public boolean importOldMessageRecord();

	/**
	 * Takes the record and a size for it.
	 */
	public boolean saveUploadedSize(UploadRecord uploadsong,
			int size);

	public boolean updateUploadRecord(UploadRecord uploadRecord);

	public ArrayList<UploadRecord> queryUploadRecord();

	public boolean delUploadRecord(int uploadId);

	/**
	 * userId is a short here, with the same range limit as loadPlaylist.
	 */
	public PlayList loadDownloadedPlaylist(short userId);
	
	public PlayList loadDownloadFailedPlaylist(short userId);

	public Privilege queryPrivilege(int type);
	
	public void updatePrivilege(Privilege privilege);
}
