/*
 * Base for the Robolectric tests. Before each test it starts a StubServer on port 8765 and clears
 * any active Facebook session. After each test it stops the app's request queue, the server and
 * the default response cache. Its helpers run the paused main looper until a condition holds and
 * hold the server's answers back by locking it from another thread. They also sign in and store
 * the token as the app does, and simulate a GPS fix, so subclasses can drive activities without
 * any real network or device.
 */
package br.com.ralvefen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import br.com.ralvefen.appricot.AppricotApplication;
import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.webservices.AuthWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.facebook.Session;

import java.net.ResponseCache;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        // Clears a session left from an earlier test so each test starts signed out of Facebook.
        Session.setActiveSession(null);
    }

    @After
    public void stopService() {
        AppricotApplication.getInstance().getRequestQueue().stop();
        service.stop();
        // Removes any default cache installed during the test, so the next test's responses are
        // not served from it.
        ResponseCache.setDefault(null);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds of real time. */
    protected static void waitUntil(BooleanSupplier condition) {
        // In paused-looper mode, poll(50) waits up to 50 ms for messages posted from background
        // threads, and idleFor then advances the clock 50 ms and runs the tasks that have become
        // due.
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        // The deadline is real time, so a condition that never holds fails with an AssertionError
        // after about ten seconds instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            looper.poll(50);
            looper.idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper for the given milliseconds of real time. */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Built on waitUntil, so a request above ten seconds hits its deadline first and throws.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Holds back the service's answers, as a slow network does, until the returned latch opens or five seconds pass. */
    protected CountDownLatch holdAnswers() throws InterruptedException {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch held = new CountDownLatch(1);
        // The thread takes the service object's monitor and keeps it until the latch opens or five
        // seconds pass.
        new Thread(() -> {
            synchronized (service) {
                held.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        }).start();
        // Returns only once the lock is held, so requests the caller triggers afterwards meet a
        // held lock.
        held.await();
        return release;
    }

    /** Signs in with the password grant and stores the token under the keys the app's sign-in dialogs write. */
    protected static void signIn(String email, String password) {
        // The callback runs on the looper that waitUntil pumps; a null token would leave the wait
        // to time out.
        AtomicReference<TokenAPI> token = new AtomicReference<>();
        AuthWebService.getInstance().signIn(email, password, new WebServiceResourceCallback<TokenAPI>() {
            @Override
            public void onComplete(TokenAPI t, Exception error) {
                token.set(t);
            }
        });
        waitUntil(() -> token.get() != null);
        SecurePreferences prefs = new SecurePreferences(RuntimeEnvironment.getApplication());
        // Writes the same keys the sign-in dialogs write, so the app reads these as a signed-in
        // session.
        prefs.put("tokenType", "ralvefen");
        prefs.put("accessToken", token.get().getAccessToken());
        prefs.put("refreshToken", token.get().getRefreshToken());
        prefs.put("tokenExpiresIn", Integer.toString(token.get().getExpiresIn()));
        prefs.put("tokenCreatedDate", token.get().getCreationDate().toString());
    }

    /** The device's GPS fix, as the host gives it. */
    protected static void setLocation(double lat, double lng) {
        Context app = RuntimeEnvironment.getApplication();
        // Grants fine location and enables the GPS provider before simulating the fix, so the
        // app's location requests are answered with this position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }
}
