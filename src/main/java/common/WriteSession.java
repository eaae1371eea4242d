/*
 * Mutable state of one chunked write: written counts the bytes taken so far, and limit is the
 * declared total.
 */
package common;

import java.io.File;

/** A write in chunks into a temporary file, up to the declared total size. */
public final class WriteSession {
    public final File file;
    public final long limit;
    public long written;

    public WriteSession(File file, long limit) {
        this.file = file;
        this.limit = limit;
    }
}
