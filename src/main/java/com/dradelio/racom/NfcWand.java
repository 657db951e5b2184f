/*
 * Drives an NFC reader wand over HID and turns tag presence into events for the rest of the
 * program. A private HidControlDevice subclass carries the raw reports and feeds a lost connection
 * back into this wand. A RacomNfc subclass builds the NFC protocol on top of it through
 * sendAndRecieve. Connecting opens the HID link, selects the M24LR64 protocol and starts a static
 * timer that polls the tag inventory every 500 ms; a poll publishes NfcInfo for a newly seen UID
 * and NfcLostDevice when the tag is gone. Firmware upgrades and EEPROM reads and writes go through
 * the same RacomNfc instance.
 */
package com.dradelio.racom;

import com.dradelio.nfc.NFCV;
import com.dradelio.nfc.NFCVErrorCode;
import com.dradelio.nfc.NFCVInventory;
import com.dradelio.nfc.NfcException;
import com.dradelio.nfc.RacomNfc;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.NfcAdopter;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.models.NfcInfo;
import com.dradelio.raapi.models.NfcLostDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NfcWand extends ControlDeviceImpl implements ControlDeviceNfc {
    private static final Logger LOG = LoggerFactory.getLogger(NfcWand.class);
    private static final int VendorId = 0x483;
    /**
     * Above the signed short range, so getPidStatic's cast stores it as a negative short; matching
     * compares the unsigned values.
     */
    private static final int ProductId1 = 0xd0d0;
    private static final int ProductId2 = 0x2105;
    /**
     * RacomNfc is given type 1 for outgoing NFC reports and type 7 for incoming ones.
     */
    private static final int HID_TYPE_NFC_OUT = 1;
    public static final byte HID_TYPE_RACOM_OUT = 2;
    public static final byte HID_TYPE_EEPROM_OUT = 3;

    public static final byte HID_TYPE_NFC_IN = 7;
    public static final byte HID_TYPE_RACOM_IN = 8;
    public static final byte HID_TYPE_EEPROM_IN = 9;
    /**
     * When set, its "NFC Feedback" output is reopened on each successful connect.
     */
    private RAIOProvider raioProvider;
    private RaInputOutput ioLog = null;
    private final HidControlDevice hidTalk;

    /**
     * The one vendor ID is repeated so the two lists pair by index into (0x483, 0xd0d0) and
     * (0x483, 0x2105).
     */
    public static List<Short> getVidStatic() {
        Short v1 = VendorId;
        return Arrays.asList(v1, v1);
    }

    public static List<Short> getPidStatic() {
        Short p1 = (short) ProductId1;
        Short p2 = (short) ProductId2;
        return Arrays.asList(p1, p2);
    }

    /**
     * Static, so one poll timer serves all wand instances; each connect replaces it and
     * disconnectCore cancels it.
     */
    private static Timer timer = null;

    /**
     * NFC protocol layer; its exchanges go through hidTalk, and the poll reads and updates its
     * last UID.
     */
    private final RacomNfc racomNfc;

    public NfcWand() {
        // The field is always null at this point, so the lookup always runs. Without a provider,
        // ioLog falls back to the console.
        if (raioProvider == null) {
            raioProvider = Lookup.getDefault().lookup(RAIOProvider.class);
            if (raioProvider != null) {
                ioLog = raioProvider.getIO("NFC Feedback", false);
            } else {
                ioLog = new RaInputOutputImpl();
            }
        }

        // Transport adapter: the ID lists come from the static wand IDs and every input report is
        // accepted. A lost connection found while sending marks this wand unavailable and calls
        // its disconnect.
        hidTalk = new HidControlDevice() {

            @Override
            public List<Short> getVid() {
                return NfcWand.getVidStatic();
            }

            @Override
            public List<Short> getPid() {
                return NfcWand.getPidStatic();
            }

            @Override
            public int hidBufferSize() {
                return 63;
            }

            @Override
            public void didConnect() {
            }

            @Override
            public boolean rejectInputReport(byte reportID, byte[] receiveData, int bytesRead) {
                return false;
            }

            @Override
            public void setAvailableHid(boolean available) {
                setAvailable(available);
            }

            @Override
            public void disconnectHid() {
                disconnect();
            }
        };

        this.racomNfc = new RacomNfc() {
            @Override
            public void logError(String error) {
                if (ioLog != null) {
                    ioLog.getOut().println(error);
                }
            }

            @Override
            public byte getOutHidType() {
                return HID_TYPE_NFC_OUT;
            }

            @Override
            public byte getInHidType() {
                return HID_TYPE_NFC_IN;
            }

            @Override
            public void progress(int amount) {
                Racom.currentProgress += amount;
                if (progress != null) {
                    progress.progress(Racom.currentProgress);
                }
            }

            @Override
            public byte[] sendAndRecieve(byte reportType, byte[] txData, int timeout) throws NfcException {
                // Returns null when the link is down, the lock is busy, no report arrives or the
                // report has no payload; IO failures become NfcException.
                try {
                    if (!hidTalk.isConnected()) {
                        return null;
                    }
                    HidMessageReturn sendAndRecievePhy = hidTalk.sendAndRecievePhy(reportType, txData, timeout);
                    if (sendAndRecievePhy == null) {
                        return null;
                    }
                    int rxCount = sendAndRecievePhy.getReportLength();
                    if (rxCount == 0) {
                        return null;
                    }
                    // Puts the report ID back in front of the payload: ID 7 with 4 payload bytes
                    // yields the 5-byte array [7, p0, p1, p2, p3].
                    byte[] data = new byte[rxCount + 1];
                    data[0] = sendAndRecievePhy.getReportID();
                    System.arraycopy(sendAndRecievePhy.getReportData(), 0, data, 1, rxCount);

                    return data;
                } catch (IOException ex) {
                    throw new NfcException(ex);
                }

            }
        };
    }

    public RacomNfc getInternalRacomNfc() {
        return racomNfc;
    }

    /**
     * Adapts the wand to EasyUpgrade so firmware data is written to, and read back from, the tag
     * EEPROM through racomNfc; NFC and IO failures are rethrown as TransferFailException labelled
     * "NFC Error" and "IO Error".
     */
    public void upgradeNfcDevice(final File f, final boolean skipVerify, final AtomicBoolean cancelled) throws TransferFailException {
        final NfcWand self = this;
        EasyUpgrade upgrader = new EasyUpgrade() {
            @Override
            public void putEeprom(int address, byte[] data, int length, boolean increaseProgress, AtomicBoolean cancelled) throws TransferFailException {
                // Writes data.length bytes, the whole array, to the given address.
                putNfcEeprom(address, data, data.length, cancelled);
            }

            @Override
            public void progressMessage(String message) {
                // Shows a fixed text whatever message is passed.
                if (progress == null) {
                    System.out.println("Uploading Data.");
                } else {
                    progress.setDisplayName("Uploading Data.");
                }
            }

            @Override
            public byte[] readEEProm(int address, int length, AtomicBoolean cancelled) throws TransferFailException {
                return self.readNfcEeprom(address, length, cancelled);
            }

            @Override
            public void complete(boolean success) {
            }

            @Override
            public void restartDevice() {
                // Do nothing
            }

            @Override
            public void delay(long time) {
                // An interrupt ends the delay early and is only printed, so the upgrade continues.
                try {
                    Thread.sleep(time);
                } catch (InterruptedException ex) {
                    System.err.println("Delay failed");
                }
            }
        };
        try {
            upgrade(f, skipVerify, cancelled, upgrader);
        } catch (NfcException ex) {
            throw new TransferFailException(null, "NFC Error", ex);
        } catch (IOException ex) {
            throw new TransferFailException(null, "IO Error", ex);
        }
    }

    private void upgrade(File f, boolean skipVerify, AtomicBoolean cancelled, EasyUpgrade upgrader) throws
            NfcException, IOException {
        // Firmware files start with "##".
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            // mark(2) lets reset rewind after peeking two characters, so easyUpgrade reads from
            // the first byte, "##" included. Any other start, an empty file included, closes the
            // reader and throws.
            br.mark(2);
            if (br.read() == '#') {
                if (br.read() == '#') {
                    br.reset();
                    upgrader.easyUpgrade(br, skipVerify, false, cancelled, getProgressMonitor());
                    return;
                }
            }
        }
        throw new IOException("Invalid Firmware File");
    }

    @Override
    public boolean isAvailable() {
        return super.isAvailable();
    }

    @Override
    protected boolean connectCore() {
        try {
            if (!hidTalk.connectCore()) {
                return false;
            }
            try {
                // Waits 600 ms after the HID link opens before selecting the tag protocol; an
                // interrupt is printed and the connect goes on.
                Thread.sleep(600);
            } catch (InterruptedException ex) {
                Exceptions.printStackTrace(ex);
            }
            racomNfc.protocolSelectM24LR64();
            // Any earlier poll timer is cancelled before a new one is made, so at most one poll
            // timer runs at a time.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            timer = new Timer();

            // The first poll runs at once, then every 500 ms.
            timer.schedule(new RampiReader(this), 0, 500);
            if (raioProvider != null) {
                raioProvider.openIfClosed("NFC Feedback", ioLog);
            }
        } catch (NfcException ex) {
            ioLog.getErr().println(ex.toString());
            // Without the tag protocol the wand can't poll, so it does not count as connected.
            hidTalk.disconnectCore();
            return false;
        }
        this.setAvailable(true);
        // The result comes from the live link, so it is false if the link has closed since it
        // opened.
        return hidTalk.isConnected();
    }

    protected boolean disconnectCore() {

        // If the HID side can't take its lock, the poll timer keeps running and false is returned.
        if (!hidTalk.disconnectCore()) {
            return false;
        }
        // The timer is read once, because a poll that fails its exchange disconnects too.
        Timer pollTimer = timer;
        if (pollTimer != null) {
            pollTimer.cancel();
            timer = null;
        }
        return true;
    }

    public void uploadEEProm(Device d, int address, byte[] data, int length, AtomicBoolean cancelled) throws TransferFailException {
        // checkNFC runs first, and a TransferFailException from it stops the upload before any
        // write.
        RacomNfc.checkNFC(d);
        try {
            // A false result from the write becomes an exception here, whereas putNfcEeprom below
            // returns it.
            if (!racomNfc.putNfcEeprom(address, data, length, cancelled)) {
                throw new TransferFailException(null, "putNfcEeprom Failed");
            }
        } catch (IOException ex) {
            throw new TransferFailException(null, "putNfcEeprom Failed", ex);
        }
    }

    @Override
    public boolean isCapable(ControlDeviceAbility thing) {
        // Only SEND_NFC and PRIMARY are reported.
        return ControlDeviceAbility.SEND_NFC.equals(thing) || ControlDeviceAbility.PRIMARY.equals(thing);
    }

    /**
     * Uses its own cancellation flag. If the read fails, nothing is published and false is
     * returned.
     */
    private boolean foundUid(final NFCVInventory inventory) {
        AtomicBoolean cancelled = new AtomicBoolean(false);
        try {
            NfcInfo nfcInfoWithInventory = racomNfc.getNfcInfoWithInventory(inventory, cancelled);
            RacomImpl.publishToInstanceContext(nfcInfoWithInventory);
            return true;
        } catch (NfcException ex) {
            LOG.error("Found NFC inventory but failed read");
            return false;
        }
    }

    private void lostUid(String oldUid) {
        // Publishes the UID that is no longer seen.
        RacomImpl.publishToInstanceContext(new NfcLostDevice(oldUid));
    }

    @Override
    public String getCurrentUid() {
        return racomNfc.getLastUid();
    }

    @Override
    public byte[] getCommsVersion() {
        return new byte[]{1, 1, 1};
    }

    @Override
    protected void internalHouseUpdate(Integer house, Integer extendedHouse) {
        // Do nothing
    }

    @Override
    public NfcAdopter checkNFC(Device d) throws TransferFailException {
        return RacomNfc.checkNFC(d);
    }

    @Override
    public boolean putNfcEeprom(int address, byte[] data, int length, AtomicBoolean cancelled) throws TransferFailException {
        try {
            return racomNfc.putNfcEeprom(address, data, length, cancelled);
        } catch (IOException ex) {
            throw new TransferFailException(null, "IO Error", ex);
        }
    }

    @Override
    public byte[] readNfcEeprom(int address, int length, AtomicBoolean cancelled) throws TransferFailException {
        try {
            return racomNfc.readNfcEEProm(address, length, cancelled);
        } catch (IOException ex) {
            throw new TransferFailException(null, "IO Error", ex);
        }
    }

    /**
     * Only disconnects; the poll reconnects afterwards with connect().
     */
    public void restartRampi() throws IOException {
        disconnect();
    }

    private class RampiReader extends TimerTask {
        private final NfcWand wand;

        private RampiReader(NfcWand nfcWand) {
            this.wand = nfcWand;
        }

        /**
         * One poll: reads the tag inventory and compares its UID with racomNfc's last UID to
         * decide between found, still present and lost.
         */
        @Override
        public void run() {
            try {
                NFCV nfc = wand.racomNfc.getNfc();

                NFCVInventory inventory = nfc.getInventory();
                String lastUid = wand.racomNfc.getLastUid();
                if (inventory == null) {
                    System.out.println("Null reply");
                    // No reply means no tag. A recorded UID is cleared before NfcLostDevice is
                    // published, so the next tag found counts as new.
                    if (lastUid != null) {
                        wand.racomNfc.setLastUid(null);
                        lostUid(lastUid);
                        if (wand.racomNfc != null) {
                            System.out.println("NFC: Lost");
                        }
                    }
                    return;
                }
                NFCVErrorCode status = inventory.getStatus();

                if (status.equals(NFCVErrorCode.ANSWER_OK)) {
                    // Only a reply with DSFID 0xff and exactly 15 data bytes is accepted; anything
                    // else is ignored and leaves the recorded UID alone.
                    if (inventory.getDsfid() != 0xff) {
                        return;
                    }

                    if (inventory.getData().length != 15) {
                        return;
                    }

                    // A UID equal to the recorded one is just stored again, so a tag left on the
                    // wand is published only once.
                    if (!inventory.getUid().equals(getCurrentUid())) {
                        // New UID
                        System.out.println("NFC: Found Device: " + inventory.getUid());
                        ioLog.getOut().println("NFC: Found Device: " + inventory.getUid());
                        // A failed read leaves the UID unrecorded, so the next poll tries again.
                        if (!wand.foundUid(inventory)) {
                            return;
                        }
                    }
                    wand.racomNfc.setLastUid(inventory.getUid());

                } else if (status.equals(NFCVErrorCode.ERROR_NOTAGORWAIT) || status.equals(NFCVErrorCode.ERROR_FRAMESTART)) {
                    // These statuses keep the recorded UID; the description is logged only while a
                    // tag is recorded.
                    if (getCurrentUid() != null) {
                        ioLog.getErr().println(status.getDescription());
                    }

                } else if (status.equals(NFCVErrorCode.ERROR_PROTOCOL) || status.equals(NFCVErrorCode.ERROR_NOTAGTIMEOUT)) {
                    if (wand.racomNfc != null) {
                        System.out.println("NFC: Lost with error");
                    }
                    ioLog.getErr().println("Error " + status.toString());
                    // Recovers by disconnecting, waiting 500 ms and reconnecting from inside the
                    // poll; an IOException from the disconnect is ignored.
                    try {
                        System.out.println("RESTART RAMPI");
                        restartRampi();
                    } catch (IOException ex) {
                    }
                    Thread.sleep(500);
                    connect();
                } else {
                    System.out.println("Status: " + status.toString());
                    return;
                }

            } catch (NfcException ex) {
                // Only the lost-connection failure from the HID send disconnects the wand; other
                // NFC errors are just logged.
                if ("java.io.IOException: Lost Connection".equals(ex.getMessage())) {
                    disconnect();
                }
                ioLog.getErr().println("NFC: " + ex.getMessage());
            } catch (Exception ex) {
                ioLog.getErr().println(ex);

            }
        }
    }

    /**
     * Returns a new reversed copy and leaves the input untouched: [1, 2, 3] gives [3, 2, 1], null
     * gives null and an empty array gives an empty array.
     */
    public static byte[] reverse(byte[] array) {
        if (array == null) {
            return null;
        }
        int len = array.length;
        byte[] reversed = new byte[len];
        for (int i = 0; i < len; i++) {
            reversed[i] = array[(len - 1) - i];
        }
        return reversed;
    }
}
