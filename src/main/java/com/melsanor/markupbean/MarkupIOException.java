package com.melsanor.markupbean;

import java.io.IOException;

/**
 * An error in reading or writing a markup file. A fatal error leaves the stream at an unknown
 * position, so reading stops; after a non-fatal one the reader skips the current entity and goes
 * on.
 */
public class MarkupIOException extends IOException {
    private final boolean fatal;

    /**
     * Creates a fatal markup error.
     *
     * @param message the error text
     */
    public MarkupIOException(String message) {
        // A one-argument error is always fatal; pass false explicitly to let the reader skip the
        // entity and go on.
        this(message, true);
    }

    public MarkupIOException(String message, boolean fatal) {
        super(message);
        this.fatal = fatal;
    }

    public boolean isFatal() {
        return fatal;
    }
}
