/*
 * Talks to RAK boxes through a RAKLINK reached over a wired control device, and is registered
 * through the NetBeans Lookup as the RakHelper service. Each public operation packs a box number,
 * a circuit, an instruction and four data bytes into an RActionRaklinkRaw, which goes through
 * sendRaklinkRaw (no reply) or sendRaklinkRawAndRecieve (reply awaited). EEPROM access, identity
 * queries, channel status and display writes are built on those two paths. upgradeRakDevice drives
 * an EasyUpgrade subclass whose hooks share the list of boxes, their verification state and a
 * current box number. The instance field lastRead and the static Racom.currentProgress are shared
 * between calls.
 */
package com.dradelio.racom;

import com.dradelio.action.RActionRaklinkRaw;
import com.dradelio.action.RActionRaklinkWriteDisplay;
import com.dradelio.action.RActionReplyData;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.CanIdx;
import com.dradelio.raapi.CanType;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.RProgressHandle;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.RakHelper;
import com.dradelio.raapi.Rako485Instruction;
import com.dradelio.raapi.Rako485Type;
import com.dradelio.raapi.ReadChannelSource;
import com.dradelio.raapi.ReturnCode;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.structures.CanReqUptime;
import com.dradelio.raapi.structures.RakChannelData;
import com.dradelio.raapi.structures.RakId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.openide.util.lookup.ServiceProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceProvider(service = RakHelper.class)
public class RakHelperImpl implements RakHelper {

	private final static Logger LOG = LoggerFactory.getLogger(RakHelperImpl.class);

	/**
	 * Delay between each firmware write to a DIN DLI.
	 */
	private static final long DIN_DLI_FIRMWARE_WRITE_DELAY_MS = 10;

	private static final int M24_CONFIG_DATA = 0x200;
	private static final int M24_CONFIG_LENGTH = 0x100;

	/**
	 * Per-circuit records in the external EEPROM are M24_CH_DATA_LEN bytes each, so circuit n
	 * starts at 0x100 + 8n; circuit 2, for example, starts at 0x110.
	 */
	private static final int M24_CH_DATA = 0x100;
	private static final int M24_CH_DATA_LEN = 8;

	/**
	 * Builds the raw action and waits for the reply. A null data array is replaced by four zero
	 * bytes. getBoxVal is asked to set the reply bit, and every request is preceded by a 100 ms
	 * pause. A null return means no reply arrived.
	 */
	private RActionReplyData sendRaklinkRawAndRecieve(int raklinkRoom, int raklinkChannel, int box, int circuit,
			int instruction485, byte[] data4Bytes,
			ControlDeviceWired canBus) throws IOException {
		if (data4Bytes == null) {
			data4Bytes = new byte[4];
		}
		byte boxVal = getBoxVal(box, true);
		sleepSilent(100);
		RActionRaklinkRaw rAction = new RActionRaklinkRaw();
		rAction.setBox(boxVal);
		rAction.setBoxChannel(circuit);
		rAction.setInstruction(instruction485);
		rAction.setData1(data4Bytes[0]);
		rAction.setData2(data4Bytes[1]);
		rAction.setData3(data4Bytes[2]);
		rAction.setData4(data4Bytes[3]);
		return canBus.sendAndReceive(raklinkRoom, raklinkChannel, rAction,
				new AtomicBoolean(false));
	}

	private void sendRaklinkRaw(int raklinkRoom, int raklinkChannel, int box, int circuit,
			Rako485Instruction instruction485, byte[] data4Bytes,
			ControlDeviceWired canBus) throws IOException {
		sendRaklinkRawUnsafe(raklinkRoom, raklinkChannel, box, circuit, instruction485.getInstruction(),
				data4Bytes, canBus);
	}

	/**
	 * Fire-and-forget version of the raw send. It takes an int instruction so that numeric codes
	 * with no Rako485Instruction constant can be sent. It does not pause and does not set the
	 * reply bit.
	 */
	private void sendRaklinkRawUnsafe(int raklinkRoom, int raklinkChannel, int box, int circuit,
			int instruction485, byte[] data4Bytes,
			ControlDeviceWired canBus) throws IOException {
		if (data4Bytes == null) {
			data4Bytes = new byte[4];
		}
		byte boxVal = getBoxVal(box, false);
		RActionRaklinkRaw rAction = new RActionRaklinkRaw();
		rAction.setBox(boxVal);
		rAction.setBoxChannel(circuit);
		rAction.setInstruction(instruction485);
		rAction.setData1(data4Bytes[0]);
		rAction.setData2(data4Bytes[1]);
		rAction.setData3(data4Bytes[2]);
		rAction.setData4(data4Bytes[3]);
		canBus.sendRAction(raklinkRoom, raklinkChannel, rAction);
	}

	/**
	 * Maps a CAN-style instruction onto what the RAKLINK accepts, and throws
	 * IllegalArgumentException for any other instruction. Codes up to 0xf go in a raw LEGACY
	 * packet whose four bytes are, in this order, d3, d2, the room number of type, and the
	 * instruction. Codes 0x31 to 0x35 and 0x50 to 0x52 go through command 0xf6 with box, circuit
	 * and instruction first.
	 */
	public void sendCanToRaklink(int raklinkRoom, int raklinkChannel, int box, int circuit,
			Rako485Type type,
			int canInstruction, int d2, int d3, int d4,
			ControlDeviceWired canBus)
			throws IOException {

		if (canInstruction <= 0xf) {
			// Legacy extended instruction
			sendRaklinkRaw(raklinkRoom, raklinkChannel, box, circuit, Rako485Instruction.LEGACY,
					new byte[] { (byte) (d3 & 0xff), (byte) (d2 & 0xff), (byte) (type.getRoomNumber() & 0xff),
							(byte) (canInstruction & 0xff) },
					canBus);
		} else {
			// HOUSE maps to 0, GROUP to 1, and every other type to 2. Only the 0x31 to 0x35 branch
			// sends this value.
			int groupType;
			switch (type) {
			case HOUSE:
				groupType = 0;
				break;
			case GROUP:
				groupType = 1;
				break;
			default:
				groupType = 2;
				break;
			}
			if (canInstruction >= 0x31 && canInstruction <= 0x35) {
				canBus.sendCommand(raklinkRoom, raklinkChannel, 0xf6,
						new byte[] { (byte) (box & 0xff), (byte) (circuit & 0xff), (byte) (canInstruction & 0xff),
								(byte) (groupType & 0xff), (byte) (d2 & 0xff), (byte) (d3 & 0xff),
								(byte) (d4 & 0xff) });
			} else if (canInstruction >= 0x50 && canInstruction <= 0x52) {
				// In this range only d2 is carried; d3, d4 and the group type are replaced by
				// zeros.
				canBus.sendCommand(raklinkRoom, raklinkChannel, 0xf6,
						new byte[] { (byte) (box & 0xff), (byte) (circuit & 0xff), (byte) (canInstruction & 0xff),
								(byte) (d2 & 0xff), 0, 0, 0 });
			} else {
				throw new IllegalArgumentException("Command not supported to RAKLINK");
			}
		}
	}

	/**
	 * Asks the motherboard circuit for its identity and wraps the reply in a RakId. It returns
	 * null when the box does not answer, which lets upgradeRakDevice and discoverBox use it as a
	 * presence probe.
	 */
	public RakId pollAyt(int raklinkRoom, int raklinkChannel, int box, ControlDeviceWired canBus) throws IOException {
		RActionReplyData recieveStatusRaw = this.sendRaklinkRawAndRecieve(raklinkRoom, raklinkChannel, box,
				170,
				251, null, canBus);
		if (recieveStatusRaw == null)
			return null;

		RakId ayt = new RakId();
		ayt.setData(recieveStatusRaw.getReplyData());
		return ayt;
	}

	/**
	 * Packs a 10-bit room and a unique id across bytes 1 to 3. For example, room 300 (0x12C) with
	 * unique id 100 gives byte1 0x2C, byte2 1 + 4*36 = 145, and byte3 100/64 = 1.
	 */
	public void setId(int box, int raklinkRoom, int raklinkChannel, int targetDevice, int targetRoom, int targetUniqueId,
			ControlDeviceWired canBus) throws IOException {
		byte[] canSendBuffer = new byte[4];
		canSendBuffer[0] = (byte) (targetDevice & 0xff);
		canSendBuffer[1] = (byte) (targetRoom & 0xff);
		canSendBuffer[2] = (byte) (targetRoom / 256 + 4 * (targetUniqueId & 0x3f)); // Room high 2 bits, unique low 6 bits
		canSendBuffer[3] = (byte) (targetUniqueId / (0x40)); // Unique high bits
		this.sendRaklinkRaw(raklinkRoom, raklinkChannel, box, 170, Rako485Instruction.SETID, canSendBuffer,
				canBus);
	}

	/**
	 * The reply's four bytes are reversed before CanIdx is built, so reply byte 3 becomes index 0.
	 * The reply must hold at least four bytes.
	 */
	public CanIdx whoAmI(int raklinkRoom, int raklinkChannel, int box, int circuitNumber, ControlDeviceWired canBus) throws IOException {
		RActionReplyData recieveStatusRaw = this.sendRaklinkRawAndRecieve(raklinkRoom, raklinkChannel, box, circuitNumber,
				248, null,
				canBus);
		if (recieveStatusRaw == null)
			return null;

		byte[] data = recieveStatusRaw.getReplyData();

		byte[] reversed = new byte[4];
		reversed[0] = data[3];
		reversed[1] = data[2];
		reversed[2] = data[1];
		reversed[3] = data[0];

		return new CanIdx(reversed);
	}

	/**
	 * Writes one or two bytes and rejects any other length. Circuit 170 is the motherboard path
	 * and must target External; any other circuit must target Internal.
	 */
	public void writeEeprom(int raklinkRoom, int raklinkChannel, int box, int circuit, int address, byte[] data,
			EEPROMSource source, ControlDeviceWired canBus) throws IOException {
		if (data.length < 1 || data.length > 2) {
			throw new IllegalArgumentException("The length must be between 1-2");
		}
		if (address < 0 || address > 0x2000) {
			throw new IllegalArgumentException("The address must be between 0-8192");
		}
		boolean motherboardWrite = circuit == 170;

		if (motherboardWrite && source != EEPROMSource.External) {
			throw new IllegalArgumentException("Motherboard writes should write to external NFC");
		}
		if (!motherboardWrite && source != EEPROMSource.Internal) {
			throw new IllegalArgumentException("Card writes should write to Internal");
		}

		int instruction;
		switch (source) {
		case Internal:
			if (motherboardWrite) {
				instruction = 34;
			} else {
				instruction = 11;
			}
			break;
		case External:
			instruction = 241;
			break;
		default:
			throw new IllegalArgumentException("RAK can only read Internal or External");
		}

		// Internal card writes send one legacy CAN instruction per byte. The byte goes in d2 and
		// the address in d3, so only the address's low 8 bits reach the box.
		if (instruction == 11) {
			// Single byte writes through the legacy CAN instruction
			for (int i = 0; i < data.length; i++) {
				int eepromAddress = address + i;
				sendCanToRaklink(raklinkRoom, raklinkChannel, box, circuit,
						Rako485Type.ROOM, instruction, data[i] & 0xFF, eepromAddress, 0,
						canBus);
			}
		} else {
			// Setting bit 15 marks a two-byte write. For example, address 0x0123 with two bytes is
			// sent as {0x23, 0x81, d0, d1}.
			if (data.length == 2) {
				address |= 0x8000;
			}
			byte[] data4Bytes = new byte[] { (byte) (address & 0xff), (byte) ((address >> 8) & 0xff), data[0],
					(data.length == 2) ? data[1] : 0 };
			sendRaklinkRawUnsafe(raklinkRoom, raklinkChannel, box, circuit, instruction, data4Bytes, canBus);
		}
	}

	public void writeEepromUnlimitedLength(int raklinkRoom, int raklinkChannel, int box, int circuit, int address,
			byte[] data, int length, EEPROMSource eepromSource, ControlDeviceWired canBus, AtomicBoolean cancelled)
			throws IOException {
		writeEepromUnlimitedLength(raklinkRoom, raklinkChannel, box, circuit, address, data, length, eepromSource, canBus, null, false, 0,
				cancelled);
	}

	/**
	 * Public entry point with progress reporting. Like the overload above, it does not retry on IO
	 * failure and does not wait between writes.
	 */
	public void writeEepromUnlimitedLength(int raklinkRoom, int raklinkChannel, int box, int circuit, int address,
			byte[] data, int length, EEPROMSource eepromSource,
			ControlDeviceWired canBus,
			RProgressHandle progress,
			AtomicBoolean cancelled) throws IOException {
		writeEepromUnlimitedLength(raklinkRoom, raklinkChannel, box, circuit, address, data, length, eepromSource, canBus, progress, false, 0,
				cancelled);
	}

	/**
	 * Walks the range two bytes at a time and sends a single byte only for a final odd byte. For
	 * example, 5 bytes from 0x10 are written as 0x10-0x11, 0x12-0x13 and then 0x14 alone. When
	 * handleFail is set, a failed write is retried every 500 ms until it succeeds or cancelled
	 * becomes true. Cancellation leaves the range partly written and returns without an error.
	 */
	private void writeEepromUnlimitedLength(int raklinkRoom, int raklinkChannel, int box, int circuit, int address,
			byte[] data, int length, EEPROMSource eepromSource, ControlDeviceWired canBus,
			RProgressHandle progress, boolean handleFail, long writeDelayMs, AtomicBoolean cancelled) throws IOException {
		int currentAddress = address;
		while (currentAddress < address + length) {

			boolean single = currentAddress + 1 >= address + length;
			byte lineData[];
			if (single) {
				lineData = new byte[] { data[currentAddress - address] };
			} else {
				lineData = new byte[] { data[currentAddress - address], data[currentAddress - address + 1] };
			}

			retry: while (true) {
				if (cancelled.get()) {
					return;
				}
				try {
					writeEeprom(raklinkRoom, raklinkChannel, box, circuit, currentAddress, lineData, eepromSource, canBus);
				} catch (final IOException ex) {
					if (!handleFail) {
						throw ex;
					}
					sleepSilent(500);
					continue retry;
				}
				break retry;
			}

			// only inc if we had 2 bytes
			if (lineData.length == 2) {
				currentAddress++;
			}
			if (progress != null) {
				// The running total lives in a static on Racom and is shared by every upgrade.
				// Exceptions thrown by the progress handle are swallowed so that reporting cannot
				// stop the write.
				Racom.currentProgress += lineData.length;
				try {
					progress.progress(Racom.currentProgress);
				} catch (Exception ex) {
				}
			}
			if (writeDelayMs > 0) {
				sleepSilent(writeDelayMs);
			}
			currentAddress++;
		}
	}

	/**
	 * Reads four bytes from the motherboard circuit. The address's low and high bytes go in data
	 * bytes 0 and 1, and the source id goes in byte 3. It returns null when there is no reply or
	 * no reply data.
	 */
	private byte[] readEepromMotherBoard(int raklinkRoom, int raklinkChannel, int box, int address, EEPROMSource source,
			ControlDeviceWired canBus) throws IOException {
		if (address < 0 || address > 0x2000) {
			throw new IllegalArgumentException("The address must be between 0-8192");
		}
		int instruction = 36;
		byte[] data4Bytes = new byte[] { (byte) (address & 0xff), (byte) ((address >> 8) & 0xff), 0,
				(byte) (source.getSourceId() & 0xff) };
		RActionReplyData recieveStatusRaw = this.sendRaklinkRawAndRecieve(raklinkRoom, raklinkChannel, box,
				170,
				instruction, data4Bytes, canBus);
		if (recieveStatusRaw == null)
			return null;
		byte[] replyData = recieveStatusRaw.getReplyData();
		if (replyData == null) {
			return null;
		}
		// A reply that is not exactly 4 bytes, or starts with 0xFF (blank), is reported as
		// IllegalArgumentException rather than IOException.
		if (replyData.length != 4 || (replyData[0] & 0xff) == 0xff) {
			throw new IllegalArgumentException("Invalid reply data");
		}

		return recieveStatusRaw.getReplyData();
	}

	/**
	 * Circuit 170 is routed to the motherboard read, and any source is allowed there. Other
	 * circuits can only read Internal, through readChannel with the EEPROM source. The reply
	 * checks are the same as on the motherboard path.
	 */
	public byte[] readEeprom(int raklinkRoom, int raklinkChannel, int box, int circuit, int address, EEPROMSource source,
			ControlDeviceWired canBus)
			throws IOException {
		if (circuit == 170) {
			return readEepromMotherBoard(raklinkRoom, raklinkChannel, box, address, source, canBus);
		}
		if (address < 0 || address > 0x2000) {
			throw new IllegalArgumentException("The address must be between 0-8192");
		}
		if (source != EEPROMSource.Internal) {
			throw new IllegalArgumentException("Can only read internal eeproms");
		}
		byte[] replyData = this.readChannel(raklinkRoom, raklinkChannel, box, circuit, 0, address, 4,
				ReadChannelSource.EEPROM,
				canBus);
		if (replyData == null) {
			return null;
		}
		if (replyData.length != 4 || (replyData[0] & 0xff) == 0xff) {
			throw new IllegalArgumentException("Invalid reply data");
		}

		return replyData;
	}

	/**
	 * Calls readEeprom repeatedly, each call returning four bytes, and copies only as many as are
	 * still needed. For example, length 6 reads address and address+4 and keeps 4 + 2 bytes. If
	 * any read returns null, the whole result is null.
	 */
	private byte[] readEepromUnlimitedLength(int raklinkRoom, int raklinkChannel, int box, int circuit, int address,
			int length,
			EEPROMSource eepromSource, ControlDeviceWired canBus) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		for (int i = 0; i < length;) {
			byte[] eepromData = readEeprom(raklinkRoom, raklinkChannel, box, circuit, address + i, eepromSource, canBus);

			if (eepromData == null) {
				return null;
			}
			for (int j = 0; j < eepromData.length; j++) {
				if (i == length) {
					break;
				}
				buffer.put(eepromData[j]);
				i++;
			}
		}
		return buffer.array();
	}

	/**
	 * Reads motherboard address 0 with the Uptime source and decodes the four bytes as a
	 * CanReqUptime.
	 */
	public CanReqUptime readUptime(int raklinkRoom, int raklinkChannel, int box, ControlDeviceWired canBus) throws IOException {
		byte[] eepromData = readEeprom(raklinkRoom, raklinkChannel, box, 170, 0x00,
				EEPROMSource.Uptime, canBus);
		if (eepromData == null) {
			return null;
		}
		CanReqUptime uptime = new CanReqUptime();
		uptime.setData(eepromData);
		return uptime;
	}

	/**
	 * The display action formats text and time into an 8-byte buffer. sendRaklinkRaw places only
	 * its first four bytes into the raw action.
	 */
	public void writeDisplay(int raklinkRoom, int raklinkChannel, int box, char text, int time,
			ControlDeviceWired canBus)
			throws IOException {
		RActionRaklinkWriteDisplay display = new RActionRaklinkWriteDisplay();
		display.setData(new byte[8]);
		display.setVal(text, 0);
		display.setTime(time);
		this.sendRaklinkRaw(raklinkRoom, raklinkChannel, box, 170,
				Rako485Instruction.CAN_WRITE_DISPLAY,
				display.getData(), canBus);
	}

	/**
	 * Fetches eight status bytes in two 4-byte motherboard reads, with the circuit in bits 8 and
	 * up. Circuit 3, for example, reads 0x300 and 0x304.
	 */
	private byte[] readChannelStatus(int raklinkRoom, int raklinkChannel, int box, int circuit,
			ControlDeviceWired canBus) throws IOException {
		byte[] val = new byte[8];
		for (int offset = 0; offset < 8; offset += 4) {
			int address = offset | (circuit << 8);
			byte[] eepromData = readEepromMotherBoard(raklinkRoom, raklinkChannel, box, address, EEPROMSource.ReadChannelStatus,
					canBus);
			if (eepromData == null) {
				return null;
			}

			val[offset + 0] = (eepromData[0]);
			val[offset + 1] = (eepromData[1]);
			val[offset + 2] = (eepromData[2]);
			val[offset + 3] = (eepromData[3]);
		}
		return val;
	}

	/**
	 * First tries the ID read source and accepts the result only if RakId recognises a product
	 * type. Otherwise it falls back to the AYT poll, whose result may still be null.
	 */
	public RakId discoverBox(int raklinkRoom, int raklinkChannel, int box, ControlDeviceWired canBus) throws IOException {

		byte[] readChannel = readChannel(raklinkRoom, raklinkChannel, box, 0, 0xff, 0, 0, ReadChannelSource.ID, canBus);
		if (readChannel != null) {
			RakId idType = new RakId();// verify it is ID not something
			// else
			idType.setUnknownVersionRev(true);
			idType.setData(readChannel);
			if (idType.getProductType() != null) {
				// we identified from ID
				return idType;
			}
		}
		return pollAyt(raklinkRoom, raklinkChannel, box, canBus);
	}

	public RakChannelData readMbCircuitInfo(int raklinkRoom, int raklinkChannel, int box, int circuit, boolean cache,
			ControlDeviceWired canBus) throws IOException {
		byte[] eepromData;
		// The cached path reads the stored 8-byte circuit record from external EEPROM, while the
		// other path asks the box for live status. Both results are decoded as RakChannelData.
		if (cache) {
			eepromData = readEepromUnlimitedLength(raklinkRoom, raklinkChannel, box, 170,
					M24_CH_DATA + (M24_CH_DATA_LEN * circuit), M24_CH_DATA_LEN, EEPROMSource.External, canBus);
		} else {
			eepromData = readChannelStatus(raklinkRoom, raklinkChannel, box, circuit, canBus);
		}
		if (eepromData == null) {
			return null;
		}
		RakChannelData data = new RakChannelData();
		data.setData(eepromData);
		return data;
	}

	@Override
	public byte[] readChannel(int raklinkRoom, int raklinkChannel, int box, int circuit, int flags, long address, int length,
			ReadChannelSource readSource, ControlDeviceWired canBus) throws IOException {
		if (address < 0 || address > 0x2000) {
			throw new IllegalArgumentException("The address must be between 0-8192");
		}
		int instruction = 53;

		// Layout: flags, source id, then the address bytes from least significant upward.
		byte[] data4Bytes = new byte[] { (byte) (flags & 0xff), (byte) (readSource.getSourceId() & 0xff),
				(byte) (address & 0xff), (byte) ((address >> 8) & 0xff), (byte) ((address >> 16) & 0xff) };

		RActionReplyData recieveStatusRaw = this.sendRaklinkRawAndRecieve(raklinkRoom, raklinkChannel, box, circuit,
				instruction, data4Bytes, canBus);
		if (recieveStatusRaw == null)
			return null;
		return recieveStatusRaw.getReplyData();
	}

	/**
	 * @return The list of statuses for each device
	 */
	public ReturnCode[] upgradeRakDevice(final Device rakLink, final int box, final File fileLocation,
			boolean skipBoxVerification,
			final ControlDeviceWired canBus, final AtomicBoolean cancelled)
			throws FileNotFoundException, TransferFailException {

		// Box 171 means probe every box and upgrade them all at once; getBoxVal lets 171 pass
		// unchanged. Any other value upgrades that single box.
		final boolean upgradeMultipleAtOnce = (box == 171);
		final RProgressHandle progress;
		if (canBus instanceof ControlDeviceImpl) {
			progress = ((ControlDeviceImpl) canBus).getProgressMonitor();
		} else {
			progress = null;
		}
		final boolean wired = rakLink.isCapable(Ability.WIRED);
		final int room = rakLink.getRoom();
		final int channel = rakLink.getChannel();

		final AtomicInteger currentBox = new AtomicInteger();
		List<Integer> validBoxes = new ArrayList<>();
		if (skipBoxVerification && upgradeMultipleAtOnce)
			throw new IllegalArgumentException("skipBoxVerification requires single box number");

		// A box counts as valid if it answers the AYT poll and is not one of the listed RAK4
		// product types, or if it answers with no product type. A box that fails with IOException
		// is logged and left out.
		if (upgradeMultipleAtOnce) {
			// find valid boxes
			for (int bi = 0; bi < 16; bi++) {
				try {
					RakId aknowledge = pollAyt(room, channel, bi, canBus);
					if (aknowledge != null && aknowledge.getProductType() == null) {
						// not a RAK4 type
						validBoxes.add(bi);
					} else if (aknowledge != null) {
						switch (aknowledge.getProductType()) {
						case RAK4T:
						case RAK4F:
						case RAK4R:
						case RAK4L:
						case RAK4PLM:
							break;
						default:
							validBoxes.add(bi);
						}
					}
				} catch (IOException ex) {
					LOG.error("Failed to check box {}", bi);
				}
			}
		} else {
			currentBox.set(box);
			validBoxes.add(box);
		}

		if (validBoxes.isEmpty()) {
			throw new TransferFailException(null, "No valid boxes found. Try single box.");
		}

		// verifiedDevice holds boxes that passed the type check, completeDevice holds boxes that
		// passed the upgrade check, and returnCodes is indexed by box number 0-15. The hooks below
		// fill these, and the final status table is built from them.
		final List<Integer> verifiedDevice = new ArrayList<>();
		final List<Integer> completeDevice = new ArrayList<>();
		final ReturnCode[] returnCodes = new ReturnCode[16];

		final EasyUpgrade upgrader = new EasyUpgrade() {

			@Override
			public void verifyDeviceType(AtomicBoolean cancelled) throws IOException {
				// In multi-box mode the check runs once over all valid boxes. currentBox is
				// pointed at each box in turn because readEEProm reads from currentBox. It is then
				// restored to the 171 value.
				if (skipBoxVerification) {
					return;
				}
				if (progress != null) {
					progress.progress("Verify device type");
				}
				if (!upgradeMultipleAtOnce) {
					super.verifyDeviceType(cancelled);
					return;
				}
				if (!verifiedDevice.isEmpty()) {
					// we have asked whats up with this device already
					return;
				}
				for (Integer validBox : validBoxes) {
					if (progress != null) {
						progress.progress("Verify device type box " + validBox);
					}
					try {
						currentBox.set(validBox);
						super.verifyDeviceType(cancelled);
						LOG.info("Box is device type {}", validBox);
						verifiedDevice.add(validBox);
					} catch (IOException ex) {
						LOG.info("Box failed device type verify {}", validBox, ex);
					}
				}
				currentBox.set(box);
			}

			@Override
			public boolean verifyUpgrade(AtomicBoolean cancelled) throws IOException, TransferFailException {
				// Boxes that already hold a non-FLASHOK code are skipped. For each remaining box,
				// the first status reported by the base class replaces the code just set. At least
				// one verified box must end with a null or FLASHOK code, otherwise IOException is
				// thrown.
				if (!upgradeMultipleAtOnce) {
					return super.verifyUpgrade(cancelled);
				}
				if (progress != null) {
					progress.progress("Verify upgrade");
				}

				completeDevice.clear();
				for (Integer validBox : verifiedDevice) {
					if ((returnCodes[validBox] != null) && (returnCodes[validBox] != ReturnCode.FLASHOK)) {
						// already has failed so lets move on
						continue;
					}
					try {
						currentBox.set(validBox);
						if (super.verifyUpgrade(cancelled)) {
							LOG.info("Box is verified {}", validBox);
							completeDevice.add(validBox);
						} else {
							LOG.info("Box failed verify {}", validBox);
							returnCodes[validBox] = ReturnCode.FAILED_DEVICE_VERIFY_SOFT;
						}
					} catch (IOException ex) {
						LOG.info("Box error {}", validBox, ex);
						returnCodes[validBox] = ReturnCode.FAILED_DEVICE_VERIFY_SOFT;
					}

					currentBox.set(box);
					ReturnCode[] status = super.getStatuses();
					if (status != null && status.length > 0) {
						returnCodes[validBox] = status[0];
					}
				}
				// If all failed to verify then its Verify Fail
				int countFlashOk = 0;
				for (Integer validBox : verifiedDevice) {
					if ((returnCodes[validBox] != null) && (returnCodes[validBox] != ReturnCode.FLASHOK)) {
						continue;
					} else {
						countFlashOk++;
					}
				}
				if (countFlashOk == 0) {
					throw new IOException("No Valid Boxes");
				}
				return true;
			}

			@Override
			public void putEeprom(int address, byte[] data, int length, boolean increaseProgress, AtomicBoolean cancelled)
					throws TransferFailException {
				// In multi-box mode, writes to 0x10 and 0x14 are repeated for each verified box
				// that has not failed. All other writes go once to the box argument, which is 171
				// in that mode.
				if (upgradeMultipleAtOnce && (address == 0x10 || address == 0x14)) {
					// send each
					for (Integer validBox : verifiedDevice) {
						if ((returnCodes[validBox] != null) && (returnCodes[validBox] != ReturnCode.FLASHOK)) {
							continue;
						}
						LOG.info("Put eeprom {} add {}", validBox, address);
						doWrite(validBox, address, data, length, increaseProgress, cancelled);
					}
				} else {
					doWrite(box, address, data, length, increaseProgress, cancelled);
				}
			}

			// Writes to the motherboard external EEPROM with retry-on-failure enabled and the
			// write delay chosen for the upgrader's type and subType. Progress is counted only
			// when increaseProgress is set. An IOException is rethrown as TransferFailException.
			private void doWrite(int abox, int address, byte[] data, int length, boolean increaseProgress, AtomicBoolean cancelled)
					throws TransferFailException {
				try {
					writeEepromUnlimitedLength(room, channel, abox, 170, address, data, length, EEPROMSource.External,
							canBus, increaseProgress ? progress : null, true, getFirmwareWriteDelayMillis(type, subType), cancelled);
				} catch (IOException ex) {
					throw new TransferFailException(null, "Write IO Error", ex);
				}
			}

			@Override
			public boolean clearExistingStatus(AtomicBoolean cancelled) throws IOException {
				// In multi-box mode, circuit types get eight zero bytes written at address 8
				// through writeAndVerify. Other types get one zero byte at 0x11, written and read
				// back per box. A failure marks the box FAILED_TO_CLEAR_STATUS and does not stop
				// the loop, and the method still returns true.
				if (!upgradeMultipleAtOnce) {
					return super.clearExistingStatus(cancelled);
				}
				if (progress != null) {
					progress.progress("Clear existing status");
				}
				for (Integer validBox : verifiedDevice) {
					if ((returnCodes[validBox] != null) && (returnCodes[validBox] != ReturnCode.FLASHOK)) {
						// already has failed so lets move on
						continue;
					}
					LOG.info("Clear existing status {}", validBox);
					boolean success = false;
					if (isCircuit(type, subType)) {
						byte[] multiFlag = new byte[8];
						try {
							if (writeAndVerify(8, multiFlag, cancelled)) {
								success = true;
							}
						} catch (TransferFailException ex) {
							LOG.info("Circuit failed to write blank data {}", ex);
						}
					} else {
						try {
							// Must be a box if we have got this far
							byte[] singleFlag = new byte[1];
							if (writeAndVerifyBox(validBox, 0x11, singleFlag, cancelled)) {
								success = true;
							}
						} catch (TransferFailException ex) {
							success = false;
							LOG.info("Box failed to write blank data {}", ex);
						}
					}
					if (!success) {
						returnCodes[validBox] = ReturnCode.FAILED_TO_CLEAR_STATUS;
					}
				}
				return true;
			}

			/**
			 * Does a write then read back to verify the values
			 * 
			 * @throws TransferFailException
			 */
			public boolean writeAndVerifyBox(int box, int address, byte[] data, AtomicBoolean cancelled)
					throws TransferFailException {
				// The 50 ms pause comes before the read-back, and equality of the whole array
				// decides the result. A null read throws rather than returning false.
				doWrite(box, address, data, data.length, false, cancelled);
				sleepSilent(50);
				byte[] readVal = internalReadMbExternal(rakLink, box, address, data.length, canBus);
				if (readVal == null) {
					throw new TransferFailException(null, "Failed to read for writeAndVerifyBox");
				}
				return Arrays.equals(data, readVal);
			}

			@Override
			public void progressMessage(String value) {
				if (progress == null) {
					LOG.info("Uploading data {}", value);
				} else {
					progress.progress(value);
				}
			}

			@Override
			public byte[] readEEProm(int address, int length, AtomicBoolean cancelled) throws TransferFailException {
				progressMessage("Reading config data");
				byte[] val = null;
				// Tries up to four reads from the current box, 50 ms apart, and returns null if
				// all of them fail.
				for (int i = 0; i < 4; i++) {
					val = internalReadMbExternal(rakLink, currentBox.get(), address, length, canBus);
					if (val != null) {
						break;
					}
					sleepSilent(50);
				}
				return val;
			}

			@Override
			public void complete(boolean success) {
			}

			@Override
			public void restartDevice() throws IOException {
				if (progress != null) {
					progress.progress("Restarting device");
				}
				// Restarts every valid box, including those that failed verification.
				for (Integer validBox : validBoxes) {
					LOG.info("Restart Device {}", validBox);
					restartBox(room, channel, validBox, canBus);
				}
			}

			@Override
			public void delay(long time) {
				sleepSilent(time);
			}
		};

		// An upgrade runs only if the file starts with "##". mark(2) and reset let the upgrader
		// read from the first character. Otherwise nothing is written and the statuses are
		// returned or built unchanged.
		final BufferedReader br = new BufferedReader(new FileReader(fileLocation));
		try {
			// our MB file check
			br.mark(2);
			if (br.read() == '#' && br.read() == '#') {
				br.reset();
				upgrader.easyUpgrade(br, false, wired, cancelled, progress);
			}
			if (!upgradeMultipleAtOnce) {
				return upgrader.getStatuses();
			}
		} catch (IOException ex) {
			// In multi-box mode an IO failure is not rethrown. Control falls through so that each
			// box's partial state is still reported.
			if (!upgradeMultipleAtOnce) {
				throw new TransferFailException(null, "Upgrade IO Error", ex);
			}
		} finally {
			try {
				br.close();
			} catch (IOException ignored) {
			}
		}

		// Collect the state of every box, as the upgrade may have stopped half way
		ReturnCode[] codes = new ReturnCode[16];
		// Boxes outside validBoxes get WRONG_DEVICE_SOFT, and valid but unverified boxes get
		// FAILED_DEVICE_VERIFY_SOFT. A verified box that did not complete keeps its recorded code,
		// or gets UNKNOWN_ERROR_SOFT if none was recorded.
		for (int i = 0; i < 16; i++) {
			if (validBoxes.contains(i)) {
				if (verifiedDevice.contains(i)) {
					if (completeDevice.contains(i)) {
						codes[i] = returnCodes[i];
					} else {
						if (returnCodes[i] != null) {
							codes[i] = returnCodes[i];
						} else {
							codes[i] = ReturnCode.UNKNOWN_ERROR_SOFT;
						}
					}
				} else {
					codes[i] = ReturnCode.FAILED_DEVICE_VERIFY_SOFT;
				}
			} else {
				codes[i] = ReturnCode.WRONG_DEVICE_SOFT;
			}
		}

		return codes;
	}

	/**
	 * Delay between firmware flash writes for the given device type.
	 */
	static long getFirmwareWriteDelayMillis(final int type, final int subType) {
		// Returns 10 ms only when both the type and the subtype match WIRED_DIN_DLI, and 0
		// otherwise.
		if (type == CanType.WIRED_DIN_DLI.getType()
				&& subType == CanType.WIRED_DIN_DLI.getSubType().intValue()) {
			return DIN_DLI_FIRMWARE_WRITE_DELAY_MS;
		} else {
			return 0L;
		}
	}

	/**
	 * Instance-level pacing mark in System.nanoTime units, shared by every internalReadMbExternal
	 * call on this helper.
	 */
	private long lastRead = 0;

	/**
	 * Records a moment 50,000 ns ahead. A call made before that moment first sleeps the remaining
	 * whole milliseconds. Reads always go to the motherboard external EEPROM, and IOException
	 * becomes TransferFailException.
	 */
	public byte[] internalReadMbExternal(final Device rakLink, final int box, final int address, final int length,
			final ControlDeviceWired cd) throws TransferFailException {
		try {
			// attempt not to read too fast
			if (lastRead > System.nanoTime()) {
				sleepSilent((lastRead - System.nanoTime()) / 1_000_000);
			}
			lastRead = System.nanoTime() + 50000;
			return readEepromUnlimitedLength(rakLink.getRoom(), rakLink.getChannel(), box, 170, address, length,
					EEPROMSource.External, cd);
		} catch (IOException ex) {
			throw new TransferFailException(null, "failed readEepromUnlimitedLength", ex);
		}
	}

	public void restartBox(int raklinkRoom, int raklinkChannel, int box, ControlDeviceWired canBus)
			throws IOException {
		// Sends RESET to the motherboard circuit with the fixed data bytes shown.
		this.sendRaklinkRaw(raklinkRoom, raklinkChannel, box, 170,
				Rako485Instruction.RESET, new byte[] { 0, (byte) 0xaa, (byte) 0x55, 0 }, canBus);
	}

	/**
	 * Box 171 passes through unchanged, and boxes above 15 are rejected. For boxes 0-15, 0x80 is
	 * added when a reply is expected, so box 5 becomes 0x85 with a reply and 0x05 without.
	 */
	private byte getBoxVal(int box, boolean expectReply) {
		byte boxVal;
		if (box == 171) {
			boxVal = (byte) (box & 0xff);
		} else {
			if (box > 15) {
				throw new IllegalArgumentException("Box is > 15");
			}
			int highBit = (expectReply) ? 0x80 : 0;
			boxVal = (byte) ((highBit + (box & 0x0f)) & 0xff);
		}
		return boxVal;
	}

	/**
	 * Returns false if interrupted. The interrupt is consumed here, and the callers in this class
	 * ignore the result.
	 */
	public boolean sleepSilent(long time) {
		try {
			Thread.sleep(time);
			return true;
		} catch (InterruptedException ex) {
			return false;
		}
	}
}
