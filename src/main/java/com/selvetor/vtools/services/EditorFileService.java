/*
 * Proxies editor file access for paths the app may not be able to read or write directly, staging
 * content in temporary files under the cache directory and falling back to a root shell copy
 * through RootShellExecutor. Reads open a path-keyed session holding either the original file or a
 * temporary copy. Writes go through begin, any number of chunk writes, then finish or cancel. Both
 * session maps are shared state guarded by lock, and replacing or closing a session deletes the
 * temporary file it owns.
 */
package com.selvetor.vtools.services;

import common.ReadSession;
import common.WriteSession;
import common.EditorBinder;
import common.RootShellExecutor;
import shared.IoUtilsKt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * 编辑器文件代理服务
 * <p>
 * 无法直接读写的文件通过 Scene 守护进程执行 root Shell 命令中转。
 */
public final class EditorFileService extends Service {

    public final EditorBinder binder = new EditorBinder(this);

    /**
     * Keyed by the requested path, so reopening a path replaces the earlier session and deletes
     * its temporary copy.
     */
    public final HashMap<String, ReadSession> readSessions = new HashMap<>();
    public final HashMap<String, WriteSession> writeSessions = new HashMap<>();
    /**
     * Held only around map access, never around file I/O or shell calls.
     */
    public final Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        // 清理遗留的临时文件
        File cacheDir = getCacheDir();
        // listFiles returns null when the directory is missing or unreadable, so both null checks
        // are needed.
        File[] files = cacheDir != null ? cacheDir.listFiles() : null;
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                // Sessions live only in memory, so proxy files left by an earlier process can no
                // longer be reached and are removed.
                if (name.startsWith("editor_proxy_")) {
                    f.delete();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static String shellQuote(String path) {
        // 在单引号内转义：' → '\''
        String escaped = path.replace("'", "'\\''");
        return "'" + escaped + "'";
    }

    public static final ReadSession openReadSession(EditorFileService service, String path) throws IOException {
        File src = new File(path);
        ReadSession session;
        // A readable regular file is used in place with temporary false, so closing the session
        // never deletes the user's file.
        if (src.isFile() && src.canRead()) {
            session = new ReadSession(src, false);
        } else {
            File tmp = new File(service.getCacheDir(), "editor_proxy_read_" + System.nanoTime() + ".tmp");
            // The && chain prints the marker only if both cp and chmod succeed, and chmod makes
            // the root-owned copy readable by the app.
            String cmd = "cp " + shellQuote(path) + " " + shellQuote(tmp.getAbsolutePath()) + " && chmod 0644 " + shellQuote(tmp.getAbsolutePath()) + " && echo __OK__";
            String r = RootShellExecutor.execute("exec-shell", cmd, 20000L);
            if (!r.contains("__OK__")) {
                tmp.delete();
                throw new IOException("Scene 守护进程不可用或无 root 权限，无法读取 " + path);
            }
            session = new ReadSession(tmp, true);
        }
        synchronized (service.lock) {
            ReadSession old = service.readSessions.remove(path);
            // Only temporary sessions own their file, so only those are deleted.
            if (old != null && old.temporary) {
                old.file.delete();
            }
            service.readSessions.put(path, session);
        }
        return session;
    }

    public static final void closeReadSession(EditorFileService service, String path) {
        synchronized (service.lock) {
            ReadSession session = service.readSessions.remove(path);
            if (session != null && session.temporary) {
                session.file.delete();
            }
        }
    }

    public static final void beginWriteSession(EditorFileService service, String path, long totalSize) {
        // The temporary file is not created here; the first appended chunk or finishWriteSession
        // creates it.
        File tmp = new File(service.getCacheDir(), "editor_proxy_write_" + System.nanoTime() + ".tmp");
        synchronized (service.lock) {
            WriteSession old = service.writeSessions.remove(path);
            if (old != null && old.file != null) {
                old.file.delete();
            }
            service.writeSessions.put(path, new WriteSession(tmp, totalSize));
        }
    }

    public static final void writeToSession(EditorFileService service, String path, byte[] data) throws IOException {
        WriteSession session;
        synchronized (service.lock) {
            session = service.writeSessions.get(path);
        }
        if (session == null) {
            throw new IOException("写入会话不存在或已关闭：" + path);
        }
        // With limit 10 and written 8, a 3-byte chunk gives 11 > 10 and is rejected before
        // anything is written.
        if (session.written + data.length > session.limit) {
            throw new IOException("写入数据超出声明的总大小（" + session.limit + " 字节）");
        }
        // Append mode makes successive chunks accumulate in call order.
        try (FileOutputStream fos = new FileOutputStream(session.file, true)) {
            fos.write(data);
        }
        session.written += data.length;
    }

    public static final void finishWriteSession(EditorFileService service, String path) throws IOException {
        WriteSession session;
        synchronized (service.lock) {
            session = service.writeSessions.remove(path);
        }
        if (session == null) {
            throw new IOException("写入会话不存在或已关闭：" + path);
        }
        try {
            // The total must match exactly, so 8 of 10 declared bytes throws, and the finally
            // block discards the staged data.
            if (session.written != session.limit) {
                throw new IOException("写入不完整：已收到 " + session.written + " 字节，声明 " + session.limit + " 字节");
            }
            // 空文件没有写入任何数据块，临时文件需在此创建
            session.file.createNewFile();
            try (FileInputStream fis = new FileInputStream(session.file);
                 FileOutputStream fos = new FileOutputStream(new File(path))) {
                IoUtilsKt.copyTo(fis, fos);
            } catch (Exception e) {
                // 直接写入失败时改由守护进程以 root 权限复制
                String cmd = "cp " + shellQuote(session.file.getAbsolutePath()) + " " + shellQuote(path) + " && echo __OK__";
                // Only reached when opening or writing the target directly threw; the marker again
                // confirms the copy succeeded.
                if (!RootShellExecutor.execute("exec-shell", cmd, 20000L).contains("__OK__")) {
                    throw new IOException("Scene 守护进程不可用或无 root 权限，写入 " + path + " 失败");
                }
            }
        } finally {
            // The session was already removed from the map, so its temporary file is deleted
            // whether the write succeeded or failed.
            session.file.delete();
        }
    }

    public static final void cancelWriteSession(EditorFileService service, String path) {
        synchronized (service.lock) {
            // Does nothing when no session exists for the path.
            WriteSession session = service.writeSessions.remove(path);
            if (session != null && session.file != null) {
                session.file.delete();
            }
        }
    }
}
