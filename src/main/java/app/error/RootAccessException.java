/*
 * Checked AppException subtype whose message gets the same trailing newline.
 */
package app.error;

public final class RootAccessException extends AppException {
    public RootAccessException(String message) {
        super(message);
    }
}
