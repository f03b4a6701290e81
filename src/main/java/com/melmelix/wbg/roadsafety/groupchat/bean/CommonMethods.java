package com.melmelix.wbg.roadsafety.groupchat.bean;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time texts for chat messages. The time has the pattern the history list uses; the date
 * is the medium date style, as the history list and chat title show it when the system sets no date
 * format.
 */
public class CommonMethods {

    /**
     * SimpleDateFormat is not thread-safe, and this instance is public and shared, so format
     * through getTime, which clones it. "hh:mm a" is 12-hour: 14:05 gives 02:05 with the PM
     * marker.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    public static String getDate(Date date) {
        // A new formatter per call in the default locale, so calls from several threads need no
        // lock.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * Formats with a copy of timeFormat, since listeners call this off the main thread.
     */
    public static String getTime(Date date) {
        return ((DateFormat) timeFormat.clone()).format(date);
    }

    public static String getCurrentDate() {
        return getDate(new Date());
    }

    public static String getCurrentTime() {
        return getTime(new Date());
    }
}
