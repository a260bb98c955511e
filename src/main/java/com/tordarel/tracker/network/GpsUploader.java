/*
 * Turns each GPS fix into a JSON object and posts the fixes one by one, in order, to a server URL
 * kept in shared preferences. enqueueLocation builds the map, appends it to an in-memory queue and
 * schedules processQueue on one background looper thread. processQueue sends the head item,
 * removes it only after a successful response, and stops at the first failure. A failed item waits
 * for the next enqueue to trigger another run.
 */
package com.tordarel.tracker.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GpsUploader {

    private static final String TAG = "GpsUploader";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static final String DEFAULT_DEVICE_ID = "DEVICE-001";
    public static final String DEFAULT_SERVER_URL = "http://10.0.2.2:8000/backend/api/gps/update";

    private final OkHttpClient httpClient;
    private final Context context;
    private final Handler workerHandler;
    /**
     * The caller's thread adds to this queue while the worker peeks and polls it, and
     * getQueuedCount may read it from either side.
     */
    private final ConcurrentLinkedQueue<Map<String, Object>> offlineQueue;
    private final Gson gson;
    private final SharedPreferences prefs;

    public GpsUploader(Context context) {
        this.context = context.getApplicationContext();
        this.httpClient = new OkHttpClient();
        this.gson = new Gson();
        this.offlineQueue = new ConcurrentLinkedQueue<>();
        // Both device id and server URL are read from this store on each use, so edits apply to
        // the next point without a new uploader.
        this.prefs = context.getSharedPreferences("tracker_settings", Context.MODE_PRIVATE);

        // Create a separate thread for network tasks
        HandlerThread handlerThread = new HandlerThread("GpsUploadThread");
        // getLooper returns null for a thread that was never started, so start must come first.
        handlerThread.start();
        this.workerHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Queue a captured GPS position
     * @param latitude Latitude
     * @param longitude Longitude
     * @param speedKmh Speed in km/h
     * @param headingDegrees Heading in degrees
     * @param accuracyMeters Accuracy in meters
     */
    public void enqueueLocation(double latitude, double longitude, float speedKmh, float headingDegrees, float accuracyMeters) {
        Map<String, Object> payload = new HashMap<>();
        String deviceId = prefs.getString("device_id", DEFAULT_DEVICE_ID);

        // A fresh formatter per call uses the default time zone, and the formatted string carries
        // no zone; Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        payload.put("device_id", deviceId);
        payload.put("latitude", latitude);
        payload.put("longitude", longitude);
        payload.put("speed", speedKmh);
        payload.put("heading", headingDegrees);
        payload.put("accuracy", accuracyMeters);
        // The timestamp marks when the fix was queued, not when it was uploaded.
        payload.put("timestamp", sdf.format(new Date()));

        offlineQueue.add(payload);
        triggerUpload();
    }

    /**
     * Dispatch HTTP POST task to the worker thread
     */
    private void triggerUpload() {
        // The looper runs posted tasks one at a time, so runs never overlap; a run that finds the
        // queue already drained simply returns.
        workerHandler.post(this::processQueue);
    }

    private synchronized void processQueue() {
        String serverUrl = prefs.getString("server_url", DEFAULT_SERVER_URL);
        // HttpUrl.parse returns null for malformed or non-http(s) strings; the points then stay
        // queued until the setting is corrected.
        HttpUrl url = HttpUrl.parse(serverUrl);
        if (url == null) {
            Log.w(TAG, "Server URL is not an http(s) URL, GPS points stay queued: " + serverUrl);
            return;
        }

        while (!offlineQueue.isEmpty()) {
            // peek rather than poll leaves the head in place if sending fails.
            Map<String, Object> item = offlineQueue.peek();
            if (item == null) break;

            String jsonBody = gson.toJson(item);
            RequestBody body = RequestBody.create(jsonBody, JSON);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            // execute blocks this worker thread until the server answers; try-with-resources
            // closes the response body.
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    // isSuccessful means a 2xx code; with three items queued and a 500 on the
                    // second, one is removed and two remain.
                    offlineQueue.poll(); // Success, remove from front of queue
                    Log.d(TAG, "Uploaded GPS telemetry: " + jsonBody);
                } else {
                    Log.w(TAG, "Server responded with HTTP " + response.code() + ", will retry.");
                    // Keep in queue and stop until the next location trigger
                    break;
                }
            } catch (IOException e) {
                Log.w(TAG, "Network unavailable, GPS point cached in queue. Remaining: " + offlineQueue.size());
                // No internet connectivity. Keep point queued
                break;
            }
        }
    }

    public int getQueuedCount() {
        return offlineQueue.size();
    }
}
