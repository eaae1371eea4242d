/*
 * Runs one app job, named on the command line, inside Robolectric and prints what it produced, so
 * the app's code can be tried without a device. main packs the arguments into a system property
 * and runs this class through JUnit, because the test runner, not main, sets up the Android
 * environment. The single test reads the arguments back, starts the daemon server on the device
 * folder and dispatches on the job name. Results go to stdout and failure traces to stderr. The
 * exit code is 0 only when the test passed.
 */
package com.selvetor;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.selvetor.library.shell.AppProcessActivity;
import com.selvetor.store.PerfWatchStore;
import com.selvetor.vtools.R;
import com.selvetor.vtools.activities.ActivityInstaller;
import com.selvetor.vtools.services.AccessibilityScene;
import com.selvetor.vtools.services.Host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import common.EditorBinder;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * Starts the app's jobs on the Robolectric host, with the stand-in daemon serving a device folder
 * (see README): DEVICE_DIR install FILE | fps SECONDS | editor PATH TEXT | focus
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        // NUL separates the arguments because it cannot occur inside a command-line argument, so
        // arguments containing spaces survive the round trip.
        System.setProperty("launcher.args", String.join("\0", args));
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Prints one line of the form name | subtitle | [cancel] [confirm]. The latest toast and
     * "closed" are appended only when they apply, so a screen that is still open and has shown no
     * toast prints just the four texts.
     */
    private static void printInstaller(ActivityInstaller installer) {
        View root = installer.getWindow().getDecorView();
        System.out.println(text(root, R.id.installer_name) + " | " + text(root, R.id.installer_subtitle)
                + " | [" + text(root, R.id.btn_cancel) + "] [" + text(root, R.id.btn_confirm) + "]"
                + (ShadowToast.getTextOfLatestToast() != null ? " | toast: " + ShadowToast.getTextOfLatestToast() : "")
                + (installer.isFinishing() ? " | closed" : ""));
    }

    @Test
    public void start() throws Exception {
        // String.split drops trailing empty strings, so an empty last argument does not appear in
        // args.
        String[] args = System.getProperty("launcher.args").split("\0");
        // args[0] is the device folder. The daemon's port is stored in the app's settings before
        // any job runs.
        Host.startDaemon(new File(args[0]));
        switch (args[1]) {
            case "install": {
                Uri uri = Uri.fromFile(new File(args[2]).getAbsoluteFile());
                // setup drives the activity to resumed and visible, as when the system opens the
                // file.
                ActivityInstaller installer = Robolectric.buildActivity(ActivityInstaller.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
                // Stops when the screen is closing after a failure, or when loading has ended with
                // a package name recorded. On a time-out, control falls through to the print.
                Host.waitUntil(() -> installer.isFinishing() || !installer.parsing && installer.packageName != null);
                printInstaller(installer);
                // A failed load has already toasted and closed the screen, so there is nothing to
                // confirm.
                if (installer.isFinishing()) return;
                installer.findViewById(R.id.btn_confirm).performClick();
                // The second print comes once the confirm button reports enabled, or after
                // waitUntil's ten-second limit.
                Host.waitUntil(() -> installer.findViewById(R.id.btn_confirm).isEnabled());
                printInstaller(installer);
                break;
            }
            case "fps": {
                AccessibilityScene service = Host.connectAccessibilityService();
                View overlay = Host.window(service);
                Host.waitUntil(() -> text(overlay, R.id.fw_fps).length() > 0);
                // The overlay is clicked once it shows a reading and again after SECONDS. The rows
                // written in between are dumped below.
                overlay.performClick();
                // For example, SECONDS = 5 ends 5000 ms from now. waitUntil gives up after 200
                // rounds of 50 ms, so a value above about 10 is cut short at roughly ten seconds.
                long end = System.currentTimeMillis() + Long.parseLong(args[2]) * 1000;
                Host.waitUntil(() -> System.currentTimeMillis() >= end);
                overlay.performClick();
                System.out.println("overlay: " + text(overlay, R.id.fw_fps));
                // try-with-resources closes the store only after all three tables have been
                // printed in full.
                try (PerfWatchStore store = new PerfWatchStore(service)) {
                    for (String table : new String[]{"session", "history", "frame_stats"}) {
                        try (Cursor rows = store.getReadableDatabase().rawQuery("select * from " + table, null)) {
                            System.out.println(table + ":");
                            DatabaseUtils.dumpCursor(rows, System.out);
                        }
                    }
                }
                // Called directly, because nothing else ends the service in this run.
                service.onDestroy();
                break;
            }
            case "editor": {
                EditorBinder editor = Host.bindEditor();
                // beginWrite takes the byte count, not the character count, so the text is encoded
                // first. For example, "é" is one char but two UTF-8 bytes.
                byte[] data = args[3].getBytes(StandardCharsets.UTF_8);
                editor.beginWrite(args[2], data.length);
                editor.write(args[2], data);
                editor.finishWrite(args[2]);
                // openRead gives a local file holding the content. closeRead comes after the print
                // so the file is still there while it is read.
                System.out.println(new String(Files.readAllBytes(editor.openRead(args[2]).toPath()), StandardCharsets.UTF_8));
                editor.closeRead(args[2]);
                break;
            }
            case "focus":
                // getFocusedActivity is a suspend function, so runBlocking supplies its
                // continuation and blocks this thread until the result is ready.
                String focused = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> new AppProcessActivity().getFocusedActivity(c));
                System.out.println(focused);
                break;
            default:
                // An unknown job name fails the test, which makes main exit with 1.
                throw new IllegalArgumentException("unknown job " + args[1]);
        }
    }
}
