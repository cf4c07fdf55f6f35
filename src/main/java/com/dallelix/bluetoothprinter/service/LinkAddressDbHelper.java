/*
 * Keeps one SQLite table, LinkAddressT, which links a class id and class name to a Bluetooth
 * device name and address. openDatabase caches a writable handle on first use, and every other
 * query method reuses it. The table is created either by onCreate, when the helper first makes the
 * database, or by createTable, when tableExists reports it missing. getAddressByClassId reads an
 * address back, insertRecord adds a row and clearRecords empties the table. The query and update
 * methods catch exceptions and report failure as false or null.
 */
package com.dallelix.bluetoothprinter.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class LinkAddressDbHelper extends SQLiteOpenHelper {
    public static final String CREATE_TABLE_SQL = "create table LinkAddressT"
            + " (ClassName text, ClassID text, BLDeviceName text,BLDeviceAddress text)";

    private Context context;

    /**
     * Cached writable handle, set by the first openDatabase; no method here closes it.
     */
    private SQLiteDatabase database = null;

    private boolean tableCreated = false;

    public LinkAddressDbHelper(Context ct, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(ct, name, factory, version);
        this.context = ct;
    }

    public boolean createTable() {
        boolean bRet = false;
        try {
            if (openDatabase()) {
                if (this.database != null) {
                    // Opening a new database already runs onCreate, which makes the table, so this
                    // check avoids a second "create table" on the same file.
                    if (!tableExists()) {
                        database.execSQL(CREATE_TABLE_SQL);
                        Toast.makeText(context, "create succeeded", Toast.LENGTH_SHORT).show();
                    }
                    System.out.println("execSQL ZX");
                }

                // True once the database opens, whether or not the table had to be made; false
                // only if opening fails or something throws.
                bRet = true;
            }
        } catch (Exception e) {
        }
        return bRet;
    }

    public boolean openDatabase() {
        boolean bRet = false;
        try {
            // getWritableDatabase can throw when the file cannot be opened; that leaves the handle
            // null and the result false.
            if (this.database == null)
                this.database = getWritableDatabase();
            bRet = true;
        } catch (Exception e) {
        }
        return bRet;
    }

    public boolean tableExists() {
        boolean bRet = false;
        String sql = "";
        try {
            openDatabase();

            // Counts sqlite_master rows for a table with this exact name; no row or a count of 0
            // leaves the result false, and a count of 1 makes it true.
            sql = "select count(*) as c from sqlite_master where type ='table' and name ='"
                    + "LinkAddressT'";
            Cursor c = this.database.rawQuery(sql, null);
            if (c.moveToNext()) {
                int count = c.getInt(0);
                if (count > 0) {
                    bRet = true;
                }
            }
            c.close();
        } catch (Exception e) {
        }
        return bRet;
    }

    public String getAddressByClassId(String sClassId) {
        String sRet = null;
        String sql = "";
        try {
            openDatabase();

            // class id is bound as a parameter, not concatenated into the SQL
            sql = "select BLDeviceAddress as c from LinkAddressT" +
                    " where ClassID = ?";
            // The id is trimmed first, so " A1 " finds "A1". ClassID has no uniqueness rule, so
            // with duplicate ids only the first row SQLite returns is used. No match gives null.
            Cursor c = this.database.rawQuery(sql, new String[]{sClassId.trim()});
            if (c.moveToNext()) {
                sRet = c.getString(0);
            }
            c.close();
        } catch (Exception e) {
        }
        return sRet;
    }


    public boolean insertRecord(String sClassName, String sClassId, String sBLDeviceName, String sBLDeviceAddress) {
        boolean bRet = false;
        ContentValues values = new ContentValues();
        try {
            openDatabase();
            // Each value is trimmed before it is stored; a null argument throws, which is caught,
            // so nothing is inserted and false is returned.
            values.put("ClassName", sClassName.trim());
            values.put("ClassID", sClassId.trim());
            values.put("BLDeviceName", sBLDeviceName.trim());
            values.put("BLDeviceAddress", sBLDeviceAddress.trim());

            // SQLiteDatabase.insert reports failure as -1 rather than throwing.
            if (this.database.insert("LinkAddressT", null, values) == -1) {
                System.out.println("insert failed");
            } else {
                System.out.println("insert succ");
                bRet = true;
            }
        } catch (Exception e) {
        }

        return bRet;

    }


    public boolean clearRecords() {
        boolean bRet = false;
        try {
            openDatabase();
            if (this.database != null) {
                this.database.execSQL("delete from LinkAddressT");

                // This statement fails on its own when sqlite_sequence does not exist; it is
                // caught separately so the delete above still counts as success.
                try {
                    // sqlite_sequence exists only once a table with AUTOINCREMENT does
                    this.database.execSQL("update sqlite_sequence set seq=0 where name='" +
                            "LinkAddressT'");
                } catch (Exception e) {
                }

                Toast.makeText(context, "delete record succeeded", Toast.LENGTH_SHORT).show();
                System.out.println("execSQL delete record ZX");
            }

            bRet = true;

        } catch (Exception e) {
        }
        return bRet;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            if (db == null)
                db = getWritableDatabase();
            if (db != null) {
                // Runs when SQLiteOpenHelper first creates the database file, so the table exists
                // before any method queries it.
                db.execSQL(CREATE_TABLE_SQL);
                System.out.println("execSQL ZX create succeeded");
            }
        } catch (Exception e) {
        }
        tableCreated = true;
    }

    /**
     * Does nothing, so a higher version number keeps the existing table and rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
