/*
 * Sets up the captcha SDK for the app and opens verification dialogs. init checks its arguments
 * and copies the bundled page and scripts into app storage when they are missing or the stored SDK
 * version differs. It keeps a persistent client id and builds the shared request headers used by
 * HttpUtils. At most once a day it starts a background thread that posts device details, then
 * downloads newer page or script files listed by the server and updates the static version fields
 * and the version header. verify should follow init, since the dialog reads the stored app id and
 * the local page file.
 */
package com.welronia.captcha;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.welronia.captcha.ui.QPCaptchaDialog;
import com.welronia.captcha.utils.FileLogger;
import com.welronia.captcha.utils.HttpUtils;
import com.welronia.captcha.utils.QPUtils;
import com.welronia.captcha.utils.SharedPrefs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class QPCaptcha {
    /**
     * Process-wide singleton; release() clears it so the next getInstance() builds a fresh object.
     */
    private static QPCaptcha instance;
    /**
     * Set while the background collect-and-update thread runs, so repeated init calls in that
     * window start only one thread.
     */
    private static boolean updateScheduled;
    /**
     * Stored as qp_version after the asset copy; a mismatch on a later init copies all three
     * bundled files again.
     */
    private final String sdkVersion = "v1.0.6";
    /**
     * Page and script versions reported in the x-internal-versions header. The update thread
     * overwrites them after a successful download, so at run time they can differ from the bundled
     * defaults.
     */
    public static String h5Version = "0.0.1";
    public static String h5Minor = "0.2";
    public static String jsVersion = "0.2.2";
    public static String jsMinor = "0.2.3";

    private QPCaptcha() {
    }

    /**
     * Clearing requestHeaders makes the next init rebuild them, including the app id passed then;
     * otherwise the headers are built only once per process.
     */
    public void release() {
        instance = null;
        HttpUtils.requestHeaders = null;
    }

    public static QPCaptcha getInstance() {
        if (instance == null) {
            synchronized (QPCaptcha.class) {
                if (instance == null) {
                    instance = new QPCaptcha();
                }
            }
        }
        return instance;
    }

    /**
     * Throws RuntimeException when context is null or appId is null or empty. Calling it again is
     * fine: files are copied only when needed, the client id is created once, and the stored app
     * id is overwritten with the latest value.
     */
    public void init(final Context context, String appId) {
        // 1.添加相关配置到本地存储
        if (context == null || TextUtils.isEmpty(appId)) {
            throw new RuntimeException("context or appId is null");
        } else {
            File sdkjsFile = QPUtils.getSDKHybridJSFile(context);
            // Only the hybrid script's presence is checked, but when it is missing all three files
            // are copied together.
            boolean isNeedInitSDKJs = !sdkjsFile.exists();
            boolean isConfigChanged = !TextUtils.equals(SharedPrefs.getInstance(context).getString("qp_version", ""), getSDKVersion());
            if (isNeedInitSDKJs || isConfigChanged) {
                QPUtils.copyFilesAssets(context, "yunpian.html", QPUtils.getSDKH5File(context).getAbsolutePath());
                QPUtils.copyFilesAssets(context, "riddler-sdk.js", QPUtils.getSDKJSFile(context).getAbsolutePath());
                QPUtils.copyFilesAssets(context, "hybird.js", QPUtils.getSDKHybridJSFile(context).getAbsolutePath());
                SharedPrefs.getInstance(context).putString("qp_version", getSDKVersion());
            }
            final SharedPrefs sharedPrefs = SharedPrefs.getInstance(context);
            String clientId = sharedPrefs.getString("KEY_STRING_CLIENT_ID", "");
            if (TextUtils.isEmpty(clientId)) {
                // A random UUID with its hyphens removed (32 hex characters), persisted so the
                // same id is sent on every later launch.
                clientId = UUID.randomUUID().toString().replace("-", "");
                sharedPrefs.putString("KEY_STRING_CLIENT_ID", clientId);
            }
            sharedPrefs.putString("KEY_STRING_APP_ID", appId);

            // 2.添加相关请求头缓存
            if (HttpUtils.requestHeaders == null) {
                HttpUtils.requestHeaders = new HashMap<>();
                String userAgent = QPUtils.getUA() + " YunPianCaptchaSDK/" + getSDKVersion();
                HttpUtils.requestHeaders.put("User-Agent", userAgent);
                HttpUtils.requestHeaders.put("x-client-id", clientId);
                // With the default fields this yields h5=0.0.1(0.2);js-sdk=0.2.2(0.2.3);
                HttpUtils.requestHeaders.put("x-internal-versions", "h5=" + h5Version + "(" + h5Minor + ");js-sdk=" + jsVersion + "(" + jsMinor + ");");
                HttpUtils.requestHeaders.put("x-app-info", QPUtils.getHeaderDeviceInfos(context));
                HttpUtils.requestHeaders.put("x-captcha-id", appId);
            }

            long lastInitTime = sharedPrefs.prefs.getLong("KEY_LONG_LAST_INIT_TIME", 0L);
            // lastInitTime defaults to 0, so the very first init always qualifies. After that an
            // update needs more than 86,400,000 ms since the last successful collect.
            boolean isNeedUpdate = System.currentTimeMillis() - lastInitTime > DateUtils.DAY_IN_MILLIS;
            if (isNeedUpdate && !updateScheduled) {
                updateScheduled = true;
                // 3.数据收集
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject deviceInfos = QPUtils.getDeviceInfos(context);
                        HttpUtils.HttpResult result = HttpUtils.httpPost("analytics/collect", deviceInfos);
                        if (result.code == 200) {
                            // The timestamp is written only on a 200 reply, so a failed collect is
                            // retried on the next init.
                            sharedPrefs.editor = sharedPrefs.prefs.edit();
                            sharedPrefs.editor.putLong("KEY_LONG_LAST_INIT_TIME", System.currentTimeMillis());
                            sharedPrefs.editor.apply();
                        } else {
                            FileLogger.appendLog(context, "init", "code = " + result.code + " msg = " + result.message);
                        }

                        // 4.资源更新
                        result = HttpUtils.httpGet(HttpUtils.serverUrl + "static/official/js/libs/native/version.json", new HashMap<>());
                        if (result.code == 200) {
                            try {
                                JSONObject data = new JSONObject((String) result.body);
                                JSONObject sdk = data.optJSONObject("sdk");
                                String new_sdk_version = sdk == null ? null : sdk.optString("version");
                                String new_sdk_minor = sdk == null ? null : sdk.optString("minor");
                                // Stored versions fall back to the current static fields, so on a
                                // first check the remote sdk entry is compared with 0.2.2 and
                                // 0.2.3.
                                String sdk_version = SharedPrefs.getInstance(context).getString("sdk_js_version", jsVersion);
                                String sdk_minor = SharedPrefs.getInstance(context).getString("sdk_js_minor", jsMinor);
                                // A download happens when either the version or the minor differs.
                                // For example, remote 0.2.2 with minor 0.2.4 against stored 0.2.3
                                // triggers it. New values are stored only if the download reports
                                // success.
                                if (sdk != null && (!TextUtils.equals(new_sdk_version, sdk_version) || !TextUtils.equals(new_sdk_minor, sdk_minor))) {
                                    if (HttpUtils.downloadFile(sdk.optString("url"), QPUtils.getSDKJSFile(context))) {
                                        SharedPrefs.getInstance(context).putString("sdk_js_version", new_sdk_version);
                                        SharedPrefs.getInstance(context).putString("sdk_js_minor", new_sdk_minor);
                                        jsVersion = new_sdk_version;
                                        jsMinor = new_sdk_minor;
                                        // release() may clear the headers while this thread runs,
                                        // hence the null check.
                                        Map<String, String> headers = HttpUtils.requestHeaders;
                                        if (headers != null) {
                                            headers.put("x-internal-versions", "h5=" + h5Version + "(" + h5Minor + ");js-sdk=" + jsVersion + "(" + jsMinor + ");");
                                        }
                                    }
                                }
                                // The h5 entry is handled the same way and independently of the
                                // sdk entry, writing the downloaded page over the local HTML file.
                                JSONObject h5 = data.optJSONObject("h5");
                                String new_h5_version = h5 == null ? null : h5.optString("version");
                                String new_h5_minor = h5 == null ? null : h5.optString("minor");
                                String h5_version = SharedPrefs.getInstance(context).getString("sdk_h5_version", h5Version);
                                String h5_minor = SharedPrefs.getInstance(context).getString("sdk_h5_minor", h5Minor);
                                if (h5 != null && (!TextUtils.equals(new_h5_version, h5_version) || !TextUtils.equals(new_h5_minor, h5_minor))) {
                                    if (HttpUtils.downloadFile(h5.optString("url"), QPUtils.getSDKH5File(context))) {
                                        SharedPrefs.getInstance(context).putString("sdk_h5_version", new_h5_version);
                                        SharedPrefs.getInstance(context).putString("sdk_h5_minor", new_h5_minor);
                                        h5Version = new_h5_version;
                                        h5Minor = new_h5_minor;
                                        Map<String, String> headers = HttpUtils.requestHeaders;
                                        if (headers != null) {
                                            headers.put("x-internal-versions", "h5=" + h5Version + "(" + h5Minor + ");js-sdk=" + jsVersion + "(" + jsMinor + ");");
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            FileLogger.appendLog(context, "check_version", "code = " + result.code + " msg = " + result.message);

                        }
                        // Cleared so a later init can schedule another run.
                        updateScheduled = false;
                    }
                }).start();
            }
        }
    }

    /**
     * Each call builds a new dialog, since dismissing a dialog destroys its WebView.
     */
    public void verify(@NonNull QPCaptchaConfig config) {
        new QPCaptchaDialog(config, R.style.QPDialog).show();
    }

    public String getSDKVersion() {
        return sdkVersion;
    }
}
