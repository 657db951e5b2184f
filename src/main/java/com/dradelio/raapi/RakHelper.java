/*
 * Operations on RAK boxes behind a Raklink device on the CAN bus. Most calls name the Raklink by
 * its room and channel, the box on it and often a circuit. They also pass the ControlDeviceWired
 * that carries the traffic, and throw IOException when the exchange fails.
 */
package com.dradelio.raapi;

import com.dradelio.raapi.structures.RakChannelData;
import com.dradelio.raapi.structures.RakId;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Access to RAK boxes through a Raklink device on the CAN bus. */
public interface RakHelper {

    RakId pollAyt(int raklinkRoom, int raklinkChannel, int box, ControlDeviceWired canBus) throws IOException;

    /**
     * targetDevice, targetRoom and targetUniqueId are the values for the box, separate from
     * raklinkRoom and raklinkChannel, which address the Raklink.
     */
    void setId(int box, int raklinkRoom, int raklinkChannel, int targetDevice, int targetRoom, int targetUniqueId,
            ControlDeviceWired canBus) throws IOException;

    CanIdx whoAmI(int raklinkRoom, int raklinkChannel, int box, int circuitNumber, ControlDeviceWired canBus)
            throws IOException;

    void writeEeprom(int raklinkRoom, int raklinkChannel, int box, int circuit, int address, byte[] data,
            EEPROMSource source, ControlDeviceWired canBus) throws IOException;

    byte[] readEeprom(int raklinkRoom, int raklinkChannel, int box, int circuit, int address, EEPROMSource source,
            ControlDeviceWired canBus) throws IOException;

    /**
     * Takes a single char, not a string.
     */
    void writeDisplay(int raklinkRoom, int raklinkChannel, int box, char text, int time, ControlDeviceWired canBus)
            throws IOException;

    void restartBox(int raklinkRoom, int raklinkChannel, int box, ControlDeviceWired canBus) throws IOException;

    RakChannelData readMbCircuitInfo(int raklinkRoom, int raklinkChannel, int box, int circuit, boolean cache,
            ControlDeviceWired canBus) throws IOException;

    /** Reads circuit memory of a RAK box through the Raklink at (raklinkRoom, raklinkChannel). */
    byte[] readChannel(int raklinkRoom, int raklinkChannel, int box, int circuit, int flags, long address,
            int length, ReadChannelSource source, ControlDeviceWired bus) throws IOException;

    /**
     * Unlike the other methods, this one names the Raklink as a Device rather than a room and
     * channel. cancelled is an AtomicBoolean, so another thread can set it while the upgrade runs.
     * Results come back as ReturnCode values: the positive codes match device status bytes, and
     * the -1 codes mark failures this software detects.
     */
    ReturnCode[] upgradeRakDevice(Device rakLink, int box, File fileLocation, boolean skipBoxVerification,
            ControlDeviceWired canBus, AtomicBoolean cancelled) throws FileNotFoundException, TransferFailException;
}
