/*
 * Runs the client side of the LAN link: finding the bridge by discovery or by a custom address,
 * and connecting it as the primary device. It also covers sending commands, taking in UDP feedback
 * and making direct UDPDevice requests. Each test calls LanStandIns.start() itself and reads or
 * changes the bridge through LanStandIns.control. Its 'bridge frames' reply both reports and
 * empties the CAN frame log. The static helpers bridgeIp, atBridge, discover, waitFor and control
 * are shared with BridgeJobsTest.
 */
package com.dradelio.racom;

import com.dradelio.action.RAction;
import com.dradelio.action.RActionScene;
import com.dradelio.example.ConsoleHost;
import com.dradelio.raapi.BridgeMemRecType;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.structures.RAPacketChannelScene;
import com.dradelio.raapi.structures.RAPacketInfoBlock;
import com.dradelio.raapi.structures.RAPacketRoomBlock;
import com.dradelio.raapi.structures.RaStructure;
import com.dradelio.util.RgbColor;
import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

/** The client against the stand-in bridge on the stand-in LAN (J1, J2, J3, J14, J16). */
class BridgeLanTest {

    static InetAddress bridgeIp() throws IOException {
        return InetAddress.getByName(LanStandIns.BRIDGE);
    }

    /** The one device at the stand-in bridge's address. */
    static BridgeControlDeviceImpl atBridge(List<ControlDevice> devices) throws IOException {
        InetAddress ip = bridgeIp();
        // reduce fails as soon as a second bridge device at the address turns up, and orElseThrow
        // throws when there is none, so exactly one is required.
        return (BridgeControlDeviceImpl) devices.stream()
                .filter(d -> d instanceof BridgeControlDeviceImpl && ip.equals(((BridgeControlDeviceImpl) d).getAddress()))
                .reduce((a, b) -> fail("one device per address")).orElseThrow();
    }

    /** Discovery from a clean device list; the bridge found. */
    static BridgeControlDeviceImpl discover(RacomImpl racom) throws IOException {
        // Clearing first means the result comes from this discovery, not from an entry left by an
        // earlier test.
        racom.clearCommsDevices();
        return atBridge(racom.findControlDevices());
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls at most 40 times, 50 ms apart, about 2 seconds in all, and returns quietly on
        // timeout, so callers still assert the condition afterwards.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void j1FindsTheBridgeByDiscoveryAndACustomBridgeByIp() throws Exception {
        LanStandIns.start();
        RacomImpl racom = (RacomImpl) RacomHelper.get();
        racom.clearCommsDevices();
        // With the list just cleared, the custom bridge is its only entry, hence index 0.
        racom.addCustomBridge((Inet4Address) bridgeIp());
        ControlDevice custom = racom.getControlDevices().get(0);
        assertInstanceOf(CustomBridgeControlDevice.class, custom);
        // Only after this probe does the custom entry report itself available, with the name the
        // bridge gives.
        racom.checkControlDevice(custom);
        assertTrue(custom.isAvailable(), "answers at its address");
        assertEquals("RakoBridge", custom.getDeviceName());

        BridgeControlDeviceImpl bridge = atBridge(racom.findControlDevices());
        assertFalse(bridge instanceof CustomBridgeControlDevice, "the discovered bridge replaces the custom one");
        assertEquals(List.of("RakoBridge", "00-1A-2B-3C-4D-5E", "RakoBridge"),
                List.of(bridge.getDeviceName(), bridge.getMacAddress(), bridge.getDiscoveredName()));
        assertTrue(bridge.isAvailable());
        assertFalse(bridge.isPasswordProtected());

        // A password on the bridge puts AUTH in its discovery reply. The finally block removes it,
        // so other tests see an open bridge.
        LanStandIns.control("bridge password 1234");
        try {
            assertTrue(atBridge(racom.findControlDevices()).isPasswordProtected(), "AUTH in the reply");
        } finally {
            LanStandIns.control("bridge password none");
        }
        // Leaves the device list empty for whichever test runs next.
        racom.clearCommsDevices();
    }

    @Test
    void j2ConnectsAndDisconnectsThePrimaryDevice() throws Exception {
        LanStandIns.start();
        RacomImpl racom = (RacomImpl) RacomHelper.get();
        BridgeControlDeviceImpl bridge = discover(racom);
        assertTrue(racom.connect(bridge));
        assertSame(bridge, racom.getPrimaryDevice());
        // Connecting also publishes the device in the lookup that getLookupAsObject returns.
        assertSame(bridge, ((Lookup) racom.getLookupAsObject()).lookup(ControlDevice.class));
        // The bridge reports the address of its connected client, and 'none' once the client is
        // gone.
        assertEquals("169.254.97.1", LanStandIns.control("bridge client"));
        // The same three version bytes that the UDP database info block reports.
        assertArrayEquals(new byte[]{2, 4, 1}, racom.getCommDeviceVersion());

        racom.disconnect(bridge);
        assertNull(racom.getPrimaryDevice());
        assertFalse(bridge.isConnected());
        // The bridge notices the disconnect in its own time, so the test waits before checking.
        waitFor(() -> "none".equals(control("bridge client")));
        assertEquals("none", LanStandIns.control("bridge client"));
    }

    /**
     * Turns the checked IOException into IllegalStateException, so the helper fits inside lambdas
     * and static imports.
     */
    static String control(String line) {
        try {
            return LanStandIns.control(line);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Test
    void j3SendsCommandsScenesAndLevelsAndRefusesColourForABridge() throws Exception {
        LanStandIns.start();
        RacomImpl racom = (RacomImpl) RacomHelper.get();
        BridgeControlDeviceImpl bridge = discover(racom);
        assertTrue(racom.connect(bridge));
        // Empties the frame log of connection traffic.
        LanStandIns.control("bridge frames");
        try {
            assertTrue(racom.sendCommand(5, 1, 3));
            assertTrue(racom.sendScene(5, 1, 4));
            assertTrue(racom.sendLevel(5, 2, 200, null));
            assertTrue(racom.sendLevel(261, 2, 128, 10), "with a rate: sub-command 52");
            // Command 3 is a single byte. Scene 4 goes as 31 01 04, and level 200 as 0C C8 C8,
            // since 200 is 0xC8. Level 128 at rate 10 goes as 34 0A 80, where 0x34 is sub-command
            // 52, 10 is 0x0A and 128 is 0x80, with room 261 carried in full.
            assertEquals("5/1:03 5/1:310104 5/2:0CC8C8 261/2:340A80", LanStandIns.control("bridge frames"));

            // Colour and colour temperature are refused with IOException before anything reaches
            // the bus, so the log stays empty.
            assertThrows(IOException.class, () -> racom.sendRgb(5, 1, new RgbColor(255, 0, 0)));
            assertThrows(IOException.class, () -> racom.sendColorTemperature(5, 1, 2700));
            assertEquals("", LanStandIns.control("bridge frames"));
        } finally {
            racom.disconnect(bridge);
        }
    }

    @Test
    void j14FeedbackIsPrintedAndHandedToActionListeners() throws Exception {
        LanStandIns.start();
        // Registers the console host whose printed status line the assertions look for.
        ConsoleHost.register();
        ((RacomImpl) RacomHelper.get()).openUdp();
        UDPDeviceNew feedback = new UDPDeviceNew();
        feedback.setAddress(bridgeIp());
        List<RAction> received = new CopyOnWriteArrayList<>();
        feedback.addRActionListener(event -> received.add(event.getAction()));
        // A second connect must succeed as well; the single event checked later shows it adds no
        // second listener path.
        assertTrue(feedback.connectCore());
        assertTrue(feedback.connectCore(), "again, on the same socket");

        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Console output is captured in a buffer that autoflushes on println; the finally block
        // restores the original stream even on failure.
        System.setOut(new PrintStream(printed, true));
        try {
            UDPDevice udp = new UDPDevice();
            udp.setAddress(bridgeIp());
            // A separate UDPDevice sends the scene, and the bridge's feedback comes back to the
            // listener on feedback.
            assertTrue(udp.sendScene(261, 3, 7));
            waitFor(() -> !received.isEmpty() && printed.toString().contains("Scene 7"));
            // The extra 200 ms lets any duplicate event arrive before the count is checked.
            Thread.sleep(200);
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("[UDP Feedback] Room 261 Channel 3 - Scene 7"), printed.toString());
        assertTrue(printed.toString().contains("Status: Room 261 Channel 3 - Scene 7"), "on the host's status line");
        assertEquals(1, received.size(), "one socket, one event");
        RAction action = received.get(0);
        assertInstanceOf(RActionScene.class, action);
        assertEquals(List.of(261, 3), List.of(action.getActRoom(), action.getActChannel()));
        // The same 31 01 layout as a scene frame, ending in scene 7.
        assertArrayEquals(new byte[]{0x31, 1, 7}, action.getPayload());
        // A status packet that holds no command yields the text 'No command'.
        assertEquals("No command", UDPFeedback.handleStatus(new byte[]{'S', 3, 1, 5, 3}, 5));
    }

    @Test
    void j16UdpDeviceCommandsDatabaseConfigPasswordAndLevels() throws Exception {
        LanStandIns.start();
        UDPDevice udp = new UDPDevice();
        udp.setAddress(bridgeIp());
        LanStandIns.control("bridge frames");
        assertTrue(udp.sendCommand(5, 2, 15));
        assertEquals("5/2:0F", LanStandIns.control("bridge frames"));

        assertEquals('a', udp.getBridgeWebConfig().getData()[0]);
        // UDPDevice gives the MAC in lower case, while the discovered bridge reports it
        // upper-cased.
        assertEquals("00-1a-2b-3c-4d-5e", udp.getMacAddress());

        // Levels 0, 10 and so on up to 140, with -1 in the last of the 16 slots.
        int[] levels = new int[16];
        Arrays.setAll(levels, i -> i * 10);
        levels[15] = -1;
        assertTrue(udp.saveLevels(5, 2, levels));
        // The flags are OR-ed to ask for three blocks in one call, which come back in order: info,
        // room, then level.
        List<RaStructure> db = udp.getBridgeData(UDPDevice.REQ_DBVER | UDPDevice.REQ_ROOM | UDPDevice.REQ_LEVEL);
        assertArrayEquals(new byte[]{2, 4, 1}, ((RAPacketInfoBlock) db.get(0)).getVersion());
        assertArrayEquals(new byte[]{2, 4, 1}, udp.getCommsVersion());
        // The room name is read as six bytes from offset 2 of the room block.
        assertEquals("Lounge", new String(((RAPacketRoomBlock) db.get(1)).getData(), 2, 6));
        byte[] saved = ((RAPacketChannelScene) db.get(2)).getData();
        // Saved levels follow a four-byte lead, so levels 0 and 10 sit at offsets 4 and 5, and
        // slot 15 sits at offset 19.
        assertArrayEquals(new byte[]{0, 5, 2, 1, 0, 10}, Arrays.copyOf(saved, 6));
        assertEquals(0, saved[19], "a negative level is saved as 0");

        LanStandIns.control("bridge password 1234");
        try {
            // A wrong PIN is rejected; the right one is accepted and leaves the device marked as
            // authorised.
            assertFalse(udp.verifyPassword(4321));
            assertTrue(udp.verifyPassword(1234));
            assertTrue(udp.isPasswordAuthed());
        } finally {
            LanStandIns.control("bridge password none");
        }
    }

    @Test
    void udpMemoryIsWrittenInChunksAndAShortReadFails() throws Exception {
        LanStandIns.start();
        UDPDevice udp = new UDPDevice();
        udp.setAddress(bridgeIp());
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        // 100 bytes are written as Flash at 0x1000 and then read back for comparison.
        udp.putCommsDeviceEEProm(0x1000, BridgeMemRecType.Flash, data, data.length, false, new AtomicBoolean());
        assertArrayEquals(data, udp.readCommsDeviceEEProm(0x1000, BridgeMemRecType.Flash, data.length, new AtomicBoolean()));
        // 1 << 21 is 2,097,152, so a 64-byte read from 10 below it runs past the end and throws.
        assertThrows(IOException.class, () -> udp.readCommsDeviceEEProm((1 << 21) - 10, BridgeMemRecType.Flash, 64, new AtomicBoolean()),
                "the bridge's memory ends 10 bytes on");
    }
}
