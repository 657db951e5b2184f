package com.dradelio.rasoft;

import com.dradelio.raapi.DeviceStatus;
import com.dradelio.raapi.DeviceStatusType;
import com.dradelio.raapi.models.NfcInfo;

/**
 * Turns the NFC info reported by a hub into a device status.
 */
public class NfcInfoToDeviceStatusAdapter {

    private NfcInfoToDeviceStatusAdapter() {
    }

    /** A tag with a UID is in the hub's field: ONLINE; no UID: OFFLINE. */
    public static DeviceStatus fromNfcInfo(NfcInfo info) {
        DeviceStatus ds = new DeviceStatus();
        if (info.getUid() == null) {
            ds.setStatus(DeviceStatusType.OFFLINE);
            ds.setStatusMessage("Not found");
        } else {
            ds.setStatus(DeviceStatusType.ONLINE);
            ds.setStatusMessage("NFC tag " + info.getUid());
        }
        return ds;
    }
}
