/*
 * Reads hub information over HTTP: the root document as RootInfo and an identification call at
 * /ident. Both build their URLs through the shared HubWebService and ask for JSON.
 */
package com.dradelio.racom.http;

import com.dradelio.raapi.models.RootInfo;
import com.dradelio.raapi.models.SuccessResponse;
import com.dradelio.rasoft.exceptions.HubHttpException;

import javax.ws.rs.core.MediaType;

public class HubWebServiceRoot {
    private final HubWebService hubWebService;
    
    public HubWebServiceRoot(HubWebService hubWebService) {
        this.hubWebService = hubWebService;
    }
    
    public RootInfo getHubRootInfo() throws HubHttpException {
        String url = hubWebService.getUrl("/");
        // Client exceptions propagate as thrown here, unlike in ident, which wraps them in
        // HubHttpException.
        return hubWebService.getClient().target(url)
                .request(MediaType.APPLICATION_JSON)
                .get(RootInfo.class);
    }
    
    public boolean ident() throws HubHttpException {
        String url = hubWebService.getUrl("/ident");
        try {
            SuccessResponse response = hubWebService.getClient().target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .get(SuccessResponse.class);
            // A null response counts as success; otherwise the hub's success flag decides the
            // result.
            return response == null || response.isSuccess();
        } catch (Exception ex) {
            throw new HubHttpException(ex);
        }
    }
}
