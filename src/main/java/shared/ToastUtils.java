/*
 * Helpers for user feedback and for padding views against the system bars.
 */
package shared;

import android.graphics.Insets;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Toast;

import com.selvetor.Scene;

public final class ToastUtils {
    /** Toasts from any thread. */
    public static void show(String text, int duration) {
        // Posting to the main looper lets worker threads, such as the installer's IO job, show a
        // toast. The shared Scene.context is used, not a caller's context.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(Scene.context, text, duration).show());
    }

    /** Adds the system bars' insets to the view's own padding. */
    public static void applyWindowInsets(View view) {
        // The padding is captured once, before the listener is set, so every later insets dispatch
        // adds to the original padding rather than to the previous result. For example, a base top
        // of 8 with a 24 px status bar gives 32 each time.
        int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            return insets;
        });
    }
}
