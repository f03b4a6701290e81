/*
 * Builds its rows once in init from libphonenumber's region list, sorted by English name. Every
 * selection, whether made by the user, by init or by resetList, is routed to the registered
 * listeners. A listener also gets the current row when it registers, so one added before init
 * receives null.
 */
package com.melmelix.wbg.roadsafety.bean.spinner;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Spinner of every region libphonenumber supports, sorted by English country name, that reports
 * each selection (the current one included) to its listeners.
 */
public class CountrySpinner extends Spinner {

    private String TAG = CountrySpinner.class.getName();
    private List<CountrySpinnerObject> countryList = new ArrayList<>();
    private List<CountryIsoSelectedListener> listeners = new ArrayList<>();

    public interface CountryIsoSelectedListener {
        void onCountryIsoSelected(CountrySpinnerObject selectedCountrySpinnerObject);
    }

    public CountrySpinner(Context context) {
        super(context);
    }

    public CountrySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(String countryName, Activity activity) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        for (String region : phoneNumberUtil.getSupportedRegions()) {
            // The Locale with an empty language gives the country's English name, and the calling
            // code is looked up per region, so "IN" makes the row India with 91; several regions
            // can share one code.
            countryList.add(new CountrySpinnerObject(region, new Locale("", region).getDisplayCountry(Locale.ENGLISH),
                    phoneNumberUtil.getCountryCodeForRegion(region)));
        }
        Collections.sort(countryList, new Comparator<CountrySpinnerObject>() {
            @Override
            public int compare(CountrySpinnerObject first, CountrySpinnerObject second) {
                return first.getCountryName().compareTo(second.getCountryName());
            }
        });
        setAdapter(new CountrySpinnerAdapter(countryList, activity));
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                notifyListeners();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The match is on the exact English name; if none matches, select is not called and the
        // spinner keeps its default row.
        for (int i = 0; i < countryList.size(); i++) {
            if (countryList.get(i).getCountryName().equals(countryName)) {
                select(i);
                break;
            }
        }
        LogWriter.appendLog(TAG, "init: " + countryList.size() + " countries, selected " + countryName);
    }

    public void addCountryIsoSelectedListener(CountryIsoSelectedListener listener) {
        listeners.add(listener);
        // The new listener is told the current row at once, or null if no adapter is set yet.
        listener.onCountryIsoSelected((CountrySpinnerObject) getSelectedItem());
    }

    /**
     * Reselects the main region of the given calling code, e.g. 91 -> IN, 1 -> US.
     */
    public void resetList(int prefix) {
        // For a code libphonenumber does not know it returns "ZZ", which no row has, so the
        // selection is left as it was.
        String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(prefix);
        for (int i = 0; i < countryList.size(); i++) {
            if (countryList.get(i).getCountryCode().equals(region)) {
                select(i);
                break;
            }
        }
        LogWriter.appendLog(TAG, "resetList: " + prefix + " -> " + region);
    }

    private void select(int position) {
        // The listeners are called right after setSelection; the spinner's own onItemSelected can
        // follow later and report the same row again.
        setSelection(position);
        notifyListeners();
    }

    private void notifyListeners() {
        for (CountryIsoSelectedListener listener : listeners) {
            listener.onCountryIsoSelected((CountrySpinnerObject) getSelectedItem());
        }
    }
}
