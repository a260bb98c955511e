/*
 * Inflates the real tracker layout, removes the server URL field and checks that
 * ActivityTrackerBinding.bind fails with a NullPointerException. The failure names the removed
 * view's full resource name, package, type and entry, so a broken layout is easy to trace.
 */
package com.tordarel.tracker.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordarel.tracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerBindingTest {
    @Test
    public void bindNamesTheViewThatIsMissing() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_tracker, null);
        View serverUrl = root.findViewById(R.id.et_server_url);
        ((ViewGroup) serverUrl.getParent()).removeView(serverUrl);

        NullPointerException missing = assertThrows(NullPointerException.class, () -> ActivityTrackerBinding.bind(root));
        assertEquals("Missing required view with ID: com.tordarel.tracker:id/et_server_url", missing.getMessage());
    }
}
