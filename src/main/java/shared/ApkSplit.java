/*
 * Immutable pair that ApkReader builds per entry. ButtonClickListener uses path to find the entry
 * to extract.
 */
package shared;

/** One apk of a split archive: path is its entry name, splitName its name after the last '-'. */
public final class ApkSplit {
    public final String splitName;
    public final String path;

    public ApkSplit(String splitName, String path) {
        this.splitName = splitName;
        this.path = path;
    }
}
