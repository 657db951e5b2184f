/*
 * Reuses HubProgressMessage unchanged as the payload for progress websocket messages.
 */
package com.dradelio.racom.http.websocket.models;

import com.dradelio.raapi.models.HubProgressMessage;

public class HubWsPayloadProgress extends HubProgressMessage implements HubWsPayload {
}
