/*
 * Turns short UDP datagrams into RAction events for registered listeners. Each packet is checked
 * against the sender address if one is set, must be 3 to 12 bytes long and must start with 'S'.
 * UDPFeedback then splits it into room, channel and CAN data, which ActionHandler maps to an
 * action. Sent actions go to listeners as INPUT events from LEGACYUDP.
 */
package com.dradelio.racom;

import com.dradelio.action.ActionDirection;
import com.dradelio.action.ActionHandler;
import com.dradelio.action.RAction;
import com.dradelio.action.RActionFade;
import com.dradelio.action.RActionSource;
import com.dradelio.raapi.RActionEvent;
import com.dradelio.raapi.RActionListener;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Decode UDP Packets. Each datagram is released once read.
 */
public class UDPDeviceHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    private AtomicReference<RAction> lastActionRef = new AtomicReference<>();
    private AtomicLong lastActionTime = new AtomicLong();
    private InetAddress address;
    /**
     * Copy-on-write, so fireRActionEvent can iterate while other threads add or remove listeners.
     */
    private final transient List<RActionListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) {
        // With no address set, datagrams from any sender pass.
        if (address != null && !address.equals(((InetSocketAddress) msg.sender()).getAddress())) {
            return;
        }
        ByteBuf content = msg.content();
        int length = content.readableBytes();
        if (length < 3) {
            return;
        }

        byte firstByte = content.getByte(0);
        // The masked byte ranges from 0 to 255 and (byte)'S' is 83, so only a leading 'S' passes.
        if ((firstByte & 0xff) != (byte) 'S') {
            return;
        }
        if (length > 12) {
            return; //is not us
        }

        byte[] data = new byte[length];
        content.readBytes(data);

        UDPFeedback feedback = new UDPFeedback(data, length);

        RAction action = ActionHandler.handleData(feedback.getRoom(), feedback.getChannel(), feedback.getCanData());

       RAction lastAction=lastActionRef.get(); 
        // Only a fade arriving within 5 ms of an earlier fade can be suppressed, and only when
        // equals matches it. For example, two equal fades 3 ms apart send only the first.
        if (lastActionRef.get() instanceof RActionFade
                && (lastActionTime.get() + 5) > System.currentTimeMillis() ) {
            if(lastAction.equals(action)){
                return;
            }
            
        }
        // Suppressed actions return before this line, so the 5 ms window counts from the last
        // action actually sent.
        lastActionRef.set(action);
        lastActionTime.set(System.currentTimeMillis());

        fireRAction(action);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
    }

    
     private void fireRAction(RAction action) {
        fireRActionEvent(new RActionEvent(action, ActionDirection.INPUT, RActionSource.LEGACYUDP));
    }

    private void fireRActionEvent(RActionEvent event) {

        for (RActionListener listener : listeners) {
            listener.actionReceived(event);
        }
    }
    
    public void addRActionListener(RActionListener listener) {
        if (listener != null) {
            // Null and duplicate listeners are ignored.
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        }
    }
    
    public void removeRActionListener(RActionListener listener) {
        for (RActionListener registered : listeners) {
            if (registered.equals(listener)) {
                listeners.remove(registered);
                return;
            }
        }
    }

    void setAddress(InetAddress address) {
        this.address = address;
    }

}
