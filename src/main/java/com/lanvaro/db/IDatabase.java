/*
 * Declares the storage operations the app runs against its local database. These cover favorite
 * and buffered tracks, labels and their track lists, typed settings, logs of favorite and label
 * operations that failed on the client, chat message and user records, upload records and
 * privileges. Several operations come in pairs that differ only in their key, such as removeLabel
 * by name or by id and removeFromLabel by local URL or by track id. Playlist loaders take a short
 * type, while queryPrivilege takes an int.
 */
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

public interface IDatabase {

	public void clearFavoriteLabelTableData();

	
	
	public void clearFavoriteOperationTableData();
	
	public void clearLabelOperationTableData() ;
	public void clearLabelTableData();

	public void clearLabelBuffer();


	/**
	 * Returns a primitive int array, not a collection, so callers get the ids as a fixed snapshot.
	 */
	public int[] getTrackIdsByLabel(Label label);


	public int addPlayListItemToMLableBuffer(int labelId, PlayListItem playListItem,int type);

	/**
	 * Lookups in the returned map depend on Label's equals and hashCode.
	 */
	public Map<Label, PlayList> getMLableBuffer();

	/**
	 * Takes both the id and the name of the label.
	 */
	public PlayList getPlayListByLabelIdFromBuffer(int labelId, String labelName);
	
	/**
	 * Reports success as a boolean, unlike addToFavorites and removeFromFavorites, which return
	 * nothing.
	 */
	public boolean addItemToFavoriteTable(PlayListItem playListItem);
	
	public boolean removeItemFromFavoritesTable(PlayListItem playListItem);
	public void dbClose(SQLiteDatabase db);

	public PlayList queryFromFavoritesOrBuffer(String songName, String singer,
			int type);

	public PlayList queryFromLocalMusic(String songName, String singer,
			int type);

	public List<Map<String, Object>> queryLabelSongNotExist(int labelId,
			int trackId);



	public void addToBuffer(PlayListItem playListItem);

	public void addServerFavItemToLocal(PlayListItem playListItem);

	public PlayListItem queryRandomFromFavorites();

	public PlayListItem queryRandomFromBuffer();

	/**
	 * Returned as a Set, so each track id appears at most once and a membership check needs no
	 * scan.
	 */
	public Set<Integer> getFavoriteTrackIds();
	
	public PlayListItem queryFromFavorites(int trackId);

	public PlayListItem queryFromBuffer(int trackId);

	public void removeFromFavorites(PlayListItem playListItem);

	/**
	 * The type is a short, so only values from -32768 to 32767 can be passed. A larger int must be
	 * cast and wraps around.
	 */
	public PlayList loadPlaylist(short type);

	public void addToFavorites(PlayListItem playListItem);

	public List<Map<String, Object>> queryLabel();

	public void deleteAllFromBuffer();




	public boolean isInFavorite(int trackId);

	public void removeFromBuffer(PlayListItem track);

	/**
	 * Java resolves the overload by static type. addSetting(n, 5) calls the int version, 5L the
	 * long one, 5f the float one and true the boolean one, and a byte or short argument widens to
	 * int.
	 */
	public void addSetting(String name, long value);

	public void addSetting(String name, int value);

	public void addSetting(String name, String value);

	public void addSetting(String name, float value);

	public void addSetting(String name, boolean value);

	public int addLabel(String labelName);



	/**
	 * Takes the position in addition to the new name and returns an int.
	 */
	public int updateLabel(int labelId, int position, String updatedLabelName);

	public void removeLabel(String labelName);

	public void removeLabel(int labelId);

	/**
	 * A String argument selects this overload and an int selects the trackId one. An Integer
	 * argument unboxes to the int overload.
	 */
	public void removeFromLabel(String localUrl);

	public void removeFromLabel(int trackId);


	public void updateAddFavoriteBuffer(PlayListItem item);

	public void updateRemoveFavoriteBuffer(PlayListItem item);

	public String queryStringSetting(String name);

	public float queryFloatSetting(String name);

	public int queryIntSetting(String name);

	public long queryLongSetting(String name);

	public boolean queryBooleanSetting(String name);

	public PlayList queryLocalPlayList(String songName, String singer);

	public int delSongByLabelId(int labelId, PlayListItem playListItem);

	public boolean addSongToLabelDB(int labelId, PlayListItem item);

	public boolean delSongByLabelIdDB(int labelId, PlayListItem item);


	public PlayList loadLocalMusicPlayList(boolean isInitAgain);

	/**
	 * Favorite failures come back typed on PlayListItem, while label failures below are typed on
	 * Label.
	 */
	public List<SyncOperationRecord<PlayListItem>> queryClientFavoriteFailOperations();

	public List<SyncOperationRecord<Label>> queryClientLabelFailOperations();

	public void logRemoveFavoriteOperation(int trackId);

	/**
	 * Interface methods are implicitly public and abstract, so this and logAddLabelOperation are
	 * declared just like the methods marked public.
	 */
	void logAddFavoriteOperation(int trackId);

	public void logRemoveLabelOperation(int trackId, int labelId,String labelName);
	
	void logAddLabelOperation(int trackId, int labelId,String labelName);

	public void removeFavoriteOperationHistory(int trackId);


	public void removeLabelOperationHistory(int labelId, String labelName);
	
	/**
	 * Requires an ArrayList rather than any List, as logYouLinReceivedMessage does too.
	 */
	public void logYouLinSentOutMessage(ArrayList<Message> list);
	
	public void logYouLinReceivedMessage(ArrayList<Message> list);

	public void clearAllYouLinMessage();

	public int setUnReadMessageCountByUser(int tUserId);
	
	public int updateUnReadMessageByUser(int senderId,int msgType);
	
	public int countAllUnReadedMessage();

	public void updateDJMessageUserId();

	public List<User> queryAllMessageRecordUsers();

	/**
	 * pageSize and currentPage page through the results, the same pair the per-user and group
	 * queries take.
	 */
	public List<Message> queryAllMessageRecordMessages(int pageSize, int currentPage);
	
	public List<Message> queryMessageRecordsByUser(User user, int pageSize, int currentPage);

	public List<Message> queryGroupMessageRecords(User user, int groupId, int pageSize, int currentPage);

	public void deleteYouLinMessageByUserId(int userId, int msgType);

	public void deleteYouLinMessage(int messageId);

	public boolean importOldMessageRecord();

	/**
	 * Takes the record and the id of the user it belongs to.
	 */
	public boolean saveUploadedSize(UploadRecord ur,
			int userId);

	public boolean updateUploadRecord(UploadRecord uploadRecord);

	/**
	 * Returns the concrete ArrayList type.
	 */
	public ArrayList<UploadRecord> queryUploadRecord();

	public boolean delUploadRecord(int uploadId);

	/**
	 * type is a short here, with the same range limit as loadPlaylist.
	 */
	public PlayList loadDownloadedPlaylist(short type);
	
	public PlayList loadDownloadFailedPlaylist(short type);

	public Privilege queryPrivilege(int type);
	
	public void updatePrivilege(Privilege privilege);
}
