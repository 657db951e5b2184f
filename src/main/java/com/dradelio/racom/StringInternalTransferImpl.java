/*
 * Transfers blocks of a comms device's internal memory over the string protocol. An address is
 * sent in two parts: EADD carries address >> 8 (plus the byte above it when
 * useExtendedInternalAddress is true) and ADD the low byte; lastAdd caches the high part so EADD
 * is sent only when it changes, and a transfer that sees an unexpected address invalidates it.
 * Writes send BWRI, wait for the device's "address>" prompt, then send the data as hex and check
 * its echo; reads send ADD and BRE together and collect hex lines after an "address:" header. Both
 * paths add the transferred byte count to the shared Racom.currentProgress.
 */
package com.dradelio.racom;

import com.dradelio.raapi.BridgeMemRecType;
import com.dradelio.raapi.ControlDeviceInternalTransfer;
import com.dradelio.raapi.Racom;
import com.dradelio.util.Raw;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StringInternalTransferImpl extends StringDeviceImpl implements ControlDeviceInternalTransfer {

    // When true, EADD also carries the third address byte and BWRI/BRE carry the memory source id
    abstract boolean useExtendedInternalAddress();

    @Override
    public void putCommsDeviceEEProm(int address, BridgeMemRecType source, byte[] EEProm, int length, boolean allowCancel, AtomicBoolean cancelled) throws IOException {
        // Up to three attempts; each IOException before the third is swallowed and the whole block
        // is resent. Cancellation is checked before each attempt and returns without error, and
        // progress advances by length only after a successful attempt.
        int i = 0;
        while (true) {
            try {
                if (cancelled.get()) {
                    return;
                }
                putCommsDeviceEEPromInternal(source, address, EEProm, length, allowCancel);
                Racom.currentProgress += length;
                if (progress != null) {
                    progress.progress(Racom.currentProgress);
                }
                break;
            } catch (IOException e) {
                if (++i >= 3) {
                    throw e;
                }
            }
        }
    }

    private void putCommsDeviceEEPromInternal(BridgeMemRecType memType, int address, byte[] EEProm, int size, boolean allowCancel) throws IOException {
        //start setup
        int start = 0;
        // Example: address 0x012345 sends "EADD 35,1" in extended mode or "EADD 35" otherwise,
        // stores lastAdd 0x0123, then sends "ADD 69" for the low byte 0x45. A later block in the
        // same 256-byte page skips EADD.
        if (lastAdd != address >> 8) {
            if (useExtendedInternalAddress()) {
                if (!sendString(String.format("EADD %d,%d", ((address >> 8) & 0xFF), ((address >> 16) & 0xFF)), true)) {
                    throw new IOException("Error communicating while uploading to CommsDevice #1");
                }
            } else if (!sendString(String.format("EADD %d", ((address >> 8) & 0xFF)), true)) {
                throw new IOException("Error communicating while uploading to CommsDevice #2");
            }
            lastAdd = address >> 8;
        }
        if (!sendString(String.format("ADD %d", (address) & 0xFF), true)) {
            throw new IOException("Error communicating while uploading to CommsDevice #3");
        }

        String type;
        if (!useExtendedInternalAddress()) {
            type = "";
        }else{
            type = "," + memType.getSourceId();
        }
        
        // BWRI is sent unverified; its reply is handled by the loop below, which waits for a
        // prompt ending in '>'.
        if (!sendString("BWRI 55" + type, false)) {
            throw new IOException("Error communicating while uploading to CommsDevice #5");
        }
        boolean awaitingData = false;
        while (!awaitingData) {
            String rs = receiveString();
            if (rs == null) {
                break;
            } else if (rs.length() > 2 && rs.endsWith(">")) {
                int foundaddress = Integer.parseInt(rs.substring(0, rs.length() - 1), 16);
                if (foundaddress != address) {
                    lastAdd = Integer.MAX_VALUE; // force EADD to be resent and abort the pending write
                    sendString("\r", false);
                    throw new IOException("Error communicating while uploading to CommsDevice #8");
                } else {
                    awaitingData = true;
                    break;
                }
            }
        }
        if (!awaitingData) {
            throw new IOException("Error communicating while uploading to bridge #6");
        }

        StringBuilder sb = new StringBuilder();
        // start is always 0, so the first size bytes of EEProm are sent, each as two uppercase hex
        // digits: {0x0A, -1} becomes "0AFF". EEProm must hold at least size bytes.
        for (int i = start; i < start + size; i++) {
            sb.append(String.format("%02X", EEProm[i]));
        }
        String stringBytes = sb.toString();
        if (!sendString(stringBytes, false)) {
            throw new IOException("Error communicating while uploading to bridge #7");
        }
        // The echo can come back over several lines; each line that is a substring of the hex text
        // adds its length, and other lines such as "OK" are skipped. With 4 bytes (8 characters)
        // the loop runs until at least 7 characters are counted.
        int verifiedPos = 0;
        while (stringBytes.length() - 1 > verifiedPos) {
            String rs = receiveString();
            if (rs == null) {
                throw new IOException("Error communicating while uploading to bridge #9");
            } else if (stringBytes.contains(rs)) {
                verifiedPos += rs.length();
            }

        }
    }

    @Override
    public byte[] readCommsDeviceEEProm(int address, BridgeMemRecType sr, int length, AtomicBoolean cancelled) throws IOException {
        // 64 bytes is 128 hex characters, the bound the collection loop below stops at.
        if (length > 64) {
            throw new IllegalArgumentException("Length can't be longer thatn 64");
        }
        // Here EADD is sent unverified with a trailing CR; lastAdd is set first and reset to -1
        // only if the send itself fails.
        if (lastAdd != address >> 8) {
            StringBuilder sbe = new StringBuilder();
            //start setup
            if (useExtendedInternalAddress()) {
                sbe.append(String.format("EADD %d,%d", ((address >> 8) & 0xFF), ((address >> 16) & 0xFF)));
            } else {
                sbe.append(String.format("EADD %d", ((address >> 8) & 0xFF)));
            }
            lastAdd = address >> 8;
            sbe.append('\r');
            if (!sendString(sbe.toString(), false)) {
                lastAdd = -1;
            }
        }
        // ADD and the read command go out in one send, separated by CRs. In extended mode the
        // request names length and source; otherwise plain "bre" is sent without a length, and the
        // device's reply decides how much is read.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("ADD %d", (address) & 0xFF));
        sb.append('\r');
        if (useExtendedInternalAddress()) {
            sb.append("BRE ").append(String.valueOf(length)).append(",").append(sr.getSourceId());
        } else {
            sb.append("bre");
        }
        sb.append('\r');
        if (!sendString(sb.toString(), false)) {
            lastAdd = -1;
            return null;
        }
        boolean datamessage = false;
        StringBuilder sb2 = new StringBuilder();
        long time = System.currentTimeMillis();
        while (true) {
            String receiveString = receiveString();
            if (receiveString == null) {
                return null;
            } else if (receiveString.startsWith(">")) {
                continue;
            }
            // A header line "hex-address:data" with exactly one colon starts the data when its
            // address matches, e.g. "140:" for address 0x140; a different address invalidates
            // lastAdd so the next call resends EADD, and reading continues.
            if (receiveString.contains(":")) {
                String[] split = receiveString.split(":", 100);
                if (split.length != 2) {
                    continue;
                }
                if (Integer.parseInt(split[0], 16) == address) {
                    sb2.append(split[1]);
                    datamessage = true;
                } else {
                    lastAdd = -1;
                }
            }
            if (datamessage) {
                break;
            }
        }
        try {
            // Further lines are appended until 128 hex characters, "OK" or a 5 s gap; whatever has
            // been collected is decoded, also when this loop throws.
            while (sb2.length() < 128) {
                String recievedData = receiveString();
                if (recievedData == null || recievedData.equals("OK")) {
                    break;
                }
                sb2.append(recievedData);
            }
        } catch (Throwable e) {
            byte[] hexStringToByteArray = Raw.hexStringToByteArray(sb2.toString());
            if (progress != null) {
                Racom.currentProgress += hexStringToByteArray.length;
                progress.progress(Racom.currentProgress);
            }
            return hexStringToByteArray;
        }
        // The decoded length, not the requested one, is added to the progress total.
        byte[] hexStringToByteArray = Raw.hexStringToByteArray(sb2.toString());
        if (progress != null) {
            Racom.currentProgress += hexStringToByteArray.length;
            progress.progress(Racom.currentProgress);
        }
        return hexStringToByteArray;
    }
}
