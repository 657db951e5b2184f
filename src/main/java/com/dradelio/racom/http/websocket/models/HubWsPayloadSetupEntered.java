/*
 * Reuses RActionSetupEntered unchanged as the payload for setupentered websocket messages.
 */
package com.dradelio.racom.http.websocket.models;

import com.dradelio.action.RActionSetupEntered;

public class HubWsPayloadSetupEntered extends RActionSetupEntered implements HubWsPayload {
}
