/*
 * Reads, writes and describes the NFC interface on the hub over HTTP, using the shared standard
 * client. readNfc passes address and length as query parameters and returns the data bytes or
 * null. writeNfc posts a request asynchronously and waits a bounded time for it. Both wrap
 * failures in HubHttpException, while getNfcInfo has no try block and lets client exceptions
 * propagate as they are.
 */
package com.dradelio.racom.http;

import com.dradelio.raapi.models.NfcInfo;
import com.dradelio.raapi.models.NfcReadResponse;
import com.dradelio.raapi.models.NfcWriteRequest;
import com.dradelio.raapi.models.SuccessResponse;
import com.dradelio.rasoft.exceptions.HubHttpException;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

public class HubWebServiceNfc {

    private final HubWebService hubWebService;

    public HubWebServiceNfc(HubWebService hubWebService){
        this.hubWebService = hubWebService;
    }

    public NfcInfo getNfcInfo() throws HubHttpException{

        final String url = hubWebService.getUrl("/nfc/info");

        return hubWebService.getClient().target(url)
                .request(MediaType.APPLICATION_JSON)
                .get(NfcInfo.class);
    }

    public byte[] readNfc(int address, int length, int timeout) throws HubHttpException{

        NfcReadResponse response;
        try {
            response = hubWebService.getClient().target(hubWebService.getUrl("/nfc/read"))
                    .queryParam("address", String.valueOf(address))
                    .queryParam("length", length)
                    .request(MediaType.APPLICATION_JSON).buildGet().invoke(NfcReadResponse.class);

        } catch (Exception ex) {
            throw new HubHttpException(ex);
        }

        // A missing reply body and missing data both yield null, so callers must handle null as
        // well as an exception.
        if(response != null && response.getData() != null){
            return response.getData();
        }
        return null;
    }

    public boolean writeNfc(int address, byte[] data) throws HubHttpException {

        // The same 5000 ms value goes to the hub in the request and bounds the local wait.
        int timeout = 5000;

        NfcWriteRequest request = new NfcWriteRequest();
        request.setAddress(address);
        request.setData(data);
        request.setLength(data.length);
        request.setTimeout(timeout);

        try {
            Future<SuccessResponse> futureResponse = hubWebService.getClient()
                    .target(hubWebService.getUrl("/nfc/write"))
                    .request(MediaType.APPLICATION_JSON)
                    .buildPost(Entity.json(request)).submit(SuccessResponse.class);

            // Waits 5500 ms, the hub's timeout plus 500 ms; a TimeoutException or a failed future
            // is wrapped like any other error.
            SuccessResponse response = futureResponse.get(timeout + 500, TimeUnit.MILLISECONDS);

            return response != null && response.isSuccess();

         } catch (Exception ex) {
            throw new HubHttpException(ex);
        }
    }
}
