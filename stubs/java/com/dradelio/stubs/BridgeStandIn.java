// Stands in for an Ethernet bridge at its own address: on UDP 9761 the discovery
// replies and the binary protocol (M memory, Q database dump, R command, U save levels, P password,
// TD drop client) with 'S' feedback broadcasts for what it carries out; on TCP 9761 the text
// protocol. Answers are computed from its memory, database, password and CAN bus of wired devices
// (a Raklink with RAK boxes among them). RESET 170 restarts it, running a new firmware image
// written to its flash when the image's header and checksum are good, and drops the client.
package com.dradelio.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BridgeStandIn implements Lan.StandIn {
    static final int PORT = 9761;
    /** Data bytes per 'Z' memory datagram: the client's receive count expects datagrams of up to 1472 bytes. */
    static final int CHUNK = 1024;
    static final HexFormat HEX = HexFormat.of().withUpperCase();

    final String name = "RakoBridge";
    final byte[] mac = {0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E};
    final int[] version = {2, 4, 1};
    final int house = 1;
    /** Its own memory (source 0): the 128-byte web config at 0, version 'a' and the MAC at 46. */
    final byte[] memory = new byte[1 << 21];
    public final CanBus bus = new CanBus();
    /** The database: room names, and the scene levels saved by U (record of room, scene, 1, 16 levels). */
    final Map<Integer, String> rooms = new TreeMap<>(Map.of(5, "Lounge"));
    final Map<Integer, byte[]> levels = new TreeMap<>();
    /** Wireless device memory written by ADD:/DA:, by room << 8 | channel. */
    final Map<Integer, byte[]> wireless = new HashMap<>();
    final List<String> carried = new ArrayList<>();
    final DatagramSocket udp;
    final RakLink rakLink = new RakLink(9, 1, 310);
    volatile Integer password;
    /** Text CAN sends answered BUSY before the next goes through; UDP memory access allowed. */
    volatile int canFaults;
    volatile boolean udpMemory = true;
    volatile Socket client;
    /** Restarts by RESET 170; the last firmware image run ("none", hex, or "bad"). */
    int restarts;
    String firmware = "none";
    boolean restarting;
    int room, channel, address, wirelessAddress;

    public BridgeStandIn(String ip) throws IOException {
        InetAddress at = InetAddress.getByName(ip);
        udp = new DatagramSocket(new InetSocketAddress(at, PORT));
        udp.setBroadcast(true);
        ServerSocket tcp = new ServerSocket(PORT, 5, at);
        memory[0] = 'a';
        System.arraycopy(mac, 0, memory, 46, 6);
        bus.devices.add(new CanBus.Wired(5, 1, 300, 10, 1, new byte[]{1, 4, 0}));
        bus.devices.add(new CanBus.Wired(5, 2, 301, 11, 2, new byte[]{2, 0, 3}));
        bus.devices.add(new CanBus.Wired(7, 1, 302, 11, 1, new byte[]{1, 0, 5})); // two wired at one address
        bus.devices.add(new CanBus.Wired(7, 1, 303, 11, 1, new byte[]{1, 0, 5}));
        bus.devices.add(rakLink);
        daemon(() -> {
            byte[] buffer = new byte[1536];
            while (true) {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                udp.receive(p);
                try {
                    datagram(Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
        daemon(() -> {
            while (true) {
                Socket s = tcp.accept();
                if (client != null) {
                    s.close(); // one client at a time: another must drop it first (TD)
                    continue;
                }
                client = s;
                daemon(() -> session(s));
            }
        });
    }

    interface Job {
        void run() throws Exception;
    }

    static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void broadcast(byte[] data, SocketAddress from) throws IOException {
        if (data.length > 0 && data[0] == 'D') {
            datagram(data, from);
        }
    }

    @Override
    public synchronized String control(String[] args) {
        switch (args[0]) {
            case "frames": // the frames carried out since last asked, "room/channel:data"
                synchronized (this) {
                    String answer = String.join(" ", carried);
                    carried.clear();
                    return answer;
                }
            case "client":
                Socket c = client;
                return c == null ? "none" : c.getInetAddress().getHostAddress();
            case "password":
                password = args[1].equals("none") ? null : Integer.valueOf(args[1]);
                return "ok";
            case "fault": // on, off, or the number of CAN sends to answer BUSY
                canFaults = args[1].equals("on") ? Integer.MAX_VALUE : args[1].equals("off") ? 0 : Integer.parseInt(args[1]);
                return "ok";
            case "udp": // UDP memory access (M) on or off
                udpMemory = args[1].equals("on");
                return "ok";
            case "restarts":
                return String.valueOf(restarts);
            case "firmware": // its own last image run, or that of the wired device with this unique id
                if (args.length == 1) {
                    return firmware;
                }
                return bus.devices.stream().filter(d -> d.uniqueId == Integer.parseInt(args[1])).findFirst().orElseThrow().firmware;
            case "box": { // a RAK box behind the Raklink
                RakLink.Box b = rakLink.boxes.get(Integer.valueOf(args[1]));
                return "display:" + b.display + "," + b.displayTime + " restarts:" + b.restarts + " firmware:" + b.firmware;
            }
            case "wireless": { // ROOM CHANNEL ADDRESS LENGTH: the memory written by ADD:/DA:
                byte[] w = wireless.getOrDefault(Integer.parseInt(args[1]) << 8 | Integer.parseInt(args[2]), new byte[256]);
                int at = Integer.parseInt(args[3]);
                return HEX.formatHex(w, at, at + Integer.parseInt(args[4]));
            }
            default:
                return "?";
        }
    }

    void datagram(byte[] d, SocketAddress from) throws IOException {
        if (d.length == 0) {
            return;
        }
        switch (d[0]) {
            case 'D': { // discovery: name, MAC; "DXH" adds the busy client and the password flag; "DX" asks the name
                Socket c = client;
                String reply = name + "\r\nMAC:" + HexFormat.ofDelimiter("-").withUpperCase().formatHex(mac) + "\r\n";
                if (d.length == 2 && d[1] == 'X') {
                    reply = name;
                } else if (d.length > 1 && d[1] == 'X') {
                    reply += (c == null ? "" : "BUSY:" + c.getInetAddress().getHostAddress() + "\r\n")
                            + (password == null ? "" : "AUTH:1\r\n");
                }
                send(reply.getBytes(StandardCharsets.US_ASCII), from);
                break;
            }
            case 'M':
                if (udpMemory && d.length >= 9 && sum(d, 1, 9) == 0) {
                    memory(d, from);
                }
                break;
            case 'Q':
                if (d.length == 2) {
                    dump(d[1], from);
                }
                break;
            case 'R': // [R, n, room 9-8, room 7-0, channel, instruction, data..., checksum]
                if (d.length >= 7 && d.length == (d[1] & 0xFF) + 2 && sum(d, 1, d.length) == 0) {
                    carry((d[2] & 3) << 8 | d[3] & 0xFF, d[4] & 0xFF, Arrays.copyOfRange(d, 5, d.length - 1));
                    send(sealed(new byte[]{'A', 'O', 'K', 0}), from);
                }
                break;
            case 'U': // [U, 21, room 9-8, room 7-0, scene, 1, 16 levels, checksum]
                if (d.length == 23 && d[1] == 21 && sum(d, 1, 23) == 0) {
                    synchronized (this) {
                        levels.put((d[2] & 3) << 16 | (d[3] & 0xFF) << 8 | d[4] & 0xFF, Arrays.copyOfRange(d, 2, 22));
                    }
                    send(sealed(new byte[]{'A', 'O', 'K', 0}), from);
                }
                break;
            case 'P': // [P, key 15-8, key 7-0, checksum]
                if (d.length == 4 && sum(d, 1, 4) == 0
                        && (password == null || password == ((d[1] & 0xFF) << 8 | d[2] & 0xFF))) {
                    send(sealed(new byte[]{'P', 'O', 'K', 0}), from);
                }
                break;
            case 'T': // TDF drops the client; TDR drops it when asked from the client's own address
                Socket c = client;
                if (d.length == 3 && d[1] == 'D' && c != null && (d[2] == 'F'
                        || d[2] == 'R' && c.getInetAddress().equals(((InetSocketAddress) from).getAddress()))) {
                    c.close();
                }
                break;
            default:
                break;
        }
    }

    /** M read [M, 0, source, address 24-bit LE, length 16-bit LE, checksum] or write [..., checksum, data, checksum]. */
    void memory(byte[] d, SocketAddress from) throws IOException {
        int source = d[2] & 0xFF;
        int at = u(d, 3) | u(d, 4) << 8 | u(d, 5) << 16;
        int length = u(d, 6) | u(d, 7) << 8;
        if (d[1] == 1) {
            if (source == 0 && d.length == 10 + length && sum(d, 9, d.length) == 0 && at + length <= memory.length) {
                System.arraycopy(d, 9, memory, at, length);
                send(sealed(new byte[]{'A', 'O', 'K', 0}), from);
            }
            return;
        }
        // 'Z' datagrams [Z, 0, source, address 24-bit LE, data, checksum], then the terminator [Z, FF, checksum]
        int end = source == 0 ? Math.min(at + length, memory.length) : at;
        for (int pos = at; pos < end; pos += CHUNK) {
            int n = Math.min(CHUNK, end - pos);
            byte[] z = new byte[7 + n];
            z[0] = 'Z';
            z[2] = (byte) source;
            z[3] = (byte) pos;
            z[4] = (byte) (pos >> 8);
            z[5] = (byte) (pos >> 16);
            System.arraycopy(memory, pos, z, 6, n);
            send(sealed(z), from);
        }
        send(sealed(new byte[]{'Z', (byte) 0xFF, 0}), from);
    }

    /** Q dump: 'V' info [V, version 3, house, 0, 0, checksum]; 'X' records (tag, data) ending with [FF, count 16-bit BE]. */
    synchronized void dump(int type, SocketAddress from) throws IOException {
        if ((type & 0x02) != 0) {
            send(sealed(new byte[]{'V', (byte) version[0], (byte) version[1], (byte) version[2], (byte) house, 0, 0, 0}), from);
        }
        List<byte[]> records = new ArrayList<>();
        if ((type & 0x04) != 0) { // room record: tag 1, room 16-bit BE, name (14 bytes)
            rooms.forEach((room, text) -> {
                byte[] r = new byte[17];
                r[0] = 1;
                r[1] = (byte) (room >> 8);
                r[2] = (byte) (int) room;
                byte[] t = text.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(t, 0, r, 3, Math.min(14, t.length));
                records.add(r);
            });
        }
        if ((type & 0x20) != 0) { // channel scene levels: tag 4, the 20 bytes U saved
            levels.values().forEach(l -> records.add(concat(new byte[]{4}, l)));
        }
        ByteArrayOutputStream x = new ByteArrayOutputStream();
        x.write('X');
        for (byte[] r : records) {
            if (x.size() + r.length > 1400) {
                x.write(0);
                send(sealed(x.toByteArray()), from);
                x.reset();
                x.write('X');
            }
            x.write(r);
        }
        x.write(new byte[]{(byte) 0xFF, (byte) (records.size() >> 8), (byte) records.size(), 0});
        send(sealed(x.toByteArray()), from);
    }

    /** Carries out CAN data at room/channel: on the bus, logged, and broadcast as 'S' feedback; the bus replies. */
    synchronized List<CanBus.Frame> carry(int room, int channel, byte[] can) throws IOException {
        carried.add(room + "/" + channel + ":" + HEX.formatHex(can));
        // [S, n, room 9-8, room 7-0, channel, data..., checksum]; n counts the bytes after it, the checksum zeroes them
        byte[] s = concat(new byte[]{'S', (byte) (can.length + 4), (byte) (room >> 8 & 3), (byte) room, (byte) channel}, can, new byte[1]);
        s[s.length - 1] = (byte) -sum(s, 2, s.length - 1);
        udp.send(new DatagramPacket(s, s.length, InetAddress.getByName("255.255.255.255"), PORT));
        return bus.send(room, channel, can);
    }

    /** The TCP text session: lines end in CR, LF or CRLF; each is echoed, then answered, mostly ending in OK. */
    void session(Socket s) {
        try (s; InputStream in = new BufferedInputStream(s.getInputStream())) {
            OutputStream out = s.getOutputStream();
            out.write(("\r\nRAKO Controls Rako WTC-Bridge V" + version[0] + "." + version[1] + "." + version[2] + "\r\n").getBytes());
            StringBuilder line = new StringBuilder();
            String pending = null;
            int previous = 0;
            for (int c; (c = in.read()) != -1; previous = c) {
                if (c == '\n' && previous == '\r') {
                    continue;
                }
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String answer;
                try {
                    answer = pending != null ? data(pending, line.toString()) : command(line.toString().trim());
                } catch (RuntimeException ex) { // a missing or out-of-range argument
                    answer = line + "\r\nInvalid!\r\n";
                }
                pending = answer.endsWith(">") ? line.toString().trim().split(" ")[0].toLowerCase() : null;
                out.write(answer.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                line.setLength(0);
                if (restarting) { // drops the client as it restarts
                    restarting = false;
                    return;
                }
            }
        } catch (IOException ex) {
            // dropped
        } finally {
            if (client == s) {
                client = null;
            }
        }
    }

    /** A line after a '>' prompt: the hex frame of tcan or the hex data of BWRI; a blank line cancels. */
    String data(String after, String line) throws IOException {
        byte[] bytes;
        try {
            bytes = HEX.parseHex(line.trim());
        } catch (IllegalArgumentException ex) {
            return line.isBlank() ? "" : line + "\r\nInvalid!\r\n";
        }
        if (bytes.length == 0) {
            return "";
        }
        if (after.equals("tcan")) {
            if (canFaults > 0) {
                canFaults--;
                return line + "\r\nBUSY\r\n";
            }
            StringBuilder sb = new StringBuilder(line + "\r\nOK\r\n");
            for (CanBus.Frame f : carry(room, channel, bytes)) {
                sb.append(f.line()).append("\r\n");
            }
            return sb.toString();
        }
        System.arraycopy(bytes, 0, memory, address, Math.min(bytes.length, memory.length - address));
        return line + "\r\nOK\r\n";
    }

    /** One command line: its echo and answer. */
    synchronized String command(String line) throws IOException {
        if (line.isEmpty()) {
            return "";
        }
        String[] parts = line.split(" ", 2);
        String[] args = parts.length > 1 ? parts[1].trim().split("\\s*,\\s*") : new String[0];
        int[] a = new int[args.length];
        try {
            for (int i = 0; i < a.length; i++) {
                a[i] = Integer.parseInt(args[i]);
            }
        } catch (NumberFormatException ex) {
            return line + "\r\nInvalid!\r\n";
        }
        String echo = line + "\r\n";
        String ok = echo + "OK\r\n";
        switch (parts[0].toLowerCase()) {
            case "ro":
                room = a[0] | (a.length > 1 ? a[1] << 8 : 0);
                return ok;
            case "ch":
                channel = a[0];
                return ok;
            case "co":
                carry(room, channel, new byte[]{(byte) a[0]});
                return ok;
            case "sc":
                carry(room, channel, new byte[]{0x31, 1, (byte) a[0]});
                return ok;
            case "off":
                carry(room, channel, new byte[]{0});
                return ok;
            case "lev":
                carry(room, channel, new byte[]{0x0C, (byte) a[0], (byte) a[0]});
                return ok;
            case "subc": {
                byte[] can = new byte[a.length];
                for (int i = 0; i < a.length; i++) {
                    can[i] = (byte) a[i];
                }
                carry(room, channel, can);
                return ok;
            }
            case "add:": // wireless write address, then DA: data for the device at room/channel
                wirelessAddress = a[0];
                return ok;
            case "da:":
                wireless.computeIfAbsent(room << 8 | channel, k -> new byte[256])[wirelessAddress & 0xFF] = (byte) a[0];
                return ok;
            case "eadd": // memory address bits 15-8 and 23-16
                address = address & 0xFF | a[0] << 8 | (a.length > 1 ? a[1] << 16 : 0);
                return ok;
            case "add":
                address = address & ~0xFF | a[0] & 0xFF;
                return ok;
            case "bwri": // the key 55 and the source; the prompt is the address, the data line follows
                return a.length > 0 && a[0] == 55 && (a.length < 2 || a[1] == 0) ? echo + String.format("%04X>", address) : line + "\r\nInvalid!\r\n";
            case "bre": { // "ADDRESS:hex" of length bytes (64 by default) from source 0
                int length = Math.min(a.length > 0 ? a[0] : 64, memory.length - address);
                if (a.length > 1 && a[1] != 0) {
                    return line + "\r\nInvalid!\r\n";
                }
                return echo + String.format("%04X:", address) + HEX.formatHex(memory, address, address + length) + "\r\nOK\r\n";
            }
            case "st": // status: house, room, channel, extended house
                return echo + "HO:" + house + " RO:" + room + " CH:" + channel + " EH:0\r\nOK\r\n";
            case "ver":
                return echo + "RAKO Controls Rako WTC-Bridge V" + version[0] + "." + version[1] + "." + version[2] + "\r\nOK\r\n";
            case "tcan":
                return echo + "Data?\r\n>";
            case "reset":
                if (a.length > 0 && a[0] == 170) {
                    restart();
                }
                return ok;
            default:
                return line + "\r\nInvalid!\r\n";
        }
    }

    /**
     * A restart: a flash image written from 0x4080 with its header at 0x4040 [FF, 0, FF, FF, length
     * 24-bit LE, checksum 16-bit LE] runs when its byte sum plus the checksum is 0 modulo 65536.
     */
    void restart() {
        restarts++;
        restarting = true;
        int length = Math.min(u(memory, 0x4044) | u(memory, 0x4045) << 8 | u(memory, 0x4046) << 16, memory.length - 0x4080);
        if (memory[0x4041] != 0 || length == 0) {
            return;
        }
        int sum = u(memory, 0x4047) | u(memory, 0x4048) << 8;
        for (int i = 0x4080; i < 0x4080 + length; i++) {
            sum += memory[i] & 0xFF;
        }
        firmware = sum % 65536 == 0 ? HEX.formatHex(memory, 0x4080, 0x4080 + length) : "bad";
        memory[0x4041] = (byte) 0xFF; // the header is used once
    }

    void send(byte[] data, SocketAddress to) throws IOException {
        udp.send(new DatagramPacket(data, data.length, to));
    }

    /** Sets the last byte so that the bytes after the first sum to zero. */
    static byte[] sealed(byte[] packet) {
        packet[packet.length - 1] = (byte) -sum(packet, 1, packet.length - 1);
        return packet;
    }

    static int sum(byte[] d, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += d[i];
        }
        return sum & 0xFF;
    }

    static int u(byte[] d, int i) {
        return d[i] & 0xFF;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.writeBytes(p);
        }
        return b.toByteArray();
    }
}
