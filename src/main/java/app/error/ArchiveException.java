/*
 * Checked AppException subtype whose message gets the same trailing newline.
 */
package app.error;

public final class ArchiveException extends AppException {
    public ArchiveException(String message) {
        super(message);
    }
}
