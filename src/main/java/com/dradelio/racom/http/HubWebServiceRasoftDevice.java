/*
 * Lists, describes and renames the devices the hub keeps under /rasoftdevices, using the standard
 * client. getRasoftDevices returns the JSON list directly and, having no try block, lets client
 * exceptions propagate unwrapped. getTypes and updateName wrap failures in HubHttpException.
 */
package com.dradelio.racom.http;

import com.dradelio.racom.http.dto.RasoftDeviceGetDto;
import com.dradelio.racom.http.dto.RasoftDeviceUpdateDto;
import com.dradelio.rasoft.exceptions.HubHttpException;

import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class HubWebServiceRasoftDevice {

    private final HubWebService hubWebService;

    public HubWebServiceRasoftDevice(HubWebService hubWebService){
        this.hubWebService = hubWebService;
    }

    public List<RasoftDeviceGetDto> getRasoftDevices() throws HubHttpException{

        final String url = hubWebService.getUrl("/rasoftdevices/list");

        return hubWebService.getClient().target(url).request(MediaType.APPLICATION_JSON).get(new GenericType<List<RasoftDeviceGetDto>>() {});
    }

    public Map<String, String> getTypes() throws HubHttpException {

        Map<String, String> response;
        try {
            // The GenericType preserves Map<String, String> so Jackson can read a JSON object of
            // string keys and values.
            response = hubWebService.getClient().target(hubWebService.getUrl("/rasoftdevices/types"))
                    .request(MediaType.APPLICATION_JSON).buildGet()
                    .invoke(new GenericType<Map<String, String>>() {});
        } catch (Exception ex) {
            throw new HubHttpException(ex);
        }

        return response;
    }

    public void updateName(RasoftDeviceUpdateDto updateDto) throws HubHttpException{

        try {
            Response response = hubWebService.getClient()
                    .target(hubWebService.getUrl("/rasoftdevices/update"))
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.json(updateDto));

            // The status is fetched but not acted on, so a non-success status completes normally;
            // only exceptions from the call are wrapped.
            response.getStatusInfo();
            // Closing the Response releases its connection back to the client.
            response.close();

        } catch (Exception ex) {
            throw new HubHttpException(ex);
        }
    }
}
