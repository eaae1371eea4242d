/*
 * Checks EditorFileService's binder protocol. A write session is beginWrite with the total size,
 * one or more write chunks, then finishWrite. Reads go through openRead and closeRead. Proxy files
 * starting with editor_proxy_ in the app's cache folder must not outlive a session, whether it
 * ends normally or with an error, and stale ones must be gone once the service is created.
 */
package com.selvetor.vtools.services;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import common.EditorBinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditorFileServiceTest {
    @Rule
    public Host.Device device = new Host.Device();
    private final File cache = RuntimeEnvironment.getApplication().getCacheDir();

    private boolean tempFilesLeft() {
        // Only names with the editor_proxy_ prefix count. list gives null when the folder cannot
        // be read, and that counts as none left.
        String[] names = cache.list((dir, name) -> name.startsWith("editor_proxy_"));
        return names != null && names.length > 0;
    }

    @Test
    public void chunkedWriteThenRead() throws Exception {
        EditorBinder binder = Host.bindEditor();
        String path = new File(device.getRoot(), "config.txt").getAbsolutePath();
        // 11 is "hello " (6 bytes) plus "world" (5 bytes), so the two chunks fill the declared
        // size exactly.
        binder.beginWrite(path, 11);
        binder.write(path, "hello ".getBytes(StandardCharsets.UTF_8));
        binder.write(path, "world".getBytes(StandardCharsets.UTF_8));
        binder.finishWrite(path);
        byte[] expected = "hello world".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(expected, Files.readAllBytes(new File(path).toPath()));
        // openRead gives a file whose bytes match the written file on disk.
        assertArrayEquals(expected, Files.readAllBytes(binder.openRead(path).toPath()));
        binder.closeRead(path);
        // closeRead must leave no proxy file behind.
        assertFalse(tempFilesLeft());

        String empty = new File(device.getRoot(), "empty.txt").getAbsolutePath();
        // A size of 0 with no write call still creates an empty target file on finishWrite.
        binder.beginWrite(empty, 0);
        binder.finishWrite(empty);
        assertEquals(0, new File(empty).length());
        assertTrue(new File(empty).isFile());
    }

    @Test
    public void sessionErrors() throws Exception {
        EditorBinder binder = Host.bindEditor();
        String path = new File(device.getRoot(), "x.txt").getAbsolutePath();

        binder.beginWrite(path, 3);
        // A chunk past the declared size fails at write: 4 bytes into a 3-byte session.
        assertThrows(IOException.class, () -> binder.write(path, new byte[4]));

        // beginWrite on the same path starts a fresh session after the failed one.
        binder.beginWrite(path, 3);
        binder.write(path, new byte[2]);
        // With 2 of 3 bytes written, finishWrite fails with the count 2 in its message. It leaves
        // no proxy file and never creates the target.
        IOException shortWrite = assertThrows(IOException.class, () -> binder.finishWrite(path));
        assertTrue(shortWrite.getMessage().contains("2"));
        assertFalse(tempFilesLeft());
        assertFalse(new File(path).exists());

        // An unreadable path fails at once, with the path in the message, and no proxy file is
        // left behind.
        IOException unreadable = assertThrows(IOException.class, () -> binder.openRead("/no/such/dir/file"));
        assertTrue(unreadable.getMessage().contains("/no/such/dir/file"));
        assertFalse(tempFilesLeft());
    }

    @Test
    public void onCreateRemovesStaleProxyFiles() throws Exception {
        // Only the first name has the proxy prefix, so only it must be deleted.
        File stale = new File(cache, "editor_proxy_read_1.tmp");
        File other = new File(cache, "other.tmp");
        assertTrue(stale.createNewFile() && other.createNewFile());
        // bindEditor runs onCreate, which is where the cleanup is expected to happen.
        Host.bindEditor();
        assertFalse(stale.exists());
        assertTrue(other.exists());
    }
}
