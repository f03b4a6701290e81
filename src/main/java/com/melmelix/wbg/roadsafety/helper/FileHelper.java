package com.melmelix.wbg.roadsafety.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File operations for the database helper.
 */
public class FileHelper {

    /**
     * Copies every byte from the input to the output and closes both.
     */
    public static void copyFile(InputStream fromFile, OutputStream toFile) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        try {
            // With a non-empty buffer, read never returns 0; -1 marks the end, so the loop stops
            // only there.
            while ((length = fromFile.read(buffer)) > 0) {
                toFile.write(buffer, 0, length);
            }
            toFile.flush();
        } finally {
            // The nested finally closes fromFile even when closing toFile throws. An exception
            // from close replaces any exception thrown by the copy.
            try {
                toFile.close();
            } finally {
                fromFile.close();
            }
        }
    }

    /**
     * Copies the file at fromPath to toPath, replacing any file there.
     */
    public static void copyFile(String fromPath, String toPath) throws IOException {
        // Opening toPath truncates an existing file there before any byte is copied.
        copyFile(new FileInputStream(fromPath), new FileOutputStream(toPath));
    }

    /**
     * Splits an SQL script into its statements at each ";". Lines starting with "--" are comments
     * and are skipped; blank statements are dropped. The stream is closed.
     */
    public static String[] parseSqlFile(InputStream sqlFile) throws IOException {
        StringBuilder script = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(sqlFile, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines that are comments as a whole are skipped; "--" after SQL on the same
                // line stays in the statement.
                if (!line.trim().startsWith("--")) {
                    script.append(line).append('\n');
                }
            }
        } finally {
            reader.close();
        }
        List<String> statements = new ArrayList<String>();
        // Every ";" ends a statement, one inside quotes included. For example, "a;\n;b" splits
        // into "a", "\n" and "b"; the blank piece is dropped, leaving two statements.
        for (String statement : script.toString().split(";")) {
            if (!statement.trim().isEmpty()) {
                statements.add(statement.trim());
            }
        }
        // A script with no statements gives an empty array, not null.
        return statements.toArray(new String[statements.size()]);
    }

    /**
     * Deletes the file at the given path, if there is one.
     */
    public static void deleteFile(String filePath) {
        // delete returns false for a missing file or a failed delete; the result is ignored, so
        // neither is reported.
        new File(filePath).delete();
    }
}
