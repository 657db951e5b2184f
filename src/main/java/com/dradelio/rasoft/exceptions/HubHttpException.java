package com.dradelio.rasoft.exceptions;

/**
 * Failure of a request to the hub's web service.
 */
public class HubHttpException extends Exception {

    public HubHttpException(String message) {
        super(message);
    }

    public HubHttpException(Throwable cause) {
        super(cause);
    }
}
