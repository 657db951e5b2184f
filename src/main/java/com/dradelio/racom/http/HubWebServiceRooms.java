/*
 * Sends a complete room list to the hub's /rooms/full_replace endpoint as JSON and counts any
 * reply other than 202 Accepted as failure. The shared description-stripping mapper serializes the
 * list, and HubWebService supplies the client and the absolute URL.
 */
package com.dradelio.racom.http;

import com.dradelio.raapi.Room;
import com.dradelio.racom.http.other.ObjectMapperHubCloned;
import com.dradelio.rasoft.exceptions.HubHttpException;

import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class HubWebServiceRooms {
    private final HubWebService hubWebService;
    
    public HubWebServiceRooms(HubWebService hubWebService) {
        this.hubWebService = hubWebService;
    }
    
    public void fullReplace(List<Room> roomList) throws HubHttpException {
        try {
            // The body is serialized up front as a JSON string, so an empty list is sent as [].
            String roomListValues = ObjectMapperHubCloned.DESC_IGNORED.writeValueAsString(roomList);
            Response response = hubWebService.getClient().target(hubWebService.getUrl("/rooms/full_replace"))
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.json(roomListValues));
            // The status is read before close so the connection is released even when the code
            // check then throws.
            Response.StatusType statusInfo = response.getStatusInfo();
            response.close();
            if (statusInfo.getStatusCode() != Response.Status.ACCEPTED.getStatusCode()) {
                throw new HubHttpException("response not accepted code:" + statusInfo.getStatusCode());
            }
        } catch (Exception ex) {
            throw new HubHttpException(ex);
        }
    }
}
