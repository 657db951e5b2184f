/*
 * Talks to a lighting bridge over UDP. Each exchange opens a fresh datagram socket, sends one
 * framed message to the bridge address (port 9761 unless a caller gives another), and reads
 * replies on that socket until a terminator, an acknowledgement, a reply budget or a 2 s receive
 * timeout. sendOnSocket takes a static ReentrantLock through a timed tryLock, and each exchange
 * releases it in its finally block, so exchanges from all instances normally run one at a time. A
 * separate static Netty datagram channel, bound by ensureActiveSocket, passes unsolicited traffic
 * to UdpClientHandler. setAddress must be called before any read, write, probe or command.
 */
package com.dradelio.racom;

import com.dradelio.raapi.BridgeMemRecType;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceInternalTransfer;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.TcpControlDevice;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.VersionType;
import com.dradelio.raapi.interfaces.TcpControlDeviceInfo;
import com.dradelio.raapi.structures.BridgeWebAppConfig;
import com.dradelio.raapi.structures.RAPacketChannelBlock;
import com.dradelio.raapi.structures.RAPacketChannelScene;
import com.dradelio.raapi.structures.RAPacketChannelSceneInfo;
import com.dradelio.raapi.structures.RAPacketHolidayBlock;
import com.dradelio.raapi.structures.RAPacketInfoBlock;
import com.dradelio.raapi.structures.RAPacketRoomBlock;
import com.dradelio.raapi.structures.RAPacketSceneBlock;
import com.dradelio.raapi.structures.RAPacketSceneCache;
import com.dradelio.raapi.structures.RaStructure;
import com.dradelio.util.Raw;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps per-bridge state (address, discovered name, MAC, password flags, last info block, cached
 * web config) while the feedback channel, log sink, lock and liveness timestamps are static and
 * shared by every instance.
 */
public class UDPDevice extends RawDevice implements TcpControlDevice, ControlDeviceInternalTransfer {

    private static final Logger LOG = LoggerFactory.getLogger(UDPDevice.class);

    /**
     * REQ_ values are bit flags that callers OR together into the single type byte of the 'Q'
     * query in getBridgeData, e.g. REQ_ROOM | REQ_CHANNEL = 0x0C; only the low 8 bits are sent.
     */
    public static final int DEFAULT_PORT = 9761;
    public static final int REQ_SCENECACHE = 0x1;
    public static final int REQ_DBVER = 0x2;
    public static final int REQ_ROOM = 0x4;
    public static final int REQ_CHANNEL = 0x8;
    public static final int REQ_SCENE = 0x10;
    public static final int REQ_LEVEL = 0x20;
    public static final int REQ_HOLIDAY = 0x40;
    //incomming message headers
    public static final int DB_INFO = 0x00;
    /**
     * Each tag below is followed by a fixed-length payload inside an 'X' packet; getBridgeData
     * copies that payload into the matching structure.
     */
    public static final int DB_ROOM = 0x01;
    public static final int DB_CHANNEL = 0x02;
    public static final int DB_SCENE = 0x03;
    public static final int DB_LEVEL = 0x04;
    public static final int DB_LEVEL_INFO = 0x05;
    /**
     * Received bytes are signed, so the parser compares against this value cast to byte (-1).
     */
    public static final int DB_EOF = 0xFF;
    /**
     * Shared Netty channel; null until ensureActiveSocket binds successfully, and set back to null
     * when a bind fails.
     */
    private static Channel connectSocket = null;
    /**
     * Set by openUdpLog; every error path writes here through getErr().
     */
    protected static RaInputOutput ioUDP;
    private static RAIOProvider raioProvider = null;
    /**
     * Millisecond timestamps shared by all devices: lastCheck marks the last checkConnected probe,
     * lastValid the last sign of life ('Z' data or an 8-byte probe reply); allowsReadWrite
     * compares both with the clock.
     */
    private static Long lastCheck = 0L;
    private static Long lastValid = 0L;
    /**
     * Destination of every datagram; while null, reads, writes and probes refuse to run.
     */
    private InetAddress add;
    private String discoveredName;
    private String macAddress;
    private boolean passwordProtected;
    private boolean passwordAuthed;
    /**
     * Last 'V' block parsed by getBridgeData; getCommsVersion reads its version from here.
     */
    private RAPacketInfoBlock lastInfo;
    /**
     * Filled lazily by getBridgeWebConfig through downloadWebConfigData.
     */
    private BridgeWebAppConfig bridgeConfig;

    /**
     * Makes sure the shared log sink exists before any exchange can report an error.
     */
    public UDPDevice() {
        openUdpLog();
    }

    /**
     * Looks up the IO provider once and opens a named output on it; a missing provider or any
     * failure falls back to RaInputOutputImpl. Because raioProvider then stays null, each later
     * call repeats the lookup and replaces ioUDP.
     */
    public static RaInputOutput openUdpLog() {
        if (raioProvider == null) {
            try {
                raioProvider = Lookup.getDefault().lookup(RAIOProvider.class);
                if (raioProvider == null) {
                    throw new Exception();
                }
                ioUDP = raioProvider.getIO("UDP Feedback", false);
            } catch (Exception e) {
                ioUDP = new RaInputOutputImpl();
            }
        }
        return ioUDP;
    }
    /**
     * Receive buffer reused by every exchange of this instance, allocated lazily at 1536 bytes and
     * dropped by disconnectCore. Each receive overwrites it, so parsed data is copied out with
     * arraycopy before the next datagram.
     */
    private byte[] recieveData = null;

    public List<RaStructure> getBridgeData(int type) {
        return getBridgeData(type, DEFAULT_PORT);
    }

    /**
     * Sends 'Q' plus the type byte, then reads up to 150 datagrams and dispatches on the first
     * byte. Returns the parsed list only when an EOF record arrived and its count matches the
     * records seen; returns null on socket failure, receive timeout, missing EOF or count
     * mismatch.
     */
    public List<RaStructure> getBridgeData(int type, int port) {
        long start = System.currentTimeMillis();
        int recordCount = 0;
        int eofRecordCount = -1;
        List<RaStructure> packets = new ArrayList<>();
        DatagramSocket mySocket = null;
        Boolean cacheOnly = null;
        byte[] queryData = new byte[2];
        queryData[0] = (byte) ('Q');
        queryData[1] = (byte) (type & 0xff);
        // sendOnSocket takes the shared lock; the finally block below releases it.
        mySocket = sendOnSocket(queryData, queryData.length, port);
        if (recieveData == null) {
            recieveData = new byte[1536];
        }
        try {
            if (mySocket == null) {
                throw new IOException("UDP Socket is closed");
            }
            packetLoop:
            for (int packetNo = 0; packetNo < 150; packetNo++) {
                DatagramPacket dp = new DatagramPacket(recieveData, recieveData.length);
                mySocket.receive(dp);
                // Bytes 1 to the end must add to zero with byte wraparound, the last byte
                // balancing the rest: payload 0x10, 0x20 with check byte 0xD0 sums to 0x100, i.e.
                // 0. Failing packets are skipped and not counted.
                byte checksum = 0;
                for (int i = 1; i < dp.getLength(); i++) {
                    checksum += recieveData[i];
                }
                if (checksum != 0) {
                    LOG.error("UDP checksum error {} {}", recieveData[0], recieveData[1]);
                    continue;
                }
                if (recieveData[0] == 'C' && cacheOnly == null) {
                    cacheOnly = true;
                }

                if (recieveData[0] == 'V') {
                    // Info packets shorter than 7 bytes are ignored; otherwise the 6 bytes after
                    // the tag become the info block.
                    if (dp.getLength() >= 7) {
                        byte[] splitdata = new byte[6];
                        System.arraycopy(recieveData, 1, splitdata, 0, 6);

                        RAPacketInfoBlock info = new RAPacketInfoBlock();
                        info.setData(splitdata);
                        packets.add(info);
                        lastInfo = info;
                    }
                } else if (recieveData[0] == 'C') {
                    // The scene cache payload is the packet minus the tag, the byte after it and
                    // the trailing checksum. Two bytes count as one record: a 41-byte packet gives
                    // 38 bytes, i.e. 19 records, while a single byte still counts as 1.
                    byte[] cache = new byte[128];
                    int items = dp.getLength() - 3;
                    System.arraycopy(recieveData, 2, cache, 0, items);
                    RAPacketSceneCache cachePacket = new RAPacketSceneCache();
                    cachePacket.setData(cache);
                    if (items >= 2) {
                        items = items / 2;
                    }
                    recordCount += items;
                    packets.add(cachePacket);
                } else if (recieveData[0] == 'H') {// Holiday
                    // Holiday packets always copy the 22 bytes after the tag, whatever the
                    // datagram length.
                    byte[] data = new byte[22];
                    System.arraycopy(recieveData, 1, data, 0, data.length);
                    RAPacketHolidayBlock holidayPacket = new RAPacketHolidayBlock();
                    holidayPacket.setData(data);
                    packets.add(holidayPacket);
                } else if (recieveData[0] == 'X') {
                    cacheOnly = false;
                    // pos points at a tag; each branch adds its payload length and the loop's
                    // pos++ then lands on the next tag. Example: DB_ROOM at 1, payload 2..17, pos
                    // becomes 17, next tag read at 18. The bound keeps the final checksum byte
                    // from being read as a tag.
                    recordLoop:
                    for (int pos = 1; pos < dp.getLength() - 1; pos++) {
                        if (recieveData[pos] == DB_ROOM) {
                            byte[] splitdata = new byte[16];
                            System.arraycopy(recieveData, pos + 1, splitdata, 0, 16);
                            RAPacketRoomBlock rapacket = new RAPacketRoomBlock();
                            rapacket.setData(splitdata);
                            packets.add(rapacket);
                            pos += 16;
                        } else if (recieveData[pos] == DB_CHANNEL) {
                            byte[] splitdata = new byte[16];
                            System.arraycopy(recieveData, pos + 1, splitdata, 0, 16);
                            RAPacketChannelBlock rapacket = new RAPacketChannelBlock();
                            rapacket.setData(splitdata);
                            packets.add(rapacket);
                            pos += 16;
                        } else if (recieveData[pos] == DB_SCENE) {
                            byte[] splitdata = new byte[16];
                            System.arraycopy(recieveData, pos + 1, splitdata, 0, 16);
                            RAPacketSceneBlock rapacket = new RAPacketSceneBlock();
                            rapacket.setData(splitdata);
                            packets.add(rapacket);
                            pos += 16;
                        } else if (recieveData[pos] == DB_LEVEL) {
                            byte[] splitdata = new byte[20];
                            System.arraycopy(recieveData, pos + 1, splitdata, 0, 20);
                            RAPacketChannelScene rapacket = new RAPacketChannelScene();
                            rapacket.setData(splitdata);
                            packets.add(rapacket);
                            pos += 20;
                        } else if (recieveData[pos] == DB_LEVEL_INFO) {
                            byte[] splitdata = new byte[8];
                            System.arraycopy(recieveData, pos + 1, splitdata, 0, 8);
                            RAPacketChannelSceneInfo rapacket = new RAPacketChannelSceneInfo();
                            rapacket.setData(splitdata);
                            packets.add(rapacket);
                            pos += 20;
                        } else if (recieveData[pos] == (byte) DB_EOF) {
                            byte[] splitdata = new byte[3];
                            System.arraycopy(recieveData, pos + 1, splitdata, 0, 3);
                            eofRecordCount = ((splitdata[0] & 0xff) << 8) + (splitdata[1] & 0xff);
                            long duration = System.currentTimeMillis() - start;
                            LOG.info("Parser duration {}", duration);
                            break packetLoop;
                        } else {
                            // An unknown tag drops the rest of this packet uncounted, but the
                            // outer loop still reads the next datagram.
                            break recordLoop;
                        }
                        // Every record apart from EOF adds one, so the total matches what the
                        // bridge reports in its EOF count.
                        recordCount++;
                    }
                } else {
                    System.out.print("Unhandleded char: ");
                    System.out.println((char) recieveData[0]);
                }
            }
        } catch (IOException e) {
            if (ioUDP != null) {
                ioUDP.getErr().println(e);
            }
            return null;
        } finally {
            // Runs on every exit. The unlock is guarded and its IllegalMonitorStateException
            // swallowed because the lock may be held by another thread, or not held at all if
            // sendWait timed out.
            if (mySocket != null) {
                mySocket.close();
            }
            if (available.isLocked()) {
                try {
                    available.unlock();
                } catch (IllegalMonitorStateException x) {
                }
            }
        }

        if (eofRecordCount == -1) {
            ioUDP.getErr().println("eofRecordCount Not Set");
            return null;
        }
        // The EOF field has 16 bits, so only the low 16 bits of the local count are compared:
        // 65537 parsed records match an EOF value of 1.
        if (eofRecordCount != (recordCount & 0xffff)) {
            ioUDP.getErr().println("eofRecordCount Incorrect");
            return null;
        }

        return packets;
    }
    /**
     * Acquired only in sendWait and released in the finally blocks of each exchange. Being
     * reentrant, a thread that sends twice holds it twice, which readCommsDeviceEEProm undoes by
     * unlocking in a loop.
     */
    private static final ReentrantLock available = new ReentrantLock();

    /**
     * The wait grows with contention: 1500 ms times (queued threads + 1), e.g. two queued threads
     * give 4500 ms. On timeout it only prints a warning and the send goes ahead without the lock;
     * an interrupt is swallowed the same way.
     */
    private void sendWait() {
        try {
            if (!available.tryLock((available.getQueueLength() + 1) * 1500L, TimeUnit.MILLISECONDS)) {
                System.err.println("SENDING WITHOUT AVAILABE");
            }
        } catch (InterruptedException | IllegalMonitorStateException ex) {
        }
    }

    /**
     * Sends one frame and reads up to five replies. An "AOK" prefix returns at once. An 'S' reply
     * of the same length whose bytes 2 to length-2 equal the input marks success and the method
     * still returns normally. Otherwise, including after a logged receive timeout, it throws
     * IOException.
     */
    private void sendData(byte[] input) throws IOException {
        boolean good = false;
        DatagramSocket mySocket = null;

        mySocket = sendOnSocket(input, input.length);
        if (recieveData == null) {
            recieveData = new byte[1536];
        }
        try {
            for (int attempt = 0; attempt < 5; attempt++) {
                if (mySocket == null) {
                    throw new IOException("UDP Socket is closed");
                }
                DatagramPacket dp = new DatagramPacket(recieveData, recieveData.length);
                mySocket.receive(dp);

                // getData returns recieveData itself, so rxData is the same array just filled by
                // receive.
                byte[] rxData = dp.getData();
                if (dp.getLength() >= 3 && rxData[0] == 'A' && rxData[1] == 'O' && rxData[2] == 'K') {
                    return;
                } else if (dp.getLength() == input.length && rxData[0] == 'S') {
                    boolean equal = true;
                    for (int i = 2; i < input.length - 1; i++) {
                        if (input[i] != rxData[i]) {
                            equal = false;
                            break;
                        }
                    }
                    if (equal) {
                        good = true;
                    }

                }
            }
        } catch (IOException ex) {
            if (ioUDP != null) {
                ioUDP.getErr().println(ex);
            }
        } finally {
            if (mySocket != null) {
                mySocket.close();
            }
            if (available.isLocked()) {
                try {
                    available.unlock();
                } catch (IllegalMonitorStateException x) {
                }
            }
        }

        if (!good) {
            throw new IOException("UDP Failed to receive AOK");
        }
    }

    /**
     * Reuses the shared channel while it is open; otherwise binds a new Netty datagram channel on
     * DEFAULT_PORT with broadcast and address reuse, feeding UdpClientHandler. A failed bind is
     * logged, leaves connectSocket null and shuts its event loop group down, so callers detect
     * failure by the null channel rather than by an exception.
     */
    private static void ensureActiveSocket() throws SocketException, InterruptedException {

        if (connectSocket != null && connectSocket.isOpen()) {
            return;
        }

        final EventLoopGroup group = new NioEventLoopGroup();
        try {
            Bootstrap b = new Bootstrap();
            b.group(group)
                    .channel(NioDatagramChannel.class)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .option(ChannelOption.SO_BROADCAST, true)
                    .handler(new UdpClientHandler(raioProvider));

            connectSocket = b.bind(UDPDevice.DEFAULT_PORT).sync().channel();

        } catch (Exception e) {
            ioUDP.getErr().print(e);
            connectSocket = null;
            group.shutdownGracefully();
        }
    }

    /**
     * Same as ensureActiveSocket for callers that cannot handle checked exceptions; failures only
     * reach the log.
     */
    public static void ensureActiveSocketSilent() {
        try {
            ensureActiveSocket();
        } catch (Exception ex) {
            ioUDP.getErr().print(ex);
        }
    }

    /**
     * Reopens the feedback output when a provider is present, then ensures the shared channel.
     */
    @Override
    public boolean connectCore() {
        try {
            if (raioProvider != null) {
                raioProvider.openIfClosed("UDP Feedback", ioUDP);
            }
            ensureActiveSocket();
            // A failed bind leaves no socket.
            return connectSocket != null;
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads one WebConfig record from address 0 via downloadData and accepts it only when exactly
     * 128 bytes come back starting with 'a' or '`'. Bytes 46 to 51 become the MAC as
     * dash-separated lowercase hex pairs, e.g. 00-1a-2b-3c-4d-5e. Other first bytes leave
     * bridgeConfig unchanged, and only those above 97 are printed; any exception clears
     * bridgeConfig.
     */
    private void downloadWebConfigData() {
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        EEPROMloc ee = new EEPROMloc(0, "WebConfig", BridgeWebAppConfig.class, 1);
        try {
            byte[] dt = downloadData(ee, cancelled);

            if (dt != null && dt.length == 128) {
                byte version = dt[0];
                if (version == 'a' || version == '`') {
                    this.bridgeConfig = new BridgeWebAppConfig();
                    this.bridgeConfig.setData(dt);

                    StringBuilder sb = new StringBuilder(18);
                    for (int i = 46; i < 52; i++) {
                        if (sb.length() > 0) {
                            sb.append('-');
                        }
                        sb.append(String.format("%02x", dt[i]));
                    }
                    this.macAddress = sb.toString();
                } else {
                    if (version > 97) {
                        System.out.println("Bridge version number invalid " + version);
                    }
                }
            }
        } catch (Exception e) {
            this.bridgeConfig = null;
        }

    }

    /**
     * Drops this instance's buffer and disconnects the shared static channel, so all instances are
     * affected; it waits for the disconnect and reports true even when interrupted.
     */
    @Override
    public boolean disconnectCore() {
        if (connectSocket == null) {
            return true;
        }
        recieveData = null;
        try {
            connectSocket.disconnect().sync();
        } catch (InterruptedException ex) {
            Exceptions.printStackTrace(ex);
        }

        return true;
    }

    /**
     * Only SEND_COMMAND is reported as supported.
     */
    @Override
    public boolean isCapable(ControlDeviceAbility thing) {
        return ControlDeviceAbility.SEND_COMMAND.equals(thing);
    }

    public InetAddress getAddress() {
        return add;
    }

    /**
     * Requests count times record length bytes from the source's memory region; a null result
     * becomes a TransferFailException, while a short read already fails as IOException inside
     * readCommsDeviceEEProm.
     */
    public byte[] downloadData(EEPROMloc loc, AtomicBoolean cancelled) throws TransferFailException, IOException {
        byte[] downloadData = readCommsDeviceEEProm(loc.getAddress(), BridgeMemRecType.of(loc.getSource()), loc.getCount() * loc.getLength(), cancelled);

        if (downloadData == null) {
            throw new TransferFailException(loc, "downloadData == null");
        }
        return downloadData;
    }

    @Override
    public int getReadSize() {
        return 0x1000;
    }

    /**
     * Splits the request into chunks of at most 25000 bytes. Each chunk is an 'M' frame with
     * operation 0, the source id, a 24-bit little-endian address, a 16-bit little-endian length
     * and a check byte, answered by 'Z' datagrams. The assembled bytes must equal the requested
     * length exactly or IOException is thrown.
     */
    @Override
    public byte[] readCommsDeviceEEProm(int address, BridgeMemRecType recType, int length, final AtomicBoolean cancelled) throws IOException {
        if (add == null) {
            throw new IOException("UDP Socket not connected (add null)");
        }
        DatagramSocket mySocket = null;
        try {
            int myLength;

            // readLoops counts 1472-byte pieces, e.g. 3000 bytes gives 3 and the loop runs four
            // times; iterations after length reaches 0 send nothing because myLength is 0.
            final int readLoops = (int) Math.ceil(length / 1472f);
            final int requested = length;
            int packetNo, loops;

            int location = recType.getSourceId();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            for (int i = 0; i <= readLoops; i++) {

                if (length >= 25000) {
                    myLength = 25000;
                } else {
                    myLength = length;
                }
                // Reply budget per chunk: 50 datagrams for small chunks, otherwise myLength/1472
                // (integer division happens before ceil) plus 50, e.g. 25000 gives 16 + 50 = 66.
                // Non-'Z' datagrams also use the budget.
                if (myLength < 1472) {
                    loops = 50;
                } else {
                    loops = (int) Math.ceil(myLength / 1472) + 50;
                }
                // The check byte is minus the sum of bytes 1..7 modulo 256: bytes 00 01 00 00 00
                // 80 00 sum to 0x81, so byte 8 is 0x7F.
                byte[] tosend = new byte[9];
                tosend[0] = (byte) ('M');
                tosend[1] = 0x00;
                tosend[2] = (byte) (location & 0xff);
                tosend[3] = (byte) (address & 0xff);
                tosend[4] = (byte) ((address >> 8) & 0xff);
                tosend[5] = (byte) ((address >> 16) & 0xff);
                tosend[6] = (byte) (myLength & 0xff);
                tosend[7] = (byte) ((myLength >> 8) & 0xff);
                tosend[8] = 0;
                for (int k = 1; k < 8; k++) {
                    tosend[8] -= tosend[k];
                }
                if (myLength != 0) {

                    // Address and remaining length advance before sending, so the next iteration
                    // asks for the bytes after this chunk.
                    address += myLength;
                    length -= myLength;

                    if (recieveData == null) {
                        recieveData = new byte[1536];
                    }

                    // Each chunk gets its own socket, closed by the inner finally; a receive
                    // timeout propagates out of the method as IOException.
                    mySocket = sendOnSocket(tosend, tosend.length);
                    try {

                        for (packetNo = 0; packetNo < loops; packetNo++) {
                            DatagramPacket dp = new DatagramPacket(recieveData, recieveData.length);
                            mySocket.receive(dp);

                            // Any 'Z' reply refreshes lastValid, so allowsReadWrite treats the
                            // bridge as live for 25 s afterwards.
                            if (recieveData[0] == 'Z') {
                                lastValid = System.currentTimeMillis();
                                if (recieveData[1] == (byte) 255) {//error signal
                                    break;
                                }

                                // Cancelling only ends the current chunk; later chunks break on
                                // their first reply, so the final length check then fails with
                                // IOException.
                                if (cancelled.get()) {
                                    break;
                                }

                                // Keeps the payload between the 6-byte header and the last byte,
                                // adds it to the global progress counter and updates the listener
                                // on the Swing event thread.
                                buffer.write(recieveData, 6, dp.getLength() - 7);
                                Racom.currentProgress += dp.getLength() - 7;

                                if (progress != null) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            progress.progress(Racom.currentProgress);
                                        }
                                    });
                                }
                            }
                        }

                    } finally {
                        if (mySocket != null) {
                            mySocket.close();
                        }
                    }
                }
            }

            byte[] toByteArray = buffer.toByteArray();

            if (toByteArray.length != requested) {
                throw new IOException("Failed to download via UDP");
            }

            return toByteArray;
        } catch (IOException io) {
            throw io;
        } finally {
            // Each send of the download may have taken the lock once more.
            while (available.isHeldByCurrentThread()) {
                available.unlock();
            }
        }
    }

    /**
     * Matches the 64-byte section size used by putCommsDeviceEEProm.
     */
    @Override
    public int getWriteSize() {
        return 64;
    }

    /**
     * Writes in 64-byte sections, e.g. 150 bytes become 64, 64 and 22. Each section is an 'M'
     * frame with operation 1, source id, 24-bit address, byte count and a header check byte,
     * followed by the data and a trailing check byte. Each section gets up to three sendData
     * attempts and the third failure propagates; cancellation returns quietly. rawData must hold
     * at least length bytes.
     */
    @Override
    public void putCommsDeviceEEProm(int address, BridgeMemRecType recType, byte[] rawData, int length, boolean verify, final AtomicBoolean cancelled) throws IOException {
        if (add == null) {
            throw new IOException("UDP Socket not connected (add null)");
        }

        final int sections = ((int) Math.ceil(length / (float) 64));
        int dataLeft = length;
        int dataPos = 0;
        for (int i = 0; i < sections; i++) {
            if (cancelled.get()) {
                return;
            }

            int bytesToWrite = 64;
            if (dataLeft < 64) {
                bytesToWrite = dataLeft;
            }
            dataLeft -= bytesToWrite;
            byte[] tosend = new byte[9 + bytesToWrite + 1];
            tosend[0] = (byte) ('M');
            tosend[1] = 0x01;
            tosend[2] = (byte) (recType.getSourceId() & 0xff);
            tosend[3] = (byte) (address & 0xff);
            tosend[4] = (byte) ((address >> 8) & 0xff);
            tosend[5] = (byte) ((address >> 16) & 0xff);
            // Sections never exceed 64 bytes, so the high length byte stays zero.
            tosend[6] = (byte) bytesToWrite;
            tosend[7] = (byte) 0x00;
            tosend[8] = 0x00;
            for (int k = 1; k < 8; k++) {
                tosend[8] -= tosend[k];
            }
            // The trailing byte becomes minus the data sum modulo 256: data 0x10, 0x20 give 0xD0.
            tosend[9 + bytesToWrite] = 0;
            for (int d = 0; d < bytesToWrite; d++) {
                tosend[9 + d] = rawData[dataPos];
                tosend[9 + bytesToWrite] -= rawData[dataPos];
                dataPos++;
            }

            for (int retry = 0; retry < 3; retry++) {
                if (cancelled.get()) {
                    return;
                }
                try {
                    sendData(tosend);
                    break;
                } catch (IOException e) {
                    if (retry == 2) {
                        throw e;
                    }
                }
            }
            // Address and progress advance only after sendData accepted the section; unlike the
            // read path, the listener is called on the current thread.
            address += bytesToWrite;

            Racom.currentProgress += bytesToWrite;

            if (progress != null) {
                progress.progress(Racom.currentProgress);
            }
        }

    }

    /**
     * True only with a bound channel, a destination address and an active channel.
     */
    public boolean isValid() {
        if (connectSocket == null) {
            return false;
        }
        if (add == null) {
            System.err.println("UDP ADDRESS NOT SET");
            return false;
        }
        return connectSocket.isActive();

    }

    /**
     * A reply within the last 25 s means yes; otherwise a fresh probe runs, but at most once per
     * 20 s, and between probes the answer is false. The timestamps are static, so one device's
     * reply counts for all instances.
     */
    public boolean allowsReadWrite() {
        if (lastValid > System.currentTimeMillis() - 25000) {
            return true;
        }
        if (lastCheck < System.currentTimeMillis() - 20000) {
            return checkConnected();
        }

        return false;
    }

    /**
     * Probes with a one-byte read at address 0 of source 0 and treats any 8-byte reply within 10
     * datagrams as alive. The header bytes sum to 1, so the check byte is 0xFF. A receive timeout
     * returns false.
     */
    public boolean checkConnected() {
        lastCheck = System.currentTimeMillis();
        if (add == null) {
            System.err.println("UDP ADDRESS NOT SET");
            return false;
        }

        boolean result = false;
        DatagramSocket mySocket = null;
        try {
            int packetNo, loops = 10;
            byte[] tosend = new byte[9];
            tosend[0] = (byte) ('M');
            tosend[1] = 0x00;
            tosend[2] = (byte) (0 & 0xff);
            tosend[3] = (byte) (0 & 0xff);
            tosend[4] = (byte) (0 & 0xff);
            tosend[5] = (byte) (0 & 0xff);
            tosend[6] = (byte) (1 & 0xff);
            tosend[7] = (byte) (0 & 0xff);
            tosend[8] = 0x00;

            for (int k = 1; k < 8; k++) {
                tosend[8] -= tosend[k];
            }

            mySocket = sendOnSocket(tosend, tosend.length);

            if (recieveData == null) {
                recieveData = new byte[1536];
            }
            for (packetNo = 0; packetNo < loops; packetNo++) {
                if (mySocket == null) {
                    result = false;
                    break;
                }
                DatagramPacket dp = new DatagramPacket(recieveData, recieveData.length);
                mySocket.receive(dp);

                if (dp.getLength() == 8) {
                    lastValid = System.currentTimeMillis();
                    result = true;
                    break;
                }
            }

        } catch (IOException ex) {
            if (ioUDP != null) {
                ioUDP.getErr().println(ex);
            }
            return false;
        } finally {
            if (mySocket != null) {
                mySocket.close();
            }
            if (available.isLocked()) {
                try {
                    available.unlock();
                } catch (IllegalMonitorStateException x) {
                }
            }
        }
        return result;
    }

    /**
     * Downloads on first use and retries on later calls while the config is still null, so it can
     * return null; download errors are handled inside downloadWebConfigData.
     */
    public BridgeWebAppConfig getBridgeWebConfig() throws TransferFailException {
        if (this.bridgeConfig == null) {
            downloadWebConfigData();
        }
        return this.bridgeConfig;
    }

    @Override
    public void setDiscoveredName(String discoveredName) {
        this.discoveredName = discoveredName;
    }

    @Override
    protected void internalHouseUpdate(Integer house, Integer extendedHouse) {
    }

    /**
     * This getter, like getActive, getAddressString, getDescription, getDeviceInfo and
     * updateDeviceInfo below, throws UnsupportedOperationException whenever it is called.
     */
    public VersionType getType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getName() {
        return discoveredName;
    }

    public String getDiscoveredName() {
        return discoveredName;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Boolean getActive() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getAddressString() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The value is discarded; getInUseBy always answers an empty string.
     */
    @Override
    public void setInUseBy(String inUseBy) {
        //NOOP
    }

    public String getInUseBy() {
        return "";
    }

    public String getDescription() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    @Override
    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    /**
     * Sends to DEFAULT_PORT.
     */
    private DatagramSocket sendOnSocket(byte[] data, int length) {
        return sendOnSocket(data, length, UDPDevice.DEFAULT_PORT);
    }

    /**
     * Takes the shared lock through sendWait, then sends from a new ephemeral socket whose
     * receives time out after 2 s. The open socket is returned so the caller can read replies on
     * it, and the caller must close it and release the lock. On failure it returns null and the
     * lock is still taken, which the callers' finally blocks release.
     */
    private DatagramSocket sendOnSocket(byte[] data, int length, int port) {
        DatagramSocket sendsock = null;
        try {
            sendWait();

            try {
                sendsock = new DatagramSocket();
            } catch (SocketException e1) {
                e1.printStackTrace();
                return null;
            }

            DatagramPacket packet = new DatagramPacket(data, length, add, port);
            sendsock.setSoTimeout(2000);
            sendsock.send(packet);
            return sendsock;
        } catch (IOException ex) {
            if (sendsock != null) {
                sendsock.close();
            }
            if (ioUDP != null) {
                ioUDP.getErr().println(ex);
            }
            return null;
        }
    }

    /**
     * Sends 'P', the low 16 bits of the encrypted password big-endian and a check byte making
     * those three bytes add to 0 modulo 256: 0x1234 gives 12 34 BA. Up to 50 replies are scanned
     * for "POK" in any case. On success passwordAuthed becomes true; this method never sets it
     * back to false.
     */
    public boolean verifyPassword(long encryptedPassword) {
        DatagramSocket mySocket = null;
        byte[] codes = new byte[4];
        codes[0] = (byte) 'P';
        codes[1] = (byte) (encryptedPassword >> 8);
        codes[2] = (byte) (encryptedPassword & 0xff);
        codes[3] = (byte) (0x100 - codes[1] - codes[2]);

        mySocket = sendOnSocket(codes, codes.length);
        try {
            if (mySocket == null) {
                throw new IOException("UDP Socket is closed");
            }

            int packetNo, loops = 50;

            if (recieveData == null) {
                recieveData = new byte[1536];
            }

            for (packetNo = 0; packetNo < loops; packetNo++) {
                // Only the first 64 bytes of the buffer are offered, so longer datagrams are cut
                // at 64 bytes.
                DatagramPacket dp = new DatagramPacket(recieveData, 64);
                mySocket.receive(dp);
                if (dp.getLength() >= 3 && (new String(recieveData, 0, 3, "US-ASCII")).equalsIgnoreCase("POK")) {
                    passwordAuthed = true;
                    return true;
                }

            }
        } catch (IOException e) {
            if (ioUDP != null) {
                ioUDP.getErr().println(e);
            }
            return false;
        } finally {
            if (mySocket != null) {
                mySocket.close();
            }
            if (available.isLocked()) {
                try {
                    available.unlock();
                } catch (IllegalMonitorStateException x) {
                }
            }
        }
        return false;
    }

    /**
     * Builds a 'U' frame with length byte 21, a 10-bit room id, the scene byte, a constant 1 and
     * 16 level bytes with negative levels sent as 0, then sends it through sendData. levels needs
     * at least 16 entries; returns true or throws.
     */
    public boolean saveLevels(int roomId, int sceneId, int[] levels) throws IOException {

        byte[] bytearray = new byte[23];
        bytearray[0] = 'U';
        bytearray[1] = (byte) 21; //length

        bytearray[2] = (byte) ((roomId >> 8) & 3);
        bytearray[3] = (byte) (roomId & 0xff);
        bytearray[4] = (byte) (sceneId & 0xff);
        bytearray[5] = (byte) 1;

        for (int i = 0; i < 16; i++) {
            if (levels[i] >= 0) {
                bytearray[6 + i] = (byte) (levels[i] & 0xff);
            } else {
                bytearray[6 + i] = 0;
            }
        }

        // checksumadd is a signed byte and % keeps its sign: a sum of -3 gives 0x100 + 3 = 0x103,
        // masked to 3, which brings the total back to zero.
        byte checksumadd = 0;
        for (byte i = 1; i <= bytearray[1]; i++) {
            checksumadd += bytearray[i];
        }

        bytearray[bytearray.length - 1] = (byte) ((0x100 - (checksumadd % 0x100)) & 0xff);

        sendData(bytearray);
        return true;
    }

    /**
     * Resetting lastCheck lets the next allowsReadWrite call probe immediately unless a recent
     * reply already counts.
     */
    @Override
    public void setAddress(InetAddress address) {
        this.add = address;
        lastCheck = 0L;
    }

    public boolean isPasswordAuthed() {
        return passwordAuthed;
    }

    /**
     * Null until getBridgeData has parsed a 'V' packet.
     */
    @Override
    public byte[] getCommsVersion() {
        if (lastInfo == null) {
            return null;
        }
        return lastInfo.getVersion();
    }

    /**
     * Frame layout: 'R', length byte 5 + n, room as 16 bits big-endian, channel, instruction, n
     * data bytes and a check byte. Example: room 1, channel 2, instruction 3, no data gives 52 05
     * 00 01 02 03 F5, because bytes 1..5 sum to 0x0B and 0x100 - 0x0B = 0xF5.
     */
    public static byte[] commandToData(int room, int channel, int instruction, byte[] data) {
        int dataLength = data == null ? 0 : data.length;
        byte[] bytearray = new byte[7 + dataLength];
        bytearray[0] = 'R';
        bytearray[1] = (byte) (5 + dataLength & 0xff);
        bytearray[2] = (byte) ((room >> 8) & 0xff);
        bytearray[3] = (byte) (room & 0xff);
        bytearray[4] = (byte) (channel & 0xff);
        bytearray[5] = (byte) (instruction & 0xff);
        for (byte i = 0; i < dataLength; i++) {
            bytearray[6 + i] = data[i];
        }
        byte checksumadd = 0;
        for (byte i = 1; i <= bytearray[1]; i++) {
            checksumadd += bytearray[i];
        }
        bytearray[6 + dataLength] = (byte) ((0x100 - (checksumadd % 0x100)) & 0xff);

        return bytearray;

    }

    /**
     * Returns true or throws from sendData.
     */
    @Override
    public boolean sendCommand(int room, int channel, int instruction, byte[] data, int txCount) throws IOException {
        byte[] commandToData = commandToData(room, channel, instruction, data);
        sendData(commandToData);
        return true;
    }

    /**
     * data1 and data2 are sent as two data bytes after the subcommand.
     */
    @Override
    public boolean sendSubCommand(int room, int channel, int subcommand, int data1, int data2) throws IOException {
        byte[] commandToData = commandToData(room, channel, subcommand, new byte[]{(byte) (data1 & 0xff), (byte) (data2 & 0xff)});
        sendData(commandToData);
        return true;
    }

    /**
     * Checks room 0..255, channel 0..15 and each target address 0..255, then sends subcommand 11
     * once per byte with the value and its address. Checks run byte by byte, so address 250 with
     * 10 bytes sends six bytes before failing at 256. Cancelling throws IOException, and progress
     * advances only while a listener is set.
     */
    @Override
    public boolean uploadWirelessEEProm(int room, int channel, int address, byte[] rData, AtomicBoolean cancelled) throws IOException {

        if (rData == null) {
            throw new IOException("No Data To Upload #M1");
        }

        if (room > 255) {
            throw new IOException("Room must be less than 256");
        } else if (room < 0) {
            throw new IOException("Room must be at least 0");
        }

        if (channel > 15) {
            throw new IOException("Channel must be less than 16");
        } else if (channel < 0) {
            throw new IOException("Channel must be at least 0");
        }
        int start = 0;
        int length = rData.length;

        for (int j = 0; j < length; j++) {

            int addPos = address + j;
            if (addPos > 255) {
                throw new IOException("Address must be below 256");
            } else if (addPos < 0) {
                throw new IOException("Address must be at least 0");
            }

            byte data = rData[j + start];

            if (cancelled != null) {
                if (cancelled.get()) {
                    throw new IOException("Wireless upload failed #M3");
                }
            }
            if (!sendSubCommand(room, channel, 11, data, (byte) (addPos & 0xff))) {
                throw new IOException("Wireless Upload Failed #M4");
            }
            if (progress != null) {
                Racom.currentProgress++;
                progress.progress(Racom.currentProgress);
            }
        }

        // One summary line is logged only after every byte has been sent.
        ioUDP.getOut().println(String.format("SEND Room:%d Channel:%d Write Address:%d Data: %S", room, channel, address, Raw.ByteArrayTohexString(rData, length, start)));
        return true;
    }

    @Override
    public TcpControlDeviceInfo getDeviceInfo() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void updateDeviceInfo() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
