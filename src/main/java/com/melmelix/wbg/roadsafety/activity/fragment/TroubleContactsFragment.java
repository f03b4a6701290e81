/*
 * Lets the user enter up to three phone numbers, typed or picked from the contacts app, and shows
 * the Bluetooth LE device kept in the app-wide ApplicationDataHolder. onCreateView checks contacts
 * and location permissions and binds the views. onActivityCreated then attaches text watchers,
 * loads stored numbers from the holder or the database, and sets the button listeners. The
 * watchers recheck the three numbers on every edit and turn the host activity's save button on or
 * off, together with PersonalDetailsFragment's validity. The fragment registers as the device's
 * listener to show its connection state, and saveTroubleContactsObject copies the fields and the
 * device address into the shared holder.
 */
package com.melmelix.wbg.roadsafety.activity.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.activity.BLEDeviceScanActivity;
import com.melmelix.wbg.roadsafety.bean.TroubleContactsObject;
import com.melmelix.wbg.roadsafety.bledevice.DeviceListener;
import com.melmelix.wbg.roadsafety.bledevice.IdeationDevice;
import com.melmelix.wbg.roadsafety.helper.DataBaseHelper;
import com.melmelix.wbg.roadsafety.helper.LocationManagerHelper;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import java.util.regex.Pattern;

/**
 * Implements DeviceListener so the paired device can report connection changes here; only
 * onConnected and onDisconnected change the screen.
 */
public class TroubleContactsFragment extends Fragment implements DeviceListener
                                                                    {
    private String TAG  = TroubleContactsFragment.class.getName();
    private EditText firstTroubleContactNumber;
    private EditText secondTroubleContactNumber;
    private EditText thirdTroubleContactNumber;

    private LinearLayout pairedBLEDetailsLayout;
    private TextView pairedBLEDeviceAddress;
    private TextView pairedBLEDeviceState;
    private TextView activateBLEDeviceText;
    private TextView grabBLEButtonStatus;

    private ImageButton firstTroubleContactPhoneBook;
    private ImageButton secondTroubleContactPhoneBook;
    private ImageButton thirdTroubleContactPhoneBook;

    private Button configurationGrabBLEButton;

    /**
     * Set by the matching phone book button just before the picker opens. onActivityResult tests
     * them in first, second, third order, so the first flag still set is the one that receives the
     * number.
     */
    private boolean isFirstPhoneBook = false;
    private boolean isSecondPhoneBook = false;
    private boolean isThirdPhoneBook = false;

    /**
     * Filled in initiateFragment from the holder, else from the database, else as a new empty
     * object, so it is non-null once onActivityCreated has run.
     */
    private TroubleContactsObject troubleContactsObject;
    /**
     * Taken from ApplicationDataHolder in onResume and populateFragment. Null means no device is
     * paired, and the MAC address and name getters then return empty strings.
     */
    private IdeationDevice ideationDevice;
    /**
     * Starts true and is rewritten by the text watchers on each edit of any of the three fields.
     */
    private boolean isTroubleContactsValid = true;
    /**
     * Other screens read this flag to decide whether saving is allowed. It is true when each
     * trouble field is empty or holds a valid number.
     */
    public boolean isTroubleContactsValid()
    {
        return isTroubleContactsValid;
    }
    /**
     * Assigned only at the end of onActivityCreated, so it is still null while initiateFragment
     * fills the fields. While it is null, manageSaveButtonByValidity always disables saving.
     */
    private PersonalDetailsFragment personalDetailsFragment;
    private Button configurationSaveButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both checks run before the layout is inflated. Each one either acts at once or raises a
        // system permission request.
        askForContactPermissionToGetContactNumbers();
        checkSecurityForLocationService();
        View v = inflater.inflate(R.layout.fragment_trouble_contacts, container, false);
        firstTroubleContactNumber = v.findViewById(R.id.trouble_contacts_first_number);
        secondTroubleContactNumber = v.findViewById(R.id.trouble_contacts_second_number);
        thirdTroubleContactNumber = v.findViewById(R.id.trouble_contacts_third_number);

        pairedBLEDetailsLayout = v.findViewById(R.id.trouble_contacts_paired_device_details_layout);
        pairedBLEDeviceAddress = v.findViewById(R.id.trouble_contacts_paired_device_mac_address);
        pairedBLEDeviceState = v.findViewById(R.id.trouble_contacts_paired_device_state);
        activateBLEDeviceText = v.findViewById(R.id.trouble_contacts_activate_ble_device_text);
        grabBLEButtonStatus = v.findViewById(R.id.trouble_contacts_grab_ble_button_status);
        configurationGrabBLEButton = v.findViewById(R.id.config_grab_ble_button);

        firstTroubleContactPhoneBook = v.findViewById(R.id.trouble_contacts_first_phone_book);
        secondTroubleContactPhoneBook = v.findViewById(R.id.trouble_contacts_second_phone_book);
        thirdTroubleContactPhoneBook = v.findViewById(R.id.trouble_contacts_third_phone_book);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The save button belongs to the host activity's layout, not this fragment's view, so it
        // can only be looked up once the activity exists.
        configurationSaveButton = getActivity().findViewById(R.id.config_save_button);
        // Watchers are attached before initiateFragment, so the setText calls that load stored
        // numbers already run the validity checks.
        manageConfigSaveButton();
        initiateFragment();
        // The grab button disconnects any connected device and opens the scan screen, where a
        // device can be chosen.
        configurationGrabBLEButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                manageGrabBLEButton();
            }
        });

        // Each phone book button marks which field should receive the picked number, then starts
        // the same contact picker.
        firstTroubleContactPhoneBook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isFirstPhoneBook = true;
                onBrowseForNumbersButtonClicked();
            }
        });

        secondTroubleContactPhoneBook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isSecondPhoneBook = true;
                onBrowseForNumbersButtonClicked();
            }
        });

        thirdTroubleContactPhoneBook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isThirdPhoneBook = true;
                onBrowseForNumbersButtonClicked();
            }
        });

        // Looked up after initiateFragment, so validity checks fired while loading see it as null.
        personalDetailsFragment = (PersonalDetailsFragment) getActivity().getFragmentManager().findFragmentById(R.id.personal_details_fragment);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rereads the device from the shared holder on every resume, so a device paired on the
        // scan screen appears on return.
        initiatePairedBLEDevice();
    }

    private void initiatePairedBLEDevice(){
        Log.i(TAG, "initiatePairedBLEDevice");
        ideationDevice = getApplicationDataHolder().getIdeationDevice();
        populatePairedBLEDeviceDetailsLayout();
    }

    /**
     * When a device exists, this fragment becomes its listener and an RSSI read is requested. The
     * state label shows whether it is connected now; onConnected and onDisconnected update it
     * later.
     */
    private void populatePairedBLEDeviceDetailsLayout(){
        if(ideationDevice != null){
            pairedBLEDetailsLayout.setVisibility(View.VISIBLE);
            pairedBLEDeviceAddress.setText(ideationDevice.getBluetoothDevice().getAddress());
            pairedBLEDeviceState.setText(ideationDevice.isConnected() ? "Connected" : "Disconnected");
            grabBLEButtonStatus.setText(getResources().getString(R.string.trouble_contacts_change_device));
            // Swaps the button label and background between "change device" and "register device"
            // styles depending on whether a device is held.
            configurationGrabBLEButton.setBackground(getResources().getDrawable(R.drawable.config_active_ble_button_custom));
            activateBLEDeviceText.setVisibility(View.GONE);
            ideationDevice.setDeviceListener(this);
            // The RSSI result comes back through onGetRssi, which only logs it.
            ideationDevice.readRssi();
        } else {
            // No device: the details panel is hidden and the hint to activate a device is shown.
            pairedBLEDetailsLayout.setVisibility(View.GONE);
            grabBLEButtonStatus.setText(getResources().getString(R.string.trouble_contacts_register_device));
            configurationGrabBLEButton.setBackground(getResources().getDrawable(R.drawable.config_blank_ble_button_custom));
            activateBLEDeviceText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        Log.i(TAG,"permission granted: "+ reqCode);
        if (resultCode == Activity.RESULT_OK) {
            // REQUEST_CONTACT_NUMBER is shared: it is both the READ_CONTACTS permission request code
            // and the contact-picker activity request code. Only the picker result reaches this
            // method, because permission results arrive in onRequestPermissionsResult.
            if (data != null && reqCode == ApplicationStringHolder.REQUEST_CONTACT_NUMBER) {
                // look up the number of the phone record picked from the contacts
                Uri uriOfPhoneNumberRecord = data.getData();
                // The last segment of the picked row's URI is its id; a URI ending in 42 gives the
                // id 42 for the query below.
                String idOfPhoneRecord = uriOfPhoneNumberRecord.getLastPathSegment();
                // The query selects a single Phone row by the _id taken from the last segment of
                // the picked URI.
                Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                        "_id=?", new String[]{idOfPhoneRecord}, null);
                // A null cursor or an empty result leaves every field unchanged, and the flag that
                // started the picker stays set.
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Only spaces and hyphens are removed: "+1 555-0100" becomes "+15550100",
                        // while "(555) 010" becomes "(555)010" with its brackets kept.
                        String formattedPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll(" ", "").replaceAll("-", "");
                        // The isFirst/isSecond/isThirdPhoneBook flags record which field started
                        // the picker, and each is cleared once it is used, or when the picker is
                        // cancelled.
                        if (isFirstPhoneBook) {
                            firstTroubleContactNumber.setText(formattedPhoneNumber);
                            isFirstPhoneBook = false;
                        } else if (isSecondPhoneBook) {
                            secondTroubleContactNumber.setText(formattedPhoneNumber);
                            isSecondPhoneBook = false;
                        } else if (isThirdPhoneBook) {
                            thirdTroubleContactNumber.setText(formattedPhoneNumber);
                            isThirdPhoneBook = false;
                        }
                    }
                    // Closed whether or not a row was found.
                    cursor.close();
                }
            }
            else {
                // Also reached when an OK result carries no data, so the fields and flags stay as
                // they were.
                Log.e(TAG, "WARNING: Corrupted request response");
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            Log.i("TestActivity", "Popup canceled by user.");
            isFirstPhoneBook = false;
            isSecondPhoneBook = false;
            isThirdPhoneBook = false;
        }
        else {
            Log.w("TestActivity", "WARNING: Unknown resultCode");
        }
    }

    /**
     * Checks only READ_CONTACTS. When it is missing, it raises a request under
     * REQUEST_CONTACT_NUMBER and does nothing else; the picker can still be opened afterwards.
     */
    public void askForContactPermissionToGetContactNumbers(){
        Log.i(TAG, "askForContactPermissionToGetContactNumbers");
        int readPhonePermissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        if(readPhonePermissionCheck == PackageManager.PERMISSION_GRANTED){
            Log.i(TAG, "permission given CONTACTS");
        } else {
            Log.i(TAG, "asking for permission");
            ActivityCompat.requestPermissions(getActivity(),new String[] {Manifest.permission.READ_CONTACTS},
                    ApplicationStringHolder.REQUEST_CONTACT_NUMBER);
        }
    }

    /**
     * When location permission is already held, GPS starts at once. Otherwise it starts from
     * onRequestPermissionsResult with request code ACCESS_FINE_LOCATION.
     */
    private void checkSecurityForLocationService(){
        int locationPermissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    ApplicationStringHolder.ACCESS_FINE_LOCATION);
        } else {
            // Permission is already held, so GPS starts immediately with the system location
            // service.
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            startGPSAndUse(locationManager);
        }
    }

    /**
     * Configures the shared LocationManagerHelper with this activity's location manager and
     * activity, and only then starts GPS.
     */
    private void startGPSAndUse(LocationManager locationManager){
        LocationManagerHelper locationManagerHelper = LocationManagerHelper.getOrCreateInstance(getActivity());
        locationManagerHelper.setLocationManager(locationManager);
        locationManagerHelper.setActivity(getActivity());
        locationManagerHelper.startUsingGPS();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each request asks for a single permission, so only grantResults[0] is checked; an empty
        // array counts as refused.
        switch (requestCode) {
            case ApplicationStringHolder.ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    startGPSAndUse(locationManager);
                }
                break;
            }
            // The contacts answer only shows a toast; it does not open the picker or fill any
            // field.
            case ApplicationStringHolder.REQUEST_CONTACT_NUMBER:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Permission Granted, Now your application can access CONTACTS.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "Permission Canceled, Now your application cannot access CONTACTS.", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    private void onBrowseForNumbersButtonClicked() {
        // The picker lists phone rows rather than whole contacts, so the returned URI points at a
        // single number, which onActivityResult looks up by id.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPickerIntent, ApplicationStringHolder.REQUEST_CONTACT_NUMBER);
    }

    /**
     * These getters read the field text live, so validity checks and saving always see the current
     * input.
     */
    private String getFirstTroubleContactNumber(){
        return firstTroubleContactNumber.getText().toString();
    }

    private String getSecondTroubleContactNumber(){
        return secondTroubleContactNumber.getText().toString();
    }

    private String getThirdTroubleContactNumber(){
        return thirdTroubleContactNumber.getText().toString();
    }

    /**
     * Returns an empty string, not null, when no device is paired, so the saved object always gets
     * a string.
     */
    private String getBLEDeviceMacAddress(){
        String macAddress = "";
        if(ideationDevice != null){
            macAddress = ideationDevice.getBluetoothDevice().getAddress();
        }
        return macAddress;
    }

    private String getBLEDeviceName(){
        String deviceName = "";
        if(ideationDevice != null){
            deviceName = ideationDevice.getBluetoothDevice().getName();
        }
        return deviceName;
    }

    /**
     * The pattern is compiled on each call. matches() requires the whole text to fit the pattern,
     * not just a part of it.
     */
    private boolean isPhoneNumberValid(CharSequence s){
        Pattern sPattern = Pattern.compile(ApplicationStringHolder.PHONE_NUMBER_PATTERN);
        return sPattern.matcher(s).matches();
    }

    /**
     * Each field passes if it is empty or matches; for example first empty, second valid, third
     * invalid gives false.
     */
    private boolean areTroubleContactsValid(){
        return (getFirstTroubleContactNumber().length() == 0 || isPhoneNumberValid(getFirstTroubleContactNumber()))
                && (getSecondTroubleContactNumber().length() == 0 || isPhoneNumberValid(getSecondTroubleContactNumber()))
                && (getThirdTroubleContactNumber().length() == 0 || isPhoneNumberValid(getThirdTroubleContactNumber()));
    }

    /**
     * Saving is enabled only when every trouble field is empty or valid and the personal details
     * are valid.
     */
    private void manageSaveButtonByValidity(){
        // Recomputes validity from all three fields, so fixing one field does not hide an invalid
        // value in another.
        isTroubleContactsValid = areTroubleContactsValid();
        if(isTroubleContactsValid && personalDetailsFragment != null && personalDetailsFragment.isPersonalDetailsValid()){
            Log.i(TAG,"personal config OK");
            enableConfigSaveButton();
        } else {
            Log.i(TAG,"personal config NOT OK");
            disableConfigSaveButton();
        }
    }

    /**
     * Adds three watchers that follow the same steps, one for each number field.
     */
    private void manageConfigSaveButton(){
        firstTroubleContactNumber.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // A valid or empty entry here sets isTroubleContactsValid from all three fields, and
            // saving is enabled only when they and the personal details are valid.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i(TAG,"1st troubleTextChange");
                // An invalid value here sets the flag to false and disables saving directly,
                // without looking at the other fields.
                if (getFirstTroubleContactNumber().length() > 0) {
                    Log.i(TAG,"1st trouble has");
                    if (isPhoneNumberValid(getFirstTroubleContactNumber())) {
                        Log.i(TAG,"1st trouble correct");
                        manageSaveButtonByValidity();
                    } else {
                        Log.i(TAG,"1st trouble not correct");
                        isTroubleContactsValid = false;
                        disableConfigSaveButton();
                    }
                } else {
                    // An empty field counts as valid; saving is then decided as in the branch above.
                    Log.i(TAG,"1st trouble empty");
                    manageSaveButtonByValidity();
                }
            }
            // The colour depends only on the pattern match. Unlike onTextChanged, it has no
            // special case for empty text.
            public void afterTextChanged(Editable s) {
                if (!isPhoneNumberValid(getFirstTroubleContactNumber())) {
                    firstTroubleContactNumber.setTextColor(Color.RED);
                } else {
                    firstTroubleContactNumber.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
            }
        });

        // Same steps as the first field's watcher, applied to the second field.
        secondTroubleContactNumber.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i(TAG,"2nd troubleTextChange");
                if (getSecondTroubleContactNumber().length() > 0) {
                    Log.i(TAG,"2nd trouble has");
                    if (isPhoneNumberValid(getSecondTroubleContactNumber())) {
                        Log.i(TAG,"2nd trouble correct");
                        manageSaveButtonByValidity();
                    } else {
                        Log.i(TAG,"2nd trouble not correct");
                        isTroubleContactsValid = false;
                        disableConfigSaveButton();
                    }
                } else {
                    Log.i(TAG,"2nd trouble empty");
                    manageSaveButtonByValidity();
                }
            }

            public void afterTextChanged(Editable s) {
                if(!isPhoneNumberValid(getSecondTroubleContactNumber())){
                    secondTroubleContactNumber.setTextColor(Color.RED);
                } else {
                    secondTroubleContactNumber.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
            }
        });

        // Same steps as the first field's watcher, applied to the third field.
        thirdTroubleContactNumber.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i(TAG,"3rd troubleTextChange");
                if (getThirdTroubleContactNumber().length() > 0) {
                    Log.i(TAG,"3rd trouble has");
                    if (isPhoneNumberValid(getThirdTroubleContactNumber())) {
                        Log.i(TAG,"3rd trouble correct");
                        manageSaveButtonByValidity();
                    } else {
                        Log.i(TAG,"3rd trouble not correct");
                        isTroubleContactsValid = false;
                        disableConfigSaveButton();
                    }
                } else {
                    Log.i(TAG,"3rd trouble empty");
                    manageSaveButtonByValidity();
                }
            }

            public void afterTextChanged(Editable s) {
                if (!isPhoneNumberValid(getThirdTroubleContactNumber())) {
                    thirdTroubleContactNumber.setTextColor(Color.RED);
                } else {
                    thirdTroubleContactNumber.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
            }
        });
    }

    /**
     * A connected device is disconnected before the scan screen opens; its onDisconnected callback
     * then updates the state label.
     */
    private void manageGrabBLEButton(){
        if(ideationDevice != null){
            if(ideationDevice.isConnected()){
                ideationDevice.disconnect();
            }
        }
        gotoBLEDeviceScanActivity();
    }

    private void gotoBLEDeviceScanActivity(){
        final Intent scanIntent = new Intent(getActivity(), BLEDeviceScanActivity.class );
        startActivity(scanIntent);
    }

    /**
     * The background comes from a colour resource, so the enabled and disabled looks differ only
     * by colour.
     */
    private void enableConfigSaveButton(){
        configurationSaveButton.setEnabled(true);
        configurationSaveButton.setBackground(getResources().getDrawable(R.color.configButtonEnableBackground));
    }

    private void disableConfigSaveButton(){
        configurationSaveButton.setEnabled(false);
        configurationSaveButton.setBackground(getResources().getDrawable(R.color.configButtonDisableBackground));
    }

    private ApplicationDataHolder getApplicationDataHolder(){
        return ApplicationDataHolder.getInstance();
    }

    /**
     * Lookup order is the in-memory holder first, then the database. Fields are filled only when
     * one of them has an object; otherwise an empty object is made and the fields stay blank.
     */
    private void initiateFragment(){
        troubleContactsObject = getApplicationDataHolder().getTroubleContactsObject();
        if(troubleContactsObject == null){
            troubleContactsObject = DataBaseHelper.createInstance(getActivity()).getTroubleContactsObject();
            if(troubleContactsObject == null){
                troubleContactsObject = new TroubleContactsObject();
            } else {
                populateFragment();
            }
        } else {
            populateFragment();
        }
    }

    private void populateFragment(){
        // Null numbers are skipped, so a field keeps its current text instead of being cleared.
        if(troubleContactsObject.getFirstTroubleContactNumber() != null){
            firstTroubleContactNumber.setText(troubleContactsObject.getFirstTroubleContactNumber());
        }
        if(troubleContactsObject.getSecondTroubleContactNumber() != null){
            secondTroubleContactNumber.setText(troubleContactsObject.getSecondTroubleContactNumber());
        }
        if(troubleContactsObject.getThirdTroubleContactNumber() != null){
            thirdTroubleContactNumber.setText(troubleContactsObject.getThirdTroubleContactNumber());
        }

        // The device panel is refreshed only when a device exists here; onResume covers the case
        // with no device.
        ideationDevice = getApplicationDataHolder().getIdeationDevice();
        if(ideationDevice != null){
            populatePairedBLEDeviceDetailsLayout();
        }
        // The setText calls above ran the watchers while personalDetailsFragment was still null,
        // which disabled saving. This call turns saving back on after stored data is loaded,
        // whatever those checks decided.
        enableConfigSaveButton();
    }

    /**
     * Copies the current field text and device identity into the object and puts it in
     * ApplicationDataHolder; nothing here writes to the database.
     */
    public void saveTroubleContactsObject(){
        troubleContactsObject.setFirstTroubleContactNumber(getFirstTroubleContactNumber());
        troubleContactsObject.setSecondTroubleContactNumber(getSecondTroubleContactNumber());
        troubleContactsObject.setThirdTroubleContactNumber(getThirdTroubleContactNumber());
        troubleContactsObject.setBleDeviceMacAddress(getBLEDeviceMacAddress());
        troubleContactsObject.setBleDeviceName(getBLEDeviceName());

        ApplicationDataHolder.getInstance().setTroubleContactsObject(troubleContactsObject);
    }

    @Override
    public void onGetValue(String tag, byte[] value, BluetoothDevice device)
    {
        // we didn't use this.
    }

    @Override
    public void onConnected(String tag, BluetoothDevice device)
    {
        Log.i(TAG, "connected");
        // Device callbacks can arrive off the main thread, so view updates are posted to the UI
        // thread. getActivity() returns null once the fragment is detached: nothing is shown then.
        Activity activity = getActivity();
        // getActivity() is null once the fragment is detached; the label is then not updated.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pairedBLEDeviceState.setText("Connected");
                }
            });
        }
    }

    @Override
    public void onDisconnected(String tag, BluetoothDevice device)
    {
        // Same pattern as onConnected: posts to the UI thread and does nothing when the fragment
        // has no activity.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pairedBLEDeviceState.setText("Disconnected");
                }
            });
        }
    }

    @Override
    public void onGetRssi(String tag, int rssi, BluetoothDevice device) {
        Log.i(TAG, "onGetRssi");
    }

    @Override
    public void onWriteSuccess(String tag, byte[] value, BluetoothDevice device) {
        // we didn't use this.
    }
}
