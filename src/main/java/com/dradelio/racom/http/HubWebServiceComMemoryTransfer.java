/*
 * Moves memory blocks between the hub and a device through two POST endpoints, upload and
 * download. Each sends its details object as JSON and returns the hub's HubTransferResult. The
 * declared length picks the client: a length above 256 uses the 80 s long-timeout client, so 257
 * gets it while 256 stays on the 25 s client. Failures, including a null length, come back as
 * HubHttpException.
 */
package com.dradelio.racom.http;

import com.dradelio.raapi.models.HubTransferDetailsDownload;
import com.dradelio.raapi.models.HubTransferDetailsUpload;
import com.dradelio.raapi.models.HubTransferResult;
import com.dradelio.rasoft.exceptions.HubHttpException;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

public class HubWebServiceComMemoryTransfer {

    private final HubWebService hubWebService;

    public HubWebServiceComMemoryTransfer(HubWebService hubWebService){
        this.hubWebService = hubWebService;
    }

    public HubTransferResult uploadDevice(HubTransferDetailsUpload uploadDetails) throws HubHttpException{

        final String url = hubWebService.getUrl("/com/device/upload");

        try {

            Client client;
            // Transfers longer than 256 wait up to 80 s for the reply instead of 25 s.
            if (uploadDetails.getLength().intValue() > 256) {
                client = hubWebService.getClientWithLongTimeout();
            } else {
                client = hubWebService.getClient();
            }

            return client.target(url).request(MediaType.APPLICATION_JSON)
                    .post(Entity.json(uploadDetails), HubTransferResult.class);

        } catch (Exception ex) {
            throw new HubHttpException(ex);
        }
    }

    public HubTransferResult downloadDevice(HubTransferDetailsDownload downloadDetails) throws HubHttpException{

        final String url = hubWebService.getUrl("/com/device/download");

        try {

            Client client;
            // Same threshold as uploadDevice, so both directions choose timeouts the same way.
            if (downloadDetails.getLength().intValue() > 256) {
                client = hubWebService.getClientWithLongTimeout();
            } else {
                client = hubWebService.getClient();
            }

            return client.target(url).request(MediaType.APPLICATION_JSON)
                    .post(Entity.json(downloadDetails), HubTransferResult.class);

        } catch (Exception ex) {
            throw new HubHttpException(ex);
        }

    }
}
