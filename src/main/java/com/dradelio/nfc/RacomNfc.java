package com.dradelio.nfc;

import com.dradelio.raapi.Device;
import com.dradelio.raapi.NfcAdopter;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.models.NfcInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CR95HF reader commands over an HID link supplied by the subclass: a frame {command, length,
 * data...} goes out in the NFC output report and the answer {result code, length, data...} comes
 * back in the NFC input report. Tag memory (M24LR64) is addressed in blocks of 4 bytes.
 */
public abstract class RacomNfc {

    /** UID of the tag in range, shared by every NFC control device; null when none. */
    public static String lastUid;

    private static final byte ECHO = 0x55;
    private static final byte PROTOCOL_SELECT = 0x02;
    private static final byte ISO_15693 = 0x01;
    /** 26 kbit/s, single subcarrier, 10 % modulation, wait for SOF, reader appends CRC. */
    private static final byte ISO_15693_M24LR64 = 0x0D;
    private static final int TIMEOUT = 1000;
    private static final int BLOCK_SIZE = 4;
    private static final int MAX_READ_BLOCKS = 8;
    private static final int SECTOR_BLOCKS = 32;

    private final NFCV nfcv = new NFCV(this);

    public abstract void logError(final String error);

    public abstract byte getOutHidType();

    public abstract byte getInHidType();

    public abstract void progress(final int amount);

    public abstract byte[] sendAndRecieve(final byte reportType, final byte[] txData, final int timeout) throws NfcException;

    /** The device as NfcAdopter, if it is one and the tag in range is its own (or it has none yet). */
    public static NfcAdopter checkNFC(final Device device) throws TransferFailException {
        if (!(device instanceof NfcAdopter)) {
            throw new TransferFailException(null, "Device does not support NFC");
        }
        if (lastUid == null) {
            throw new TransferFailException(null, "No NFC device in range");
        }
        final NfcAdopter adopter = (NfcAdopter) device;
        if (adopter.getNfcUid() != null && !adopter.getNfcUid().equals(lastUid)) {
            throw new TransferFailException(null, "A different NFC device is in range");
        }
        return adopter;
    }

    public NFCV getNfc() {
        return nfcv;
    }

    public String getLastUid() {
        return lastUid;
    }

    public void setLastUid(final String uid) {
        lastUid = uid;
    }

    /** The reader echoes 0x55. */
    public boolean echo() throws NfcException {
        final byte[] rxData = sendAndRecieve(getOutHidType(), new byte[]{ECHO}, TIMEOUT);
        return rxData != null && rxData.length > 1 && rxData[0] == getInHidType() && rxData[1] == ECHO;
    }

    public void protocolSelectM24LR64() throws NfcException {
        final byte[] answer = exchange(new byte[]{PROTOCOL_SELECT, 0x02, ISO_15693, ISO_15693_M24LR64});
        if (answer == null) {
            throw new NfcException("No answer to protocol select");
        }
        if (answer[0] != 0x00) {
            throw new NfcException("Protocol select failed: " + NFCVErrorCode.of(answer).getDescription());
        }
    }

    /** Reads length bytes from a byte address; null if cancelled. */
    public byte[] readNfcEEProm(final int address, final int length, final AtomicBoolean cancelled) throws IOException {
        final byte[] result = new byte[length];
        final int end = address + length;
        int block = address / BLOCK_SIZE;
        while (block * BLOCK_SIZE < end) {
            if (cancelled.get()) {
                return null;
            }
            // At most 8 blocks per request, and never across a 32-block sector.
            final int count = Math.min(Math.min(MAX_READ_BLOCKS, SECTOR_BLOCKS - block % SECTOR_BLOCKS),
                    (end - 1) / BLOCK_SIZE - block + 1);
            final NFCVBlockRead read = nfcv.readMultipleBlock(null, block, count);
            final byte[] bytes = read.getBlockData();
            if (read.getStatus() != NFCVErrorCode.ANSWER_OK || bytes.length < count * BLOCK_SIZE) {
                throw new NfcException("NFC read failed at block " + block + ": " + read.getStatus().getDescription());
            }
            final int start = Math.max(address, block * BLOCK_SIZE);
            final int stop = Math.min(end, (block + count) * BLOCK_SIZE);
            System.arraycopy(bytes, start - block * BLOCK_SIZE, result, start - address, stop - start);
            block += count;
        }
        return result;
    }

    /**
     * Writes length bytes of data at a byte address, one block at a time; a partly covered block
     * is read first so its other bytes are kept. False if a write fails or it is cancelled.
     */
    public boolean putNfcEeprom(final int address, final byte[] data, final int length, final AtomicBoolean cancelled) throws IOException {
        final int end = address + length;
        for (int block = address / BLOCK_SIZE; block * BLOCK_SIZE < end; block++) {
            if (cancelled.get()) {
                return false;
            }
            final int blockAddress = block * BLOCK_SIZE;
            final int start = Math.max(address, blockAddress);
            final int stop = Math.min(end, blockAddress + BLOCK_SIZE);
            byte[] bytes = new byte[BLOCK_SIZE];
            if (stop - start < BLOCK_SIZE) {
                bytes = readNfcEEProm(blockAddress, BLOCK_SIZE, cancelled);
                if (bytes == null) {
                    return false;
                }
            }
            System.arraycopy(data, start - address, bytes, start - blockAddress, stop - start);
            final NFCVReturnData written = nfcv.writeSingleBlock(null, block, bytes);
            if (written.getStatus() != NFCVErrorCode.ANSWER_OK) {
                logError("NFC write failed at block " + block + ": " + written.getStatus().getDescription());
                return false;
            }
            progress(stop - start);
        }
        return true;
    }

    /** Checks that the tag found by the inventory answers Get System Info, and describes it. */
    public NfcInfo getNfcInfoWithInventory(final NFCVInventory inventory, final AtomicBoolean cancelled) throws NfcException {
        if (inventory.getStatus() != NFCVErrorCode.ANSWER_OK || inventory.getUid() == null) {
            throw new NfcException("No NFC device in inventory");
        }
        if (cancelled.get()) {
            throw new NfcException("Cancelled");
        }
        final NFCVSystemInfo systemInfo = nfcv.getSystemInfo();
        if (systemInfo.getStatus() != NFCVErrorCode.ANSWER_OK || !inventory.getUid().equals(systemInfo.getUid())) {
            throw new NfcException("NFC device did not answer: " + systemInfo.getStatus().getDescription());
        }
        final NfcInfo info = new NfcInfo();
        info.setUid(inventory.getUid());
        return info;
    }

    /** Sends a reader frame; the answer {result code, length, data...}, or null without one. */
    byte[] exchange(final byte[] frame) throws NfcException {
        final byte[] rxData = sendAndRecieve(getOutHidType(), frame, TIMEOUT);
        if (rxData == null || rxData.length < 3) {
            return null;
        }
        if (rxData[0] != getInHidType()) {
            throw new NfcException("Wrong NFC return report " + rxData[0]);
        }
        final int end = 3 + (rxData[2] & 0xFF);
        if (end > rxData.length) {
            throw new NfcException("Short NFC answer");
        }
        return Arrays.copyOfRange(rxData, 1, end);
    }
}
