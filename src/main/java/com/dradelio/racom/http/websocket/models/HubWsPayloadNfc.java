/*
 * Reuses NfcInfo unchanged as the payload for nfc websocket messages.
 */
package com.dradelio.racom.http.websocket.models;

import com.dradelio.raapi.models.NfcInfo;

public class HubWsPayloadNfc extends NfcInfo implements HubWsPayload {
}
