package com.dradelio.raapi.structures;

import com.dradelio.raapi.RakBoxType;

/**
 * RAK box identity from an are-you-there reply or an ID read: byte 0 device type, byte 1 sub type,
 * then the version (an ID read carries no revision byte).
 */
public class RakId extends RaStructure {

    private boolean unknownVersionRev;

    public void setUnknownVersionRev(boolean unknownVersionRev) {
        this.unknownVersionRev = unknownVersionRev;
    }

    /** The RAK product named by the device type byte, null if none. */
    public RakBoxType getProductType() {
        return data == null || data.length == 0 ? null : RakBoxType.findType(u8(0));
    }
}
