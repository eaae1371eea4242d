/*
 * Drives the fps overlay end to end. Frame data, a resumed activity line and a CPU power value are
 * written into the device folder, then the accessibility service is connected and its window read.
 * A click starts recording into PerfWatchStore, whose history rows are joined to their session. A
 * SCREEN_OFF event on the EventBus must stop recording with a toast. onDestroy must remove the
 * window.
 */
package com.selvetor.vtools.popup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.selvetor.data.EventBus;
import com.selvetor.data.EventType;
import com.selvetor.store.PerfWatchStore;
import com.selvetor.vtools.R;
import com.selvetor.vtools.services.AccessibilityScene;
import com.selvetor.vtools.services.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FloatFpsWatchTest {
    @Rule
    public Host.Device device = new Host.Device();

    private static long count(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void overlayShowsFpsAndRecordsUntilTheScreenGoesOff() throws Exception {
        // Profile data is a header row plus CSV rows between the two markers. Only the
        // IntendedVsync and FrameCompleted columns carry times, and Vsync is 0.
        StringBuilder frames = new StringBuilder("---PROFILEDATA---\nFlags,IntendedVsync,Vsync,FrameCompleted,\n");
        for (long i = 0; i < 6; i++) {
            // a frame every 20 ms: 50 fps
            frames.append("0,").append(1_000_000_000L + i * 20_000_000L).append(",0,").append(1_010_000_000L + i * 20_000_000L).append(",\n");
        }
        Host.write(device.getRoot(), "dumpsys/gfxinfo", frames.append("---PROFILEDATA---\n").toString());
        Host.write(device.getRoot(), "dumpsys/activity", "mResumedActivity: ActivityRecord{1a2b u0 com.example/.MainActivity t12}\n");
        Host.write(device.getRoot(), "cpu_power", "1.5\n");

        AccessibilityScene service = Host.connectAccessibilityService();
        View overlay = Host.window(service);
        TextView fps = overlay.findViewById(R.id.fw_fps);
        Host.waitUntil(() -> fps.getText().length() > 0);
        assertEquals("50.0", fps.getText().toString());

        overlay.performClick();
        // A second store instance reads the same database the service writes. It is closed at the
        // end, before onDestroy.
        SQLiteDatabase db = new PerfWatchStore(service).getReadableDatabase();
        // At least two rows, so recording has continued past its first sample.
        Host.waitUntil(() -> count(db, "history") >= 2);
        try (Cursor row = db.rawQuery("select h.fps, h.cpu_loads, h.cpu_power, s.package_name from history h join session s on s.id = h.session", null)) {
            assertTrue(row.moveToFirst());
            assertEquals(50.0, row.getDouble(0), 0.01);
            assertTrue(row.getString(1).contains("-1:"));
            // cpu_power comes from the device file cpu_power, which holds 1.5.
            assertEquals(1.5, row.getDouble(2), 0.0);
            // package_name comes from the joined session row and matches the package in the
            // resumed activity line.
            assertEquals("com.example", row.getString(3));
        }

        EventBus.INSTANCE.publish(EventType.SCREEN_OFF, null);
        // The toast is the sign that the screen-off event was handled.
        Host.waitUntil(() -> "Recording stopped: the screen was turned off".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Recording stopped: the screen was turned off", ShadowToast.getTextOfLatestToast());
        long rows = count(db, "history");
        // No new history row may appear within 1.5 s after the toast, so the count taken before
        // the pause must equal the one after.
        Thread.sleep(1500);
        assertEquals(rows, count(db, "history"));

        db.close();
        service.onDestroy();
        // Once the service is destroyed, no window is left in the window manager.
        assertNull(Host.window(service));
    }
}
