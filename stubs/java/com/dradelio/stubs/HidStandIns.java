// Stands in for the USB HID devices on this machine's bus: serves the RAMPI gateway, the NFC wand
// and the RA-USB to the hidapi stand-in library (stubs/hidapi/hidapi.c, which hid4java loads in the
// tests and in stubs/hid.sh) over a unix socket; the frames are described there. On the same socket
// it serves the FTDI devices (FtdiHandheld) to the libftd2xx stand-in (stubs/ftd2xx/ftd2xx.c).
package com.dradelio.stubs;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class HidStandIns implements AutoCloseable {

    /** A HID device on the bus: output reports (report id first) in, input reports out. */
    public abstract static class Device {
        final String path;
        final String manufacturer;
        final String product;
        final int vid;
        final int pid;
        volatile boolean plugged = true;
        HidStandIns bus;

        Device(String path, String manufacturer, String product, int vid, int pid) {
            this.path = path;
            this.manufacturer = manufacturer;
            this.product = product;
            this.vid = vid;
            this.pid = pid;
        }

        /** The input reports one output report gives. */
        abstract List<byte[]> output(byte[] report);
    }

    /**
     * A CR95HF reader with an M24LR64 tag (erased to FF) whose device runs the upgrade bootloader:
     * once its status byte (17) is cleared it processes the image for a second (bit 0 of byte 16
     * set), then reports FLASHOK (1) at 17.
     */
    public static class NfcReader {
        public final Cr95hfReader reader = new Cr95hfReader();
        private long processedAt;

        NfcReader() {
            Arrays.fill(reader.memory(), (byte) 0xFF);
        }

        synchronized byte[] handle(byte[] report) {
            byte[] memory = reader.memory();
            byte status = memory[17];
            byte[] answer = reader.handle(report);
            if (status != 0 && memory[17] == 0) {
                memory[16] |= 1;
                processedAt = System.currentTimeMillis() + 1000;
            } else if (processedAt != 0 && System.currentTimeMillis() >= processedAt) {
                memory[16] = 0;
                memory[17] = 1;
                processedAt = 0;
            }
            return answer;
        }

        /** Places a tag with this UID (most significant byte first) in the field; null takes it away. */
        public synchronized void setTag(byte[] uid) {
            reader.setTag(uid);
        }

        /** Power-on: no protocol selected. */
        void reset() {
            reader.handle(new byte[]{1, 0x02, 1, 0});
        }
    }

    /** The NFC wand 0483:D0D0, an ST board that names itself "STM32 Mass Storage": the CR95HF on reports 1/7. */
    public static class Wand extends Device {
        public final NfcReader nfc = new NfcReader();

        Wand() {
            super("standin/wand", "STMicroelectronics", "STM32 Mass Storage", 0x0483, 0xD0D0);
        }

        List<byte[]> output(byte[] report) {
            byte[] answer = nfc.handle(report);
            return answer == null ? List.of() : List.of(answer);
        }
    }

    /** The RA-USB 04D8:1110: the text link in 8-byte reports, {4 + 16 n, n characters} out, {n, n characters} in. */
    public static class RaUsb extends Device {
        public final TextLink link = new TextLink("RAKO Controls RA-USB V1.2.0");
        private final StringBuilder line = new StringBuilder();

        RaUsb() {
            super("standin/ra-usb", "Rako Controls", "RA-USB", 0x04D8, 0x1110);
        }

        List<byte[]> output(byte[] report) {
            List<byte[]> in = new ArrayList<>();
            if (report.length < 2 || (report[1] & 0x0F) != 4) {
                return in;
            }
            for (int i = 0; i < (report[1] & 0xFF) >> 4 && 2 + i < report.length; i++) {
                char c = (char) (report[2 + i] & 0xFF);
                if (c != '\r') {
                    line.append(c);
                    continue;
                }
                for (String answer : link.line(line.toString())) {
                    byte[] text = (answer + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
                    for (int at = 0; at < text.length; at += 7) {
                        byte[] r = new byte[8];
                        r[0] = (byte) Math.min(7, text.length - at);
                        System.arraycopy(text, at, r, 1, r[0]);
                        in.add(r);
                    }
                }
                line.setLength(0);
            }
            return in;
        }
    }

    public final Rampi rampi = new Rampi();
    public final RaUsb raUsb = new RaUsb();
    public final Wand wand = new Wand();
    private final List<Device> devices = List.of(rampi, raUsb, wand);
    /** The FTDI devices, all FT232R: two handhelds 0403:A870 and a USB-serial lead 0403:6001. */
    public final List<FtdiHandheld> handhelds = List.of(
            new FtdiHandheld("MB1A0042", "Rako MB1 Handheld", 0xA870, "RAKO Controls MB1 V1.3.0"),
            new FtdiHandheld("RAH00117", "RAH-SMART Handheld", 0xA870, "RAKO Controls RAH-SMART V2.1.4"),
            new FtdiHandheld("A50285BI", "FT232R USB UART", 0x6001, "RAKO Controls FT-USB V1.0.2"));
    private final Map<SocketChannel, Device> open = new ConcurrentHashMap<>();
    private final ServerSocketChannel server;

    /** Serves the devices on the socket from now on. */
    public HidStandIns(Path socket) throws IOException {
        Files.deleteIfExists(socket);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        devices.forEach(d -> d.bus = this);
        daemon(() -> {
            while (server.isOpen()) {
                try {
                    SocketChannel client = server.accept();
                    daemon(() -> serve(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    /** The stand-in program: serves on RACOM_HID_SOCKET with a tag in the wand's field and the RAMPI's. */
    public static void main(String[] args) throws Exception {
        HidStandIns bus = new HidStandIns(Path.of(System.getenv("RACOM_HID_SOCKET")));
        bus.wand.nfc.setTag(new byte[]{(byte) 0xE0, 0x02, 0x2C, 0x00, 0x00, 0x00, 0x00, 0x01});
        bus.rampi.nfc.setTag(new byte[]{(byte) 0xE0, 0x02, 0x2C, 0x00, 0x00, 0x00, 0x00, 0x02});
        System.out.println("HID stand-ins ready");
        Thread.currentThread().join();
    }

    /** Pulls the device out: its open handles fail from now on; back in after millis, or for good with 0. */
    public void unplug(Device device, long millis) {
        device.plugged = false;
        open.forEach((client, d) -> {
            if (d == device) {
                try {
                    client.shutdownInput();
                    client.shutdownOutput();
                } catch (IOException alreadyGone) {
                }
            }
        });
        if (millis > 0) {
            daemon(() -> {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException ignored) {
                }
                device.plugged = true;
            });
        }
    }

    public void plug(Device device) {
        device.plugged = true;
    }

    @Override
    public void close() throws IOException {
        server.close();
        open.keySet().forEach(HidStandIns::closeQuietly);
    }

    private void serve(SocketChannel client) {
        try {
            String request = new String(read(client), StandardCharsets.ISO_8859_1);
            if (request.equals("E") || request.equals("L")) {
                for (Device d : request.equals("E") ? devices : handhelds) {
                    if (d.plugged) {
                        write(client, text(request.equals("E") ? String.format("%04x %04x 0100 %s\t%s\t%s\t%s", d.vid, d.pid,
                                d.path, d.manufacturer, d.product, d.path.hashCode() & 0xFFFF)
                                : String.format("%04x %04x %s\t%s\t%d", d.vid, d.pid, d.path, d.product, open.containsValue(d) ? 1 : 0)));
                    }
                }
                write(client, new byte[0]);
                return;
            }
            Device device = Stream.concat(devices.stream(), handhelds.stream())
                    .filter(d -> d.plugged && request.equals("O " + d.path)).findFirst().orElse(null);
            if (device == null) {
                return;
            }
            if (device instanceof FtdiHandheld && open.containsValue(device)) {
                write(client, text("BUSY")); // an FTDI device has one handle at a time
                return;
            }
            open.put(client, device);
            write(client, text("OK\t" + device.manufacturer + "\t" + device.product + "\t" + (device.path.hashCode() & 0xFFFF)));
            while (true) {
                byte[] report = read(client);
                List<byte[]> in;
                synchronized (device) {
                    in = device.output(report);
                }
                for (byte[] r : in) {
                    write(client, r);
                }
            }
        } catch (IOException gone) {
        } finally {
            open.remove(client); // before the close that tells the client the device is free
            closeQuietly(client);
        }
    }

    private static byte[] read(SocketChannel client) throws IOException {
        ByteBuffer head = fill(client, ByteBuffer.allocate(2));
        return fill(client, ByteBuffer.allocate(head.getShort(0) & 0xFFFF)).array();
    }

    private static ByteBuffer fill(SocketChannel client, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (client.read(buffer) < 0) {
                throw new IOException("closed");
            }
        }
        return buffer;
    }

    private static void write(SocketChannel client, byte[] frame) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(2 + frame.length).putShort((short) frame.length).put(frame).flip();
        while (buffer.hasRemaining()) {
            client.write(buffer);
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void closeQuietly(SocketChannel client) {
        try {
            client.close();
        } catch (IOException ignored) {
        }
    }

    private static final ExecutorService THREADS = Executors.newCachedThreadPool(run -> {
        Thread t = new Thread(run, "HID stand-in");
        t.setDaemon(true);
        return t;
    });

    private static void daemon(Runnable run) {
        THREADS.execute(run);
    }
}
