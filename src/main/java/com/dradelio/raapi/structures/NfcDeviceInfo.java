package com.dradelio.raapi.structures;

import com.dradelio.raapi.CAN;
import com.dradelio.raapi.CanType;

/**
 * Device info in NFC tag memory at 0x20: byte 0 device type, 1 sub type, 2-4 bootloader version,
 * 5-7 firmware version (major, minor, revision).
 */
public class NfcDeviceInfo extends RaStructure {

    public int getDeviceType() {
        return u8(0);
    }

    public int getDeviceSubType() {
        return u8(1);
    }

    public int getBlVersionMaj() {
        return u8(2);
    }

    public int getBlVersionMin() {
        return u8(3);
    }

    public int getBlVersionRev() {
        return u8(4);
    }

    public int getVersionMaj() {
        return u8(5);
    }

    public int getVersionMin() {
        return u8(6);
    }

    public int getVersionRev() {
        return u8(7);
    }

    /** Firmware version {major, minor, revision}. */
    public byte[] getVersion() {
        return new byte[]{(byte) getVersionMaj(), (byte) getVersionMin(), (byte) getVersionRev()};
    }

    public CanType getTranslatedType() {
        return CAN.translateType(getDeviceType(), getDeviceSubType());
    }

    public String getTranslatedTypeString() {
        return CAN.translateTypeString(getDeviceType(), getDeviceSubType());
    }
}
