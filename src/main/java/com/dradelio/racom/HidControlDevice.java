/*
 * Manages one HID connection shared by every control-device subclass, built on hid4java with auto
 * start, background scanning and automatic reads switched off, so devices are listed only when a
 * caller asks. The open device, lock, read buffer and HID services are all static, so every
 * subclass shares one connection. Each operation that enumerates, opens, closes, reads or writes
 * first takes one static lock for up to two seconds and gives up quietly with false, null or no
 * action when it can't. Subclasses supply vendor and product ID lists paired by index, and get
 * callbacks after a connect and on a lost connection. Reads and non-null writes throw IOException
 * "Not connected" until connectCore has opened a device.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesSpecification;
import org.hid4java.ScanMode;
import org.openide.util.Exceptions;

public abstract class HidControlDevice {

    /**
     * connectCore pairs entry i here with entry i of getPid; entries beyond the shorter list are
     * never matched.
     */
    public abstract List<Short> getVid();

    public abstract List<Short> getPid();

    public abstract void setAvailableHid(boolean available);

    public abstract void disconnectHid();

    public abstract void didConnect();

    public abstract int hidBufferSize();

    public abstract boolean rejectInputReport(byte reportID, byte[] receiveData, int bytesRead);

    /**
     * The one open device for every subclass; volatile so isConnected can read it without the
     * lock, while opening, closing and clearing happen with the lock held.
     */
    private static volatile HidDevice usbPhy;
    private static volatile HidServices hidServices;
    /**
     * Shared by all instances and reentrant, so a thread already holding it can take it again; it
     * is only ever taken through acquireLock's timed tryLock.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * A single-thread executor runs every enumeration, and the lazy creation of the HID services
     * inside it, on one thread, one call at a time; as a daemon thread it does not keep the JVM
     * alive.
     */
    private static final ExecutorService hidEnumerationExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Rasoft HID enumeration");
        thread.setDaemon(true);
        return thread;
    });
    private static Timer timer = null;

    /**
     * Double-checked lazy creation: the volatile field makes a finished instance visible to other
     * threads, and the recheck inside the synchronized block stops two threads from both creating
     * services.
     */
    private static HidServices getHidServices() {
        HidServices result = hidServices;
        if (result == null) {
            synchronized (HidControlDevice.class) {
                result = hidServices;
                if (result == null) {
                    HidServicesSpecification specification = new HidServicesSpecification();
                    // With auto start off and NO_SCAN, nothing watches for devices in the
                    // background; they are found only by the explicit enumeration in
                    // getAttachedHidDevices.
                    specification.setAutoStart(false);
                    specification.setAutoDataRead(false);
                    specification.setScanMode(ScanMode.NO_SCAN);
                    result = HidManager.getHidServices(specification);
                    hidServices = result;
                }
            }
        }
        return result;
    }

    /**
     * Blocks the caller until the enumeration thread is done. Runtime exceptions and errors are
     * rethrown unchanged, while a checked cause or an interrupt becomes IllegalStateException,
     * with the interrupt flag restored first.
     */
    private static List<HidDevice> getAttachedHidDevices() {
        try {
            return hidEnumerationExecutor.submit(() -> getHidServices().getAttachedHidDevices()).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while enumerating HID devices", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("Failed to enumerate HID devices", cause);
        }
    }

    private static boolean matches(HidDevice device, List<Short> vids, List<Short> pids) {
        // The lists are paired by index, so extra entries in the longer one are skipped.
        int pairCount = Math.min(vids.size(), pids.size());
        for (int i = 0; i < pairCount; i++) {
            // IDs are compared unsigned because a product ID such as 0xd0d0 is stored as the short
            // -12080, and Short.toUnsignedInt turns it back into 53456, the int the device
            // reports.
            if (Short.toUnsignedInt(vids.get(i)) == device.getVendorId()
                    && Short.toUnsignedInt(pids.get(i)) == device.getProductId()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOpen(HidDevice device) {
        return device != null && !device.isClosed();
    }

    /**
     * Waits at most two seconds; an interrupt restores the interrupt flag and counts as failure,
     * so callers treat it like a busy lock.
     */
    private static boolean acquireLock() {
        try {
            return lock.tryLock(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Returns false both when no attached device matches and when the lock is busy.
     */
    public static boolean isDeviceOnline(List<Short> vids, List<Short> pids) {
        if (!acquireLock()) {
            return false;
        }
        try {
            List<HidDevice> attachedHidDevices = getAttachedHidDevices();
            for (HidDevice hidDevice : attachedHidDevices) {
                if (matches(hidDevice, vids, pids)) {
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Refreshes the given list in place. Each entry whose exact class is one of the three known
     * classes is first marked unavailable. Then each attached HID device that matches a class's ID
     * pairs marks every existing instance of that class available, or adds a new instance built
     * with the class's no-argument constructor.
     */
    public static void find(List<ControlDevice> devices) {
        if (!acquireLock()) {
            return;
        }
        try {
            List<HidDevice> attachedHidDevices = getAttachedHidDevices();
            List<Class<? extends ControlDevice>> classes = new ArrayList<>();
            List<List<Short>> vids = new ArrayList<>();
            List<List<Short>> pids = new ArrayList<>();
            classes.add(RAMPI.class);
            vids.add(RAMPI.getVidStatic());
            pids.add(RAMPI.getPidStatic());
            classes.add(USBDevice.class);
            vids.add(USBDevice.getVidStatic());
            pids.add(USBDevice.getPidStatic());
            classes.add(NfcWand.class);
            vids.add(NfcWand.getVidStatic());
            pids.add(NfcWand.getPidStatic());
            for (ControlDevice controlDevice : devices) {
                if (classes.contains(controlDevice.getClass()))
                    controlDevice.setAvailable(false);
            }

            boolean foundAny = false;
            for (HidDevice hidDevice : attachedHidDevices) {
                for (int classIndex = 0; classIndex < classes.size(); classIndex++) {
                    List<Short> vendorIds = vids.get(classIndex);
                    // Loops by the length of the vendor list, so each class's product list must be
                    // at least as long.
                    for (int pairIndex = 0; pairIndex < vendorIds.size(); pairIndex++) {
                        Short vendorId = vendorIds.get(pairIndex);
                        Short productId = pids.get(classIndex).get(pairIndex);
                        Class<? extends ControlDevice> deviceClass = classes.get(classIndex);
                        if (Short.toUnsignedInt(vendorId) == hidDevice.getVendorId()
                                && Short.toUnsignedInt(productId) == hidDevice.getProductId()) {
                            String productString = hidDevice.getProduct();
                            boolean found = false;
                            for (ControlDevice controlDevice : devices) {
                                if (deviceClass.isInstance(controlDevice)) {
                                    found = true;
                                    controlDevice.setAvailable(true);
                                    // A product string "STM32 Mass Storage" is shown as "RA-NFC",
                                    // and any other non-empty one is trimmed before use.
                                    if (productString == null || productString.isEmpty()) {
                                        productString = "ERR";
                                    } else if (productString.equals("STM32 Mass Storage")) {
                                        controlDevice.setDeviceName("RA-NFC");
                                    } else {
                                        controlDevice.setDeviceName(productString.trim());
                                    }
                                    foundAny = true;
                                }
                            }
                            // The new instance goes into the list, so later matches for the same
                            // class in this call update it rather than adding another.
                            if (!found) {
                                ControlDevice usb = null;
                                try {
                                    usb = deviceClass.newInstance();
                                    usb.setDeviceName(productString);
                                    // A new device with no product string is named a single space;
                                    // names of new devices are not trimmed.
                                    if (productString == null)
                                        usb.setDeviceName(" ");
                                    else if (productString.equals("STM32 Mass Storage"))
                                        usb.setDeviceName("RA-NFC");
                                    else
                                        usb.setDeviceName(productString);
                                    usb.setDeviceType("USB");
                                    usb.setAvailable(true);
                                    devices.add(usb);
                                    foundAny = true;
                                } catch (InstantiationException ex) {
                                    if (usb != null) {
                                        System.err.println(usb.getClass().toString());
                                    }
                                    Exceptions.printStackTrace(ex);
                                } catch (IllegalAccessException ex) {
                                    if (usb != null) {
                                        System.err.println(usb.getClass().toString());
                                    }
                                    Exceptions.printStackTrace(ex);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Static and shared by every instance, so it is used only with the lock held; byte 0 receives
     * the report ID and the rest the payload.
     */
    private static final byte[] readBuffer = new byte[64];

    protected HidMessageReturn readMessage(long timeout) throws IOException {
        if (!acquireLock()) {
            return null;
        }

        try {
            return _readMessage(timeout);
        } finally {
            lock.unlock();
        }
    }

    private HidMessageReturn _readMessage(long timeout) throws IOException {
        HidDevice device = usbPhy;
        if (!isOpen(device)) {
            throw new IOException("Not connected");
        }
        int bytesRead = device.read(readBuffer, (int) timeout);
        // A zero or negative count gives null rather than an exception.
        if (bytesRead <= 0) {
            return null;
        }
        byte[] data = new byte[bytesRead];
        // Strips the report ID: after a 10-byte read, byte 0 is the report ID and bytes 1 to 9
        // form the payload, reported with length 9, which callers must use since the array has 10
        // slots.
        System.arraycopy(readBuffer, 1, data, 0, bytesRead - 1);
        return new HidMessageReturn(readBuffer[0], data, bytesRead - 1);
    }

    private int setOutputReport(byte reportType, byte[] data, int length) throws IOException {
        HidDevice device = usbPhy;
        if (!isOpen(device)) {
            throw new IOException("Not connected");
        }
        // The report type is handed to hid4java as the report ID.
        int written = device.write(data, length, reportType);
        // Counts above one lose one byte, so a full write of 8 payload bytes reported as 9
        // compares equal to txData.length; 0, 1 and negative counts pass through unchanged.
        if (written > 1) {
            return written - 1;
        }
        return written;
    }

    protected void sendPhy(byte reportType, byte[] txData, int timeout) throws IOException {
        if (!acquireLock()) {
            return;
        }

        try {
            _sendPhy(reportType, txData);
        } finally {
            lock.unlock();
        }
    }

    private void _sendPhy(byte reportType, byte[] txData) throws IOException {
        // A null payload sends nothing and raises nothing.
        if (txData != null) {
            int written = setOutputReport(reportType, txData, txData.length);
            // A negative count is treated as a lost device: the handle is closed and cleared, and
            // the subclass is told it is unavailable and asked to disconnect before the exception
            // is thrown.
            if (written <= -1) {
                if (usbPhy != null) {
                    usbPhy.close();
                    usbPhy = null;
                }
                setAvailableHid(false);
                disconnectHid();
                throw new IOException("Lost Connection");
            }
            // A short write throws but leaves the connection open.
            if (written < txData.length) {
                throw new IOException("Failed to return");
            }
        }
    }

    protected HidMessageReturn sendAndRecievePhy(byte reportType, byte[] txData, long timeout) throws IOException {
        if (!acquireLock()) {
            return null;
        }

        // The lock is held across both the write and the read, so no other exchange can slip in
        // between a request and its reply.
        try {
            _sendPhy(reportType, txData);
            return _readMessage(timeout);
        } finally {
            lock.unlock();
        }
    }

    protected boolean connectCore() {
        // Closes any device already open; it takes and releases the lock itself before this method
        // takes it.
        disconnectCore();

        if (!acquireLock()) {
            return false;
        }


        try {
            List<HidDevice> devList = getAttachedHidDevices();
            HidDevice devInfo = null;

            // The first attached device that matches any ID pair is used.
            for (HidDevice candidate : devList) {
                if (matches(candidate, getVid(), getPid())) {
                    devInfo = candidate;
                    break;
                }
            }

            if (devInfo == null) {
                return false;
            }

            try {
                if (!devInfo.open()) {
                    return false;
                }
                devInfo.setNonBlocking(true);
                usbPhy = devInfo;

                try {
                    // Waits 100 ms after opening before calling didConnect; an interrupt during
                    // the wait closes the device and reports failure.
                    Thread.sleep(100);
                    didConnect();
                    return true;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    usbPhy.close();
                    usbPhy = null;
                    return false;
                }
            } catch (Exception e) {
                if (isOpen(devInfo)) {
                    devInfo.close();
                }
                System.err.println(e.toString());
                return false;
            }
        } finally {
            lock.unlock();
        }
    }

    protected boolean disconnectCore() {
        if (!acquireLock()) {
            return false;
        }

        try {
            // Returns true even when nothing was open; false comes only from a busy lock.
            if (isOpen(usbPhy)) {
                usbPhy.close();
            }
            usbPhy = null;

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Checks the shared handle without taking the lock, so it never waits.
     */
    public boolean isConnected() {
        return isOpen(usbPhy);
    }

    /**
     * Checks for RAMPI's ID pairs, whatever the subclass.
     */
    public boolean isDeviceOnline() {
        return isDeviceOnline(RAMPI.getVidStatic(), RAMPI.getPidStatic());
    }
}
