package com.dradelio.raapi;

/** A device with an NFC tag. */
public interface NfcAdopter {

    /** null = not assigned. */
    String getNfcUid();

    boolean isAssigned();
}
