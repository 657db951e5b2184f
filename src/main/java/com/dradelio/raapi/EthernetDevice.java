package com.dradelio.raapi;

/** A device reached over Ethernet. */
public interface EthernetDevice {

    /** null = cannot match. */
    String getMacAddress();
}
