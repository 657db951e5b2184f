/*
 * Calls the hub's CAN endpoints under /can and converts the JSON replies to action objects. Each
 * method builds its URL from the shared HubWebService and sends one request. Any exception raised
 * while sending or deserializing becomes a HubHttpException. discover is the only call on the
 * long-timeout client; the others use the standard one.
 */
package com.dradelio.racom.http;

import com.dradelio.action.CanAcknowledgeRoomChannel;
import com.dradelio.action.RActionAk;
import com.dradelio.action.RActionReplyData;
import com.dradelio.raapi.models.CanPayload;
import com.dradelio.raapi.models.CanSendAndReceiveReply;
import com.dradelio.raapi.models.SuccessResponse;
import com.dradelio.rasoft.exceptions.HubHttpException;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

public class HubWebServiceCan {

    private final HubWebService hubWebService;

    public HubWebServiceCan(HubWebService hubWebService){
        this.hubWebService = hubWebService;
    }

    public List<CanAcknowledgeRoomChannel> discover(boolean fast) throws HubHttpException{

        final String url = hubWebService.getUrl("/can/discover");

        try {
            // The fast flag goes to the hub as a query parameter, and the long-timeout client
            // gives this call up to 80 s to answer instead of 25 s.
            return hubWebService.getClientWithLongTimeout().target(url)
                    .queryParam("fast", fast)
                    .request(MediaType.APPLICATION_JSON)
                    .get(new GenericType<List<CanAcknowledgeRoomChannel>>() {});

        } catch (Exception ex) {
            throw new HubHttpException(ex);
        }
    }

    public List<RActionAk> areYouThere(int room, int channel) throws HubHttpException{

        final String url = hubWebService.getUrl("/can/areyouthere");

        try {
            // Returns the acknowledgements the hub reports for the room and channel given as query
            // parameters of a GET.
            return hubWebService.getClient().target(url)
                    .queryParam("room", room)
                    .queryParam("channel", channel)
                    .request(MediaType.APPLICATION_JSON)
                    .get(new GenericType<List<RActionAk>>() {});

        } catch (Exception ex) {
            throw new HubHttpException(ex);
        }
    }

    public boolean send(CanPayload payload) throws HubHttpException{

        final String url = hubWebService.getUrl("/can/send");

        SuccessResponse response;

        try {
            response = hubWebService.getClient().target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.json(payload), SuccessResponse.class);
        } catch (Exception ex) {
            throw new HubHttpException(ex);
        }

        // Only the success flag of the reply is returned; the payload itself was posted as a JSON
        // body.
        return response.isSuccess();        
    }

    public RActionReplyData sendAndReceive(CanPayload payload) throws HubHttpException{

        final String url = hubWebService.getUrl("/can/sendandreceive");

        CanSendAndReceiveReply canSendAndReceiveReply;

        try {
            canSendAndReceiveReply = hubWebService.getClient().target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.json(payload), CanSendAndReceiveReply.class);
        } catch (Exception ex) {
            throw new HubHttpException(ex);
        }

        // Only the reply data of the single reply is returned.
        return canSendAndReceiveReply.getReplyData();
    }

    public List<RActionReplyData> sendAndReceives(CanPayload payload) throws HubHttpException{

        final String url = hubWebService.getUrl("/can/sendandreceives");

        List<CanSendAndReceiveReply> canSendAndReceiveReply;

        try {
            // The anonymous GenericType keeps the List element type at runtime so Jackson can
            // build each CanSendAndReceiveReply.
            canSendAndReceiveReply = hubWebService.getClient().target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.json(payload), new GenericType<List<CanSendAndReceiveReply>>() {});
        } catch (Exception ex) {
            throw new HubHttpException(ex);
        }

        // Keeps the hub's reply order; an empty reply list gives an empty result.
        List<RActionReplyData> result = new ArrayList<>();
        for (CanSendAndReceiveReply reply : canSendAndReceiveReply) {
            result.add(reply.getReplyData());
        }

        return result;
    }
}
