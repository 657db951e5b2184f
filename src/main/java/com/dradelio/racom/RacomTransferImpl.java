/*
 * Chooses the route used to read or write one memory location on a set of room channels, then
 * finds a control device for that route. getPossibleOptions returns any explicit non-AUTO option
 * unchanged. For AUTO it pools the channels' abilities through AbilityHelper and checks the
 * connected NFC control device and segment support. It can throw SkippedTranferException for
 * optional sections or TransferFailException when no route fits, and otherwise picks a route by
 * priority. getTransferDetails runs getPossibleOptions for one channel, resolves a device with
 * getControlDevice and optionToControlDeviceAbility, and packs device, option and channel into a
 * RacomTransferDetails.
 */
package com.dradelio.racom;

import com.dradelio.raapi.Ability;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.DeviceSegmentUpload;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.NfcAdopter;
import com.dradelio.raapi.RacomInterface;
import com.dradelio.raapi.RacomTransfer;
import com.dradelio.raapi.RacomTransferDetails;
import com.dradelio.raapi.RoomChannel;
import com.dradelio.raapi.RoomChannelBasic;
import com.dradelio.raapi.SkippedTranferException;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferLocation;
import com.dradelio.raapi.TransferOption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

/**
 * Registers this class with the NetBeans Lookup as the RacomTransfer implementation, so callers
 * obtain it through the lookup rather than by constructing it.
 */
@ServiceProvider(service = RacomTransfer.class)
public class RacomTransferImpl implements RacomTransfer{
	/**
	 * Epoch milliseconds at which this instance was created; protected so subclasses can read it.
	 */
	protected long startTime = System.currentTimeMillis();
	
	/**
	 * A null option is treated as AUTO, and any other explicit option returns at once without the
	 * checks below. For example, passing WIRED returns WIRED even for an NFC-only location.
	 */
	public TransferOption getPossibleOptions(boolean upload, List<? extends RoomChannel>  devices, TransferLocation eep, TransferOption transferOption) throws TransferFailException, SkippedTranferException {
		if(transferOption == null){
			transferOption = TransferOption.AUTO;
		}
		if(TransferOption.AUTO != transferOption){
			return transferOption;
		}
		// The address splits basic locations (at most 255) from extended ones in the checks below.
		int address = eep.getAddress();
		
		List<RoomChannel> intList = new ArrayList<>();
		for(RoomChannel deviceInt : devices){
			if(deviceInt instanceof Device && ((Device)deviceInt).hasEPROMloc(eep)){
				intList.add(deviceInt);
			}else{
				intList.add(deviceInt);
			}
		}
		
		final boolean srcNfcInternal = eep.getSource().equals(EEPROMSource.NFCInternal);
		final boolean srcNfcReal = eep.getSource().equals(EEPROMSource.NFCReal);
		final boolean srcInternal = eep.getSource().equals(EEPROMSource.Internal);
		
		// Only an EEPROMloc can mark its data as non-visible; any other TransferLocation counts as
		// visible.
		final boolean isNonVisibleData;
		if(eep instanceof EEPROMloc){
			isNonVisibleData = ((EEPROMloc)eep).isNonVisibleData();
		}else{
			isNonVisibleData = false;
		}
		
		
		boolean wireless = AbilityHelper.hasAbility(intList, Ability.WIRELESS,  false);
		//we only want to allow no wireless if the device can not send data but the wireless reader is alway allowed to receive data
		if(upload && wireless){
			// The no-receive check runs only for uploads, so downloads keep the wireless flag.
			boolean wirelessNoRx = AbilityHelper.hasAbility(intList, Ability.WIRELESS_NO_RX,  false);
			wireless = wirelessNoRx ? false : wireless;
		}
		//basic room channels are always reached wirelessly
		for(RoomChannel room : intList){
			if(room instanceof RoomChannelBasic){
				wireless = true;
				break;
			}
		}
		final boolean nfc = AbilityHelper.hasAbility(intList, Ability.NFC,  false);
		final boolean wired = AbilityHelper.hasAbility(intList, Ability.WIRED,  false);
		final boolean subDeviceOnly = AbilityHelper.hasAbility(intList, Ability.SUB_DEVICE_ONLY,  false);
		final boolean controlTransfer =  AbilityHelper.hasAbility(intList, Ability.CONTROL_DEVICE_TRANSFER,  false);
		// Starts from whether the channels implement DeviceSegmentUpload, and is narrowed to real
		// segment support further down.
		boolean segment =  AbilityHelper.instanceOf(intList, DeviceSegmentUpload.class,  false);
		final boolean nfcDevice =  AbilityHelper.instanceOf(intList, NfcAdopter.class,  false);
		
		
		//sub device only could be using wireless on a segment
		boolean subDeviceOnlyOrWireless = false;
		// Only considered when no NFC, wired, sub-device-only or control route exists. It stays
		// true unless some Device supports neither SUB_DEVICE_ONLY nor WIRELESS, and channels that
		// are not Device never clear it.
		if(!nfc && !wired && !subDeviceOnly && !controlTransfer){
			subDeviceOnlyOrWireless = true;
			for(RoomChannel room : intList){
				if(room instanceof Device){
					Device device = (Device) room;
					if(!device.isCapable(Ability.SUB_DEVICE_ONLY) && !device.isCapable(Ability.WIRELESS)){
						subDeviceOnlyOrWireless = false;
					}
				}
			}
		}
		//using the remote will send the wireless command
		if(subDeviceOnlyOrWireless){
			wireless = true;
		}
		boolean nfcAssigned = false;
		// True only when every channel reports itself assigned; each channel is cast to NfcAdopter
		// here.
		if(nfcDevice){
			nfcAssigned = true;
			for(RoomChannel room : intList){
				if(!((NfcAdopter)room).isAssigned()){
					nfcAssigned = false;
				}
			}
		}
		// For example, an Internal location at address 200 is basic, while the same source at
		// address 300 is not.
		final boolean isBasicAddress = (srcInternal || srcNfcInternal) && address <= 255;
		ControlDeviceNfc nfcControlDevice = null;
		{
			// With no interface or no SEND_NFC device, nfcControlDevice stays null and
			// isCurrentNfcDevice stays false.
			RacomInterface racom = RacomHelper.get();
			ControlDevice connectedNfc = racom == null ? null : racom.getCapableConnectedDevice(ControlDeviceAbility.SEND_NFC);
			if(connectedNfc != null && connectedNfc instanceof ControlDeviceNfc){
				nfcControlDevice = (ControlDeviceNfc) connectedNfc;
			}
		}
		boolean isCurrentNfcDevice = false;
		if(nfcControlDevice != null){
			// Counts as a present NFC device only when the connected NFC controller reports a
			// current UID.
			isCurrentNfcDevice = nfcControlDevice.getCurrentUid() != null;
		}
		// Segment transfer is kept only if every channel returns something other than -1 for this
		// location's description.
		if(segment){
			for(RoomChannel room : intList){
				if(((DeviceSegmentUpload)room).segmentUseForEEProm(eep.getDescription()) == -1){
					segment = false;
					break;
				}
			}
		}
		
		//there is no way to tx rx to a NFC name
		if(!wired && !isCurrentNfcDevice && eep.getDescription().equalsIgnoreCase("name")){
			throw new SkippedTranferException("Optional Name Upload");
		}
		
		//if control device can't use wireless, basic or NFC addresses then it will be available in another section
		if(wireless && (address > 255 || srcNfcReal) && !controlTransfer && !wired && !nfc && !segment){
			throw new SkippedTranferException("Optional Section");
		}
		//if we can send data via cable or wireless then we don't need a nfc section
		if(isNonVisibleData && (wireless || wired) && srcNfcReal && !isCurrentNfcDevice){
			throw new SkippedTranferException("Optional NFC Section");
		}
		// An NFC section without a wired or control route needs NFC adopters that are all
		// assigned, or the transfer fails here.
		if(srcNfcReal && (!wired && !controlTransfer)){
			if(!nfcDevice){
				throw new TransferFailException(eep,"NFC Section but device isn't NFC capable");
			}else if(!nfcAssigned){
				throw new TransferFailException(eep,"No NFC Device Assigned");
			}
		}
		
		// These two overrides replace AUTO, so the priority chain below runs only when neither
		// applies. Sub-device-only is checked second, so it wins when both are set.
		if(controlTransfer){
			transferOption = TransferOption.CONTROL;
		}
		if(subDeviceOnly){
			// RAK485 is chosen only for downloads where the channels have RAK_TRANSFER and their
			// parent has WIRED; every other sub-device-only case goes wireless.
			if(!upload && AbilityHelper.hasAbility(intList, Ability.RAK_TRANSFER,  false) && AbilityHelper.parentHasAbility(intList,Ability.WIRED, false)){
				transferOption = TransferOption.RAK485;
			} else {
				transferOption = TransferOption.WIRELESS;
			}
		}
		
		
		
		String text = upload ? "upload" : "download";
		TransferOption ret = null;
		// The branches are tried in order and the first match wins. Example: an NFCReal location,
		// no wired route and NFC adopters assigned returns NFC at the second branch.
		if(transferOption == TransferOption.AUTO){
			//Hardwired only Device or locked to hard wired only section
			if(wired && !nfcAssigned && eep.getSource().equals(EEPROMSource.NFCReal)){
				ret = TransferOption.WIRED;
			}
			else if(eep.getSource().equals(EEPROMSource.NFCReal) && (!wired || isCurrentNfcDevice )){
				ret = TransferOption.NFC;
			}
			else if(eep.getSource().equals(EEPROMSource.Status) 	|| eep.getSource().equals(EEPROMSource.Voltage ) 
					|| eep.getSource().equals(EEPROMSource.CanVoltage) 
					|| eep.getSource().equals(EEPROMSource.Temperature)){
				ret = TransferOption.WIRED;
			}
			//NFC Device not connected but download has priority
			else if(nfc && !wired && !wireless){
				ret = TransferOption.NFC;
			}
			else if(nfcAssigned && isCurrentNfcDevice && nfc){
				ret = TransferOption.NFC;
			}
			//basic address can be somewhat sent and recieved
			else if(isBasicAddress && !wired && wireless && upload){
				ret = TransferOption.WIRELESS;
			}
			
			
			//dont use wireless if we can not log device to update
			else if(!wired && wireless && !upload){
				if(nfc && nfcAssigned){
					ret = TransferOption.NFC;
				}else if(nfc && !nfcAssigned){
					throw new TransferFailException(eep,"Device must be assigned via NFC to download.");
				}else{
					throw new TransferFailException(eep,"Wireless devices can't be downloaded.");
				}
				
			}else if(wired){
				ret = TransferOption.WIRED;
			}
			else if (wireless){
				ret = TransferOption.WIRELESS;
			}else{
				throw new TransferFailException(eep, "Can't find "+text+" route");
			}
			
		}
		else if(transferOption == TransferOption.NFC){
			ret = TransferOption.NFC;
		}
		else if(transferOption == TransferOption.WIRED){
			ret = TransferOption.WIRED;
		}
		else if(transferOption == TransferOption.WIRELESS){
			ret = TransferOption.WIRELESS;
		}else if(transferOption == TransferOption.WIRELESSORWIRELESS && wired){
			ret = TransferOption.WIRED;
		}
		else if(transferOption == TransferOption.WIRELESSORWIRELESS){
			ret = TransferOption.WIRELESS;
		}else if(transferOption == TransferOption.CONTROL){
			ret = TransferOption.CONTROL;
		}else if(transferOption == TransferOption.RAK485){
			ret = TransferOption.RAK485;
		}else{
			throw new TransferFailException(eep, "No "+text+" route");
		}
		
		return ret;
	}

	@Override
	public RacomTransferDetails getTransferDetails(boolean upload, RoomChannel roomChannel, TransferLocation eep, TransferOption transferOption, boolean askConnect) throws TransferFailException, SkippedTranferException, IOException {
		// Wraps the single channel in a list so the same route selection used for several channels
		// applies.
		if(transferOption == null){
			transferOption = TransferOption.AUTO;
		}
		TransferOption option = getPossibleOptions(upload, Arrays.asList(roomChannel), eep, transferOption);
		return getTransferDetails(option,roomChannel, askConnect);
	}
	/**
	 * Fails with a null location when no control device can be found for the chosen route.
	 */
	public RacomTransferDetails getTransferDetails(TransferOption option, RoomChannel roomChannel, boolean askConnect) throws TransferFailException, SkippedTranferException, IOException {
		
		ControlDevice cd = getControlDevice(option, roomChannel, askConnect);
		if(cd == null){
			throw new TransferFailException(null, "Could not find suitable Control Device");
		}
		RacomTransferDetails  ret = new RacomTransferDetails();
		ret.setCurrentDevice(cd);
		ret.setTransferOption(option);
		ret.setRoomChannel(roomChannel);
		return ret;
	}
	/**
	 * Returns null when no RacomInterface is available from RacomHelper.
	 */
	public ControlDevice getControlDevice(final TransferOption option,final RoomChannel roomChannel,final boolean askConnect){
		RacomInterface racom = RacomHelper.get();
		ControlDevice cd = null;
		if(racom == null){
			return null;
		}
		// CONTROL needs the actual device behind the channel. With askConnect, a missing or
		// disconnected device is dropped to null when notConnectedToDevice returns true.
		if(TransferOption.CONTROL.equals(option)){
			if(roomChannel instanceof Device == false){
				throw new IllegalArgumentException("Control Transfer Option must be a device");
			}
			cd = racom.findRealDevice((Device)roomChannel);
			if(askConnect && (cd == null || cd.isConnected() == false) && racom.notConnectedToDevice((Device)roomChannel)){
				cd = null;
			}
		}else{
			// Other routes look up a connected device by ability. If none is found and askConnect
			// is set, notConnected is called, and when it returns false the lookup is repeated.
			ControlDeviceAbility cda = optionToControlDeviceAbility(option);
			cd = racom.getCapableConnectedDevice(cda);
			if(cd == null && askConnect && !racom.notConnected(cda)){
				cd = racom.getCapableConnectedDevice(cda);
			}
		}
		return cd;
	}
	
	@Override
	public ControlDeviceAbility optionToControlDeviceAbility(TransferOption option){
		if(null == option){
			throw new IllegalArgumentException("Transfer Option must be set"); 
		}
		ControlDeviceAbility cda;
		//get a device for the transfer route
		switch (option){
			case NFC:
				cda = ControlDeviceAbility.SEND_NFC;
				break;
			case WIRED:
				cda = ControlDeviceAbility.CAN_BUS;
				break;
			case WIRELESS:
				cda = ControlDeviceAbility.SEND_COMMAND;
				break;
			case WIRELESSORWIRELESS:
				cda = ControlDeviceAbility.SEND_COMMAND;
				break;
			case RAK485:
				cda = ControlDeviceAbility.CAN_BUS;
				break;
			case CONTROL:
				cda = null;
				break;
			default:
				throw new IllegalArgumentException("Can't find transfer device for route");
		}
		
		return cda;
	}
}
