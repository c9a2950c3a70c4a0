/*
 * Unchecked exception for download failures, with an optional message.
 */
package app.download;

public class DownloadException extends RuntimeException {
    public DownloadException() {
    }

    public DownloadException(String message) {
        super(message);
    }
}
