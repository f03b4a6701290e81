/*
 * Binds a list of reported incidents to rows of the history screen, one row per entry. Each row
 * shows an icon chosen by incident type, a marker shown only once the incident has been responded
 * to, and the report's date, address description and time. The list is held by reference, so the
 * row count follows whatever the caller's list holds when the view asks. Every field of a row is
 * reset on each call because Android hands back recycled rows.
 */
package com.melmelix.wbg.roadsafety.bean;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.activity.HistoryActivity;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidentDetailsObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class IncidentHistoryAdapter extends BaseAdapter {
    /**
     * Not copied; changes the caller makes appear only after the adapter is told the data changed.
     */
    private List<ReportIncidentDetailsObject> reportIncidentDetailsObjects;
    private HistoryActivity activity;

    public IncidentHistoryAdapter(List<ReportIncidentDetailsObject> reportIncidentDetailsObjects, HistoryActivity activity) {
        this.reportIncidentDetailsObjects = reportIncidentDetailsObjects;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return reportIncidentDetailsObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return reportIncidentDetailsObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View eachListItemView = convertView;
        ImageView imageView, solveImageView;
        TextView eachListItemIncidentDate;
        TextView eachListItemIncidentAddress;
        TextView eachListItemIncidentTime;

        // A new row is inflated only when no recycled view is offered. Passing a null parent means
        // the layout's root layout parameters are not applied.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            eachListItemView = inflater.inflate(R.layout.incident_history_item, null);
        }

        // The display is queried on every call. The minimum row height is an eighth of the screen
        // height in pixels, with integer division: 1920 / 8 = 240, 2000 / 8 = 250.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        eachListItemView.setMinimumHeight((displayMetrics.heightPixels) / 8);

        imageView = eachListItemView.findViewById(R.id.incident_history_item_image);
        solveImageView = eachListItemView.findViewById(R.id.ncident_history_item_solve_image);

        eachListItemIncidentDate = eachListItemView.findViewById(R.id.incident_history_item_date);
        eachListItemIncidentAddress = eachListItemView.findViewById(R.id.incident_history_item_address);
        eachListItemIncidentTime = eachListItemView.findViewById(R.id.incident_history_item_time);

        ReportIncidentDetailsObject incidentDetailsObject = reportIncidentDetailsObjects.get(position);

        // The type is matched against localized string resources, so server values must equal the
        // text for the current locale. A null type or null type name throws here. Types other than
        // these three clear the image, which may hold a recycled row's icon.
        if (incidentDetailsObject.getIncidentType().getType().equals(activity.getResources().getString(R.string.road_accident))) {
            imageView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.road_accident_round_icon));
        } else if (incidentDetailsObject.getIncidentType().getType().equals(activity.getResources().getString(R.string.street_crime))) {
            imageView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.street_crime_round_icon));
        } else if (incidentDetailsObject.getIncidentType().getType().equals(activity.getResources().getString(R.string.violence_against_woman))) {
            imageView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.violence_against_woman_round_icon));
        } else {
            imageView.setImageDrawable(null);
        }

        // Both branches must set visibility, or a recycled row would keep the previous row's
        // marker. INVISIBLE still reserves the icon's space, so text stays aligned across rows.
        if (incidentDetailsObject.isResponded()) {
            solveImageView.setVisibility(View.VISIBLE);
        } else {
            solveImageView.setVisibility(View.INVISIBLE);
        }
        DateFormat dateFormat;
        // The user's system date pattern is used when one is set. When it is null or empty, the
        // locale's medium date format is used instead.
        String strDateFormat = Settings.System.getString(activity.getContentResolver(),Settings.System.DATE_FORMAT);
        if(TextUtils.isEmpty(strDateFormat)){
            dateFormat = android.text.format.DateFormat.getMediumDateFormat(activity.getApplicationContext());
        }
        else{
            dateFormat = new SimpleDateFormat(strDateFormat);
        }
        // reportedOn is taken as milliseconds since the epoch and formatted in the device's
        // default time zone, like the time text below.
        eachListItemIncidentDate.setText(dateFormat.format(new Date(incidentDetailsObject.getReportedOn())));
        // A null incident location throws here.
        eachListItemIncidentAddress.setText(incidentDetailsObject.getIncidentLocation().getDescription());
        // hh is the 12-hour clock and a adds the AM/PM marker, for example 02:05 PM.
        SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm a");
        eachListItemIncidentTime.setText(sdf1.format(new Date(incidentDetailsObject.getReportedOn())));

        return eachListItemView;
    }
}
