package com.dradelio.raapi.structures;

/** Contents of a device's "DeviceAddress" location (supplied by the host). */
public interface DeviceAddress {

    int getExtendedHouse();

    int getHouse();

    int getRoom();

    int getChannel();

    String getUid();
}
