/*
 * Runs init's background sync against the local server. The sync posts analytics with the SDK
 * headers, then reads static/official/js/libs/native/version.json, whose sdk and h5 entries name
 * files to download over the local script and page. The tests check the downloaded content, the
 * stored versions, the x-internal-versions header and the last-init time. They also check that a
 * version file holding only one entry still updates that file, and that a 500 stores nothing and
 * is logged.
 */
package com.welronia.captcha;

import com.welronia.captcha.utils.HttpUtils;
import com.welronia.captcha.utils.QPUtils;
import com.welronia.captcha.utils.SharedPrefs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QPCaptchaSyncTest extends CaptchaTestBase {
    @Test
    public void syncPostsAnalyticsAndUpdatesScriptAndPage() throws Exception {
        serve("sdk.js", "window.served = 1;");
        serve("page.html", "<p>served</p>");
        // Both urls point back at this server, so the downloads fetch the two files served just
        // above.
        serve("static/official/js/libs/native/version.json",
                "{\"sdk\":{\"version\":\"9.0.0\",\"minor\":\"9.0.1\",\"url\":\"" + server.url() + "sdk.js\"},"
                        + "\"h5\":{\"version\":\"8.0.0\",\"minor\":\"8.0.1\",\"url\":\"" + server.url() + "page.html\"}}");
        QPCaptcha.getInstance().init(app, "app-1");
        awaitSync();

        SharedPrefs prefs = SharedPrefs.getInstance(app);
        // poll waits up to 5 seconds and returns null on timeout, so a missing post fails at
        // post.path.
        CaptchaServerStub.Request post = server.posts.poll(5, TimeUnit.SECONDS);
        assertEquals("/analytics/collect", post.path);
        assertEquals(prefs.getString("KEY_STRING_CLIENT_ID", ""), post.headers.getFirst("x-client-id"));
        assertEquals("app-1", post.headers.getFirst("x-captcha-id"));
        assertEquals(app.getPackageName(), new JSONObject(post.body).getString("package"));

        assertEquals("window.served = 1;", read(QPUtils.getSDKJSFile(app)));
        assertEquals("<p>served</p>", read(QPUtils.getSDKH5File(app)));
        assertEquals("9.0.1", prefs.getString("sdk_js_minor", ""));
        assertEquals("8.0.0", prefs.getString("sdk_h5_version", ""));
        // The header lists h5 before js-sdk, each written as version(minor) followed by a
        // semicolon.
        assertEquals("h5=8.0.0(8.0.1);js-sdk=9.0.0(9.0.1);", HttpUtils.requestHeaders.get("x-internal-versions"));
        assertTrue(prefs.prefs.getLong("KEY_LONG_LAST_INIT_TIME", 0L) > 0L);
    }

    @Test
    public void versionFileWithoutSdkOrH5UpdatesTheOther() throws Exception {
        serve("sdk.js", "window.served = 1;");
        serve("page.html", "<p>served</p>");
        // Each version file carries a single entry with a url and no version fields; the loop runs
        // one sync per file.
        String[] versions = {"{\"h5\":{\"url\":\"" + server.url() + "page.html\"}}",
                "{\"sdk\":{\"url\":\"" + server.url() + "sdk.js\"}}"};
        for (String version : versions) {
            serve("static/official/js/libs/native/version.json", version);
            // The stored last-init time is set back to 0 before each pass, so the daily sync runs
            // on every pass and not just the first.
            SharedPrefs.getInstance(app).prefs.edit().putLong("KEY_LONG_LAST_INIT_TIME", 0L).commit();
            QPCaptcha.getInstance().init(app, "app-1");
            awaitSync();
        }
        assertEquals("<p>served</p>", read(QPUtils.getSDKH5File(app)));
        assertEquals("window.served = 1;", read(QPUtils.getSDKJSFile(app)));
    }

    @Test
    public void serverErrorStoresNothingAndIsLogged() throws Exception {
        // Every request, GETs included, now gets 500 with an empty body.
        server.status = 500;
        QPCaptcha.getInstance().init(app, "app-1");
        awaitSync();

        SharedPrefs prefs = SharedPrefs.getInstance(app);
        assertEquals(0L, prefs.prefs.getLong("KEY_LONG_LAST_INIT_TIME", 0L));
        assertNull(prefs.getString("sdk_js_version", null));
        assertNull(prefs.getString("sdk_h5_version", null));
        String log = read(new File(app.getFilesDir(), "qp_captcha.log"));
        // The analytics post and the version check each log their own code, under the tags init
        // and check_version.
        assertTrue(log, log.contains("init: code = 500"));
        assertTrue(log, log.contains("check_version: code = 500"));
    }

    private void serve(String path, String content) throws Exception {
        // The path is relative to the served folder, so it becomes the URL path under
        // server.url().
        File file = new File(served, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }
}
