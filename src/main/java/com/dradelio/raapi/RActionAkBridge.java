package com.dradelio.raapi;

import com.dradelio.action.RActionAk;

/** Acknowledge standing for a bridge found on the network, identified by its MAC address. */
public class RActionAkBridge extends RActionAk {

    private String macAddress;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
