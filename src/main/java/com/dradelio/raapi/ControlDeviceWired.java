package com.dradelio.raapi;

import com.dradelio.action.CanAcknowledgeRoomChannel;
import com.dradelio.action.RAction;
import com.dradelio.action.RActionAk;
import com.dradelio.action.RActionReplyData;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** A control device on the wired CAN bus. */
public interface ControlDeviceWired extends ControlDeviceCommands {

    /** All are-you-there replies of room/channel; empty when none. */
    List<RActionAk> areYouThere(int room, int channel) throws ControlDeviceException;

    /** Raw CAN frame to room/channel; data[0] is the instruction. */
    boolean sendMessage(int room, int channel, byte[] data) throws IOException;

    /** Frame = instruction byte followed by data. */
    boolean sendCommand(int room, int channel, int instruction, byte[] data) throws IOException;

    boolean sendRAction(int room, int channel, RAction action) throws IOException;

    /** Sends the action and returns the reply; null if none. */
    RActionReplyData sendAndReceive(int room, int channel, RAction action, AtomicBoolean cancelled)
            throws IOException;

    /** Reads device memory; null on no reply. */
    byte[] readEEProm(int room, int channel, int address, EEPROMSource source, int length, AtomicBoolean cancelled)
            throws TransferFailException;

    void putEEProm(int room, int channel, int address, EEPROMSource source, byte[] data, int length,
            AtomicBoolean cancelled) throws TransferFailException;

    /** Bus scan: who-am-I, then are-you-there per reply. */
    List<CanAcknowledgeRoomChannel> performDiscovery(boolean fastScan, AtomicBoolean cancelled)
            throws ControlDeviceException;

    /** Upgrades devices of the given type from an Intel-HEX file. */
    void upgradeDevice(CanType type, File file, AtomicBoolean cancelled) throws IOException;
}
