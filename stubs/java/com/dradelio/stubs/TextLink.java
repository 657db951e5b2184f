// Stands in for the text command link of wireless control devices (the RA-USB's): a line in,
// the answer lines out, with the commands of the bridge's text link. Each understood line is echoed
// and followed by "OK" ("ver" adds the banner, "st" the status line), anything else by "Invalid!".
// It keeps the house, room, channel and write address selected and sends each command on air as a
// word (instruction, data, sub data) as the RAMPI does; "DA:" is instruction 11, which writes the
// byte into the selected device's memory at the selected address.
package com.dradelio.stubs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TextLink {
    private final String banner;
    public int house = 1;
    public int room;
    public int channel;
    public int address;
    /** Words sent on air, "H1 R5 C1 49 1 3": house, room, channel, instruction, data, sub data. */
    public final List<String> sent = new CopyOnWriteArrayList<>();
    /** Memory of the wireless devices by room << 8 | channel, written by instruction 11. */
    public final Map<Integer, byte[]> memory = new HashMap<>();

    public TextLink(String banner) {
        this.banner = banner;
    }

    public byte[] memoryOf(int room, int channel) {
        return memory.computeIfAbsent(room << 8 | channel, k -> new byte[256]);
    }

    public List<String> line(String line) {
        if (line.isBlank()) {
            return List.of();
        }
        String[] w = line.trim().split("[\\s,]+");
        int[] a = new int[w.length];
        try {
            for (int i = 1; i < w.length; i++) {
                a[i] = Integer.parseInt(w[i]);
            }
            switch (w[0].toLowerCase()) {
                case "ver":
                    return List.of(line, banner, "OK");
                case "st":
                    return List.of(line, String.format("HO:%d RO:%d CH:%d GR:0", house, room, channel), "OK");
                case "ho":
                    house = a[1];
                    break;
                case "ro":
                    room = a[1] | (w.length > 2 ? a[2] << 8 : 0);
                    break;
                case "ch":
                    channel = a[1];
                    break;
                case "add:":
                    address = a[1];
                    break;
                case "da:":
                    memoryOf(room, channel)[address & 0xFF] = (byte) a[1];
                    send(11, a[1], address);
                    break;
                case "co":
                    send(a[1], 0, 0);
                    break;
                case "sc":
                    send(0x31, 1, a[1]);
                    break;
                case "off":
                    send(0, 0, 0);
                    break;
                case "lev":
                    send(0x0C, a[1], a[1]);
                    break;
                case "subc":
                    send(a[1], w.length > 2 ? a[2] : 0, w.length > 3 ? a[3] : 0);
                    break;
                default:
                    return List.of(line, "Invalid!");
            }
        } catch (RuntimeException malformed) {
            return List.of(line, "Invalid!");
        }
        return List.of(line, "OK");
    }

    private void send(int instruction, int data, int sub) {
        sent.add(String.format("H%d R%d C%d %d %d %d", house, room, channel, instruction, data & 0xFF, sub & 0xFF));
    }
}
