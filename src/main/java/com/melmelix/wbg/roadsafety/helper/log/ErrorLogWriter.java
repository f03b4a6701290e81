package com.melmelix.wbg.roadsafety.helper.log;

/**
 * Appends timestamped lines to the app's error-log file beside the log file.
 */
public class ErrorLogWriter {

    /**
     * Kept in LogWriter's directory and written under LogWriter's lock, the same lock as the main
     * log.
     */
    private static final String ERROR_LOG_FILE_NAME = "roadsafety_error_log.txt";

    public static void appendLog(String tag, String message) {
        LogWriter.appendLine(ERROR_LOG_FILE_NAME, tag, message);
    }

    public static void deleteErrorFile() {
        // The result of delete is ignored; a missing file is not an error.
        LogWriter.getLogFile(ERROR_LOG_FILE_NAME).delete();
    }
}
