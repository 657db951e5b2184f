// Stands in for a Raklink on the CAN bus with RAK boxes behind it on its RS485 link: it carries the
// RAK485 requests put on the bus to it (frame [F5, box | 80 when a reply is wanted, circuit,
// instruction, d1-d4]) to its boxes, which answer [FA, data] from their identity, memory, circuits
// and uptime; a box's bootloader checks the upgrade image in its memory when it restarts.
package com.dradelio.stubs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import static com.dradelio.stubs.CanBus.bytes;
import static com.dradelio.stubs.CanBus.u;

public class RakLink extends CanBus.Wired {

    static final byte[] BLANK = bytes(0xFF, 0xFF, 0xFF, 0xFF);

    /** A RAK box: identity, external (M24) memory with its device info at 32, circuits' memory, display. */
    public static class Box {
        final int type, subType;
        final byte[] version;
        final byte[] ext = new byte[0x2100];
        final byte[][] circuits;
        /** Identities set by SETID, by circuit (170 = the box). */
        final Map<Integer, byte[]> ids = new HashMap<>();
        char display;
        int displayTime, restarts;
        long bootedAt = System.currentTimeMillis();
        /** The last image its bootloader ran after a good checksum (hex), or "bad". */
        String firmware = "none";

        Box(int type, int subType, byte[] version, int circuits) {
            this.type = type;
            this.subType = subType;
            this.version = version;
            this.circuits = new byte[circuits][256];
            System.arraycopy(bytes(type, subType, 1, 0, 5, version[0], version[1], version[2]), 0, ext, 32, 8);
        }

        /** The answer to a request, null when none. */
        byte[] request(int circuit, int instruction, int d1, int d2, int d3, int d4) {
            long up = (System.currentTimeMillis() - bootedAt) / 1000;
            switch (instruction) {
                case 251: // are-you-there: type, sub type, version
                    return bytes(type, subType, version[0], version[1], version[2]);
                case 249: // set id [device, room 7-0, room 9-8 | unique id 5-0 << 2, unique id 13-6]
                    ids.put(circuit, bytes(d1, d2, d3, d4));
                    return null;
                case 248: { // who-am-I: the id, last byte first
                    byte[] id = ids.get(circuit);
                    return id == null ? null : bytes(id[3], id[2], id[1], id[0]);
                }
                case 241: { // external write [address 7-0, address 14-8 | 80 for two bytes, data, data]
                    int at = d1 | (d2 & 0x7F) << 8;
                    ext[at] = (byte) d3;
                    if ((d2 & 0x80) != 0) {
                        ext[at + 1] = (byte) d4;
                    }
                    return null;
                }
                case 36: { // motherboard read [address 16-bit LE, 0, source]: External, Uptime, ReadChannelStatus
                    int at = d1 | d2 << 8;
                    if (d4 == 1) {
                        return Arrays.copyOfRange(ext, at, at + 4);
                    } else if (d4 == 12) {
                        return bytes((int) up, (int) (up >> 8), (int) (up >> 16), (int) (up >> 24));
                    } else if (d4 == 14 && at >> 8 < circuits.length) { // circuit, restarts, 0, 0, 0, uptime 24-bit LE
                        byte[] status = bytes(at >> 8, restarts, 0, 0, 0, (int) up, (int) (up >> 8), (int) (up >> 16));
                        return Arrays.copyOfRange(status, at & 7, (at & 7) + 4);
                    }
                    return BLANK;
                }
                case 53: // read channel [flags, source, address 16-bit LE]: a circuit's EEPROM
                    return circuit < circuits.length && d2 == 0 ? Arrays.copyOfRange(circuits[circuit], d3, d3 + 4) : BLANK;
                case 16: // legacy CAN instruction [d3, d2, room, instruction]: 11 writes d2 at d3 of the circuit
                    if (d4 == 11 && circuit < circuits.length) {
                        circuits[circuit][d1] = (byte) d2;
                    }
                    return null;
                case 54: // display [character, 0, 0, time]
                    display = (char) d1;
                    displayTime = d4;
                    return null;
                case 244: // reset [0, AA, 55, 0]
                    if (d2 == 0xAA && d3 == 0x55) {
                        restart();
                    }
                    return null;
                default:
                    return null;
            }
        }

        /**
         * Restarts; an upgrade is pending when its status byte (17) was cleared: the header at 16 gives
         * [flags, status, image address 16-bit LE, length 16-bit LE, checksum 16-bit LE]; the image's
         * byte sum plus the checksum must be 0 modulo 65536. Status 1 (flash OK) or 3 is left at 17.
         * The header all FF (bootloader exited) is a plain restart.
         */
        void restart() {
            restarts++;
            bootedAt = System.currentTimeMillis();
            if (ext[17] != 0 || Arrays.equals(Arrays.copyOfRange(ext, 16, 20), BLANK)) {
                return;
            }
            int start = u(ext, 18) | u(ext, 19) << 8, length = u(ext, 20) | u(ext, 21) << 8;
            int sum = u(ext, 22) | u(ext, 23) << 8;
            for (int i = start; i < start + length; i++) {
                sum += ext[i] & 0xFF;
            }
            boolean good = length > 0 && sum % 65536 == 0;
            ext[17] = (byte) (good ? 1 : 3);
            firmware = good ? HexFormat.of().withUpperCase().formatHex(ext, start, start + length) : "bad";
        }
    }

    public final Map<Integer, Box> boxes = new TreeMap<>();

    public RakLink(int room, int channel, int uniqueId) {
        super(room, channel, uniqueId, 20, 1, new byte[]{1, 1, 0});
        boxes.put(1, new Box(0x40, 1, new byte[]{1, 2, 0}, 4));
        boxes.put(2, new Box(0x41, 1, new byte[]{1, 2, 0}, 4));
    }

    @Override
    protected CanBus.Frame other(int instruction, byte[] f) {
        Box box = boxes.get(u(f, 1) & 0x0F);
        if (instruction != 0xF5 || box == null) {
            return null;
        }
        byte[] answer = box.request(u(f, 2), u(f, 3), u(f, 4), u(f, 5), u(f, 6), u(f, 7));
        return answer == null || (u(f, 1) & 0x80) == 0 ? null
                : new CanBus.Frame(uniqueId, room, channel, BridgeStandIn.concat(bytes(0xFA), answer));
    }
}
