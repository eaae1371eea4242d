/*
 * Gives Java callers Kotlin's substringAfterLast, which returns missing when the delimiter never
 * occurs.
 */
package shared;

import kotlin.text.StringsKt;

public final class StringHelpers {
    public static String substringAfterLast(String text, char delimiter, String missing) {
        return StringsKt.substringAfterLast(text, delimiter, missing);
    }
}
