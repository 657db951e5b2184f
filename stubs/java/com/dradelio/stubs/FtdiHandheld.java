// Stands in for an FTDI device that RAHHDevice reaches through FTD2xxJ: a handheld (MB1,
// RAH-SMART) or a plain FTDI USB-serial lead, served by HidStandIns to the libftd2xx stand-in
// (stubs/ftd2xx/ftd2xx.c). Its serial line, at 9600 8N1 (other settings garble every byte), carries
// the text link (TextLink) and the commands of its own memory: "EADD h" and "ADD l" select address
// h << 8 | l, "BWRI 55" prompts "AAAA>" for one line of hex written there (a blank line cancels), and
// "bre" answers "AAAA:" and the 64 bytes from there in hex, then "OK".
package com.dradelio.stubs;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;

public class FtdiHandheld extends HidStandIns.Device {
    static final HexFormat HEX = HexFormat.of().withUpperCase();
    public final TextLink link;
    public final byte[] memory = new byte[0x10000];
    private final StringBuilder line = new StringBuilder();
    private String settings = "";
    private int address;
    private boolean awaitingData;

    FtdiHandheld(String serial, String description, int pid, String banner) {
        super(serial, "FTDI", description, 0x0403, pid);
        link = new TextLink(banner);
    }

    /** "S baud bits stop parity" sets the line; "W" and bytes are received on it. */
    List<byte[]> output(byte[] frame) {
        String text = new String(frame, 1, frame.length - 1, StandardCharsets.ISO_8859_1);
        if (frame[0] == 'S') {
            settings = text;
        }
        if (frame[0] != 'W' || !settings.equals("9600 8 0 0")) {
            return List.of();
        }
        StringBuilder answer = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c != '\r' && c != '\n') {
                line.append(c);
            } else if (c == '\r') {
                line(line.toString()).forEach(a -> answer.append(a).append(a.endsWith(">") ? "" : "\r\n"));
                line.setLength(0);
            }
        }
        return answer.length() == 0 ? List.of() : List.of(answer.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private List<String> line(String text) {
        String[] w = text.trim().split("[\\s,]+");
        try {
            if (awaitingData) {
                awaitingData = false;
                if (text.isBlank()) {
                    return List.of();
                }
                byte[] data = HEX.parseHex(text.trim());
                System.arraycopy(data, 0, memory, address, Math.min(data.length, memory.length - address));
                return List.of(text, "OK");
            }
            switch (w[0].toLowerCase()) {
                case "eadd":
                    address = address & 0xFF | (Integer.parseInt(w[1]) & 0xFF) << 8;
                    return List.of(text, "OK");
                case "add":
                    address = address & 0xFF00 | Integer.parseInt(w[1]) & 0xFF;
                    return List.of(text, "OK");
                case "bwri":
                    awaitingData = Integer.parseInt(w[1]) == 55;
                    return awaitingData ? List.of(text, String.format("%04X>", address)) : List.of(text, "Invalid!");
                case "bre":
                    return List.of(text, String.format("%04X:", address)
                            + HEX.formatHex(memory, address, Math.min(address + 64, memory.length)), "OK");
                default:
                    return link.line(text);
            }
        } catch (RuntimeException malformed) {
            return List.of(text, "Invalid!");
        }
    }
}
