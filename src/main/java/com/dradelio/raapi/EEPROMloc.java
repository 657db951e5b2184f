package com.dradelio.raapi;

import com.dradelio.raapi.structures.DeviceAddress;
import com.dradelio.raapi.structures.RaStructure;

/** A memory location: count records of length bytes from address in source. */
public class EEPROMloc implements TransferLocation {

    private final int address;
    private final String description;
    private final Class<?> structure;
    private final int count;
    private final int length;
    private final EEPROMSource source;
    private final int nfcOffsetAmount;
    private final boolean nonVisibleData;

    /** Internal memory, record length = size of a new structure's data, no NFC offset, visible. */
    public EEPROMloc(int address, String description, Class<?> structure, int count) {
        this(address, description, structure, count, structureLength(structure), EEPROMSource.Internal, 0, false);
    }

    public EEPROMloc(int address, String description, Class<?> structure, int count, int length,
            EEPROMSource source, int nfcOffsetAmount, boolean nonVisibleData) {
        this.address = address;
        this.description = description;
        this.structure = structure;
        this.count = count;
        this.length = length;
        this.source = source;
        this.nfcOffsetAmount = nfcOffsetAmount;
        this.nonVisibleData = nonVisibleData;
    }

    /** Bytes a newly made RaStructure of that class holds; 0 if none. */
    private static int structureLength(Class<?> structure) {
        try {
            Object record = structure.getDeclaredConstructor().newInstance();
            if (record instanceof RaStructure && ((RaStructure) record).getData() != null) {
                return ((RaStructure) record).getData().length;
            }
        } catch (ReflectiveOperationException ex) {
            // no usable no-argument constructor
        }
        return 0;
    }

    @Override
    public int getAddress() {
        return address;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public EEPROMSource getSource() {
        return source;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getNfcOffsetAmount() {
        return nfcOffsetAmount;
    }

    /** The structure class when it is a DeviceAddress, otherwise null. */
    @Override
    public Class<? extends DeviceAddress> getDataClass() {
        if (structure != null && DeviceAddress.class.isAssignableFrom(structure)) {
            return structure.asSubclass(DeviceAddress.class);
        }
        return null;
    }

    /** The location holds data that is not shown to the user. */
    public boolean isNonVisibleData() {
        return nonVisibleData;
    }
}
