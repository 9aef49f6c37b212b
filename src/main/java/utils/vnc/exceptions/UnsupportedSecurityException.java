/*
 * Checked exception that carries a plain text message.
 */
package utils.vnc.exceptions;

public class UnsupportedSecurityException extends Exception {
    public UnsupportedSecurityException(String string) {
        super(string);
    }
}
