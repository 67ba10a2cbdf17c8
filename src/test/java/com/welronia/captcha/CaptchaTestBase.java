/*
 * Gives every captcha test an application context and a fresh temp folder served over HTTP, and
 * points HttpUtils at that server before each test. After each test it waits for init's background
 * sync, releases the captcha singleton and stops the server, so no state or running thread carries
 * into the next test.
 */
package com.welronia.captcha;

import android.content.Context;

import com.welronia.captcha.utils.HttpUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

// Each test runs against a stub server on this machine, serving a folder of its own.
@RunWith(RobolectricTestRunner.class)
public abstract class CaptchaTestBase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected Context app;
    protected File served;
    protected CaptchaServerStub server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        served = temp.newFolder();
        server = new CaptchaServerStub(served);
        // Because the root is static, setting it here sends every SDK request, including analytics
        // and version checks, to the local server.
        HttpUtils.serverUrl = server.url();
    }

    @After
    public void stopServer() throws Exception {
        // Release and server stop come only after the sync ends, so the sync thread's requests
        // still reach a running server.
        awaitSync();
        QPCaptcha.getInstance().release();
        server.stop();
    }

    // init's daily sync runs on a thread of its own, which clears updateScheduled when it ends.
    protected static void awaitSync() throws Exception {
        Field scheduled = QPCaptcha.class.getDeclaredField("updateScheduled");
        scheduled.setAccessible(true);
        // Polls every 20 ms for up to 10 seconds; the assertion fails the test instead of letting
        // it hang if the flag never clears.
        long deadline = System.currentTimeMillis() + 10000;
        while (scheduled.getBoolean(null)) {
            assertTrue("init's sync still running", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    protected static String read(File file) throws Exception {
        // A missing file reads as an empty string, so callers compare text instead of catching an
        // exception.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }
}
