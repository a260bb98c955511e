/*
 * Lets the user save a device ID and server URL, then, while tracking is on, passes each GPS fix
 * to GpsUploader's queue and shows the latest fix. A button click runs startTracking, which
 * validates and saves the fields and checks fine-location permission before it registers this
 * activity as the GPS listener. When permission is lacking it asks for it and returns, and
 * onRequestPermissionsResult reruns startTracking once the permission is held. The tracking flag
 * decides what the toggle button does, and showState turns it into the button label and status
 * text.
 */
package com.tordarel.tracker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.tordarel.tracker.databinding.ActivityTrackerBinding;
import com.tordarel.tracker.network.GpsUploader;

import java.util.Locale;

import okhttp3.HttpUrl;

/**
 * The tracker screen: saves the device ID and server URL, follows GPS fixes while tracking is on
 * and hands each one to GpsUploader.
 */
public class TrackerActivity extends Activity implements LocationListener {

    /**
     * Echoed back in onRequestPermissionsResult, so results from any other request are ignored.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    /**
     * Minimum time between GPS updates. Because the minimum distance is 0f, a device that is not
     * moving still gets fixes.
     */
    private static final long MIN_UPDATE_INTERVAL_MS = 1000L;

    private ActivityTrackerBinding binding;
    private GpsUploader uploader;
    private LocationManager locationManager;
    private SharedPreferences prefs;
    /**
     * Set only after updates are registered and cleared after they are removed, so the toggle
     * always picks the right branch.
     */
    private boolean tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityTrackerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        uploader = new GpsUploader(this);
        locationManager = getSystemService(LocationManager.class);
        prefs = getSharedPreferences("tracker_settings", MODE_PRIVATE);

        // Saved values win; the GpsUploader defaults fill the fields on first launch.
        binding.etDeviceId.setText(prefs.getString("device_id", GpsUploader.DEFAULT_DEVICE_ID));
        binding.etServerUrl.setText(prefs.getString("server_url", GpsUploader.DEFAULT_SERVER_URL));
        binding.btnToggleTracking.setOnClickListener(v -> {
            if (tracking) {
                stopTracking();
            } else {
                startTracking();
            }
        });
        // Opens the system prompt that exempts this package, named by the "package:" URI, from
        // battery optimisation.
        binding.btnBatteryOpt.setOnClickListener(v -> startActivity(new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()))));
        showState();
    }

    private void startTracking() {
        // Trimmed, so " VAN-42 " is saved as "VAN-42", and an ID made only of spaces fails the
        // check below.
        String deviceId = binding.etDeviceId.getText().toString().trim();
        String serverUrl = binding.etServerUrl.getText().toString().trim();
        if (deviceId.isEmpty()) {
            binding.etDeviceId.setError("Enter a device ID");
            return;
        }
        // GpsUploader keeps every point queued while the URL is one that okhttp can't read.
        if (HttpUrl.parse(serverUrl) == null) {
            binding.etServerUrl.setError("Enter an http:// or https:// URL");
            return;
        }
        // Saved once both fields pass but before the permission check, so the values are kept even
        // if permission is then refused.
        prefs.edit().putString("device_id", deviceId).putString("server_url", serverUrl).apply();

        // Only fine location is checked. If it is absent, the request goes out and the restart
        // happens in onRequestPermissionsResult, which rereads the fields.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Android 12 and later ignore a request for fine location without coarse.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            return;
        }
        // Callbacks come on this thread's looper, which is the main thread, so onLocationChanged
        // can touch views directly.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_INTERVAL_MS, 0f, this);
        tracking = true;
        showState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != LOCATION_PERMISSION_REQUEST) {
            return;
        }
        // Checks the permission itself instead of grantResults, so a grant of coarse location
        // alone counts as a refusal.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startTracking();
        } else {
            // The tracking flag stays false and showState is not called, so this text stays until
            // the next state change.
            binding.tvTrackerStatus.setText("Location permission refused: tracking stopped");
        }
    }

    private void stopTracking() {
        // Once the listener is removed no more fixes arrive, so nothing more is enqueued after a
        // stop.
        locationManager.removeUpdates(this);
        tracking = false;
        showState();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Converts m/s to km/h, for example 12 m/s × 3.6 = 43.2 km/h. The uploader receives this
        // km/h value.
        float speedKmh = location.getSpeed() * 3.6f;
        uploader.enqueueLocation(location.getLatitude(), location.getLongitude(), speedKmh,
                location.getBearing(), location.getAccuracy());
        // Locale.US keeps '.' as the decimal separator in any device locale.
        binding.tvLastCoords.setText(String.format(Locale.US, "%.6f, %.6f",
                location.getLatitude(), location.getLongitude()));
        // Heading is rounded to whole degrees, so 95.0 shows as "heading 95°".
        binding.tvSpeedHeading.setText(String.format(Locale.US, "%.1f km/h, heading %.0f°",
                speedKmh, location.getBearing()));
        // Refreshes the status so the queued count reflects the point just enqueued.
        showState();
    }

    private void showState() {
        binding.btnToggleTracking.setText(tracking ? "Stop tracking" : "Start tracking");
        binding.tvTrackerStatus.setText(tracking
                ? "Tracking on, " + uploader.getQueuedCount() + " points queued"
                : "Tracking stopped");
    }

    @Override
    protected void onDestroy() {
        // Runs even when tracking is off, so the location manager drops its reference to this
        // destroyed activity.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }
}
