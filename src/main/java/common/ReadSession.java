/*
 * Immutable holder returned by EditorFileService.openReadSession. EditorBinder.openRead passes on
 * only its file.
 */
package common;

import java.io.File;

/** A file opened for reading; a temporary one is a root copy that is deleted on close. */
public final class ReadSession {
    public final File file;
    public final boolean temporary;

    public ReadSession(File file, boolean temporary) {
        this.file = file;
        this.temporary = temporary;
    }
}
