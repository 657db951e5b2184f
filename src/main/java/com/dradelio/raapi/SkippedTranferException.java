package com.dradelio.raapi;

/** A section was deliberately not transferred; not an error. */
public class SkippedTranferException extends Exception {

    public SkippedTranferException(String message) {
        super(message);
    }
}
