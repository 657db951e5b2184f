package com.dradelio.rasoft;

import java.util.List;
import java.util.Map;

/**
 * Host-supplied (Lookup) receiver of the devices a hub knows about.
 */
public interface RacomDeviceChange {

    void clearRasoftHubDevices();

    void updateRasoftHubDevices(Map<String, String> types, List<HubRasoftDevice> devices);
}
