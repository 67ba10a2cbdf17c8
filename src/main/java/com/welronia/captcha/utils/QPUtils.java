/*
 * Gathers helpers the SDK shares: the fixed places of the local page and its two scripts under
 * files/qp_captcha, copying bundled assets there, stream copying, and describing the device.
 * getDeviceInfos builds the JSON that reportAnalytics sends, and getHeaderDeviceInfos condenses
 * that same JSON into a single header line.
 */
package com.welronia.captcha.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class QPUtils {
    private static final String SDK_DIR = "qp_captcha";

    // The page and both scripts share one folder, so the page's relative script paths resolve.
    public static File getSDKH5File(Context context) {
        return new File(new File(context.getFilesDir(), SDK_DIR), "yunpian.html");
    }

    public static File getSDKJSFile(Context context) {
        return new File(new File(context.getFilesDir(), SDK_DIR), "riddler-sdk.js");
    }

    public static File getSDKHybridJSFile(Context context) {
        return new File(new File(context.getFilesDir(), SDK_DIR), "hybird.js");
    }

    /**
     * The parent folder is created first, so the first copy into files/qp_captcha succeeds on a
     * fresh install; an existing destination is overwritten, and a missing asset or write error is
     * only logged.
     */
    public static void copyFilesAssets(Context context, String assetName, String destPath) {
        File dest = new File(destPath);
        dest.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(dest)) {
            copyStream(in, out);
        } catch (IOException e) {
            FileLogger.appendLog(context, "copyFilesAssets", assetName + " " + e.toString());
        }
    }

    /**
     * Copies 8 KB at a time until read returns -1; neither stream is closed here, so the caller
     * owns both.
     */
    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static String getUA() {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";
    }

    /**
     * Builds a line such as "pkg/1.0 Android/13 M1", then drops every character outside printable
     * ASCII 0x20 to 0x7E, because header values must be plain ASCII; a model name with accented
     * letters loses those letters.
     */
    public static String getHeaderDeviceInfos(Context context) {
        JSONObject infos = getDeviceInfos(context);
        String line = infos.optString("package") + "/" + infos.optString("appVersion")
                + " Android/" + infos.optString("osVersion") + " " + infos.optString("model");
        return line.replaceAll("[^\\x20-\\x7E]", "");
    }

    public static JSONObject getDeviceInfos(Context context) {
        JSONObject infos = new JSONObject();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        try {
            infos.put("package", context.getPackageName());
            infos.put("appVersion", getAppVersion(context));
            infos.put("osVersion", Build.VERSION.RELEASE);
            infos.put("model", Build.MODEL);
            infos.put("screenWidth", metrics.widthPixels);
            infos.put("screenHeight", metrics.heightPixels);
            infos.put("density", metrics.density);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infos;
    }

    /**
     * If the package manager cannot find the app's own package, the version is an empty string
     * rather than an error.
     */
    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Divides by the scaled density and adds 0.5 before truncating, so the result rounds: at
     * density 2.0, 600 px gives 300, and 601 px gives 300.5 + 0.5, which is 301.
     */
    public static int px2sp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
