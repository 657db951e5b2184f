/*
 * Turns a parsed Intel HEX firmware image into device writes over one of two transports that
 * subclasses supply. For TCP bridges, upgradeTcp packs the data into 64-byte flash blocks written
 * through putCommsDeviceEEProm, then writes a header holding length and checksum and sends a reset
 * string. For CAN devices, upgradeCan streams the data eight bytes per frame through sendWired,
 * bracketed by a start-address/reset-checksum frame and a final check-and-run frame carrying the
 * checksum. Both paths poll the shared cancelled flag between steps and report to the optional
 * progress handle.
 */
package com.dradelio.racom;

import com.dradelio.raapi.BridgeMemRecType;
import com.dradelio.raapi.CanType;
import com.dradelio.raapi.RProgressHandle;
import com.dradelio.util.Raw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openide.util.Exceptions;

public abstract class BinaryFirmware {

    /**
     * May return null; every use checks for it.
     */
    public abstract RProgressHandle getProgress();
    
    public abstract boolean sendString(String command) throws IOException;
    
    // Write firmware data to the device memory
    public abstract void putCommsDeviceEEProm(int address, BridgeMemRecType source, byte[] data, int length, boolean verify, AtomicBoolean cancelled) throws IOException;
    
    /**
     * Returns false when a frame was not sent; the CAN loops retry until true or cancelled.
     */
    public abstract boolean sendWired(int room, int channel, byte[] data) throws IOException;
    
    /**
     * Receives interrupt messages raised during the fixed waits.
     */
    public abstract PrintWriter getErr();

    // Can Upload Constants
    private static final int MODE_WRT_UNLCK = 1, MODE_ERASE_ONLY = 2, MODE_AUTO_ERASE = 4, MODE_AUTO_INC = 8, MODE_ACK = 16;
    /**
     * Mode flags are bits added into frame byte 4 (1 + 4 + 8 = 13 here); the commands go into byte
     * 5.
     */
    private static final int CMD_NOP = 0, CMD_RESET = 1, CMD_RST_CHKSM = 2, CMD_CHK_RUN = 3;

    // Parse the hex file and check it is long enough to be firmware
    private List<ProcessIHex.IHexLine> checkFirmware(BufferedReader br, int applicationAddress) throws IOException {
        List<ProcessIHex.IHexLine> bl = ProcessIHex.generate(br, ProcessIHex.IHexSection.FIRMWARE, applicationAddress);
        // Counts parsed lines, not bytes.
        if (bl.size() < 50) throw new IOException("Firmware file too short");
        return bl;
    }

    /**
     * applicationAddress only goes to the hex parser; the TCP upload itself always starts at flash
     * address 16384.
     */
    public void upgradeTcp(BufferedReader br, int applicationAddress, AtomicBoolean cancelled) throws IOException {
        List<ProcessIHex.IHexLine> bl = checkFirmware(br, applicationAddress);
        if (cancelled.get()) {
            return;
        }

        // Cancellation is checked once after parsing, before anything is written.
        upgradeTCPDeviceInternal(bl, cancelled);
    }

    public void upgradeCan(CanType type, BufferedReader br, AtomicBoolean cancelled) throws IOException {
        List<ProcessIHex.IHexLine> bl = checkFirmware(br, 0);

        // A first line whose full address is 0 is rejected before any frame is sent.
        int fullAddress = bl.get(0).getFullAddress();
        if (fullAddress == 0) {
            throw new IOException("Invalid ehex file.");
        }
        if (cancelled.get()) {
            return;
        }
        if (type == null) {
            throw new IOException("No CAN Type for device");
        }

        upgradeCANDeviceInternal(type, bl, cancelled);
    }

    public void upgradeTCPDeviceInternal(List<ProcessIHex.IHexLine> byteList, AtomicBoolean cancelled) throws IOException {


        RProgressHandle progress = getProgress();

        int cSum;
        int uploadAddress;
        int uploadBufferFill;
        byte[] uploadBuffer;
        byte[] overflow;
        long bufferLength;

        uploadBuffer = new byte[64];
        cSum = 0;
        bufferLength = 0;
        // Flash layout: two 64-byte blocks at 0x4000 and 0x4040, then the image from 0x4080; the
        // header written at the end replaces the block at 0x4040.
        uploadAddress = 16384;
        overflow = null;
        uploadBufferFill = 0;
        Arrays.fill(uploadBuffer, (byte) 0xff);

        // Total for the determinate bar: image byte count plus 4 × 256.
        int progressCalc = 0;
        for (ProcessIHex.IHexLine hexLine : byteList) {
            byte[] data = hexLine.getData();
            progressCalc += data.length;
        }

        if (progress != null) {
            progress.start();
            progress.switchToDeterminate(progressCalc + (4 * 256));
            progress.progress("Uploading Data");
        }
        // Write two blank blocks ahead of the firmware image
        putCommsDeviceEEProm(uploadAddress, BridgeMemRecType.Flash, uploadBuffer, uploadBuffer.length, true, cancelled);
        uploadAddress += uploadBuffer.length;
        putCommsDeviceEEProm(uploadAddress, BridgeMemRecType.Flash, uploadBuffer, uploadBuffer.length, true, cancelled);
        uploadAddress += uploadBuffer.length;


        // Cancelling mid-upload returns without writing the header or sending the reset.
        for (ProcessIHex.IHexLine hexLine : byteList) {
            if (cancelled.get()) {
                return;
            }
            byte[] data = hexLine.getData();
            bufferLength += data.length;
            // Lines must land exactly on 64-byte boundaries: with 16-byte lines four fill a block,
            // but a 20-byte line arriving when 48 bytes are buffered fails here.
            if ((data.length + uploadBufferFill) > 64) {
                throw new IOException("Upload buffer greater than 64");
            }
            System.arraycopy(data, 0, uploadBuffer, uploadBufferFill, data.length);
            uploadBufferFill += data.length;

            // Full blocks are written with verify on, and a block's bytes enter the running
            // checksum only after its write returns.
            if (uploadBufferFill == 64) {
                // Retry the write once after a short pause
                try {
                    putCommsDeviceEEProm(uploadAddress, BridgeMemRecType.Flash, uploadBuffer, uploadBuffer.length, true, cancelled);
                } catch (Exception ex) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex1) {
                    }
                    // A second failure propagates and aborts the upload.
                    putCommsDeviceEEProm(uploadAddress, BridgeMemRecType.Flash, uploadBuffer, uploadBuffer.length, true, cancelled);
                }
                for (int i = 0; i < uploadBuffer.length; i++) {
                    // Byte sum kept modulo 65536, with bytes read unsigned.
                    cSum = (cSum + (uploadBuffer[i] & 0xff)) % 65536;
                }
                uploadAddress += uploadBuffer.length;
                if (overflow != null) {
                    uploadBufferFill = overflow.length;
                    System.arraycopy(overflow, 0, uploadBuffer, 0, uploadBufferFill);
                } else {
                    uploadBufferFill = 0;
                }
            } else if (uploadBufferFill > 64) {
                throw new IOException("ERROR PROCESSING UPLOAD!");
            }
        }
        if (progress != null) {
            progress.progress("Data Uploaded, Setting Flags...");
        }
        // The last partial block is written with only its filled length and without verify.
        if (uploadBufferFill > 0) {
            putCommsDeviceEEProm(uploadAddress, BridgeMemRecType.Flash, uploadBuffer, uploadBufferFill, false, cancelled);
            for (int i = 0; i < uploadBufferFill; i++) {
                cSum = (cSum + (uploadBuffer[i] & 0xff)) % 65536;
            }
        } else if (overflow != null) {
            putCommsDeviceEEProm(uploadAddress, BridgeMemRecType.Flash, overflow, overflow.length, false, cancelled);
            for (int i = 0; i < uploadBuffer.length; i++) {
                cSum = (cSum + (uploadBuffer[i] & 0xff)) % 65536;
            }
        }
        // Header block: image length and checksum
        Arrays.fill(uploadBuffer, (byte) 0xff);
        // Two's complement of the sum, so sum plus stored value is 0 mod 65536: a sum of 0x1234
        // gives 0xEDCC, stored as low byte 0xCC then 0xED.
        cSum = (65536 - cSum) % 65536;
        uploadBuffer[1] = 0;
        // Image length in three little-endian bytes: 70000 gives 112, 17, 1.
        uploadBuffer[4] = (byte) (bufferLength % 256);
        uploadBuffer[5] = (byte) ((bufferLength / 256) % 256);
        uploadBuffer[6] = (byte) (bufferLength / 65536);
        uploadBuffer[7] = (byte) (cSum % 256);
        uploadBuffer[8] = (byte) (cSum / 256);
        // 0x4040 is the second blank block written at the start, now replaced by the header.
        putCommsDeviceEEProm(0x4040, BridgeMemRecType.Flash, uploadBuffer, uploadBuffer.length, true, cancelled);
        sendString("RESET 170");

        if (progress != null) {
            progress.progress("Data Uploaded, Processing Upgrade");
            // Waits 20 × 650 ms, about 13 s, for the device to restart, changing the message for
            // the last five; the wait happens only when a progress handle exists.
            for (int i = 0; i < 15 + 5; i++) {
                if (i >= 15) {
                    progress.progress("Data Uploaded, Device Starting");
                }
                try {
                    Thread.sleep(650);
                } catch (InterruptedException ex) {
                    getErr().println(ex);
                }
            }
        }
    }

    // THIS IS CAN CODE
    public void upgradeCANDeviceInternal(CanType type, List<ProcessIHex.IHexLine> byteList, AtomicBoolean cancelled) throws IOException {


        try {
            RProgressHandle progress = getProgress();
            if (progress != null) {
                int lastAddress = byteList.get(byteList.size() - 1).getFullAddress();
                progress.start();
                // Progress units here are addresses: the bar runs to the last line's full address
                // plus 60, and data sends post the current address.
                progress.switchToDeterminate(10 + lastAddress + 50);
            }
            int canBootloadDeviceType = type.getType();
            // Control frames go to channel type × 4 and data frames to the next channel, all on
            // room 1008.
            int deviceid = canBootloadDeviceType * 4;

            int curradd;

            int uAdr;
            int cSum;
            cSum = 0;
            curradd = -1;

            if (cancelled.get()) {
                return;
            }
            if (progress != null) {
                progress.progress("Sending Data...");
            }
            int room = 1008;
            // Milliseconds between retries of an unsent frame.
            long delay = 120;
            byte[] canSendBuffer = new byte[8];
            int canbytes = 0;
            boolean sendInitial = false;

            for (ProcessIHex.IHexLine hexLine : byteList) {
                if (cancelled.get()) {
                    return;
                }
                byte[] data = hexLine.getData();
                int address = hexLine.getLowerAddress();
                uAdr = hexLine.getUpperAddress();
                // The first line opens the session: bytes 0 to 2 carry its start address low, high
                // and upper, byte 4 the mode flags and byte 5 the reset-checksum command.
                if (!sendInitial) {
                    canSendBuffer[0] = (byte) (address & 255);
                    canSendBuffer[1] = (byte) ((address >> 8) & 255);
                    canSendBuffer[2] = (byte) (uAdr & 255);
                    // curradd tracks the next address the device will write, so later lines can be
                    // checked for gaps.
                    curradd = address;
                    canSendBuffer[3] = 0;
                    canSendBuffer[4] = MODE_AUTO_ERASE + MODE_AUTO_INC + MODE_WRT_UNLCK;
                    canSendBuffer[5] = CMD_RST_CHKSM;
                    canSendBuffer[6] = 0;
                    canSendBuffer[7] = 0;
                    // Retry until sent
                    while (!sendWired(room, deviceid, canSendBuffer))
                    {
                        // Only an unsent frame loops here; an IOException thrown by sendWired ends
                        // the upgrade.
                        if (cancelled.get()) return;
                        Thread.sleep(delay);
                    }
                    sendInitial = true;
                }

                // Gaps between lines of upper address 0 are sent as 0xFF and added to the checksum,
                // so the device receives one continuous run from the start address. A line below
                // the current address can't be reached by it.
                if (uAdr == 0 && address < curradd) {
                    throw new IOException("Hex lines out of address order");
                }
                if (uAdr == 0 && curradd != address) // Not contiguous, pad the gap with 0xFF
                {
                    System.err.println("Warning non contig");
                    // Example: curradd 0x0108 and a line at 0x0110 sends eight 0xFF bytes first,
                    // each added to the checksum.
                    while (curradd != address) {
                        if (cancelled.get()) {
                            return;
                        }
                        if (progress != null) {
                            progress.progress(curradd);
                        }
                        cSum = (cSum + 255) % 65536;

                        canSendBuffer[canbytes] = (byte) 255;
                        canbytes++;
                        curradd++;
                        // A full 8-byte buffer becomes one data frame; the array is reused, so the
                        // next frame goes out only after all eight slots are refilled.
                        if (canbytes >= 8) {
                            while (!sendWired(room, deviceid + 1, canSendBuffer)) {
                                if (cancelled.get()) {
                                    return;
                                }
                                Thread.sleep(delay);
                            }
                            System.err.print(Raw.ByteArrayTohexString(canSendBuffer));
                            canbytes = 0;

                        }


                    }
                }
                for (byte outval : data) {
                    if (uAdr == 0) {
                        // Only lines with upper address 0 are buffered and summed.
                        cSum = (cSum + (outval & 255)) % 65536;

                        canSendBuffer[canbytes] = outval;
                        canbytes++;
                        curradd++;
                        if (canbytes >= 8) {
                            while (!sendWired(room, deviceid + 1, canSendBuffer)) {
                                if (cancelled.get()) {
                                    return;
                                }
                                Thread.sleep(delay);
                            }
                            if (progress != null) {
                                progress.progress(curradd);
                            }
                            System.err.print(Raw.ByteArrayTohexString(canSendBuffer));
                            canbytes = 0;
                        }
                    } else {
                        System.err.println("HEY");
                    }

                }
            }
            // Pads a trailing partial frame with 0xFF up to the next multiple of 256: data ending
            // at 0x10F5 adds 11 padding bytes, each counted in the checksum.
            if (canbytes > 0) {
                int leftOvers = 0;
                while ((curradd & 255) != 0) {
                    if (leftOvers > 0) {
                        leftOvers--;
                    } else {
                        canSendBuffer[canbytes] = (byte) 255;
                    }
                    cSum = (cSum + 255) % 65536;
                    canbytes++;
                    curradd++;
                    if (canbytes >= 8) {
                        while (!sendWired(room, deviceid + 1, canSendBuffer)) {
                            if (cancelled.get()) {
                                return;
                            }
                            Thread.sleep(delay);


                        }
                        if (progress != null) {
                            progress.progress(curradd);
                        }
                        canbytes = 0;
                    }
                }

            }
            // Pauses 220 ms in total before the closing frame.
            Thread.sleep(delay);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                getErr().println(ex);
            }


            canSendBuffer[0] = 0;
            canSendBuffer[1] = 0;
            canSendBuffer[2] = 0;
            canSendBuffer[3] = 0;
            canSendBuffer[4] = MODE_AUTO_ERASE + MODE_AUTO_INC + MODE_WRT_UNLCK;
            canSendBuffer[5] = CMD_CHK_RUN;
            // Same two's-complement checksum as the TCP header, sent low byte then high in bytes 6
            // and 7 alongside the check-and-run command.
            cSum = (65536 - cSum) % 65536;
            canSendBuffer[6] = (byte) (cSum % 256);
            canSendBuffer[7] = (byte) (cSum / 256);
            while (!sendWired(room, deviceid, canSendBuffer))
            {
                if (cancelled.get()) {
                    return;
                }
                Thread.sleep(delay);
            }
            if (progress != null) {
                progress.progress("Upgrade complete.");
            }
        } catch (InterruptedException ex) {
            Exceptions.printStackTrace(ex);
            // Stopped before the check-and-run frame: the upgrade did not complete.
            throw new IOException("Upgrade interrupted", ex);
        }


    }
}
