/*
 * Fetches the hub's /settings/rako JSON object as a string-keyed map and turns an HTTP 401 into
 * HubHttp401Exception, so callers can tell missing authorization apart from other failures.
 */
package com.dradelio.racom.http;

import com.dradelio.rasoft.exceptions.HubHttp401Exception;
import com.dradelio.rasoft.exceptions.HubHttpException;

import java.util.HashMap;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

public class HubWebServiceSettings {
    private final HubWebService hubWebService;

    public HubWebServiceSettings(HubWebService hubWebService) {
        this.hubWebService = hubWebService;
    }
    
    public HashMap getRakoSettings() throws HubHttpException {
        String url = hubWebService.getUrl("/settings/rako");
        try {
            return hubWebService.getClient().target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .get(new GenericType<HashMap<String, Object>>(){});
        } catch (NotAuthorizedException e) {
            throw new HubHttp401Exception();
        }
    }
}
