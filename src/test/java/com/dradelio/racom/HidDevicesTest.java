/*
 * Drives the USB HID jobs of RacomImpl against the HidStandIns bus, reached through the socket
 * named by RACOM_HID_SOCKET: finding devices, sending scenes and levels, tag and wireless memory
 * transfers, tag events, unplugging, firmware upgrades and console commands. plugIn opens the bus
 * once and makes sure a ConsoleHost is the registered RAIOProvider. Each test fills the shared
 * devices list with HidControlDevice.find, hands that list to racom and connects the device of the
 * wanted class. Checks read the bus's recorded words and memories, or the events and console
 * output racom produces. After every test, disconnect drops the connections, empties racom's
 * device list, clears RacomNfc.lastUid and restores System.out.
 */
package com.dradelio.racom;

import com.dradelio.action.RAction;
import com.dradelio.example.ConsoleHost;
import com.dradelio.example.ExampleDevice;
import com.dradelio.nfc.RacomNfc;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.models.NfcInfo;
import com.dradelio.raapi.models.NfcLostDevice;
import com.dradelio.raapi.structures.RaStructure;
import com.dradelio.stubs.HidStandIns;
import com.dradelio.util.Raw;
import com.dradelio.util.Versions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.Lookup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** The USB HID jobs through RacomImpl, against the HID stand-ins below hid4java (stubs/hidapi). */
class HidDevicesTest {
    /**
     * The tag UID as the readers hold it; UID_TEXT is the same eight bytes as upper-case hex, the
     * form getUid and getCurrentNfcId return.
     */
    static final byte[] UID = {(byte) 0xE0, 0x02, 0x2C, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A};
    static final String UID_TEXT = "E0022C123456789A";
    /** Device info at 0x20 of the tag's device: type 14:1 (RCI_4L), bootloader 1.0.3, firmware 1.0.4. */
    static final byte[] TAG_INFO = {14, 1, 1, 0, 3, 1, 0, 4};

    /**
     * The real standard output, kept so console() can echo to it and disconnect can restore it
     * after a test redirected System.out.
     */
    static final PrintStream STDOUT = System.out;
    static HidStandIns bus;
    static ConsoleHost.ConsoleIO io;
    /**
     * Each test instance casts RacomHelper.get to RacomImpl to reach testAddControlDevice; the
     * cast fails if the helper returns another implementation.
     */
    final RacomImpl racom = (RacomImpl) RacomHelper.get();
    /**
     * Passed as the AtomicBoolean argument of every transfer and upgrade and never set, so it
     * stays false throughout.
     */
    final AtomicBoolean no = new AtomicBoolean(false);
    /** The host's device list: find keeps its instances (the RAMPI console window talks to the first RAMPI). */
    static final List<ControlDevice> devices = new ArrayList<>();
    /** Kept so that its listener stays registered. */

    @BeforeAll
    static void plugIn() throws IOException {
        // Without the socket path the assumption skips the whole class rather than failing it, and
        // bus stays null, which unplug checks before closing.
        String socket = System.getenv("RACOM_HID_SOCKET");
        Assumptions.assumeTrue(socket != null, "needs the hidapi stand-in (surefire sets RACOM_HID_SOCKET)");
        bus = new HidStandIns(Path.of(socket));
        // register runs only when no RAIOProvider is in the default Lookup, so one registered
        // earlier in the same JVM is reused; the cast below assumes that provider is a
        // ConsoleHost.ConsoleIO.
        if (Lookup.getDefault().lookup(RAIOProvider.class) == null) {
            ConsoleHost.register();
        }
        io = (ConsoleHost.ConsoleIO) Lookup.getDefault().lookup(RAIOProvider.class);
    }

    @AfterAll
    static void unplug() throws IOException {
        if (bus != null) {
            bus.close();
        }
    }

    @AfterEach
    void disconnect() {
        // Disconnects every device find left in the list, connected or not, then gives racom an
        // empty list so the next test's connect starts from a fresh find.
        devices.forEach(racom::disconnect);
        racom.testAddControlDevice(List.of());
        // lastUid is static, so a tag seen in one test would otherwise still be set in the next.
        RacomNfc.lastUid = null;
        System.setOut(STDOUT);
    }

    /** Finds the HID devices for the host and connects the one of this class. */
    <T extends ControlDevice> T connect(Class<T> type) {
        // racom gets the very instances find put in the list, so the device returned is the object
        // racom connects and tests can call it directly.
        HidControlDevice.find(devices);
        racom.testAddControlDevice(devices);
        // Takes the first device of the wanted class; orElseThrow fails the test if find reported
        // none.
        T device = type.cast(devices.stream().filter(type::isInstance).findFirst().orElseThrow());
        assertTrue(racom.connect(device));
        return device;
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), and returns the first result that
     * is neither null nor Boolean.FALSE. For example, await(() -> RacomNfc.lastUid) returns the
     * UID text once it is set, while a Boolean condition returns TRUE. On timeout, fail throws.
     */
    static <T> T await(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T result = condition.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(100);
        }
        return fail("timed out");
    }

    /** What the host's console windows print from now on. */
    static ByteArrayOutputStream console() {
        // Every byte written to the new System.out goes to both the real output and seen; write is
        // synchronized so bytes from different threads reach both streams in the same order.
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            public synchronized void write(int b) {
                STDOUT.write(b);
                seen.write(b);
            }
        }, true));
        return seen;
    }

    @Test
    void findListsTheThreeHidDevices() {
        // toMap keys by class, so it also fails with a duplicate key if find reported two devices
        // of one class.
        HidControlDevice.find(devices);
        Map<Object, String> names = devices.stream().collect(Collectors.toMap(Object::getClass, ControlDevice::getDeviceName));
        assertEquals(Map.of(RAMPI.class, "RAMPI", USBDevice.class, "RA-USB", NfcWand.class, "RA-NFC"), names);
        assertTrue(devices.stream().allMatch(ControlDevice::isAvailable));

        // With RA-USB unplugged, the second find keeps its earlier instance but marks it
        // unavailable; plugging back in without another find keeps that state, so three devices
        // remain and only the USBDevice reads unavailable.
        bus.unplug(bus.raUsb, 0);
        HidControlDevice.find(devices);
        bus.plug(bus.raUsb);
        assertEquals(3, devices.size());
        devices.forEach(d -> assertEquals(!(d instanceof USBDevice), d.isAvailable()));
    }

    @Test
    void rampiAndRaUsbSendCommands() throws IOException {
        // Cleared first so only this test's two commands are compared.
        bus.rampi.sent.clear();
        connect(RAMPI.class);
        assertArrayEquals(bus.rampi.version, racom.getCommDeviceVersion());
        assertTrue(racom.sendScene(5, 1, 3));
        assertTrue(racom.sendLevel(5, 2, 200, null));
        // Scene 3 on room 5 channel 1 and level 200 on channel 2, as the RAMPI's words; the RA-USB
        // must later put the same words on its link.
        assertEquals(List.of("H1 R5 C1 49 1 3", "H1 R5 C2 12 200 200"), bus.rampi.sent);

        bus.raUsb.link.sent.clear();
        // Connecting the RA-USB switches racom's comm device, so the version and commands that
        // follow go through it.
        assertTrue(racom.connect(devices.stream().filter(d -> d instanceof USBDevice).findFirst().orElseThrow()));
        assertArrayEquals(new byte[]{1, 2, 0}, racom.getCommDeviceVersion());
        assertTrue(racom.sendScene(5, 1, 3));
        assertTrue(racom.sendLevel(5, 2, 200, null));
        assertEquals(bus.rampi.sent, bus.raUsb.link.sent, "the same words on air");
    }

    @Test
    void tagMemoryAndWirelessWritesGoThroughRampi() throws Exception {
        // The tag sits in the RAMPI's reader before connect; an NFCReal location of an NFC device
        // is written into tag memory, here 8 bytes at 0x20 to 0x27.
        bus.rampi.nfc.setTag(UID);
        connect(RAMPI.class);
        EEPROMloc config = new EEPROMloc(0x20, "Config", RaStructure.class, 1, 8, EEPROMSource.NFCReal, 0, false);
        ExampleDevice tagged = new ExampleDevice("DIM", 5, 1, EnumSet.of(Ability.NFC), config);
        tagged.setNfcUid(UID_TEXT);
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
        racom.uploadData(tagged, config, data, TransferOption.AUTO, no);
        assertArrayEquals(data, Arrays.copyOfRange(bus.rampi.nfc.reader.memory(), 0x20, 0x28));
        assertArrayEquals(data, racom.downloadData(tagged, config, TransferOption.AUTO, no));

        // An Internal location on a WIRELESS device goes over the air instead, into the memory
        // held for room 7 channel 2, 3 bytes at 0x10.
        EEPROMloc scenes = new EEPROMloc(0x10, "Scenes", RaStructure.class, 1, 3, EEPROMSource.Internal, 0, false);
        ExampleDevice wireless = new ExampleDevice("DIM", 7, 2, EnumSet.of(Ability.WIRELESS), scenes);
        racom.uploadData(wireless, scenes, new byte[]{9, 8, 7}, TransferOption.AUTO, no);
        assertArrayEquals(new byte[]{9, 8, 7}, Arrays.copyOfRange(bus.rampi.memoryOf(7, 2), 0x10, 0x13));
    }

    @Test
    void wandReportsTagsFoundAndLost() throws Exception {
        // Starts with an empty field so the tag appears only after the events listener exists.
        bus.wand.nfc.setTag(null);
        connect(NfcWand.class);
        // A poll still running when the last test ended may have marked its tag as seen again;
        // with no tag in the field the wand's own poll clears that.
        await(() -> RacomNfc.lastUid == null);
        // Published collects racom's events from here on, so the NfcInfo seen next comes from
        // putting the tag in.
        Published events = new Published(racom);
        bus.wand.nfc.setTag(UID);
        assertEquals(UID_TEXT, events.next(NfcInfo.class).getUid());
        assertEquals(UID_TEXT, await(() -> RacomNfc.lastUid));
        assertEquals(UID_TEXT, racom.getCurrentNfcId());
        bus.wand.nfc.setTag(null);
        // Taking the tag away publishes NfcLostDevice with the old UID and clears racom's current
        // NFC id.
        assertEquals(UID_TEXT, events.next(NfcLostDevice.class).getUid());
        assertNull(racom.getCurrentNfcId());
    }

    @Test
    void lostWandIsDisconnectedAndUnavailable() throws Exception {
        bus.wand.nfc.setTag(UID);
        NfcWand wand = connect(NfcWand.class);
        // While unplugged, a read throws TransferFailException; afterwards the wand stays
        // disconnected and unavailable even once plugged back, until racom connects it again.
        bus.unplug(bus.wand, 0);
        assertThrows(TransferFailException.class, () -> wand.readNfcEeprom(0, 4, no));
        bus.plug(bus.wand);
        assertFalse(wand.isConnected());
        assertFalse(wand.isAvailable());
        assertTrue(racom.connect(wand), "connects again once plugged back");
    }

    @Test
    void rampiUpgradesItselfAndTheTagsDevice(@TempDir Path dir) throws Exception {
        RAMPI rampi = connect(RAMPI.class);
        // The ##VER value 1.0.7 becomes the comms version, and the 16 hex bytes after S=256 land
        // at EEPROM 256 to 271, as the asserts read back.
        Path firmware = Files.writeString(dir.resolve("rampi.txt"), "##NAME=RAMPI\n##TYPE=20:1\n##TYPENAME=RAMPI\n##VER=1.0.7\n"
                + "S=32\n1401010005010007\nS=256\n00112233445566778899AABBCCDDEEFF\n=DLY=\n");
        rampi.upgradeSelf(firmware.toFile(), no);
        assertArrayEquals(new byte[]{1, 0, 7}, rampi.getCommsVersion());
        assertArrayEquals(Raw.hexStringToByteArray("00112233445566778899AABBCCDDEEFF"), Arrays.copyOfRange(bus.rampi.eeprom, 256, 272));
        assertEquals(1, bus.rampi.house, "the restarted RAMPI is given the house again");

        bus.rampi.nfc.setTag(UID);
        // The tag's device info is copied to 0x20 so the upgrade finds type 14:1, matching the
        // image's ##TYPE.
        System.arraycopy(TAG_INFO, 0, bus.rampi.nfc.reader.memory(), 0x20, TAG_INFO.length);
        Path image = Files.writeString(dir.resolve("tag.txt"), "##TYPE=14:1\n##TYPENAME=RCI_4L\nS=64\nCAFE\n=DLY=\n");
        rampi.upgradeNfcDevice(image.toFile(), false, no);
        byte[] tag = bus.rampi.nfc.reader.memory();
        assertArrayEquals(new byte[]{(byte) 0xCA, (byte) 0xFE}, Arrays.copyOfRange(tag, 64, 66));
        assertEquals(0, tag[0x91], "the bootloader is left only after FLASHOK");
    }

    @Test
    void rampiConsoleAndRaUsbDiagnostics() throws Exception {
        bus.rampi.nfc.setTag(UID);
        System.arraycopy(TAG_INFO, 0, bus.rampi.nfc.reader.memory(), 0x20, TAG_INFO.length);
        RAMPI rampi = connect(RAMPI.class);
        Published events = new Published(racom);
        assertTrue(racom.sendCommand(5, 1, 4));
        ByteArrayOutputStream seen = console();
        // Each line goes to the window named before the colon. ver prints the version and send
        // puts a command on air. The write lines store 99 at 33 for room 7 channel 2, and
        // writehouse stores 98 at 34 for 0,0. nfc prints the tag's device type.
        io.typed("RAMPI: ver");
        io.typed("RAMPI: send,5,1,4,1,2");
        io.typed("RAMPI: write,7,2,33,99");
        io.typed("RAMPI: writehouse,0,0,34,98");
        io.typed("RAMPI: nfc");
        assertTrue(seen.toString().contains("RAMPI Version: " + Versions.stringFormat(bus.rampi.version)));
        assertTrue(bus.rampi.sent.contains("H1 R5 C1 4 1 2"));
        assertEquals(99, bus.rampi.memoryOf(7, 2)[33]);
        assertEquals(98, bus.rampi.memoryOf(0, 0)[34]);
        assertTrue(seen.toString().contains("NFC Device Type 14, SubType 1, Translated RCI_4L"));

        // A heard frame from room 5 is published as an RAction; handleRecieveData with null must
        // not throw.
        bus.rampi.hear(5, 1, 0x31, 1, 3, 0);
        assertEquals(5, events.next(RAction.class).getActRoom());
        assertDoesNotThrow(() -> rampi.handleRecieveData(null), "a poll without answer shows nothing");

        // restart drops the connection; await retries connect until it returns true, and
        // reconnecting gives the RAMPI house 1 again.
        io.typed("RAMPI: restart");
        assertFalse(rampi.isConnected());
        await(rampi::connect);
        assertEquals(1, bus.rampi.house, "the house is given again on reconnect");

        assertTrue(racom.connect(devices.stream().filter(d -> d instanceof USBDevice).findFirst().orElseThrow()));
        io.typed("Diagnostics: ver");
        // The RA-USB's version reply arrives later, so the text is awaited rather than checked at
        // once.
        await(() -> seen.toString().contains("RAKO Controls RA-USB V1.2.0"));
    }

    @Test
    void testCr95hfPrintsTheStandInWandsTag() throws Exception {
        bus.wand.nfc.setTag(UID);
        // Runs TestCR95HF in a separate JVM with this classpath; stderr is merged into stdout, and
        // readAllBytes returns once the process closes its output.
        Process bench = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "com.dradelio.nfd.TestCR95HF").redirectErrorStream(true).start();
        String out = new String(bench.getInputStream().readAllBytes());
        // The output must show the memory size, the UID and the four bytes written, which are then
        // found at the start of the wand's tag memory.
        assertTrue(out.contains("MEM8192") && out.contains("UID" + UID_TEXT) && out.contains("0A0B0C0D"), out);
        assertArrayEquals(new byte[]{0x0A, 0x0B, 0x0C, 0x0D}, Arrays.copyOf(bus.wand.nfc.reader.memory(), 4));
    }
}
