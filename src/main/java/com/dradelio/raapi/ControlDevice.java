package com.dradelio.raapi;

import java.io.IOException;

/** A link to the lighting network: USB, TCP bridge, hub, handheld, NFC reader. */
public interface ControlDevice {

    /** True if connected; true at once when already connected. */
    boolean connect();

    /** Always leaves the device disconnected; the result is the transport's answer. */
    boolean disconnect();

    boolean isConnected();

    boolean isAvailable();

    void setAvailable(boolean available);

    boolean isCapable(ControlDeviceAbility ability);

    String getDeviceName();

    void setDeviceName(String deviceName);

    void setDeviceType(String deviceType);

    /** Version bytes {major, minor, revision}. */
    byte[] getCommsVersion() throws IOException;
}
