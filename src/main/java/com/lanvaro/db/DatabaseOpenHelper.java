/*
 * Creates the local SQLite schema the first time the database is opened. Favorites and buffered
 * tracks use one shared column layout, and the other tables hold settings, labels and their links
 * to tracks, logs of favorite and label operations that failed locally, message and user records,
 * privilege records and upload records. SQLiteOpenHelper calls onCreate only when the database
 * file does not exist yet. onUpgrade does nothing, so raising version leaves existing tables as
 * they are.
 */
package com.lanvaro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * this one is higher.
	 */
	private final static int version = 1;
	/**
	 * File name of the database in the app's private database directory.
	 */
	private final static String name = "Laihb";

	public DatabaseOpenHelper(Context c) {
		// A null factory selects the default cursor factory. Nothing is opened here; the file is
		// created or opened on the first getReadableDatabase or getWritableDatabase call.
		super(c, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS turns each statement into a no-op when the table is already there. The
		// UNIQUE constraint on trackId lets a track appear at most once, so inserting a trackId
		// that is already present violates the constraint.
		db.execSQL("CREATE TABLE IF NOT EXISTS t_favorites (trackId INTEGER UNIQUE, title VARCHAR, pyTitle VARCHAR, localUrl VARCHAR, localLyricUrl VARCHAR, creator VARCHAR, pyCreator VARCHAR, "
				+ "annotation VARCHAR, info VARCHAR, localImageUrl VARCHAR, album VARCHAR, duration INTEGER, downloaded BYTE, insertTime INTEGER, contentId varchar, style varchar);");

		// Same column list as t_favorites, so the same row-mapping code can read both tables.
		db.execSQL("CREATE TABLE IF NOT EXISTS t_buffer (trackId INTEGER UNIQUE, title VARCHAR, pyTitle VARCHAR, localUrl VARCHAR, localLyricUrl VARCHAR, creator VARCHAR, pyCreator VARCHAR, "
				+ "annotation VARCHAR, info VARCHAR, localImageUrl VARCHAR, album VARCHAR, duration INTEGER, downloaded BYTE, insertTime INTEGER, contentId varchar, style varchar);");

		db.execSQL("CREATE TABLE IF NOT EXISTS t_settings (id INTEGER UNIQUE, content VARCHAR, updateTime INTEGER);");

		// AUTOINCREMENT never reuses the id of a deleted label. Because labelName is NOT NULL and
		// UNIQUE, no two labels can share a name.
		db.execSQL("CREATE TABLE IF NOT EXISTS t_label (labelId INTEGER PRIMARY KEY AUTOINCREMENT, labelName VARCHAR NOT NULL UNIQUE, trackCount INTEGER DEFAULT 0);");

		// The composite key lets a track belong to many labels, but to each label only once.
		db.execSQL("CREATE TABLE IF NOT EXISTS t_favorites_labels (trackId INTEGER NOT NULL, " + " labelId INTEGER NOT NULL, orderNum INTEGER, PRIMARY KEY(trackId,labelId));");

		db.execSQL("CREATE TABLE IF NOT EXISTS t_favorite_local_fail_log (operation VARCHAR NOT NULL, trackId INTEGER NOT NULL, " + "operationTime DATETIME NOT NULL);");

		db.execSQL("CREATE TABLE IF NOT EXISTS t_label_local_fail_log (operation VARCHAR NOT NULL, labelId INTEGER NOT NULL, labelName VARCHAR NOT NULL, trackId INTEGER, "
				+ "operationTime DATETIME NOT NULL);");

		// New rows count as unread (isReaded 0) unless the insert sets the column.
		db.execSQL("CREATE TABLE IF NOT EXISTS t_youlin_message (messageId INTEGER PRIMARY KEY AUTOINCREMENT, senderId INTEGER, senderNick VARCHAR, "
				+ "receiverId INTEGER, receiverNick VARCHAR, content VARCHAR, sendTime DATETIME, msgType INTEGER, extended VARCHAR, attrUserId INTEGER, "
				+ "isReaded INTEGER default 0, herPic VARCHAR default NULL, herSex INTEGER default 0);");
		db.execSQL("CREATE TABLE IF NOT EXISTS t_youlin_user (userId INTEGER PRIMARY KEY, userHeadPortrait VARCHAR, userSex VARCHAR, userSignature VARCHAR);");
		// Same columns as t_youlin_message plus groupId, but without the column defaults.
		db.execSQL("CREATE TABLE IF NOT EXISTS t_youlin_group_message (messageId INTEGER PRIMARY KEY AUTOINCREMENT, groupId INTEGER, senderId INTEGER, senderNick VARCHAR, "
				+ "receiverId INTEGER, receiverNick VARCHAR, content VARCHAR, sendTime DATETIME, msgType INTEGER, extended VARCHAR, isReaded INTEGER, herPic VARCHAR, "
				+ "herSex INTEGER, attrUserId INTEGER);");

		db.execSQL("CREATE TABLE IF NOT EXISTS t_privilege_record (privilegeId INTEGER PRIMARY KEY AUTOINCREMENT, sendTime VARCHAR, sendCount INTEGER, type INTEGER, limitCount INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS t_upload_record (uId INTEGER PRIMARY KEY AUTOINCREMENT, trackId INTEGER, totalSize INTEGER, uploadedSize INTEGER, "
				+ "title VARCHAR, creator VARCHAR, path VARCHAR, isDone INTEGER, rigthType INTEGER, uploadId VARCHAR, userId INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS t_youlin_last_message (mId INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, tUserId INTEGER, nickName VARCHAR, " +
				"gender INTEGER, portrait VARCHAR, msgCount INTEGER, lastTime VARCHAR, msgType INTEGER, groupId INTEGER, content VARCHAR);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
