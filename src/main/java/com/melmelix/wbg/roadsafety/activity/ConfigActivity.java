/*
 * Lets the user enter personal details and three trouble contacts, checks that no number repeats,
 * and sends the result to the server as a registered user. On resume it stores a device id in
 * ApplicationDataHolder, asking for the phone state permission once if needed. Save reads back
 * what the two fragments stored in ApplicationDataHolder and builds a SourcingUserObject from it.
 * If the number field is locked it registers at once. Otherwise the first save sends an OTP and
 * later saves open a dialog whose code goes into the registration request. Cancel and back both
 * start InitialService and go to HomeActivity.
 */
package com.melmelix.wbg.roadsafety.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.activity.fragment.PersonalDetailsFragment;
import com.melmelix.wbg.roadsafety.activity.fragment.TroubleContactsFragment;
import com.melmelix.wbg.roadsafety.bean.PersonalDetailsObject;
import com.melmelix.wbg.roadsafety.bean.TroubleContactsObject;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.bean.server.common.UserContactOTPObject;
import com.melmelix.wbg.roadsafety.bledevice.IdeationDevice;
import com.melmelix.wbg.roadsafety.helper.AlertDialogBuilder;
import com.melmelix.wbg.roadsafety.helper.DataBaseHelper;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;
import com.melmelix.wbg.roadsafety.initial.InitialService;
import com.melmelix.wbg.roadsafety.task.OtpSendingTask;
import com.melmelix.wbg.roadsafety.task.RegisterUserTask;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigActivity extends AppCompatActivity {
    private static final String TAG = ConfigActivity.class.getName();
    private Button configurationSaveButton;
    private PersonalDetailsFragment personalDetailsFragment;
    private TroubleContactsFragment troubleContactsFragment;
    /**
     * Country phone prefix joined to the contact number. Set on each accepted save and shown in
     * the OTP dialog and sent again on resend.
     */
    private String phoneNumberWithPreFix;
    /**
     * User object built by the last accepted save. The OTP dialog and doUserRegistrationCall read
     * this field, so a save must have run first.
     */
    private SourcingUserObject sourcingUserObject;
    /**
     * Maps each non-empty number to how often it occurs. It is cleared and rebuilt on every
     * duplicate check.
     */
    private Map<String, Integer> phoneNumberMap = new HashMap<String, Integer>();
    /**
     * Set once the user gives a real answer to the phone state request. It stops
     * checkSecurityForIMEI from asking again on later resumes.
     */
    private boolean phoneStatePermissionAnswered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        LogWriter.appendLog(TAG, "onCreate");
        // These are looked up in the fragment manager, not created here. Save and onActivityResult
        // use them without a null check, so the layout must declare both fragments.
        personalDetailsFragment = (PersonalDetailsFragment) getFragmentManager().findFragmentById(R.id.personal_details_fragment);
        troubleContactsFragment = (TroubleContactsFragment) getFragmentManager().findFragmentById(R.id.trouble_contacts_fragment);
        Button configurationCancelButton = findViewById(R.id.config_cancel_button);
        configurationCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToHomeActivity();
            }
        });
        configurationSaveButton = findViewById(R.id.config_save_button);
        configurationSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageConfigSaveButton();
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every resume, not just in onCreate, so the device id is stored again after the
        // user returns from the permission dialog or from settings. Once the user has answered the
        // permission request on this screen it is not asked again, so a refusal does not bring the
        // dialog back on each resume.
        checkSecurityForIMEI();
    }

    @Override
    public void onBackPressed(){
        goToHomeActivity();
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // Every activity result is forwarded to the trouble contacts fragment and super is not
        // called.
        troubleContactsFragment.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // REQUEST_READ_PHONE_STATE is the code used by checkSecurityForIMEI. Every other code is
        // handed on to the trouble contacts fragment, which asks for contacts and location, once it
        // is set: an answer can arrive while the layout is still inflating.
        switch (requestCode) {
            //We come here after the user has responded to the phone state request ...
            case ApplicationStringHolder.REQUEST_READ_PHONE_STATE:
                // If request is cancelled, the result arrays are empty, and it is asked again.
                phoneStatePermissionAnswered = grantResults.length > 0;
                // The device id is read only after a grant. A refusal leaves ApplicationDataHolder
                // without an id from this path.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    setIMEINumber(tm);
                }
                break;
            default:
                if (troubleContactsFragment != null) {
                    troubleContactsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }
    }
    private void checkSecurityForIMEI(){
        LogWriter.appendLog(TAG,"checkSecurityForIMEIPhoneNumber");
        int checkPhoneIMEIPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);

        if (checkPhoneIMEIPermission != PackageManager.PERMISSION_GRANTED) {
            //If permission for phone state not granted and not yet answered, request it...
            Log.i(TAG, " NO PERMISSION");
            if (!phoneStatePermissionAnswered) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE}, ApplicationStringHolder.REQUEST_READ_PHONE_STATE);
            }
        } else {
            //If permission granted, fetch the IMEI ...
            Log.i(TAG, " PERMISSION GRANTED");
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            setIMEINumber(tm);

        }
    }
    private void setIMEINumber(TelephonyManager telephonyManager){
        LogWriter.appendLog(TAG, "setIMEINumber");
        String IMEINumber;
        // If there is no telephony device id, the Settings.Secure ANDROID_ID is stored instead, so
        // the holder still receives an id.
        if(telephonyManager.getDeviceId() != null) {
            IMEINumber = telephonyManager.getDeviceId();
        }else{
            IMEINumber = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // The stored value is later copied into the user object as its device id.
        getApplicationDataHolder().setIMEINumber(IMEINumber);
    }
    private void setMyPhoneNumber(TelephonyManager telephonyManager){
        LogWriter.appendLog(TAG, "getMyPhoneNumber");
        // getLine1Number may return null, and then nothing is stored.
        String myPhoneNumber = telephonyManager.getLine1Number();
        LogWriter.appendLog(TAG, "myPhoneNumber: "+ myPhoneNumber);
        Log.i(TAG, "myPhoneNumber: "+ myPhoneNumber);
        if(myPhoneNumber != null) {
            getApplicationDataHolder().setMyPhoneNumber(myPhoneNumber);
        }
    }

    public void goToHomeActivity(){
        // The service is started before leaving, on both cancel and back.
        startBLE();
        Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(homeIntent);
        // finish removes this screen, so back from home does not return here.
        finish();
    }
    public void startBLE() {
        startService(new Intent(this, InitialService.class));
    }

    private void populatePhoneNumberInMap(List<String> listOfContacts){
        // Clearing first means each check counts only the numbers passed in this call.
        phoneNumberMap.clear();
        for(String contactNumber : listOfContacts){
            // Null and empty numbers are skipped, so blank contact slots never count as
            // duplicates.
            if(contactNumber != null && contactNumber.length() > 0){

                if(phoneNumberMap.containsKey(contactNumber)){
                    Integer count = phoneNumberMap.get(contactNumber);
                    // Pre-increment stores the raised count. For example, a second "555" turns 1
                    // into 2.
                    phoneNumberMap.put(contactNumber, ++count);
                } else {
                    phoneNumberMap.put(contactNumber, 1);
                }
            }
        }
    }

    /**
     * Returns true when any number occurs more than once across the personal number and the three
     * trouble contacts. For example, personal "555", first contact "555", second "", third null
     * gives the map {"555": 2}, so the result is true. A null object simply adds no numbers.
     */
    private boolean checkNumberDuplicity(PersonalDetailsObject personalDetailsObject, TroubleContactsObject troubleContactsObject){
        boolean exceptionalCase = false;
        List<String> listOfContacts = new ArrayList<String>();
        if (personalDetailsObject != null) {
            listOfContacts.add(personalDetailsObject.getPersonalMobileNumber());
        }
        if (troubleContactsObject != null) {
            listOfContacts.add(troubleContactsObject.getFirstTroubleContactNumber());
            listOfContacts.add(troubleContactsObject.getSecondTroubleContactNumber());
            listOfContacts.add(troubleContactsObject.getThirdTroubleContactNumber());
        }
        populatePhoneNumberInMap(listOfContacts);
        Collection<Integer> itemsListFromMap = phoneNumberMap.values();
        // When every number is blank the map is empty, and the result stays false.
        if(itemsListFromMap.size() > 0){
            for(Integer itemFromList : itemsListFromMap){
                if(itemFromList > 1){
                    exceptionalCase = true;
                }
            }
        }
        return exceptionalCase;
    }
    private ApplicationDataHolder getApplicationDataHolder(){
        return ApplicationDataHolder.getInstance();
    }

    private void manageConfigSaveButton(){
        //Save configuration data
        this.personalDetailsFragment.savePersonalDetailsObject();
        this.troubleContactsFragment.saveTroubleContactsObject();

        //Get Data from ADH
        PersonalDetailsObject personalDetailsObject = getApplicationDataHolder().getPersonalDetailsObject();
        TroubleContactsObject troubleContactsObject = getApplicationDataHolder().getTroubleContactsObject();
        boolean exceptionalCase = checkNumberDuplicity(personalDetailsObject, troubleContactsObject);

        if(!exceptionalCase) {
            sourcingUserObject = getApplicationDataHolder().getSourcingUserObject();

            // A first save has no stored user, so one is built without an id. Later saves carry
            // the existing user id into the new object.
            if (sourcingUserObject == null) {
                //Here we are saving it for first time
                sourcingUserObject = new SourcingUserObject(personalDetailsObject, troubleContactsObject);
            } else {
                sourcingUserObject = new SourcingUserObject(sourcingUserObject.getUserId(), personalDetailsObject, troubleContactsObject);
            }
            Log.i(TAG,"IMEI number is: "+getApplicationDataHolder().getIMEINumber());
            // Uses whatever id onResume stored. This may be null if no id was ever set.
            sourcingUserObject.setDeviceId(getApplicationDataHolder().getIMEINumber());

            // For example, prefix "+1" and contact "5550100" give "+15550100".
            phoneNumberWithPreFix = personalDetailsFragment.selectedCountryObject.getPhonePrefixForRegion() + sourcingUserObject.getContactNo();

            //Phone number field is not editable, so register without OTP verification.
            if (!personalDetailsFragment.personalMobileNumber.isEnabled()) {
                // The request still carries an "otp" entry, but with no code in it.
                Map<String, String> verificationCodeMap = new HashMap();
                verificationCodeMap.put("otp", "");
                sourcingUserObject.setAdditionalInfo(verificationCodeMap);
                doUserRegistrationCall();
            }
            //Phone number is editable: verify it through an OTP.
            else {
                // The static isNew flag is cleared after the first OTP is sent. Any later save
                // with an editable number goes straight to the verification dialog without sending
                // a new OTP.
                if (PersonalDetailsFragment.isNew) {
                    UserContactOTPObject userContactOTPObject = new UserContactOTPObject("", phoneNumberWithPreFix);
                    doSendOTPCall(userContactOTPObject);
                    personalDetailsFragment.isNew = false;
                } else {
                    openPopUpForOtpVerification();
                }
            }


        } else {
            AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(ConfigActivity.this);
            // A duplicate number blocks the save. Nothing is registered, and the user stays on
            // this screen.
            AlertDialog.Builder alert = alertDialogBuilder.getAlertDialog("Duplicate Contacts", "Same contact number is appearing multiple times! Please change.");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }
    /**
     * The OTP request is serialised to JSON with Gson and handed to OtpSendingTask, which receives
     * this activity twice, as context and as the caller.
     */
    private void doSendOTPCall(UserContactOTPObject userContactOTPObject){
        Gson gson = new Gson();
        String otpSendingString = gson.toJson(userContactOTPObject);
        otpSendingTask(otpSendingString);
    }
    private void otpSendingTask(String otpSendingString){
        LogWriter.appendLog("In","otpSendingTask");
        OtpSendingTask otpsendingtask = new OtpSendingTask(ConfigActivity.this, ConfigActivity.this, otpSendingString);
        otpsendingtask.execute();
    }
    public void openPopUpForOtpVerification(){
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(ConfigActivity.this);

        // The message shows the prefixed number built by the last accepted save.
        AlertDialog.Builder otpAlertDialog = alertDialogBuilder.getAlertDialog("Phone Number Verification","OTP has been sent to " + phoneNumberWithPreFix + "; Please check messages and enter.");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final EditText inputOTP = new EditText(ConfigActivity.this);
        inputOTP.setLayoutParams(lp);
        inputOTP.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputOTP.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        inputOTP.setTextColor(getResources().getColor(R.color.colorWhite));
        inputOTP.setHintTextColor(getResources().getColor(R.color.colorGrey));
        inputOTP.setHint("Enter OTP");
        otpAlertDialog.setView(inputOTP);
        otpAlertDialog.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Map<String, String> verificationCodeMap = new HashMap();
                // The typed code is put under "otp" in the user's additional info. An empty field
                // sends an empty code.
                verificationCodeMap.put("otp", inputOTP.getText().toString());
                sourcingUserObject.setAdditionalInfo(verificationCodeMap);
                doUserRegistrationCall();


            }
        });
        otpAlertDialog.setNegativeButton("Resend OTP", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Resend builds the request with "text" as the first argument, where the first
                // send used an empty string, and then closes the dialog.
                UserContactOTPObject userContactOTPObject = new UserContactOTPObject("text", phoneNumberWithPreFix);
                doSendOTPCall(userContactOTPObject);
            }
        });

        // The dialog cannot be dismissed by back or an outside touch, only by Verify or Resend.
        otpAlertDialog.setCancelable(false);
        otpAlertDialog.show();
        // Focus is requested after show so that the field in the shown dialog receives input.
        inputOTP.requestFocus();
    }

    private void doUserRegistrationCall(){

        Gson gson = new Gson();
        // The whole user object, including device id and additional info, is serialised and logged
        // before being sent.
        String serverCallString = gson.toJson(sourcingUserObject);
        LogWriter.appendLog(TAG, "serverCallString: " + serverCallString);
        manageAsyncTask(serverCallString);
    }
    private void manageAsyncTask(String serverCallString){
        LogWriter.appendLog("In","Manage asynk");
        RegisterUserTask registerusertask = new RegisterUserTask(ConfigActivity.this,ConfigActivity.this,serverCallString);
        registerusertask.execute();
    }
    /**
     * Public so that callers outside this class can store a user object. It writes that object
     * together with the current trouble contacts and the device held in ApplicationDataHolder.
     */
    public void insertSourcingUserInDatabase(SourcingUserObject onlineSourcingUserObject){
        Log.i(TAG,"insertSourcingUserInDatabase");
        IdeationDevice ideationDevice = getApplicationDataHolder().getIdeationDevice();
        TroubleContactsObject troubleContactsObject = getApplicationDataHolder().getTroubleContactsObject();
        DataBaseHelper dataBaseHelper = DataBaseHelper.createInstance(getApplicationContext());
        dataBaseHelper.insertIntoSourcingUserDetailsTable(onlineSourcingUserObject, troubleContactsObject, ideationDevice);
    }
}
