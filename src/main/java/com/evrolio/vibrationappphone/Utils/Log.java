/*
 * Appends tagged diagnostic lines to one text file in external storage, but only when a context is
 * given and the diagnosis preference read through PreferencesController is on. All four level
 * methods write the same "tag:message" line, so the level itself is not recorded. writeToFile
 * opens, appends, flushes and closes the file on each call, and empties it first once it has
 * reached 100 MB. removeLogFile deletes the file and is called by PreferencesController when
 * diagnosis is switched off.
 */
package com.evrolio.vibrationappphone.Utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class Log {
    /**
     * Every level method and removeLogFile use this single path, so all entries share one file.
     */
    public static final String LOG_FILE = Environment.getExternalStorageDirectory() + "/vibcall.log";

    public static void verbose(Context context, String tag, String message) {
        if (context != null && PreferencesController.getEnableDiagnosis(context)) {
            writeToFile(tag + ":" + message, LOG_FILE);
        }
    }

    public static void error(Context context, String tag, String message) {
        if (context != null && PreferencesController.getEnableDiagnosis(context)) {
            writeToFile(tag + ":" + message, LOG_FILE);
        }
    }

    public static void info(Context context, String tag, String message) {
        if (context != null && PreferencesController.getEnableDiagnosis(context)) {
            writeToFile(tag + ":" + message, LOG_FILE);
        }
    }

    public static void warning(Context context, String tag, String message) {
        if (context != null && PreferencesController.getEnableDiagnosis(context)) {
            writeToFile(tag + ":" + message, LOG_FILE);
        }
    }

    /**
     * The boolean result of delete is ignored, so a file that does not exist causes no error.
     */
    public static void removeLogFile() {
        File file = new File(LOG_FILE);

        file.delete();
    }

    private static void writeToFile(String log, String filename) {
        BufferedWriter bos = null;
        try {
            File file = new File(filename);

            if (file.exists()) {
                // The length in bytes is converted to megabytes; for example 104857600 bytes gives
                // exactly 100.0, which is not below 100, so the file is deleted and restarted with
                // this line.
                if (file.length() / 1024.0 / 1024.0 < 100) { //this is to check the log file size
                    bos = new BufferedWriter(new FileWriter(filename, true));

                    bos.write(log + "\n");

                    bos.flush();

                    bos.close();
                } else {
                    file.delete(); //if the file size is more than 100 mb, delete the file

                    bos = new BufferedWriter(new FileWriter(filename, true));

                    bos.write(log + "\n");

                    bos.flush();

                    bos.close();
                }
            } else {
                bos = new BufferedWriter(new FileWriter(filename, true));

                bos.write(log + "\n");

                bos.flush();

                bos.close();
            }
        } catch (Exception ee) {
            // Failures are only printed and never reach the caller, so a logging call cannot
            // interrupt the code that made it.
            ee.printStackTrace();
        } finally {
            // Releases the file also when a write fails; a second close does nothing.
            try {
                if (bos != null) bos.close();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }
}
