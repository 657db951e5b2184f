package com.dradelio.raapi;

/** A hub: a TCP control device with an HTTP/websocket API. */
public interface HubControlDevice extends TcpControlDevice {

    /** Hub discovery version; 4 and above selects the hub protocol. */
    void setHubDiscoveryVersion(Integer version);
}
