/*
 * Reads diagnostic values of one room and channel from the EEPROM through the connected wired
 * device, and wraps each reply in a typed structure, or in a hex string for the serial. Each
 * getter follows the same path: fetch the wired device from RacomHelper, call readEEProm with
 * offset 0, an EEPROMSource and a requested byte count, check the reply length, then hand the
 * bytes to setData of a new structure. The class has no fields and keeps nothing between calls, so
 * the getters can be called in any order. The ServiceProvider annotation registers it as the
 * ReadReqHelper service.
 */
package com.dradelio.racom;

import com.dradelio.raapi.Ability;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.ReadReqHelper;
import com.dradelio.raapi.RoomChannel;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.structures.CanReqAuxCanStatus;
import com.dradelio.raapi.structures.CanReqAuxVoltage;
import com.dradelio.raapi.structures.CanReqCan2Voltage;
import com.dradelio.raapi.structures.CanReqCanStatus;
import com.dradelio.raapi.structures.CanReqCanVoltage;
import com.dradelio.raapi.structures.CanReqStatus;
import com.dradelio.raapi.structures.CanReqStatusContacts;
import com.dradelio.raapi.structures.CanReqStatusDimmer;
import com.dradelio.raapi.structures.CanReqTemperature;
import com.dradelio.raapi.structures.CanReqUptime;
import com.dradelio.raapi.structures.CanReqVoltage;
import com.dradelio.util.Raw;

import java.util.concurrent.atomic.AtomicBoolean;

import org.openide.util.lookup.ServiceProvider;

/**
 * Implementation for retrieving device EEPROM data. 
 * 
 * Reads data from the EEPROM of a device through the connected wired device.
 *
 */
@ServiceProvider(service = ReadReqHelper.class)
public class ReadReqHelperImpl implements ReadReqHelper {
	/**
	 * Every getter reads from rC's room and channel at offset 0 and passes a fresh false flag to
	 * readEEProm, not reportProgress. Without a connected wired device, or with a reply whose
	 * length is not accepted, it returns null, while a TransferFailException from the read
	 * reaches the caller.
	 */
	public CanReqVoltage getVoltage(final RoomChannel rC, final AtomicBoolean reportProgress) throws TransferFailException {
		// The wired device is looked up anew on every call rather than kept in a field.
		ControlDeviceWired capableConnectedDevice = RacomHelper.get().getConnectedWiredDevice();
		if (capableConnectedDevice == null) return null;
	
		byte[] tempData = capableConnectedDevice.readEEProm(rC.getRoom(), rC.getChannel(), 0,
				EEPROMSource.Voltage, 6, new AtomicBoolean(false));
		
		// Six bytes are requested, but a 4-byte reply is accepted as well; any other length, such
		// as 5, gives null.
		if (tempData != null && (tempData.length == 6 || tempData.length == 4)) {
			CanReqVoltage rV = new CanReqVoltage();
			rV.setData(tempData);
			return rV;
		}
		return null;
	}
	
	public CanReqCanVoltage getCanVoltage(final RoomChannel rC, final AtomicBoolean reportProgress) throws TransferFailException {
		ControlDeviceWired capableConnectedDevice = RacomHelper.get().getConnectedWiredDevice();
		if (capableConnectedDevice == null) return null;
	
		byte[] tempData = capableConnectedDevice.readEEProm(rC.getRoom(), rC.getChannel(), 0,
				EEPROMSource.CanVoltage, 5, new AtomicBoolean(false));
		
		// Five bytes are requested, and any reply of at least 4 bytes passes, so both 4- and
		// 5-byte replies reach setData while a 3-byte reply gives null.
		if (tempData != null && (tempData.length >= 4)) {
			CanReqCanVoltage rCV = new CanReqCanVoltage();
			rCV.setData(tempData);
			return rCV;
		}
		return null;
	}
	
	public CanReqTemperature getTemperature(final RoomChannel rC, final AtomicBoolean reportProgress) throws TransferFailException {
		ControlDeviceWired capableConnectedDevice = RacomHelper.get().getConnectedWiredDevice();
		if (capableConnectedDevice == null) return null;
	
		byte[] tempData = capableConnectedDevice.readEEProm(rC.getRoom(), rC.getChannel(), 0,
				EEPROMSource.Temperature, 5, new AtomicBoolean(false));
		
		// Of the 5 requested bytes, replies of 2, 4 or 5 bytes are accepted; a 3-byte reply gives
		// null.
		if (tempData != null && (tempData.length == 2 || tempData.length == 4 || tempData.length == 5)) {
			CanReqTemperature rT = new CanReqTemperature();
			rT.setData(tempData);
			return rT;
		}
		return null;
	}
	
	public CanReqAuxVoltage getAuxVoltage(final RoomChannel rC, final AtomicBoolean reportProgress) throws TransferFailException {
		ControlDeviceWired capableConnectedDevice = RacomHelper.get().getConnectedWiredDevice();
		if (capableConnectedDevice == null) return null;
	
		byte[] tempData = capableConnectedDevice.readEEProm(rC.getRoom(), rC.getChannel(), 0,
				EEPROMSource.AuxVoltage, 4, new AtomicBoolean(false));
		
		// Four bytes are requested, but a 6-byte reply is accepted too.
		if (tempData != null && (tempData.length == 4 || tempData.length == 6)) {
			CanReqAuxVoltage rT;
			
			// Only a RoomChannel that is a Device reporting CAN_RD_AUXVOLTAGES_24V gets the
			// constructor taking this constant; every other input, including a plain RoomChannel,
			// gets the no-argument constructor.
			if (rC instanceof Device && ((Device)rC).isCapable(Ability.CAN_RD_AUXVOLTAGES_24V)) rT = new CanReqAuxVoltage(45.099999999999994);
			else rT = new CanReqAuxVoltage();
			
			rT.setData(tempData);
			return rT;
		}
		return null;
	}
	
	public CanReqCan2Voltage getCan2Voltage(final RoomChannel rC, final AtomicBoolean reportProgress) throws TransferFailException {
		ControlDeviceWired capableConnectedDevice = RacomHelper.get().getConnectedWiredDevice();
		if (capableConnectedDevice == null) return null;
	
		byte[] tempData = capableConnectedDevice.readEEProm(rC.getRoom(), rC.getChannel(), 0,
				EEPROMSource.Can2Voltage, 5, new AtomicBoolean(false));
		
		// Same length rule as getCanVoltage: 4 bytes or more out of the 5 requested.
		if (tempData != null && (tempData.length >= 4)) {
			CanReqCan2Voltage rT = new CanReqCan2Voltage();
			rT.setData(tempData);
			return rT;
		}
		return null;
	}
	
	public CanReqCanStatus getCanStatus(final RoomChannel rC, final AtomicBoolean reportProgress) throws TransferFailException {
		ControlDeviceWired capableConnectedDevice = RacomHelper.get().getConnectedWiredDevice();
		if (capableConnectedDevice == null) return null;
	
		byte[] tempData = capableConnectedDevice.readEEProm(rC.getRoom(), rC.getChannel(), 0,
				EEPROMSource.CanStatus, 3, new AtomicBoolean(false));
		
		// Exactly the 3 requested bytes are required; shorter or longer replies give null.
		if (tempData != null && (tempData.length == 3)) {
			CanReqCanStatus rT = new CanReqCanStatus();
			rT.setData(tempData);
			return rT;
		}
		return null;
	}
	
	public CanReqAuxCanStatus getAuxCanStatus(final RoomChannel rC, final AtomicBoolean reportProgress) throws TransferFailException {
		ControlDeviceWired capableConnectedDevice = RacomHelper.get().getConnectedWiredDevice();
		if (capableConnectedDevice == null) return null;
	
		byte[] tempData = capableConnectedDevice.readEEProm(rC.getRoom(), rC.getChannel(), 0,
				EEPROMSource.AuxStatus, 3, new AtomicBoolean(false));
		
		if (tempData != null && (tempData.length == 3)) {
			CanReqAuxCanStatus rT = new CanReqAuxCanStatus();
			rT.setData(tempData);
			return rT;
		}
		return null;
	}
	
	public CanReqStatus getStatus(final RoomChannel rC, final AtomicBoolean reportProgress) throws TransferFailException {
		ControlDeviceWired capableConnectedDevice = RacomHelper.get().getConnectedWiredDevice();
		if (capableConnectedDevice == null) return null;
	
		byte[] tempData = capableConnectedDevice.readEEProm(rC.getRoom(), rC.getChannel(), 0,
				EEPROMSource.Status, 7, new AtomicBoolean(false));
		
		// Unlike the other getters, no length is checked here, so any non-null reply, even an
		// empty one, is passed to setData of the chosen structure.
		if (tempData == null) return null;
		
		CanReqStatus rT = null;
		// The subclass follows the device's abilities in order: DIMMER_DIAGNOSTICS wins, otherwise
		// CONTACT_MAPPING or PARTITION_CONTROL together with CAN_RD_STATUS gives
		// CanReqStatusContacts. For example, a device with PARTITION_CONTROL but without
		// CAN_RD_STATUS falls through to the plain CanReqStatus.
		if (rC instanceof Device) {
			Device d = (Device) rC;
			
			if (d.isCapable(Ability.DIMMER_DIAGNOSTICS)) rT = new CanReqStatusDimmer();
			else if ((d.isCapable(Ability.CONTACT_MAPPING) || d.isCapable(Ability.PARTITION_CONTROL)) && d.isCapable(Ability.CAN_RD_STATUS)) {
				rT = new CanReqStatusContacts();
			}
		}
		// Covers both non-Device inputs and devices that match neither ability rule.
		if (rT == null) rT = new CanReqStatus();
		rT.setData(tempData);
		return rT;
	}

	public CanReqUptime getUptime(final RoomChannel rC, final AtomicBoolean reportProgress) throws TransferFailException {
		ControlDeviceWired capableConnectedDevice = RacomHelper.get().getConnectedWiredDevice();
		if (capableConnectedDevice == null) return null;
	
		byte[] tempData = capableConnectedDevice.readEEProm(rC.getRoom(), rC.getChannel(), 0,
				EEPROMSource.Uptime, 4, new AtomicBoolean(false));
		
		// Four bytes are requested, and longer replies are accepted as well.
		if (tempData != null && (tempData.length >= 4)) {
			CanReqUptime rT = new CanReqUptime();
			rT.setData(tempData);
			return rT;
		}
		return null;
	}
	
	public String getCanSerial(final RoomChannel rC, final AtomicBoolean reportProgress) throws TransferFailException {
		ControlDeviceWired capableConnectedDevice = RacomHelper.get().getConnectedWiredDevice();
		if (capableConnectedDevice == null) return null;
	
		byte[] tempData = capableConnectedDevice.readEEProm(rC.getRoom(), rC.getChannel(), 0,
				EEPROMSource.ReadDIA, 10, new AtomicBoolean(false));
		
		// Only a full 10-byte reply from the ReadDIA source is turned into a hex string by Raw;
		// anything shorter or longer gives null.
		if (tempData != null && (tempData.length == 10)) {
			return Raw.ByteArrayTohexString(tempData);
		}
		return null;
	}
}
