/*
 * Java form of a suspend lambda: invoke does the whole load in one synchronous pass, never
 * suspends, and returns Unit when it is done. The job's progress is shared with the installer
 * through its fields. parsing brackets all the work. cacheFile and packageName are set before the
 * results are posted to the UI. AppLauncher polls these fields to learn when loading has ended.
 * Every failure ends the same way: a toast, and then the installer screen is closed.
 */
package shared;

import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvetor.vtools.R;
import com.selvetor.vtools.activities.ActivityInstaller;

import java.io.File;
import java.util.Locale;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * The installer's loading job, run on the IO dispatcher: gets the file, reads what it holds and
 * shows it, or shows why it can't and closes the screen.
 */
public final class InstallCoroutine implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final ActivityInstaller installer;
    public final Uri uri;

    public InstallCoroutine(ActivityInstaller installer, Uri uri, Continuation<? super Unit> completion) {
        this.installer = installer;
        this.uri = uri;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // Set before any work and cleared in finally, so parsing is false again whether loading
        // succeeded or failed.
        installer.parsing = true;
        try {
            String displayName = ActivityInstaller.getDisplayName(installer, uri);
            // The test uses the display name, not the URI path, and ignores case. For example,
            // "App.APKS" counts as a split archive, while "app.apk" does not.
            boolean isSplits = displayName.toLowerCase(Locale.ROOT).endsWith(".apks");
            File file = ActivityInstaller.resolveApkFile(installer, uri, isSplits);
            // Recorded before parsing, so cacheFile is set even when reading the file throws.
            installer.cacheFile = file;
            ApkInfo info = isSplits
                    ? ActivityInstaller.loadSplitInfo(installer, file, displayName)
                    : installer.readPackageInfo(file);
            // A null from either reader becomes the same user-facing failure as a thrown one.
            if (info == null) {
                throw new InstallException(installer.getString(R.string.installer_parse_failed));
            }
            installer.packageName = info.packageName;
            // Views may only be touched on the main thread, so the parsed label, subtitle and icon
            // are posted there. The confirm button is raised to full opacity at the same time.
            installer.runOnUiThread(() -> {
                ((TextView) installer.findViewById(R.id.installer_name)).setText(info.label);
                ((TextView) installer.findViewById(R.id.installer_subtitle)).setText(info.subtitle);
                ((ImageView) installer.findViewById(R.id.installer_icon)).setImageDrawable(info.icon);
                ((Button) installer.findViewById(R.id.btn_confirm)).setAlpha(1.0F);
            });
        } catch (Exception e) {
            // An InstallException already carries text meant for the user. Any other exception,
            // including runtime ones from the helpers, shows the generic parse-failed text
            // instead.
            String message = e instanceof InstallException ? e.getMessage() : installer.getString(R.string.installer_parse_failed);
            ToastUtils.show(message, 0);
            // finish is posted to the main thread, like the view updates.
            installer.runOnUiThread(installer::finish);
        } finally {
            installer.parsing = false;
        }
        return Unit.INSTANCE;
    }
}
