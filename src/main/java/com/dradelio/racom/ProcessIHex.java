/*
 * Parses Intel HEX text into data records and can cut them into bootloader, firmware and EEPROM
 * parts. generateAll reads and checks each record, and tracks the upper address from extended
 * linear address records. The generate overloads call it, then either check the first address or
 * split the list by record position. The split uses isPic18f, the application address and the
 * 0x200000 boundary, and filter drops long blank runs. Lines starting with "$" are XORed with the
 * shared static RALCG stream, which generateAll reseeds before reading.
 */
package com.dradelio.racom;

import com.dradelio.util.Raw;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProcessIHex {

	public enum IHexSection {
		BOOTLOADER,FIRMWARE,EEPROM;
	};
	
	/**
	 * Offsets into a decoded record: count, two address bytes, type, then the data bytes.
	 */
	private static final int BYTE_COUNT = 0;
	private static final int ADDRESS_HIGH = 1;
	private static final int ADDRESS_LOW = 2;
	private static final int RECORD_TYPE = 3;
	private static final int DATA0 = 4;

	/**
	 * Record type codes handled below; any other type is reported on standard error and skipped.
	 */
	private static final int TYPE_DATA = 0;
	private static final int TYPE_EOF = 1;
	private static final int TYPE_SEG_ADD = 2;
	private static final int TYPE_LIN_ADD = 4;

	public static List<IHexLine> generate(BufferedReader br, IHexSection section) throws IOException {
		// An input with no data records makes lines.get(0) throw IndexOutOfBoundsException.
		final List<IHexLine> lines = generateAll(br);
		// Only files starting at one of the known section start addresses are accepted
		final int address = lines.get(0).getFullAddress();
		if( address != 0x400 && address != 0x800 && address != 0x1000 ) {
			throw new IOException("Only ehex files are supported!");
		}
		return lines;
	}
	
	public static List<IHexLine> generate(BufferedReader br, IHexSection section, final int applicationAddress	) throws IOException
	{
		final List<IHexLine> lines = generateAll(br);
		
		final int firstFullAddress = lines.get(0).getFullAddress();
		// Only a list starting at 0 or off a 0x200 boundary is split; e.g. a first address of
		// 0x400 returns every record, while 0x0210 is split.
		if( firstFullAddress == 0x0000 || firstFullAddress % 0x200 != 0 ){
			int bootloaderLineEnd = -1;
			int firmwareLineStart = -1;
			int firmwareLineEnd = -1;
			int eepromLineStart = -1;
			
			final boolean pic18f = isPic18f(lines);
			// line is the 1-based position of the current record, matching the inclusive bounds
			// that filter expects.
			int line = 0; 
			for(IHexLine hl : lines) {
				line++;
				int fullAddress = hl.getFullAddress();
				if( ! pic18f ){
					// For data that isPic18f rejects, the byte address is halved before comparing.
					// So applicationAddress 0x800 matches a record at byte address 0x1000, and
					// records from byte address 0x400000 count as EEPROM.
					fullAddress /= 2;
				}
				// The first record at or above 0x200000 ends the firmware and starts the EEPROM.
				// Later matches of applicationAddress still move firmwareLineStart, so the last
				// match wins.
				if( firmwareLineEnd == -1 && fullAddress >= 0x200000 ){
					firmwareLineEnd = line - 1;
					eepromLineStart = line;
					continue;
				} else if( applicationAddress == fullAddress ) {
					bootloaderLineEnd = line - 1;
					firmwareLineStart = line;
				}
			}
			// With no record in the EEPROM range, the firmware runs to the last record.
			if( firmwareLineEnd == -1 && line > 0 ) {
				firmwareLineEnd = line;
			}
			System.out.println("firmwareLineStart"+firmwareLineStart);
			System.out.println("firmwareLineEnd"+firmwareLineEnd);
			if( IHexSection.FIRMWARE == section && (firmwareLineStart == -1 || firmwareLineEnd == -1) ){
				throw new RuntimeException("Failed to find start/end of main code. (Does the linker need a smaller ROM range?)");
			}
			List<IHexLine> filter;
			// A BOOTLOADER request whose bootloaderLineEnd is 1 or less falls through to the final
			// branch and throws.
			if( bootloaderLineEnd > 1 && IHexSection.BOOTLOADER.equals(section) ){
				filter = filter(lines, 0, bootloaderLineEnd);
			} else if( IHexSection.FIRMWARE.equals(section) ) {
				filter = filter(lines, firmwareLineStart, firmwareLineEnd);
			} else if( IHexSection.EEPROM.equals(section) ) {
				// Without a record in the EEPROM range the part is empty.
				filter = eepromLineStart == -1 ? new ArrayList<>() : filter(lines, eepromLineStart, lines.size()+1);
			} else {
				throw new RuntimeException("Missing IHexSection");
			}
			br.close();
			return filter;
		}
		return lines;
	}

	/**
	 * Keeps records whose 1-based position lies in startLine..endLine inclusive. In each run of
	 * consecutive records whose data is all 0xFF, only the first four are kept; e.g. six blank
	 * records in a row keep four and drop two. A non-blank record resets the count, and empty data
	 * counts as blank.
	 */
	private static List<IHexLine> filter(List<IHexLine> generated, final int startLine, final int endLine) {
		int line = 0;
		final List<IHexLine> filtered = new ArrayList<>();
		int lastBlank = 0;
		for( IHexLine hl : generated ){
			if( ++line >= startLine && line <= endLine ){
				boolean allFF = true;
				for( byte b : hl.getData() ) {
					if( b != (byte) 0xFF ) {
						allFF = false;
						break;
					}
				}
				if( allFF ) {
					lastBlank++;
				} else {
					lastBlank = 0;
				}
				if( lastBlank < 5 ) {
					filtered.add(hl);
				}
			}
		}
		return filtered;
	}
	
	public static List<IHexLine> generateAll(BufferedReader br)
			throws IOException {
		Integer fetchChecksum = null;
		int calcChecksum = 0;
		String sCurrentLine;
		int uAdr = 0;
		// A negative argument reseeds the static stream, so each call decodes "$" lines from the
		// same start; the stream then advances one step per byte across all such lines in order.
		RALCG.Rnd(-943);
		final List<IHexLine> lines = new ArrayList<>();
		while ((sCurrentLine = br.readLine()) != null) {
			
			if( sCurrentLine.startsWith("#CS=") ){
				// Expected total, in hex, of every record byte read, including non-data records;
				// it is compared at the end only if such a line appeared.
				fetchChecksum = Integer.parseInt(sCurrentLine.substring(4), 16);
				continue;
			}
			final boolean ency = sCurrentLine.startsWith("$");
			// The first character (the record mark or "$") is dropped. An odd-length string gets a
			// trailing "0" so it splits into whole bytes.
			String value = sCurrentLine.substring(1);
			if( value.length() % 2 != 0 ) {
				value += "0";
			}
			
			byte[] dataLine = Raw.hexStringToByteArray(value);
			
			
			byte lineChecksum = 0;
			for( int i = 0; i < dataLine.length; i++ ) {
				if( ency ){
					dataLine[i] ^= (int) (255.0f * RALCG.Rnd());
				}
				calcChecksum += dataLine[i] & 0xFF;
				// Byte addition wraps, so a valid record, checksum byte included, sums to zero;
				// e.g. 00 00 00 01 FF totals 0x100, which wraps to 0.
				lineChecksum += dataLine[i];
			}
			
			if( lineChecksum != 0 ) {
				throw new IOException("Invalid line checksum");
			}
			final int address = ((dataLine[ADDRESS_HIGH] & 0xFF) << 8) + (dataLine[ADDRESS_LOW] & 0xFF);
			final int byteCount = dataLine[BYTE_COUNT];
			
			if( address % 0x1000 == 0 ) {
			}
			
			if( dataLine[RECORD_TYPE] == TYPE_LIN_ADD ) {
				// A five-byte record carries one upper address byte; otherwise two bytes form the
				// upper 16 bits. uAdr stays in force for every following data record.
				if( dataLine.length == 5 ) {
					uAdr = dataLine[DATA0] & 0xFF;
				} else {
					uAdr = ((dataLine[DATA0] & 0xFF) << 8) + (dataLine[DATA0+1] & 0xFF);
					
				}
				continue;
			} else 	if( (dataLine[RECORD_TYPE] == TYPE_SEG_ADD) || (dataLine[RECORD_TYPE] == TYPE_EOF) ){
				continue;
			} else if( dataLine[RECORD_TYPE] == TYPE_DATA ) {
				byte[] uploadBuffer = new byte[byteCount];
				System.arraycopy(dataLine, DATA0, uploadBuffer, 0, byteCount);
				IHexLine iHL = new IHexLine(address, uAdr, uploadBuffer);
				lines.add(iHL);
				continue;
			}
			System.err.println("Unknown record type " + dataLine[RECORD_TYPE]);

		}
		
		if( fetchChecksum != null && calcChecksum != fetchChecksum ){
			throw new IOException("Invalid checksum");
		}
		return lines;
	}

	public static class IHexLine {
		private final int address;
		private final int uAddress;
		private final byte[] data;
		
		public IHexLine(int address, int uAddress, byte[] data) {
			super();
			this.address = address;
			this.uAddress = uAddress;
			this.data = data;
		}
		
		public int getLowerAddress() {
			return address;
		}
		
		public int getUpperAddress() {
			return uAddress;
		}
		
		/**
		 * The upper 16 bits go over the 16-bit offset; e.g. upper 0x0001 and offset 0x0400 give
		 * 0x10400.
		 */
		public int getFullAddress() {
			return address + (uAddress << 16);
		}
		
		public byte[] getData() {
			return data;
		}
	
		public int getLength() {
			return data.length;
		}
	}

	/**
	 * Checks records up to full address 0xFDE8 and returns true once any odd-index data byte has
	 * bit 7 or 6 set; e.g. bytes 12 40 qualify and 12 3F do not. The inner break only ends the
	 * current record, but the result stays true.
	 */
	public static boolean isPic18f(List<IHexLine> lines) {
		boolean pic18f = false;
		for( IHexLine hexLine : lines ){
			if( hexLine.getFullAddress() > 0xFDE8 ) {
				break;
			}
			boolean odd = false;
			for( byte b : hexLine.getData() ){
				if( odd ){
					if( (b & 0xC0) > 0 ){
						pic18f = true;
						break;
					}
				}
				odd = !odd;
			}
		}
		return pic18f;
	}
	
}
