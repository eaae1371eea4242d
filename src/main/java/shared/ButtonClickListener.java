/*
 * Handles the installer's two buttons, with the install button acting on state read from
 * ActivityInstaller. After a finished install it launches the app if allowed and closes. While
 * parsing, or without a cache file, it does nothing. Otherwise it disables itself, installs on a
 * worker thread through the root daemon, and reports the result back on the UI thread.
 */
package shared;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.selvetor.vtools.R;
import com.selvetor.vtools.activities.ActivityInstaller;
import com.selvetor.vtools.services.EditorFileService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipFile;

import common.RootShellExecutor;

/** The installer's buttons: 0 cancels, 1 installs and, once installed, opens the app. */
public final class ButtonClickListener implements View.OnClickListener {
    public final ActivityInstaller installer;
    public final int which;

    public ButtonClickListener(ActivityInstaller installer, int which) {
        this.installer = installer;
        this.which = which;
    }

    @Override
    public void onClick(View view) {
        if (which == 0) {
            installer.finish();
        } else if (installer.installFinished) {
            if (installer.canLaunch) {
                Intent launch = installer.getPackageManager().getLaunchIntentForPackage(installer.packageName);
                if (launch != null) installer.startActivity(launch);
            }
            installer.finish();
        } else if (!installer.parsing && installer.cacheFile != null) {
            Button confirm = (Button) view;
            // The button stays disabled until the result arrives, so a second tap can't start
            // another install.
            confirm.setEnabled(false);
            confirm.setText(R.string.installer_installing);
            File apk = installer.cacheFile;
            new Thread(() -> {
                String result;
                try {
                    // The daemon may run the install for up to 5 minutes. An unreachable daemon
                    // yields "", which is shown as the generic failure text.
                    result = RootShellExecutor.execute("exec-shell", installCommand(apk), 300000L).trim();
                } catch (Exception e) {
                    // The exception's message becomes the text shown to the user.
                    result = String.valueOf(e.getMessage());
                }
                String answer = result;
                installer.runOnUiThread(() -> {
                    // The install counts as successful when "Success" appears anywhere in the
                    // output.
                    if (answer.contains("Success")) {
                        ActivityInstaller.refreshOpenButton(installer);
                    } else {
                        ToastUtils.show(answer.isEmpty() ? installer.getString(R.string.installer_failed) : answer, 1);
                        confirm.setText(R.string.installer_install);
                    }
                    confirm.setEnabled(true);
                });
            }).start();
        }
    }

    /** pm install for an apk; for a split archive, its splits extracted beside it, with install-multiple. */
    private String installCommand(File apk) throws Exception {
        if (!apk.getName().endsWith(".apks")) {
            return "pm install -r " + EditorFileService.shellQuote(apk.getAbsolutePath());
        }
        // Split archives are unpacked into a fixed cache folder whose files are deleted first, so
        // files from an earlier install don't linger.
        File dir = new File(installer.getCacheDir(), "installer_splits");
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        dir.mkdirs();
        StringBuilder command = new StringBuilder("pm install-multiple -r");
        ApkManifest toc = new ApkReader(installer, 5).readManifest(apk.getAbsolutePath());
        try (ZipFile zip = new ZipFile(apk)) {
            for (ApkSplit split : toc.splits) {
                // Slashes become '_' so that entries from different folders land as distinct flat
                // files; "splits/base.apk" becomes "splits_base.apk".
                File out = new File(dir, split.path.replace('/', '_'));
                try (InputStream in = zip.getInputStream(zip.getEntry(split.path)); FileOutputStream os = new FileOutputStream(out)) {
                    IoUtilsKt.copyTo(in, os);
                }
                // Each extracted file's quoted path is appended in the archive's entry order.
                command.append(' ').append(EditorFileService.shellQuote(out.getAbsolutePath()));
            }
        }
        return command.toString();
    }
}
