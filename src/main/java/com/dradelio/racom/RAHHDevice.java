package com.dradelio.racom;

import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;
import com.ftdi.Parity;
import com.ftdi.StopBits;
import com.ftdi.WordLength;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceCommands;
import com.dradelio.raapi.ControlDeviceInternalTransfer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is considered deprecated and should <b>not</b> be used in future
 * projects.
 */
@Deprecated
public class RAHHDevice extends StringInternalTransferImpl implements ControlDeviceInternalTransfer, ControlDeviceCommands {

	/**
	 * Static, so all RAHHDevice instances share one handle: the device connectCore() opened.
	 */
	private static FTDevice fTDevice;
	/** The device find() listed this entry for. */
	private FTDevice listed;

	/**
	 * Check if the device has an ARM CPU.
	 * 
	 * @return <code>true</code> if the architecture could be an ARM device
	 *         otherwise <code>false</code>.
	 */
	private static boolean isArmArchitecture() {
		// A missing property reads as "", which matches no ARM name.
		return isArmArchitecture(System.getProperty("os.arch", ""));
	}

	/**
	 * Test if the provided operating system architecture is an ARM value.
	 * @param architecture the name of the architecture as provided by {@link System#getProperty(java.lang.String)}.
	 * @return <code>true</code> if the architecture could be an ARM device
	 *         otherwise <code>false</code>.
	 */
	static boolean isArmArchitecture(final String architecture) {
		// Commonly known values for an ARM based operating system.
		final String normalizedArchitecture = architecture.toLowerCase(Locale.ROOT);
		return normalizedArchitecture.equals("aarch64") || normalizedArchitecture.equals("arm64")
				|| normalizedArchitecture.startsWith("arm");
	}

	public static void find(final List<ControlDevice> comList) {
		
		// On ARM the FTDI driver is never called, and existing RAHHDevice entries are only marked
		// unavailable.
		if (isArmArchitecture()) {
			// Disable any previous devices that would be FTDIDevices.
			for (final ControlDevice device : comList) {
				if (device instanceof RAHHDevice) {
					device.setAvailable(false);
				}
			}
			return;
		}
		
		try {
			// Must come before getDevices() so that enumeration uses this vendor and product pair.
			FTDevice.setVidPid(1027, 43120);
			System.out.println("Send VID");
			final List<FTDevice> fTDevices = FTDevice.getDevices();
			System.out.println("getDevices");
			nextDevice: for (final FTDevice ft : fTDevices) {
				boolean found = false;
				for (final ControlDevice cd : comList) {
					if (cd instanceof RAHHDevice) {
						final RAHHDevice rah = (RAHHDevice) cd;
						// An unavailable entry with the same serial is revived rather than added
						// again.
						if (!cd.isAvailable() && ft.getDevSerialNumber().equals(
								rah.getFTDIDevice().getDevSerialNumber())) {
							cd.setAvailable(true);
							continue nextDevice;
						}
					}
				}

				if (!found) {
					final RAHHDevice rah = new RAHHDevice();
					rah.setAvailable(true);
					String productDescription = ft.getDevDescription();
					rah.setDeviceName(productDescription);
					String serialNumber = ft.getDevSerialNumber();
					// MB1 is tested first, so a serial containing both MB1 and RAH gives MB1.
					if (serialNumber.contains("MB1")) {
						rah.setDeviceType("MB1");
					} else if (serialNumber.contains("RAH")) {
						rah.setDeviceType("RAH-SMART");
					} else {
						rah.setDeviceType("FT-USB");
					}
					rah.setFTDIDevice(ft);
					comList.add(rah);
				}
			}
		} catch (final UnsatisfiedLinkError ex) {
				// Raised when the native driver library is absent. comList is left as built so
				// far.
				Logger.getAnonymousLogger().log(Level.INFO, "RAHHDevice", ex);
		} catch (final FTD2XXException ex) {
			RaExceptions.printStackTrace(ex);
		}
	}

	@Override
	public boolean connectCore() {
		if (isArmArchitecture()) {
			setConnected(false);
			return false;
		}
		
		final boolean connectCore = super.connectCore();
		ioLog.getOut().println("Connecting");
		try {
			System.out.println("open");
			final List<FTDevice> devices = FTDevice.getDevices();
			// With no device, this returns false without changing the connected flag.
			if (devices.isEmpty()) {
				return false;
			}
			// Opens the device find() listed for this entry. The link is 9600 baud 8N1 with 1000 ms
			// timeouts.
			fTDevice = listed;
			fTDevice.open();
			fTDevice.setBaudRate(9600);
			fTDevice.setDataCharacteristics(WordLength.BITS_8,
					StopBits.STOP_BITS_1, Parity.PARITY_NONE);
			fTDevice.setTimeouts(1000, 1000);
			setConnected(true);
		} catch (final FTD2XXException ex) {
			RaExceptions.printStackTrace(ex);
			return false;
		}

		ioLog.getOut().println("Connected!");
		// On success, the result of super.connectCore() is returned.
		return connectCore;
	}

	@Override
	public boolean disconnectCore() {
		super.disconnectCore();
		if (fTDevice == null) {
			return true;
		}
		try {
			fTDevice.close();
			fTDevice = null;
			return true;
		} catch (final FTD2XXException ex) {
			RaExceptions.printStackTrace(ex);
			return false;
		}
	}

	@Override
	boolean sendStringCore(final String input) {
		if (!isConnected()) {
			return false;
		}
		// Commands are terminated by a carriage return.
		final String inputcr = input.concat("\r");
		try {
			fTDevice.write(inputcr.getBytes(Charset.forName("UTF-8")));
			return true;
		} catch (final FTD2XXException ex) {
			// A failed write is treated as a lost link.
			OnDisconnect();
		}
		return false;
	}

	@Override
	public boolean isCapable(final ControlDeviceAbility thing) {
		return ControlDeviceAbility.SEND_COMMAND.equals(thing) || ControlDeviceAbility.DOWNLOAD.equals(thing) || ControlDeviceAbility.PRIMARY.equals(thing);
	}

	private void setFTDIDevice(final FTDevice ft) {
		listed = ft;
	}

	private FTDevice getFTDIDevice() {
		return listed;
	}

	@Override
	protected int readCharCore() throws IOException {
		if (!isConnected()) {
			return -1;
		}
		return fTDevice.read();
	}

	@Override
	protected boolean isReadReadyCore() throws IOException {
		return fTDevice != null;

	}

	@Override
	protected boolean isReadValidCore() {
		return fTDevice != null;

	}

	@Override
	protected void internalHouseUpdate(final Integer house,
			final Integer extendedHouse) throws IOException {
	}

	@Override
	boolean useExtendedInternalAddress() {
		return false;
	}

	@Override
	public int getWriteSize() {
		// Also used as the chunk size for CONTROL downloads.
		return 64;
	}

	@Override
	public int getReadSize() {
		return 64;
	}
}
