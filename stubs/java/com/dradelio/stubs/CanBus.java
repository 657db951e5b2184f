// Stands in for a wired (CAN) network behind a bridge or hub: its wired devices answer the
// frames put on the bus as com.dradelio.action.ActionHandler's layouts say, report diagnostic
// records from their state and take new firmware through the CAN bootloader (room 1008).
package com.dradelio.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CanBus {

    /** A wired device: address, identity and memory by source id (EEPROMSource wire codes). */
    public static class Wired {
        public final int room, channel, uniqueId, type, subType;
        public final byte[] version;
        public final Map<Integer, byte[]> memory = new HashMap<>();
        /** Answered who-am-I and was then asked are-you-there: silent on repeat polls. */
        boolean found;
        /** Output state from the frames heard, restarts (sub-command 244) and frames received. */
        int level, scene, restarts, received;
        long bootedAt = System.currentTimeMillis();
        /** Measured supply (0.1 V) and temperature (0.1 C). */
        int mains = 2300, busVolts = 240, auxVolts = 118, celsius = 315;
        /** Bootloader: the image being received from its start address and its byte sum. */
        ByteArrayOutputStream image;
        int imageStart, imageSum;
        /** The last image run after a good checksum ("START:HEX"), or "bad". */
        public String firmware = "none";

        public Wired(int room, int channel, int uniqueId, int type, int subType, byte[] version) {
            this.room = room;
            this.channel = channel;
            this.uniqueId = uniqueId;
            this.type = type;
            this.subType = subType;
            this.version = version;
            memory.put(0, new byte[256]);
            memory.put(1, new byte[4096]);
        }

        boolean at(int room, int channel) {
            return (room == 0 || room == this.room) && (channel == 0 || channel == this.channel);
        }

        /** Updates its state from a frame addressed to it. */
        void heard(byte[] data) {
            received++;
            switch (u(data, 0)) {
                case 0: // off
                    level = 0;
                    scene = 0;
                    break;
                case 0x0C: // level [0C, level, level] and sub-command 52 [34, rate, level]
                case 0x34:
                    level = u(data, 2);
                    break;
                case 0x31: // scene [31, 1, scene]
                    scene = u(data, 2);
                    break;
                case 0xF4: // reset [F4, AA, 55]
                    if (u(data, 1) == 0xAA && u(data, 2) == 0x55) {
                        restarts++;
                        bootedAt = System.currentTimeMillis();
                        level = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        /** Diagnostic record of an EEPROMSource code 4-13, from the device's state; null for others. */
        byte[] record(int source) {
            long up = (System.currentTimeMillis() - bootedAt) / 1000;
            switch (source) {
                case 4: // status: level, scene, restarts
                    return bytes(level, scene, restarts, 0, 0, 0, 0);
                case 5: // mains voltage and frequency (0.1 Hz)
                    return bytes(mains, mains >> 8, 500, 500 >> 8, 0, 0);
                case 6: // CAN supply voltages
                case 9:
                    return bytes(busVolts, busVolts >> 8, 0, 0, 0);
                case 7:
                    return bytes(celsius, celsius >> 8, 0, 0, 0);
                case 8:
                    return bytes(auxVolts, auxVolts >> 8, 0, 0);
                case 10: // CAN status: tx and rx error counts, frames received
                case 11:
                    return bytes(0, 0, received);
                case 12: // seconds since the last start
                    return bytes((int) up, (int) (up >> 8), (int) (up >> 16), (int) (up >> 24));
                case 13: // identity: type, sub type, unique id, version, room, channel
                    return bytes(type, subType, uniqueId >> 8, uniqueId, version[0], version[1], version[2], room >> 8, room, channel);
                default:
                    return null;
            }
        }

        /** A bootloader frame for its type: control (reset checksum at an address, check and run) or 8 data bytes. */
        void boot(boolean control, byte[] data) {
            if (!control && image != null) {
                image.writeBytes(data);
                for (byte b : data) {
                    imageSum += b & 0xFF;
                }
            } else if (control && u(data, 5) == 2) {
                imageStart = u(data, 0) | u(data, 1) << 8 | u(data, 2) << 16;
                image = new ByteArrayOutputStream();
                imageSum = 0;
            } else if (control && u(data, 5) == 3 && image != null) {
                boolean good = (imageSum + (u(data, 6) | u(data, 7) << 8)) % 65536 == 0;
                firmware = good ? Integer.toHexString(imageStart).toUpperCase() + ":" + HexFormat.of().withUpperCase().formatHex(image.toByteArray()) : "bad";
                image = null;
            }
        }

        /** Answer to an instruction CanBus does not know; none by default. */
        protected Frame other(int instruction, byte[] data) {
            return null;
        }

        Frame reply(int... data) {
            byte[] b = new byte[data.length];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) data[i];
            }
            return new Frame(uniqueId, room, channel, b);
        }
    }

    /** A frame on the bus from the device with this unique id at room/channel. */
    public record Frame(int uniqueId, int room, int channel, byte[] data) {
        /** As the bridge reports it: "*head,length,data", head = uid 13-6, uid 5-0 << 2 | room 9-8, room 7-0, channel. */
        public String line() {
            byte[] head = {(byte) (uniqueId >> 6), (byte) ((uniqueId & 0x3F) << 2 | room >> 8 & 3), (byte) room, (byte) channel};
            HexFormat hex = HexFormat.of().withUpperCase();
            return "*" + hex.formatHex(head) + "," + hex.toHexDigits((byte) data.length) + "," + hex.formatHex(data);
        }
    }

    public final List<Wired> devices = new CopyOnWriteArrayList<>();

    /** Puts data (instruction, d1...) on the bus addressed to room/channel (0 = all); the frames the devices answer. */
    public synchronized List<Frame> send(int room, int channel, byte[] data) {
        List<Frame> replies = new ArrayList<>();
        int instruction = data.length == 0 ? -1 : data[0] & 0xFF;
        if (room == 1008) { // bootloader: channel = type * 4 for control frames, + 1 for data frames
            devices.stream().filter(d -> d.type == channel >> 2).forEach(d -> d.boot((channel & 3) == 0, data));
            return replies;
        }
        for (Wired d : devices) {
            if (instruction == 0xF7) {
                // who-am-I: d1 = 1 starts a new poll; devices not yet found answer from their own address
                if (data.length > 1 && data[1] == 1) {
                    d.found = false;
                }
                if (!d.found) {
                    replies.add(d.reply(0xF7));
                }
            } else if (d.at(room, channel)) {
                d.heard(data);
                Frame reply = answer(d, instruction, data);
                if (reply != null) {
                    replies.add(reply);
                }
            }
        }
        return replies;
    }

    /** A device's answer to a frame addressed to it; null when it does not answer. */
    protected Frame answer(Wired d, int instruction, byte[] data) {
        switch (instruction) {
            case 0xFB: // are-you-there: [FB, type, subtype, version...]
                d.found = true;
                return d.reply(0xFB, d.type, d.subType, d.version[0], d.version[1], d.version[2]);
            case 0x24: { // read: [24, address 24-bit LE, source, length] -> [FA, data...] or NAK [F9]
                int address = u(data, 1) | u(data, 2) << 8 | u(data, 3) << 16;
                byte[] mem = u(data, 4) >= 4 ? d.record(u(data, 4)) : d.memory.get(u(data, 4));
                int length = u(data, 5);
                if (mem == null || address + length > mem.length) {
                    return d.reply(0xF9);
                }
                byte[] reply = new byte[length + 1];
                reply[0] = (byte) 0xFA;
                System.arraycopy(mem, address, reply, 1, length);
                return new Frame(d.uniqueId, d.room, d.channel, reply);
            }
            case 0x22: // write internal: [22, address 16-bit LE, data...]
            case 0x23: { // write external: [23, address 24-bit LE, data...]
                int start = instruction == 0x22 ? 3 : 4;
                int address = u(data, 1) | u(data, 2) << 8 | (instruction == 0x23 ? u(data, 3) << 16 : 0);
                byte[] mem = d.memory.get(instruction == 0x22 ? 0 : 1);
                if (address + data.length - start <= mem.length) {
                    System.arraycopy(data, start, mem, address, data.length - start);
                }
                return null;
            }
            default:
                return d.other(instruction, data);
        }
    }

    static byte[] bytes(int... data) {
        byte[] b = new byte[data.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) data[i];
        }
        return b;
    }

    static int u(byte[] data, int i) {
        return i < data.length ? data[i] & 0xFF : 0;
    }
}
