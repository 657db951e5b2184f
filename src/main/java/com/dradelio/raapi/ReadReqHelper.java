/*
 * Diagnostic reads of a wired device addressed by a RoomChannel, one method per status record.
 * Each takes the same reportProgress flag and throws TransferFailException when the read fails.
 * Each returns a CanReq structure, a RaStructure over the reply bytes, except the serial read.
 */
package com.dradelio.raapi;

import com.dradelio.raapi.structures.CanReqAuxCanStatus;
import com.dradelio.raapi.structures.CanReqAuxVoltage;
import com.dradelio.raapi.structures.CanReqCan2Voltage;
import com.dradelio.raapi.structures.CanReqCanStatus;
import com.dradelio.raapi.structures.CanReqCanVoltage;
import com.dradelio.raapi.structures.CanReqStatus;
import com.dradelio.raapi.structures.CanReqTemperature;
import com.dradelio.raapi.structures.CanReqUptime;
import com.dradelio.raapi.structures.CanReqVoltage;

import java.util.concurrent.atomic.AtomicBoolean;

/** Diagnostic reads of a wired device's status records over the CAN bus. */
public interface ReadReqHelper {

    /**
     * reportProgress is an AtomicBoolean rather than a plain boolean, so its value can change from
     * another thread while the read runs.
     */
    CanReqVoltage getVoltage(RoomChannel rC, AtomicBoolean reportProgress) throws TransferFailException;

    CanReqCanVoltage getCanVoltage(RoomChannel rC, AtomicBoolean reportProgress) throws TransferFailException;

    CanReqTemperature getTemperature(RoomChannel rC, AtomicBoolean reportProgress) throws TransferFailException;

    /**
     * The reply carries the device's voltage scale; one built with the no-argument constructor
     * uses 1.0 and leaves the reading unscaled.
     */
    CanReqAuxVoltage getAuxVoltage(RoomChannel rC, AtomicBoolean reportProgress) throws TransferFailException;

    CanReqCan2Voltage getCan2Voltage(RoomChannel rC, AtomicBoolean reportProgress) throws TransferFailException;

    CanReqCanStatus getCanStatus(RoomChannel rC, AtomicBoolean reportProgress) throws TransferFailException;

    CanReqAuxCanStatus getAuxCanStatus(RoomChannel rC, AtomicBoolean reportProgress) throws TransferFailException;

    /**
     * The declared CanReqStatus also covers its subclasses CanReqStatusContacts and
     * CanReqStatusDimmer, so a caller can test the result's class to tell which kind of device
     * answered.
     */
    CanReqStatus getStatus(RoomChannel rC, AtomicBoolean reportProgress) throws TransferFailException;

    CanReqUptime getUptime(RoomChannel rC, AtomicBoolean reportProgress) throws TransferFailException;

    /**
     * The only read here that returns plain text instead of a RaStructure.
     */
    String getCanSerial(RoomChannel rC, AtomicBoolean reportProgress) throws TransferFailException;
}
