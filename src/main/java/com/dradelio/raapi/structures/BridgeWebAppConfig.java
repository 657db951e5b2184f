package com.dradelio.raapi.structures;

import com.dradelio.raapi.interfaces.TcpControlDeviceInfo;

/** The bridge's 128-byte web config: byte 0 config version, bytes 46-51 the MAC address. */
public class BridgeWebAppConfig extends RaStructure implements TcpControlDeviceInfo {

    public BridgeWebAppConfig() {
        data = new byte[128];
    }
}
