package com.dradelio.raapi;

import java.io.IOException;

/** A control device driven by text lines. */
public interface StringDevice {

    /** Sends one line and waits for the echo and OK; true = confirmed. */
    boolean sendString(String command) throws IOException;
}
