/*
 * Builds the scene, level and plain command sends of ControlDeviceCommands on one abstract
 * sendCommand that takes a payload and repeat count. The overloads fill in an empty payload or the
 * default of 5 repeats.
 */
package com.dradelio.racom;

import com.dradelio.action.RActionLevel;
import com.dradelio.action.RActionScene;
import com.dradelio.raapi.ControlDeviceCommands;

import java.io.IOException;

import org.openide.util.Exceptions;

public abstract class RawDevice extends ControlDeviceImpl implements ControlDeviceCommands {
    
    public abstract boolean sendCommand(final int room, final int channel,final int instruction,byte[] data, final int repeats) throws IOException;

    @Override
    public boolean sendScene(int room, int channel, int scene) throws IOException {
        // The scene payload is a 0x01 marker followed by the scene's low byte, e.g. scene 300 is
        // sent as 0x2C.
        return sendCommand(room, channel, RActionScene.INSTRUCTION, new byte[]{0x01,(byte)(scene & 0xFF)});
    }

    @Override
    public boolean sendCommand(int room, int channel, int instruction) throws IOException {
        return sendCommand(room, channel,instruction,5);
    }

    public boolean sendCommand(int room, int channel, int instruction,final int repeats) throws IOException {
        return sendCommand(room, channel,instruction,new byte[]{},repeats);
    }
    
    public boolean sendCommand(int room, int channel, int instruction,final byte[] data) throws IOException {
        return sendCommand(room, channel,instruction,data,5);
    }
    
    @Override
    public boolean sendLevel(int room, int channel, int level) {
        // The level's low byte is sent twice, e.g. level 300 becomes 0x2C, 0x2C.
        byte[] lData = new byte[]{(byte)(level & 0xFF), (byte)(level & 0xFF)};
        try {
            return sendCommand(room, channel, RActionLevel.INSTRUCTION, lData);
        } catch (IOException ex) {
            // I/O failures are logged and reported as false rather than thrown, because this
            // override declares no checked exception.
            Exceptions.printStackTrace(ex);
            return false;
        }
    }
    
}
