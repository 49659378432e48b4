/*
 * Keeps the app's local SQLite data and reads it back as the nested value classes: media cache
 * records, captured locations, a per-company tag hierarchy with one info row per company, and
 * companies with their groups. The private SQLiteOpenHelper creates all six tables for a new file
 * at version 3. For an older file it applies each version step in order inside one transaction.
 * Every public method takes a handle from the shared helper, works on it (most inside a
 * transaction), and closes it in a finally block, so no connection is held between calls. Most
 * methods are synchronized on the adapter. Caught failures are logged and end as an empty list,
 * null or no change. The two writers that replace tag rows then rebuild the tag indexes.
 */
package jp.co.telvezo.smartfield.gadget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.PreferenceHelper;

/**
 * Apart from the helper, an instance holds no database state. The synchronized methods lock only
 * this instance, so two adapters in one process do not exclude each other.
 */
public class DatabaseAdapter
{

    private static final String TAG = DatabaseAdapter.class.getName();

    /**
     * Row key of the cache, location, tag master and tag info tables. Queries on those tables
     * order by it, so rows come back in ascending row id.
     */
    private final static String DB_ID = "_id";

    /**
     * Column names of the cache table. The same constants serve as ContentValues keys on insert
     * and as cursor column lookups on read, so renaming one changes both sides together.
     */
    private static final String CACHE_TABLE = "cache_table";
    private static final String COMPANY_ID = "company_id";
    private static final String COMPANY_CODE = "company_code";
    private static final String GROUP_ID = "group_id";
    private static final String CACHE_NAME = "cache_name";
    private static final String CREATE_TIME = "create_time";
    private static final String RECORDING_TIME = "recording_time";
    private static final String ORIENTATION = "orientation";
    private static final String TYPE = "type";
    /**
     * Public because both the cache table (as TEXT) and the location table (as REAL) use these
     * names.
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    private static final String LOCATION_SERVICE_ENABLED = "location_service_enabled";
    private static final String FREE_TAG = "freeTag";
    private static final String TAG1 = "tag1";
    private static final String TAG2 = "tag2";
    private static final String TAG3 = "tag3";
    private static final String TAG4 = "tag4";
    private static final String TAG5 = "tag5";
    /**
     * Values stored in the type column. TYPE_ALL is never written. getAllCache takes it, like a
     * null or empty type, to mean "no type filter".
     */
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_ALL = "allType";

    /**
     * The location table has its own timestamp column. Latitude and longitude reuse the cache
     * table's names.
     */
    private static final String LOCATION_TABLE = "location_table";
    private static final String LOCATION_TIMESTAMP = "location_timestamp";

    private static final String TBL_NAME_TAG_MASTER = "tag_master";
    private static final String TBL_NAME_TAG_MASTER_INFO = "tag_master_info";

    private static final String TBL_NAME_COMPANIES = "companies";
    private static final String TBL_NAME_GROUPS = "groups";

    /**
     * itemId holds the tag's own id, and parentId refers to another row's itemId, not to _id.
     * itemId is not declared unique, so the same id can appear once per companyId.
     */
    private static final String CREATE_TBL_TAG_MASTER = "create table " + TBL_NAME_TAG_MASTER + " ("
            + DB_ID + " integer primary key, "
            + TagMasterItem.KEY_ITEM_ID_DB + " integer, "
            + TagMasterItem.KEY_PARENT_ID + " integer, "
            + TagMasterItem.KEY_DEPTH + " integer, "
            + TagMasterItem.KEY_NAME + " text, "
            + TagMasterItem.KEY_SORT_ID + " integer, "
            + TagMasterItem.KEY_COMPANY_ID + " varchar(36)" + ")";
    /**
     * updateTagMasterInfoItem deletes before inserting, so the table holds one row per company.
     * isUsable is written as 1 or 0 through TagMasterInfoItem.dbIsUsable.
     */
    private static final String CREATE_TBL_TAG_MASTER_INFO = "create table " + TBL_NAME_TAG_MASTER_INFO + " ("
            + DB_ID + " integer primary key, "
            + TagMasterInfoItem.KEY_VERSION + " integer, "
            + TagMasterInfoItem.KEY_MAX_DEPTH + " integer, "
            + TagMasterInfoItem.KEY_IS_USABLE + " bool, "
            + TagMasterInfoItem.KEY_COMPANY_ID + " varchar(36)" + ")";

    /**
     * id is the primary key, so insertWithOnConflict with CONFLICT_REPLACE overwrites a company
     * that has the same id.
     */
    private static final String CREATE_TBL_COMPANIES = "create table "
            + TBL_NAME_COMPANIES + " ("
            +     Company.ID   + " varchar(36)"   + " primary key, "
            +     Company.CODE + " text"          + " not null, "
            +     Company.NAME + " text"          + " not null"
            + ")";
    /**
     * Each group must reference an existing company id. The on delete cascade takes effect only on
     * connections where SQLite foreign-key enforcement is switched on.
     */
    private static final String CREATE_TBL_GROUPS = "create table "
            + TBL_NAME_GROUPS + " ("
            +      Group.ID           + " varchar(36)"  + " primary key, "
            +      Group.NAME         + " text"         + " not null, "
            +      Group.COMPANY_ID   + " varchar(36)"  + " not null, "
            + "foreign key ("
            +      Group.COMPANY_ID   + ") references "
            +      TBL_NAME_COMPANIES + "("
            +      Company.ID         + ") on delete cascade"
            + ");";

    /**
     * The column order here must match CacheItem.COLUMNS, because the version 2 to 3 upgrade
     * copies rows with a positional INSERT ... SELECT. Latitude and longitude are TEXT so that an
     * empty string can mean "no location". The tag columns may be NULL.
     */
    private static final String DB_CACHE_CREATE = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s VARCHAR(36) NOT NULL, %s TEXT NOT NULL, %s VARCHAR(36) NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER);",
            CACHE_TABLE, DB_ID, COMPANY_ID, COMPANY_CODE, GROUP_ID, CACHE_NAME, TYPE, CREATE_TIME, RECORDING_TIME, ORIENTATION, LATITUDE, LONGITUDE, LOCATION_SERVICE_ENABLED, FREE_TAG, TAG1, TAG2, TAG3, TAG4, TAG5);
    /**
     * The timestamp column is REAL and holds Location.getTime() milliseconds, which
     * getLocationList reads back with getLong. The column order matches LocationItem.COLUMNS for
     * the upgrade copy.
     */
    private static final String DB_CREATE_TABLE_LOCATION = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s REAL NOT NULL, %s REAL NOT NULL, %s REAL NOT NULL);",
            LOCATION_TABLE, DB_ID, LATITUDE, LONGITUDE, LOCATION_TIMESTAMP);

    private Context _context = null;
    /**
     * Created once in the constructor. Every method below gets its handle from this helper and
     * closes that handle before returning.
     */
    private DatabaseHelper _dbHelper = null;

    /**
     * Constructing the helper does not open the file. The first getWritableDatabase or
     * getReadableDatabase call runs onCreate on a new file, or onUpgrade when the stored version
     * is below DB_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {

        private DatabaseHelper(Context context)
        {
            super(context, DB_NAME, null, DB_VERSION);
            Log.d(TAG, "DatabaseHelper constructor");
        }

        /**
         * Builds the full version-3 schema in one go. The upgrade path must reach the same set of
         * tables, so a fresh install and an upgraded one end with matching schemas.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.d(TAG, LogUtils.getCurrentMethodName());

            db.execSQL(DB_CACHE_CREATE);
            db.execSQL(DB_CREATE_TABLE_LOCATION);
            db.execSQL(CREATE_TBL_TAG_MASTER);
            db.execSQL(CREATE_TBL_TAG_MASTER_INFO);
            db.execSQL(CREATE_TBL_COMPANIES);
            db.execSQL(CREATE_TBL_GROUPS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            Log.d(TAG, "Upgrade database version from " + oldVersion + " to " + newVersion + ".");

            // DBのアップグレード処理をトランザクションで実施
            db.beginTransaction();
            // Each branch applies one version step, and the steps run in order, so 1 to 3 runs
            // both. On SQLException the transaction ends without being marked
            // successful. Every statement of the upgrade is then rolled back, and the error is only
            // logged.
            try {
                // The two CREATE statements have no IF NOT EXISTS, so this step assumes a
                // version-1 file has no tag tables yet. The added tag columns are nullable.
                // Existing cache rows get NULL tags, which the readers' getInt turns into 0.
                if (oldVersion < 2 && newVersion >= 2) {
                    // version1 -> 2
                    db.execSQL(CREATE_TBL_TAG_MASTER);
                    db.execSQL(CREATE_TBL_TAG_MASTER_INFO);
                    db.execSQL("ALTER TABLE " + CACHE_TABLE + " ADD " + FREE_TAG + " TEXT;");
                    db.execSQL("ALTER TABLE " + CACHE_TABLE + " ADD " + TAG1     + " INTEGER;");
                    db.execSQL("ALTER TABLE " + CACHE_TABLE + " ADD " + TAG2     + " INTEGER;");
                    db.execSQL("ALTER TABLE " + CACHE_TABLE + " ADD " + TAG3     + " INTEGER;");
                    db.execSQL("ALTER TABLE " + CACHE_TABLE + " ADD " + TAG4     + " INTEGER;");
                    db.execSQL("ALTER TABLE " + CACHE_TABLE + " ADD " + TAG5     + " INTEGER;");
                }
                // After the columns are added, the cache table is rebuilt by rename, create and
                // copy. The SELECT names the columns in CacheItem.COLUMNS order, so each value
                // lands in the same position as DB_CACHE_CREATE declares it, even though ALTER had
                // appended the new columns at the end.
                if (oldVersion < 3 && newVersion >= 3) {
                    // version2 -> 3
                    db.execSQL(CREATE_TBL_COMPANIES);
                    db.execSQL(CREATE_TBL_GROUPS);

                    // SQLite refuses ADD COLUMN ... NOT NULL without a non-null default, so a
                    // default is given here. Every existing row takes that default.
                    db.execSQL("ALTER TABLE " + CACHE_TABLE + " ADD COLUMN " +
                            COMPANY_ID + " VARCHAR(36) NOT NULL DEFAULT -1");
                    db.execSQL("ALTER TABLE " + CACHE_TABLE + " ADD COLUMN " +
                            GROUP_ID + " VARCHAR(36) NOT NULL DEFAULT -1");

                    // Both rebuilds use the name "temp". It has to be dropped before the location
                    // table is renamed to it, or the second RENAME fails and the whole upgrade
                    // rolls back.
                    db.execSQL("ALTER TABLE " + CACHE_TABLE + " RENAME TO temp");
                    db.execSQL(DB_CACHE_CREATE);
                    db.execSQL("INSERT INTO " + CACHE_TABLE + " SELECT " + String.join(", ", CacheItem.COLUMNS) + " FROM temp");
                    db.execSQL("DROP TABLE temp");

                    // Same rename-create-copy pattern for the location table, copying its four
                    // columns in LocationItem.COLUMNS order.
                    db.execSQL("ALTER TABLE " + LOCATION_TABLE + " RENAME TO temp");
                    db.execSQL(DB_CREATE_TABLE_LOCATION);
                    db.execSQL("INSERT INTO " + LOCATION_TABLE + " SELECT " + String.join(", ", LocationItem.COLUMNS) + " FROM temp");
                    db.execSQL("DROP TABLE temp");

                    // Added without a type, so existing tag rows get a NULL companyId. They no
                    // longer match any "companyId = ?" lookup until they are written again.
                    // Tag tables made by the 1 to 2 step above already have the column.
                    if (oldVersion == 2) {
                        db.execSQL("ALTER TABLE " + TBL_NAME_TAG_MASTER_INFO + " ADD COLUMN " + TagMasterInfoItem.KEY_COMPANY_ID);
                        db.execSQL("ALTER TABLE " + TBL_NAME_TAG_MASTER + " ADD COLUMN " + TagMasterItem.KEY_COMPANY_ID);
                    }
                }
                // Reached only when every statement above ran without throwing. Only then does
                // endTransaction commit.
                db.setTransactionSuccessful();
            }
            catch (SQLException e) {
                e.printStackTrace();
                Log.d(TAG, "SQLException:" + e.getMessage());
            }
            finally {
                db.endTransaction();
            }
        }

        private static final String DB_NAME = "smart_field.db";
        /**
         * Raising this value makes the helper call onUpgrade on existing files. A new version
         * needs its own branch there, and onCreate must be updated to match.
         */
        private static final int DB_VERSION = 3;

    }

    /**
     * Keeps the context for the helper. No database work happens until a method is called.
     */
    public DatabaseAdapter(Context context)
    {
        _context = context;
        _dbHelper = new DatabaseHelper(_context);
    }

    /**
     * Any id set on the item is not written, so SQLite assigns a new _id. A null location is
     * stored as an empty string in both coordinate columns, and the readers turn that back into a
     * null Location. A location at 35.5, 139.25 is stored as the text "35.5" and "139.25".
     */
    public synchronized void insertCache(CacheItem info) {
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();

            values.put(COMPANY_ID   , info.getCompanyId());
            values.put(COMPANY_CODE , info.getCompanyCode());
            values.put(GROUP_ID     , info.getGroupId());
            values.put(CACHE_NAME, info.getCacheName());
            values.put(TYPE, info.getType());
            values.put(CREATE_TIME, info.getCreateTime());
            values.put(RECORDING_TIME, info.getRecordingTime());
            values.put(ORIENTATION, info.getOrientation());
            values.put(LATITUDE, info.getLocation() != null ? String.valueOf(info.getLocation().getLatitude()) : "");
            values.put(LONGITUDE, info.getLocation() != null ? String.valueOf(info.getLocation().getLongitude()) : "");
            values.put(LOCATION_SERVICE_ENABLED, info.getGpsStatus());
            values.put(FREE_TAG, info.getFreeTag());
            values.put(TAG1, info.getTag1());
            values.put(TAG2, info.getTag2());
            values.put(TAG3, info.getTag3());
            values.put(TAG4, info.getTag4());
            values.put(TAG5, info.getTag5());

            // The values are built before the handle is opened. If getWritableDatabase throws, db
            // stays null and the finally block skips endTransaction and close.
            db = _dbHelper.getWritableDatabase();
            db.beginTransaction();

            //メイン情報をDBへ登録......
            db.insert(CACHE_TABLE, null, values);
            db.setTransactionSuccessful();
        }
        catch (SQLException e) {
            Log.e(TAG, "insertCache: ", e);
        }
        finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Returns every cache row, or only those whose type equals the argument exactly, in ascending
     * _id order. A null, empty or TYPE_ALL type means no filter. On no rows or an SQLException the
     * list is empty, or holds only the rows read before the failure.
     */
    public synchronized List<CacheItem> getAllCache(String type) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List<CacheItem> cacheList = new LinkedList<>();
        try {
            db = _dbHelper.getReadableDatabase();
            // A read transaction keeps the cursor on one consistent snapshot. It is never marked
            // successful, so endTransaction rolls back, which changes nothing because nothing was
            // written.
            db.beginTransaction();
            if (TextUtils.equals(type, TYPE_ALL) || TextUtils.isEmpty(type)) {
                cursor = db.query(CACHE_TABLE, null, null, null, null, null, DB_ID);
            }
            else {
                cursor = db.query(CACHE_TABLE, null, TYPE + " = ?", new String[]{type}, null, null, DB_ID);
            }

            // moveToFirst returns false on an empty result, so the do-while body runs only when at
            // least one row exists.
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(DB_ID));
                    String cacheCompanyId = cursor.getString(cursor.getColumnIndex(COMPANY_ID));
                    String cacheCompanyCode = cursor.getString(cursor.getColumnIndex(COMPANY_CODE));
                    String cacheGroupId     = cursor.getString(cursor.getColumnIndex(GROUP_ID));
                    String cacheName = cursor.getString(cursor.getColumnIndex(CACHE_NAME));
                    String cacheType = cursor.getString(cursor.getColumnIndex(TYPE));
                    String cacheCreateTime = cursor.getString(cursor.getColumnIndex(CREATE_TIME));
                    String cacheRecordingTime = cursor.getString(cursor.getColumnIndex(RECORDING_TIME));
                    String cacheOrientation = cursor.getString(cursor.getColumnIndex(ORIENTATION));
                    // Only latitude is tested. insertCache writes both coordinates or neither. The
                    // stored text "35.5" and "139.25" gives a Location with those values, and an
                    // empty latitude gives a null location.
                    Location cacheLocation = new Location("provider");
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(LATITUDE)))) {
                        cacheLocation.setLatitude(Double.valueOf(cursor.getString(cursor.getColumnIndex(LATITUDE))));
                        cacheLocation.setLongitude(Double.valueOf(cursor.getString(cursor.getColumnIndex(LONGITUDE))));
                    }
                    else {
                        cacheLocation = null;
                    }
                    String cacheLocationServiceStatus = cursor.getString(cursor.getColumnIndex(LOCATION_SERVICE_ENABLED));
                    String cacheFreeTag = cursor.getString(cursor.getColumnIndex(FREE_TAG));
                    // Tags from a version-1 row are NULL, and getInt returns 0 for them. The int
                    // values widen to the long parameters of CacheItem.
                    int cacheTag1 = cursor.getInt(cursor.getColumnIndex(TAG1));
                    int cacheTag2 = cursor.getInt(cursor.getColumnIndex(TAG2));
                    int cacheTag3 = cursor.getInt(cursor.getColumnIndex(TAG3));
                    int cacheTag4 = cursor.getInt(cursor.getColumnIndex(TAG4));
                    int cacheTag5 = cursor.getInt(cursor.getColumnIndex(TAG5));

                    CacheItem item = new CacheItem(id, cacheCompanyId, cacheCompanyCode, cacheGroupId, cacheName, cacheType, cacheCreateTime, cacheRecordingTime, cacheOrientation, cacheLocation, cacheLocationServiceStatus, cacheFreeTag, cacheTag1, cacheTag2, cacheTag3, cacheTag4, cacheTag5);
                    cacheList.add(item);
                } while (cursor.moveToNext());

            }
        }
        catch (SQLException e) {
            Log.e(TAG, "getAllCache: ", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return cacheList;
    }

    /**
     * Looks up a row by cache name. If several rows share the name, the one with the lowest _id
     * wins because of the ordering. Returns null when there is no match or on an SQLException.
     */
    public synchronized CacheItem getCache(String fileName) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        CacheItem item = null;
        try {
            db = _dbHelper.getReadableDatabase();
            db.beginTransaction();

            cursor = db.query(CACHE_TABLE, null, "cache_name = ?", new String[]{fileName}, null, null, DB_ID);
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(DB_ID));
                String cacheCompanyId   = cursor.getString(cursor.getColumnIndex(COMPANY_ID));
                String cacheCompanyCode = cursor.getString(cursor.getColumnIndex(COMPANY_CODE));
                String cacheGroupId     = cursor.getString(cursor.getColumnIndex(GROUP_ID));
                String cacheName = cursor.getString(cursor.getColumnIndex(CACHE_NAME));
                String cacheType = cursor.getString(cursor.getColumnIndex(TYPE));
                String cacheCreateTime = cursor.getString(cursor.getColumnIndex(CREATE_TIME));
                String cacheRecordingTime = cursor.getString(cursor.getColumnIndex(RECORDING_TIME));
                String cacheOrientation = cursor.getString(cursor.getColumnIndex(ORIENTATION));

                Location cacheLocation = new Location("provider");
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(LATITUDE)))) {
                    cacheLocation.setLatitude(Double.valueOf(cursor.getString(cursor.getColumnIndex(LATITUDE))));
                    cacheLocation.setLongitude(Double.valueOf(cursor.getString(cursor.getColumnIndex(LONGITUDE))));
                }
                else {
                    cacheLocation = null;
                }

                String cacheLocationServiceStatus = cursor.getString(cursor.getColumnIndex(LOCATION_SERVICE_ENABLED));
                String cacheFreeTag = cursor.getString(cursor.getColumnIndex(FREE_TAG));
                int cacheTag1 = cursor.getInt(cursor.getColumnIndex(TAG1));
                int cacheTag2 = cursor.getInt(cursor.getColumnIndex(TAG2));
                int cacheTag3 = cursor.getInt(cursor.getColumnIndex(TAG3));
                int cacheTag4 = cursor.getInt(cursor.getColumnIndex(TAG4));
                int cacheTag5 = cursor.getInt(cursor.getColumnIndex(TAG5));

                item = new CacheItem(id, cacheCompanyId, cacheCompanyCode, cacheGroupId, cacheName, cacheType, cacheCreateTime, cacheRecordingTime, cacheOrientation, cacheLocation, cacheLocationServiceStatus, cacheFreeTag, cacheTag1, cacheTag2, cacheTag3, cacheTag4, cacheTag5);
            }
        }
        catch (SQLException e) {
            Log.e(TAG, LogUtils.getCurrentMethodName(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return item;
    }

    /**
     * Removes every row with this cache name. A name with no match deletes nothing and still
     * commits.
     */
    public synchronized void deleteCache(String cacheName) {
        SQLiteDatabase db = null;

        try {
            db = _dbHelper.getWritableDatabase();
            db.beginTransaction();
            //指定キャッシュをDBから削除
            db.delete(CACHE_TABLE, CACHE_NAME + " = ?", new String[]{cacheName});
            db.setTransactionSuccessful();
        }
        catch (SQLException e) {
            Log.e(TAG, "deleteCache: ", e);
        }
        finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Empties the whole cache table in one transaction. On an SQLException nothing is removed.
     */
    public void deleteAllCache() {
        SQLiteDatabase db = null;

        try {
            db = _dbHelper.getWritableDatabase();
            db.beginTransaction();
            //全情報をDBから削除
            db.delete(CACHE_TABLE, null, null);
            db.setTransactionSuccessful();
        }
        catch (SQLException e) {
            Log.e(TAG, "deleteAllCache: ", e);
        }
        finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Any exception is caught, including the NullPointerException from a null location, which is
     * thrown before the handle is opened. In that case nothing is inserted.
     */
    public synchronized void insertLocation(Location location) {
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put(LATITUDE, location.getLatitude());
            values.put(LONGITUDE, location.getLongitude());
            // Location.getTime() milliseconds go into the REAL column.
            values.put(LOCATION_TIMESTAMP, location.getTime());

            db = _dbHelper.getWritableDatabase();
            db.beginTransaction();
            db.insert(LOCATION_TABLE, null, values);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Each LocationItem carries its row _id so that deleteLocationList can later remove exactly
     * the rows that were read. Rows added in between are left alone. Returns an empty list when
     * there are no rows or on any exception.
     */
    public synchronized List<LocationItem> getLocationList() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List<LocationItem> locationList = new LinkedList<>();
        try {
            db = _dbHelper.getReadableDatabase();
            db.beginTransaction();
            cursor = db.query(LOCATION_TABLE, null, null, null, null, null, DB_ID);

            if (cursor.moveToFirst()) {
                do {
                    LocationItem item = new LocationItem();
                    item.setId(cursor.getLong(cursor.getColumnIndex(DB_ID)));
                    item.setLatitude(cursor.getDouble(cursor.getColumnIndex(LATITUDE)));
                    item.setLongitude(cursor.getDouble(cursor.getColumnIndex(LONGITUDE)));
                    item.setTime(cursor.getLong(cursor.getColumnIndex(LOCATION_TIMESTAMP)));
                    locationList.add(item);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return locationList;
    }

    /**
     * Deletes one row per item id inside a single transaction. If any delete throws, every delete
     * is rolled back. An empty list commits without changes. Ids with no matching row are skipped
     * silently.
     */
    public synchronized void deleteLocationList(List<LocationItem> locationList) {
        SQLiteDatabase db = null;

        try {
            db = _dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (LocationItem item : locationList) {
                db.delete(LOCATION_TABLE, DB_ID + "= ? ", new String[]{String.valueOf(item.getId())});
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Replaces the whole tag table, including other companies' rows, with the given items. The
     * handle is taken before the try, so a failure to open it reaches the caller. The index
     * rebuild runs after this handle is closed, even when the replacement rolled back.
     */
    public synchronized void updateTagMasterItems(List<TagMasterItem> items) {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TBL_NAME_TAG_MASTER, null, null);

            for (TagMasterItem item : items) {
                ContentValues cv = new ContentValues();
                cv.put(TagMasterItem.KEY_ITEM_ID_DB, item.getItemId());
                cv.put(TagMasterItem.KEY_PARENT_ID, item.getParentId());
                cv.put(TagMasterItem.KEY_DEPTH, item.getDepth());
                cv.put(TagMasterItem.KEY_NAME, item.getName());
                cv.put(TagMasterItem.KEY_SORT_ID, item.getSortId());
                cv.put(TagMasterItem.KEY_COMPANY_ID, item.getCompanyId());
                db.insert(TBL_NAME_TAG_MASTER, null, cv);
            }

            db.setTransactionSuccessful();
        }
        catch (SQLException e) {
            Log.e(TAG, "insertCache: ", e);
        }
        finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        updateTagMasterItemsIndex();
    }

    /**
     * Deletes only the rows of companyId, then inserts each item with the companyId it carries
     * itself. An item that carries a different id is added next to that company's existing rows,
     * which are not removed.
     */
    public synchronized void updateTagMasterItems(List<TagMasterItem> items, String companyId) {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TBL_NAME_TAG_MASTER, TagMasterItem.KEY_COMPANY_ID + " = ?", new String[] { companyId });

            for (TagMasterItem item : items) {
                ContentValues cv = new ContentValues();
                cv.put(TagMasterItem.KEY_ITEM_ID_DB, item.getItemId());
                cv.put(TagMasterItem.KEY_PARENT_ID, item.getParentId());
                cv.put(TagMasterItem.KEY_DEPTH, item.getDepth());
                cv.put(TagMasterItem.KEY_NAME, item.getName());
                cv.put(TagMasterItem.KEY_SORT_ID, item.getSortId());
                cv.put(TagMasterItem.KEY_COMPANY_ID, item.getCompanyId());
                db.insert(TBL_NAME_TAG_MASTER, null, cv);
            }

            db.setTransactionSuccessful();
        }
        catch (SQLException e) {
            Log.e(TAG, "insertCache: ", e);
        }
        finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        updateTagMasterItemsIndex();
    }

    /**
     * No transaction is used here. The column indexes are looked up once before the loop. Each
     * item gets the companyId argument rather than the stored value. Rows come in ascending _id
     * order, so in the order of the last update's list.
     */
    public synchronized List<TagMasterItem> getTagMasterItems(String companyId) {
        SQLiteDatabase db = _dbHelper.getReadableDatabase();
        List<TagMasterItem> itemList = new LinkedList<>();

        Cursor cursor = null;
        try {
            cursor = db.query(TBL_NAME_TAG_MASTER, null,
                    TagMasterItem.KEY_COMPANY_ID + " = ?", new String[] { companyId }, null, null, DB_ID);

            if (cursor.moveToFirst()) {
                final int COLUMN_ITEM_ID   = cursor.getColumnIndex(TagMasterItem.KEY_ITEM_ID_DB);
                final int COLUMN_PARENT_ID = cursor.getColumnIndex(TagMasterItem.KEY_PARENT_ID);
                final int COLUMN_DEPTH     = cursor.getColumnIndex(TagMasterItem.KEY_DEPTH);
                final int COLUMN_NAME      = cursor.getColumnIndex(TagMasterItem.KEY_NAME);
                final int COLUMN_SORT_ID   = cursor.getColumnIndex(TagMasterItem.KEY_SORT_ID);

                do {
                    itemList.add(new TagMasterItem(
                            cursor.getInt(COLUMN_ITEM_ID),
                            cursor.getInt(COLUMN_PARENT_ID),
                            cursor.getInt(COLUMN_DEPTH),
                            cursor.getString(COLUMN_NAME),
                            cursor.getInt(COLUMN_SORT_ID),
                            companyId));
                } while (cursor.moveToNext());
            }
        }
        catch (SQLException e) {
            Log.e(TAG, "getAllCache: ", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return itemList;
    }

    /**
     * Returns the tags of every company, each with the companyId read from its own row.
     */
    public synchronized List<TagMasterItem> getAllTagMasterItems() {
        SQLiteDatabase db = _dbHelper.getReadableDatabase();
        db.beginTransaction();
        List<TagMasterItem> itemList = new LinkedList<>();

        Cursor cursor = null;
        try {
            cursor = db.query(TBL_NAME_TAG_MASTER, null, null, null, null, null, DB_ID);

            if (cursor.moveToFirst()) {
                do {
                    int itemId   = cursor.getInt(cursor.getColumnIndex (TagMasterItem.KEY_ITEM_ID_DB));
                    int parentId = cursor.getInt(cursor.getColumnIndex (TagMasterItem.KEY_PARENT_ID));
                    int depth    = cursor.getInt(cursor.getColumnIndex (TagMasterItem.KEY_DEPTH));
                    String name  = cursor.getString(cursor.getColumnIndex(TagMasterItem.KEY_NAME));
                    int sortId   = cursor.getInt(cursor.getColumnIndex   (TagMasterItem.KEY_SORT_ID));
                    String companyId = cursor.getString(cursor.getColumnIndex(TagMasterItem.KEY_COMPANY_ID));

                    itemList.add(new TagMasterItem(itemId, parentId, depth, name, sortId, companyId));
                } while (cursor.moveToNext());
            }
        }
        catch (SQLException e) {
            Log.e(TAG, "getAllCache: ", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return itemList;
    }

    // @return リストの内容はPairのFirstがIDリスト, Secondがタグの名前リスト
    public synchronized List<Pair<ArrayList<Long>, ArrayList<String>>> getTagMasterItems(int depth, List<String> searchNames, List<Long> parentItemIds, int limit) {
        final List<Pair<ArrayList<Long>, ArrayList<String>>> result = new ArrayList<>();
        final SQLiteDatabase db = _dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            StringBuilder sql = new StringBuilder();

            ////////////////////////////////////////////////////////////////////////////////
            // 指定深さまで再帰join  (例: 指定depth:2の場合はdepth:3は再帰しない)
            sql.append("WITH toDepth").append(depth).append(" AS(\n");

            // The first CTE selects the tags at the requested depth as t<depth> and LEFT JOINs
            // each ancestor level down to t1 through parentId. For depth 3 it yields
            // tagIdDepth1..3 with names and fills tagIdDepth4 and 5 with 0 and NULL.
            sql.append("SELECT\n");
            sql.append("\tt1.").append(TagMasterItem.KEY_ITEM_ID_DB).append(" AS tagIdDepth1,\n");
            sql.append("\tt1.").append(TagMasterItem.KEY_NAME).append(   " AS tagNameDepth1");

            for (int d = 2; d <= depth; d++) {
                sql.append(",\n");
                sql.append("\tt").append(d).append(".").append(TagMasterItem.KEY_ITEM_ID_DB).append(" AS tagIdDepth")  .append(d).append(",\n");
                sql.append("\tt").append(d).append(".").append(TagMasterItem.KEY_NAME).append(   " AS tagNameDepth").append(d);
            }
            // 最深までのNULLとID0を補完
            for (int d = depth + 1; d <= TagMasterItem.UPPER_DEPTH; d++) {
                sql.append(",\n");
                sql.append("\t").append("0 AS tagIdDepth").append(d).append(",\n");
                sql.append("\t").append("NULL AS tagNameDepth").append(d);
            }
            sql.append("\n");

            sql.append("FROM ").append(TBL_NAME_TAG_MASTER).append(" AS t").append(depth).append("\n");
            for (int d = depth - 1; d >= 1; d--) {
                sql.append("LEFT JOIN ").append(TBL_NAME_TAG_MASTER).append(" AS t").append(d).append("\n");
                sql.append("\tON t").append(d).append(".").append(TagMasterItem.KEY_COMPANY_ID).append(" = t").append(depth).append(".").append(TagMasterItem.KEY_COMPANY_ID).append("\n");
                sql.append("\tAND t").append(d).append(".").append(TagMasterItem.KEY_DEPTH)     .append(" = "  ).append(d).append("\n");
                sql.append("\tAND t").append(d).append(".").append(TagMasterItem.KEY_ITEM_ID_DB).append(" = "  ).append("t").append(d + 1).append(".").append(TagMasterItem.KEY_PARENT_ID).append("\n");
            }

            // The bindings must follow the order in which the placeholders appear: this company id
            // first, then one LIKE per search name, then one company id per deeper CTE. The list
            // built further down follows that order.
            sql.append("WHERE t").append(depth).append(".").append(TagMasterItem.KEY_COMPANY_ID).append(" = ?" ).append("\n"); // 第1項参照
            sql.append( "\tAND t").append(depth).append(".").append(TagMasterItem.KEY_DEPTH)     .append(" = ").append(depth).append("\n");
            // Only the last parent id is used, and it is compared with the ancestor at depth
            // parentItemIds.size(). With parentItemIds [10, 20] the depth-2 ancestor must have
            // itemId 20. The list must therefore be no longer than depth. Its value is a Long and
            // is appended as a literal.
            if (parentItemIds.size() > 0) {
                sql.append("\tAND t").append(parentItemIds.size()).append(".").append(TagMasterItem.KEY_ITEM_ID_DB)
                        .append(" = ").append(parentItemIds.get(parentItemIds.size() - 1)).append("\n");
            }
            // Each search name adds its own LIKE on the same name, so the conditions combine with
            // AND. Names "ab" and "cd" both match "xcdab". SQLite's LIKE ignores case for ASCII
            // letters.
            for (int i = 0; i < searchNames.size(); i++) {
                sql.append("\tAND t").append(depth).append(".").append(TagMasterItem.KEY_NAME).append(" LIKE ?" ).append("\n"); // 第2項参照
            }

            sql.append(")");

            ////////////////////////////////////////////////////////////////////////////////
            // 上位階層で無いと再帰合流しないので深さ1ぶんずつ合流 (例: 指定depth:2の場合はdepth:3-5の合流を再帰)
            for (int d = depth + 1; d <= TagMasterItem.UPPER_DEPTH; d++) {
                sql.append(",\n");
                sql.append("toDepth").append(d).append(" AS(\n");

                sql.append("SELECT * FROM toDepth").append(d - 1).append("\n");
                sql.append("UNION ALL\n");
                sql.append("SELECT\n");

                for (int i = 1; i < d; i++) {
                    sql.append("\ttagIdDepth")  .append(i).append(",\n");
                    sql.append("\ttagNameDepth").append(i).append(",\n");
                }
                sql.append("\t").append(TagMasterItem.KEY_ITEM_ID_DB).append(" AS tagIdDepth").append(d).append(",\n");
                sql.append("\t").append(TagMasterItem.KEY_NAME).append(   " AS tagNameDepth").append(d);

                // 最深までNULLとID0を補完
                for (int i = d + 1; i <= TagMasterItem.UPPER_DEPTH; i++) {
                    sql.append(",\n");
                    sql.append("\t").append("0 AS tagIdDepth").append(i).append(",\n");
                    sql.append("\t").append("NULL AS tagNameDepth").append(i);
                }
                sql.append("\n");

                sql.append("FROM toDepth").append(d - 1).append("\n");
                sql.append("INNER JOIN ").append(TBL_NAME_TAG_MASTER).append("\n");
                // Unlike the first CTE, this join has no table alias, so the bare column names
                // refer to the tag table and the tagIdDepth names to the previous CTE.
                sql.append("\tON ").append(TagMasterItem.KEY_COMPANY_ID).append(" = ?").append("\n"); // 第3項参照
                sql.append("\tAND ").append(TagMasterItem.KEY_DEPTH)     .append(" = "  ).append(d).append("\n");
                sql.append("\tAND ").append(TagMasterItem.KEY_PARENT_ID) .append(" = tagIdDepth" ).append(d - 1).append("\n");

                sql.append(")");
            }

            ////////////////////////////////////////////////////////////////////////////////
            // 合流組み立て
            sql.append("\n").append("SELECT * \n").append("FROM toDepth").append(TagMasterItem.UPPER_DEPTH).append("\n").append("LIMIT ").append(limit);

            ////////////////////////////////////////////////////////////////////////////////
            // queryに渡す引数の準備
            final List<String> bindings = new ArrayList<>();
            // The company comes from PreferenceHelper, not from an argument, so this query always
            // serves the currently selected company.
            bindings.add(PreferenceHelper.getCompanyId()); // 第1項参照
            for (int i = 0; i < searchNames.size(); i++) {
                bindings.add("%" + searchNames.get(i) + "%"); // 第2項参照
            }
            for (int d = depth + 1; d <= TagMasterItem.UPPER_DEPTH; d++) {
                bindings.add(PreferenceHelper.getCompanyId());  // 第3項参照
            }

            ////////////////////////////////////////////////////////////////////////////////
            // クエリを実行
            cursor = db.rawQuery(sql.toString(), bindings.toArray(new String[0]));
            if (cursor.moveToFirst()) {
                // The column indexes are resolved once, because every CTE gives the same column
                // names in the same order.
                final List<Integer> idColumns = new ArrayList<>();
                final List<Integer> nameColumns = new ArrayList<>();
                for (int d = 1; d <= TagMasterItem.UPPER_DEPTH; d++) {
                    idColumns.add(cursor.getColumnIndex("tagIdDepth" + d));
                    nameColumns.add(cursor.getColumnIndex("tagNameDepth" + d));
                }
                do {
                    final ArrayList<Long> itemIds = new ArrayList<>();
                    final ArrayList<String> names = new ArrayList<>();
                    for (int d = 1; d <= TagMasterItem.UPPER_DEPTH; d++) {
                        final long itemId = cursor.getInt(idColumns.get(d-1)); // 廃止階層はオール0が入っているので0は無視する
                        final String name = cursor.getString(nameColumns.get(d-1)); // 廃止階層は実数NULLが入っているが文字列に変換されてるのでnullとする
                        if (itemId > 0 && !name.equals("null")) {
                            itemIds.add(itemId);
                            names.add(name);
                        }
                    }
                    // A row keeps a level only when its id is positive. A row that yields fewer
                    // than depth levels is logged and dropped. Path ids 3, 7, 0, 0, 0 at depth 2
                    // give the pair ([3, 7], [name3, name7]).
                    if (itemIds.size() >= depth && names.size() >= depth) {
                        result.add(Pair.create(itemIds, names));
                    } else {
                        Log.e(TAG, "invalid hierarchy tags (ids: " + itemIds + ", names: " + names + ")");
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get tags", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Any exception while building or reading leaves the paths collected so far and
            // returns them. The handle is closed in every case.
            db.close();
        }
        return result;
    }

    //! 同期済みのタグ情報が存在する会社IDを取得する
    public synchronized List<String> getTagExistsCompanyIds() {
        final ArrayList<String> idList = new ArrayList<>();
        final SQLiteDatabase db = _dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT DISTINCT " + TagMasterItem.KEY_COMPANY_ID + "\n" +
                    "FROM " + TBL_NAME_TAG_MASTER
                    , null);
            if (c.moveToFirst()) {
                final int idColumn = c.getColumnIndex(TagMasterItem.KEY_COMPANY_ID);
                do {
                    idList.add(c.getString(idColumn));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to " + LogUtils.getCurrentMethodName(), e);
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return idList;
    }

    //! タグマスタにインデックスをつける
    public synchronized void updateTagMasterItemsIndex() {
        final SQLiteDatabase db = _dbHelper.getWritableDatabase();
        final StringBuilder index1Sql = new StringBuilder();
        final StringBuilder index2Sql = new StringBuilder();
        ////////////////////////////////////////////////////////////////////////////////
        // インデックス1
        index1Sql.append("CREATE INDEX " + TagMasterItem.INDEX_1 + " ON " + TBL_NAME_TAG_MASTER + "("); // QUERY
        index1Sql.append(TagMasterItem.INDEX_1_COLUMNS.get(0)); // COLUMNS
        for (int i = 1; i < TagMasterItem.INDEX_1_COLUMNS.size(); i++) {
            index1Sql.append(", ").append(TagMasterItem.INDEX_1_COLUMNS.get(i));
        }
        index1Sql.append(")"); // /QUERY

        ////////////////////////////////////////////////////////////////////////////////
        // インデックス2
        index2Sql.append("CREATE INDEX " + TagMasterItem.INDEX_2 + " ON " + TBL_NAME_TAG_MASTER + "("); // QUERY
        index2Sql.append(TagMasterItem.INDEX_2_COLUMNS.get(0)); // COLUMNS
        for (int i = 1; i < TagMasterItem.INDEX_2_COLUMNS.size(); i++) {
            index2Sql.append(", ").append(TagMasterItem.INDEX_2_COLUMNS.get(i));
        }

        index2Sql.append(")"); // /QUERY

        ////////////////////////////////////////////////////////////////////////////////
        // 実行
        try {
            // The handle is opened outside the try, so a failure to open it reaches the caller.
            // Both updateTagMasterItems overloads call this method after closing their own handle.
            db.beginTransaction();
            db.execSQL("DROP INDEX IF EXISTS " + TagMasterItem.INDEX_1);
            db.execSQL("DROP INDEX IF EXISTS " + TagMasterItem.INDEX_2);
            db.execSQL(index1Sql.toString());
            db.execSQL(index2Sql.toString());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "failed to " + LogUtils.getCurrentMethodName(), e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Keeps at most one info row per company: the old rows of companyId are deleted, then the item
     * is inserted with its own companyId. A null item only clears that company's row. An
     * SQLException rolls back both the delete and the insert.
     */
    public synchronized void updateTagMasterInfoItem(TagMasterInfoItem item, String companyId) {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TBL_NAME_TAG_MASTER_INFO, TagMasterInfoItem.KEY_COMPANY_ID + " = ?", new String[] { companyId });
            if (item != null) {
                ContentValues cv = new ContentValues();
                cv.put(TagMasterInfoItem.KEY_VERSION, item.getVersion());
                cv.put(TagMasterInfoItem.KEY_MAX_DEPTH, item.getMaxDepth());
                cv.put(TagMasterInfoItem.KEY_IS_USABLE, item.dbIsUsable());
                cv.put(TagMasterInfoItem.KEY_COMPANY_ID, item.getCompanyId());

                db.insert(TBL_NAME_TAG_MASTER_INFO, null, cv);
            }

            db.setTransactionSuccessful();
        }
        catch (SQLException e) {
            Log.e(TAG, "insertCache: ", e);
        }
        finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Reads the first info row of the company, or returns null when none exists or on an
     * SQLException. No transaction is used. isUsable is true only when the stored value equals
     * TagMasterInfoItem.TRUE.
     */
    public synchronized TagMasterInfoItem getTagMasterInfoItem(String companyId) {
        SQLiteDatabase db = _dbHelper.getReadableDatabase();

        TagMasterInfoItem info = null;

        Cursor cursor = null;
        try {
            cursor = db.query(TBL_NAME_TAG_MASTER_INFO, null, TagMasterInfoItem.KEY_COMPANY_ID + " = ?",
                    new String[] { companyId }, null, null, DB_ID);

            if (cursor.moveToFirst()) {
                int version   = cursor.getInt(cursor.getColumnIndex      (TagMasterInfoItem.KEY_VERSION));
                int  maxDepth = cursor.getInt (cursor.getColumnIndex(TagMasterInfoItem.KEY_MAX_DEPTH));
                boolean isUsable = cursor.getInt(cursor.getColumnIndex   (TagMasterInfoItem.KEY_IS_USABLE)) == TagMasterInfoItem.TRUE;

                info = new TagMasterInfoItem(version, maxDepth, isUsable, companyId);
            }
        }
        catch (SQLException e) {
            Log.e(TAG, "getAllCache: ", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return info;
    }

    /**
     * Adds or overwrites companies by id in one transaction. A company whose id already exists
     * replaces the stored row instead of failing.
     */
    public synchronized void insertCompanies(List<Company> companies) {
        SQLiteDatabase db = null;

        try {
            db = _dbHelper.getWritableDatabase();
            db.beginTransaction();

            for (Company company: companies) {
                ContentValues values = new ContentValues();

                values.put(Company.ID,   company.getId());
                values.put(Company.CODE, company.getCode());
                values.put(Company.NAME, company.getName());

                db.insertWithOnConflict(TBL_NAME_COMPANIES, null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "insertCache: ", e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Uses a plain insert. A group whose id already exists makes that insert return -1 while the
     * other groups are still added and committed.
     */
    public synchronized void insertGroups(List<Group> groups) {
        SQLiteDatabase db = null;

        try {
            db = _dbHelper.getWritableDatabase();
            db.beginTransaction();

            for (Group group: groups) {
                ContentValues values = new ContentValues();

                values.put(Group.ID,         group.getId());
                values.put(Group.NAME,       group.getName());
                values.put(Group.COMPANY_ID, group.getCompanyId());

                db.insert(TBL_NAME_GROUPS, null, values);
            }
            db.setTransactionSuccessful();

        } catch (SQLException e) {
            Log.e(TAG, "insertCache: ", e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Returns every company in SQLite's table order, since no ORDER BY is given. The list is empty
     * when the table is empty or on an SQLException.
     */
    public synchronized List<Company> getCompanies() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List<Company> companies = new LinkedList<>();
        try {
            db = _dbHelper.getReadableDatabase();
            db.beginTransaction();

            cursor = db.query(TBL_NAME_COMPANIES, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    Company company = new Company(
                            cursor.getString(cursor.getColumnIndex(Company.ID)),
                            cursor.getString(cursor.getColumnIndex(Company.CODE)),
                            cursor.getString(cursor.getColumnIndex(Company.NAME)));
                    companies.add(company);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(TAG, "getAllCache: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return companies;
    }

    /**
     * Returns the company only when exactly one row has this id, and null otherwise. If an
     * SQLException or IllegalStateException is thrown before that check, the result is the
     * placeholder from the no-argument Company constructor, not null.
     */
    public synchronized Company getCompany(String companyId) {
        SQLiteDatabase db = null;
        Cursor cursor  = null;
        Company company = new Company();

        try {
            db = _dbHelper.getReadableDatabase();
            db.beginTransaction();

            cursor = db.query(TBL_NAME_COMPANIES, null,
                    Company.ID + " = ?", new String[]{companyId}, null, null, null);

            if (cursor.getCount() != 1) {
                Log.w(TAG, "ID is not the only one or does not exist.");
                company = null;
            }
            else {
                cursor.moveToFirst();

                company = new Company(
                        cursor  .getString(cursor.getColumnIndex(Company.ID)),
                        cursor  .getString(cursor.getColumnIndex(Company.CODE)),
                        cursor  .getString(cursor.getColumnIndex(Company.NAME)));

            }
        } catch (SQLException | IllegalStateException e) {
            Log.e(TAG, LogUtils.getCurrentMethodName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return company;
    }

    /**
     * Returns all groups of all companies, without a transaction and in table order.
     */
    public synchronized List<Group> getGroups() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List<Group> groups = new LinkedList<>();
        try {
            db = _dbHelper.getReadableDatabase();
            cursor = db.query(TBL_NAME_GROUPS, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    Group group = new Group(
                            cursor.getString(cursor.getColumnIndex(Group.ID)),
                            cursor.getString(cursor.getColumnIndex(Group.NAME)),
                            cursor.getString(cursor.getColumnIndex(Group.COMPANY_ID)));
                    groups.add(group);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(TAG, "getAllCache: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return groups;
    }

    /**
     * Returns the groups of one company in table order. A null company throws inside the try, is
     * caught as an Exception, and gives an empty list.
     */
    public synchronized List<Group> getGroups(Company company) {
        SQLiteDatabase db = null;
        Cursor   cursor = null;
        List<Group> groups = new LinkedList<>();

        try {
            db = _dbHelper.getReadableDatabase();
            db.beginTransaction();

            cursor = db.query(TBL_NAME_GROUPS, null,
                    Group.COMPANY_ID + " = ?", new String[]{company.getId()}, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    Group group = new Group(
                            cursor.getString(cursor.getColumnIndex(Group.ID)),
                            cursor.getString(cursor.getColumnIndex(Group.NAME)),
                            cursor.getString(cursor.getColumnIndex(Group.COMPANY_ID)));
                    groups.add(group);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "getAllCache: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return groups;
    }

    /**
     * A null company gives an empty list. An empty condition returns all groups of the company
     * through the one-argument overload, whose lock this thread already holds. The condition is
     * matched as a substring with LIKE, so % and _ in it act as wildcards. A null condition throws
     * from isEmpty before the try.
     */
    public synchronized List<Group> getGroups(Company company, String condition) {
        SQLiteDatabase db = null;
        Cursor   cursor = null;
        List<Group> groups = new LinkedList<>();

        if (company == null) return groups;
        if (condition.isEmpty()) {
            groups = getGroups(company);
            return groups;
        }

        try {
            db = _dbHelper.getReadableDatabase();
            db.beginTransaction();

            cursor = db.query(TBL_NAME_GROUPS, null,
                    Group.COMPANY_ID + " = ? and " + Group.NAME + " like '%' || ? || '%'",
                    new String[]{company.getId(), condition}, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    Group group = new Group(
                            cursor.getString(cursor.getColumnIndex(Group.ID)),
                            cursor.getString(cursor.getColumnIndex(Group.NAME)),
                            cursor.getString(cursor.getColumnIndex(Group.COMPANY_ID)));
                    groups.add(group);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(TAG, "getAllCache: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return groups;
    }

    /**
     * Returns the group only when exactly one row has this id. No match, a duplicate or a caught
     * exception all give null.
     */
    public synchronized Group getGroup(String groupId) {
        SQLiteDatabase db = null;
        Cursor   cursor  = null;
        Group    group = null;

        try {
            db = _dbHelper.getReadableDatabase();
            db.beginTransaction();

            cursor = db.query(TBL_NAME_GROUPS, null, Group.ID + " = ?", new String[]{groupId},
                    null, null, null);

            if (cursor.getCount() != 1) {
                Log.d(TAG, "there is no group or not one.");
            }
            else {
                cursor.moveToFirst();

                group = new Group(
                        cursor  .getString(cursor.getColumnIndex(Group.ID)),
                        cursor  .getString(cursor.getColumnIndex(Group.NAME)),
                        cursor  .getString(cursor.getColumnIndex(Group.COMPANY_ID)));

            }

        } catch (SQLException | IllegalStateException e) {
            Log.e(TAG, LogUtils.getCurrentMethodName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return group;
    }

    /**
     * Removes all companies in one transaction. Groups are removed with them only where
     * foreign-key enforcement is on, as the groups DDL declares.
     */
    public void deleteAllCompanies() {
        SQLiteDatabase db = null;

        try {
            db = _dbHelper.getWritableDatabase();
            db.beginTransaction();
            //全情報をDBから削除
            db.delete(TBL_NAME_COMPANIES, null, null);
            db.setTransactionSuccessful();
        }
        catch (SQLException e) {
            Log.e(TAG, "deleteAllCompanies: ", e);
        }
        finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Empties the groups table in one transaction and leaves the companies untouched.
     */
    public void deleteAllGroups() {
        SQLiteDatabase db = null;

        try {
            db = _dbHelper.getWritableDatabase();
            db.beginTransaction();
            //全情報をDBから削除
            db.delete(TBL_NAME_GROUPS, null, null);
            db.setTransactionSuccessful();
        }
        catch (SQLException e) {
            Log.e(TAG, "deleteAllGroups: ", e);
        }
        finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Replaces the company table with the given list in one transaction, so an SQLException keeps
     * the old rows. CONFLICT_REPLACE resolves duplicate ids within the list: for two entries with
     * id "a", the later one is stored.
     */
    public void updateCompanies(List<Company> companies) {
        SQLiteDatabase db = null;

        try {
            db = _dbHelper.getWritableDatabase();
            db.beginTransaction();

            db.delete(TBL_NAME_COMPANIES, null, null);
            for (Company company: companies) {
                ContentValues values = new ContentValues();

                values.put(Company.ID,   company.getId());
                values.put(Company.CODE, company.getCode());
                values.put(Company.NAME, company.getName());

                db.insertWithOnConflict(TBL_NAME_COMPANIES, null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, LogUtils.getCurrentMethodName(), e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Replaces all groups in one transaction. A duplicate id within the list makes the later
     * insert return -1 without throwing, so the first entry is kept and the rest still commit.
     */
    public void updateGroups(List<Group> groups) {
        SQLiteDatabase db = null;

        try {
            db = _dbHelper.getWritableDatabase();
            db.beginTransaction();

            db.delete(TBL_NAME_GROUPS, null, null);
            for (Group group: groups) {
                ContentValues values = new ContentValues();

                values.put(Group.ID,         group.getId());
                values.put(Group.NAME,       group.getName());
                values.put(Group.COMPANY_ID, group.getCompanyId());

                db.insert(TBL_NAME_GROUPS, null, values);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, LogUtils.getCurrentMethodName(), e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * One row of the cache table. COLUMNS lists the columns in the DB_CACHE_CREATE order that the
     * version 2 to 3 upgrade relies on, so the two must change together.
     */
    public static class CacheItem implements Serializable {
        public static final List<String> COLUMNS = new ArrayList<>(Arrays.asList(
                DB_ID,
                COMPANY_ID,
                COMPANY_CODE,
                GROUP_ID,
                CACHE_NAME,
                TYPE,
                CREATE_TIME,
                RECORDING_TIME,
                ORIENTATION,
                LATITUDE,
                LONGITUDE,
                LOCATION_SERVICE_ENABLED,
                FREE_TAG,
                TAG1,
                TAG2,
                TAG3,
                TAG4,
                TAG5));

        public static final String DEFAULT_GROUP_ID = "-1";

        /**
         * Takes the tags as long. getAllCache and getCache pass int values that widen to long.
         */
        public CacheItem(int id, String companyId, String companyCode, String groupId, String cacheName, String type, String createTime, String recordingTime, String orientation, Location location, String gpsStatus, String tag, long tag1, long tag2, long tag3, long tag4, long tag5) {
            _id = id;
            _companyId  = companyId;
            _companyCode= companyCode;
            _groupId    = groupId;
            _cacheName = cacheName;
            _type = type;
            _createTime = createTime;
            _recordingTime = recordingTime;
            _orientation = orientation;
            _location = location;
            _gpsStatus = gpsStatus;
            _freeTag = tag;
            _tag1 = tag1;
            _tag2 = tag2;
            _tag3 = tag3;
            _tag4 = tag4;
            _tag5 = tag5;
        }
        /**
         * For items not yet stored. The id is set to -1, and insertCache never writes the id, so
         * SQLite assigns it.
         */
        public CacheItem(String companyId, String companyCode, String groupId, String cacheName, String type, String createTime, String recordingTime, String orientation, Location location, String gpsStatus, String tag, long tag1, long tag2, long tag3, long tag4, long tag5) {
            this(-1, companyId, companyCode, groupId, cacheName, type, createTime, recordingTime, orientation, location, gpsStatus, tag, tag1, tag2, tag3, tag4, tag5);
        }

        /**
         * Plain accessors. Changing a field here has no effect on the database until the item is
         * passed to insertCache.
         */
        public void   setId(int id){_id = id; }
        public int    getId()      {return _id; }
        public void   setCompanyId(String companyId) { _companyId = companyId;      }
        public String getCompanyId()        {return _companyId; }
        public void   setCompanyCode(String companyCode) { _companyCode = companyCode; }
        public String getCompanyCode()      {return _companyCode; }
        public void   setGroupId(String groupId) {_groupId = groupId;      }
        public String getGroupId()        {return _groupId; }
        public void   setCacheName(String cacheName) {_cacheName = cacheName;}
        public String getCacheName() {return _cacheName;}
        public void   setType    (String type) {_type = type;}
        public String getType() {return _type;}
        public void   setCreateTime(String createTime) {_createTime = createTime;}
        public String getCreateTime() {return _createTime;}
        public void   setRecordingTime(String recordingTime) {_recordingTime = recordingTime;}
        public String getRecordingTime() {return _recordingTime;}
        public void   setOrientation(String orientation) {_orientation = orientation;}
        public String getOrientation() {return _orientation;}
        public void   setLocation(Location location) {_location = location;}
        public Location getLocation() {return _location;}
        public void   setGpsStatus(String gpsStatus) {_gpsStatus = gpsStatus;}
        public String getGpsStatus() {return _gpsStatus;}
        public void   setFreeTag(String freeTag) {_freeTag = freeTag;}
        public String getFreeTag() {return _freeTag;}
        public void   setTag1(long tag1) {_tag1 = tag1;}
        public long   getTag1() {return _tag1;}
        public void   setTag2(long tag2) {_tag2 = tag2;}
        public long   getTag2() {return _tag2;}
        public void   setTag3(long tag3) {_tag3 = tag3;}
        public long   getTag3() {return _tag3;}
        public void   setTag4(long tag4) {_tag4 = tag4;}
        public long   getTag4() {return _tag4;}
        public void   setTag5(long tag5) {_tag5 = tag5;}
        public long   getTag5() {return _tag5;}

        private int _id;
        private String _companyId;
        private String _companyCode;
        private String _groupId;
        private String _cacheName;
        private String _type;
        private String _createTime;
        private String _recordingTime;
        private String _orientation;
        private Location _location;
        private String _gpsStatus;
        private String _freeTag;
        private long   _tag1;
        private long   _tag2;
        private long   _tag3;
        private long   _tag4;
        private long   _tag5;
    }

    /**
     * A Location with the provider name "locationItem" that also carries the row _id, which
     * getLocationList sets and deleteLocationList uses to delete. COLUMNS is private but still
     * reachable from the enclosing adapter's upgrade code.
     */
    public static class LocationItem extends Location implements Serializable {
        private final static List<String> COLUMNS = new ArrayList<>(Arrays.asList(
                DB_ID,
                LATITUDE,
                LONGITUDE,
                LOCATION_TIMESTAMP));

        private long mId;
        private String mUserId;

        public LocationItem() {
            super("locationItem");
        }

        public long getId() {
            return mId;
        }

        public void setId(long id) {
            mId = id;
        }
    }

    public static class TagMasterItem implements Serializable {
        public static final String KEY_TAGS         = "tags";
        public static final String KEY_DATA         = "data";
        public static final String KEY_ITEM_ID_JSON = "id";
        /**
         * The column that stores the tag's own id. It is separate from the _id row key, and
         * parentId and index 1 refer to it.
         */
        public static final String KEY_ITEM_ID_DB   = "itemId";
        public static final String KEY_PARENT_ID    = "parentId";
        public static final String KEY_DEPTH        = "depth";
        public static final String KEY_NAME         = "name";
        public static final String KEY_SORT_ID      = "sortId";
        public static final String KEY_COMPANY_ID   = "companyId";
        public static final String KEY_VERSION      = "version";
        public static final String KEY_MAX_DEPTH    = "maxDepth";
        public static final String KEY_IS_USABLE    = "isUsable";

        /**
         * The number of levels the hierarchy query builds: columns tagIdDepth1 to tagIdDepth5 and
         * one CTE for each level below the requested depth. Changing it changes the SQL, the
         * bindings and the width of every result row.
         */
        public static final int    UPPER_DEPTH = 5; // 最深層

        public static final String INDEX_1 = "tag_master_index"; // 効率化のためのインデックス名1
        public static final String INDEX_2 = "tag_master_index_2"; // 効率化のためのインデックス名2
        /**
         * Instance-initializer lists. The column order becomes the index order, leading with
         * companyId and depth because every hierarchy lookup filters on both.
         */
        public static final List<String> INDEX_1_COLUMNS = new ArrayList<String>() {{ // 効率化のためのインデックスカラム1
            add(KEY_COMPANY_ID); add(KEY_DEPTH); add(KEY_ITEM_ID_DB);
        }};
        public static final List<String> INDEX_2_COLUMNS = new ArrayList<String>() {{ // 効率化のためのインデックスカラム2
            add(KEY_COMPANY_ID); add(KEY_DEPTH); add(KEY_PARENT_ID);
        }};

        /**
         * The constructor takes long ids while the readers pass ints from getInt, so ids outside
         * the int range would not round-trip.
         */
        public TagMasterItem(long itemId, long parentId, int depth, String name, int sortId, String companyId) {
            _itemId = itemId;
            _parentId = parentId;
            _depth = depth;
            _name = name;
            _sortId = sortId;
            _companyId = companyId;
        }

        public long   getItemId  () { return _itemId; }
        public long   getParentId() { return _parentId; }
        public int    getDepth   () { return _depth; }
        public String getName    () { return _name; }
        public int    getSortId  () { return _sortId; }
        public String getCompanyId() { return _companyId; }

        /**
         * String conversion of a tag gives only its name.
         */
        @Override
        public String toString() {
            return getName();
        }

        private long   _itemId;
        private long   _parentId;
        private int    _depth;
        private String _name;
        private int    _sortId;
        private String _companyId;
    }

    /**
     * One company's tag info row. isUsable is encoded as TRUE or FALSE on write, and on read any
     * stored value other than TRUE counts as false.
     */
    public static class TagMasterInfoItem implements Serializable {
        public static final String KEY_VERSION    = "version";
        public static final String KEY_MAX_DEPTH  = "maxDepth";
        public static final String KEY_IS_USABLE  = "isUsable";
        public static final String KEY_COMPANY_ID = "companyId";

        public static final int TRUE  = 1;
        public static final int FALSE = 0;

        public TagMasterInfoItem(int version, int maxDepth, boolean isUsable, String companyId) {
            _version  = version;
            _maxDepth = maxDepth;
            _isUsable = isUsable;
            _companyId = companyId;
        }

        public int  getVersion () { return _version; }
        public int  getMaxDepth() { return _maxDepth; }
        public boolean isUsable() { return _isUsable; }
        public int  dbIsUsable () { return _isUsable ? TRUE : FALSE; }
        public String getCompanyId()    { return _companyId;  }

        private int     _version;
        private int     _maxDepth;
        private boolean _isUsable;
        private String  _companyId;

    }

    /**
     * A company row. The constants are its column names in the companies table.
     */
    public static class Company implements Serializable {

        public final static String ID = "id";
        public final static String CODE = "code";
        public final static String NAME = "name";

        /**
         * The placeholder that getCompany returns when a caught exception stops the lookup. Its id
         * and code are "-1".
         */
        public Company() {
            _id = "-1";
            _code = "-1";
            _name = "未選択";
        }

        /**
         * shortName is stored as the code and longName as the name, and the readers pass the CODE
         * and NAME columns in that order.
         */
        public Company(String id, String shortName, String longName) {
            _id = id;
            _code = shortName;
            _name = longName;
        }

        public String getId() { return _id; }
        public String getName(){ return _name; }
        public String getCode(){ return _code; }

        @Override
        public String toString(){ return getName(); }

        private String _id;
        private String _code;
        private String _name;
    }

    /**
     * A group row. Its company column is named "company_id", unlike the "companyId" of the tag
     * tables, so queries must use Group.COMPANY_ID here.
     */
    public static class Group implements Serializable {

        public final static String ID = "id";
        public final static String NAME = "name";
        public final static String COMPANY_ID = "company_id";

        public Group(String id, String name, String companyId) {
            _id = id;
            _name = name;
            _companyId = companyId;
        }

        public String getId() { return _id; }
        public String getName() { return _name; }
        public String getCompanyId() { return _companyId; }


        private String _id;
        private String _name;
        private String _companyId;
    }
}
