/*
 * Runs host-level jobs through RacomImpl against the bridge that LanStandIns serves, and judges
 * each job by the CAN frames, counters and memory that control() reads back. connect() runs before
 * each test: it starts the LAN services, installs HANDLE so progress text lands in PROGRESS, and
 * finds and connects the bridge afresh. It then empties both the frame log and PROGRESS, so each
 * test sees only its own traffic; disconnect() drops the bridge afterwards. Devices come from
 * wired() or BridgeDevice, memory areas from loc(), and data from bytes(). frames() reduces the
 * frame log to an instruction and a byte count.
 */
package com.dradelio.racom;

import com.dradelio.example.ExampleDevice;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.CanType;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.DeviceStatus;
import com.dradelio.raapi.DeviceStatusType;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.EthernetDevice;
import com.dradelio.raapi.RProgressHandle;
import com.dradelio.raapi.RakHelper;
import com.dradelio.raapi.ReadReqHelper;
import com.dradelio.raapi.ReturnCode;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.structures.CanReqStatusDimmer;
import com.dradelio.raapi.structures.RaStructure;
import com.dradelio.raapi.structures.UpgradeableControlDevice;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.Lookup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static com.dradelio.racom.BridgeLanTest.control;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs through the stand-in bridge and its CAN bus (J4-J8, J11-J13), as the host calls them. */
class BridgeJobsTest {
    /**
     * Never set anywhere in this class; it is passed wherever a job takes an AtomicBoolean.
     */
    static final AtomicBoolean NO = new AtomicBoolean();
    static final HexFormat HEX = HexFormat.of().withUpperCase();
    /**
     * A thread-safe list, so messages added by whichever thread reports progress can be read
     * safely by the test.
     */
    static final List<String> PROGRESS = new CopyOnWriteArrayList<>();
    /**
     * Only the calls that carry a message are recorded and the rest do nothing, so tests can check
     * the text alone.
     */
    static final RProgressHandle HANDLE = new RProgressHandle() {
        public void start() {
        }

        public void switchToDeterminate(int workunits) {
        }

        public void progress(String message, int workunit) {
            PROGRESS.add(message);
        }

        public void progress(String message) {
            PROGRESS.add(message);
        }

        public void progress(int workunit) {
        }

        public void setDisplayName(String name) {
        }
    };

    /** The host's record of the bridge itself, matched to the control device by its MAC. */
    static class BridgeDevice extends ExampleDevice implements EthernetDevice {
        /**
         * Type 'Bridge' at room 0, channel 0, with CONTROL_DEVICE_TRANSFER as its only ability;
         * any memory areas given are passed on unchanged.
         */
        BridgeDevice(EEPROMloc... locations) {
            super("Bridge", 0, 0, EnumSet.of(Ability.CONTROL_DEVICE_TRANSFER), locations);
        }

        /**
         * This is the MAC that the discovered bridge reports in BridgeLanTest, so this record and
         * the connected control device pair up.
         */
        public String getMacAddress() {
            return "00-1A-2B-3C-4D-5E";
        }
    }

    /**
     * The cast exposes RacomImpl's own methods, such as clearCommsDevices and
     * testAddControlDevice, which the tests call.
     */
    final RacomImpl racom = (RacomImpl) RacomHelper.get();
    BridgeControlDeviceImpl bridge;

    @BeforeEach
    void connect() throws IOException {
        LanStandIns.start();
        racom.setProgressMonitor(HANDLE);
        bridge = BridgeLanTest.discover(racom);
        assertTrue(racom.connect(bridge));
        // The reply is discarded; reading the log empties it, so connection traffic stays out of
        // every test's frames.
        control("bridge frames");
        PROGRESS.clear();
    }

    @AfterEach
    void disconnect() {
        racom.disconnect(bridge);
    }

    /**
     * The device has only the WIRED ability; its type string, room and channel are the address the
     * tests expect on the bus.
     */
    static ExampleDevice wired(String type, int room, int channel, EEPROMloc... locations) {
        return new ExampleDevice(type, room, channel, EnumSet.of(Ability.WIRED), locations);
    }

    static EEPROMloc loc(int address, int length, EEPROMSource source) {
        // Every area shares the name Data, the RaStructure class and the same fixed trailing
        // arguments; only address, length and source vary.
        return new EEPROMloc(address, "Data", RaStructure.class, 1, length, source, 0x100, false);
    }

    static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // Seed 1 gives 1, 8, 15, 22 and so on; the byte cast wraps values modulo 256.
            b[i] = (byte) (seed + i * 7);
        }
        return b;
    }

    /** The CAN frames the bridge carried since last asked, as "instruction:bytes". */
    static String frames() {
        // Each entry is cut after its first colon: the next two hex digits are the instruction,
        // and the rest of the hex length halved is the byte count. For example, '5/1:F4AA55'
        // becomes 'F4:3'.
        return Arrays.stream(control("bridge frames").split(" "))
                .map(f -> f.substring(f.indexOf(':') + 1, f.indexOf(':') + 3) + ":" + (f.length() - f.indexOf(':') - 1) / 2)
                .collect(Collectors.joining(" "));
    }

    @Test
    void j4RestartsEachTargetOnceThroughItsParentOrThePrimaryDevice() throws Exception {
        // a and b share the parent RSR_DALI at 5/2, and the DIN-bus device at 5/1 has that parent
        // too.
        ExampleDevice parent = wired("RSR_DALI", 5, 2), a = wired("X", 5, 3), b = wired("X", 5, 4);
        a.setParentDevice(parent);
        b.setParentDevice(parent);
        ExampleDevice din = new ExampleDevice("WIRED_DIN_DLI", 5, 1, EnumSet.of(Ability.WIRED, Ability.DIN_BUS_WIRED));
        din.setParentDevice(parent);
        int restarts = Integer.parseInt(control("bridge restarts"));
        // Four targets go in, but only one frame goes to 5/1 and one to 5/2, and none to 5/3 or
        // 5/4, so the two children are restarted once, through their shared parent.
        racom.restartDevice(List.of(din, a, b, new BridgeDevice()));
        assertEquals("5/1:F4AA55 5/2:F4AA55", control("bridge frames"));
        // The host's bridge record is restarted as the primary device itself, which raises the
        // bridge's own restart counter by exactly one.
        assertEquals(restarts + 1, Integer.parseInt(control("bridge restarts")), "RESET 170");
        // The restarting bridge closes the client at its own pace, so the test polls before
        // asserting.
        BridgeLanTest.waitFor(() -> !bridge.isConnected());
        assertFalse(bridge.isConnected(), "the restarting bridge drops its client");
    }

    @Test
    void j5j6WiredMemoryGoesInChunksOfFiveOrFourAndComesBackInSevensWithRetries() throws Exception {
        EEPROMloc internal = loc(0x10, 16, EEPROMSource.Internal), external = loc(0x100, 6, EEPROMSource.External);
        ExampleDevice device = wired("WIRED_DIN_DLI", 5, 1, internal, external), copy = wired("WIRED_DIN_DLI", 5, 1, internal, external);
        device.setData(internal, bytes(16, 1));
        device.setData(external, bytes(6, 2));
        control("bridge fault 3"); // a chunk has four tries
        racom.uploadDevice(device, internal, TransferOption.AUTO, NO);
        racom.uploadDevice(device, external, TransferOption.AUTO, NO);
        control("bridge fault 2"); // a download has three retries in all
        racom.downloadDevice(copy, internal, TransferOption.AUTO, NO);
        racom.downloadDevice(copy, external, TransferOption.AUTO, NO);
        // Frame length is data plus a fixed header per instruction. The 16 internal bytes upload
        // as 5+5+5+1 under 22, and the 6 external bytes as 4+2 under 23. Downloads ask under 24
        // for 7, 7 and 2 internal bytes, then for the 6 external ones. The injected faults add no
        // entries.
        assertEquals("22:8 22:8 22:8 22:4 23:8 23:6 24:6 24:6 24:6 24:6", frames());
        assertArrayEquals(device.getData(internal), copy.getData(internal));
        assertArrayEquals(device.getData(external), copy.getData(external));
        // Read progress counts sections cumulatively, 7 and then 14 of 16, and each failed wired
        // read is reported through the handle as well.
        assertTrue(PROGRESS.containsAll(List.of("Wired read failed #A3", "Read 7/16 sections", "Read 14/16 sections")), PROGRESS.toString());
    }

    @Test
    void aWiredDownloadGivesUpOnTheFourthFailure() {
        EEPROMloc internal = loc(0x10, 4, EEPROMSource.Internal);
        // Four faults are one more than the three retries a download gets, so the job ends with
        // TransferFailException.
        control("bridge fault 4");
        assertThrows(TransferFailException.class,
                () -> racom.downloadDevice(wired("WIRED_DIN_DLI", 5, 1, internal), internal, TransferOption.AUTO, NO));
        // Failed attempts leave nothing in the frame log.
        assertEquals("", control("bridge frames"));
    }

    /** Forgets the bridge's past UDP answers, as 25 s of silence would: the next use asks again. */
    static void forgetUdpAnswers() throws ReflectiveOperationException {
        for (String name : new String[]{"lastValid", "lastCheck"}) {
            Field field = UDPDevice.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null target works because these fields are static, and the boxed 0L is unwrapped
            // into each long field.
            field.set(null, 0L);
        }
    }

    @Test
    void j5j6BridgeMemoryByUdpOrByTextAndWirelessWrites() throws Exception {
        // Both areas lie in the bridge's own memory, at addresses far enough apart for the 100 and
        // 70 bytes not to overlap.
        EEPROMloc udp = loc(0x2000, 100, EEPROMSource.Internal), text = loc(0x2100, 70, EEPROMSource.Internal);
        BridgeDevice self = new BridgeDevice(udp, text), copy = new BridgeDevice(udp, text);
        self.setData(udp, bytes(100, 3));
        self.setData(text, bytes(70, 4));
        racom.uploadDevice(self, udp, TransferOption.AUTO, NO);
        racom.downloadDevice(copy, udp, TransferOption.AUTO, NO);
        assertArrayEquals(self.getData(udp), copy.getData(udp));
        // With UDP answers off and the remembered answers cleared, the same upload and download
        // must take the text route. The finally block turns UDP back on and clears again, so later
        // tests do not inherit the off state.
        control("bridge udp off");
        try {
            forgetUdpAnswers();
            racom.uploadDevice(self, text, TransferOption.AUTO, NO);
            racom.downloadDevice(copy, text, TransferOption.AUTO, NO);
        } finally {
            control("bridge udp on");
            forgetUdpAnswers();
        }
        assertArrayEquals(self.getData(text), copy.getData(text));

        EEPROMloc nfc = loc(0x20, 2, EEPROMSource.NFCInternal);
        // An NFCInternal area on a WIRELESS device is written over the air. The bridge's wireless
        // record is then read for room 5, channel 3, at address 32 (0x20) and length 2.
        racom.uploadData(new ExampleDevice("RCP", 5, 3, EnumSet.of(Ability.WIRELESS), nfc), nfc, new byte[]{0x12, 0x34}, TransferOption.AUTO, NO);
        assertEquals("1234", control("bridge wireless 5 3 32 2"), "at the address itself, without the NFC offset");
    }

    @Test
    void j7OnlineOfflineOrConflictByAreYouThere() throws Exception {
        // At 5/1 one device answers with version 1.4.0, at 6/1 none answers, and at 7/1 two
        // answer, which is reported as CONFLICT with the count.
        DeviceStatus online = racom.getDeviceOnline(wired("WIRED_DIN_DLI", 5, 1));
        assertEquals(List.of(DeviceStatusType.ONLINE, "Online: Version 1.4.0"), List.of(online.getStatus(), online.getStatusMessage()));
        assertArrayEquals(new byte[]{1, 4, 0}, online.getVersion());
        assertEquals(DeviceStatusType.OFFLINE, racom.getDeviceOnline(wired("RSR_DMX", 6, 1)).getStatus());
        DeviceStatus twice = racom.getDeviceOnline(wired("RSR_DMX", 7, 1));
        assertEquals(List.of(DeviceStatusType.CONFLICT, "Found Multiple: 2"), List.of(twice.getStatus(), twice.getStatusMessage()));
    }

    @Test
    void j8DiscoveryPollsWhoAmIAndAsksEachAddressOnce() throws Exception {
        // Sorting makes the order of answers irrelevant; both devices at 7/1 stay in the result.
        List<String> found = racom.getConnectedWiredDevice().performDiscovery(true, NO).stream()
                .map(c -> c.getRoom() + "/" + c.getChannel() + " type " + c.getAcknowledge().getDevType()).sorted().toList();
        assertEquals(List.of("5/1 type 10", "5/2 type 11", "7/1 type 11", "7/1 type 11", "9/1 type 20"), found);
        // Frames to 0/0 open and close the poll, and between them each distinct address gets one
        // FB request, 7/1 only once although two devices answered.
        assertEquals("0/0:F70100 9/1:FB 7/1:FB 5/2:FB 5/1:FB 0/0:F70000", control("bridge frames"));
    }

    /** An Intel HEX file of the image in 16-byte records from the address, then the extra records. */
    static File hex(Path file, int address, byte[] image, String... extra) throws IOException {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < image.length; i += 16) {
            // Each record takes 16 bytes from i, so the image length must be a multiple of 16, or
            // the last record would index past the array.
            lines.add(ProcessIHexTest.record(address + i, 0, IntStream.range(i, i + 16).map(j -> image[j] & 0xFF).toArray()));
        }
        lines.addAll(List.of(extra));
        // An Intel HEX record of type 1, the end-of-file record, closes the file after the extra
        // records.
        lines.add(ProcessIHexTest.record(0, 1));
        return Files.write(file, lines).toFile();
    }

    @Test
    void j11UpgradesAWiredDeviceThroughItsBootloaderAndTheBridgeItself(@TempDir Path dir) throws Exception {
        // 52 records of 16 bytes, 832 bytes in all.
        byte[] image = bytes(52 * 16, 5);
        // After the image, a type 4 record sets the upper address to 0x00F0, so the following
        // two-byte data record lies far above 64K.
        File can = hex(dir.resolve("can.hex"), 0x0800, image, ProcessIHexTest.record(0, 4, 0x00, 0xF0), ProcessIHexTest.record(0, 0, 1, 2));
        racom.getConnectedWiredDevice().upgradeDevice(CanType.RSR_DALI, can, NO);
        // The bridge's readback for the device holds just the image, starting at 0x800.
        assertEquals("800:" + HEX.formatHex(image), control("bridge firmware 301"), "EEPROM records above 64K are not sent");
        // The extra record here is at 0x0700, below the 0x0800 already reached. The upgrade must
        // fail with IOException within 30 seconds, and the preemptive timeout keeps a stalled
        // upgrade from blocking the run.
        File back = hex(dir.resolve("back.hex"), 0x0800, image, ProcessIHexTest.record(0x0700, 0, 1, 2));
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(IOException.class,
                () -> racom.getConnectedWiredDevice().upgradeDevice(CanType.RSR_DALI, back, NO)), "a line below the address reached");

        racom.setProgressMonitor(null); // without a progress display it does not wait out the restart
        ((UpgradeableControlDevice) racom.getPrimaryDevice()).upgradeSelf(hex(dir.resolve("bridge.hex"), 0x0400, image), NO);
        // The bridge's own image, written from 0x0400, is read back whole.
        assertEquals(HEX.formatHex(image), control("bridge firmware"));
    }

    @Test
    void j12RakLinkAndItsBoxesThroughTheRakHelper(@TempDir Path dir) throws Exception {
        RakHelper rak = Lookup.getDefault().lookup(RakHelper.class);
        ControlDeviceWired bus = racom.getConnectedWiredDevice();
        // The helper is addressed by room 9, channel 1 and box 1, through the connected wired
        // device.
        assertArrayEquals(new byte[]{0x40, 1, 1, 2, 0}, rak.pollAyt(9, 1, 1, bus).getData());
        rak.setId(1, 9, 1, 5, 300, 100, bus);
        assertArrayEquals(new byte[]{5, 44, (byte) 145, 1}, rak.whoAmI(9, 1, 1, 170, bus).getData());
        // The fourth argument selects the circuit; the second write uses circuit 2 with the
        // Internal source.
        rak.writeEeprom(9, 1, 1, 170, 0x118, new byte[]{1, 2}, EEPROMSource.External, bus);
        rak.writeEeprom(9, 1, 1, 2, 0x10, new byte[]{7, 8}, EEPROMSource.Internal, bus);
        // Each read returns four bytes: the two written at that address, then zeros.
        assertArrayEquals(new byte[]{1, 2, 0, 0}, rak.readEeprom(9, 1, 1, 170, 0x118, EEPROMSource.External, bus));
        assertArrayEquals(new byte[]{7, 8, 0, 0}, rak.readEeprom(9, 1, 1, 2, 0x10, EEPROMSource.Internal, bus));
        assertArrayEquals(new byte[]{1, 2, 0, 0, 0, 0, 0, 0}, rak.readMbCircuitInfo(9, 1, 1, 3, true, bus).getData(), "circuit 3's copy");
        assertEquals(2, rak.readMbCircuitInfo(9, 1, 1, 2, false, bus).getData()[0], "circuit 2's live status");
        rak.writeDisplay(9, 1, 1, 'A', 5, bus);
        rak.restartBox(9, 1, 1, bus);
        // The box's state line begins with the display and a restart count of 1, which shows both
        // calls reached box 1.
        assertTrue(control("bridge box 1").startsWith("display:A,5 restarts:1 "));

        byte[] firmware = bytes(16, 9);
        // The sum of bytes(16, 9), that is 9, 16, up to 114, is 16×9 + 7×120 = 984.
        int sum = 0;
        for (byte b : firmware) {
            sum += b & 0xFF;
        }
        // 65536 - 984 = 64552, or 0xFC28, so the sum plus the check is 0 modulo 65536. The check
        // goes low byte first, 0x28 then 0xFC, into the last two header bytes.
        int check = (65536 - sum) % 65536;
        File file = Files.write(dir.resolve("box.txt"), List.of("##NAME=Box", "##TYPE=65:1", "##TYPENAME=RAK_4F", "S=16",
                HEX.formatHex(new byte[]{0, (byte) 0xFF, 64, 0, 16, 0, (byte) check, (byte) (check >> 8)}),
                "S=64", HEX.formatHex(firmware), "=DLY=")).toFile();
        // One FLASHOK is expected for the single upgrade of box 2.
        assertArrayEquals(new ReturnCode[]{ReturnCode.FLASHOK}, rak.upgradeRakDevice(wired("RAKLINK", 9, 1), 2, file, false, bus, NO));
        assertTrue(control("bridge box 2").endsWith(" firmware:" + HEX.formatHex(firmware)));
    }

    @Test
    void rakRepliesStartingWithFfAndBoxesAbove15AreRefused() {
        RakHelper rak = Lookup.getDefault().lookup(RakHelper.class);
        ControlDeviceWired bus = racom.getConnectedWiredDevice();
        // The bridge has no circuit 7, and its reply beginning 0xFF turns into
        // IllegalArgumentException rather than data.
        assertThrows(IllegalArgumentException.class, () -> rak.readEeprom(9, 1, 1, 7, 0, EEPROMSource.Internal, bus), "no circuit 7");
        // Box numbers above 15 are refused outright rather than folded onto box 0.
        assertThrows(IllegalArgumentException.class, () -> rak.pollAyt(9, 1, 16, bus), "box 16 is not box 0");
    }

    @Test
    void j13DiagnosticReadsOfAWiredDevice() throws Exception {
        ReadReqHelper read = Lookup.getDefault().lookup(ReadReqHelper.class);
        ExampleDevice dimmer = new ExampleDevice("WIRED_DIN_DLI", 5, 1, EnumSet.of(Ability.WIRED, Ability.DIMMER_DIAGNOSTICS));
        // Setting the level first gives the status read a known value to report.
        assertTrue(racom.sendLevel(5, 1, 200, null));
        RaStructure status = read.getStatus(dimmer, NO);
        assertInstanceOf(CanReqStatusDimmer.class, status);
        assertEquals(200, status.getData()[0] & 0xFF, "the level it was sent");
        byte[] mains = read.getVoltage(dimmer, NO).getData();
        // Read low byte first: 2300 is 0x08FC, or bytes FC 08, in tenths of a volt.
        assertEquals(2300, mains[0] & 0xFF | mains[1] << 8, "230.0 V");
        Arrays.asList(read.getCanVoltage(dimmer, NO), read.getTemperature(dimmer, NO), read.getAuxVoltage(dimmer, NO),
                read.getCan2Voltage(dimmer, NO), read.getCanStatus(dimmer, NO), read.getAuxCanStatus(dimmer, NO),
                read.getUptime(dimmer, NO)).forEach(Assertions::assertNotNull);
        // The leading 0A matches the type 10 that discovery reports for 5/1.
        assertEquals("0A01012C010400000501", read.getCanSerial(dimmer, NO), "type, unique id, version, room, channel");
    }
}
