/*
 * Adapts a control device to the abstract BinaryFirmware uploader so firmware hex files can be
 * pushed to it. The constructor wraps the device in an anonymous BinaryFirmware whose transport
 * methods forward to whichever interface the device implements, and the two upgrade methods open
 * the file and hand a reader to that wrapper. A TCP upgrade needs an internal-transfer device for
 * its EEPROM writes and a CAN upgrade needs a wired one, since the other transport throws an
 * IOException.
 */
package com.dradelio.racom;

import com.dradelio.raapi.BridgeMemRecType;
import com.dradelio.raapi.CanType;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.ControlDeviceInternalTransfer;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.RProgressHandle;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.StringDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;

public class BinaryFirmareString {
     
    private final ControlDevice cd;
    private final BinaryFirmware bf;    
    public BinaryFirmareString(ControlDevice control) {
        if (!(control instanceof ControlDeviceInternalTransfer) && !(control instanceof ControlDeviceWired)) throw new IllegalArgumentException("Control Device must be Internal Tranfer or Wired");
        // Resets the shared static progress counter before any upgrade starts.
        Racom.currentProgress = 0;
        this.cd = control;
        bf = new BinaryFirmware()  {
            @Override
            public RProgressHandle getProgress() {
             // The progress handle is the one stored on ControlDeviceImpl by setProgressMonitor;
             // other devices get no progress reporting.
             if (cd instanceof ControlDeviceImpl) {
                 return ((ControlDeviceImpl)cd).progress;
             } else {
                 return null;
             }
            }

            @Override
            public void putCommsDeviceEEProm(int address, BridgeMemRecType source, byte[] data, int length, boolean verify, AtomicBoolean cancelled) throws IOException {
                if (!(cd instanceof ControlDeviceInternalTransfer)) {
                   throw new IOException("Control Device must be ControlDeviceInternalTransfer"); 
                }
               ((ControlDeviceInternalTransfer)cd).putCommsDeviceEEProm(address, source, data, length, verify, cancelled); 
            }

            @Override
            public boolean sendString(String command) {
                if (cd instanceof StringDevice) {
                try {
                // An IOException becomes false, so the uploader sees a send that did not go
                // through instead of an exception.
                return ((StringDevice)cd).sendString(command);
                } catch (IOException ex) {
                    return false;
                } 
                } else {
                    return false;
                }
            }

            @Override
            public boolean sendWired(int room, int channel, byte[] data) throws IOException {
                if (!(cd instanceof ControlDeviceWired)) {
                   throw new IOException("Control Device must be ControlDeviceWired"); 
                }
                try {
                // A failed send posts its message to progress and returns false; the CAN upload
                // loops retry on false until cancelled.
                return ((ControlDeviceWired)cd).sendMessage(room, channel, data);
                } catch (IOException ex) {
                  RProgressHandle progress = getProgress();
                  if (progress!=null) {
                      progress.progress(ex.getMessage());
                  }
                  return false;
                }
            }

            @Override
            public PrintWriter getErr() {
                return StringDeviceImpl.ioLog.getErr();
            }
        };
    }
    

    public void upgradeCan(CanType type, File f, AtomicBoolean cancelled) throws IOException {
       bf.upgradeCan(type, new BufferedReader(new FileReader(f)), cancelled);
    }

    public void upgradeTcp(File f, AtomicBoolean cancelled) throws IOException {   
        // Passed to the hex parser as the application address for the TCP image.
        int bridge_start = 1024;
         bf.upgradeTcp(new BufferedReader(new FileReader(f)), bridge_start, cancelled);
    }

}
