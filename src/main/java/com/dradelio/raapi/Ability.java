/*
 * Capability flags a host device is asked about through Device.isCapable, which answers true,
 * false, or null when unknown.
 */
package com.dradelio.raapi;

/** What a host device supports (Device.isCapable). */
public enum Ability {
    NFC,
    CONTROL_DEVICE_TRANSFER,
    WIRELESS,
    WIRED,
    FTDI_DEVICE,
    DIN_BUS_WIRED,
    WIRELESS_NO_RX,
    SUB_DEVICE_ONLY,
    RAK_TRANSFER,
    CAN_RD_AUXVOLTAGES_24V,
    DIMMER_DIAGNOSTICS,
    CONTACT_MAPPING,
    PARTITION_CONTROL,
    CAN_RD_STATUS
}
