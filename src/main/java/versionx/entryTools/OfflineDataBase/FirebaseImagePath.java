/*
 * Keeps a local SQLite record of image files waiting to be uploaded, plus the database references
 * each image must update. ImagePath holds one row per image (history key, storage path, local file
 * path, resumable session URI, position, timestamp, custom flag), and RefTable holds any number of
 * rows per image, linked by the image's _id. open() must run before any other method, since it
 * creates the helper and sets ourDatabase that all queries use; close() releases it.
 * createCustomImageEntry writes an image row and its references in one transaction, addSessionUri
 * later attaches an upload session, and deleteStoragePath and deleteDatabasePath remove an image
 * row and its references by the same id.
 */
package versionx.entryTools.OfflineDataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import versionx.entryTools.GetterSetter.ImagePath;
import versionx.entryTools.GetterSetter.RefTable;

public class FirebaseImagePath {

    public static final String DATABASE_NAME = "ImagePathStorage";
    /**
     * Raising this number runs DbHelper.onUpgrade on existing installs; fresh installs get every
     * column from onCreate.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_TABLE = "ImagePath";
    private static final String DATABASE_TABLE_REF = "RefTable";
    /**
     * AUTOINCREMENT row id of ImagePath; RefTable.id stores it to link references to an image.
     */
    private static final String KEY_ROWID = "_id";
    private static final String KEY_HIS_KEY = "his_key";
    private static final String KEY_STORAGE_PATH = "storage_path";
    private static final String KEY_FILEPATH = "file_path";
    private static final String KEY_SESSIONURI = "session_uri";
    private static final String KEY_POSITION = "POS";
    private static final String KEY_DataBase_REF = "database_ref";
    private static final String KEY_IS_SECONDARY_DB = "is_secondary_db";

    private static final String KEY_MONTH_REF = "is_month_ref";
    private static final String KEY_IS_CUSTOM = "is_custom";
    private static final String KEY_IS_IMAGE_UPDATE = "is_image_update";
    /**
     * Not unique in RefTable: one image id can own many reference rows.
     */
    private static final String KEY_ROWID_REF = "id";
    private static final String KEY_TIME_STAMP = "time_stamp";
    /**
     * Reused by getData and getAllData, which each replace it with a new list.
     */
    private ArrayList<ImagePath> imgList;
    private DbHelper ourHelper;
    private final Context ourContext;
    private SQLiteDatabase ourDatabase;


    public FirebaseImagePath(Context c) {
        ourContext = c;
    }

    private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // his_key, storage_path, file_path and POS are NOT NULL, so inserts without them fail;
            // is_custom defaults to 0 for rows from createEntry.
            db.execSQL("CREATE TABLE " + DATABASE_TABLE + " ( " + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_HIS_KEY + " TEXT NOT NULL, " + KEY_STORAGE_PATH + " TEXT NOT NULL, " + KEY_FILEPATH + " TEXT NOT NULL, " +
                    KEY_SESSIONURI + " TEXT , " + KEY_POSITION + " TEXT NOT NULL, " + KEY_TIME_STAMP + " INTEGER ," + KEY_IS_CUSTOM + " INTEGER DEFAULT 0" + " );");

            // RefTable has no primary key, so inserting the same reference twice makes duplicate
            // rows.
            db.execSQL("CREATE TABLE " + DATABASE_TABLE_REF + " ( " + KEY_ROWID_REF + " INTEGER NOT NULL, " + KEY_DataBase_REF + " TEXT NOT NULL, " + KEY_MONTH_REF + " INTEGER DEFAULT 0," + KEY_IS_SECONDARY_DB + " INTEGER DEFAULT 0," + KEY_IS_IMAGE_UPDATE + " INTEGER DEFAULT 0" + ");");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each branch covers one version step, runs for every older version, and adds only
            // that step's column to RefTable.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE_REF + " ADD COLUMN " + KEY_MONTH_REF + " INTEGER DEFAULT 0");
            }
            // Example: upgrading from version 2 skips the first branch and adds is_image_update
            // then is_secondary_db.
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE_REF + " ADD COLUMN " + KEY_IS_IMAGE_UPDATE + " INTEGER DEFAULT 0");
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE_REF + " ADD COLUMN " + KEY_IS_SECONDARY_DB + " INTEGER DEFAULT 0");
            }
        }
    }

    /**
     * getWritableDatabase creates the file or runs onUpgrade as needed; returns this so calls can
     * be chained.
     */
    public FirebaseImagePath open() throws SQLException {
        ourHelper = new DbHelper(ourContext);
        ourDatabase = ourHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper opened by open(); ourDatabase must not be used after this.
     */
    public void close() {
        ourHelper.close();
    }

    /**
     * Deduplicates by local file path: returns the new row id, -1 if SQLite rejects the insert, or
     * 0 when that path is already stored. No timestamp and no references are written here.
     */
    public long createEntry(ImagePath imgPath) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_HIS_KEY, imgPath.getHisKey());
        cv.put(KEY_STORAGE_PATH, imgPath.getStoragePath());
        cv.put(KEY_FILEPATH, imgPath.getLocalPath());
        cv.put(KEY_POSITION, imgPath.getKey());
        if (!checkPathExists(imgPath.getLocalPath())) {
            return ourDatabase.insert(DATABASE_TABLE, null, cv);
        } else
            return 0;
    }

    /**
     * Insert-or-update keyed on the pair his_key and POS, marking the row as custom with the month
     * as its timestamp.
     */
    public void createCustomImageEntry(ImagePath imgPath) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_HIS_KEY, imgPath.getHisKey());
        cv.put(KEY_STORAGE_PATH, imgPath.getStoragePath());
        cv.put(KEY_FILEPATH, imgPath.getLocalPath());
        cv.put(KEY_POSITION, imgPath.getKey());
        cv.put(KEY_TIME_STAMP, imgPath.getMonth());
        cv.put(KEY_IS_CUSTOM, 1);
        // Check if entry with same his_key and pos exists
        Cursor c = ourDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE
                + " WHERE " + KEY_HIS_KEY + " = ?"
                + " AND " + KEY_POSITION + " = ?",
                new String[]{String.valueOf(imgPath.getHisKey()), String.valueOf(imgPath.getKey())});
        // Stays 0 on the update branch, so references are added only when a new row is inserted.
        long id = 0;
        int count = c.getCount();
        ourDatabase.beginTransactionNonExclusive();
        try {
            if (count > 0 && c.moveToFirst()) {
                // Update existing entry
                ourDatabase.update(DATABASE_TABLE, cv, KEY_HIS_KEY + " = ? AND " + KEY_POSITION + " = ?",
                        new String[]{imgPath.getHisKey(), imgPath.getKey()});
            } else {
                // Create new entry
                id = ourDatabase.insert(DATABASE_TABLE, null, cv);
            }
            c.close();

            // insert returns -1 on failure, which this check also skips.
            if (id > 0) {
                imgPath.setRowId(String.valueOf(id));
                createEntryRef(imgPath.getDatabasePath(), id);
            }

            ourDatabase.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            ourDatabase.endTransaction();
        }
    }

    /**
     * Reads all non-custom rows and filters by history key in Java; each result carries only
     * position and local path.
     */
    public ArrayList<ImagePath> getAllImage(String hisKey) {
        ArrayList<ImagePath> imgList = new ArrayList<>();

        String[] columns = new String[]{KEY_ROWID, KEY_HIS_KEY, KEY_STORAGE_PATH, KEY_FILEPATH, KEY_SESSIONURI, KEY_POSITION,KEY_IS_CUSTOM};
        String selection = KEY_IS_CUSTOM + " = ? ";
        // "0" matches the default of is_custom, so rows from createEntry qualify and custom rows
        // do not.
        String[] selectionArgs = new String[]{"0"};

        Cursor cur = ourDatabase.query(DATABASE_TABLE, columns, selection, selectionArgs, null, null, null);

        int iFilePath = cur.getColumnIndex(KEY_FILEPATH);
        int iPos = cur.getColumnIndex(KEY_POSITION);
        int iHisKey = cur.getColumnIndex(KEY_HIS_KEY);

        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            if (cur.getString(iHisKey).equals(hisKey)) {
                ImagePath imgPaths = new ImagePath(cur.getString(iPos), cur.getString(iFilePath));
                imgList.add(imgPaths);
            }
            cur.moveToNext();
        }
        cur.close();

        return imgList;
    }

    /**
     * Returns at most one element, holding only the row id of the first row with that exact file
     * path; empty when none match.
     */
    public ArrayList<ImagePath> getRowDataByFilePath(String filepath) {
        ArrayList<ImagePath> imgPathList = new ArrayList<>();
        ImagePath imgPaths = new ImagePath();


        String query = "SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_FILEPATH + " = ?";
        Cursor cur = ourDatabase.rawQuery(query, new String[]{String.valueOf(filepath)});
        int iRowRECNO = cur.getColumnIndex(KEY_ROWID);
        if(cur.getCount()>0) {
            if (cur.moveToFirst()) {

                String rowId = cur.getString(iRowRECNO);
                imgPaths.setRowId(rowId);
                imgPathList.add(imgPaths);
            }
        }
        cur.moveToNext();
        cur.close();

        return imgPathList;
    }


    /**
     * Fetches only the newest row by _id, so the list holds zero or one fully filled ImagePath.
     */
    public ArrayList<ImagePath> getData() {
        imgList = new ArrayList<>();
        imgList.clear();
        ImagePath imgPaths = new ImagePath();

        String all[] = new String[]{KEY_ROWID, KEY_HIS_KEY, KEY_STORAGE_PATH, KEY_FILEPATH, KEY_SESSIONURI, KEY_POSITION, KEY_TIME_STAMP};

        Cursor cur = ourDatabase.query(DATABASE_TABLE, all, null, null, null, null, KEY_ROWID + " DESC", "1");

        int iRowId = cur.getColumnIndex(KEY_ROWID);
        int iStoragePath = cur.getColumnIndex(KEY_STORAGE_PATH);
        int iFilePath = cur.getColumnIndex(KEY_FILEPATH);
        int iHisKey = cur.getColumnIndex(KEY_HIS_KEY);
        int iSessionRequest = cur.getColumnIndex(KEY_SESSIONURI);
        int iPos = cur.getColumnIndex(KEY_POSITION);
        int iTimeStamp = cur.getColumnIndex(KEY_TIME_STAMP);

        if(cur.getCount()>0) {
            if (cur.moveToFirst()) {

                String rowId = cur.getString(iRowId);
                imgPaths.setRowId(rowId);
                imgPaths.setHisKey(cur.getString(iHisKey));
                imgPaths.setStoragePath(cur.getString(iStoragePath));
                imgPaths.setLocalPath(cur.getString(iFilePath));
                imgPaths.setKey(cur.getString(iPos));
                imgPaths.setSessionUri(cur.getString(iSessionRequest));
                // The time_stamp integer is read as a string into the month field, mirroring
                // createCustomImageEntry.
                imgPaths.setMonth(cur.getString(iTimeStamp));

                imgList.add(imgPaths);
            }
        }
        cur.close();
        return imgList;
    }

    /**
     * Stores the resumable upload session for the row with this _id; an unknown id updates
     * nothing.
     */
    public void addSessionUri(String rowid, String sessionUri) {
        ContentValues cvUpdate = new ContentValues();
        cvUpdate.put(KEY_SESSIONURI, sessionUri);
        ourDatabase.update(DATABASE_TABLE, cvUpdate, KEY_ROWID + " = ?", new String[]{String.valueOf(rowid)});
    }

    /**
     * Only the first row for the history key is returned, with row id, local path and position.
     */
    public ArrayList<ImagePath> getRowData(String hiskey) {
        ArrayList<ImagePath> imgPathList = new ArrayList<>();
        ImagePath imgPaths = new ImagePath();


        String query = "SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_HIS_KEY + " = ?";
        Cursor cur = ourDatabase.rawQuery(query, new String[]{String.valueOf(hiskey)});
        int iRowRECNO = cur.getColumnIndex(KEY_ROWID);
        int iFilePath = cur.getColumnIndex(KEY_FILEPATH);
        int iPos = cur.getColumnIndex(KEY_POSITION);
        if(cur.getCount()>0) {
            if (cur.moveToFirst()) {

                String rowId = cur.getString(iRowRECNO);
                imgPaths.setRowId(rowId);
                imgPaths.setLocalPath(cur.getString(iFilePath));
                imgPaths.setKey(cur.getString(iPos));
                imgPathList.add(imgPaths);
            }
        }
        cur.moveToNext();
        cur.close();

        return imgPathList;
    }


    /**
     * Removes only the ImagePath row; its references stay until deleteDatabasePath is called.
     * Returns the argument whether or not a row existed.
     */
    public long deleteStoragePath(long rowId) throws SQLException {
        ourDatabase.delete(DATABASE_TABLE, "" + KEY_ROWID + "=" + rowId + "", null);
        return rowId;
    }

    /**
     * Writes one RefTable row per list entry, all with the same image id, inside its own
     * transaction. Called from createCustomImageEntry it nests in that transaction, so it commits
     * only if the outer one does.
     */
    public void createEntryRef(List<RefTable> refPath, long id) throws SQLException {
        ourDatabase.beginTransactionNonExclusive();
        try {
            for (RefTable singleRefPath : refPath) {
                ContentValues cv = new ContentValues();
                cv.put(KEY_ROWID_REF, id);
                cv.put(KEY_DataBase_REF, singleRefPath.getDatabase_ref());
                System.out.println("reference img"+singleRefPath.getDatabase_ref());
                // The three flags are read back by getDataRef as integers compared with 1.
                cv.put(KEY_MONTH_REF, singleRefPath.isMonth_ref());
                cv.put(KEY_IS_IMAGE_UPDATE, singleRefPath.isImg_update());
                cv.put(KEY_IS_SECONDARY_DB, singleRefPath.isSecondryDB());

                ourDatabase.insert(DATABASE_TABLE_REF, null, cv);
            }
            ourDatabase.setTransactionSuccessful();
        } finally {
            ourDatabase.endTransaction();
        }
    }

    /**
     * Exact, case-sensitive match on the stored path; true if at least one row has it.
     */
    public boolean checkPathExists(String filePath) {
        Cursor cursor = ourDatabase.rawQuery("select * from ImagePath where file_path = ?", new String[]{String.valueOf(filePath)});
        int count = cursor.getCount();
        cursor.close();
        return count >= 1;
    }

    /**
     * Lists every reference stored for the image id; empty when there are none.
     */
    public List<RefTable> getDataRef(String rowId) {
        List<RefTable> refPathList = new ArrayList<>();

        Cursor cursor = ourDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE_REF + " WHERE " + KEY_ROWID_REF + " = ?", new String[]{String.valueOf(rowId)});

        int iDatabaseRef   = cursor.getColumnIndex(KEY_DataBase_REF);
        int iMonthRef      = cursor.getColumnIndex(KEY_MONTH_REF);
        int iImgUpdate     = cursor.getColumnIndex(KEY_IS_IMAGE_UPDATE);
        int isSecondaryref = cursor.getColumnIndex(KEY_IS_SECONDARY_DB);

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    RefTable refTable = new RefTable(
                            cursor.getString(iDatabaseRef),              // database_ref
                            cursor.getInt(iMonthRef) == 1,               // isMonthRef
                            cursor.getInt(iImgUpdate) == 1,             // isImgUpdate
                            cursor.getInt(isSecondaryref) == 1           // isSecondary
                    );
                    refPathList.add(refTable);
                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        return refPathList;
    }


    /**
     * Returns every ImagePath row, custom ones included, without the timestamp.
     */
    public ArrayList<ImagePath> getAllData() {
        imgList = new ArrayList<>();
        imgList.clear();
        ImagePath imgPaths;

        String selectQuery = "SELECT * FROM " + DATABASE_TABLE;
        Cursor cursor = ourDatabase.rawQuery(selectQuery, null);

        int iRowId = cursor.getColumnIndex(KEY_ROWID);
        int iStoragePath = cursor.getColumnIndex(KEY_STORAGE_PATH);
        int iFilePath = cursor.getColumnIndex(KEY_FILEPATH);
        int iHisKey = cursor.getColumnIndex(KEY_HIS_KEY);
        int iSessionRequest = cursor.getColumnIndex(KEY_SESSIONURI);
        int iPos = cursor.getColumnIndex(KEY_POSITION);

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    imgPaths = new ImagePath();
                    String rowId = cursor.getString(iRowId);
                    imgPaths.setRowId(rowId);
                    imgPaths.setHisKey(cursor.getString(iHisKey));
                    imgPaths.setStoragePath(cursor.getString(iStoragePath));
                    imgPaths.setLocalPath(cursor.getString(iFilePath));
                    imgPaths.setKey(cursor.getString(iPos));
                    imgPaths.setSessionUri(cursor.getString(iSessionRequest));
                    imgList.add(imgPaths);
                }
                while (cursor.moveToNext());
            }
        }

        cursor.close();

        return imgList;
    }

    /**
     * Deletes every RefTable row for this image id in one statement.
     */
    public long deleteDatabasePath(long rowId) throws SQLException {
        ourDatabase.delete(DATABASE_TABLE_REF, "" + KEY_ROWID_REF + "=" + rowId + "", null);
        return rowId;
    }

    /**
     * Looks up by history key and position, whether or not the row is custom; null when nothing
     * matches.
     */
    public String getCustomImagePath(String pos,String hisKey) {
        String filePath = null;

        String selectQuery = "SELECT " + KEY_FILEPATH + " FROM " + DATABASE_TABLE + " WHERE " +
                KEY_HIS_KEY + " = ? AND " + KEY_POSITION + " = ?";

        Cursor cursor = ourDatabase.rawQuery(selectQuery, new String[]{String.valueOf(hisKey), String.valueOf(pos)});

        if (cursor != null && cursor.moveToFirst()) {
            int filePathIndex = cursor.getColumnIndex(KEY_FILEPATH);
            filePath = cursor.getString(filePathIndex);
        }
        if (cursor != null) {
            cursor.close();
        }

        return filePath;
    }


    /**
     * Only the local path of the first row for the history key is filled; empty list when there is
     * none.
     */
    public ArrayList<ImagePath> getRowDataByHisKey(String hisKey) {
        ArrayList<ImagePath> imgPathList = new ArrayList<>();
        ImagePath imgPaths = new ImagePath();


        String query = "SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_HIS_KEY + " = ?";
        Cursor cur = ourDatabase.rawQuery(query, new String[]{String.valueOf(hisKey)});
        int iFilePath = cur.getColumnIndex(KEY_FILEPATH);
        if(cur.getCount()>0) {
            if (cur.moveToFirst()) {
                imgPaths.setLocalPath(cur.getString(iFilePath));
                imgPathList.add(imgPaths);
            }
        }
        cur.moveToNext();
        cur.close();
        return imgPathList;
    }
}
