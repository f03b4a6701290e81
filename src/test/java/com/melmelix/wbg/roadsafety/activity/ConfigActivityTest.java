/*
 * Exercises the configuration screen under Robolectric against the server stub from TestHost. The
 * tests cover first registration with a one-time code, editing saved settings without one, picking
 * trouble contacts from a fake contacts provider, validation that turns fields red and disables
 * Save, the phone-state permission request, and refusal of repeated numbers. setUp gives each test
 * a new app process with granted permissions and Wi-Fi on, and tearDown settles the app's work
 * before stopping the stub. server.log() lists the requests the stub received, so its size shows
 * whether and how often the app called the server.
 */
package com.melmelix.wbg.roadsafety.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.TestHost;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.bean.spinner.CountrySpinnerObject;
import com.melmelix.wbg.roadsafety.helper.DataBaseHelper;
import com.melmelix.wbg.roadsafety.initial.InitialService;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppServerStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        // Turns the host's Wi-Fi on, so the app's check for mobile data or Wi-Fi finds the network
        // on.
        TestHost.giveNetwork();
    }

    @After
    public void tearDown() throws InterruptedException {
        TestHost.stop(server);
    }

    @Test
    public void firstRegistrationWithOtp() throws Exception {
        // With no stored user, the home screen starts the configuration screen and finishes
        // itself.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ConfigActivity config = TestHost.next(ConfigActivity.class);
        assertTrue(home.isFinishing());
        Button save = config.findViewById(R.id.config_save_button);
        // Save starts disabled and is enabled only once name, mobile number, contacts and gender
        // are filled.
        assertFalse(save.isEnabled());
        Spinner country = config.findViewById(R.id.personal_details_country_spinner);
        // India is preselected; its calling code 91 prefixes the mobile number in the OTP message
        // and in the key lastCodeSentTo uses.
        assertEquals("IN", ((CountrySpinnerObject) country.getSelectedItem()).getCountryCode());
        type(config, R.id.personal_details_user_name, "Asha Roy");
        type(config, R.id.personal_details_user_mobile, "9876543210");
        type(config, R.id.trouble_contacts_first_number, "9830012345");
        type(config, R.id.trouble_contacts_second_number, "9830054321");
        config.findViewById(R.id.config_gender_female).performClick();
        assertTrue(save.isEnabled());

        save.performClick();
        TestHost.settle();
        AlertDialog otp = latestDialog();
        assertEquals("OTP has been sent to 919876543210; Please check messages and enter.", shadowOf(otp).getMessage());
        String code = server.lastCodeSentTo("919876543210");
        // The code entered is sure to differ from the one sent: "111111" when the stub sent
        // "000000", otherwise "000000". A wrong code must show the load error and store no user.
        enterOtp(otp, code.equals("000000") ? "111111" : "000000");
        assertEquals("Could not load data!! Please try again later.", shadowOf(latestDialog()).getMessage());
        assertNull(DataBaseHelper.createInstance(config).getSourcingUserObject());

        // Save after a failed code reopens the code dialog without a new request, so the log still
        // holds one entry; that dialog's negative button asks for a fresh code, which brings the
        // count to two.
        save.performClick();                     // reopens the code entry, no new code is asked for
        assertEquals(1, server.log().size());
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.settle();
        assertEquals(2, server.log().size());
        String newCode = server.lastCodeSentTo("919876543210");
        enterOtp(latestDialog(), newCode);

        SourcingUserObject stored = DataBaseHelper.createInstance(config).getSourcingUserObject();
        assertNotNull(stored.getUserId());
        assertEquals("Asha Roy", stored.getUname());
        // The female button is stored as "F"; the country is stored as the calling code 91.
        assertEquals("F", stored.getGender());
        assertEquals(91, stored.getCountryCode());
        assertEquals("9830054321", DataBaseHelper.createInstance(config).getTroubleContactsObject().getSecondTroubleContactNumber());
        // The in-memory holder must carry the same user id as the database, so the rest of the app
        // sees the new registration.
        assertEquals(stored.getUserId(), ApplicationDataHolder.getInstance().getSourcingUserObject().getUserId());
        // Registration starts InitialService. Here its start command is run by hand; with no
        // paired device it sets no device and shows no new dialog, and latestDialog stays the same
        // object.
        Intent service = shadowOf(TestHost.app()).getNextStartedService();
        assertEquals(InitialService.class.getName(), service.getComponent().getClassName());
        AlertDialog last = latestDialog();
        Robolectric.buildService(InitialService.class, service).create().startCommand(0, 1);
        assertNull(ApplicationDataHolder.getInstance().getIdeationDevice());   // no paired device: nothing to do
        assertSame(last, latestDialog());
        assertTrue(config.isFinishing());
        TestHost.next(HomeActivity.class);
    }

    @Test
    public void editSavedSettingsWithoutOtp() throws Exception {
        // A user stored beforehand puts the screen in edit mode with the saved values filled in.
        SourcingUserObject user = TestHost.storeUser(server, "9830012345", "9830054321");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_config_button).performClick();
        ConfigActivity config = TestHost.next(ConfigActivity.class);
        EditText number = config.findViewById(R.id.personal_details_user_mobile);
        assertEquals("9876543210", number.getText().toString());
        // For a saved user the mobile number and the country spinner are disabled.
        assertFalse(number.isEnabled());
        assertEquals("Asha Roy", text(config, R.id.personal_details_user_name));
        Spinner country = config.findViewById(R.id.personal_details_country_spinner);
        assertFalse(country.isEnabled());
        assertEquals("IN", ((CountrySpinnerObject) country.getSelectedItem()).getCountryCode());
        assertEquals("9830054321", text(config, R.id.trouble_contacts_second_number));

        type(config, R.id.trouble_contacts_second_number, "9830099999");
        config.findViewById(R.id.config_save_button).performClick();
        TestHost.settle();

        // Editing a saved user sends nothing to the server and updates the existing row: the user
        // id is unchanged and COUNT(*) stays 1 rather than 2.
        assertTrue(server.log().isEmpty());
        assertEquals("9830099999", DataBaseHelper.createInstance(config).getTroubleContactsObject().getSecondTroubleContactNumber());
        assertEquals(user.getUserId(), DataBaseHelper.createInstance(config).getSourcingUserObject().getUserId());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataBaseHelper.getDbPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sourcing_user_table", null));   // updated, not added
        db.close();
        assertTrue(config.isFinishing());

        TestHost.next(HomeActivity.class);
        // Cancel and back are each checked on a new screen instance; both must finish it and start
        // the home screen again.
        ConfigActivity cancelled = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        cancelled.findViewById(R.id.config_cancel_button).performClick();
        assertTrue(cancelled.isFinishing());
        TestHost.next(HomeActivity.class);
        ConfigActivity backed = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
        TestHost.next(HomeActivity.class);
    }

    @Test
    public void picksTroubleContactFromPhoneBook() {
        // Both permissions are denied at first; the screen's first request at setup is for fine
        // location. READ_CONTACTS is then granted and the result with REQUEST_CONTACT_NUMBER is
        // delivered by hand, which must show the granted toast.
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(config).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        config.onRequestPermissionsResult(ApplicationStringHolder.REQUEST_CONTACT_NUMBER, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Granted, Now your application can access CONTACTS.", ShadowToast.getTextOfLatestToast());

        config.findViewById(R.id.trouble_contacts_first_phone_book).performClick();
        // A cancelled pick for the first contact must leave that field empty, while the second
        // pick returns phone row 7 and fills only the second field.
        shadowOf(config).receiveResult(shadowOf(config).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        config.findViewById(R.id.trouble_contacts_second_phone_book).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(config).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.intent.getData());
        shadowOf(config).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));

        // The provider's "+91 98300-12345" arrives with its spaces and hyphen removed.
        assertEquals("+919830012345", text(config, R.id.trouble_contacts_second_number));
        assertEquals("", text(config, R.id.trouble_contacts_first_number));
    }

    @Test
    public void namesAndNumbersOutsideThePatternsTurnRedAndBlockSave() {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        Button save = config.findViewById(R.id.config_save_button);
        type(config, R.id.personal_details_user_name, "Asha Roy");
        type(config, R.id.personal_details_user_mobile, "9876543210");
        assertTrue(save.isEnabled());
        // Only the name starting with "D" is valid, so apostrophes, hyphens, dots and spaces are
        // accepted, while "@", "!" and an empty name are refused. Each assertion message is the
        // input, so a failure names it.
        for (String name : new String[]{"D'Souza-Kar Jr.", "R@j", "Asha!", ""}) {
            boolean valid = name.startsWith("D");
            type(config, R.id.personal_details_user_name, name);
            assertEquals(name, valid, save.isEnabled());
            assertEquals(name, valid, isNotRed(config, R.id.personal_details_user_name));
        }
        type(config, R.id.personal_details_user_name, "Asha Roy");
        // Row 0 holds numbers that must be accepted and row 1 numbers that must be refused. Each
        // number is typed into both the mobile field and the third contact field: for example
        // "03322-123456" passes, but "+91-9876543210" and "98765 43210" fail.
        String[][] numbers = {{"+919876543210", "0 9876543210", "91 9876543210", "03322-123456", "919876543210"},
                {"98765", "9876543210x", "+91-9876543210", "98765 43210"}};
        for (int id : new int[]{R.id.personal_details_user_mobile, R.id.trouble_contacts_third_number}) {
            for (int valid = 0; valid < 2; valid++) {
                for (String number : numbers[valid]) {
                    type(config, id, number);
                    assertEquals(number, valid == 0, save.isEnabled());
                    assertEquals(number, valid == 0, isNotRed(config, id));
                }
            }
            // Restores a valid mobile number and clears the third contact, so the next field
            // starts with Save enabled.
            type(config, id, id == R.id.personal_details_user_mobile ? "9876543210" : "");
        }
        assertTrue(save.isEnabled());   // an empty trouble contact is allowed

        // Save stays blocked while any field is wrong, whichever field was edited last.
        type(config, R.id.trouble_contacts_first_number, "98765");
        type(config, R.id.trouble_contacts_second_number, "9830012345");
        assertFalse(save.isEnabled());
        type(config, R.id.trouble_contacts_first_number, "");
        assertTrue(save.isEnabled());
        type(config, R.id.personal_details_user_name, "R@j");
        type(config, R.id.personal_details_user_mobile, "9876543211");
        assertFalse(save.isEnabled());
        type(config, R.id.trouble_contacts_second_number, "");
        assertFalse(save.isEnabled());
    }

    @Test
    public void phoneStateIsAskedForAgainOnlyWhenTheRequestWasCancelled() {
        // READ_PHONE_STATE is denied, so setup requests it. A result with empty arrays counts as a
        // cancelled request and must bring a new request on resume; an explicit denial must not.
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
        ShadowActivity config = shadowOf(controller.get());
        ShadowActivity.PermissionsRequest asked = config.getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        controller.get().onRequestPermissionsResult(ApplicationStringHolder.REQUEST_READ_PHONE_STATE, new String[0], new int[0]);
        controller.pause().resume();
        // The left argument is evaluated first, so the old request is compared with the new one,
        // and asked then holds the new one for the next check.
        assertNotSame(asked, asked = config.getLastRequestedPermission());
        controller.get().onRequestPermissionsResult(ApplicationStringHolder.REQUEST_READ_PHONE_STATE, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        assertSame(asked, config.getLastRequestedPermission());
    }

    @Test
    public void repeatedNumbersAreRefusedAndNothingIsSent() throws Exception {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        type(config, R.id.personal_details_user_name, "Asha Roy");
        type(config, R.id.personal_details_user_mobile, "9876543210");
        // In the first set a contact repeats the user's own mobile number, in the second two
        // contacts repeat each other, and the third set is all distinct. repeated compares by
        // reference with contacts[2], so only the third set is expected to reach the OTP step.
        String[][] contacts = {{"9876543210", "", ""}, {"", "9830012345", "9830012345"}, {"9830012345", "", "9830054321"}};
        for (String[] three : contacts) {
            type(config, R.id.trouble_contacts_first_number, three[0]);
            type(config, R.id.trouble_contacts_second_number, three[1]);
            type(config, R.id.trouble_contacts_third_number, three[2]);
            // Noting the previous dialog lets assertNotSame prove that each round shows a new
            // dialog, since a message could otherwise be left over from an earlier round.
            AlertDialog before = latestDialog();
            config.findViewById(R.id.config_save_button).performClick();
            TestHost.settle();
            boolean repeated = three != contacts[2];
            assertEquals(repeated ? "Same contact number is appearing multiple times! Please change."
                    : "OTP has been sent to 919876543210; Please check messages and enter.", shadowOf(latestDialog()).getMessage());
            assertNotSame(before, latestDialog());
            // The log grows across rounds: it stays 0 after the two refused rounds and becomes 1
            // after the third.
            assertEquals(repeated ? 0 : 1, server.log().size());
        }
    }

    /**
     * Red text colour is how the screen marks an invalid field.
     */
    private static boolean isNotRed(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getCurrentTextColor() != Color.RED;
    }

    /** The phone's contacts provider: phone row 7 holds a number written with spaces and hyphens. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // MatrixCursor.addRow needs one value per column, so the single-value row below fits
            // only a one-column projection. Any query other than phone row 7 gets an empty cursor
            // with the requested columns.
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && "_id=?".equals(selection) && "7".equals(args[0])) {
                rows.addRow(new Object[]{"+91 98300-12345"});
            }
            return rows;
        }

        /**
         * The remaining provider operations change nothing, and onCreate reports success.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void type(ConfigActivity config, int id, String text) {
        ((EditText) config.findViewById(id)).setText(text);
    }

    /**
     * getLatestDialog returns the most recent dialog of any kind, cast here to AlertDialog.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void enterOtp(AlertDialog otp, String code) throws InterruptedException {
        ((EditText) shadowOf(otp).getView()).setText(code);
        otp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling after the positive button lets the verification the click starts finish before
        // the caller asserts on dialogs or stored data.
        TestHost.settle();
    }
}
