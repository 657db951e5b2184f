// Stands in for the RAMPI USB gateway 04D8:F30D: on reports 3/9 its own EEPROM and version, on
// reports 2/8 its RF link to the wireless devices (set-id, send with a tx count that runs down as
// it transmits, poll for heard words, restart FE 55 AA), on reports 1/7 its NFC reader with a tag.
// Restarting drops the link for a moment, forgets the house, and runs its bootloader: when the
// upgrade status byte (17) was cleared it takes the image's version from the info block at 32
// (type, subtype, bootloader and firmware version) and reports FLASHOK (1) at 17.
package com.dradelio.stubs;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Rampi extends HidStandIns.Device {
    private static final int TX_MILLIS = 40;

    public final byte[] eeprom = new byte[0x10000];
    public final HidStandIns.NfcReader nfc = new HidStandIns.NfcReader();
    /** Words sent on air, "H1 R5 C1 49 1 3": house, room, channel, instruction, data, sub data. */
    public final List<String> sent = new CopyOnWriteArrayList<>();
    /** Memory of the wireless devices by room << 8 | channel, written by instruction 11 (data at the sub data address). */
    public final Map<Integer, byte[]> memory = new HashMap<>();
    /** House and extended house set by set-id; null after power-on. */
    public Integer house;
    public Integer extendedHouse;
    public byte[] version;
    private final Deque<byte[]> heard = new ArrayDeque<>();
    private int txCount;
    private long sentAt;

    Rampi() {
        super("standin/rampi", "Rako Controls", "RAMPI", 0x04D8, 0xF30D);
        Arrays.fill(eeprom, (byte) 0xFF);
        System.arraycopy(new byte[]{20, 1, 1, 0, 5, 1, 0, 5}, 0, eeprom, 32, 8);
        version = Arrays.copyOfRange(eeprom, 37, 40);
    }

    /** A wireless device's word reaches the RAMPI: flags bit 1 wired, 2 not a plate, 3 relayed. */
    public synchronized void hear(int room, int channel, int cmd, int data, int sub, int flags) {
        heard.add(new byte[]{(byte) (flags | 1), (byte) room, (byte) channel, (byte) cmd, (byte) data, (byte) sub});
    }

    public byte[] memoryOf(int room, int channel) {
        return memory.computeIfAbsent(room << 8 | channel, k -> new byte[256]);
    }

    List<byte[]> output(byte[] r) {
        int cmd = r.length > 1 ? r[1] & 0xFF : -1;
        if (r[0] == 1) {
            byte[] answer = nfc.handle(r);
            return answer == null ? List.of() : List.of(answer);
        }
        if (r[0] == 3) {
            int address = u8(r, 2) | u8(r, 3) << 8;
            int length = u8(r, 4);
            if (cmd == 2) {
                System.arraycopy(r, 5, eeprom, address, length);
                return reply(9, cmd, r[2], r[3], length);
            }
            if (cmd == 3) {
                byte[] data = Arrays.copyOfRange(eeprom, address, address + length);
                return reply(9, concat(new byte[]{3, r[2], r[3], (byte) length}, data));
            }
            return cmd == 5 ? reply(9, 5, 0, 0, version[0], version[1], version[2]) : List.of();
        }
        if (r[0] != 2) {
            return List.of();
        }
        switch (cmd) {
            case 0xFE:
                if (u8(r, 2) == 0x55 && u8(r, 3) == 0xAA) {
                    restart();
                }
                return List.of();
            case 2:
                house = u8(r, 7);
                extendedHouse = u8(r, 8);
                return reply(8, 3, 0, 0, 0, 0, 0, house, extendedHouse);
            case 3:
                return reply(8, 3, 0, 0, 0, 0, 0, house == null ? 0 : house, extendedHouse == null ? 0 : extendedHouse);
            case 1:
                int room = u8(r, 2), channel = u8(r, 3), instruction = u8(r, 4), data = u8(r, 5), sub = u8(r, 6);
                sent.add(String.format("H%s R%d C%d %d %d %d", house, room, channel, instruction, data, sub));
                if (instruction == 11) {
                    memoryOf(room, channel)[sub] = (byte) data;
                }
                txCount = u8(r, 7);
                sentAt = System.currentTimeMillis();
                return poll();
            case 0:
                return poll();
            default:
                return List.of();
        }
    }

    /** {1, tx count still to send, flags, room, channel, instruction, data, sub data}; flags bit 0 marks a new word. */
    private synchronized List<byte[]> poll() {
        int left = Math.max(0, txCount - (int) ((System.currentTimeMillis() - sentAt) / TX_MILLIS));
        byte[] word = heard.isEmpty() ? new byte[6] : heard.poll();
        return reply(8, concat(new byte[]{1, (byte) left}, word));
    }

    private synchronized void restart() {
        house = null;
        extendedHouse = null;
        txCount = 0;
        heard.clear();
        nfc.reset();
        if (eeprom[17] == 0) {
            version = Arrays.copyOfRange(eeprom, 37, 40);
            eeprom[16] = 0;
            eeprom[17] = 1;
        }
        bus.unplug(this, 300);
    }

    private static int u8(byte[] r, int i) {
        return i < r.length ? r[i] & 0xFF : 0;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static List<byte[]> reply(int reportId, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        return reply(reportId, bytes);
    }

    /** A 64-byte input report. */
    private static List<byte[]> reply(int reportId, byte[] payload) {
        byte[] report = new byte[64];
        report[0] = (byte) reportId;
        System.arraycopy(payload, 0, report, 1, payload.length);
        return List.of(report);
    }
}
