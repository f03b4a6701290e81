/*
 * Builds an AlertDialog.Builder in the custom dialog style, with the given text in an inflated
 * title layout and the given message as the body; the caller adds buttons and shows it.
 */
package com.melmelix.wbg.roadsafety.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melmelix.wbg.roadsafety.R;

public class AlertDialogBuilder
{
    private Context context;

    public AlertDialogBuilder(Context context)
    {
        this.context = context;
    }

    public AlertDialog.Builder getAlertDialog(String title, String message)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        // No parent is passed here; the dialog receives the view through setCustomTitle below.
        View titleView = LayoutInflater.from(context).inflate(R.layout.custom_alert_title, null);
        TextView textView = titleView.findViewById(R.id.custom_alert_title_text);
        textView.setText(title);
        alert.setCustomTitle(titleView);
        alert.setMessage(message);

        return alert;
    }
}
