package com.dradelio.nfc;

import java.io.IOException;

/** Failure talking to an NFC reader or tag. */
public class NfcException extends IOException {

    public NfcException(String message) {
        super(message);
    }

    public NfcException(Throwable cause) {
        super(cause);
    }
}
