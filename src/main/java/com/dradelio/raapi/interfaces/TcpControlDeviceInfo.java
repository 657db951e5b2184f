package com.dradelio.raapi.interfaces;

/** Information record of a TCP control device (bridge web config, hub settings). */
public interface TcpControlDeviceInfo {
}
