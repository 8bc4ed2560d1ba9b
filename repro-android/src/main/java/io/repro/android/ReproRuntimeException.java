/*
 * Unchecked exception type for the library, offering the four standard RuntimeException
 * constructors and passing each straight through to the superclass.
 */
package io.repro.android;

/**
 * The wrapper of RuntimeException
 */
public class ReproRuntimeException extends RuntimeException {
    public ReproRuntimeException() {
        super();
    }

    public ReproRuntimeException(String message) {
        super(message);
    }

    public ReproRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReproRuntimeException(Throwable cause) {
        super(cause);
    }
}
