/*
 * Base for the wallet screen tests. Before each test it starts a MockWebServer, points the app's
 * saved server address and token at it, and resets the wallet's test answer; after each test it
 * shuts the server down and resets the answer again. Subclasses set replies by path, read what the
 * server received, and use await and settle to drive Robolectric's main looper while real network
 * threads run.
 */
package com.taldarix.xl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.ehking.sdk.wepay.interfaces.WalletPay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A local test server that the screens are pointed at, and waiting for their replies. */
public abstract class WalletScreenTest {
    protected final MockWebServer server = new MockWebServer();
    /** Reply bodies by path; a path without one gets 404. */
    protected final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Written on the server's dispatcher threads and read from the test thread, so every access
     * takes its lock.
     */
    private final List<RecordedRequest> requests = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (requests) {
                    requests.add(request);
                }
                // Replies are chosen by path alone; the query string plays no part.
                String body = replies.get(request.getRequestUrl().encodedPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        // server.url("/") ends with a slash, which CoreManager's endpoint joining needs. commit
        // writes synchronously, so the screen can read these values at launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.url("/").toString())
                .putString("access_token", "tok").commit();
        // The wallet answer is static state, so it is cleared both before and after each test.
        WalletPay.answerForTest(null);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        WalletPay.answerForTest(null);
    }

    protected static String ok(String data) {
        return "{\"resultCode\":1,\"data\":" + data + "}";
    }

    protected List<RecordedRequest> requests(String path) {
        synchronized (requests) {
            return requests.stream().filter(r -> r.getRequestUrl().encodedPath().equals(path))
                    .collect(Collectors.toList());
        }
    }

    /** Runs the main thread's tasks until the condition holds, for at most 5 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, which is 5 s. Each idle runs the tasks that network callbacks
        // posted to the main looper, which here only runs when idled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final check, so a timeout fails with a message instead of passing silently.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets a request that should not be sent have the time to reach the server. */
    protected static void settle() throws InterruptedException {
        // A negative check is only as sure as these 300 ms: an unwanted request slower than that
        // would go unnoticed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The amount filter: a leading "." becomes "0.", no third decimal, no second dot. */
    protected static void assertAmountFilter(EditText field) {
        field.setText("");
        field.getText().append(".");
        assertEquals("0.", field.getText().toString());
        field.setText("12.34");
        field.getText().append("5");
        assertEquals("12.34", field.getText().toString());
        // Inserting before the point is accepted even with two decimals already present; only the
        // digits after the point are limited.
        field.getText().insert(0, "9");
        assertEquals("912.34", field.getText().toString());
        field.setText("1.2");
        field.getText().append(".");
        assertEquals("1.2", field.getText().toString());
        // Deleting the zero of "0." leaves a lone point, which the caller's button then takes.
        field.setText("0.");
        field.getText().delete(0, 1);
        assertEquals(".", field.getText().toString());
    }
}
