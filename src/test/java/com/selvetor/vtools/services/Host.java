/*
 * Plays the system's part around the app under Robolectric. It starts the daemon server and stores
 * its port in the app's config, creates and connects services, finds the windows they add, and
 * pumps the main looper while waiting. Device ties one daemon to a temporary folder for the length
 * of a test. Tests fill that folder with write and read results back through these helpers.
 */
package com.selvetor.vtools.services;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.selvetor.Scene;
import com.selvetor.store.SpfConfig;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import common.EditorBinder;
import daemon.StubDaemon;

/** The Android host's part, for the tests and the launcher: the system's calls, the main looper, the stand-in daemon. */
public final class Host {
    /** Starts the stand-in daemon for the device folder and points the app's setting at it. */
    public static StubDaemon startDaemon(File device) throws IOException {
        StubDaemon daemon = StubDaemon.start(device);
        // commit writes synchronously, so the port is stored before the app's first request reads
        // it.
        Scene.globalConfig().edit().putInt(SpfConfig.DAEMON_PORT, daemon.port()).commit();
        return daemon;
    }

    /** A device folder served by the stand-in daemon for the length of a test. */
    public static final class Device extends TemporaryFolder {
        public StubDaemon daemon;

        @Override
        protected void before() throws Throwable {
            // The folder must exist before the daemon serves it, so super.before runs first.
            super.before();
            daemon = startDaemon(getRoot());
        }

        @Override
        protected void after() {
            // The daemon stops before the folder is deleted. A failure is rethrown unchecked
            // because after cannot throw checked exceptions.
            try {
                daemon.stop();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            super.after();
        }
    }

    public static void write(File device, String name, String text) throws IOException {
        File file = new File(device, name);
        // Parent folders are created, so names such as dumpsys/activity work. An existing file is
        // overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Creates the accessibility service and connects it, as the system does once it is enabled. */
    public static AccessibilityScene connectAccessibilityService() {
        AccessibilityScene service = Robolectric.setupService(AccessibilityScene.class);
        service.onServiceConnected();
        return service;
    }

    /** Creates EditorFileService and binds to it. */
    public static EditorBinder bindEditor() {
        // create runs onCreate before onBind, so the service's startup work happens before the
        // binder is returned.
        return (EditorBinder) Robolectric.buildService(EditorFileService.class).create().get().onBind(new Intent());
    }

    /** The window that an app's context added, or null. */
    public static View window(Context context) {
        // Only the first view recorded by the window manager's shadow is returned; any later
        // windows are ignored.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(WindowManager.class))).getViews();
        return views.isEmpty() ? null : views.get(0);
    }

    /** Runs the main looper until done, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds. On a time-out it returns quietly, and the
        // caller's assertions report the failure. The condition is checked before each sleep and
        // idle, so one that is already true idles nothing.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
