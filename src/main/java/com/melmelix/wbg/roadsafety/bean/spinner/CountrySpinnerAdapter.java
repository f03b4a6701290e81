/*
 * Feeds a list of country entries to a spinner, drawing each row as the country code beside a
 * colon-prefixed phone prefix. The adapter keeps a reference to the caller's list rather than a
 * copy, and the Activity is used only for its LayoutInflater.
 */
package com.melmelix.wbg.roadsafety.bean.spinner;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmelix.wbg.roadsafety.R;

import java.util.List;

public class CountrySpinnerAdapter extends BaseAdapter {

    private Activity activity;
    private List<CountrySpinnerObject> spinnerObjectList;

    public CountrySpinnerAdapter(List<CountrySpinnerObject> countriesWithPhonePrefixMap, Activity activity) {
        this.spinnerObjectList = countriesWithPhonePrefixMap;
        this.activity = activity;
    }


    @Override
    public int getCount() {
        return spinnerObjectList.size();
    }

    @Override
    public Object getItem(int i) {
        return spinnerObjectList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids change if the list is reordered.
        return i;
    }


    /**
     * BaseAdapter's default getDropDownView delegates here, so the same row layout is used for
     * both the closed spinner and its drop-down.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A recycled row is reused as is. A new row is inflated with a null parent, so the root's
        // layout params from XML are not applied.
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.country_spinner_list_item, null);
        }

        TextView countryName = view.findViewById(R.id.country_spinner_item_county_name);
        TextView phonePrefix = view.findViewById(R.id.country_spinner_item_phone_prefix);

        CountrySpinnerObject selectedObject = spinnerObjectList.get(i);
        // The view whose id refers to a name is filled with the country code; an entry with code
        // "DE" and prefix P shows "DE" and ": P".
        countryName.setText(selectedObject.getCountryCode());
        phonePrefix.setText(": " + selectedObject.getPhonePrefixForRegion());

        return view;
    }
}
