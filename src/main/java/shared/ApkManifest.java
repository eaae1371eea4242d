/*
 * Holds the split list built by ApkReader.readManifest, in the archive's entry order.
 */
package shared;

import java.util.List;

/** The apks that a split archive holds. */
public final class ApkManifest {
    public final List<ApkSplit> splits;

    public ApkManifest(List<ApkSplit> splits) {
        this.splits = splits;
    }
}
