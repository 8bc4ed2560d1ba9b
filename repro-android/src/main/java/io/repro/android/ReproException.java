package io.repro.android;

/**
 * Checked exception type for this package; every constructor passes straight to Exception.
 */
public class ReproException extends Exception {

    public ReproException(String message) {
        super(message);
    }

    public ReproException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReproException(Throwable cause) {
        super(cause);
    }
}
