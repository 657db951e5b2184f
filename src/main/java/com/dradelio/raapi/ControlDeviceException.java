package com.dradelio.raapi;

/** A control device could not carry out a request. */
public class ControlDeviceException extends Exception {

    public ControlDeviceException(String message) {
        super(message);
    }

    public ControlDeviceException(String message, Throwable cause) {
        super(message, cause);
    }

    /** As Exception(Throwable): the message is cause.toString(). */
    public ControlDeviceException(Throwable cause) {
        super(cause);
    }
}
