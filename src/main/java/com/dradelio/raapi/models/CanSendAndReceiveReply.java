package com.dradelio.raapi.models;

import com.dradelio.action.RActionReplyData;

/** One reply of the hub's CAN send-and-receive calls. */
public class CanSendAndReceiveReply {

    private RActionReplyData replyData;

    public RActionReplyData getReplyData() {
        return replyData;
    }

    public void setReplyData(RActionReplyData replyData) {
        this.replyData = replyData;
    }
}
