/*
 * Holds one host database device in memory. The constructor fixes the type, room, channel,
 * abilities and memory locations, while the NFC uid, parent and status can change later. setData
 * stores bytes per location, and getData returns them whole or cut into records of the location's
 * length.
 */
package com.dradelio.example;

import com.dradelio.raapi.Ability;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.DeviceStatus;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.NfcAdopter;
import com.dradelio.raapi.TransferLocation;
import com.dradelio.raapi.structures.RaStructure;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A host database device: its address, abilities, memory locations and the data read into them. */
public class ExampleDevice implements Device, NfcAdopter {

    private final String type;
    private final int room;
    private final int channel;
    private final Set<Ability> abilities;
    private final EEPROMloc[] locations;
    /**
     * Keyed by location; getData gives null for a location that was never set.
     */
    private final Map<TransferLocation, byte[]> data = new HashMap<>();
    private String nfcUid;
    private Device parent;
    private DeviceStatus status;

    public ExampleDevice(String type, int room, int channel, Set<Ability> abilities, EEPROMloc... locations) {
        this.type = type;
        this.room = room;
        this.channel = channel;
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so an empty set
        // becomes noneOf; the copy also keeps later changes to the caller's set out.
        this.abilities = abilities.isEmpty() ? EnumSet.noneOf(Ability.class) : EnumSet.copyOf(abilities);
        // The array is kept as passed, so getEPROMlocs returns this same array.
        this.locations = locations;
    }

    public void setNfcUid(String nfcUid) {
        this.nfcUid = nfcUid;
    }

    public void setParentDevice(Device parent) {
        this.parent = parent;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    public byte[] getData(TransferLocation location) {
        return data.get(location);
    }

    public Integer getRoom() {
        return room;
    }

    public Integer getChannel() {
        return channel;
    }

    /**
     * Case-insensitive match against the type given at construction.
     */
    public boolean isType(String typeName) {
        return type.equalsIgnoreCase(typeName);
    }

    public String getDisplayType() {
        return type;
    }

    public Boolean isCapable(Ability ability) {
        return abilities.contains(ability);
    }

    public Device getParentDevice() {
        return parent;
    }

    public EEPROMloc[] getEPROMlocs() {
        return locations;
    }

    public TransferLocation getEPROMloc(String name) {
        // Returns the first location whose description equals name, or null if there is none.
        return Arrays.stream(locations).filter(l -> l.getDescription().equals(name)).findFirst().orElse(null);
    }

    public boolean hasEPROMloc(TransferLocation location) {
        return Arrays.asList(locations).contains(location);
    }

    /** The whole location (index -1) or one record of it. */
    public RaStructure getData(TransferLocation location, int index, boolean ignoreActive) {
        byte[] bytes = data.get(location);
        if (bytes == null) {
            return null;
        }
        RaStructure record = new RaStructure();
        // Record i covers bytes i*length up to (i+1)*length; with length 4, index 2 gives bytes 8
        // to 11. An end past the stored bytes is padded with zeros, and a start past them throws.
        record.setData(index < 0 ? bytes
                : Arrays.copyOfRange(bytes, index * location.getLength(), (index + 1) * location.getLength()));
        return record;
    }

    public void setData(TransferLocation location, byte[] bytes) {
        data.put(location, bytes);
    }

    public void processDataImport(TransferLocation location) {
    }

    /**
     * Both status calls replace the status that getStatus returns.
     */
    public void updateDeviceStatus(DeviceStatus status) {
        this.status = status;
    }

    public void statusUpdated(DeviceStatus status) {
        this.status = status;
    }

    public String getNfcUid() {
        return nfcUid;
    }

    /**
     * Assigned once any non-null uid is set; setting null unassigns it.
     */
    public boolean isAssigned() {
        return nfcUid != null;
    }
}
