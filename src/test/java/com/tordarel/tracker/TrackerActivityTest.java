/*
 * Launches the real activity through the manifest's launcher intent under Robolectric and drives
 * it with clicks and permission results. Uploads go to a MockWebServer and are read back as JSON.
 * GPS fixes are injected through the LocationManager shadow, and the main looper is then advanced
 * so the activity's listener runs. Location permission is granted, or left absent, on the shadow
 * application before a test clicks start.
 */
package com.tordarel.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tordarel.tracker.network.GpsUploader;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class TrackerActivityTest {
    /**
     * Started in setUp and shut down in tearDown. Tests that upload type its URL into the
     * activity's server field.
     */
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private TrackerActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Starts the activity that the manifest names as the launcher. */
    private void launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest ever makes a different activity the launcher.
        assertEquals(TrackerActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so its views are bound
        // before a test touches them.
        activity = Robolectric.buildActivity(TrackerActivity.class, launcher).setup().get();
    }

    @Test
    public void opensWithTheUploaderDefaultsAndTrackingStopped() {
        launch();

        // No saved preferences exist yet, so the fields fall back to the uploader's defaults.
        assertEquals(GpsUploader.DEFAULT_DEVICE_ID, text(R.id.et_device_id));
        assertEquals(GpsUploader.DEFAULT_SERVER_URL, text(R.id.et_server_url));
        assertEquals("Tracking stopped", text(R.id.tv_tracker_status));
    }

    @Test
    public void uploadsEachFixWhileTrackingAndNoneAfterStop() throws Exception {
        // Granted before launch, so the first click starts tracking without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // One response for each of the two fixes expected to upload.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        launch();
        // The padding checks trimming: the upload at 217 must carry "VAN-42".
        field(R.id.et_device_id).setText(" VAN-42 ");
        field(R.id.et_server_url).setText(server.url("/backend/api/gps/update").toString());

        activity.findViewById(R.id.btn_toggle_tracking).performClick();
        assertEquals("Stop tracking", text(R.id.btn_toggle_tracking));
        // A speed of 10 m/s becomes 36 km/h in the upload, as asserted at 219.
        simulateFix(59.91, 10.75, 10f, 90f);
        // A speed of 12 m/s becomes the "43.2 km/h" shown at 222.
        simulateFix(59.92, 10.76, 12f, 95f);

        JsonObject first = nextPoint();
        assertEquals("VAN-42", first.get("device_id").getAsString());
        assertEquals(59.91, first.get("latitude").getAsDouble(), 0);
        assertEquals(36f, first.get("speed").getAsFloat(), 0.001f);
        // The second point arrives after the first, matching capture order.
        assertEquals(59.92, nextPoint().get("latitude").getAsDouble(), 0);
        assertEquals("59.920000, 10.760000", text(R.id.tv_last_coords));
        assertEquals("43.2 km/h, heading 95°", text(R.id.tv_speed_heading));
        // The queued count depends on upload timing, so only the prefix is checked.
        assertTrue(text(R.id.tv_tracker_status).startsWith("Tracking on, "));

        activity.findViewById(R.id.btn_toggle_tracking).performClick();
        assertEquals("Tracking stopped", text(R.id.tv_tracker_status));
        simulateFix(59.93, 10.77, 12f, 95f);
        // takeRequest returns null after waiting a second with no request, which shows the fix
        // after the stop was not uploaded.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void batteryButtonAsksToIgnoreOptimisations() {
        launch();

        activity.findViewById(R.id.btn_battery_opt).performClick();

        // Robolectric records started intents instead of opening them.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.tordarel.tracker", request.getDataString());
    }

    @Test
    public void refusesToStartWithoutADeviceIdOrAReadableUrl() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();

        // Spaces only: the field becomes empty after trimming and is rejected.
        field(R.id.et_device_id).setText("  ");
        activity.findViewById(R.id.btn_toggle_tracking).performClick();
        assertNotNull(field(R.id.et_device_id).getError());

        field(R.id.et_device_id).setText("VAN-42");
        // The device ID is now valid, so only the URL check can stop the start, because
        // HttpUrl.parse rejects this text.
        field(R.id.et_server_url).setText("not a url");
        activity.findViewById(R.id.btn_toggle_tracking).performClick();
        assertNotNull(field(R.id.et_server_url).getError());

        assertEquals("Tracking stopped", text(R.id.tv_tracker_status));
        // Neither failed attempt registered a location listener.
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void asksForLocationPermissionAndStartsOnlyOnceGranted() {
        // No permission is granted, so the click sends a request and returns.
        launch();
        activity.findViewById(R.id.btn_toggle_tracking).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Nothing is registered while the request is pending.
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());

        // The denied result goes through the same path the platform would call, and the activity
        // checks the permission itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Location permission refused: tracking stopped", text(R.id.tv_tracker_status));

        // The grant has to be on the shadow, since the activity ignores the grantResults array.
        // startTracking then reruns with the default field values.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Exactly one listener, so rerunning startTracking did not register twice.
        assertEquals(1, locationManager().getLocationUpdateListeners().size());
    }

    /**
     * Speed is given in m/s, as Location stores it. Idling the looper for two seconds, longer than
     * the activity's one-second interval, lets the listener run before the next fix.
     */
    private void simulateFix(double latitude, double longitude, float speed, float bearing) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager().simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    private JsonObject nextPoint() throws InterruptedException {
        // Waits up to five seconds. If no upload arrives, takeRequest returns null and reading its
        // body fails the test.
        return JsonParser.parseString(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8()).getAsJsonObject();
    }

    private ShadowLocationManager locationManager() {
        // Tests rely on this application-level manager recording the listeners the activity
        // registers.
        return shadowOf(app.getSystemService(LocationManager.class));
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
