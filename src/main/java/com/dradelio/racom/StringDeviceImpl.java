/*
 * Drives a control device over a line-based text protocol: commands such as "ro", "ch", "co",
 * "lev" and "sc" are sent as strings and, when verified, must be echoed back and followed by "OK".
 * A static BackgroundRead thread reads lines from whichever device connectCore last attached,
 * passes each to handleReceiveData, and queues unconsumed lines in reda, which receiveString
 * polls. sendString serialises senders with sendLock and empties reda before each send, so only
 * fresh replies are seen. currentroom and currentchannel cache the addressed room and channel so
 * repeated commands skip re-addressing; status lines matching ST_PATTERN update them, and a reset
 * to -1 forces a resend.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceCommands;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.raapi.RaOutWindowCallback;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.StringDevice;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the transport through sendStringCore and the three read hooks; everything else
 * here is built on those.
 */
public abstract class StringDeviceImpl extends ControlDeviceImpl implements StringDevice, ControlDeviceCommands {

    private static final Logger LOG = LoggerFactory.getLogger(StringDeviceImpl.class);

    /**
     * Writes str to the transport; false makes sendStringNoLock report failure without reading any
     * reply.
     */
    abstract boolean sendStringCore(String str);

    /**
     * Room last addressed on the device, or -1 when unknown; sendRoomHouse skips the "ro" command
     * while it matches.
     */
    protected int currentroom = -1;
    /**
     * Channel counterpart of currentroom, cleared whenever the room changes.
     */
    protected int currentchannel = -1;
    /**
     * High address part (address >> 8) last sent by EADD in the internal transfer subclass; -1
     * after connect forces a fresh EADD.
     */
    protected int lastAdd = -1;

    /**
     * Static, so the Diagnostics window and its typed-text callback are shared by all devices;
     * currentDevice is the one typed lines go to.
     */
    private static boolean ioLogStarted = false;
    protected static RaInputOutput ioLog = null;
    private static StringDeviceImpl currentDevice = null;

    /**
     * One reader and one thread per process, created on first connect and never stopped; a connect
     * only retargets the reader.
     */
    protected static BackgroundRead backRead;
    private static Thread readerThread;

    /**
     * ioLogStarted is set before the lookup, so the window is created at most once per process.
     * After this call ioLog is never null.
     */
    private void startLog() {
        if (!ioLogStarted && ioLog == null) {
            ioLogStarted = true;
            RAIOProvider raioProvider = Lookup.getDefault().lookup(RAIOProvider.class);
            if (raioProvider != null) {
                ioLog = raioProvider.getIO("Diagnostics", false);
                // Lines typed into the Diagnostics window are sent unverified to whichever device
                // is current at that moment.
                RaOutWindowCallback callback = new RaOutWindowCallback() {
                    @Override
                    public void userEnteredText(String answer) {
                        if (currentDevice == null) {
                            ioLog.getErr().println("Not connected to appropiate device.");
                        } else {
                            try {
                                currentDevice.sendString(answer, false);
                            } catch (IOException ex) {
                                ioLog.getErr().println(ex.getClass().getName() + ": " + ex.getMessage());
                            }
                        }
                    }
                };
                raioProvider.runOutputWindow(ioLog, callback);
            } else {
                // Without a provider a RaInputOutputImpl is used, so later getErr and getOut calls
                // still have a target.
                ioLog = new RaInputOutputImpl();
            }
        }
    }

    /**
     * Interface entry point; it always verifies the reply.
     */
    @Override
    public boolean sendString(String str) throws IOException {
        return sendString(str, true);
    }

    protected final ReentrantLock sendLock = new ReentrantLock();

    /**
     * An interrupted wait for the lock also returns false without sending. The lock is reentrant,
     * so code already holding it on this thread can call sendString again.
     */
    public boolean sendString(String str, boolean verify) throws IOException {
        try {
            // Without the lock after 10 s nothing is sent.
            if (!sendLock.tryLock(10, TimeUnit.SECONDS)) {
                return false;
            }
        } catch (InterruptedException ex) {
            LOG.info("Failed to unlock sendString");
            return false;
        }
        try {
            // Dropping queued lines first means the verify loop and later receiveString calls see
            // only replies to this command, not leftovers from earlier ones.
            reda.clear();
            return sendStringNoLock(str, verify);
        } catch (IOException t) {
            throw t;
        } finally {
            sendLock.unlock();
        }
    }

    /*
            Sends a string without taking sendLock.
     */
    public boolean sendStringNoLock(String str, boolean verify) throws IOException {
        long time = System.currentTimeMillis();
        if (!(sendStringCore(str))) {
            return false;
        }
        // Verification reads replies until one contains str (the echo) and one is exactly "OK";
        // for BWRI commands a reply ending in '>' counts as the OK. Both can arrive on the same
        // line or on different lines, in either order.
        if (verify) {
            boolean samereply = false;
            boolean okmessage = false;
            // The counter is decremented before any other check, so at most 49 replies are
            // examined; the 50th returns false even if it would have completed the pair.
            int maxMessage = 50;
            while (!samereply || !okmessage) {
                String rs = receiveString(5000);
                // A 5 s gap with no reply leaves the loop, and the result is false unless both
                // conditions were already met.
                if (rs == null) {
                    break;
                } else if (--maxMessage <= 0) {
                    return false;
                } else if (rs.startsWith("Invalid!")) {
                    throw new IOException("Invalid Command");
                } else if (rs.contains(str)) {
                    samereply = true;
                }
                if (rs.equals("OK") || (str.startsWith("BWRI") && rs.endsWith(">"))) {
                    okmessage = true;
                }
            }
            if (!samereply || !okmessage) {
                samereply = false;
            }
            System.out.println("verify: " + (System.currentTimeMillis() - time) + "ms");
            return samereply && okmessage;
        } else {
            return true;
        }
    }

    public final String receiveString() {
        return receiveString(5 * 1000);
    }

    public String receiveString(int timeout) {
        // Each iteration waits up to 100 ms on the queue and then sleeps 100 ms, so one loop is
        // about 200 ms; for 5000 ms, ceil(25) + 1 = 26 loops, roughly 5.2 s at most.
        int loops = (int) Math.ceil(timeout / 200f);
        loops += 1;
        // polls in short steps until a line arrives or the time runs out
        for (int i = 0; i < loops; i++) {
            String redaPoll = redaPoll(100);
            if (redaPoll != null) {

                return redaPoll;

            }
            // An interrupt only shortens this sleep; polling continues.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        return null;
    }

    @Override
    public boolean sendCommand(int Room, int Channel, int command) throws IOException {
        // Only command values up to 0x0F are accepted; room and channel are addressed first, and
        // each step returns false at the first failure.
        if (command > 0x0F) {
            throw new IllegalArgumentException("Send Command can only be used for basic commands");
        }
        if (!sendRoomHouse(Room)) {
            return false;
        }
        if (!sendChannel(Channel)) {
            return false;
        }
        return sendCo(command);
    }

    @Override
    public final boolean sendSubCommand(int Room, int Channel, int Sub, int dataByteOne, int dataByteTwo) throws IOException {
        if (!sendRoomHouse(Room)) {
            return false;
        }
        if (!sendChannel(Channel)) {
            return false;
        }
        // When both data bytes are zero only one is sent, so Sub 5 gives "SUBC 5,0"; otherwise
        // both go out masked to 0–255, so dataByteOne -1 and dataByteTwo 2 give "SUBC 5,255,2".
        if (dataByteTwo == 0 && dataByteOne == 0) {
            return sendString("SUBC " + Integer.toString(Sub) + "," + Integer.toString(dataByteOne & 0x00FF));
        } else {
            return sendString("SUBC " + Integer.toString(Sub) + "," + Integer.toString(dataByteOne & 0x00FF) + "," + Integer.toString(dataByteTwo & 0x00FF));
        }

    }

    @Override
    public boolean sendLevel(int Room, int Channel, int Level) throws IOException {
        if (!sendRoomHouse(Room)) {
            return false;
        }
        if (!sendChannel(Channel)) {
            return false;
        }
        return sendLev(Level);
    }

    @Override
    public boolean sendScene(int Room, int Channel, int Scene) throws IOException {
        if (!sendRoomHouse(Room)) {
            return false;
        }
        if (!sendChannel(Channel)) {
            return false;
        }
        // Scene 0 is sent as "off", any other value as "sc n".
        if (Scene == 0) {
            return sendString("off");
        }
        return sendString("sc " + Integer.toString(Scene));
    }

    private boolean sendCo(int command) throws IOException {
        return sendString("co " + Integer.toString(command));
    }

    private boolean sendLev(int level) throws IOException {
        return sendString("lev " + Integer.toString(level));
    }

    protected boolean sendTCAN(byte[] data, int period, AtomicBoolean cancelled) throws IOException {
        return true;
    }

    /**
     * Matches a status line of the form "HO:n RO:n CH:n GR:n" (or EH: in the last field),
     * case-insensitively, anywhere in the text.
     */
    public static Pattern ST_PATTERN;

    static {
        final String re1 = "(HO:)";	// Word 1
        final String re3 = "(\\d+)";	// Integer Number 1
        final String re4 = "(\\s+)";	// White Space 1
        final String re5 = "(RO:)";	// Word 2
        final String re7 = "(\\d+)";	// Integer Number 2
        final String re8 = "( )";	// Space 1
        final String re9 = "(CH:)";	// Word 3
        final String re11 = "(\\d+)";	// Integer Number 3
        final String re12 = "( )";	// Space 2
        final String re13 = "(GR:|EH:)";	// Word 4
        final String re15 = "(\\d+)";	// Integer Number 4
        final String re16 = ".*?";	// Non-greedy match on filler
        // Every piece is a capturing group, so the room digits are group 5 and the channel digits
        // group 8.
        ST_PATTERN = Pattern.compile(re1 + re3 + re4 + re5 + re7 + re8
                + re9 + re11 + re12 + re13 + re15 + re16, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    /**
     * For "HO:1 RO:12 CH:3 GR:0" this sets currentroom 12 and currentchannel 3 and returns true,
     * which keeps the line out of reda. The house and group numbers are matched but not stored.
     */
    public boolean handleST(String rc) {
        Matcher m = ST_PATTERN.matcher(rc);
        if (m.find()) {
            String room = m.group(5);
            String channel = m.group(8);
            currentroom = Integer.parseInt(room);
            currentchannel = Integer.parseInt(channel);
            return true;
        }
        return false;
    }

    /**
     * Called by the reader for every received line; returning true consumes the line so
     * receiveString never sees it.
     */
    public boolean handleReceiveData(String rc) {
        return handleST(rc);
    }

    // Rooms above 255 are sent as the low byte followed by the upper two bits
    protected final boolean sendRoomHouse(int room) {
        // Up to two attempts, 200 ms apart; an IOException from sendString counts as a failed
        // attempt. An out-of-range room throws IllegalArgumentException instead of returning
        // false.
        for (int i = 0; i < 2; i++) {
            checkHouseId();
            if (room < 0 || room > 1023) {
                throw new IllegalArgumentException("Room must be between 0 and 1023");
            }
            // A cached match returns without sending; this relies on currentroom being reset to -1
            // on connect and after a failure.
            if (currentroom == room) {
                return true;
            }
            // The channel is invalidated before the room is sent, since after a new room the
            // channel must be sent again.
            currentchannel = -1;
            boolean success;
            try {
                // Example: room 300 sends "ro 44,1" (300 & 0xFF = 44, 300 >> 8 = 1); room 12 sends
                // "ro 12".
                if (room > 0xFF) {
                    success = sendString("ro " + Integer.toString(room & 0x00FF) + "," + Integer.toString((room >> 8) & 0x0003));
                } else {
                    success = sendString("ro " + Integer.toString(room));
                }
            } catch (IOException ex) {
                success = false;
            }
            if (success) {
                currentroom = room;
                return true;
            } else {
                // Clearing the cache makes the next attempt, or the next caller, send the room
                // again.
                currentroom = -1;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                Exceptions.printStackTrace(ex);
            }

        }
        return false;
    }

    @Override
    protected boolean connectCore() {
        startLog();
        // Typed Diagnostics text now goes to this device; the caches are reset because the
        // device's addressing state is unknown after connecting.
        currentDevice = this;
        currentroom = -1;
        currentchannel = -1;
        lastAdd = -1;
        // The reader and its thread are static and created only once; a later connect, from this
        // or another device, just points the existing reader at itself.
        if (backRead == null) {
            backRead = new BackgroundRead();
        }
        if (readerThread == null) {
            readerThread = new Thread(backRead);
            readerThread.start();
        }
        backRead.setControlReadDevice(this);

        // Both output windows are reopened if they were closed.
        RAIOProvider raioProvider = Lookup.getDefault().lookup(RAIOProvider.class);
        if (raioProvider != null) {
            raioProvider.openIfClosed("Diagnostics", ioLog);
            raioProvider.openIfClosed("UDP Feedback", UDPDevice.ioUDP);
        }
        return true;
    }

    @Override
    protected boolean disconnectCore() {
        // Detaching the reader stops it reading from this device; the thread keeps running and
        // idles in 250 ms steps.
        currentDevice = null;
        setConnected(false);
        if (backRead != null) {
            backRead.setControlReadDevice(null);
        }
        return false;
    }

    protected final boolean sendChannel(int channel) {
        if (channel < 0 || channel > 0xFF) {
            throw new IllegalArgumentException("Channel must be between 0 and 255");
        }
        if (currentchannel == channel) {
            return true;
        }
        // currentchannel is set before sending, so the cache already holds the new channel during
        // the send; after two failed attempts, 200 ms apart, it is reset to -1.
        currentchannel = channel;
        for (int i = 0; i < 2; i++) {
            try {
                if (sendString("ch " + Integer.toString(channel))) {
                    return true;
                }
            } catch (IOException e) {
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        currentchannel = -1;
        return false;
    }

    @Override
    public boolean isCapable(ControlDeviceAbility thing) {
        return ControlDeviceAbility.SEND_COMMAND.equals(thing) || ControlDeviceAbility.PRIMARY.equals(thing);
    }

    /**
     * Keeps at least 480 ms between the previous write's end and this DA. For example, if the last
     * write was 100 ms ago, it sleeps 380 ms. lastSendTime starts at 0, so the first write never
     * waits. Only the low 8 bits are sent, so byte -1 goes out as 255.
     */
    private void sendEEPromWrite(int address, int data) throws IOException {
        if (!sendString(String.format("ADD: %d", address & 0xFF))) {
            throw new IOException("Wireless upload failed #A4 (Likely caused by ethernet issue)");
        }

        long delayTime = System.currentTimeMillis() - lastSendTime;
        if (delayTime < 481) {
            try {
                System.out.println(delayTime);
                Thread.sleep(480 - delayTime);
            } catch (InterruptedException ex) {
            }
        }

        if (!sendString(String.format("DA: %d", data & 0xFF))) {
            throw new IOException("Wireless upload failed #A5 (Likely caused by ethernet issue)");
        }
        // Updated only after DA succeeds, so a failed write leaves the spacing measured from the
        // last good one.
        lastSendTime = System.currentTimeMillis();
    }

    private long lastSendTime;

    /**
     * Writes data one byte at a time, one ADD/DA pair per byte, after addressing room 0–255 and
     * channel 0–15; bad arguments raise IOException rather than IllegalArgumentException.
     */
    @Override
    public boolean uploadWirelessEEProm(int Room, int Channel, int address, byte[] data, AtomicBoolean cancelled) throws IOException {
        if (Room > 0xFF) {
            throw new IOException("Room must be less than 256");
        }
        if (Room < 0) {
            throw new IOException("Room must be at least 0");
        }

        if (Channel > 0x0F) {
            throw new IOException("Channel must be less than 16");
        }
        if (Channel < 0) {
            throw new IOException("Channel must be at least 0");
        }
        if (data == null) {
            throw new IOException("No Data To Upload #1");
        }

        if (!sendRoomHouse(Room)) {
            throw new IOException("Failed to set Room or House");
        }
        if (!sendChannel(Channel)) {
            throw new IOException("Failed to set Channel");
        }

        // Cancellation is checked before each byte and returns false, leaving bytes already
        // written in place.
        for (int j = 0; j < data.length; j++) {
            if (cancelled.get()) {

                return false;
            }
            int addPos = address + j;
            // The address is checked per byte, so address 250 with 10 bytes writes 250–255 and
            // then throws at 256.
            if (addPos > 0xFF) {
                throw new IOException("Address must be below 256");
            }
            if (addPos < 0) {
                throw new IOException("Address must be at least 0");
            }
            sendEEPromWrite(addPos, data[j]);

            // Racom.currentProgress is a static running total; it grows by one per byte, and
            // progress, when non-null, receives the new total.
            Racom.currentProgress++;
            if (progress != null) {
                progress.progress(Racom.currentProgress);
            }
        }

        return true;
    }

    /**
     * Sends "ver" unverified and scans replies until a line containing the controller's
     * identification text arrives; each wait lasts up to about 5.2 s and the first empty wait
     * returns null. Because sendString cleared reda, only lines after the request are scanned.
     */
    public String getCommsVersionString() {
        try {
            sendString("ver", false);
        } catch (IOException ex) {
            return null;
        }
        String s;
        while ((s = receiveString()) != null) {
            if (s.contains("RAKO Controls")) {
                return s;
            }
        }
        return null;
    }

    @Override
    public byte[] getCommsVersion() throws IOException {
        // A null version line gives null; any parse failure, such as no 'V' or fewer than three
        // numeric fields, is rethrown as an IOException.
        try {
            String s = getCommsVersionString();
            if (s == null) {
                return null;
            }
            // The text after the first 'V' is split into three dot-separated fields, so a line
            // whose first 'V' is followed by "2.10.3" gives bytes {2, 10, 3}. Each value is masked
            // to 0–255, so 300 becomes 44.
            String[] vSplit = s.split("V", 2);

            String[] dotSplit = vSplit[1].split("\\.", 3);
            return new byte[]{(byte) (Integer.valueOf(dotSplit[0]) & 0xFF), (byte) (Integer.valueOf(dotSplit[1]) & 0xFF),
                (byte) (Integer.valueOf(dotSplit[2]) & 0xFF)};
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Holds received lines that handleReceiveData did not consume. It is filled by readLine or the
     * TCP handler and emptied at the start of every sendString.
     */
    protected final LinkedTransferQueue<String> reda = new LinkedTransferQueue<>();

    /**
     * Waits up to timeout ms for the oldest queued line; a timeout and an interrupt both return
     * null, so callers cannot tell them apart.
     */
    protected String redaPoll(int timeout) {
        LOG.info("readPoll start {}", timeout);
        try {
            String poll = reda.poll(timeout, TimeUnit.MILLISECONDS);
            LOG.info("readPoll {}", poll);
            return poll;
        } catch (InterruptedException e) {
            LOG.info("readPoll null");
            return null;
        }

    }

    /**
     * Returns the next character code; readLine treats -1 as end of stream.
     */
    protected abstract int readCharCore() throws IOException;

    /**
     * True when another character can be read now; readLine uses it to decide whether the current
     * line continues.
     */
    protected abstract boolean isReadReadyCore() throws IOException;

    /**
     * False makes the reader idle and, for a device still marked connected, fire OnDisconnect.
     */
    protected abstract boolean isReadValidCore();

    /**
     * Runs forever on the single reader thread; the device it reads from is swapped by
     * setControlReadDevice and cleared on disconnect.
     */
    protected class BackgroundRead implements Runnable {

        private StringDeviceImpl controlDev;

        public synchronized void setControlReadDevice(StringDeviceImpl controlDevice) {
            this.controlDev = controlDevice;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    try {
                        // Waits until a device is attached and its read side is valid: 250 ms
                        // steps while none is attached or it is invalid, 1 ms steps otherwise.
                        while (true) {
                            if (controlDev == null) {
                                //No device known, just check every 250ms
                                Thread.sleep(250);
                            } else {
                                //1ms to prevent spinning
                                Thread.sleep(1);
                            }
                            if (controlDev == null) {
                                continue;
                            }
                            if (!controlDev.isReadValidCore()) {
                                Thread.sleep(250);
                                continue;
                            }
                            break;
                        }
                    } catch (InterruptedException e) {
                    }
                    // An interrupt ends the wait early, so the device is checked again here before
                    // reading.
                    if (controlDev == null) {
                        continue;
                    }
                    // A device that became invalid while still marked connected is disconnected
                    // once and detached; the 1 s pause then applies before looking again.
                    if (!controlDev.isReadValidCore()) {
                        if (controlDev.isConnected()) {
                            controlDev.OnDisconnect();
                            controlDev = null;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                    try {
                        // readLine returns true only at end of stream, which adds a 250 ms pause
                        // so a closed source is not polled in a tight loop.
                        if (controlDev.readLine(controlDev)) {
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                            }
                        }
                    } catch (SocketTimeoutException ste) {
                        // Nothing to read yet
                    }
                } catch (Throwable th) {

                    System.err.print("Read Error: ");
                    System.err.println(th.getMessage());
                    //Prevents any errors killing the thread
                    try {
                        //Sleep a little so we don't throw constant errors
                        Thread.sleep(250);
                    } catch (InterruptedException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }

            }
        }
    }

    /**
     * Reads one line: CR and LF before any text are skipped, and the line ends at the next CR or
     * LF or just after a '>', which is kept. Once text has started it also ends as soon as
     * isReadReadyCore reports nothing ready, so a line split by a transport pause is delivered in
     * parts.
     */
    protected boolean readLine(StringDeviceImpl controlDev) throws IOException {
        StringBuilder sb = new StringBuilder();
        try {
            while (sb.length() <= 0 || controlDev.isReadReadyCore()) {
                int readChar = controlDev.readCharCore();
                // End of stream drops any partial text and returns true, the caller's cue to
                // pause.
                if (readChar == -1) {
                    return true;
                }
                if (readChar == 0xA || readChar == 0xD) {
                    if (sb.length() > 0) {
                        break;
                    }
                } else {
                    sb.append((char) readChar);
                    if (readChar == '>') {
                        break;
                    }
                }
            }

        } catch (SocketTimeoutException e) {
            // A read timeout discards the partial line.
            return false;
        } catch (IOException e) {
            // Any other read error fires OnDisconnect on this device.
            System.err.print(e);
            // Fires event
            OnDisconnect();
            return false;
        }
        if (sb.length() == 0) {
            return false;
        }
        String readLine = sb.toString();
        // Every line is mirrored to the Diagnostics window, including status lines that
        // handleReceiveData consumes.
        ioLog.getErr().println(readLine);

        // Lines the device does not consume go to reda for receiveString; consumed lines, such as
        // ST status lines, are only logged.
        if (!controlDev.handleReceiveData(readLine)) {
            if (controlDev.reda.remainingCapacity() < 2) {
                controlDev.reda.remove();
            }
            controlDev.reda.add(readLine);

        }

        // False after every completed line, so the reader goes straight back to its 1 ms wait.
        return false;
    }

    /**
     * Acts only while connected, so repeated calls from the reader and readLine produce a single
     * disconnect. The flag is cleared before PROP_CONNECTED fires, so listeners already see the
     * device as disconnected.
     */
    public void OnDisconnect() {
        if (isConnected()) {
            ioLog.getOut().println("Control Device Disconnected!");
            RacomHelper.get().disconnect(this);
            setConnected(false);
            propertyChangeSupport.firePropertyChange("PROP_CONNECTED", true, false);
        }
    }
}
