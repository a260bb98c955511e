/*
 * Wraps the tracker screen layout and holds direct references to its two buttons, two text inputs
 * and three status labels. Callers either inflate the layout through an inflate overload or pass
 * an existing root to bind. Both paths end in bind, which looks up each child once by id, in a
 * fixed order, and stops at the first one that is missing. A binding is only built when all seven
 * views are found.
 */
package com.tordarel.tracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.tordarel.tracker.R;

public final class ActivityTrackerBinding implements ViewBinding {
    public final MaterialButton btnBatteryOpt;
    public final MaterialButton btnToggleTracking;
    public final EditText etDeviceId;
    public final EditText etServerUrl;
    /**
     * Kept private and exposed through getRoot, which returns it as a ScrollView for the
     * ViewBinding contract.
     */
    private final ScrollView rootView;
    public final TextView tvLastCoords;
    public final TextView tvSpeedHeading;
    public final TextView tvTrackerStatus;

    private ActivityTrackerBinding(ScrollView rootView, MaterialButton btnBatteryOpt, MaterialButton btnToggleTracking, EditText etDeviceId, EditText etServerUrl, TextView tvLastCoords, TextView tvSpeedHeading, TextView tvTrackerStatus) {
        this.rootView = rootView;
        this.btnBatteryOpt = btnBatteryOpt;
        this.btnToggleTracking = btnToggleTracking;
        this.etDeviceId = etDeviceId;
        this.etServerUrl = etServerUrl;
        this.tvLastCoords = tvLastCoords;
        this.tvSpeedHeading = tvSpeedHeading;
        this.tvTrackerStatus = tvTrackerStatus;
    }

    @Override
    public ScrollView getRoot() {
        return this.rootView;
    }

    public static ActivityTrackerBinding inflate(LayoutInflater inflater) {
        // With no parent, the root gets no layout params from a container and is not attached
        // anywhere.
        return inflate(inflater, null, false);
    }

    public static ActivityTrackerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach. The parent only supplies layout params, so
        // the returned view is the layout root itself. Attaching then happens separately below.
        View root = inflater.inflate(R.layout.activity_tracker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityTrackerBinding bind(View rootView) {
        // id is updated before each lookup, so on failure it still holds the first id not found.
        // For example, if tv_last_coords is missing, the four earlier views are found and the
        // message names tv_last_coords.
        int id = R.id.btn_battery_opt;
        MaterialButton btnBatteryOpt = ViewBindings.findChildViewById(rootView, id);
        if (btnBatteryOpt != null) {
            id = R.id.btn_toggle_tracking;
            MaterialButton btnToggleTracking = ViewBindings.findChildViewById(rootView, id);
            if (btnToggleTracking != null) {
                id = R.id.et_device_id;
                EditText etDeviceId = ViewBindings.findChildViewById(rootView, id);
                if (etDeviceId != null) {
                    id = R.id.et_server_url;
                    EditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
                    if (etServerUrl != null) {
                        id = R.id.tv_last_coords;
                        TextView tvLastCoords = ViewBindings.findChildViewById(rootView, id);
                        if (tvLastCoords != null) {
                            id = R.id.tv_speed_heading;
                            TextView tvSpeedHeading = ViewBindings.findChildViewById(rootView, id);
                            if (tvSpeedHeading != null) {
                                id = R.id.tv_tracker_status;
                                TextView tvTrackerStatus = ViewBindings.findChildViewById(rootView, id);
                                if (tvTrackerStatus != null) {
                                    // The layout root must itself be a ScrollView, or this cast
                                    // throws ClassCastException.
                                    return new ActivityTrackerBinding((ScrollView) rootView, btnBatteryOpt, btnToggleTracking, etDeviceId, etServerUrl, tvLastCoords, tvSpeedHeading, tvTrackerStatus);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a lookup returned null. getResourceName turns the int id into a
        // readable name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
