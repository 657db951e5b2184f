package com.dradelio.raapi.models;

/** Event published when an NFC tag enters the field. */
public class NfcFoundDevice {

    private NfcInfo nfcInfo;

    public NfcInfo getNfcInfo() {
        return nfcInfo;
    }

    public void setNfcInfo(NfcInfo nfcInfo) {
        this.nfcInfo = nfcInfo;
    }
}
