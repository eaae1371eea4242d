/*
 * Static wrappers that let Java code call Kotlin stdlib and kotlinx.coroutines top-level
 * functions. Most of them hand their arguments straight through. queryColumn reads one value
 * through the content resolver and closes the cursor itself. launch$default turns a
 * default-argument bitmask into the context that is actually passed.
 */
package shared;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/** I/O and coroutine helpers for Java callers, handed on to Kotlin's stdlib and kotlinx.coroutines. */
public final class IoUtilsKt {
    private IoUtilsKt() {
    }

    /**
     * Equal when both are null; otherwise the result is first.equals(second).
     */
    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static long copyTo(InputStream in, OutputStream out) {
        // Copies through an 8192-byte buffer until the input ends and returns the number of bytes
        // copied. Neither stream is closed.
        return ByteStreamsKt.copyTo(in, out, 8192);
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        // Closes the resource. When cause is non-null, a failure while closing is added to cause
        // as suppressed rather than thrown.
        CloseableKt.closeFinally(closeable, cause);
    }

    /** One column of the first row of a content URI, or null. */
    public static String queryColumn(Context context, Uri uri, String column) {
        // try-with-resources skips close for a null resource, so a query that returns no cursor
        // needs no special case here.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            // Only the first row is read, and index 0 is the single column requested. An empty
            // result or a null cursor gives null.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static kotlinx.coroutines.CoroutineScope CoroutineScope(CoroutineContext context) {
        return CoroutineScopeKt.CoroutineScope(context);
    }

    /** launch with the context left out when bit 1 of defaults is set. */
    public static Job launch$default(kotlinx.coroutines.CoroutineScope scope, CoroutineContext context,
                                     Function2<? super kotlinx.coroutines.CoroutineScope, ? super Continuation<? super kotlin.Unit>, ?> block, int defaults) {
        // Follows Kotlin's default-argument mask. For example, defaults = 1 uses
        // EmptyCoroutineContext, while defaults = 0 uses context as given. The start mode is
        // always DEFAULT, so the block is scheduled right away.
        CoroutineContext used = (defaults & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context;
        return BuildersKt.launch(scope, used, CoroutineStart.DEFAULT, block);
    }
}
