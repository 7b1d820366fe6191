package br.com.ralvefen;

import android.os.Looper;

import br.com.ralvefen.appricot.AppricotApplication;

import com.facebook.Session;

import java.net.ResponseCache;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import stubs.service.StubServer;

/**
 * Runs each test against a fresh service stand-in on the port ralvefenServiceURL names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestCase {

    protected StubServer service;

    @Before
    public void startService() throws Exception {
        service = StubServer.start(8765);
        Session.setActiveSession(null);
    }

    @After
    public void stopService() {
        AppricotApplication.getInstance().getRequestQueue().stop();
        service.stop();
        ResponseCache.setDefault(null);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds of real time. */
    protected static void waitUntil(BooleanSupplier condition) {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            looper.poll(50);
            looper.idleFor(Duration.ofMillis(50));
        }
    }
}
