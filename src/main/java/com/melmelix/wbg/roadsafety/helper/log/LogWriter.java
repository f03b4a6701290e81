package com.melmelix.wbg.roadsafety.helper.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to the app's log file on external storage. A line that cannot be
 * written goes to android.util.Log instead, so logging never breaks the app.
 */
public class LogWriter {

    private static final String TAG = LogWriter.class.getName();
    private static final String LOG_DIRECTORY = "RoadSafety";
    private static final String LOG_FILE_NAME = "roadsafety_log.txt";

    public static void appendLog(String tag, String message) {
        appendLine(LOG_FILE_NAME, tag, message);
    }

    static File getLogFile(String fileName) {
        // The RoadSafety directory may not exist yet; appendLine creates it before writing.
        return new File(new File(Environment.getExternalStorageDirectory(), LOG_DIRECTORY), fileName);
    }

    /**
     * Synchronized so lines from different threads do not interleave.
     */
    static synchronized void appendLine(String fileName, String tag, String message) {
        // Locale.US keeps ASCII digits whatever the device locale. HH is 24-hour, so lines within
        // a day sort by time.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + tag + ": " + message;
        File logFile = getLogFile(fileName);
        FileWriter writer = null;
        try {
            // mkdirs also returns false when the directory already exists, so its result is not
            // used; a failed open below reports the problem.
            logFile.getParentFile().mkdirs();
            // true appends. The file is opened and closed for each line, so lines already written
            // are kept if the process dies.
            writer = new FileWriter(logFile, true);
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.w(TAG, "Could not write " + logFile + ": " + e.getMessage());
            Log.i(TAG, line);
        } finally {
            if (writer != null) {
                try {
                    // A failed close is only logged and never thrown.
                    writer.close();
                } catch (IOException e) {
                    Log.w(TAG, "Could not close " + logFile + ": " + e.getMessage());
                }
            }
        }
    }
}
