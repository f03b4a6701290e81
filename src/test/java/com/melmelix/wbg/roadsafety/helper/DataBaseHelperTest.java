/*
 * Tests DataBaseHelper's SQLite file across simulated app restarts. createInstance creates the
 * file, saving the same user id twice leaves one row holding the second save's values, and a fresh
 * process reads the user, personal details and trouble contacts back from the file. The second
 * test marks the file with user_version 2. The next start must then discard the stored user and
 * still accept new saves.
 */
package com.melmelix.wbg.roadsafety.helper;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melmelix.wbg.roadsafety.TestHost;
import com.melmelix.wbg.roadsafety.bean.PersonalDetailsObject;
import com.melmelix.wbg.roadsafety.bean.TroubleContactsObject;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserPropertiesObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    @Test
    public void firstRunBuildsTheTableThenSavesUpdateTheOneStoredUser() throws Exception {
        TestHost.newProcess();
        DataBaseHelper db = DataBaseHelper.createInstance(TestHost.app());
        // The file exists at getDbPath right after createInstance, before anything is saved.
        assertTrue(new File(DataBaseHelper.getDbPath()).isFile());
        // With no user saved, both getters return null rather than an empty object.
        assertNull(db.getSourcingUserObject());
        assertNull(db.getPersonalDetailsObject());

        // The apostrophe in the name checks that values are stored without breaking the SQL.
        db.insertIntoSourcingUserDetailsTable(user("u1", "Sean O'Neil", "M"), contacts("9830012345", ""), null);
        // Same user id, a new gender and a second contact: this save replaces the first instead of
        // adding a row.
        db.insertIntoSourcingUserDetailsTable(user("u1", "Sean O'Neil", "O"), contacts("9830012345", "9830054321"), null);

        // The file is opened read-only, apart from the helper, to count the rows actually written
        // to disk.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(DataBaseHelper.getDbPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.longForQuery(file, "SELECT COUNT(*) FROM sourcing_user_table", null));
        file.close();

        TestHost.newProcess();   // the next start of the app opens the stored file as it is
        db = DataBaseHelper.createInstance(TestHost.app());
        // This read comes from the file left by the earlier process, through a newly created
        // helper.
        SourcingUserObject stored = db.getSourcingUserObject();
        assertEquals("u1", stored.getUserId());
        assertEquals("Sean O'Neil", stored.getUname());
        assertEquals("O", stored.getGender());
        List<String> contactNumbers = new ArrayList<String>();
        // Contacts come back as properties named "contact no", first contact then second.
        for (SourcingUserPropertiesObject property : stored.getProperties()) {
            if (property.getProperty().equals("contact no")) {
                contactNumbers.add(property.getValue());
            }
        }
        assertEquals("[9830012345, 9830054321]", contactNumbers.toString());
        PersonalDetailsObject details = db.getPersonalDetailsObject();
        assertEquals("Sean O'Neil", details.getUserFirstName());
        // 91 and 9876543210 come from the country code and contact number that user() sets on
        // every fixture.
        assertEquals(91, details.getCountryCode());
        assertEquals("9876543210", details.getPersonalMobileNumber());
        assertEquals("9830054321", db.getTroubleContactsObject().getSecondTroubleContactNumber());
    }

    @Test
    public void aDatabaseLeftByALaterVersionIsRebuiltFromTheAsset() throws Exception {
        TestHost.newProcess();
        DataBaseHelper db = DataBaseHelper.createInstance(TestHost.app());
        db.insertIntoSourcingUserDetailsTable(user("u1", "Asha Roy", "F"), contacts("9830012345", ""), null);
        // The helper is closed before the file is reopened for writing.
        db.close();
        SQLiteDatabase file = SQLiteDatabase.openDatabase(DataBaseHelper.getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A user_version of 2 marks the file as written by a later schema version than the
        // helper's.
        file.setVersion(2);
        file.close();

        TestHost.newProcess();
        db = DataBaseHelper.createInstance(TestHost.app());
        // The rebuilt database starts without the earlier user u1.
        assertNull(db.getSourcingUserObject());
        db.insertIntoSourcingUserDetailsTable(user("u2", "Asha Roy", "F"), contacts("9830012345", ""), null);
        // After the rebuild, saves work again, and u2 is the stored user.
        assertEquals("u2", db.getSourcingUserObject().getUserId());
    }

    /**
     * Every fixture user gets contact number 9876543210 and country code 91. Only the id, name and
     * gender vary.
     */
    private static SourcingUserObject user(String userId, String name, String gender) {
        SourcingUserObject user = new SourcingUserObject();
        user.setUserId(userId);
        user.setUname(name);
        user.setGender(gender);
        user.setContactNo("9876543210");
        user.setCountryCode(91);
        return user;
    }

    private static TroubleContactsObject contacts(String first, String second) {
        TroubleContactsObject contacts = new TroubleContactsObject();
        contacts.setFirstTroubleContactNumber(first);
        contacts.setSecondTroubleContactNumber(second);
        return contacts;
    }
}
