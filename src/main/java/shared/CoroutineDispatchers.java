/*
 * Exposes the kotlinx.coroutines IO dispatcher as a plain static field for Java callers.
 */
package shared;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

public final class CoroutineDispatchers {
    public static final CoroutineDispatcher IO = Dispatchers.getIO();
}
