/*
 * Checked exception that wraps another exception as its cause.
 */
package utils.vnc.exceptions;

public class FailedSecurityException extends Exception {
    public FailedSecurityException(Exception ex) {
        super(ex);
    }
}
