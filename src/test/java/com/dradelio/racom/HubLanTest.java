/*
 * Runs the client against the hub on the LAN that LanStandIns starts: discovery, connection,
 * events, names, rooms and identify, then commands, wired and tag memory, device status, wired-bus
 * discovery, tag events, upgrades and the hub console. Before each test, connect starts
 * LanStandIns, registers a ConsoleHost if no RAIOProvider exists and clears any tag. It discovers
 * the single hub only when none is held or racom no longer lists it, so the static hub is reused
 * across tests. Tests act through racom or hub and check results with control, which sends a text
 * line to LanStandIns and returns its answer. Each test may run for at most 60 seconds.
 */
package com.dradelio.racom;

import com.dradelio.action.ActionHandler;
import com.dradelio.action.CanAcknowledgeRoomChannel;
import com.dradelio.action.RActionSetupEntered;
import com.dradelio.example.ConsoleHost;
import com.dradelio.example.ExampleDevice;
import com.dradelio.example.HostLookup;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.BridgeMemRecType;
import com.dradelio.raapi.CanType;
import com.dradelio.raapi.DeviceStatusType;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.EthernetDevice;
import com.dradelio.raapi.House;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RProgressHandle;
import com.dradelio.raapi.Room;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.models.NfcFoundDevice;
import com.dradelio.raapi.models.NfcLostDevice;
import com.dradelio.raapi.structures.RaStructure;
import com.dradelio.util.RgbColor;
import com.fasterxml.jackson.annotation.JsonFilter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.Lookup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** The client against the stand-in hub on the stand-in LAN (J10; J3, J5-J9, J11, J15 through a hub). */
@Timeout(60)
class HubLanTest {
    /**
     * The UID the hub is told to report with "hub tag on", and that getUid, getCurrentNfcId and
     * getCurrentUid must give back.
     */
    static final String UID = "E0022C0012345678";
    /**
     * The MAC asserted for the discovered hub, and the one HubRecord reports as its EthernetDevice
     * address.
     */
    static final String MAC = "00-1A-2B-3C-4D-60";
    static final PrintStream STDOUT = System.out;
    /**
     * Passed as the AtomicBoolean argument of every transfer and upgrade and never set.
     */
    static final AtomicBoolean NO = new AtomicBoolean();
    /**
     * Upper-case, to match the hex text control returns for memory reads.
     */
    static final HexFormat HEX = HexFormat.of().withUpperCase();
    /** Found once by discovery. */
    static HubControlDeviceImpl hub;
    final RacomImpl racom = (RacomImpl) RacomHelper.get();

    /** The hub's record in the host's database: its own memory goes by CONTROL transfers. */
    static class HubRecord extends ExampleDevice implements EthernetDevice {
        HubRecord(EEPROMloc... locations) {
            super("HUB", 0, 0, EnumSet.of(Ability.CONTROL_DEVICE_TRANSFER), locations);
        }

        public String getMacAddress() {
            return MAC;
        }
    }

    /**
     * racom serialises rooms through the filter named dbSaveFilter; the expected JSON has roomId
     * and title but not the description returned here.
     */
    @JsonFilter("dbSaveFilter")
    public static class Hall implements Room {
        public int getRoomId() {
            return 7;
        }

        public String getTitle() {
            return "Hall";
        }

        public String getDescription() {
            return "not for the hub";
        }
    }

    @BeforeEach
    void connect() throws Exception {
        // Called before every test; the "hub tag off" below then empties the field so no tag is
        // left from an earlier test.
        LanStandIns.start();
        if (Lookup.getDefault().lookup(RAIOProvider.class) == null) {
            ConsoleHost.register();
        }
        control("hub tag off");
        // Discovery runs again only when no hub is held or racom dropped it; reduce fails the test
        // if two hubs are found, and orElseThrow if none is.
        if (hub == null || !racom.getControlDevices().contains(hub)) {
            racom.clearCommsDevices();
            hub = (HubControlDeviceImpl) racom.findControlDevices().stream()
                    .filter(d -> d instanceof HubControlDeviceImpl).reduce((a, b) -> fail("one hub")).orElseThrow();
        }
        assertTrue(racom.connect(hub));
    }

    @AfterEach
    void disconnect() {
        // Clears the progress monitor too, so a proxy set by one test doesn't collect the next
        // test's progress.
        racom.disconnect(hub);
        racom.setProgressMonitor(null);
        System.setOut(STDOUT);
    }

    /**
     * Wraps the checked IOException so control can be called inside the lambdas passed to await.
     */
    static String control(String line) {
        try {
            return LanStandIns.control(line);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Checks up to 100 times, 100 ms apart, then asserts once more, so a condition that turns true
     * during the last sleep still passes.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }


    /** What the host's windows and services print from now on. */
    static ByteArrayOutputStream console() {
        // Unlike the HID test's capture, output is only collected, not echoed to the real stdout.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        return printed;
    }

    @Test
    void j10ConnectsByDiscoveryAndCarriesEventsListsNamesRoomsAndIdent() throws Exception {
        // Discovery supplies the name, MAC and discovery version 4; the comm version 4.2.1 and the
        // house, CAN UID and CAN room come from the connected hub.
        assertEquals(List.of("RakoHub", MAC, 4), List.of(hub.getDeviceName(), hub.getMacAddress(), hub.getHubDiscoveryVersion()));
        assertArrayEquals(new byte[]{4, 2, 1}, racom.getCommDeviceVersion());
        assertEquals(List.of(1, 0, 2001, 1000), List.of(hub.getDeviceInfo().getHouseNumber(),
                hub.getDeviceInfo().getExtendedHouseAddress(), hub.getDeviceInfo().getCanUID(), hub.getDeviceInfo().getCanRoom()));

        ByteArrayOutputStream printed = console();
        Published events = new Published(racom);
        // the progress messages of the hub's own memory transfer while no progress handle is set
        hub.readCommsDeviceEEProm(0, BridgeMemRecType.Flash, 16, NO);
        // "hub setup 7 2" makes the hub push a setup event, published as RActionSetupEntered for
        // room 7 channel 2; the command sent next comes back as printed status.
        control("hub setup 7 2");
        RActionSetupEntered setup = events.next(RActionSetupEntered.class);
        assertEquals(List.of(7, 2), List.of(setup.getActRoom(), setup.getActChannel()));
        assertTrue(racom.sendCommand(7, 1, 3));
        await(() -> printed.toString().contains("Status: Room 7 Channel 1 - 03"));

        List<String> shown = new CopyOnWriteArrayList<>();
        // A proxy records each RProgressHandle call as its name plus arguments, so the 64-byte
        // read must show exactly one call: progress with the text and count 64.
        racom.setProgressMonitor((RProgressHandle) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RProgressHandle.class}, (proxy, method, args) -> shown.add(method.getName() + Arrays.toString(args))));
        hub.readCommsDeviceEEProm(0, BridgeMemRecType.Flash, 64, NO);
        await(() -> !shown.isEmpty());
        assertEquals(List.of("progress[Read 64 bytes, 64]"), shown);
        assertFalse(printed.toString().contains("HUB connection"), "the websocket stays open");

        // The device summary is printed later, so it is awaited; the uploaded name is then read
        // back from the hub with "hub name 7 1".
        racom.refreshExtraInformation();
        await(() -> printed.toString().contains("Hub devices: 2 of types {"));
        racom.uploadDeviceName(7, 1, "Hall lights", "RASOFT_DIN_DIMMER");
        await(() -> control("hub name 7 1").equals("Hall lights"));

        // One room, returned by findRoomsForId whatever the id.
        House house = new House() {
            public Integer getHouseId() {
                return 1;
            }

            public Integer getExtendedHouseId() {
                return 0;
            }

            public List<Room> getRoomList() {
                return List.of(new Hall());
            }

            public List<Room> findRoomsForId(int roomId) {
                return getRoomList();
            }
        };
        racom.uploadRoomData(new HubRecord(), house);
        assertEquals("[{\"roomId\":7,\"title\":\"Hall\"}]", control("hub rooms"), "without the description");

        // The hub counts identify requests; ident works while connected and, after disconnect,
        // through a temporary service, each raising the count by one.
        int idents = Integer.parseInt(control("hub ident"));
        assertTrue(hub.ident());
        assertEquals(idents + 1, Integer.parseInt(control("hub ident")));
        racom.disconnect(hub);
        assertTrue(hub.ident(), "a temporary service while not connected");
        assertEquals(idents + 2, Integer.parseInt(control("hub ident")));
    }

    @Test
    void eachHubKeepsOneWebsocketOfItsOwn() throws Exception {
        // Starting the websocket again replaces the open one, so after two seconds the hub still
        // counts one.
        hub.startWebsocket(); // replaces the open one
        Thread.sleep(2000); // longer than a reconnect's pause
        assertEquals("1", control("hub websockets"));

        // The RAIOProvider is removed so the second hub connects with no output windows, and put
        // back in finally so later tests keep their console.
        RAIOProvider io = Lookup.getDefault().lookup(RAIOProvider.class);
        HostLookup.SERVICES.remove(io);
        HubControlDeviceImpl second = new HubControlDeviceImpl();
        second.setAddress(InetAddress.getByName(LanStandIns.HUB));
        try {
            assertTrue(second.connect(), "without output windows");
        } finally {
            HostLookup.SERVICES.add(io);
        }
        Thread.sleep(2000);
        // Two hub objects at one address each hold their own websocket; once both disconnect, the
        // count drains to zero.
        assertEquals("2", control("hub websockets"));
        second.disconnect();
        racom.disconnect(hub);
        await(() -> control("hub websockets").equals("0"));
    }

    @Test
    void anUnreachableHubDoesNotConnect() throws Exception {
        HubControlDeviceImpl nowhere = new HubControlDeviceImpl();
        nowhere.setAddress(InetAddress.getByName(LanStandIns.BRIDGE));
        assertFalse(nowhere.connect(), "nothing listens on port 80 there");
    }

    @Test
    void j3SendsCommandsScenesLevelsColourAndColourTemperature() throws Exception {
        // The first read drops frames logged earlier, so the second holds exactly this test's six.
        // For example, sendScene(7, 1, 4) shows as 7/1:310104 and level 128 with 10 as
        // 7/2:3400800A00.
        control("hub frames");
        assertTrue(racom.sendCommand(7, 1, 3));
        assertTrue(racom.sendScene(7, 1, 4));
        assertTrue(racom.sendLevel(7, 2, 200, null));
        assertTrue(racom.sendLevel(7, 2, 128, 10));
        racom.sendRgb(7, 1, new RgbColor(255, 0, 0));
        racom.sendColorTemperature(7, 1, 2700);
        assertEquals("7/1:03 7/1:310104 7/2:0CC8C8 7/2:3400800A00 7/1:53FF0000 7/1:548C0A", control("hub frames"));
    }

    @Test
    void j5j6WiredControlDeviceAndTagMemoryThroughTheHub() throws Exception {
        // Two records of six bytes at 0x10, 12 bytes in all, read back by "hub mem 7 1 0 16 12"
        // from address 16.
        EEPROMloc levels = new EEPROMloc(0x10, "Levels", RaStructure.class, 2, 6, EEPROMSource.Internal, 0, false);
        ExampleDevice dimmer = new ExampleDevice("WIRED_DIN_DLI", 7, 1, EnumSet.of(Ability.WIRED), levels);
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        dimmer.setData(levels, data);
        racom.uploadDevice(dimmer, levels, TransferOption.AUTO, NO);
        assertEquals(HEX.formatHex(data), control("hub mem 7 1 0 16 12"), "in the wired device's memory");
        ExampleDevice copy = new ExampleDevice("WIRED_DIN_DLI", 7, 1, EnumSet.of(Ability.WIRED), levels);
        racom.downloadDevice(copy, levels, TransferOption.AUTO, NO);
        assertArrayEquals(data, copy.getData(levels));
        // A request built by ActionHandler.handleData goes straight through the hub; its reply
        // carries 3, 4, 5, 6, bytes of the data uploaded above.
        assertArrayEquals(new byte[]{3, 4, 5, 6}, hub.sendAndReceive(7, 1,
                ActionHandler.handleData(7, 1, new byte[]{0x24, 0x12, 0, 0, 0, 4}), NO).getReplyData());

        // 0x2000 is 8192, the address "hub mem own" reads from; HubRecord's CONTROL transfer sends
        // this to the hub's own memory.
        EEPROMloc config = new EEPROMloc(0x2000, "Config", RaStructure.class, 1, 12, EEPROMSource.Internal, 0, false);
        HubRecord record = new HubRecord(config);
        record.setData(config, data);
        racom.uploadDevice(record, config, TransferOption.AUTO, NO);
        assertEquals(HEX.formatHex(data), control("hub mem own 8192 12"));
        HubRecord read = new HubRecord(config);
        racom.downloadDevice(read, config, TransferOption.AUTO, NO);
        assertArrayEquals(data, read.getData(config));

        // The hub must report the tag before the NFCReal transfer; 0x40 is the 64 that "hub mem
        // tag" reads.
        control("hub tag on " + UID);
        await(() -> UID.equals(hub.getCurrentUid()));
        EEPROMloc tagConfig = new EEPROMloc(0x40, "Config", RaStructure.class, 1, 8, EEPROMSource.NFCReal, 0, false);
        ExampleDevice tagged = new ExampleDevice("DIM", 7, 3, EnumSet.of(Ability.NFC), tagConfig);
        tagged.setNfcUid(UID);
        racom.uploadData(tagged, tagConfig, new byte[]{8, 7, 6, 5, 4, 3, 2, 1}, TransferOption.AUTO, NO);
        assertEquals("0807060504030201", control("hub mem tag 64 8"));
        assertArrayEquals(new byte[]{8, 7, 6, 5, 4, 3, 2, 1}, racom.downloadData(tagged, tagConfig, TransferOption.AUTO, NO));
    }

    @Test
    void j7StatusOfWiredAndTaggedDevices() throws Exception {
        var dimmer = racom.getDeviceOnline(new ExampleDevice("WIRED_DIN_DLI", 7, 1, EnumSet.of(Ability.WIRED)));
        assertEquals(List.of(DeviceStatusType.ONLINE, "Online: Version 1.4.0"), List.of(dimmer.getStatus(), dimmer.getStatusMessage()));
        // Room 7 channel 2 answers as CONFLICT and channel 9 as OFFLINE, against channel 1 online
        // at version 1.4.0.
        assertEquals(DeviceStatusType.CONFLICT, racom.getDeviceOnline(new ExampleDevice("WIRED_DIN_DLI", 7, 2, EnumSet.of(Ability.WIRED))).getStatus());
        assertEquals(DeviceStatusType.OFFLINE, racom.getDeviceOnline(new ExampleDevice("WIRED_DIN_DLI", 7, 9, EnumSet.of(Ability.WIRED))).getStatus());

        // An NFC device counts as ONLINE only while its tag is in the hub's field.
        ExampleDevice tagged = new ExampleDevice("DIM", 7, 3, EnumSet.of(Ability.NFC));
        assertEquals(DeviceStatusType.OFFLINE, racom.getDeviceOnline(tagged).getStatus(), "no tag in the hub's field");
        control("hub tag on " + UID);
        assertEquals(DeviceStatusType.ONLINE, racom.getDeviceOnline(tagged).getStatus());
    }

    @Test
    void j8DiscoversTheWiredBus() throws Exception {
        // Each wired device that acknowledges is listed with its unique id, room/channel,
        // type:subtype and version.
        List<CanAcknowledgeRoomChannel> found = hub.performDiscovery(false, NO);
        assertEquals(List.of("400 7/1 10:1 [1, 4, 0]", "401 7/2 11:2 [2, 0, 3]"), found.stream().map(f -> f.getUniqueId() + " " + f.getRoom() + "/"
                + f.getChannel() + " " + f.getAcknowledge().getDevType() + ":" + f.getAcknowledge().getDevSubType() + " "
                + Arrays.toString(f.getAcknowledge().getVersion())).toList());
    }

    @Test
    void j9TagsFoundAndLostThroughTheWebsocket() throws Exception {
        // Found and lost events come through the websocket and set and clear racom's current NFC
        // id.
        Published events = new Published(racom);
        control("hub tag on " + UID);
        assertEquals(UID, events.next(NfcFoundDevice.class).getNfcInfo().getUid());
        assertEquals(UID, racom.getCurrentNfcId());
        control("hub tag off");
        assertEquals(UID, events.next(NfcLostDevice.class).getUid());
        assertNull(racom.getCurrentNfcId());
    }

    @Test
    void j11UpgradesAWiredDeviceAndATaggedDevice(@TempDir Path dir) throws Exception {
        // Sixty data records of 8 bytes each from 0x800, then an end record; the hub's boot answer
        // "ok 480" is 60 × 8 bytes.
        StringBuilder image = new StringBuilder();
        for (int line = 0; line < 60; line++) {
            image.append(ProcessIHexTest.record(0x800 + line * 8, 0, line, 1, 2, 3, 4, 5, 6, 7)).append('\n');
        }
        Path hex = Files.writeString(dir.resolve("din.hex"), image + ProcessIHexTest.record(0, 1) + "\n");
        hub.upgradeDevice(CanType.WIRED_DIN_DLI, hex.toFile(), NO);
        assertEquals("ok 480", control("hub boot 10"), "60 data frames, checksum matched");

        control("hub tag on " + UID);
        await(() -> UID.equals(hub.getCurrentUid()));
        Path firmware = Files.writeString(dir.resolve("din.txt"),
                "##NAME=DIN\n##TYPE=10:1\n##TYPENAME=WIRED_DIN_DLI\n##VER=1.5.0\nS=256\n00112233445566778899AABBCCDDEEFF\n=DLY=\n");
        // The 16 bytes after S=256 land at tag addresses 256 to 271, as the next assert reads.
        hub.upgradeNfcDevice(firmware.toFile(), false, NO);
        assertEquals("00112233445566778899AABBCCDDEEFF", control("hub mem tag 256 16"));
        // Byte 145 (0x91) and the four bytes at 16 are read and compared as one string.
        assertEquals("00FFFFFFFF", control("hub mem tag 145 1") + control("hub mem tag 16 4"), "the bootloader is left after FLASHOK");
    }

    @Test
    void j15HubConsole() throws Exception {
        // Lines go to the HUB window. "write,0,1,32,9" is refused with "Writing room 0 disallowed"
        // and sends no frame, so the frames hold only the send and the room 7 write.
        ConsoleHost.ConsoleIO io = (ConsoleHost.ConsoleIO) Lookup.getDefault().lookup(RAIOProvider.class);
        control("hub tag on " + UID);
        control("hub frames");
        ByteArrayOutputStream printed = console();
        io.typed("HUB: ver");
        io.typed("HUB: nfc");
        io.typed("HUB: send,7,1,49,1,4");
        io.typed("HUB: write,7,1,32,9");
        io.typed("HUB: write,0,1,32,9");
        for (String line : List.of("HUB Version: 4.2.1", "NFC Bootloader Version 1.0.5", "NFC Device Type 10, SubType 1", "Writing room 0 disallowed")) {
            assertTrue(printed.toString().contains("[HUB] " + line), line);
        }
        assertEquals("7/1:310104 7/1:0B20000009", control("hub frames"));

        // debug drops the connection; after reconnecting, the hub's HTTP traffic is printed with
        // [HUB] [HTTP].
        io.typed("HUB: debug");
        assertFalse(hub.isConnected());
        assertTrue(racom.connect(hub));
        assertTrue(printed.toString().contains("[HUB] [HTTP]"), "HTTP traffic is logged after debug");
    }
}
