/*
 * Opens ActivityInstaller on files built in the rule's device folder and checks what it shows,
 * installs and toasts. apk() builds a real package with aapt, which must be on PATH, against
 * framework resources at a fixed path. apks() zips such packages into a split archive. Loading
 * runs off the main thread, so each test polls view texts or toasts with waitUntil, which also
 * drives the main looper.
 */
package com.selvetor.vtools.activities;

import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.widget.TextView;

import com.selvetor.vtools.R;
import com.selvetor.vtools.services.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivityInstallerTest {
    @Rule
    public Host.Device device = new Host.Device();

    /** A manifest-only apk made by aapt: package com.example.app, label "Example", version 1.2. */
    private File apk(String name) throws Exception {
        // Each call rewrites the same manifest in the device folder, so every apk built carries
        // the same package, label and version.
        File manifest = new File(device.getRoot(), "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.app\" android:versionName=\"1.2\"><application android:label=\"Example\"/></manifest>");
        File apk = new File(device.getRoot(), name);
        // -f overwrites existing output. This matters because apks() builds "split.apk" again for
        // every .apk entry.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A non-zero aapt exit fails the test here, before any installer runs.
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    private File apks(String name, String... entries) throws Exception {
        File archive = new File(device.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Entries ending in .apk get the bytes of a freshly built apk; any other entry
                // gets a single byte. For example, "readme.txt" alone makes an archive with no
                // apk.
                zip.write(entry.endsWith(".apk") ? Files.readAllBytes(apk("split.apk").toPath()) : new byte[]{1});
            }
        }
        return archive;
    }

    private static ActivityInstaller open(Intent intent) {
        return Robolectric.buildActivity(ActivityInstaller.class, intent).setup().get();
    }

    private static String text(ActivityInstaller installer, int id) {
        return ((TextView) installer.findViewById(id)).getText().toString();
    }

    @Test
    public void apkShowsItsInfoAndInstalls() throws Exception {
        File apk = apk("example.apk");
        ActivityInstaller installer = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(apk)));
        Host.waitUntil(() -> text(installer, R.id.installer_name).equals("Example"));
        // The subtitle is the version name, a middle dot and the file size as Formatter renders it
        // for the installer's context.
        assertEquals("1.2 \u00b7 " + Formatter.formatFileSize(installer, apk.length()), text(installer, R.id.installer_subtitle));

        installer.findViewById(R.id.btn_confirm).performClick();
        // installFinished is the installer's own flag for a finished install, polled directly.
        Host.waitUntil(() -> installer.installFinished);
        assertEquals("Open", text(installer, R.id.btn_confirm));
        // Success is checked on the device folder, where the installed file must appear as
        // installed/example.apk.
        assertTrue(new File(device.getRoot(), "installed/example.apk").isFile());
    }

    @Test
    public void splitArchiveShowsTheBaseAndItsSplitCount() throws Exception {
        // Both entries are apks built from the same manifest, so the label shown is "Example" and
        // the subtitle counts two splits.
        File archive = apks("example.apks", "splits/base-master.apk", "splits/base-arm64_v8a.apk");
        ActivityInstaller installer = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive)));
        Host.waitUntil(() -> text(installer, R.id.installer_name).equals("Example"));
        assertEquals("2 splits", text(installer, R.id.installer_subtitle));
    }

    @Test
    public void noDataOrAnEmptyArchiveToastsAndCloses() throws Exception {
        // An intent with no data URI must toast and close the screen.
        ActivityInstaller noData = open(new Intent(Intent.ACTION_VIEW));
        Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No file to open", ShadowToast.getTextOfLatestToast());
        assertTrue(noData.isFinishing());

        // An archive whose only entry is readme.txt holds no apk.
        ActivityInstaller empty = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(apks("empty.apks", "readme.txt"))));
        Host.waitUntil(empty::isFinishing);
        // Two toasts by now, one per installer in this test, so the latest is the empty archive's.
        Host.waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("The split archive holds no apk", ShadowToast.getTextOfLatestToast());
    }
}
