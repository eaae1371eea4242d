/*
 * Immutable display data for a package file: icon, label, package name and a subtitle line, all
 * set once in the constructor.
 */
package shared;

import android.graphics.drawable.Drawable;

/** What the installer shows of a package file. */
public final class ApkInfo {
    public final Drawable icon;
    public final String label;
    public final String packageName;
    public final String subtitle;

    public ApkInfo(Drawable icon, String label, String packageName, String subtitle) {
        this.icon = icon;
        this.label = label;
        this.packageName = packageName;
        this.subtitle = subtitle;
    }
}
