/*
 * Builds Intel HEX text in memory and checks ProcessIHex: record and whole-file checksums,
 * extended linear addresses, and splitting one image into bootloader, firmware and EEPROM
 * sections. record() formats one record with its checksum. hex() joins lines into a reader.
 * byteSum() adds every byte after each colon, for the "#CS=" line.
 */
package com.dradelio.racom;

import com.dradelio.racom.ProcessIHex.IHexLine;
import com.dradelio.racom.ProcessIHex.IHexSection;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProcessIHexTest {

    /** One Intel HEX record with its checksum. */
    static String record(int address, int type, int... data) {
        // Layout is count, address high, address low, type, data. For example, record(0x0400, 0,
        // 1, 2, 3) gives bytes 03 04 00 00 01 02 03.
        int[] all = new int[4 + data.length];
        all[0] = data.length;
        all[1] = address >> 8;
        all[2] = address & 0xFF;
        all[3] = type;
        System.arraycopy(data, 0, all, 4, data.length);
        StringBuilder sb = new StringBuilder(":");
        int sum = 0;
        for (int b : all) {
            sb.append(String.format("%02X", b & 0xFF));
            sum += b;
        }
        // Makes all bytes, this one included, sum to 0 modulo 256: in the example the sum is 0x0D,
        // so the checksum is 0xF3.
        return sb.append(String.format("%02X", -sum & 0xFF)).toString();
    }

    static BufferedReader hex(String... lines) {
        return new BufferedReader(new StringReader(String.join("\n", lines)));
    }

    static int byteSum(String... lines) {
        int sum = 0;
        for (String l : lines) {
            // Starts after the colon and reads two hex digits at a time, so each record's checksum
            // byte is counted too.
            for (int i = 1; i < l.length(); i += 2) {
                sum += Integer.parseInt(l.substring(i, i + 2), 16);
            }
        }
        return sum;
    }

    @Test
    void recordsChecksumsAndLinearAddress() throws IOException {
        String[] body = {record(0x0400, 0, 1, 2, 3), record(0, 4, 0x00, 0x01), record(0x1234, 0, 0xAA), record(0, 1)};
        // The total is not masked to a byte. toHexString writes it in lowercase without padding.
        String cs = "#CS=" + Integer.toHexString(byteSum(body));
        // body[1] is a type-4 record setting the upper address to 0x0001, and body[3] is
        // end-of-file, so only the two data records come back.
        List<IHexLine> lines = ProcessIHex.generateAll(hex(cs, body[0], body[1], body[2], body[3]));
        assertEquals(2, lines.size());
        assertArrayEquals(new byte[]{1, 2, 3}, lines.get(0).getData());
        // 0x0001 << 16 | 0x1234 = 0x11234.
        assertEquals(0x11234, lines.get(1).getFullAddress());

        assertThrows(IOException.class, () -> ProcessIHex.generateAll(hex("#CS=1", body[0])), "whole-file checksum");
        // Replacing the last two digits (F3) with 00 breaks only that record's checksum.
        String broken = body[0].substring(0, body[0].length() - 2) + "00";
        assertThrows(IOException.class, () -> ProcessIHex.generateAll(hex(broken)), "line checksum");
        // Without an application address, 0x0200 is not accepted as the start of the firmware
        // section.
        assertThrows(IOException.class, () -> ProcessIHex.generate(hex(record(0x0200, 0, 1)), IHexSection.FIRMWARE),
                "start address not a known section start");
    }

    @Test
    void splitsBootloaderFirmwareAndEeprom() throws IOException {
        // 0xC0 bits at an odd offset mark a PIC18F image: its addresses are used as they are.
        String[] image = {record(0x0000, 0, 0x12, 0xEF), record(0x0010, 0, 0x34, 0xEF),
            record(0x0800, 0, 0x56, 0xEF), record(0x0810, 0, 0xFF, 0xFF), record(0x0820, 0, 0xFF, 0xFF),
            record(0x0830, 0, 0xFF, 0xFF), record(0x0840, 0, 0xFF, 0xFF), record(0x0850, 0, 0xFF, 0xFF),
            record(0, 4, 0x00, 0x20), record(0x0000, 0, 0x77), record(0, 1)};

        // With the application at 0x800, the bootloader keeps only the records below it, at 0x0000
        // and 0x0010.
        List<IHexLine> boot = ProcessIHex.generate(hex(image), IHexSection.BOOTLOADER, 0x800);
        assertEquals(List.of(0x0000, 0x0010), boot.stream().map(IHexLine::getFullAddress).toList());

        List<IHexLine> firmware = ProcessIHex.generate(hex(image), IHexSection.FIRMWARE, 0x800);
        // a run of erased records is cut after four
        assertEquals(List.of(0x0800, 0x0810, 0x0820, 0x0830, 0x0840),
                firmware.stream().map(IHexLine::getFullAddress).toList());

        // The type-4 record sets the upper address to 0x0020, so the record at 0 lands at
        // 0x200000.
        List<IHexLine> eeprom = ProcessIHex.generate(hex(image), IHexSection.EEPROM, 0x800);
        assertEquals(1, eeprom.size());
        assertEquals(0x200000, eeprom.get(0).getFullAddress());
        // The first eight records end at 0x0850, before the extended address record.
        String[] noEeprom = Arrays.copyOfRange(image, 0, 8);
        assertEquals(List.of(), ProcessIHex.generate(hex(noEeprom), IHexSection.EEPROM, 0x800), "no EEPROM records");

        // The image has records at 0x800 and 0x810 but none at 0x900.
        assertThrows(RuntimeException.class, () -> ProcessIHex.generate(hex(image), IHexSection.FIRMWARE, 0x900),
                "no record at the application address");
    }
}
