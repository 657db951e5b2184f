// Stands in for a hub at its own address: the discovery reply on UDP 9761 (with its hub
// version, HUB:4), the REST API under http://<host>/api/v1 and the websocket at ws://<host>/websocket,
// both on port 80. Answers are computed from its settings, its own memory, the CAN bus of wired
// devices, the device names and rooms it keeps and the NFC tag (M24LR64) in its reader's field.
// The websocket carries {messageType, message}: nfc (tag found, or null when lost), raction (each
// frame it sends), setupentered (a device entering setup) and progress (its own memory transfers).
package com.dradelio.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class HubStandIn implements Lan.StandIn {
    static final ObjectMapper JSON = new ObjectMapper();
    static final HexFormat HEX = HexFormat.of().withUpperCase();
    /** EEPROMSource names by wire code: the memories a wired device answers for. */
    static final List<String> SOURCES = List.of("Internal", "External");
    /** Device kinds (discriminators) by CAN type, and their display names. */
    static final Map<Integer, String> KINDS = Map.of(10, "RASOFT_DIN_DIMMER", 11, "RASOFT_DALI");
    static final Map<String, String> TYPES = Map.of("RASOFT_DIN_DIMMER", "DIN Dimmer", "RASOFT_DALI", "DALI Gateway");

    final String name = "RakoHub";
    final byte[] mac = {0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x60};
    final String version = "4.2.1";
    final Map<String, Object> settings = Map.of("uid", 2001, "hubAddress", 1000, "hubChannel", 1,
            "wirelessHouseAddress", 1, "extendedHouseAddress", 0);
    /** Its own memory (room 1000, channel 1, CONTROL transfers). */
    final byte[] memory = new byte[1 << 20];
    public final CanBus bus = new CanBus();
    /** The tag in the reader's field (memory erased to FF, device info at 32) and its UID, null when none. */
    final byte[] tag = new Cr95hfReader().memory();
    String uid;
    long processedAt;
    /** Wireless device memory by room << 8 | channel; names {description, discriminator} likewise. */
    final Map<Integer, byte[]> wireless = new HashMap<>();
    final Map<Integer, String[]> names = new HashMap<>();
    /** Firmware taken by bootloaders at room 1008, by device type: {bytes, sum, result -1 none/0 bad/1 ok}. */
    final Map<Integer, int[]> boot = new HashMap<>();
    final List<String> carried = new ArrayList<>();
    String rooms = "[]";
    int idents;
    final DatagramSocket udp;
    final WebSocketServer ws;

    public HubStandIn(String ip) throws Exception {
        InetAddress at = InetAddress.getByName(ip);
        udp = new DatagramSocket(new InetSocketAddress(at, BridgeStandIn.PORT));
        bus.devices.add(new CanBus.Wired(7, 1, 400, 10, 1, new byte[]{1, 4, 0}));
        bus.devices.add(new CanBus.Wired(7, 2, 401, 11, 2, new byte[]{2, 0, 3}));
        Arrays.fill(tag, (byte) 0xFF);
        System.arraycopy(new byte[]{10, 1, 1, 0, 5, 1, 4, 0}, 0, tag, 32, 8);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        http.createContext("/api/v1", this::http);
        http.start();
        CountDownLatch started = new CountDownLatch(1);
        ws = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
            }

            public void onError(WebSocket conn, Exception ex) {
            }

            public void onStart() {
                started.countDown();
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        started.await();
        // port 80 carries both: a connection asking for /websocket goes to the websocket server
        ServerSocket front = new ServerSocket(80, 10, at);
        BridgeStandIn.daemon(() -> {
            while (true) {
                Socket s = front.accept();
                BridgeStandIn.daemon(() -> route(s, http.getAddress().getPort(), ws.getPort()));
            }
        });
        BridgeStandIn.daemon(() -> {
            byte[] buffer = new byte[1536];
            while (true) {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                udp.receive(p);
                broadcast(Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress());
            }
        });
    }

    /** Passes a connection to the HTTP or the websocket server by its request line. */
    static void route(Socket s, int httpPort, int wsPort) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            head.write(c);
        }
        head.write('\n');
        boolean websocket = head.toString(StandardCharsets.US_ASCII).startsWith("GET /websocket");
        Socket back = new Socket(InetAddress.getLoopbackAddress(), websocket ? wsPort : httpPort);
        s.setTcpNoDelay(true);
        back.setTcpNoDelay(true);
        back.getOutputStream().write(head.toByteArray());
        BridgeStandIn.daemon(() -> pipe(back.getInputStream(), s.getOutputStream(), s, back));
        pipe(in, back.getOutputStream(), s, back);
    }

    static void pipe(InputStream in, OutputStream out, Socket a, Socket b) throws IOException {
        try (a; b) {
            in.transferTo(out);
        } catch (IOException closed) {
            // the other way closed both
        }
    }

    @Override
    public void broadcast(byte[] data, SocketAddress from) throws IOException {
        if (data.length > 0 && data[0] == 'D') {
            byte[] reply = (name + "\r\nMAC:" + HexFormat.ofDelimiter("-").withUpperCase().formatHex(mac) + "\r\nHUB:4\r\n")
                    .getBytes(StandardCharsets.US_ASCII);
            udp.send(new DatagramPacket(reply, reply.length, from));
        }
    }

    @Override
    public synchronized String control(String[] args) throws IOException {
        switch (args[0]) {
            case "tag": // on UID | off: the tag enters or leaves the field
                uid = args[1].equals("on") ? args[2] : null;
                push("nfc", uid == null ? null : Map.of("uid", uid));
                return "ok";
            case "setup": // ROOM CHANNEL: that device entered setup
                push("setupentered", Map.of("actRoom", Integer.valueOf(args[1]), "actChannel", Integer.valueOf(args[2])));
                return "ok";
            case "frames": // the frames sent since last asked, "room/channel:data"
                String answer = String.join(" ", carried);
                carried.clear();
                return answer;
            case "mem": { // ROOM CHANNEL SOURCE ADDRESS LENGTH of a wired device; tag/own ADDRESS LENGTH
                int[] a = Arrays.stream(args, 1, args.length).filter(s -> s.matches("\\d+")).mapToInt(Integer::parseInt).toArray();
                byte[] m = args[1].equals("tag") ? tag : args[1].equals("own") ? memory
                        : bus.devices.stream().filter(d -> d.room == a[0] && d.channel == a[1]).findFirst().orElseThrow().memory.get(a[2]);
                return HEX.formatHex(m, a[a.length - 2], a[a.length - 2] + a[a.length - 1]);
            }
            case "name": // ROOM CHANNEL: its description
                return description(Integer.parseInt(args[1]), Integer.parseInt(args[2]), 0);
            case "rooms":
                return rooms;
            case "ident":
                return String.valueOf(idents);
            case "websockets": // the websocket clients connected
                return String.valueOf(ws.getConnections().size());
            case "boot": { // TYPE: what its bootloader took
                int[] b = boot.get(Integer.valueOf(args[1]));
                return b == null ? "none" : (b[2] == 1 ? "ok " : b[2] == 0 ? "bad " : "open ") + b[0];
            }
            default:
                return "?";
        }
    }

    /** One REST call under /api/v1: JSON in, JSON out (204 when there is nothing to say). */
    void http(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring("/api/v1".length());
        Map<String, String> q = new HashMap<>();
        if (x.getRequestURI().getQuery() != null) {
            for (String p : x.getRequestURI().getQuery().split("&")) {
                q.put(p.split("=")[0], p.split("=")[1]);
            }
        }
        byte[] body = x.getRequestBody().readAllBytes();
        int status = 200;
        Object answer;
        try {
            synchronized (this) {
                answer = x.getRequestMethod().equals("GET") ? get(path.isEmpty() ? "/" : path, q) : post(path, JSON.readTree(body));
            }
            if (path.equals("/rooms/full_replace")) {
                status = 202;
            } else if (answer == null) {
                status = path.equals("/nfc/info") ? 204 : path.startsWith("/can/") ? 504 : 404;
            }
        } catch (RuntimeException ex) {
            answer = Map.of("error", ex.toString());
            status = 400;
        }
        byte[] out = answer == null ? new byte[0] : JSON.writeValueAsBytes(answer);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    Object get(String path, Map<String, String> q) {
        switch (path) {
            case "/":
                return Map.of("version", version, "name", name);
            case "/settings/rako":
                return settings;
            case "/ident":
                idents++;
                return Map.of("success", true);
            case "/nfc/info":
                return uid == null ? null : Map.of("uid", uid);
            case "/rasoftdevices/types":
                return TYPES;
            case "/rasoftdevices/list": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (CanBus.Wired d : bus.devices) {
                    list.add(Map.of("uid", d.uniqueId, "roomId", d.room, "channelId", d.channel, "rakomAddress", false,
                            "wired", true, "description", description(d.room, d.channel, 0),
                            "discriminator", description(d.room, d.channel, 1),
                            "link", "/room.aspx?rn=" + d.room + "&ch=" + d.channel));
                }
                return list;
            }
            case "/can/areyouthere": {
                List<Object> acks = new ArrayList<>();
                for (CanBus.Frame f : bus.send(Integer.parseInt(q.get("room")), Integer.parseInt(q.get("channel")), new byte[]{(byte) 0xFB})) {
                    acks.add(ack(f));
                }
                return acks;
            }
            case "/can/discover": { // who-am-I polls until nobody new answers, each answer asked are-you-there
                List<Object> found = new ArrayList<>();
                for (byte start = 1; ; start = 0) {
                    List<CanBus.Frame> who = bus.send(0, 0, new byte[]{(byte) 0xF7, start});
                    if (who.isEmpty()) {
                        return found;
                    }
                    for (CanBus.Frame w : who) {
                        for (CanBus.Frame f : bus.send(w.room(), w.channel(), new byte[]{(byte) 0xFB})) {
                            if (f.uniqueId() == w.uniqueId()) {
                                found.add(Map.of("acknowledge", ack(f), "uniqueId", f.uniqueId(), "room", f.room(), "channel", f.channel()));
                            }
                        }
                    }
                }
            }
            default:
                return null;
        }
    }

    Object post(String path, JsonNode b) throws IOException {
        switch (path) {
            case "/can/send":
                send(b.get("room").asInt(), b.get("channel").asInt(), b.get("payload").binaryValue());
                return Map.of("success", true);
            case "/can/sendandreceive":
                for (CanBus.Frame f : send(b.get("room").asInt(), b.get("channel").asInt(), b.get("payload").binaryValue())) {
                    if ((f.data()[0] & 0xFF) == 0xFA) {
                        return Map.of("replyData", Map.of("actRoom", f.room(), "actChannel", f.channel(),
                                "replyData", Arrays.copyOfRange(f.data(), 1, f.data().length)));
                    }
                }
                return null;
            case "/com/device/upload":
            case "/com/device/download":
                return transfer(path.endsWith("upload"), b);
            case "/rasoftdevices/update":
                names.put(b.get("roomId").asInt() << 8 | b.get("channelId").asInt(),
                        new String[]{b.get("description").asText(), b.get("discriminator").asText()});
                return Map.of();
            case "/rooms/full_replace":
                rooms = JSON.writeValueAsString(b);
                return Map.of();
            default:
                return null;
        }
    }

    /** Carries a frame: logged, told on the websocket, taken by bootloaders at room 1008, put on the bus. */
    List<CanBus.Frame> send(int room, int channel, byte[] data) {
        carried.add(room + "/" + channel + ":" + HEX.formatHex(data));
        push("raction", Map.of("description", "Room " + room + " Channel " + channel + " - " + HEX.formatHex(data)));
        if (room == 1008 && data.length == 8) {
            // [address 24-bit LE, 0, mode, command, checksum 16-bit LE] on type * 4; data on type * 4 + 1
            int[] b = boot.computeIfAbsent(channel / 4, k -> new int[]{0, 0, -1});
            if (channel % 4 == 1) {
                for (byte d : data) {
                    b[0]++;
                    b[1] += d & 0xFF;
                }
            } else if (data[5] == 2) {
                Arrays.fill(b, 0);
                b[2] = -1;
            } else if (data[5] == 3) {
                b[2] = (b[1] + (data[6] & 0xFF) + ((data[7] & 0xFF) << 8)) % 65536 == 0 ? 1 : 0;
            }
        }
        return bus.send(room, channel, data);
    }

    /** A memory transfer by its option: a wired device over CAN (written, then read back), the wireless memory, its own, the tag. */
    Object transfer(boolean upload, JsonNode b) throws IOException {
        int room = b.get("room").asInt(), channel = b.get("channel").asInt(), at = b.get("address").asInt();
        int length = b.get("length").asInt();
        byte[] data = upload ? b.get("uploadData").binaryValue() : null;
        byte[] result = null;
        switch (b.get("transferOption").asText()) {
            case "WIRED": {
                int source = SOURCES.indexOf(b.get("eepromSource").asText());
                if (upload) {
                    int step = source == 0 ? 5 : 4;
                    for (int i = 0; i < data.length; i += step) {
                        int a = at + i, n = Math.min(step, data.length - i);
                        byte[] head = source == 0 ? new byte[]{0x22, (byte) a, (byte) (a >> 8)} : new byte[]{0x23, (byte) a, (byte) (a >> 8), (byte) (a >> 16)};
                        byte[] frame = Arrays.copyOf(head, head.length + n);
                        System.arraycopy(data, i, frame, head.length, n);
                        bus.send(room, channel, frame);
                    }
                }
                result = read(room, channel, source, at, length);
                if (upload) {
                    return Map.of("success", Arrays.equals(result, data));
                }
                break;
            }
            case "WIRELESS":
                if (upload && at + data.length <= 256) {
                    System.arraycopy(data, 0, wireless.computeIfAbsent(room << 8 | channel, k -> new byte[256]), at, data.length);
                    return Map.of("success", true);
                }
                break;
            case "CONTROL":
                if (at + length <= memory.length) {
                    String id = UUID.randomUUID().toString();
                    push("progress", Map.of("messageType", "START", "uuid", id));
                    result = move(upload, memory, at, upload ? data.length : length, data);
                    push("progress", Map.of("messageType", "PROGRESS", "uuid", id, "value", length,
                            "text", (upload ? "Written " : "Read ") + length + " bytes"));
                    push("progress", Map.of("messageType", "END", "uuid", id));
                }
                break;
            case "NFC":
                if (uid != null && at + length <= tag.length) {
                    // the tag's device runs the upgrade bootloader: once its status (17) is cleared it
                    // processes the image for a second (bit 0 of 16 set), then reports FLASHOK (1) at 17
                    if (processedAt != 0 && System.currentTimeMillis() >= processedAt) {
                        tag[16] = 0;
                        tag[17] = 1;
                        processedAt = 0;
                    }
                    byte status = tag[17];
                    result = move(upload, tag, at, upload ? data.length : length, data);
                    if (status != 0 && tag[17] == 0) {
                        tag[16] |= 1;
                        processedAt = System.currentTimeMillis() + 1000;
                    }
                }
                break;
            default:
                break;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", result != null);
        answer.put("resultData", upload ? null : result);
        return answer;
    }

    static byte[] move(boolean upload, byte[] memory, int at, int length, byte[] data) {
        if (upload) {
            System.arraycopy(data, 0, memory, at, length);
            return data;
        }
        return Arrays.copyOfRange(memory, at, at + length);
    }

    /** Reads a wired device's memory in frames of 7 bytes ([24, address 24-bit LE, source, length] -> [FA, data]); null if it does not answer. */
    byte[] read(int room, int channel, int source, int at, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < length; i += 7) {
            int a = at + i, n = Math.min(7, length - i);
            List<CanBus.Frame> replies = bus.send(room, channel, new byte[]{0x24, (byte) a, (byte) (a >> 8), (byte) (a >> 16), (byte) source, (byte) n});
            if (replies.size() != 1 || replies.get(0).data()[0] != (byte) 0xFA) {
                return null;
            }
            out.write(replies.get(0).data(), 1, n);
        }
        return out.toByteArray();
    }

    /** An are-you-there reply [FB, type, subtype, version 3] as RActionAk's JSON. */
    static Map<String, Object> ack(CanBus.Frame f) {
        byte[] d = f.data();
        return Map.of("actRoom", f.room(), "actChannel", f.channel(), "devType", d[1] & 0xFF, "devSubType", d[2] & 0xFF,
                "version", Arrays.copyOfRange(d, 3, 6));
    }

    /** A wired device's name (0) or kind (1): as renamed, else from its address and type. */
    String description(int room, int channel, int which) {
        String[] n = names.get(room << 8 | channel);
        if (n != null) {
            return n[which];
        }
        CanBus.Wired d = bus.devices.stream().filter(w -> w.room == room && w.channel == channel).findFirst().orElse(null);
        return which == 0 ? "Room " + room + " Channel " + channel : d == null ? null : KINDS.get(d.type);
    }

    /** A websocket message to every client. */
    void push(String type, Object message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("messageType", type);
        m.put("message", message);
        try {
            ws.broadcast(JSON.writeValueAsString(m));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
