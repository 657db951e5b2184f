/*
 * Tests RacomNfc against a stub CR95HF reader that holds one tag UID and its memory. The tests
 * cover the reader states whose codes the poll acts on, inventory and system info, EEPROM reads
 * and writes at unaligned addresses, and the checkNFC rules that match a device's NFC UID against
 * the last tag found. The anonymous RacomNfc sends every exchange through the stub and records
 * logged errors and progress in fields the tests inspect.
 */
package com.dradelio.nfc;

import com.dradelio.raapi.Device;
import com.dradelio.raapi.NfcAdopter;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.stubs.Cr95hfReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

class RacomNfcTest {
    static final byte[] UID = {(byte) 0xE0, 0x02, 0x2C, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A};
    static final String UID_TEXT = "E0022C123456789A";

    final Cr95hfReader reader = new Cr95hfReader();
    final List<String> errors = new ArrayList<>();
    /**
     * Cancellation flag that stays false; it is passed wherever a test expects the transfer to
     * run.
     */
    final AtomicBoolean no = new AtomicBoolean(false);
    /**
     * When set, every exchange returns null, as if the wand had been pulled out.
     */
    boolean unplugged;
    /**
     * Sum of every progress amount reported during a test.
     */
    int progressed;

    /** As NfcWand wires it: NFC output report 1, input report 7, the whole input report back. */
    final RacomNfc nfc = new RacomNfc() {
        public void logError(String error) {
            errors.add(error);
        }

        public byte getOutHidType() {
            return 1;
        }

        public byte getInHidType() {
            return 7;
        }

        public void progress(int amount) {
            progressed += amount;
        }

        public byte[] sendAndRecieve(byte reportType, byte[] txData, int timeout) {
            // The report is byte 0 as the report type, followed by the tx data unchanged.
            byte[] report = new byte[txData.length + 1];
            report[0] = reportType;
            System.arraycopy(txData, 0, report, 1, txData.length);
            return unplugged ? null : reader.handle(report);
        }
    };

    @AfterEach
    void clearSharedUid() {
        // lastUid is static and therefore shared by all instances and tests. Clearing it keeps one
        // test's UID from affecting the next; checkNFC reports "No NFC device in range" only while
        // it is null.
        RacomNfc.lastUid = null;
    }

    @Test
    void readerStatesGiveTheCodesThePollActsOn() throws Exception {
        // The reader answers an echo while it is plugged in, even before protocol select.
        assertTrue(nfc.echo());
        reader.setTag(UID);
        // Before protocol select the reader refuses SendRecv: the poll restarts the wand on this.
        NFCVInventory unselected = nfc.getNfc().getInventory();
        assertEquals(NFCVErrorCode.ERROR_PROTOCOL, unselected.getStatus());
        assertThrows(NfcException.class, () -> nfc.getNfcInfoWithInventory(unselected, no));

        nfc.protocolSelectM24LR64();
        reader.setTag(null);
        // Once the protocol is selected but no tag is present, inventory gives null, not a status.
        assertNull(nfc.getNfc().getInventory(), "no tag is a lost tag to the poll");
        NfcException read = assertThrows(NfcException.class, () -> nfc.readNfcEEProm(0, 4, no));
        // The failed read reports the reader's no-tag code in its message.
        assertTrue(read.getMessage().contains(NFCVErrorCode.ERROR_NOTAGORWAIT.getDescription()));
        assertFalse(nfc.putNfcEeprom(0, new byte[4], 4, no));
        // Across the failed read and the failed write, exactly one error is logged.
        assertEquals(1, errors.size());

        unplugged = true;
        assertFalse(nfc.echo());
        // With no reply at all, echo is false and inventory is null, while system info throws.
        assertNull(nfc.getNfc().getInventory());
        assertThrows(NfcException.class, () -> nfc.getNfc().getSystemInfo());
    }

    @Test
    void inventoryFindsTheTagAndSystemInfoConfirmsIt() throws Exception {
        nfc.protocolSelectM24LR64();
        reader.setTag(UID);
        NFCVInventory inventory = nfc.getNfc().getInventory();
        // What the poll checks before it reports a found tag.
        assertEquals(NFCVErrorCode.ANSWER_OK, inventory.getStatus());
        // DSFID 0xFF and a 15-byte answer are checked together with ANSWER_OK.
        assertEquals(0xFF, inventory.getDsfid());
        assertEquals(15, inventory.getData().length);
        // The UID text is the eight UID bytes in order as upper-case hex.
        assertEquals(UID_TEXT, inventory.getUid());
        assertEquals(UID_TEXT, nfc.getNfcInfoWithInventory(inventory, no).getUid());
        // 8192 bytes, the 8 KB limit used by the past-the-end checks below.
        assertEquals(8192, nfc.getNfc().getSystemInfo().getMemorySize());

        // A set cancellation flag makes the info read throw instead of returning.
        assertThrows(NfcException.class, () -> nfc.getNfcInfoWithInventory(inventory, new AtomicBoolean(true)));
        reader.setTag(new byte[]{(byte) 0xE0, 0x02, 0x2C, 0, 0, 0, 0, 1});
        assertThrows(NfcException.class, () -> nfc.getNfcInfoWithInventory(inventory, no), "another tag answered");
        reader.setTag(null);
        // The inventory answer is kept, so these calls check against the tag that is present now.
        assertThrows(NfcException.class, () -> nfc.getNfcInfoWithInventory(inventory, no));
    }

    @Test
    void eepromBytesAtUnalignedAddressesAcrossBlocksAndSectors() throws Exception {
        nfc.protocolSelectM24LR64();
        reader.setTag(UID);
        byte[] memory = reader.memory();
        for (int i = 0; i < memory.length; i++) {
            // A pattern in which neighbouring bytes differ, so a shifted or misaligned copy fails
            // the comparison.
            memory[i] = (byte) (i * 7 + 3);
        }
        byte[] before = memory.clone();
        // Blocks 25..75: more than 8 blocks, across the sectors starting at blocks 32 and 64.
        assertArrayEquals(Arrays.copyOfRange(before, 101, 301), nfc.readNfcEEProm(101, 200, no));

        // Bytes 126..132: the end of block 31, all of block 32, the start of block 33.
        byte[] data = {11, 12, 13, 14, 15, 16, 17, 99};
        // The count is 7, so the eighth byte, 99, must not be written.
        assertTrue(nfc.putNfcEeprom(126, data, 7, no));
        byte[] expected = before.clone();
        System.arraycopy(data, 0, expected, 126, 7);
        assertArrayEquals(expected, memory);
        // Progress adds up to 7, the number of bytes written.
        assertEquals(7, progressed);
        // Reading 125..133 shows that the bytes on both sides of the write are untouched.
        assertArrayEquals(Arrays.copyOfRange(expected, 125, 134), nfc.readNfcEEProm(125, 9, no));

        // Cancellation makes a read return null and a write return false, with nothing thrown.
        assertNull(nfc.readNfcEEProm(0, 4, new AtomicBoolean(true)));
        assertFalse(nfc.putNfcEeprom(0, data, 4, new AtomicBoolean(true)));
        // Past the 8 KB the tag answers with an error.
        NfcException past = assertThrows(NfcException.class, () -> nfc.readNfcEEProm(8190, 4, no));
        // Reading 8190..8193 runs past the end of the 8 KB memory, and the tag answers with its
        // error code.
        assertTrue(past.getMessage().contains(NFCVErrorCode.ERROR_TAG.getDescription()));
        assertFalse(nfc.putNfcEeprom(8192, data, 4, no));
        // The refused write at 8192 leaves memory unchanged.
        assertArrayEquals(expected, memory);
    }

    @Test
    void checkNfcAcceptsOnlyAnAdopterOfTheTagInRange() throws Exception {
        Device plain = device(null, Device.class);
        Device unassigned = device(null, Device.class, NfcAdopter.class);
        Device own = device(UID_TEXT, Device.class, NfcAdopter.class);
        Device other = device("E0022C0000000001", Device.class, NfcAdopter.class);

        // A device that is not an NfcAdopter is rejected before any UID is looked at.
        assertEquals("Device does not support NFC", assertThrows(TransferFailException.class, () -> RacomNfc.checkNFC(plain)).getMessage());
        // With no lastUid, even the matching device is rejected.
        assertEquals("No NFC device in range", assertThrows(TransferFailException.class, () -> RacomNfc.checkNFC(own)).getMessage());

        nfc.protocolSelectM24LR64();
        reader.setTag(UID);
        nfc.setLastUid(nfc.getNfc().getInventory().getUid());
        assertSame(own, RacomNfc.checkNFC(own));
        // A device without an NFC UID accepts whatever tag is in range.
        assertSame(unassigned, RacomNfc.checkNFC(unassigned));
        // A device whose UID differs from lastUid is rejected.
        assertEquals("A different NFC device is in range", assertThrows(TransferFailException.class, () -> RacomNfc.checkNFC(other)).getMessage());
    }

    /**
     * Dynamic proxy that implements the given interfaces. It answers getNfcUid with nfcUid and
     * returns null for every other call.
     */
    static Device device(String nfcUid, Class<?>... types) {
        return (Device) Proxy.newProxyInstance(RacomNfcTest.class.getClassLoader(), types,
                (proxy, method, args) -> method.getName().equals("getNfcUid") ? nfcUid : null);
    }
}
