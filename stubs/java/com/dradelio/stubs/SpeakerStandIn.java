// Stands in for two speakers on the LAN: a Sonos player (SERVER names Sonos; its zone name is on
// its /status/zp page) and another UPnP media renderer (its name is the description's friendlyName).
// Both answer SSDP M-SEARCH for AVTransport on 239.255.255.250:1900 (only a request whose lines end in
// CRLF and which closes with a blank line) from their own addresses and serve their pages over HTTP,
// built from the names they keep.
package com.dradelio.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class SpeakerStandIn implements Lan.StandIn {
    private static final String GROUP = "239.255.255.250";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    private final Speaker[] speakers;

    /** A Sonos player on sonos and another renderer on other; answers searches from now on. */
    public SpeakerStandIn(String sonos, String other) throws IOException {
        speakers = new Speaker[]{new Speaker(sonos, true, "Living Room"), new Speaker(other, false, "Kitchen Radio")};
        MulticastSocket group = new MulticastSocket(new InetSocketAddress(InetAddress.getByName(GROUP), 1900));
        group.joinGroup(new InetSocketAddress(GROUP, 0), NetworkInterface.getByName("lan0"));
        Thread t = new Thread(() -> listen(group), "ssdp");
        t.setDaemon(true);
        // Only searches are answered: no NOTIFY alive or byebye messages are multicast, which UPnP
        // devices send when they join or leave the network and repeat while up.
        t.start();
    }

    private void listen(MulticastSocket group) {
        byte[] buffer = new byte[1500];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                group.receive(packet);
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
                String[] lines = text.split("\r\n");
                Map<String, String> headers = new HashMap<>();
                for (String line : lines) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toUpperCase(), line.substring(colon + 1).trim());
                    }
                }
                String st = headers.getOrDefault("ST", "");
                // Replies go out as soon as a search arrives and the MX header is not read,
                // whereas UPnP devices wait a random delay of up to MX seconds before answering.
                if (text.endsWith("\r\n\r\n") && lines[0].startsWith("M-SEARCH * ") && "\"ssdp:discover\"".equals(headers.get("MAN"))
                        && (st.equals(AV_TRANSPORT) || st.equals("ssdp:all"))) {
                    for (Speaker speaker : speakers) {
                        speaker.answer(packet);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /** One speaker: its address, kind and name, a socket for its SSDP replies and its HTTP server. */
    private static final class Speaker {
        final String address;
        final boolean sonos;
        final String name;
        final String uuid;
        final DatagramSocket socket;

        Speaker(String address, boolean sonos, String name) throws IOException {
            this.address = address;
            this.sonos = sonos;
            this.name = name;
            uuid = (sonos ? "RINCON_" : "renderer-") + address.replace('.', '-');
            socket = new DatagramSocket(new InetSocketAddress(address, 0));
            HttpServer http = HttpServer.create(new InetSocketAddress(address, sonos ? 1400 : 49152), 0);
            serve(http, sonos ? "/xml/device_description.xml" : "/description.xml", this::description);
            if (sonos) {
                serve(http, "/status/zp", () -> "<ZPSupportInfo><ZPInfo><ZoneName>" + name + "</ZoneName><LocalUID>"
                        + uuid + "</LocalUID></ZPInfo></ZPSupportInfo>");
            }
            http.start();
        }

        private static void serve(HttpServer http, String path, Supplier<String> page) {
            http.createContext(path, exchange -> {
                byte[] body = ("<?xml version=\"1.0\"?>" + page.get()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }

        String description() {
            return "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                    + "<device><deviceType>urn:schemas-upnp-org:device:" + (sonos ? "ZonePlayer" : "MediaRenderer") + ":1</deviceType>"
                    + "<friendlyName>" + (sonos ? address + " - Sonos Play:1" : name) + "</friendlyName>"
                    + (sonos ? "<roomName>" + name + "</roomName>" : "") + "<UDN>uuid:" + uuid + "</UDN></device></root>";
        }

        void answer(DatagramPacket search) throws IOException {
            String location = sonos ? "http://" + address + ":1400/xml/device_description.xml" : "http://" + address + ":49152/description.xml";
            // A search for ssdp:all also gets a single reply per speaker carrying the AVTransport
            // ST, whereas UPnP devices answer such a search once for each device and service they
            // offer.
            byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age = 1800\r\nEXT:\r\nLOCATION: " + location + "\r\n"
                    + "SERVER: " + (sonos ? "Linux UPnP/1.0 Sonos/57.3-79200 (ZPS1)" : "Linux/4.9 UPnP/1.0 Renderer/1.0") + "\r\n"
                    + "ST: " + AV_TRANSPORT + "\r\nUSN: uuid:" + uuid + "::" + AV_TRANSPORT + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
        }
    }
}
