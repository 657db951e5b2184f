package com.dradelio.raapi;

import com.dradelio.raapi.structures.RaStructure;

/** Host database device. */
public interface Device extends RoomChannel {

    boolean isType(String typeName);

    String getDisplayType();

    /** null = unknown. */
    Boolean isCapable(Ability ability);

    Device getParentDevice();

    EEPROMloc[] getEPROMlocs();

    /** Location by name; null if absent. */
    TransferLocation getEPROMloc(String name);

    boolean hasEPROMloc(TransferLocation location);

    /** index -1 = whole location, otherwise record index. */
    RaStructure getData(TransferLocation location, int index, boolean ignoreActive);

    void setData(TransferLocation location, byte[] data);

    /** Parses the bytes just stored for the location. */
    void processDataImport(TransferLocation location);

    void updateDeviceStatus(DeviceStatus status);

    void statusUpdated(DeviceStatus status);
}
