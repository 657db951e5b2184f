package com.dradelio.raapi;

import java.io.IOException;

/** The bridge answered BUSY: the wired network is faulty. Carries no message. */
public class CanBusyException extends IOException {

    public CanBusyException() {
        super();
    }
}
