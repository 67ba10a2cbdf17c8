/*
 * Appends one line per call to qp_captcha.log in the app's files folder, formatted as date, tag,
 * colon and message. The method is synchronized on the class, so lines from concurrent callers
 * don't interleave.
 */
package com.welronia.captcha.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {
    private static final String LOG_FILE = "qp_captcha.log";

    public static synchronized void appendLog(Context context, String tag, String msg) {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The true flag opens the file in append mode, so the log grows across calls and runs; an
        // I/O failure is only printed, and that line is lost.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true)) {
            writer.write(date + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
