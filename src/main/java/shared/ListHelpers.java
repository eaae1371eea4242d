/*
 * Gives Java callers Kotlin's lastOrNull: the final element, or null when the list is empty.
 */
package shared;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListHelpers {
    public static <T> T lastOrNull(List<? extends T> list) {
        return CollectionsKt.lastOrNull(list);
    }
}
