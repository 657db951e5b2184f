/*
 * Checked exception for a failed memory transfer that also carries the TransferLocation involved,
 * so a handler can report which section failed.
 */
package com.dradelio.raapi;

/** A memory transfer failed; the location may be null. */
public class TransferFailException extends Exception {

    /**
     * Transient, so it is dropped on serialization and reads back as null.
     */
    private final transient TransferLocation location;

    public TransferFailException(TransferLocation location, String message) {
        super(message);
        this.location = location;
    }

    public TransferFailException(TransferLocation location, String message, Throwable cause) {
        super(message, cause);
        this.location = location;
    }

    public TransferLocation getLocation() {
        return location;
    }
}
