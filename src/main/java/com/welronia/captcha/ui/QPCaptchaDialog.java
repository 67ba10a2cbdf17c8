/*
 * Shows the captcha page in a WebView inside a dialog and bridges it to the app's listener. The
 * page sends requests by navigating to yunpian: URLs that carry JSON. The WebViewClient intercepts
 * them, callNativeFunction dispatches on functionName, and replies go back through a javascript:
 * URL calling _sendResponseMessage. The captcha and close views stay transparent until the page
 * reports afterStart. A dismiss caused by the page, a tap or an error also tears down the WebView,
 * so each dialog serves one verification.
 */
package com.welronia.captcha.ui;

import android.app.Dialog;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welronia.captcha.QPCaptchaConfig;
import com.welronia.captcha.R;
import com.welronia.captcha.utils.FileLogger;
import com.welronia.captcha.utils.HttpUtils;
import com.welronia.captcha.utils.QPUtils;
import com.welronia.captcha.utils.SharedPrefs;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class QPCaptchaDialog extends Dialog implements View.OnClickListener {
    private final QPCaptchaConfig config;
    private View captchaView;
    private View closeView;
    private View loadingView;
    private WebView mWebView;
    /**
     * Window width in pixels, taken from config; it is also sent to the page as winWidth after
     * conversion to sp.
     */
    private int captchaViewWidth = -1;

    /**
     * Builds the whole view tree and starts loading the page, so the config must be complete
     * before construction.
     */
    public QPCaptchaDialog(QPCaptchaConfig config, int themeResId) {
        super(config.getContext(), themeResId);
        this.config = config;
        init();
    }

    private void init() {
        setContentView(R.layout.dialog_captcha);
        loadingView = findViewById(R.id.qp_loading_pb);
        captchaView = findViewById(R.id.qp_captcha_ll);
        mWebView = findViewById(R.id.qp_webview);
        closeView = findViewById(R.id.qp_close_iv);
        findViewById(R.id.qp_root).setOnClickListener(this);
        closeView.setOnClickListener(this);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        CookieManager cookieManager = CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        cookieManager.setAcceptCookie(true);
        // Third-party cookie control exists only from Lollipop; older versions keep their
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebViewClient() {
            // The request-based overload is invoked from Android N and the string overload before
            // N. The version checks make each of them handle a URL on only its own range of
            // versions.
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                String url;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    url = request.getUrl().toString();
                } else {
                    url = request.toString();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (callNativeFunctionByUrl(url)) {
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(webView, request);
            }

            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    if (callNativeFunctionByUrl(url)) {
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }

            // Any certificate error cancels the load, and only the fact of the error is logged.
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                FileLogger.appendLog(getContext(), "onReceivedSslError", "error");
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String errorInfo = error == null ? "null error" : error.toString();
                FileLogger.appendLog(getContext(), "onReceivedError", "error = " + errorInfo);
                super.onReceivedError(view, request, error);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String errorInfo = "errorCode = " + errorCode + " description = " + description + " failingUrl = " + failingUrl;
                FileLogger.appendLog(getContext(), "onReceivedError2", "error = " + errorInfo);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                String errorInfo = errorResponse == null ? "null error" : errorResponse.toString();
                FileLogger.appendLog(getContext(), "onReceivedHttpError", "error = " + errorInfo);
                super.onReceivedHttpError(view, request, errorResponse);

            }
        });
        // Prefers the page copied or downloaded into app storage, falling back to the copy bundled
        // in assets.
        File sdkh5File = QPUtils.getSDKH5File(getContext());
        if (sdkh5File.exists()) {
            String localUrl = "file://" + sdkh5File.getAbsolutePath();
            mWebView.loadUrl(localUrl);
        } else {
            mWebView.loadUrl("file:////android_asset/yunpian.html");
        }
        captchaViewWidth = config.getWidth();
        // Hidden with alpha rather than visibility, so the views keep their layout while the page
        // loads; afterStart restores full opacity.
        captchaView.setAlpha(0.0f);
        closeView.setAlpha(0.0f);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // dimAmount sets how dark the area behind the dialog becomes, from 0 to 1.
            windowParams.dimAmount = config.getAlpha();
            windowParams.width = captchaViewWidth;
            window.setAttributes(windowParams);
        }
        // Otherwise the spinner stays until afterStart hides it.
        if (!config.isShowLoadingView()) {
            loadingView.setVisibility(View.GONE);
        }
    }

    // Handles bridge calls the page sends as "yunpian:" URLs carrying a JSON payload.
    private boolean callNativeFunctionByUrl(String url) {
        // For example, yunpian:{"functionName":"afterStart","callbackId":"3"} parses with scheme
        // yunpian, and removing the prefix leaves the JSON object.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (TextUtils.equals(scheme, "yunpian")) {
            String jsonStr = url.replace("yunpian:", "");
            try {
                JSONObject json = new JSONObject(jsonStr);
                callNativeFunction(json.optString("functionName"), json.optJSONObject("data"), json.optString("callbackId"));
            } catch (JSONException e) {
                String msg = "scheme == yunpian url = " + url + " json error";
                if (config.getCallback() != null) {
                    config.getCallback().onError(new JsonBuilder().put("msg", msg).json.toString());
                }
                uploadErrorInfo("shouldOverrideUrlLoading", msg, "error");
                FileLogger.appendLog(getContext(), "shouldOverrideUrlLoading", msg);
            }
            // Returns true even when the JSON is malformed, so the WebView never tries to navigate
            // to a yunpian: URL.
            return true;
        }
        FileLogger.appendLog(getContext(), "shouldOverrideUrlLoading", "scheme != yunpian url = " + url);
        // Any other scheme is logged and left to the WebView's default handling.
        return false;
    }

    private void sendResponseMessage(JSONObject json) {
        // quote turns the JSON text into a JavaScript string literal, so quotes inside cannot
        // break the call. For example, {"a":1} becomes _sendResponseMessage("{\"a\":1}").
        String url = "javascript:_sendResponseMessage(" + JSONObject.quote(json.toString()) + ")";
        mWebView.loadUrl(url);
    }

    /**
     * responseId echoes the page's callbackId so the page can match the reply. Only startVerify
     * sends a reply; the other functions drive the listener and the dialog state. A missing
     * functionName arrives from optString as an empty string and falls to the default branch.
     */
    private void callNativeFunction(String functionName, JSONObject data, String responseId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("responseId", responseId);
            switch (functionName) {
                case "startVerify": {
                    // When langPack is configured it replaces lang; the two are never both sent.
                    JSONObject langPack = config.getLangPackModel();
                    JSONObject nativeInfo = QPUtils.getDeviceInfos(getContext());
                    String captchaId = SharedPrefs.getInstance(getContext()).getString("KEY_STRING_APP_ID", "");
                    JSONObject responseData = new JSONObject();
                    responseData.put("appId", captchaId);
                    responseData.put("expired", config.getExpired());
                    responseData.put("winWidth", QPUtils.px2sp(getContext(), captchaViewWidth));
                    if (langPack != null) {
                        responseData.put("langPack", langPack);
                    } else {
                        responseData.put("lang", config.getLang());
                    }
                    responseData.put("nativeInfo", nativeInfo);
                    responseData.put("username", config.getUsername());
                    jsonObject.put("responseData", responseData);
                    sendResponseMessage(jsonObject);
                    break;
                }
                case "onSuccess": {
                    // The dialog is dismissed before the listener runs, so the callback sees the
                    // dialog closed and the WebView destroyed.
                    dismiss();
                    if (config.getCallback() != null) {
                        String msg = data == null ? "msg == null" : data.toString();
                        config.getCallback().onSuccess(msg);
                    }
                    break;
                }
                case "onFail": {
                    // A failed attempt leaves the dialog open; only the listener is told.
                    String msg = data == null ? "error reason == null" : data.toString();
                    if (config.getCallback() != null) {
                        config.getCallback().onFail(msg);
                    }
                    break;
                }
                case "onError": {
                    dismiss();
                    String msg = data == null ? "error reason == null" : data.toString();
                    if (config.getCallback() != null) {
                        config.getCallback().onError(msg);
                    }
                    FileLogger.appendLog(getContext(), "H5_error", msg);
                    break;
                }
                case "afterStart": {
                    if (config.getCallback() != null) {
                        config.getCallback().onLoaded();
                    }
                    loadingView.setVisibility(View.GONE);
                    closeView.setAlpha(1.0f);
                    captchaView.setAlpha(1.0f);
                    break;
                }
                default: {
                    // Unknown functions count as errors: the listener gets onError, the event is
                    // reported, and the dialog closes.
                    String msg = data == null ? "unknown callback " + functionName : data.toString();
                    if (config.getCallback() != null) {
                        config.getCallback().onError(msg);
                    }
                    uploadErrorInfo("H5_default", msg, "error");
                    dismiss();
                    FileLogger.appendLog(getContext(), "H5_default", msg);
                }
            }
        } catch (Exception e) {
            // Any exception, including a JSONException while building a reply, ends the
            // verification. The message prefers the page's data over the exception text.
            String msg = data == null ? "callNativeFunction error " + e.toString() : data.toString();
            if (config.getCallback() != null) {
                config.getCallback().onError(msg);
            }
            dismiss();
            FileLogger.appendLog(getContext(), "H5_exception", e.toString());
            uploadErrorInfo("H5_exception", msg, "error");
        }
    }

    /**
     * Reporting runs on a new thread, so the caller, often a WebView callback, does not wait for
     * it.
     */
    private void uploadErrorInfo(final String scene, final String msg, final String level) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtils.reportAnalytics(getContext(), scene, msg, level);
            }
        }).start();
    }

    /**
     * A tap on the dimmed root or on the close icon counts as the user cancelling: the dialog
     * closes and onCancel follows.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.qp_root || id == R.id.qp_close_iv) {
            dismiss();
            if (config.getCallback() != null) {
                config.getCallback().onCancel();
            }
        }
    }

    /**
     * Also releases the WebView. It loads a blank page first, then detaches the view from its
     * parent and destroys it. mWebView is then set to null so a second dismiss skips this, and
     * errors during teardown are ignored.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (mWebView != null) {
            try {
                mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mWebView.clearHistory();
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                mWebView.clearCache(true);
                mWebView.freeMemory();
                mWebView.destroy();
                mWebView = null;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Small chainable JSONObject builder that swallows JSONException, used to build an error
     * message inside a catch block.
     */
    private final class JsonBuilder {
        JSONObject json;

        private JsonBuilder() {
            json = new JSONObject();
        }

        public JsonBuilder put(String key, String msg) {
            try {
                json.put(key, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }
    }
}
