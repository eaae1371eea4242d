/*
 * Lists the .apk entries of a zip archive as splits, wherever they sit in it; nothing is extracted
 * here.
 */
package shared;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads the table of contents of a split archive (.apks). */
public final class ApkReader {
    public ApkReader(Context context, int flags) {
    }

    /** Every .apk entry is a split; throws when the archive can't be read. */
    public ApkManifest readManifest(String path) throws IOException {
        List<ApkSplit> splits = new ArrayList<>();
        // try-with-resources closes the zip even when reading fails.
        try (ZipFile zip = new ZipFile(path)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (entry.isDirectory() || !name.endsWith(".apk")) continue;
                String base = new File(name).getName();
                // Strips ".apk" and keeps the text after the last '-'. "app-hdpi.apk" gives
                // "hdpi", while "base.apk" has no '-' and stays "base".
                base = base.substring(0, base.length() - 4);
                splits.add(new ApkSplit(base.substring(base.lastIndexOf('-') + 1), name));
            }
        }
        return new ApkManifest(splits);
    }
}
