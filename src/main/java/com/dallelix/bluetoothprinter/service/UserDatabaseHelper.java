/*
 * Stores the records of users who have signed in, in one SQLite table named UserS, and reads
 * fields from the row whose iLoginFlag is 1. Each reader first calls openDatabase, which opens a
 * writable handle and keeps it in the public database field. After any of these calls, callers can
 * run their own SQL on that field. createTableIfMissing checks sqlite_master and runs the CREATE
 * statement itself. Every method swallows its exceptions and falls back to false, null or -1.
 */
package com.dallelix.bluetoothprinter.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDatabaseHelper extends SQLiteOpenHelper {
	private Context context = null;

	/**
	 * UserId has no declared type but is the primary key, so a second insert with the same id is
	 * rejected. iLoginFlag holds 1 for the current user and 0 for others; callers set it.
	 */
	public static final String CREATE_TABLE_SQL =

            "create table "
                    + "UserS"
                    + " (UserId primary key, UserName text, PassWord text, SecKey text, StoreName text,Advert text,Class_ID text,iLoginFlag int)";

	/**
	 * Stays null until openDatabase succeeds. It is public so callers can call execSQL and insert
	 * on it directly.
	 */
	public SQLiteDatabase database = null;

	

	public UserDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}






	/**
	 * Returns true when a handle is already cached or getWritableDatabase succeeds. On failure the
	 * field stays null and false is returned.
	 */
	public boolean openDatabase() {
		boolean bTrySuccessFlag = false;
		try {
			if (null == database) {
				database = getWritableDatabase();
			}
			bTrySuccessFlag = true;
		} catch (Exception err) {

		}
		return bTrySuccessFlag;
	}




	/**
	 * Ids of zero or below skip the query and give false. Example: userid 7 builds "select
	 * count(*) as c from UserS where Userid =7", and a count of 1 gives true.
	 */
	public boolean userExists(int userid) {
		boolean recordExistFlag = false;
		String query = "";
		try {
			if (userid > 0) {
				openDatabase();

				query = "select count(*) as c from "
						+ "UserS where Userid ="
						+ Integer.toString(userid);

				Cursor cursor = database.rawQuery(query, null);
				if (cursor.moveToNext()) {
					int rsCount = cursor.getInt(0); // 统计记录总数目
					if (rsCount > 0)
						recordExistFlag = true;
				}
				cursor.close();
			}
		} catch (Exception err) {
		}
		return recordExistFlag;
	}

	/**
	 * Returns false only when an exception escapes these steps. Otherwise the table either already
	 * existed or has just been created.
	 */
	public boolean createTableIfMissing() {
		boolean bTrySuccessFlag = false;
		try {
			openDatabase();

			if (database != null) {
				if (!tableExists()) {
					// onCreate is called by hand because SQLiteOpenHelper only calls it when the
					// database file is first created, not when the table is missing from an
					// existing file.
					onCreate(database);
				} else
					System.out.println("table is Exist True");
			}
			bTrySuccessFlag = true;
		} catch (Exception err) {
		}
		return bTrySuccessFlag;
	}

	/**
	 * 判断表是否存在
	 */
	public boolean tableExists() {
		boolean recordExistFlag = false;
		String query = "";
		try {
			openDatabase();
			// sqlite_master lists every schema object. Filtering on type 'table' and the exact
			// name gives a count of 1 when UserS exists and 0 when it does not.
			query = "select count(*) as c from sqlite_master where type ='table' and name ='"
					+ "UserS'";
			Cursor cursor = database.rawQuery(query, null);
			if (cursor.moveToNext()) {
				int rsCount = cursor.getInt(0); // 统计记录总数目
				if (rsCount > 0)
					recordExistFlag = true;
			}
			cursor.close();
		} catch (Exception err) {
		}
		return recordExistFlag;
	}

	/**
	 * Takes the first row with iLoginFlag = 1. Returns null when there is no such row or the query
	 * throws. The getLogin* methods below follow the same pattern for other columns.
	 */
	public String getLoginUserName() {
		String sUserName = null;
		String query = "";
		try {
			openDatabase();
			query = "select UserName as c from "
					+ "UserS where iLoginFlag = 1";
			Cursor cursor = database.rawQuery(query, null);
			if (cursor.moveToNext()) {
				sUserName = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception err) {
		}
		return sUserName;
	}

	/**
	 * Returns -1 when no row is flagged or the query fails.
	 */
	public int getLoginUserId() {
		int nUserId = -1;
		String query = "";
		try {
			openDatabase();
			query = "select UserId as c from UserS"
					+ " where iLoginFlag = 1";
			Cursor cursor = database.rawQuery(query, null);
			if (cursor.moveToNext()) {
				nUserId = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception err) {
		}
		return nUserId;
	}

	public String getLoginStoreName() {
		String sStorename = null;
		String query = "";
		try {
			openDatabase();
			query = "select StoreName as c from "
					+ "UserS where iLoginFlag = 1";
			Cursor cursor = database.rawQuery(query, null);
			if (cursor.moveToNext()) {
				sStorename = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception err) {
		}
		return sStorename;
	}
	public String getLoginClassId() {
		String sClassId = null;
		String query = "";
		try {
			openDatabase();
			query = "select Class_ID as c from "
					+ "UserS where iLoginFlag = 1";
			Cursor cursor = database.rawQuery(query, null);
			if (cursor.moveToNext()) {
				sClassId = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception err) {
		}
		return sClassId;
	}

	public String getLoginSecKey() {
		String sSeckey = null;
		String query = "";
		try {
			openDatabase();
			query = "select SecKey as c from UserS"
					+ " where iLoginFlag = 1";
			Cursor cursor = database.rawQuery(query, null);
			if (cursor.moveToNext()) {
				sSeckey = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception err) {
		}
		return sSeckey;
	}

	public String getLoginAdvert() {
		String sAdvert = null;
		String query = "";
		try {
			openDatabase();
			query = "select Advert as c from UserS"
					+ " where iLoginFlag = 1";
			Cursor cursor = database.rawQuery(query, null);
			if (cursor.moveToNext()) {
				sAdvert = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception err) {
		}
		return sAdvert;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			if (db == null) {
				db = getWritableDatabase();
			}
			if (null != db) {
				db.execSQL(CREATE_TABLE_SQL);
				System.out.println("execSQL ZX create succeeded");
			}
		} catch (Exception err) {
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		try {
			if (db == null)
				db = getWritableDatabase();
		} catch (Exception err) {
		}

		super.onOpen(db);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
