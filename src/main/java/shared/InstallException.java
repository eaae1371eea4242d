/*
 * Checked exception for installer failures that carries only a message.
 */
package shared;

/** An installer failure whose message is shown to the user. */
public final class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
