/*
 * Finds AVTransport media renderers on the local network by sending one SSDP M-SEARCH to the
 * multicast group and collecting replies until none arrives for five seconds. findSonosDevices
 * opens the socket, sends the search, waits for replies and closes the socket in a finally block,
 * and each reply datagram becomes a SonosDeviceImpl. The class has only static members and refuses
 * instantiation.
 */
package com.dradelio.racom;

import com.dradelio.raapi.AudioDiscover;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio devices discoverer using SSDP. Discovers devices with AVTransport and returns a list of interface implementations.
 *
 */
public class SonosDiscover
{
    private static final int TIMEOUT_S = 5;
    private static final int PORT = 1900;
    private static final String MCAST_IP = "239.255.255.250";
    private static final int REPLY_BUF_SIZE = 1000;
    private static final String SEARCH =
    	"M-SEARCH * HTTP/1.1\r\n"+
		"HOST: 239.255.255.250:1900\r\n"+
		"MAN: \"ssdp:discover\"\r\n" +
		"MX: 3\r\n" +
		"ST: urn:schemas-upnp-org:service:AVTransport:1\r\n" +
		"\r\n";
    
    private SonosDiscover() {
        throw new UnsupportedOperationException(getClass().getName() + " may not be instantiated");
    }

    public static List<AudioDiscover> findSonosDevices() throws IOException {
        // The socket binds local port 1900 itself, so the call throws an IOException if that port
        // is already in use on this host.
        final DatagramSocket msocket = new DatagramSocket(PORT);
        List<AudioDiscover> awaitReplies = null;
        try {
            // The timeout applies to each receive separately, so collection ends only after five
            // silent seconds; replies that keep arriving keep it running.
            msocket.setSoTimeout(TIMEOUT_S*1000);
            msocket.send(createSearchMessage());
            awaitReplies = awaitReplies(msocket);
        } finally {
            msocket.close();
        }
        return awaitReplies;
    }

    private static DatagramPacket createSearchMessage() throws UnknownHostException {
        return new DatagramPacket(SEARCH.getBytes(), SEARCH.length(), InetAddress.getByName(MCAST_IP), PORT);
    }

    private static List<AudioDiscover> awaitReplies(final DatagramSocket msocket) throws IOException {
        final List<AudioDiscover> audioDevices = new ArrayList<AudioDiscover>();
        try {
            while (true) {
                // Datagrams longer than REPLY_BUF_SIZE are cut to 1000 bytes, so the later header
                // lines of a long reply are lost.
                byte[] buf = new byte[REPLY_BUF_SIZE];
                final DatagramPacket reply = new DatagramPacket(buf, buf.length);
                msocket.receive(reply);
                final AudioDiscover server = new SonosDeviceImpl(reply);
                audioDevices.add(server);
            }
        } catch (SocketTimeoutException timeout) {
            // A timeout is the normal end of collection rather than an error; an empty list means
            // no device answered in time.
            return audioDevices;
        }
    }

    public static void main(final String[] args) {
        try {
            List<AudioDiscover> foundDevices = findSonosDevices();
            System.out.println("Found "+ foundDevices.size() +" devices, "+foundDevices);
        } catch (IOException iox) {
            System.err.println(iox);
        }
    }
}
