package com.dradelio.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in LAN, run in the project's "lan" network namespace (stubs/netns.sh): starts the device
 * stand-ins on their addresses and hands them the discovery broadcasts on UDP 9761. Control lines
 * on stdin, "DEVICE ARGS...", go to the stand-in named; its answer is printed as one line.
 */
public class Lan {

    /** A device on the stand-in LAN. */
    public interface StandIn {
        /** A broadcast datagram sent to port 9761 (discovery probes); the device answers it itself. */
        default void broadcast(byte[] data, SocketAddress from) throws Exception {
        }

        /** A control line from the test or the user; the answer line. */
        default String control(String[] args) throws Exception {
            return "?";
        }
    }

    static final Map<String, StandIn> DEVICES = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        DEVICES.put("speakers", new SpeakerStandIn("169.254.97.4", "169.254.97.5"));
        DEVICES.put("bridge", new BridgeStandIn("169.254.97.2"));
        DEVICES.put("hub", new HubStandIn("169.254.97.3"));
        for (String broadcast : new String[]{"255.255.255.255", "169.254.255.255"}) {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(broadcast), 9761));
            Thread t = new Thread(() -> listen(socket), "broadcast " + broadcast);
            t.setDaemon(true);
            t.start();
        }
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+");
            StandIn device = DEVICES.get(parts[0]);
            try {
                System.out.println(device == null ? "no device " + parts[0] : device.control(Arrays.copyOfRange(parts, 1, parts.length)));
            } catch (Exception ex) {
                System.out.println("error " + ex);
            }
        }
        System.exit(0);
    }

    private static void listen(DatagramSocket socket) {
        byte[] buffer = new byte[1500];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                for (StandIn device : DEVICES.values()) {
                    device.broadcast(data, packet.getSocketAddress());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
