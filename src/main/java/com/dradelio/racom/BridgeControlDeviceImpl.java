/*
 * Drives a network bridge over a line-based TCP text session, and over a UDP side channel for bulk
 * memory transfers when one is available. connectCore sends a UDP teardown datagram, opens a Netty
 * channel to the bridge, then tries to attach the shared UDPDevice. Bus messages select a room and
 * channel, then run the "tcan" handshake, which waits for the prompts, sends the payload as hex
 * and waits for OK or BUSY. Incoming "*"-prefixed lines become RAction objects in parsePacket and
 * are echoed to a feedback output. The static UDP device, Netty group, keepalive stamp, feedback
 * output and discovery lock are shared by every instance.
 */
package com.dradelio.racom;

import com.dradelio.action.ActionHandler;
import com.dradelio.action.CanAcknowledgeRoomChannel;
import com.dradelio.action.RAction;
import com.dradelio.action.RActionAk;
import com.dradelio.action.RActionReplyData;
import com.dradelio.action.RActionWhoAmI;
import com.dradelio.action.RReplyNak;
import com.dradelio.raapi.BridgeControlDevice;
import com.dradelio.raapi.BridgeMemRecType;
import com.dradelio.raapi.CAN;
import com.dradelio.raapi.CanBusyException;
import com.dradelio.raapi.CanType;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceException;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.TcpControlDevice;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.VersionType;
import com.dradelio.raapi.structures.ActionStructure;
import com.dradelio.raapi.structures.BridgeWebAppConfig;
import com.dradelio.raapi.structures.UpgradeableControlDevice;
import com.dradelio.util.Raw;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.ConnectTimeoutException;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.AttributeKey;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;

public class BridgeControlDeviceImpl extends StringInternalTransferImpl
        implements BridgeControlDevice, ControlDeviceWired, UpgradeableControlDevice, TcpControlDevice {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/dradelio/racom/Bundle");

    /**
     * Shared by every instance and created lazily by tryConnectUDPFuture, which clears it again
     * when a verified connect fails. When it is null or refuses read/write, transfer sizes fall
     * back to 64 bytes and memory transfers go through the text session instead.
     */
    private static volatile UDPDevice udpDevice;

    /**
     * This device's mutable holder that parsePacket reuses to render each received frame as text.
     * The action start is fixed at 0x01.
     */
    private final ActionStructure frameAction = new ActionStructure() {
        @Override
        public int getActionStart() {
            return 0x01;
        }
    };

    /**
     * Feedback output that parsePacket prints each decoded frame to. connectCore assigns it, so it
     * must be set before any packet is parsed.
     */
    protected static RaInputOutput ioString = null;
    private InetAddress add;
    private String fName;
    private String fDescription;
    /**
     * Raw address last reported as holding the bridge, kept apart from inUseBy so that a repeated
     * report of the same address does not start another lookup.
     */
    private String inUseByIP = null;
    /**
     * Resolved host name of the busy client; it holds the raw address until the background lookup
     * in setInUseBy replaces it.
     */
    private String inUseBy = null;

    private final Timer timer;
    /**
     * Time in milliseconds of the last send, shared by all instances. It may be pushed into the
     * future, which holds back the keepalive in YouStillThere.
     */
    private static Long lastMessageTime = null;
    private String macAddress;
    private boolean passwordProtected;
    /**
     * Attribute that ties each Netty channel to its device; startInternal attaches it at connect
     * time.
     */
    protected static final AttributeKey<BridgeControlDeviceImpl> NETTY_AK_CONTROL_DEVICE = AttributeKey
            .valueOf(BridgeControlDeviceImpl.class, "CONTROL_DEVICE");

    /**
     * Built once by startNettyGroup and then reused for every connection and for scheduled
     * reconnects.
     */
    private static EventLoopGroup group = null;
    private static Bootstrap bootstrap;
    private Channel channel;
    private String discoveredName = null;
    /**
     * Milliseconds the last tcan handshake took to reach the data prompt; getPackets waits this
     * plus 250 ms for a first reply line.
     */
    private int packetTime = 1250;
    private BridgeWebAppConfig bridgeConfig = null;

    /**
     * Runs UDP connect attempts on their own thread so that tryConnectUDP can give up after a
     * bounded wait.
     */
    private final ExecutorService udpExecutor = Executors.newFixedThreadPool(1);

    /**
     * The keepalive task first runs after 8 s and then every 2 s for the life of this instance.
     */
    BridgeControlDeviceImpl() {
        super();
        timer = new Timer();
        timer.schedule(new YouStillThere(), 8000, 2000);
    }

    /**
     * A device marked connected but with no event loop group is treated as dropped: OnDisconnect
     * is called and false is returned. Otherwise it is active while the group is neither shut down
     * nor terminated.
     */
    @Override
    public Boolean getActive() {
        if (!isConnected()) {
            return false;
        }
        if (group == null) {
            if (isConnected()) {
                OnDisconnect();
            }
            return false;
        }
        return (!(group.isShutdown() || group.isTerminated()));
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    @Override
    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    /**
     * Returns false without writing when there is no channel or it is inactive. Each send
     * refreshes the shared keepalive stamp; "tcan" pushes the stamp 20 s ahead instead.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean sendStringCore(String command) {
        if (channel == null || !channel.isActive()) {
            return false;
        }
        if (command.equals("tcan")) {
            setLastMessageTime(20000);
        } else {
            setLastMessageTime();
        }
        if (command.equalsIgnoreCase("erasebackup")) {
            try {
                Thread.sleep(250);
                ioLog.getOut().println("Preparing to erase");
                channel.writeAndFlush("EADD 0,30\r\n");
                Thread.sleep(250);
                ioLog.getOut().println("Locating backup compontents 1/2");
                channel.writeAndFlush("ADD 0\r\n");
                Thread.sleep(250);
                ioLog.getOut().println("Locating backup compontents 2/2");
                channel.writeAndFlush("BWRI 55,0\r\n");
                Thread.sleep(250);
                ioLog.getOut().println("Processing values");
                channel.writeAndFlush("00\r\n");
                Thread.sleep(250);
                ioLog.getOut().println("Backup Erased!");
            } catch (Exception ex) {
                ioLog.getOut().println("Backup Erase Failed!");
            }
            return true;
        }
        // Other commands get a trailing carriage return. The call blocks until the write completes
        // and returns its success, or false when the wait is interrupted.
        String inputcr = command.concat("\r");
        ChannelFuture writeAndFlush = channel.writeAndFlush(inputcr);
        try {
            return writeAndFlush.sync().isSuccess();
        } catch (InterruptedException ex) {
            Exceptions.printStackTrace(ex);
            return false;
        }
    }

    /**
     * Stamps the current time unless the stamp already lies in the future, so a stamp pushed ahead
     * by the overload below is not pulled back.
     */
    private void setLastMessageTime() {
        if (lastMessageTime != null && lastMessageTime > System.currentTimeMillis()) {
            return;
        }
        lastMessageTime = System.currentTimeMillis();
    }

    /**
     * Moves an existing stamp to now plus the extra time unless it is already later; with no stamp
     * yet it does nothing. Example: stamp 1000, now 5000, extra 20000 gives a stamp of 25000.
     */
    private void setLastMessageTime(int extraMilliSeconds) {
        if (lastMessageTime != null && lastMessageTime <= (System.currentTimeMillis() + extraMilliSeconds)) {
            lastMessageTime = System.currentTimeMillis() + extraMilliSeconds;
            return;
        }

    }

    /**
     * Matches the version banner without regard to case. An optional type token may come before
     * "Bridge", joined by a hyphen, and is upper-cased: a banner ending "Wtc-Bridge V2.4.10"
     * yields {"WTC","2","4","10"}. A banner with "Bridge" right after the prefix gives a null
     * type. Returns null when nothing matches.
     */
    public static String[] getTypeVersion(String deviceVersion) {
        Pattern p = Pattern.compile("RAKO Controls Rako ((?:[a-z0-9]+))?-?Bridge V(\\d+)\\.(\\d+)\\.(\\d+)",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher m = p.matcher(deviceVersion);
        if (m.find()) {
            String type = m.group(1);
            if (type != null) {
                type = type.toUpperCase();
            }
            String major = m.group(2);
            String minor = m.group(3);
            String patch = m.group(4);
            return new String[]{type, major, minor, patch};
        }
        return null;
    }

    /**
     * Returns null while the communications version string is unknown.
     */
    private String[] getTypeVersion() {
        String deviceVersion = getCommsVersionString();
        if (deviceVersion == null) {
            return null;
        }
        return getTypeVersion(deviceVersion);
    }

    /**
     * Turns major, minor and patch into one byte each, keeping only the low 8 bits: "2.4.300"
     * gives {2, 4, 44}. Returns null when the banner is missing or does not parse.
     */
    @Override
    public byte[] getCommsVersion() {
        String[] typeVersion = getTypeVersion();
        if (typeVersion == null || typeVersion.length < 4) {
            return null;
        }
        return new byte[]{
            (byte) (Integer.valueOf(typeVersion[1]) & 0xFF),
            (byte) (Integer.valueOf(typeVersion[2]) & 0xFF),
            (byte) (Integer.valueOf(typeVersion[3]) & 0xFF)
        };
    }

    /**
     * Same parse as getCommsVersion, but the type string is kept as well; the type may be null.
     */
    @Override
    public VersionType getType() {
        String[] typeVersion = getTypeVersion();
        if (typeVersion == null || typeVersion.length < 4) {
            return null;
        }

        VersionType vt = new VersionType();
        vt.setType(typeVersion[0]);
        vt.setVersion(new byte[]{
            (byte) (Integer.valueOf(typeVersion[1]) & 0xFF),
            (byte) (Integer.valueOf(typeVersion[2]) & 0xFF),
            (byte) (Integer.valueOf(typeVersion[3]) & 0xFF)
        });
        return vt;
    }

    /**
     * Returns 64 bytes when no UDP device can transfer; otherwise the UDP device decides the size.
     */
    @Override
    public int getReadSize() {
        if (udpDevice == null || !udpDevice.allowsReadWrite()) {
            return 64;
        }
        return udpDevice.getReadSize();
    }

    /**
     * Returns the same 64-byte fallback when the UDP device is missing or cannot transfer.
     */
    @Override
    public int getWriteSize() {
        if (udpDevice == null || !udpDevice.allowsReadWrite()) {
            return 64;
        }
        return udpDevice.getReadSize();
    }

    /**
     * Goes through the UDP device when it allows transfers and hands it this device's progress
     * reporter first. Otherwise it uses the text-session write of the superclass.
     */
    @Override
    public void putCommsDeviceEEProm(int address, BridgeMemRecType source, byte[] data, int length, boolean verify,
            AtomicBoolean cancelled) throws IOException {
        if (udpDevice == null || !udpDevice.allowsReadWrite()) {
            super.putCommsDeviceEEProm(address, source, data, length, verify, cancelled);
        } else {
            udpDevice.progress = progress;
            udpDevice.putCommsDeviceEEProm(address, source, data, length, verify, cancelled);
            return;
        }
    }

    /**
     * Tries the UDP device first; any exception there is printed and the read falls back to the
     * text session. The fallback asks for at most 64 bytes, and an IOException on that path leads
     * to one identical retry whose failure propagates.
     */
    @Override
    public byte[] readCommsDeviceEEProm(int address, BridgeMemRecType sr, int length, AtomicBoolean cancelled)
            throws IOException {
        try {
            if (udpDevice != null && udpDevice.allowsReadWrite()) {
                udpDevice.progress = progress;
                return udpDevice.readCommsDeviceEEProm(address, sr, length, cancelled);

            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        try {
            return super.readCommsDeviceEEProm(address, sr, Math.min(64, length), cancelled);
        } catch (IOException ex) {
            return super.readCommsDeviceEEProm(address, sr, Math.min(64, length), cancelled);

        }
    }

    /**
     * Waits at most 5 s for the attempt. A timeout, an interrupt or an exception inside the task
     * all give false. A timed-out task is not cancelled and may still finish later on the
     * executor.
     */
    protected boolean tryConnectUDP(final boolean verify) {
        try {
            Future<Boolean> tryConnectUDPFuture = tryConnectUDPFuture(verify);
            if (tryConnectUDPFuture == null) {
                return false;
            }
            Boolean connected = tryConnectUDPFuture.get(5, TimeUnit.SECONDS);
            if (connected == null) {
                return false;
            }
            return connected;
        } catch (InterruptedException ex) {
            return false;
        } catch (ExecutionException ex) {
            ex.printStackTrace();
            return false;
        } catch (TimeoutException ex) {
            return false;
        }
    }

    /**
     * When no valid UDP device exists, it creates one if needed, points it at this bridge,
     * connects and waits 250 ms. If verification is requested and fails, the device is
     * disconnected and the shared reference cleared. A valid device is only re-addressed and, if
     * asked, checked. Because the device is static, it ends up pointing at the last caller's
     * address.
     */
    private Future<Boolean> tryConnectUDPFuture(final boolean verify) {
        final BridgeControlDeviceImpl finalThis = this;
        return udpExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (udpDevice == null || !udpDevice.isValid()) {
                    if (udpDevice == null) {
                        udpDevice = new UDPDevice();
                    }
                    udpDevice.setAddress(finalThis.getAddress());
                    udpDevice.connect();
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                    }
                    if (!verify || udpDevice.checkConnected()) {
                        return true;
                    }
                    udpDevice.disconnect();
                    udpDevice = null;
                    return false;
                }
                udpDevice.setAddress(finalThis.getAddress());
                if (!verify) {
                    return true;
                }
                return udpDevice.checkConnected();
            }
        });
    }

    /**
     * Prefers the resolved host name and falls back to the raw address.
     */
    public String getInUseBy() {
        if (inUseBy != null) {
            return inUseBy;
        }
        return inUseByIP;
    }

    public String getDiscoveredName() {
        return discoveredName;
    }

    /**
     * Keeps only the text before the first CRLF, trimmed. Empty input, or input with no CRLF,
     * leaves the previous name in place. The argument must not be null.
     */
    @Override
    public void setDiscoveredName(String discoveredName) {
        if (discoveredName.isEmpty()) {
            return;
        }
        int lineEnd = discoveredName.indexOf("\r\n");
        if (lineEnd == -1) {
            return;
        }
        this.discoveredName = discoveredName.substring(0, lineEnd).trim();
    }

    /**
     * Character-level reading is disabled: readCharCore returns no character, and isReadReadyCore
     * never reports one ready.
     */
    @Override
    protected int readCharCore() {
        return -1;
    }

    @Override
    protected boolean isReadValidCore() {
        return true;
    }

    @Override
    protected boolean isReadReadyCore() {
        return false;
    }

    /**
     * A new address starts a one-off reverse lookup in the background; until it finishes, inUseBy
     * shows the raw address. Repeating the current address changes nothing, and null clears both
     * fields.
     */
    @Override
    public void setInUseBy(final String busyip) {
        if (busyip != null) {
            if (inUseByIP == null || !inUseByIP.equals(busyip)) {
                ExecutorService lookup = Executors.newSingleThreadExecutor();
                lookup.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String conHost = InetAddress.getByName(busyip).getCanonicalHostName();
                            if (conHost != null) {
                                inUseBy = conHost;
                            }
                        } catch (UnknownHostException e) {

                        }

                    }
                });
                // Its thread ends once the lookup is done.
                lookup.shutdown();
                inUseBy = busyip;
            }
            inUseByIP = busyip;
        } else {
            inUseBy = null;
            inUseByIP = null;
        }
    }

    /**
     * Attempts a verified UDP connect first, but ignores its result, then upgrades the bridge over
     * TCP.
     */
    @Override
    public void upgradeSelf(File f, AtomicBoolean cancelled) throws IOException {
        tryConnectUDP(true);
        BinaryFirmareString bf = new BinaryFirmareString(this);
        bf.upgradeTcp(f, cancelled);
    }

    public String[] getUpgradeDeviceNames() {
        return new String[]{"WREBRIDGE", "WTCBRIDGE", "WRA232"};
    }

    @Override
    public String[] getUpgradeSections() {
        return new String[]{"FIRMWARE", "WEBPAGES"};
    }

    @Override
    protected void internalHouseUpdate(Integer house, Integer extendedHouse) {
    }

    @Override
    boolean useExtendedInternalAddress() {
        return true;
    }

    /**
     * Static, so areYouThere calls from all instances are serialized.
     */
    private static final Lock lock = new ReentrantLock();

    /**
     * Returns null if interrupted while waiting for the lock. It throws when the lock cannot be
     * obtained or when the query cannot be sent. Only acknowledgement packets are kept from the
     * replies that follow. IOExceptions are wrapped, keeping their message when there is one.
     */
    @Override
    public List<RActionAk> areYouThere(int room, int channel) throws ControlDeviceException {
        boolean locked;
        try {
            // Waits up to 1 s for the lock, and fails without it when the wait gives up. The
            // finally below releases it, also when this throws.
            locked = lock.tryLock(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
        if (!locked) {
            throw new ControlDeviceException(BUNDLE.getString("FAILED TO SEND"));
        }
        try {
            if (!CAN.areYouThere(this, room, channel)) {
                throw new ControlDeviceException(BUNDLE.getString("FAILED TO SEND"));
            }
            List<RActionAk> list = new ArrayList<>();
            List<RAction> cps = getPackets();
            for (RAction cp : cps) {
                if (cp instanceof RActionAk) {
                    list.add((RActionAk) cp);
                }
            }
            return list;
        } catch (IOException ex) {
            if (ex.getMessage() != null) {
                throw new ControlDeviceException(ex.getMessage(), ex);
            }
            throw new ControlDeviceException(ex);
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }

    /**
     * Broadcasts a three-byte who-am-I to room 0, channel 0. The second byte is 1 on the first
     * poll and 0 on repolls. It waits 100 ms in fast mode or 1.5 s otherwise, then collects the
     * who-am-I replies. Returns null when the send fails.
     */
    private List<RActionWhoAmI> discover(boolean repoll, boolean fast) throws IOException {
        byte[] canSendBuffer = new byte[3];
        canSendBuffer[0] = (byte) RActionWhoAmI.INSTRUCTION;
        canSendBuffer[1] = (byte) (repoll ? 0 : 1);
        canSendBuffer[2] = (byte) 0x00;
        if (!sendMessage(0x00, 0x00, canSendBuffer)) {
            return null;
        }
        try {
            Thread.sleep(fast ? 100 : 1500);
        } catch (InterruptedException e) {

        }
        List<RActionWhoAmI> cwai = new ArrayList<>();
        for (RAction cp : getPackets()) {
            if (cp instanceof RActionWhoAmI) {
                cwai.add((RActionWhoAmI) cp);
            }
        }
        return cwai;
    }

    /**
     * Runs up to 50 polls, with only the first one marked as not a repoll. Cancellation returns
     * null. A normal scan stops once three polls in a row come back empty, and a fast scan stops
     * after the first empty poll. Progress advances on even steps from 0 to 48 per poll, with odd
     * steps after each reply is handled.
     */
    @Override
    public List<CanAcknowledgeRoomChannel> performDiscovery(boolean fastScan, AtomicBoolean cancelled)
            throws ControlDeviceException {
        List<RActionWhoAmI> cwai;
        List<CanAcknowledgeRoomChannel> newdevices = new ArrayList<>();
        progress.start();
        progress.switchToDeterminate(100);
        boolean first = true;
        int emptyCount = 0;
        int progressPos = 0;
        RActionWhoAmI cpo;
        for (int i = 0; i < 50; i++) {
            if (cancelled.get()) {
                return null;
            }

            if (i < 25) {
                progress.progress(i * 2);
            }
            if (emptyCount > (fastScan ? 0 : 2)) {
                break;
            }
            try {
                cwai = discover(!first, fastScan);
                first = false;
            } catch (IOException ex) {
                throw new ControlDeviceException(ex);
            }
            // A poll that could not be sent counts as an empty one.
            if (cwai == null || cwai.isEmpty()) {
                try {
                    Thread.sleep(fastScan ? 10 : 1000);
                } catch (InterruptedException e) {

                }
                emptyCount++;
                continue;
            }
            emptyCount = 0;
            // Each pass picks one reply, removes every reply with the same room and channel,
            // queries the pick, and records each acknowledgement with the pick's unique id, room
            // and channel. A reply becomes the pick when its room is at least the highest so far,
            // or else its channel is higher. Example: (3,1) then (2,5) picks (2,5) first. A pick
            // with room 0 or channel 0 ends the pass, and the remaining replies are left
            // unqueried.
            while (!cwai.isEmpty()) {
                int highestRoom = 0;
                int highestChan = 0;

                cpo = null;
                for (RActionWhoAmI cp : cwai) {
                    if (cp.getOutputRoom() >= highestRoom) {
                        cpo = cp;
                        highestRoom = cp.getOutputRoom();
                        highestChan = cp.getOutputChannel();
                    } else if (cp.getOutputChannel() > highestChan) {
                        highestRoom = cp.getOutputRoom();
                        highestChan = cp.getOutputChannel();
                        cpo = cp;
                    }
                }

                if (cpo == null || cwai.isEmpty() || highestRoom == 0 || highestChan == 0) {
                    break;
                }
                Iterator<RActionWhoAmI> it = cwai.iterator();
                while (it.hasNext()) {
                    RActionWhoAmI cp = it.next();
                    if (highestRoom == cp.getOutputRoom() && highestChan == cp.getOutputChannel()) {
                        it.remove();
                    }
                }
                try {
                    CAN.areYouThere(this, cpo);
                } catch (IOException ex) {
                    throw new ControlDeviceException(ex);
                }
                if (i < 24) {
                    progress.progress((i * 2) + 1);
                }
                for (RAction cp : getPackets()) {
                    if (cancelled.get()) {
                        return null;
                    }
                    if (cp instanceof RActionAk) {
                        RActionAk ack = (RActionAk) cp;
                        synchronized (newdevices) {
                            newdevices.add(new CanAcknowledgeRoomChannel(ack, cpo.getOutputUniqueId(),
                                    cpo.getOutputRoom(), cpo.getOutputChannel()));
                        }
                    }
                }

            }

        }
        return newdevices;
    }

    /**
     * Keepalive: while the device is active, it sends "st" when there is no stamp or the stamp is
     * more than 10 s old. A stamp set in the future keeps it silent until 10 s after that time.
     * Send errors are ignored.
     */
    private class YouStillThere extends TimerTask {

        @Override
        public void run() {
            if (!getActive()) {
                return;
            }
            if ((lastMessageTime == null)
                    || ((System.currentTimeMillis() - 10000) > lastMessageTime)) {
                try {
                    sendString("st", false);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Rejects NFCInternal, then selects the room and the channel. The command is opcode 0x24, a
     * 24-bit little-endian address, the source id and the low byte of the length: address 0x012345
     * is sent as 45 23 01, and a length of 256 becomes 0. A NAK or no reply returns null.
     */
    @Override
    public byte[] readEEProm(int room, int channel, int address, EEPROMSource sr, int length, AtomicBoolean cancelled)
            throws TransferFailException {
        if (sr == EEPROMSource.NFCInternal) {
            throw new TransferFailException(null, "Invalid EEPROMSource");
        }
        if (!sendRoomHouse(room)) {
            throw new TransferFailException(null, "Wired read failed #A1");
        }

        if (!sendChannel(channel)) {
            throw new TransferFailException(null, "Wired read failed #A2");
        }

        int source = sr.getSourceId();
        byte[] cmd;
        cmd = new byte[6];
        cmd[0] = 0x24;
        cmd[1] = (byte) (address & 0xFF);
        cmd[2] = (byte) ((address >> 8) & 0xFF);
        cmd[3] = (byte) ((address >> 16) & 0xFF);
        cmd[4] = (byte) source;
        cmd[5] = (byte) (length & 0xFF);
        try {
            RActionReplyData rd = sendTcanAndRecieve(cmd, cmd.length, cancelled);
            if (rd == null) {
                return null;
            }
            return rd.getReplyData();
        } catch (IOException ex) {
            throw new TransferFailException(null, "Wired read failed #A3", ex);
        }
    }

    /**
     * External writes take at most 4 bytes after opcode 0x23 and a 3-byte address. Other sources
     * take at most 5 bytes after 0x22 and a 2-byte address. Either form fits in the 8-byte buffer.
     * The first data byte is always copied, so data must hold at least one byte. On success,
     * length is added to the shared Racom progress counter.
     */
    @Override
    public void putEEProm(int room, int channel, int address, EEPROMSource s, byte[] data, int length,
            AtomicBoolean cancelled) throws TransferFailException {
        if (s == EEPROMSource.NFCInternal) {
            throw new TransferFailException(null, "Invalid EEPROMSource");
        }
        if (!sendRoomHouse(room)) {
            throw new TransferFailException(null, "Wired read failed #A1");
        }
        if (!sendChannel(channel)) {
            throw new TransferFailException(null, "Wired read failed #A2");
        }
        int start = 0;
        byte[] cmd;
        int pos = 0;
        cmd = new byte[8];
        if (s.equals(EEPROMSource.External)) {
            if (length > 4) {
                throw new TransferFailException(null, "Can't Int write " + length + " bytes");
            }
            cmd[pos++] = 0x23;
            cmd[pos++] = (byte) (address & 0xFF);
            cmd[pos++] = (byte) ((address >> 8) & 0xFF);
            cmd[pos++] = (byte) ((address >> 16) & 0xFF);
        } else {
            if (length > 5) {
                throw new TransferFailException(null, "Can't Ext write " + length + " bytes");
            }
            cmd[pos++] = 0x22;
            cmd[pos++] = (byte) (address & 0xFF);
            cmd[pos++] = (byte) ((address >> 8) & 0xFF);
        }
        cmd[pos++] = data[0 + start];
        if (length >= 2) {
            cmd[pos++] = data[1 + start];
        }
        if (length >= 3) {
            cmd[pos++] = data[2 + start];
        }
        if (length >= 4) {
            cmd[pos++] = data[3 + start];
        }
        if (length >= 5) {
            cmd[pos++] = data[4 + start];
        }
        try {
            if (!sendTCAN(cmd, pos, cancelled)) {
                throw new TransferFailException(null, "Wired Upload Failed");
            }
        } catch (IOException ex) {
            throw new TransferFailException(null, "Wired Upload Failed");
        }
        Racom.currentProgress += length;
        if (progress != null) {
            progress.progress(Racom.currentProgress);
        }
    }

    /**
     * Prepends the low byte of the instruction to the data. A failed send throws, so true is the
     * only value returned.
     */
    @Override
    public boolean sendCommand(int room, int channel, int instruction, byte[] data) throws IOException {
        byte[] datax = new byte[data.length + 1];
        datax[0] = (byte) (instruction & 0xFF);
        System.arraycopy(data, 0, datax, 1, data.length);
        if (!sendMessage(room, channel, datax)) {
            throw new IOException("Communication Device: Send Message failed #SC1");
        }
        return true;
    }

    @Override
    public boolean sendRAction(int room, int channel, RAction action) throws IOException {
        if (!sendMessage(room, channel, action.getPayload())) {
            throw new IOException("Communication Device: Send Message failed #SC3");
        }
        return true;
    }

    /**
     * Selects the room, then the channel, turning an IllegalArgumentException from either step
     * into an IOException. The tcan exchange runs with a fresh, never-cancelled flag.
     */
    @Override
    public boolean sendMessage(int room, int channel, byte[] data) throws IOException {
        try {
            if (!sendRoomHouse(room)) {
                throw new IOException("Wired Message failed #W1");
            }
            if (!sendChannel(channel)) {
                throw new IOException("Wired Message failed #W2");
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        return sendTCAN(data, data.length, new AtomicBoolean(false));
    }

    /**
     * Holds sendLock for the whole exchange so that sends from other threads cannot interleave
     * their prompts and replies.
     */
    @Override
    protected boolean sendTCAN(byte[] data, int length, AtomicBoolean cancelled) throws IOException {
        try {
            // Waits up to 10 s for sendLock, fails without it; the finally below unlocks.
            if (!sendLock.tryLock(10, TimeUnit.SECONDS)) {
                throw new IOException("Communication Device: Send Message failed #SC2");
            }
        } catch (InterruptedException ex) {
            throw new IOException("Communication Device: Send Message failed #SC2");
        }
        try {
            return sendTCANNoLock(data, length, cancelled);
        } finally {
            sendLock.unlock();
        }
    }

    @Override
    public RActionReplyData sendAndReceive(int room, int channel, RAction action, AtomicBoolean cancelled)
            throws IOException {
        byte[] data = action.getPayload();
        try {
            if (!sendRoomHouse(room)) {
                throw new IOException("Comm error #W1");
            }
            if (!sendChannel(channel)) {
                throw new IOException("Comm error #W2");
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        return sendTcanAndRecieve(data, data.length, cancelled);
    }

    /**
     * Waits 4 s for sendLock, less than the 10 s used by sendTCAN; giving up throws an
     * IOException.
     */
    public RActionReplyData sendTcanAndRecieve(byte[] data, int length, AtomicBoolean cancelled) throws IOException {
        try {
            if (!sendLock.tryLock(4, TimeUnit.SECONDS)) {
                throw new IOException("Failed to grab lock for output");
            }
        } catch (InterruptedException ex) {
            throw new IOException("Failed to grab lock for output");
        }
        try {
            return sendTcanAndRecieveNoLock(data, length, cancelled);
        } finally {
            sendLock.unlock();
        }
    }

    /**
     * After a successful send, reads packets until the first NAK, which gives null, or the first
     * reply-data packet, which is returned. Other packet types are skipped. Returns null when no
     * more packets arrive.
     */
    private RActionReplyData sendTcanAndRecieveNoLock(byte[] data, int length, AtomicBoolean cancelled)
            throws IOException {
        if (!sendTCANNoLock(data, length, cancelled)) {
            return null;
        }
        for (RAction scp = getPacket(); scp != null; scp = getPacket()) {
            if (scp instanceof RReplyNak) {
                return null;
            }
            if (scp instanceof RActionReplyData) {
                return (RActionReplyData) scp;
            }
            if (scp instanceof RActionReplyData) {
                RActionReplyData rd = (RActionReplyData) scp;
                return rd;
            }
        }
        return null;
    }

    /**
     * Sends "tcan" and reads lines until "Data?" has been seen and a later line starts with ">".
     * The elapsed time becomes packetTime. The payload is sent as hex, and each wait for the
     * result lasts at least 250 ms or that elapsed time. "OK" returns true, "BUSY" logs, pauses
     * 500 ms and throws CanBusyException, and other lines are ignored. Most failures send an empty
     * line before returning false.
     */
    protected boolean sendTCANNoLock(byte[] data, int length, AtomicBoolean cancelled) throws IOException {
        long time = System.currentTimeMillis();
        if (!sendStringNoLock("tcan", false)) {
            sendStringNoLock("", false);
            return false;
        }
        String rs = receiveString();
        if (rs == null) {
            sendStringNoLock("", false);
            return false;
        }

        boolean foundData = false;
        do {
            if (cancelled.get()) {
                sendStringNoLock("", false);
                return false;
            }
            if (rs.startsWith("Data?")) {
                foundData = true;
            }
            if (!foundData || !rs.startsWith(">")) {
                rs = receiveString();
                if (rs == null) {
                    break;
                }
                continue;
            }
            int waitTime = (int) (System.currentTimeMillis() - time);
            packetTime = waitTime;
            String toSend = Raw.ByteArrayTohexString(data, length);
            if (!sendStringNoLock(toSend, false)) {
                sendStringNoLock("", false);
                return false;
            }
            do {
                if (cancelled.get()) {
                    return false;
                }
                rs = receiveString(Math.max(250, waitTime));
                if (rs == null) {
                    sendStringNoLock("\r", false);
                    return false;
                }
                if (rs.equals("OK")) {
                    return true;
                }
                if (rs.equals("BUSY")) {
                    try {
                        ioLog.getErr().println("BUSY: 'Rako wired network' Fault. Check wiring.");
                        Thread.sleep(500);
                        throw new CanBusyException();
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
            } while (true);
        } while (true);
        sendStringNoLock("", false);
        return false;
    }

    /**
     * Sends a 3-byte datagram, 'T' 'D' followed by 'F' when forced or 'R' otherwise, to the
     * bridge's UDP port. No reply is awaited, so true only means the packet left this host. The
     * socket is closed in every case.
     */
    public boolean udpDisconnect(boolean force) {
        DatagramSocket sendsock;
        try {
            sendsock = new DatagramSocket();
        } catch (SocketException e1) {
            Logger.getAnonymousLogger().warning(e1.toString());
            return false;
        }
        byte data[] = new byte[3];
        data[0] = 'T';
        data[1] = 'D';
        if (force) {
            data[2] = 'F';
        } else {
            data[2] = 'R';
        }
        DatagramPacket packet = new DatagramPacket(data, 3, add, UDPDevice.DEFAULT_PORT);
        try {
            sendsock.send(packet);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            sendsock.close();
        }
    }

    /**
     * Picks the feedback output: the provider's named output, reopened on later connects, or a
     * local one when no provider is registered. It then sends a forced UDP teardown and pauses 150
     * ms, plus 1 s more when another client was recorded. Next it opens TCP, sends an empty line
     * and attaches UDP without verification. Returns false when the TCP start fails or is
     * interrupted.
     */
    @Override
    public boolean connectCore() {
        super.connectCore();
        RAIOProvider raioProvider = Lookup.getDefault().lookup(RAIOProvider.class);
        if (raioProvider != null) {
            if (ioString == null) {
                ioString = raioProvider.getIO("Wired Feedback", false);
            } else {
                raioProvider.openIfClosed("Wired Feedback", ioString);
            }
        } else {
            ioString = new RaInputOutputImpl();
        }
        ioLog.getOut().println("Connecting...");
        try {
            udpDisconnect(true);
            Thread.sleep(150);
            ioLog.getOut().println("Disconnecting remote client...");
            if (inUseBy != null) {
                Thread.sleep(1000);
                inUseBy = null;
            }
            if (!start()) {
                return false;
            }
        } catch (InterruptedException ex) {
            ioLog.getErr().println("Failed to start due to InterruptedException");
            return false;
        }
        inUseBy = null;
        if (udpDevice != null) {
            udpDevice.setAddress(getAddress());
        }
        ioLog.getOut().println("Connected.");
        try {
            sendString("", false);
        } catch (IOException e) {
        }
        tryConnectUDP(false);
        return true;
    }

    @Override
    public boolean disconnectCore() {
        super.disconnectCore();
        stop();
        return true;
    }

    @Override
    public BridgeWebAppConfig getDeviceInfo() {
        return bridgeConfig;
    }

    /**
     * Reads two 64-byte flash blocks at addresses 0 and 64 into one 128-byte record whose first
     * byte must exceed 88. Bytes 46 to 51 become a hyphenated upper-case hex MAC such as
     * "00-1A-2B-3C-4D-5E". A lower first byte leaves the earlier config and MAC untouched. Any
     * exception, including a block shorter than 64 bytes, clears the config.
     */
    public void updateDeviceInfo() {
        AtomicBoolean cancelled = new AtomicBoolean(false);
        try {
            byte[] dt1 = readCommsDeviceEEProm(0, BridgeMemRecType.Flash, 64, cancelled);
            byte[] dt2 = readCommsDeviceEEProm(64, BridgeMemRecType.Flash, 64, cancelled);
            if (dt1 == null || dt2 == null) {
                return;
            }
            byte[] dt = new byte[128];
            System.arraycopy(dt1, 0, dt, 0, 64);
            System.arraycopy(dt2, 0, dt, 64, 64);
            if (dt == null || dt.length != 128) {
                return;
            }
            int version = dt[0] & 0xFF;
            if (version > 88) {
                bridgeConfig = new BridgeWebAppConfig();
                bridgeConfig.setData(dt);
                StringBuilder sb = new StringBuilder(18);
                for (int i = 46; i < 52; i++) {
                    if (sb.length() > 0) {
                        sb.append('-');
                    }
                    sb.append(String.format("%02X", dt[i]));
                }
                macAddress = sb.toString();
            } else {
                System.out.println("Hub/Bridge version number invalid " + version);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bridgeConfig = null;
        }
    }

    /**
     * Runs only once per process, because the bootstrap is static. Connections use no Nagle delay,
     * TCP keepalive and a 2.5 s connect timeout, and their pipeline comes from
     * TCPClientInitializer.
     */
    private void startNettyGroup() {
        if (bootstrap != null) {
            return;
        }

        group = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(group).channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 2500)
                .handler(new TCPClientInitializer());
    }

    /**
     * Marks the device available and connected only after the TCP channel is open.
     */
    public boolean start() {
        startNettyGroup();
        if (!startInternal()) {
            return false;
        }
        setAvailable(true);
        setConnected(true);
        return true;
    }

    /**
     * Clones the shared bootstrap so that each connection carries its own device attribute. It
     * connects to port 9761 at this device's address. Timeout and no-route failures are logged,
     * and other failures return false silently. On success it registers connectionClosed for when
     * the channel closes.
     */
    private boolean startInternal() {
        try {
            ioLog.getOut().println("Opening Socket");
            // The channel carries this device as an attribute from its creation, before any line
            // arrives. Blocks until the TCP connect completes.
            ChannelFuture connect = bootstrap.clone().attr(NETTY_AK_CONTROL_DEVICE, this).connect(add, 9761);
            channel = connect.sync().channel();
        } catch (InterruptedException ex) {
            ioLog.getErr().println("Failed to connect");
            return false;
        } catch (Exception e) {
            if (e instanceof ConnectTimeoutException) {
                ioLog.getErr().println("Connect failed: Timeout");
            } else if (e instanceof NoRouteToHostException) {
                ioLog.getErr().println("Connect failed: No Route To Host");
            }
            return false;
        }

        ChannelFuture closeFuture = channel.closeFuture();
        closeFuture.addListener((ChannelFutureListener) (ChannelFuture future) -> {
            connectionClosed(future);
        });
        return true;
    }
    /**
     * When true, connectionClosed leaves the connected flag alone.
     */
    private final AtomicBoolean dontSet = new AtomicBoolean();

    /**
     * Logs the remote address and disconnects the closed channel; the connected flag is cleared
     * unless dontSet is true.
     */
    public void connectionClosed(ChannelFuture future) {
        Channel ch = future.channel();
        ioLog.getErr().println(String.format("Client connection was closed to %s", ch.remoteAddress()));
        ch.disconnect();
        if (!dontSet.get()) {
            setConnected(false);
        }
    }

    /**
     * Runs startInternal once on the shared event loop after 1.5 s. Its result is ignored, and the
     * available and connected flags are not touched.
     */
    public void scheduleReconnect() {
        int retry = 1500;
        ioLog.getErr().println(String.format("Lost connection will try again in %d millis", retry));
        group.schedule(() -> {
                    startInternal();
                }, retry, TimeUnit.MILLISECONDS);
    }

    /**
     * Clears the connected flag before closing the channel; the close completes asynchronously and
     * then triggers connectionClosed.
     */
    public void stop() {
        setConnected(false);
        channel.close();
    }

    /**
     * Accepts only "*<hex>,<hex byte>,<hex>" and returns null for anything else. Example:
     * "*0102,05,AABB" gives b1 {01,02}, byte 0x05 and b2 {AA,BB}, and the echoed frame is
     * {01,02,AA,BB}. The echo is prefixed "u:<id> " when a unique id exists. If decoding fails,
     * including when handleData yields null, only " *" and the third field are echoed.
     */
    public RAction parsePacket(String rc) {
        String[] parts = rc.split(",");
        if ((parts.length != 3) || !parts[0].startsWith("*")) {
            return null;
        }
        byte[] b1 = Raw.hexStringToByteArray(parts[0].substring(1, parts[0].length()));
        byte[] b2 = Raw.hexStringToByteArray(parts[2]);
        RAction cp = ActionHandler.handleData(b1, b2, Raw.hexStringToByte(parts[1]));
        StringBuilder sb = new StringBuilder();
        try {
            byte[] data = new byte[b1.length + b2.length];

            System.arraycopy(b1, 0, data, 0, b1.length);
            System.arraycopy(b2, 0, data, b1.length, b2.length);
            frameAction.setData(data);
            if (cp.getActUniqueId() != -1) {
                sb.append("u:");
                sb.append(cp.getActUniqueId());
                sb.append(" ");
            }
            frameAction.getQuickTextWithRoom(sb, null, false);
        } catch (Exception e) {
            sb.append(" *" + parts[2]);
        }
        ioString.getOut().println(sb.toString());
        return cp;
    }

    /**
     * Polls with a limit of packetTime + 250 until the first packet parses (1500 at the initial
     * 1250), then with 100 for each further line. The first empty poll ends the batch. Unparsable
     * lines are skipped and do not shorten the wait.
     */
    @Override
    public List<RAction> getPackets() {
        List<RAction> cps = new ArrayList<>();
        RAction pp;
        String rs;

        while (true) {
            if (cps.isEmpty()) {
                rs = redaPoll(packetTime + 250);
            } else {
                rs = redaPoll(100);
            }
            if (rs == null) {
                return cps;
            }
            pp = parsePacket(rs);
            if (pp == null) {
                continue;
            }
            cps.add(pp);
        }
    }

    /**
     * Skips unparsable lines and returns the first packet that parses, or null as soon as a read
     * returns nothing.
     */
    @Override
    public RAction getPacket() {
        String rs;
        RAction pp = null;
        while (true) {
            rs = receiveString();
            if (rs == null) {
                return null;
            }
            pp = parsePacket(rs);
            if (pp == null) {
                continue;
            }
            break;
        }
        return pp;
    }

    @Override
    public String getName() {
        return fName;
    }

    @Override
    public String getDescription() {
        return fDescription;
    }

    /**
     * Reports exactly four abilities: sending commands, bus access, primary device and rate
     * disabling.
     */
    @Override
    public boolean isCapable(ControlDeviceAbility thing) {
        return ControlDeviceAbility.SEND_COMMAND.equals(thing)
                || ControlDeviceAbility.CAN_BUS.equals(thing)
                || ControlDeviceAbility.PRIMARY.equals(thing)
                || ControlDeviceAbility.DISABLE_RATE.equals(thing);
    }

    @Override
    public InetAddress getAddress() {
        return add;
    }

    /**
     * Requires an address to be set first; with none, this throws.
     */
    @Override
    public String getAddressString() {
        return add.getHostAddress();
    }

    @Override
    public void setAddress(InetAddress add) {
        this.add = add;
    }

    /**
     * A Bridge type upgrades the bridge itself over TCP; every other type is upgraded over the
     * bus. Both paths first try a verified UDP connect and ignore its result.
     */
    @Override
    public void upgradeDevice(CanType type, File f, AtomicBoolean cancelled) throws IOException {
        tryConnectUDP(true);
        BinaryFirmareString bf = new BinaryFirmareString(this);
        if (type == CanType.Bridge) {
            bf.upgradeTcp(f, cancelled);
        } else {
            bf.upgradeCan(type, f, cancelled);
        }
    }

}
