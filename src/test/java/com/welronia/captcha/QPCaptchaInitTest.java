/*
 * Checks what init does by itself: it copies the bundled page and both scripts into place and
 * keeps a 32-character client id that a second init reuses. It also stores the app id and fills
 * the shared request headers. The test then checks that release clears those headers and drops the
 * singleton, and a separate test expects an empty app id to throw.
 */
package com.welronia.captcha;

import com.welronia.captcha.utils.HttpUtils;
import com.welronia.captcha.utils.QPUtils;
import com.welronia.captcha.utils.SharedPrefs;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QPCaptchaInitTest extends CaptchaTestBase {
    @Test
    public void initCopiesPageAndScriptsAndSetsIdsAndHeaders() throws Exception {
        QPCaptcha captcha = QPCaptcha.getInstance();
        captcha.init(app, "app-1");
        assertCopied("yunpian.html", QPUtils.getSDKH5File(app));
        assertCopied("riddler-sdk.js", QPUtils.getSDKJSFile(app));
        assertCopied("hybird.js", QPUtils.getSDKHybridJSFile(app));

        SharedPrefs prefs = SharedPrefs.getInstance(app);
        String clientId = prefs.getString("KEY_STRING_CLIENT_ID", "");
        assertEquals(32, clientId.length());
        // Waits out the first init's sync, so the second init starts after the first has fully
        // finished.
        awaitSync();
        captcha.init(app, "app-1");
        assertEquals(clientId, prefs.getString("KEY_STRING_CLIENT_ID", ""));
        assertEquals("app-1", prefs.getString("KEY_STRING_APP_ID", ""));

        assertTrue(HttpUtils.requestHeaders.get("User-Agent").endsWith("/" + captcha.getSDKVersion()));
        assertEquals(clientId, HttpUtils.requestHeaders.get("x-client-id"));
        assertEquals("app-1", HttpUtils.requestHeaders.get("x-captcha-id"));
        assertTrue(HttpUtils.requestHeaders.get("x-internal-versions").contains("js-sdk=" + QPCaptcha.jsVersion));

        captcha.release();
        assertNull(HttpUtils.requestHeaders);
        // assertNotSame shows that getInstance builds a new object after release.
        assertNotSame(captcha, QPCaptcha.getInstance());
    }

    @Test(expected = RuntimeException.class)
    public void emptyAppIdThrows() {
        QPCaptcha.getInstance().init(app, "");
    }

    private void assertCopied(String asset, File file) throws Exception {
        // The \A delimiter makes next() return the whole asset as a single token.
        String content = new Scanner(app.getAssets().open(asset), "UTF-8").useDelimiter("\\A").next();
        assertEquals(content, read(file));
    }
}
