/*
 * Base of the Robolectric app tests. Before each test it makes sure the shared panel server is
 * running and publishes its address as a system property. It also registers Picasso's provider,
 * leaves touch mode and empties the static app lists. Tests then drive screens through the
 * helpers: idleUntil pumps the main looper until a condition holds, and next or started picks up
 * the activity a screen launched. typeLogin and login go through the real login screen, press
 * sends a full key press, and proxy sits between the app and the panel so a test can rewrite or
 * fail answers.
 */
package com.ixrator;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixrator.main.DashboardActivity;
import com.ixrator.main.LoginActivity;
import com.ixrator.utils.AppConstants;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import stubs.PanelServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the panel server replacement, which is started once and
 * shared. Each test starts from an empty app state; login() goes through the app's own login screen
 * with an account that the test activated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public abstract class AppTestBase {
    /**
     * The account the tests log in with; login activates it on the panel server first.
     */
    public static final String USER = "demo";
    public static final String PASS = "demo123";
    /** demo's exp_date (2031-01-01 00:00 UTC) as the device's zone shows it */
    public static final String EXPIRY = new SimpleDateFormat("dd/MM/yyyy").format(new Date(1924992000000L));

    /**
     * Started by the first test that runs and reused by the tests after it.
     */
    protected static PanelServer server;

    @Before
    public void startApp() throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port; address() reports the one chosen.
            server = PanelServer.start(0);
        }
        // Set before any screen is built, and set again in every test.
        System.setProperty("ixrator.server", server.address());
        // the host's part: Robolectric does not create the manifest's providers
        Robolectric.setupContentProvider(PicassoProvider.class);
        // a TV has no touch mode: focus goes where the D-pad key listeners expect it
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // These static lists would otherwise carry state from one test into the next.
        AppConstants.FAVORITE_CHANNEL_ARRAY.clear();
        AppConstants.REMINDER_TOPIC_ARRAY.clear();
        AppConstants.EPG_FILTERED_DATA.clear();
        AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
        AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
    }

    /** Runs the main looper until the condition holds, while answers arrive from the server. */
    protected static void idleUntil(BooleanSupplier condition) {
        // Allows 20 seconds in all, and then the test fails.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for the app");
            // Runs the main-thread tasks queued so far, including results Volley posted from its
            // own threads.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short sleep lets the network threads make progress between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs the work posted by whatever made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity that `from` starts next, checks its class and builds it. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return started(from, type).get();
    }

    /** As next, keeping the controller that takes the activity through its later lifecycle. */
    protected static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the loop waits for the first
        // launch after the last one taken.
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup takes the new activity through create, start and resume with the captured intent.
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /**
     * Starts a server in front of the panel replacement, as a network between them would be: each
     * answer's body goes through `answer` with the request's path and query, and a null from it
     * fails the request with 503.
     */
    protected static HttpServer proxy(BiFunction<String, byte[], byte[]> answer) throws IOException {
        // Binds loopback on a free port, apart from the panel's own port.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            // The same path and query are sent on to the panel server.
            HttpURLConnection panel = (HttpURLConnection) new URL("http://" + server.address() + ex.getRequestURI()).openConnection();
            int code = panel.getResponseCode();
            // For status 400 and up the body comes from the error stream, which can be null; null
            // becomes an empty body.
            InputStream in = code < 400 ? panel.getInputStream() : panel.getErrorStream();
            byte[] body = answer.apply(ex.getRequestURI().toString(), in == null ? new byte[0] : in.readAllBytes());
            // -1 means a response with no body. For example, an answer returning null gives a 503
            // with no body, and an empty array keeps the panel's code, also with no body.
            ex.sendResponseHeaders(body == null ? 503 : code, body == null || body.length == 0 ? -1 : body.length);
            if (body != null && body.length > 0) ex.getResponseBody().write(body);
            ex.close();
        });
        proxy.start();
        return proxy;
    }

    protected static LoginActivity typeLogin(String user, String pass) {
        // A fresh login screen each time, with the fields typed in before the click.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_username)).setText(user);
        ((EditText) login.findViewById(R.id.txt_pass)).setText(pass);
        login.findViewById(R.id.img_login).performClick();
        return login;
    }

    /** Logs in through the login screen with an activated account and opens the dashboard. */
    protected static DashboardActivity login() {
        // The account must be active before the login request, so the server accepts it.
        server.activate(USER);
        DashboardActivity dashboard = next(typeLogin(USER, PASS), DashboardActivity.class);
        assertNotNull(dashboard);
        return dashboard;
    }

    protected static void press(View view, int keyCode) {
        // Down and then up, as a real key does, so listeners that act only on ACTION_UP fire once.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
