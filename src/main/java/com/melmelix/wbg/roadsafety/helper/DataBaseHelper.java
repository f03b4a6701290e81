/*
 * Keeps the app's SQLite database, built from a bundled asset file, and reads and writes the
 * sourcing-user row in it. createInstance makes the singleton and runs initialize once per
 * process. initialize first probes the file. When the probe fails, it opens the file through the
 * helper so that the onCreate, onUpgrade or onDowngrade callback sets a flag, then copies the
 * asset over the file and acts on that flag. Every read and write goes through the one connection
 * held in db, which openConnection opens lazily. Trouble contacts are stored as a JSON string, and
 * user names are stored with each single quote doubled; both are undone on read.
 */
package com.melmelix.wbg.roadsafety.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melmelix.wbg.roadsafety.bean.PersonalDetailsObject;
import com.melmelix.wbg.roadsafety.bean.TroubleContactsObject;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.bledevice.IdeationDevice;
import com.melmelix.wbg.roadsafety.helper.log.ErrorLogWriter;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBaseHelper extends SQLiteOpenHelper
{
    /**
     * Used as the tag in both the Android log and the app's own log files.
     */
    private String TAG = DataBaseHelper.class.getName();
    //The Android's default system path of your application database.
    private static final String DB_DIR = "/data/data/com.melmelix.wbg.roadsafety/databases/";

    /**
     * Replaced in the constructor with the path the context reports, so getDbPath gives the
     * resolved path only after an instance exists.
     */
    private static String DB_PATH = "/data/data/com.melmelix.wbg.roadsafety/databases/roadsafetydatabase.db";

    /**
     * Destination of the backup copy made before the upgrade branch overwrites the file with the
     * asset.
     */
    private static String OLD_DB_PATH = "/data/data/com.melmelix.wbg.roadsafety/databases/" + "old_roadsafetydatabase.db";

    private static final String DB_NAME = "roadsafetydatabase.db";

    /**
     * Written into the copied file's user_version, and used as the upper bound in the probe.
     */
    private static final int DB_VERSION = 1;

    private static final boolean KEEP_CONNECTION_OPEN = true;

    /**
     * Set once by createInstance and shared by every caller afterwards.
     */
    private static DataBaseHelper instance = null;
    /**
     * Kept separate from instance, so initialize runs once even though construction and
     * initialization are two steps.
     */
    private static boolean initialized = false;

    /**
     * The shared connection for every query; openConnection opens or reopens it through
     * getWritableDatabase.
     */
    private SQLiteDatabase db = null;
    private final Context context;

    /**
     * Set by onCreate while getWritableDatabase runs, and read and cleared by initialize after the
     * asset copy.
     */
    private boolean createDatabase = false;
    /**
     * Set by onUpgrade only after every statement of the upgrade script has run.
     */
    private boolean upgradeDatabase = false;
    private boolean downgradeDatabase = false;

    public static String getDbPath() {

        return DB_PATH;
    }

    /**
     * Synchronized so two threads cannot both construct the helper or both run initialize.
     */
    public static synchronized DataBaseHelper createInstance(Context context) {
        if (instance == null) {
            instance = new DataBaseHelper(context);
        }
        if (!initialized) {
            instance.initialize();
            initialized = true;
        }
        return instance;
    }

    /**
     * Constructor Takes and keeps a reference of the passed context in order to
     * access to the application assets and resources.
     *
     * @param context
     */
    private DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        // getDatabasePath resolves the file under the app's databases directory, the same place
        // openOrCreateDatabase uses for DB_NAME in copyDatabaseFromAsset.
        DB_PATH = this.context.getDatabasePath(DB_NAME).getAbsolutePath();
    }

    private void initialize() {
        LogWriter.appendLog(TAG, "initialize");

        try {

            // The asset is copied only when the existing file cannot be opened read-only or is of a
            // later version. Otherwise no flag is set here and none of the branches below runs.
            if (!databaseCopied()) {
                // Opening through the helper is what fires the callbacks that set the flags: a
                // missing file is created at version 0, which calls onCreate, and a file at a
                // later version calls onDowngrade.
                this.getWritableDatabase();
                // The helper's connection is closed before the file under it is overwritten by the
                // asset.
                close();
                copyDatabaseFromAsset();
                // Reopens through the helper on the copied file; its user_version already equals
                // DB_VERSION, so no callback fires this time.
                openConnection();
            }

        } catch (IOException ex) {
            ErrorLogWriter.appendLog(TAG, " IOException: " + ex.getMessage());
        }

        // On a fresh install the asset has already been copied once above. The connection is
        // closed and the asset copied again here, and then the table is dropped and recreated, so
        // this path ends with an empty user table.
        if (createDatabase) {
            Log.i(TAG, "trying to create db");
            try {
                close();
                copyDatabaseFromAsset();
                createDatabase();
                createDatabase = false;
            } catch (IOException e) {
                ErrorLogWriter.appendLog(TAG, " IOException: " + e.getMessage());
                // A failed copy at this stage stops the app with an Error rather than leaving it
                // running with no usable database.
                throw new Error("Error copying database");
            }
        } else if (upgradeDatabase) {
            Log.i(TAG, "trying to upgradeDatabase");
            try {
                // The current file is kept at OLD_DB_PATH before the asset replaces it; the user
                // table then comes from the asset, since createDatabase is not called here.
                FileHelper.copyFile(DB_PATH,OLD_DB_PATH);
                copyDatabaseFromAsset();
                upgradeDatabase = false;
            } catch (IOException e) {
                ErrorLogWriter.appendLog(TAG, " IOException: " + e.getMessage());
                throw new Error("Error copying database");
            }
        } else if (downgradeDatabase) {
            Log.i(TAG, "trying to create db");
            try {
                close();
                copyDatabaseFromAsset();
                createDatabase();
                createDatabase = false;
            } catch (IOException e) {
                ErrorLogWriter.appendLog(TAG, " IOException: " + e.getMessage());
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * A reopen happens only when the connection was never opened or has been closed, for example
     * by the close calls in initialize.
     */
    private void openConnection() {
        if (db == null || !db.isOpen()) {
            db = this.getWritableDatabase();
        }
    }

    /**
     * Copies your database from your local assets-folder to the just created
     * empty database in the system folder, from where it can be accessed and
     * handled. This is done by transferring byte stream.
     */
    private void copyDatabaseFromAsset() throws IOException {
        Log.i(TAG, "copyDatabaseFromAsset");

        // The asset must have exactly the name DB_NAME; if it is absent, open throws an
        // IOException, which the callers log or rethrow as an Error.
        InputStream myInput = context.getAssets().open(DB_NAME);
        OutputStream myOutput = new FileOutputStream(DB_PATH);

        FileHelper.copyFile(myInput, myOutput);

        // Reopened by name because the bytes were written directly, bypassing SQLiteOpenHelper.
        SQLiteDatabase copiedDB = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);

        // Stamping the version makes the helper treat the copied file as current. For example, an
        // asset stamped 0 becomes 1, and the next getWritableDatabase skips onCreate.
        copiedDB.execSQL("PRAGMA user_version = " + DB_VERSION);
        copiedDB.close();
    }

    /**
     * The test is whether SQLite can open the file. A missing or corrupt file throws, gets logged,
     * and counts as not copied, as does a file of a later version, which is then downgraded.
     */
    private boolean databaseCopied() {
        boolean dbCopied = false;
        SQLiteDatabase tempdb = null;
        try {

            tempdb = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
            // getVersion reads user_version. A file at version 1 passes; one at version 2 fails
            // and is replaced.
            dbCopied = tempdb.isOpen() && tempdb.getVersion() <= DB_VERSION;

        } catch (SQLiteException ex) {
            ErrorLogWriter.appendLog(TAG, " SQLiteException: " + ex.getMessage());
        } finally {
            if (tempdb != null)
                tempdb.close();
        }
        LogWriter.appendLog(TAG, "dbCopied: " + dbCopied);
        return dbCopied;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogWriter.appendLog(TAG, "onCreate database");
        // Only a flag is set; the actual rebuild waits for initialize, after the helper has
        // finished opening the file.
        createDatabase = true;
    }

    private void createDatabase() {
        Log.i(TAG, "create db");
        LogWriter.appendLog(TAG, "create db");
        openConnection();
        // The error log is cleared as part of creating a fresh database.
        ErrorLogWriter.deleteErrorFile();

        // Dropping first discards any user table that came with the asset, so the new table starts
        // empty.
        String dropSourcingUserTable = "DROP TABLE IF EXISTS `" + ApplicationStringHolder.SOURCING_USER_TABLE_NAME + "`";
        LogWriter.appendLog(TAG, dropSourcingUserTable);
        db.execSQL(dropSourcingUserTable);

        // The column order here is the order the positional INSERT in
        // insertIntoSourcingUserDetailsTable relies on: id, password, device id, full name,
        // gender, contact number, country code, trouble contacts.
        String createSourcingUserTable = "CREATE TABLE IF NOT EXISTS `" + ApplicationStringHolder.SOURCING_USER_TABLE_NAME + "` ("
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_ID + "` TEXT, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_PASSWORD + "` TEXT, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_DEVICE_ID + "` TEXT, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_FULL_NAME + "` TEXT, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_GENDER + "` TEXT, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_CONTACT_NUMBER + "` TEXT, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_COUNTRY_CODE + "` TEXT, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_TROUBLE_CONTACT_NUMBERS + "` TEXT)";
        LogWriter.appendLog(TAG, ": " + createSourcingUserTable);
        db.execSQL(createSourcingUserTable);
    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogWriter.appendLog(TAG, "onUpgrade db");
        try {
            // The script name is built from the version pair; going from 1 to 2 reads the asset
            // roadsafety.db_upgrade_1-2.sql.
            String sqlFileName = "roadsafety.db_upgrade_" + oldVersion + "-" + newVersion + ".sql";
            InputStream upgradeStrem = context.getAssets().open(sqlFileName);
            String[] sqlArray = FileHelper.parseSqlFile(upgradeStrem);
            // Statements run in file order on the connection being opened. Any exception,
            // including a missing script, is logged, and upgradeDatabase then stays false.
            for (int i = 0; i < sqlArray.length; i++) {
                db.execSQL(sqlArray[i]);
            }
            FileHelper.deleteFile(sqlFileName);
            upgradeDatabase = true;
        } catch (Exception ex) {
            ErrorLogWriter.appendLog(TAG, ex.getMessage());
        }

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "down grade");
        // The flag makes initialize() rebuild the file from the asset, with an empty user table,
        // once the helper has closed; doing it inside the open callback would reopen the database
        // while it is being opened.
        downgradeDatabase = true;
    }

    /**
     * The argument is not read; presence means the table holds at least one row of any user.
     */
    private boolean checkIfUserPresent(SourcingUserObject sourcingUserObject) {
        Log.i(TAG, "checkIfUserPresent");
        boolean isPresent = false;
        openConnection();

        // COUNT(*) always returns exactly one row, so the loop below runs once.
        String query = "SELECT COUNT(*) FROM " + ApplicationStringHolder.SOURCING_USER_TABLE_NAME;
        Log.i(TAG, query);
        Cursor result = db.rawQuery(query, null);
        result.moveToFirst();
        while (!result.isAfterLast()) {
            int count = result.getInt(0);
            Log.i(TAG, "count: " + count);
            // a user counts as present once any row exists
            if (count > 0) {
                isPresent = true;
            }
            result.moveToNext();
        }
        result.close();
        return isPresent;
    }

    /**
     * Inserts the user, or updates the stored row when a user is already present.
     *
     * @param sourcingUserObject,
     */
    public void insertIntoSourcingUserDetailsTable(SourcingUserObject sourcingUserObject, TroubleContactsObject troubleContactsObject, IdeationDevice ideationDevice) {
        openConnection();
        Gson gson = new Gson();
        // The whole contacts object becomes one JSON string in a TEXT column;
        // getTroubleContactsObject parses it back.
        String troubleContactNumberString = gson.toJson(troubleContactsObject);
        // For example, O'Neil is stored as O''Neil, and changeUserNameForObject turns it back on
        // every read.
        String sourcingUserObjectUname = sourcingUserObject.getUname().replaceAll("'", "''");
        Log.i(TAG, "after replacing: " + sourcingUserObjectUname);

        if (!checkIfUserPresent(sourcingUserObject)) {
            Log.i(TAG, "new user registration");
            // Values are positional, so their order must follow the column order in
            // createDatabase.
            String insertQuery = "INSERT INTO " + ApplicationStringHolder.SOURCING_USER_TABLE_NAME
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            LogWriter.appendLog(TAG, "insertIntoUserTable -->" + insertQuery);
            db.execSQL(insertQuery, new Object[]{sourcingUserObject.getUserId(), sourcingUserObject.getPassword(), sourcingUserObject.getDeviceId(),
                    sourcingUserObjectUname, sourcingUserObject.getGender(), sourcingUserObject.getContactNo(),
                    sourcingUserObject.getCountryCode(), troubleContactNumberString});
        } else {
            // The row is matched on user ID, so only a stored row with the same ID as the object
            // is changed.
            String updateQuery = "UPDATE " + ApplicationStringHolder.SOURCING_USER_TABLE_NAME
                    + " SET " + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_PASSWORD + "` = ?, "
                    + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_DEVICE_ID + "` = ?, "
                    + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_FULL_NAME + "` = ?, "
                    + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_GENDER + "` = ?, "
                    + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_CONTACT_NUMBER + "` = ?, "
                    + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_COUNTRY_CODE + "` = ?, "
                    + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_TROUBLE_CONTACT_NUMBERS + "` = ? "
                    + "WHERE `" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_ID + "` = ?";
            LogWriter.appendLog(TAG, "updateIntoUserTable -->" + updateQuery);
            db.execSQL(updateQuery, new Object[]{sourcingUserObject.getPassword(), sourcingUserObject.getDeviceId(), sourcingUserObjectUname,
                    sourcingUserObject.getGender(), sourcingUserObject.getContactNo(), sourcingUserObject.getCountryCode(),
                    troubleContactNumberString, sourcingUserObject.getUserId()});
        }
    }

    private String changeUserNameForObject(String userName) {
        // Reverses the quote doubling done before writes; a name stored as O''Neil is returned as
        // O'Neil.
        return userName.replaceAll("''", "'");
    }

    public PersonalDetailsObject getPersonalDetailsObject() {
        PersonalDetailsObject personalDetailsObject = null;
        openConnection();
        String query = "SELECT "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_FULL_NAME + "`, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_GENDER + "`, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_CONTACT_NUMBER + "`, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_COUNTRY_CODE + "` "
                + "FROM " + ApplicationStringHolder.SOURCING_USER_TABLE_NAME;

        LogWriter.appendLog(TAG, "getPersonalDetailsObject -->" + query);

        Cursor result = db.rawQuery(query, null);
        result.moveToFirst();
        // Each row overwrites the object, so the last row wins, and an empty table returns null.
        while (!result.isAfterLast()) {
            personalDetailsObject = new PersonalDetailsObject();
            String userName = result.getString(result.getColumnIndex(ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_FULL_NAME));
            userName = changeUserNameForObject(userName);
            personalDetailsObject.setUserFirstName(userName);
            // The country code is read as an int, although it is stored in a TEXT column.
            personalDetailsObject.setCountryCode(result.getInt(result.getColumnIndex(ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_COUNTRY_CODE)));
            personalDetailsObject.setUserGender(result.getString(result.getColumnIndex(ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_GENDER)));
            personalDetailsObject.setPersonalMobileNumber(result.getString(result.getColumnIndex(ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_CONTACT_NUMBER)));
            result.moveToNext();
        }
        result.close();
        return personalDetailsObject;
    }

    /**
     * It uses db without calling openConnection, so the connection must already be open, as it is
     * when getSourcingUserObject calls it.
     */
    public TroubleContactsObject getTroubleContactsObject() {
        TroubleContactsObject troubleContactsObject = null;
        String query = "SELECT "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_TROUBLE_CONTACT_NUMBERS + "` "
                + "FROM " + ApplicationStringHolder.SOURCING_USER_TABLE_NAME;

        LogWriter.appendLog(TAG, "getTroubleContactsObject -->" + query);

        Cursor result = db.rawQuery(query, null);
        result.moveToFirst();
        while (!result.isAfterLast()) {
            String troubleContactNumbers = result.getString(result.getColumnIndex(ApplicationStringHolder.SOURCING_USER_TABLE_COL_TROUBLE_CONTACT_NUMBERS));
            // The TypeToken gives Gson the target type to build from the JSON written in
            // insertIntoSourcingUserDetailsTable.
            troubleContactsObject = new Gson().fromJson(troubleContactNumbers, new TypeToken<TroubleContactsObject>() {
            }.getType());
            result.moveToNext();
        }
        result.close();
        return troubleContactsObject;
    }

    public SourcingUserObject getSourcingUserObject() {
        SourcingUserObject sourcingUserObject = null;
        openConnection();

        String query = "SELECT "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_ID + "`, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_PASSWORD + "`, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_DEVICE_ID + "`, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_FULL_NAME + "`, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_GENDER + "`, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_CONTACT_NUMBER + "`, "
                + "`" + ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_COUNTRY_CODE + "` "
                + "FROM " + ApplicationStringHolder.SOURCING_USER_TABLE_NAME;

        LogWriter.appendLog(TAG, "getSourcingUserObject -->" + query);

        Cursor result = db.rawQuery(query, null);
        result.moveToFirst();
        // As in the other readers, the last row wins and an empty table gives null.
        while (!result.isAfterLast()) {
            sourcingUserObject = new SourcingUserObject();
            sourcingUserObject.setUserId(result.getString(result.getColumnIndex(ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_ID)));
            sourcingUserObject.setPassword(result.getString(result.getColumnIndex(ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_PASSWORD)));
            sourcingUserObject.setDeviceId(result.getString(result.getColumnIndex(ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_DEVICE_ID)));
            String userName = result.getString(result.getColumnIndex(ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_FULL_NAME));
            userName = changeUserNameForObject(userName);
            sourcingUserObject.setUname(userName);
            sourcingUserObject.setCountryCode(result.getInt(result.getColumnIndex(ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_COUNTRY_CODE)));
            sourcingUserObject.setGender(result.getString(result.getColumnIndex(ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_GENDER)));
            sourcingUserObject.setContactNo(result.getString(result.getColumnIndex(ApplicationStringHolder.SOURCING_USER_TABLE_COL_USER_CONTACT_NUMBER)));
            // The whole table is queried again for each row, so the contacts come from the last
            // row; these match this row when the table holds one user.
            TroubleContactsObject troubleContactsObject = getTroubleContactsObject();
            sourcingUserObject.createPropertiesObject(troubleContactsObject);

            result.moveToNext();
        }
        result.close();
        return sourcingUserObject;
    }

}
