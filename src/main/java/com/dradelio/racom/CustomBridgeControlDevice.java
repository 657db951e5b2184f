/*
 * Bridge control device that adds nothing to BridgeControlDeviceImpl.
 */
package com.dradelio.racom;

public class CustomBridgeControlDevice extends BridgeControlDeviceImpl {
}
