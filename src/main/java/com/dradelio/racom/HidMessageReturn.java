package com.dradelio.racom;

/**
 * One HID input report: the report id (byte 0 of the read) and the payload after it.
 */
public class HidMessageReturn {
    private final byte reportID;
    private final byte[] reportData;
    private final int reportLength;

    public HidMessageReturn(byte reportID, byte[] reportData, int reportLength) {
        this.reportID = reportID;
        this.reportData = reportData;
        this.reportLength = reportLength;
    }

    public byte getReportID() {
        return reportID;
    }

    /** Payload; may be longer than getReportLength(). */
    public byte[] getReportData() {
        return reportData;
    }

    public int getReportLength() {
        return reportLength;
    }
}
