/*
 * Drives the captcha dialog without a browser: each test inits the SDK, opens a dialog with fixed
 * options, and plays the page by handing yunpian: URLs to the WebView's client. The test itself is
 * the listener and records each callback as a string in events, so the order and payloads can be
 * compared at the end. It covers the startVerify reply, hiding the loading view, success, fail,
 * error, unknown calls, text that isn't JSON and the close button.
 */
package com.welronia.captcha;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.welronia.captcha.utils.QPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QPCaptchaVerifyTest extends CaptchaTestBase implements QPCaptchaListener {
    private final List<String> events = new ArrayList<>();
    private Dialog dialog;
    private WebView webView;

    @Before
    public void openDialog() throws Exception {
        QPCaptcha.getInstance().init(app, "app-1");
        awaitSync();
        // Drops the analytics that init posted, so a later poll sees only reports made during the
        // test.
        server.posts.clear();
        verify();
    }

    @Test
    public void pageStartsAndSucceeds() throws Exception {
        // startVerify is the one call here that has a callbackId; the native reply comes back as a
        // javascript: URL loaded into the WebView.
        send("{\"functionName\":\"startVerify\",\"data\":{},\"callbackId\":\"cb_1\"}");
        String answer = shadowOf(webView).getLastLoadedUrl();
        String prefix = "javascript:_sendResponseMessage(";
        assertTrue(answer, answer.startsWith(prefix) && answer.endsWith(")"));
        // The argument is one string literal, read as the page reads it.
        JSONTokener literal = new JSONTokener(answer.substring(prefix.length(), answer.length() - 1));
        JSONObject response = new JSONObject((String) literal.nextValue());
        assertFalse(literal.more());
        assertEquals("cb_1", response.getString("responseId"));
        JSONObject data = response.getJSONObject("responseData");
        assertEquals("app-1", data.getString("appId"));
        assertEquals(120, data.getInt("expired"));
        // The page gets the width in sp, not pixels: the configured 600 px passed through px2sp at
        // the test display's density.
        assertEquals(QPUtils.px2sp(app, 600), data.getInt("winWidth"));
        assertEquals("en", data.getString("lang"));
        assertEquals("O'Brien", data.getString("username"));
        assertEquals(app.getPackageName(), data.getJSONObject("nativeInfo").getString("package"));

        send("{\"functionName\":\"afterStart\",\"callbackId\":\"\"}");
        // After afterStart, the loading progress bar is gone from the layout.
        assertEquals(View.GONE, dialog.findViewById(R.id.qp_loading_pb).getVisibility());
        send("{\"functionName\":\"onSuccess\",\"data\":{\"answer\":7},\"callbackId\":\"\"}");
        assertEquals(Arrays.asList("loaded", "success {\"answer\":7}"), events);
        // A successful answer dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failErrorUnknownCallAndBadJsonReachTheListener() throws Exception {
        send("{\"functionName\":\"onFail\",\"data\":{\"answer\":3},\"callbackId\":\"\"}");
        // onFail reaches the listener but leaves the dialog open; onError in the next step closes
        // it.
        assertTrue(dialog.isShowing());
        send("{\"functionName\":\"onError\",\"data\":{\"code\":1},\"callbackId\":\"\"}");
        assertFalse(dialog.isShowing());
        // A closed dialog's WebView no longer reaches the bridge, so a new dialog is opened before
        // each further page call.
        verify();
        send("{\"functionName\":\"noSuchCall\",\"callbackId\":\"\"}");
        // An unknown function name is also posted to analytics, with the scene H5_default.
        CaptchaServerStub.Request report = server.posts.poll(5, TimeUnit.SECONDS);
        assertEquals("H5_default", new JSONObject(report.body).getString("scene"));
        verify();
        // Text that is not JSON still reaches onError, with the scheme and the full URL named in
        // the message.
        send("not json");
        assertEquals(Arrays.asList("fail {\"answer\":3}", "error {\"code\":1}", "error unknown callback noSuchCall",
                "error {\"msg\":\"scheme == yunpian url = yunpian:not json json error\"}"), events);
    }

    @Test
    public void closeTapCancels() {
        // Tapping the close icon reports onCancel to the listener and dismisses the dialog.
        dialog.findViewById(R.id.qp_close_iv).performClick();
        assertEquals(Arrays.asList("cancel"), events);
        assertFalse(dialog.isShowing());
    }

    private void verify() {
        // A width of 600 differs from the screen default, so winWidth shows that the configured
        // value is used.
        QPCaptcha.getInstance().verify(new QPCaptchaConfig(app).setCallback(this)
                .setWidth(600).setExpired(120).setLang("en").setUsername("O'Brien"));
        // The Robolectric shadow returns the dialog shown most recently, which is the one verify
        // just opened.
        dialog = ShadowDialog.getLatestDialog();
        webView = dialog.findViewById(R.id.qp_webview);
    }

    public void onLoaded() {
        events.add("loaded");
    }

    public void onSuccess(String response) {
        events.add("success " + response);
    }

    public void onFail(String errorInfo) {
        events.add("fail " + errorInfo);
    }

    public void onError(String errorInfo) {
        events.add("error " + errorInfo);
    }

    public void onCancel() {
        events.add("cancel");
    }

    // The page's side of the bridge: the URL that hybird.js sends, as the WebView hands it on.
    private void send(final String message) {
        // getUrl carries the message, and the other methods describe a plain main-frame GET with
        // no gesture and no headers.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("yunpian:" + message);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
        // The client must claim every yunpian: URL by returning true, so the WebView never tries
        // to load it as a page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request));
    }
}
