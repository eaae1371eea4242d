/*
 * Takes an APK or split-bundle URI from the launch intent and shows its icon, label and package
 * before installing. onCreate wires the cancel and confirm buttons, then starts InstallCoroutine
 * on the IO dispatcher. The static helpers take the activity as an argument. They resolve the URI
 * to a readable file, copying content URIs into app storage, and pick a display name for it. They
 * then read package metadata, either from a plain APK or from the base split extracted from an
 * .apks archive. The boolean fields hold the state of the flow, and apkCopied tells onDestroy
 * whether a copy exists that may be deleted.
 */
package com.selvetor.vtools.activities;

import shared.ApkInfo;
import shared.ApkManifest;
import shared.ApkReader;
import shared.ApkSplit;
import shared.ButtonClickListener;
import shared.CoroutineDispatchers;
import shared.InstallCoroutine;
import shared.InstallException;
import shared.IoUtilsKt;
import shared.ListHelpers;
import shared.StringHelpers;
import shared.ToastUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvetor.vtools.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ActivityInstaller extends Activity {
    public static final int STABILITY = 0;
    public File cacheFile;
    /**
     * Set by resolveApkFile: false when a readable file URI is used in place, true once content
     * has been copied into app storage.
     */
    public boolean apkCopied;
    public boolean launchChecked;
    public boolean appInstalled;
    public boolean parsing;
    public boolean installFinished;
    /**
     * Set by refreshOpenButton to whether PackageManager offers a launch intent for packageName.
     */
    public boolean canLaunch;
    public String packageName;

    public ActivityInstaller() {
    }

    /**
     * Turns the confirm button into an open button after installation. If no package name is
     * known, or the activity is already finishing, it shows a toast and closes the activity
     * instead.
     */
    public static final void refreshOpenButton(ActivityInstaller installer) {
        String pkg = installer.packageName;
        if (pkg == null || pkg.length() == 0 || installer.isFinishing()) {
            ToastUtils.show(installer.getString(R.string.file_open_ok), 0);
            installer.finish();
        } else {
            installer.installFinished = true;
            boolean hasLaunch = false;
            try {
                // getLaunchIntentForPackage returns null for a package with no launcher activity.
                // Any exception here is treated the same way, as not launchable.
                Intent i = installer.getPackageManager().getLaunchIntentForPackage(pkg);
                hasLaunch = (i != null);
            } catch (Exception exception1) {
            }
            installer.canLaunch = hasLaunch;
            Button confirm = installer.findViewById(R.id.btn_confirm);
            // The button keeps the half-transparent look it got in onCreate when there is nothing
            // to launch.
            confirm.setAlpha(installer.canLaunch ? 1.0F : 0.5F);
            confirm.setText(installer.getString(R.string.installer_open));
        }
    }

    /**
     * Reads the split table of an .apks archive and extracts the base split to a temporary cache
     * file. It reads that file's icon, label and package, then deletes it. A table that can't be
     * read, or one with no splits, throws InstallException with a localized message; later
     * failures only lose the metadata.
     */
    public static final ApkInfo loadSplitInfo(ActivityInstaller installer, File apksFile, String displayName) throws InstallException {
        ApkManifest toc;
        try {
            toc = new ApkReader(installer, 5).readManifest(apksFile.getAbsolutePath());
        } catch (Exception e) {
            throw new InstallException(installer.getString(R.string.file_open_apks_read_failed));
        }
        if (toc.splits.isEmpty()) {
            throw new InstallException(installer.getString(R.string.file_open_apks_empty));
        }
        Iterator<ApkSplit> it = toc.splits.iterator();
        ApkSplit master = null;
        while (true) {
            if (!it.hasNext()) {
                master = null;
                break;
            }
            ApkSplit candidate = it.next();
            // The base is the split named master. If none exists, the last listed split is used,
            // e.g. splits [config.arm64, app] with no master give app's path.
            if (IoUtilsKt.areEqual(candidate.splitName, "master")) {
                master = candidate;
                break;
            }
        }
        String basePath = master != null ? master.path : null;
        if (basePath == null) {
            ApkSplit last = ListHelpers.lastOrNull(toc.splits);
            basePath = last != null ? last.path : null;
        }
        Drawable icon = null;
        String label = null;
        String pkg = null;
        if (basePath != null) {
            File tmpBase = new File(installer.getCacheDir(), "installer_base.apk");
            try {
                ZipFile zip = new ZipFile(apksFile);
                Throwable zipCause = null;
                try {
                    // Looks for an entry whose name equals the split path exactly. With no match
                    // nothing is copied and metadata reading is skipped.
                    Iterator<? extends ZipEntry> entryIterator = Collections.list(zip.entries()).iterator();
                    ZipEntry baseEntry = null;
                    while (true) {
                        if (!entryIterator.hasNext()) {
                            baseEntry = null;
                            break;
                        }
                        ZipEntry entryCandidate = entryIterator.next();
                        if (IoUtilsKt.areEqual(entryCandidate.getName(), basePath)) {
                            baseEntry = entryCandidate;
                            break;
                        }
                    }
                    if (baseEntry != null) {
                        InputStream in = zip.getInputStream(baseEntry);
                        Throwable inCause = null;
                        try {
                            FileOutputStream out = new FileOutputStream(tmpBase);
                            Throwable outCause = null;
                            // Each stream is closed in a finally block however the copy ends, and
                            // the caught throwable is handed to closeFinally along with it.
                            try {
                                IoUtilsKt.copyTo(in, out);
                            } catch (Throwable t) {
                                outCause = t;
                                throw t;
                            } finally {
                                IoUtilsKt.closeFinally(out, outCause);
                            }
                        } catch (Throwable t) {
                            inCause = t;
                            throw t;
                        } finally {
                            IoUtilsKt.closeFinally(in, inCause);
                        }
                    }
                } catch (Throwable t) {
                    zipCause = t;
                    throw t;
                } finally {
                    IoUtilsKt.closeFinally(zip, zipCause);
                }
                if (tmpBase.exists()) {
                    ApkInfo baseInfo = installer.readPackageInfo(tmpBase);
                    if (baseInfo != null) {
                        icon = baseInfo.icon;
                        label = baseInfo.label;
                        pkg = baseInfo.packageName;
                    }
                }
            } catch (Exception e2) {
            } finally {
                try {
                    tmpBase.delete();
                } catch (Exception exception1) {
                }
            }
        }
        // The label falls back to the caller's display name, e.g. app.apks. The subtitle counts
        // the splits in the table, not just the one that was parsed.
        if (label == null) {
            label = displayName;
        }
        String subtitle = installer.getString(R.string.installer_splits_count, toc.splits.size());
        return new ApkInfo(icon, label, pkg, subtitle);
    }

    public static final String getDisplayName(ActivityInstaller installer, Uri uri) {
        if (IoUtilsKt.areEqual(uri.getScheme(), "file")) {
            String path = uri.getPath();
            if (path == null) {
                path = "";
            }
            return new File(path).getName();
        }
        String displayName = null;
        String afterSlash = null;
        try {
            displayName = IoUtilsKt.queryColumn(installer, uri, "_display_name");
        } catch (Exception e) {
        }
        if (displayName != null) {
            return displayName;
        }
        String lastSeg = uri.getLastPathSegment();
        if (lastSeg != null) {
            afterSlash = StringHelpers.substringAfterLast(lastSeg, '/', lastSeg);
        }
        if (afterSlash == null) {
            afterSlash = "unknown.apk";
        }
        return afterSlash;
    }

    /**
     * A readable file URI is returned as is. Any other URI, including an unreadable file path, is
     * copied through the ContentResolver into app storage. A null input stream throws
     * InstallException.
     */
    public static final File resolveApkFile(ActivityInstaller installer, Uri uri, boolean isSplits) throws InstallException, IOException {
        if (IoUtilsKt.areEqual(uri.getScheme(), "file")) {
            String path = uri.getPath();
            File file = path != null ? new File(path) : null;
            if (file != null && file.canRead()) {
                installer.apkCopied = false;
                return file;
            }
        }
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // cache directory is used instead.
        File base = installer.getExternalFilesDir("installer");
        if (base == null) {
            base = new File(installer.getCacheDir(), "installer");
        }
        base.mkdirs();
        // The fixed names mean each copy overwrites the previous one of the same kind. Split
        // bundles keep the .apks extension.
        String fileName = isSplits ? "scene_installer.apks" : "scene_installer.apk";
        File copy = new File(base, fileName);
        InputStream input = installer.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new InstallException(installer.getString(R.string.installer_copy_failed));
        }
        Throwable inputCause = null;
        try {
            FileOutputStream out = new FileOutputStream(copy);
            Throwable outCause = null;
            try {
                IoUtilsKt.copyTo(input, out);
            } catch (Throwable t) {
                outCause = t;
                throw t;
            } finally {
                IoUtilsKt.closeFinally(out, outCause);
            }
        } catch (Throwable t) {
            inputCause = t;
            throw t;
        } finally {
            IoUtilsKt.closeFinally(input, inputCause);
        }
        // This is reached only after a complete copy, since any copy failure throws before this
        // point.
        installer.apkCopied = true;
        return copy;
    }

    /**
     * Any Chinese system locale, e.g. zh-TW, is replaced with Simplified Chinese before the
     * activity's resources load. Other languages pass through unchanged.
     */
    @Override
    public final void attachBaseContext(Context newBase) {
        boolean isZh;
        Context context = newBase;
        android.os.LocaleList locales = newBase.getResources().getConfiguration().getLocales();
        Locale locale = locales.get(0);
        if (locale != null) {
            isZh = IoUtilsKt.areEqual(locale.getLanguage(), "zh");
        } else {
            isZh = false;
        }
        if (isZh) {
            // The configuration is copied, so the base context's own configuration is left
            // unchanged.
            Configuration config = new Configuration(newBase.getResources().getConfiguration());
            config.setLocale(Locale.SIMPLIFIED_CHINESE);
            context = newBase.createConfigurationContext(config);
        }
        super.attachBaseContext(context);
    }

    /**
     * Parses an APK that is not installed. It returns null when the archive can't be parsed or any
     * step throws.
     */
    public final ApkInfo readPackageInfo(File apkFile) {
        Drawable icon = null;
        String label = null;
        String pkg = null;
        String version = null;
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            if (packageInfo != null) {
                ApplicationInfo ai = packageInfo.applicationInfo;
                if (ai != null) {
                    // Pointing both source paths at the archive lets loadIcon and loadLabel
                    // resolve resources from the uninstalled file.
                    ai.sourceDir = apkFile.getAbsolutePath();
                    ai.publicSourceDir = apkFile.getAbsolutePath();
                    icon = ai.loadIcon(this.getPackageManager());
                    CharSequence loadedLabel = ai.loadLabel(this.getPackageManager());
                    label = (loadedLabel != null) ? loadedLabel.toString() : null;
                }
                pkg = packageInfo.packageName;
                version = packageInfo.versionName;
                String size = Formatter.formatFileSize(this, apkFile.length());
                // A missing label falls back to the file name. The subtitle is the version and the
                // size, e.g. 2.1 · 4.50 MB, or only the size when versionName is null or empty.
                return new ApkInfo(icon, label != null ? label : apkFile.getName(), pkg, (version == null || version.length() == 0) ? size : version + " \u00b7 " + size);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The confirm button starts half transparent and is restyled later by refreshOpenButton.
     * Without intent data the activity shows a toast and closes before any work begins.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_installer);
        View body = this.findViewById(R.id.installer_body);
        ToastUtils.applyWindowInsets(body);
        TextView info = this.findViewById(R.id.installer_name);
        info.setText(R.string.installer_loading);
        this.findViewById(R.id.btn_confirm).setAlpha(0.5F);
        this.findViewById(R.id.btn_cancel).setOnClickListener(new ButtonClickListener(this, 0));
        this.findViewById(R.id.btn_confirm).setOnClickListener(new ButtonClickListener(this, 1));
        Intent intent = this.getIntent();
        Uri data = (intent != null) ? intent.getData() : null;
        if (data == null) {
            ToastUtils.show(this.getString(R.string.file_open_no_action), 0);
            this.finish();
            return;
        }
        // Reading and installing run off the main thread in InstallCoroutine, which gets this
        // activity and the URI.
        IoUtilsKt.launch$default(IoUtilsKt.CoroutineScope(CoroutineDispatchers.IO), null, new InstallCoroutine(this, data, null), 3);
    }

    /**
     * Deletes the file held in cacheFile only when the APK was copied. Files opened in place
     * through file URIs are never deleted here.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.apkCopied) {
            try {
                File cache = this.cacheFile;
                if (cache != null)
                    cache.delete();
            }
            catch (Exception e) {
            }
        }
    }
}
