/*
 * The Binder that bound clients of EditorFileService receive. Every method forwards to a static
 * EditorFileService method along with the held service. Sessions are keyed by path, so a client
 * passes the same path to beginWrite, each write, and finishWrite or cancelWrite, and likewise to
 * openRead and closeRead.
 */
package common;

import android.os.Binder;

import com.selvetor.vtools.services.EditorFileService;

import java.io.File;
import java.io.IOException;

/** What a bound client of EditorFileService calls. */
public final class EditorBinder extends Binder {
    public final EditorFileService service;

    public EditorBinder(EditorFileService service) {
        this.service = service;
    }

    /** Returns the file to read, a root copy when the path can't be read directly. */
    public File openRead(String path) throws IOException {
        // Only the file is handed out; whether it is temporary stays with the session.
        return EditorFileService.openReadSession(service, path).file;
    }

    public void closeRead(String path) {
        EditorFileService.closeReadSession(service, path);
    }

    public void beginWrite(String path, long totalSize) {
        EditorFileService.beginWriteSession(service, path, totalSize);
    }

    public void write(String path, byte[] data) throws IOException {
        EditorFileService.writeToSession(service, path, data);
    }

    public void finishWrite(String path) throws IOException {
        EditorFileService.finishWriteSession(service, path);
    }

    public void cancelWrite(String path) {
        EditorFileService.cancelWriteSession(service, path);
    }
}
