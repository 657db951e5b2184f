package com.dradelio.raapi;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** A control device that sends instructions to room/channel addresses; true = sent. */
public interface ControlDeviceCommands {

    boolean sendCommand(int room, int channel, int command) throws IOException;

    boolean sendSubCommand(int room, int channel, int subcommand, int data1, int data2) throws IOException;

    boolean sendLevel(int room, int channel, int level) throws IOException;

    boolean sendScene(int room, int channel, int scene) throws IOException;

    /** Wireless memory write of data at address of the device room/channel. */
    boolean uploadWirelessEEProm(int room, int channel, int address, byte[] data, AtomicBoolean cancelled)
            throws IOException;
}
