package com.dradelio.raapi;

import com.dradelio.raapi.interfaces.TcpControlDeviceInfo;

import java.io.IOException;
import java.net.InetAddress;

/** A control device reached over IP and found by UDP discovery. */
public interface TcpControlDevice extends ControlDevice {

    String getName();

    String getDescription();

    VersionType getType() throws IOException;

    InetAddress getAddress();

    void setAddress(InetAddress address);

    String getAddressString();

    /** Format XX-XX-XX-XX-XX-XX. */
    String getMacAddress();

    void setMacAddress(String macAddress);

    /** True while the TCP link is alive. */
    Boolean getActive();

    boolean isPasswordProtected();

    void setPasswordProtected(boolean passwordProtected);

    void setDiscoveredName(String discoveredName);

    /** IP of another client using the device, null if none. */
    void setInUseBy(String inUseBy);

    TcpControlDeviceInfo getDeviceInfo();
}
