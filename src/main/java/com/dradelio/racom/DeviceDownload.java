package com.dradelio.racom;

import com.dradelio.raapi.Ability;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.NfcAdopter;
import com.dradelio.raapi.TransferFailException;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads one EEPROM location from a device in chunks sized to the link, then stores the assembled
 * bytes on the device.
 */
public abstract class DeviceDownload {

    public abstract byte[] readEeprom(Integer extAdd, Integer extAdd2, int add, EEPROMSource be, int readLength, AtomicBoolean cancelled);
    
    public abstract void progressIncrease(int inc);
    
    /**
     * The buffer holds getCount() * getLength() bytes. Returns without storing anything on cancel
     * or interrupt, and throws TransferFailException when a chunk gets no reply within 10 seconds
     * or a shorter one.
     */
    protected void process(Device device, EEPROMloc location, AtomicBoolean cancelled) throws TransferFailException {
        Logger.getAnonymousLogger().log(Level.WARNING, "download {0}", location.getDescription());
        
        byte[] data = new byte[location.getCount() * location.getLength()];
        byte[] rdata;
        int max, amountAtOnce = 1;
        int inc = 0;
        int readLength;
        
        //determine how much to read once
        //max read length
        if(device.isCapable(Ability.NFC) && device instanceof NfcAdopter) {
            //NFC devices have very short data packet length
            max = 32;
        } else if(device.isCapable(Ability.CONTROL_DEVICE_TRANSFER)) {
            max = 64;
        } else {
            max = 7;
        }
        
        // Never ask for more than the whole buffer, e.g. 4 entries of 2 bytes on a 64-byte link
        // gives max 8.
        if(max > data.length) {
            max = data.length;
        }
        
        // Entries are grouped only when at least two fit in one read, e.g. max 64 with 6-byte
        // entries reads 10 at a time.
        if(max / location.getLength() > 1) {
            //how many eeprom entries to read at once
            amountAtOnce = max / location.getLength();
        }
        
        outer:
        for (int i = 0; i < location.getCount(); i += amountAtOnce) {
            for (int eelength = location.getLength() * amountAtOnce; eelength > 0; eelength -= readLength) {
                rdata = null;

                //how much do we need to/can we read right now
                readLength = Math.min(data.length - inc, Math.min(max, eelength * amountAtOnce));

                long startTime = System.currentTimeMillis();//set read timeout, how long do we wait to get data back?

                if (readLength <= 0) {
                    break outer;//finished for some reason
                }

                if (cancelled.get()) {
                    return;
                }

                // A null read is retried every 100 ms until data arrives or 10 seconds have
                // passed.
                while (rdata == null && startTime + 10000 > System.currentTimeMillis()) {
                    if (cancelled.get()) {
                        return;
                    }
                    rdata = readEeprom(device.getRoom(), device.getChannel(), location.getAddress() + inc, location.getSource(), readLength, cancelled);

                    if (rdata == null) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            RaExceptions.printStackTrace(ex);
                            return;
                        }
                    }
                };

                if (rdata == null) {
                    throw new TransferFailException(location, "Didn't get bridge data for 2.5secs");
                }
                // A short reply fails the read rather than leave part of the buffer unread.
                if (rdata.length < readLength) {
                    throw new TransferFailException(location, "Short reply from device");
                }

                progressIncrease(readLength);
                // A longer reply is cut to readLength.
                for (int j = 0; j < Math.min(readLength, rdata.length); j++) {
                    data[j + inc] = rdata[j];
                }
                inc += readLength;
            }
        }

        // A cancel during the last read must not store partial data.
        if(cancelled.get()) {
            return;
        }
        
        device.setData(location, data);
    }
}
