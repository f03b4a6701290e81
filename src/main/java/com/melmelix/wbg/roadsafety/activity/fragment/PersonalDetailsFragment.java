/*
 * Shows the user's personal details form (full name, mobile number, gender radio buttons and
 * country spinner) and keeps the host activity's shared save button enabled only while this form
 * and the trouble-contacts fragment both report valid input. onCreateView binds the views and
 * their listeners. onActivityCreated then finds the activity's save button, attaches the text
 * watchers and fills the form from stored details. The watchers recompute isPersonalDetailsValid
 * on every edit and recolour the edited field. savePersonalDetailsObject copies the current field
 * values into the details object that initiateFragment set and publishes it to
 * ApplicationDataHolder.
 */
package com.melmelix.wbg.roadsafety.activity.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.bean.PersonalDetailsObject;
import com.melmelix.wbg.roadsafety.bean.spinner.CountrySpinner;
import com.melmelix.wbg.roadsafety.bean.spinner.CountrySpinnerObject;
import com.melmelix.wbg.roadsafety.helper.DataBaseHelper;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import java.util.regex.Pattern;

public class PersonalDetailsFragment extends Fragment {
    private String TAG = PersonalDetailsFragment.class.getName();

    private EditText userFullName;
    public EditText personalMobileNumber;
    private RadioGroup genderGroup;
    private RadioButton genderMale;
    private RadioButton genderFemale;
    private RadioButton genderOther;
    private CountrySpinner countrySpinner;
    /**
     * Last non-null country reported by the spinner listener; savePersonalDetailsObject reads its
     * phone prefix, so a country must have been reported before saving.
     */
    public CountrySpinnerObject selectedCountryObject;

    private Button configurationSaveButton;

    private PersonalDetailsObject personalDetailsObject;
    /**
     * One-letter gender code "M", "F" or "O", set by radio clicks, by initiateFragment or by
     * populateFragment; stays null if no button is ever checked.
     */
    private String userGender;
    /**
     * Static, so its value is shared by every instance of this fragment; the number watcher sets
     * it true after each edit of the mobile field.
     */
    public static boolean isNew;
    /**
     * Set only by the two text watchers: true once the name is non-empty and matches the name
     * pattern and the number matches the phone pattern, otherwise false.
     */
    private boolean isPersonalDetailsValid = false;

    /**
     * Looked up at the end of onActivityCreated; until then, or if the activity has no such
     * fragment, it is null and the watchers treat it as not valid.
     */
    private TroubleContactsFragment troubleContactsFragment;

    /**
     * Returns the flag last computed by the text watchers, not a fresh check of the fields.
     */
    public boolean isPersonalDetailsValid() {
        return isPersonalDetailsValid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_details, container, false);
        userFullName = view.findViewById(R.id.personal_details_user_name);
        personalMobileNumber = view.findViewById(R.id.personal_details_user_mobile);

        genderGroup = view.findViewById(R.id.config_gender_group);


        genderMale = view.findViewById(R.id.config_gender_male);
        // Each gender button's handler rereads the group's checked id instead of using the clicked
        // view, so all three share one method.
        genderMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageGenderRadioButton();
            }
        });

        genderFemale = view.findViewById(R.id.config_gender_female);
        genderFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageGenderRadioButton();
            }
        });

        genderOther = view.findViewById(R.id.config_gender_other);
        genderOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageGenderRadioButton();
            }
        });
        countrySpinner = view.findViewById(R.id.personal_details_country_spinner);
        // The spinner starts on "India" and uses the activity as its context.
        countrySpinner.init("India", getActivity());
        countrySpinner.addCountryIsoSelectedListener(new CountrySpinner.CountryIsoSelectedListener() {
            @Override
            public void onCountryIsoSelected(CountrySpinnerObject selectedCountrySpinnerObject) {
                // A null selection is ignored, so the previously reported country is kept.
                if (selectedCountrySpinnerObject != null){
                    selectedCountryObject = selectedCountrySpinnerObject;
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The save button lives in the activity's layout, not in this fragment's view, so it can
        // only be found once the activity has been created.
        configurationSaveButton = getActivity().findViewById(R.id.config_save_button);
        // Watchers are attached before initiateFragment, so the setText calls in populateFragment
        // run through them.
        manageConfigSaveButton();
        initiateFragment();
        // Because this lookup comes after initiateFragment, any watcher fired while populating
        // still sees a null trouble fragment and disables the button, before populateFragment
        // enables it again.
        troubleContactsFragment = (TroubleContactsFragment) getActivity().getFragmentManager().findFragmentById(R.id.trouble_contacts_fragment);
    }

    private ApplicationDataHolder getApplicationDataHolder() {
        return ApplicationDataHolder.getInstance();
    }

    private String getUserFullName(){
        return userFullName.getText().toString();
    }

    private String getPersonalMobileNumber(){
        return personalMobileNumber.getText().toString();
    }

    private boolean isPhoneNumberValid(final CharSequence phoneNumber)
    {
        // The pattern is compiled on every call, which means on every keystroke, and matches()
        // requires the whole input to match.
        Pattern sPattern = Pattern.compile(ApplicationStringHolder.PHONE_NUMBER_PATTERN);
        return sPattern.matcher(phoneNumber).matches();
    }

    private boolean isUserNameValid(final CharSequence username) {
        Pattern sPattern = Pattern.compile(ApplicationStringHolder.USER_NAME_PATTERN);
        return sPattern.matcher(username).matches();
    }

    private void manageConfigSaveButton(){
        userFullName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.i(TAG, "userNameTextChange");
                // An empty name fails the length check, so the details become invalid and the
                // button is disabled whatever the number holds.
                if (getUserFullName().length()>0 && isUserNameValid(getUserFullName())){
                    Log.i(TAG, "user name has some value");
                    if (isPhoneNumberValid(getPersonalMobileNumber())){
                        Log.i(TAG, "phone number has value");
                        isPersonalDetailsValid = true;
                        Log.i(TAG,"what is: "+String.valueOf(troubleContactsFragment));
                        // isPersonalDetailsValid is already true here even when the button stays
                        // disabled because the trouble contacts are not valid.
                        if(troubleContactsFragment != null && troubleContactsFragment.isTroubleContactsValid()) {
                            Log.i(TAG, "trouble config OK");
                            enableConfigSaveButton();
                        }
                        else {
                            Log.i(TAG, "trouble config NOT OK");
                            disableConfigSaveButton();
                        }
                    }else {
                        Log.i(TAG, "phone number null");
                        isPersonalDetailsValid =false;
                        disableConfigSaveButton();
                    }
                }else{
                    Log.i(TAG,"user name null");
                    isPersonalDetailsValid =false;
                    disableConfigSaveButton();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Colouring checks only the pattern, not the length, so an empty name turns red
                // only if the name pattern rejects the empty string.
                if (!isUserNameValid(getUserFullName())) {
                    userFullName.setTextColor(Color.RED);
                } else {
                    userFullName.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
            }
        });


        personalMobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                Log.i(TAG,"phoneNumberTextChange");
                // As in the name watcher, the name must be non-empty and match the name pattern.
                if (isPhoneNumberValid(getPersonalMobileNumber())){
                    Log.i(TAG, "phone number valid");
                    if (getUserFullName().length()>0 && isUserNameValid(getUserFullName())){
                        Log.i(TAG,"user name has");
                        isPersonalDetailsValid = true;
                        Log.i(TAG,"what is: "+String.valueOf(troubleContactsFragment));
                        if(troubleContactsFragment != null && troubleContactsFragment.isTroubleContactsValid()) {
                            Log.i(TAG, "trouble config OK");
                            enableConfigSaveButton();
                        }
                        else {
                            Log.i(TAG, "trouble config NOT OK");
                            disableConfigSaveButton();}
                    }else {
                        Log.i(TAG, "user name null");
                        isPersonalDetailsValid =false;
                        disableConfigSaveButton();
                    }
                }else{
                    Log.i(TAG,"phone number null");
                    isPersonalDetailsValid =false;
                    disableConfigSaveButton();
                }
                // Set after every number edit, valid or not, including the setText in
                // populateFragment.
                isNew = true;

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!isPhoneNumberValid(getPersonalMobileNumber())) {
                    personalMobileNumber.setTextColor(Color.RED);
                } else {
                    personalMobileNumber.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
            }
        });
    }

    private void enableConfigSaveButton(){
        configurationSaveButton.setEnabled(true);
        // The enabled and disabled backgrounds come from colour resources loaded as drawables.
        configurationSaveButton.setBackground(getResources().getDrawable(R.color.configButtonEnableBackground));
    }

    private void disableConfigSaveButton(){
        configurationSaveButton.setEnabled(false);
        configurationSaveButton.setBackground(getResources().getDrawable(R.color.configButtonDisableBackground));
    }

    private void manageGenderRadioButton(){
        // With no button checked the group returns -1, which matches no id, so userGender keeps
        // its previous value.
        int selectedId = genderGroup.getCheckedRadioButtonId();
        if(selectedId == genderMale.getId()) {
            userGender = "M";
        } else if (selectedId == genderFemale.getId()) {
            userGender = "F";
        } else if (selectedId == genderOther.getId()) {
            userGender = "O";
        }
    }


    private void initiateFragment() {
        // Stored details are looked up in the in-memory holder first, then in the database; a
        // blank object is used only when both return null.
        personalDetailsObject = getApplicationDataHolder().getPersonalDetailsObject();
        if (personalDetailsObject == null) {
            personalDetailsObject = DataBaseHelper.createInstance(getActivity()).getPersonalDetailsObject();
            if (personalDetailsObject == null) {
                personalDetailsObject = new PersonalDetailsObject();
                // For a blank object the gender comes from whichever button the layout checks by
                // default.
                if (genderMale.isChecked()) {
                    userGender = "M";
                } else if (genderFemale.isChecked()) {
                    userGender = "F";
                }else if(genderOther.isChecked()){
                    userGender = "O";
                }

            }
            else {
                populateFragment();
            }
        }
        else {
            populateFragment();
        }
    }

    private void populateFragment() {
        if (personalDetailsObject.getUserFirstName() != null) {
            userFullName.setText(personalDetailsObject.getUserFirstName());
        }
        // getUserGender must be non-null here; because contains is used and "M" is tested first, a
        // value holding both "M" and "F" selects male.
        if (personalDetailsObject.getUserGender().contains("M")) {
            genderMale.setChecked(true);
            genderFemale.setChecked(false);
            genderOther.setChecked(false);
            userGender = "M";
        } else if (personalDetailsObject.getUserGender().contains("F")) {
            genderMale.setChecked(false);
            genderFemale.setChecked(true);
            genderOther.setChecked(false);
            userGender = "F";
        }else if(personalDetailsObject.getUserGender().contains("O")){
            genderMale.setChecked(false);
            genderFemale.setChecked(false);
            genderOther.setChecked(true);
            userGender = "O";
        }
        if (personalDetailsObject.getPersonalMobileNumber() != null) {
            personalMobileNumber.setText(personalDetailsObject.getPersonalMobileNumber());
            // Once a stored number exists, the number field and the country spinner are locked
            // against editing.
            personalMobileNumber.setEnabled(false);
        }
        int countryCode = personalDetailsObject.getCountryCode();
        // The spinner is reset to the country code stored with the details.
        countrySpinner.resetList(countryCode);
        countrySpinner.setEnabled(false);

        // Enables the button unconditionally, after the setText calls above have already run the
        // watchers, so a populated form starts with saving allowed.
        enableConfigSaveButton();
    }

    /**
     * Setting the text fires the number watcher, which revalidates the form, and the number is
     * then written to the LogWriter log.
     */
    private void autoPopulateMyPhoneNumber(String myPhoneNumber){
        personalMobileNumber.setText(myPhoneNumber);
        LogWriter.appendLog(TAG," autoPopulateMyPhoneNumber: "+myPhoneNumber);
    }

    public void savePersonalDetailsObject() {
        personalDetailsObject.setUserFirstName(getUserFullName());
        // The country code saved is the phone prefix of the selected region, the same value
        // populateFragment passes to resetList.
        personalDetailsObject.setCountryCode(selectedCountryObject.getPhonePrefixForRegion());
        personalDetailsObject.setUserGender(userGender);
        personalDetailsObject.setPersonalMobileNumber(getPersonalMobileNumber());
        // The same object is published to the holder, so the next initiateFragment finds it there
        // before trying the database.
        ApplicationDataHolder.getInstance().setPersonalDetailsObject(personalDetailsObject);
    }
}
