/*
 * Tests GpsUploader against a MockWebServer, with the device ID and server URL written into the
 * "tracker_settings" preferences. Changing the URL between enqueues takes effect on later sends,
 * so the uploader reads it after construction. Points that fail to send, through an error status,
 * a refused connection or a URL okhttp cannot parse, stay queued and are sent before newer ones
 * once the server answers. awaitWorker drains the uploader's worker looper before each
 * queued-count check.
 */
package com.tordarel.tracker.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GpsUploaderTest {
    private final MockWebServer server = new MockWebServer();
    private Context context;
    private GpsUploader uploader;

    @Before
    public void setUp() throws Exception {
        server.start();
        context = RuntimeEnvironment.getApplication();
        // Written before the uploader is built; commit is synchronous, so the values are stored by
        // the time the uploader reads them.
        pointAt(server.url("/backend/api/gps/update").toString());
        context.getSharedPreferences("tracker_settings", Context.MODE_PRIVATE).edit()
                .putString("device_id", "VAN-42").commit();
        uploader = new GpsUploader(context);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void postsEachPointInCaptureOrderAsJson() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());

        // Speed is passed in km/h, as the activity hands it over, and the upload echoes it
        // unchanged.
        uploader.enqueueLocation(59.91, 10.75, 36f, 90f, 5f);
        uploader.enqueueLocation(59.92, 10.76, 40f, 95f, 4f);

        RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", first.getMethod());
        assertEquals("/backend/api/gps/update", first.getPath());
        JsonObject point = body(first);
        // Exact key set: any extra or absent field fails the test.
        assertEquals(Set.of("device_id", "latitude", "longitude", "speed", "heading", "accuracy", "timestamp"),
                point.keySet());
        assertEquals("VAN-42", point.get("device_id").getAsString());
        assertEquals(59.91, point.get("latitude").getAsDouble(), 0);
        assertEquals(36f, point.get("speed").getAsFloat(), 0);
        assertEquals(59.92, body(server.takeRequest(5, TimeUnit.SECONDS)).get("latitude").getAsDouble(), 0);
        // A request can reach the server before the worker has removed the point, so the worker is
        // drained before the count is checked.
        awaitWorker();
        assertEquals(0, uploader.getQueuedCount());
    }

    @Test
    public void failedUploadsKeepThePointQueuedAndSendItFirst() throws Exception {
        // A 500 answer counts as a failure, so the point stays queued (count 1).
        server.enqueue(new MockResponse().setResponseCode(500));
        uploader.enqueueLocation(1, 1, 0f, 0f, 5f);
        assertEquals(1.0, body(server.takeRequest(5, TimeUnit.SECONDS)).get("latitude").getAsDouble(), 0);
        awaitWorker();
        assertEquals(1, uploader.getQueuedCount());

        // Starting and then shutting down a server gives a port with nothing listening, so the
        // connection fails and the second point also stays queued (count 2).
        MockWebServer unreachable = new MockWebServer();
        unreachable.start();
        unreachable.shutdown();
        pointAt(unreachable.url("/backend/api/gps/update").toString());
        uploader.enqueueLocation(2, 2, 0f, 0f, 5f);
        awaitWorker();
        assertEquals(2, uploader.getQueuedCount());

        pointAt(server.url("/backend/api/gps/update").toString());
        // Three responses: two for the points already queued and one for the new point.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse());
        }
        uploader.enqueueLocation(3, 3, 0f, 0f, 5f);
        for (int latitude = 1; latitude <= 3; latitude++) {
            // Latitudes arrive as 1, 2, 3, so the oldest queued point goes first.
            assertEquals(latitude, body(server.takeRequest(5, TimeUnit.SECONDS)).get("latitude").getAsDouble(), 0);
        }
        awaitWorker();
        assertEquals(0, uploader.getQueuedCount());
    }

    @Test
    public void aServerUrlOkhttpCannotReadKeepsThePointQueued() throws Exception {
        // No scheme, so okhttp cannot parse this URL and nothing is sent.
        pointAt("example.com/backend/api/gps/update");
        uploader.enqueueLocation(1, 1, 0f, 0f, 5f);
        awaitWorker();
        assertEquals(1, uploader.getQueuedCount());

        server.enqueue(new MockResponse());
        pointAt(server.url("/backend/api/gps/update").toString());
        uploader.enqueueLocation(2, 2, 0f, 0f, 5f);
        // After the URL is corrected, the next enqueue sends the old point (latitude 1) first.
        assertEquals(1.0, body(server.takeRequest(5, TimeUnit.SECONDS)).get("latitude").getAsDouble(), 0);
    }

    private void pointAt(String url) {
        context.getSharedPreferences("tracker_settings", Context.MODE_PRIVATE).edit()
                .putString("server_url", url).commit();
    }

    private static JsonObject body(RecordedRequest request) {
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    /** Waits until the uploader's worker thread has finished what was posted to it. */
    private static void awaitWorker() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Finds the worker by its thread name; if no live thread has that name, nothing is
            // waited for.
            if (looper.getThread().getName().equals("GpsUploadThread") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}
