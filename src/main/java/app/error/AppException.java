/*
 * Checked base exception whose constructor appends a newline to any message that does not already
 * end with one.
 */
package app.error;

public class AppException extends Exception {
    public AppException(String message) {
        super(message.endsWith("\n") ? message : message + "\n");
    }
}
