/*
 * Receives UDP datagrams through Netty, sorts each one into a kind and prints a one-line summary
 * to UDPDevice.ioUDP, ending every line with the sender's address. A datagram that passes the
 * length, first-byte and checksum test is decoded by UDPFeedback.handleStatus. Its status also
 * goes to the status line of the RAIOProvider, which may be null. A datagram starting with 0x44 is
 * reported as a discovery from the sender's host name. Any other datagram longer than 4 bytes is
 * printed as room, channel and hex bytes, and a shorter one as hex bytes alone.
 */
package com.dradelio.racom;

import com.dradelio.raapi.RAIOProvider;
import com.dradelio.util.Raw;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

public class UdpClientHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    private final RAIOProvider raioProvider;

    UdpClientHandler(RAIOProvider raioProvider) {
        this.raioProvider = raioProvider;
    }
    
    @Override
    public void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) {

        ByteBuf content = msg.content();
        // Copies all readable bytes out of the buffer so the rest of the method indexes a plain
        // array.
        byte[] grabbedData = new byte[content.readableBytes()];
        content.readBytes(grabbedData);

        int dpLength = grabbedData.length;
        // Feedback packets start with 'S', carry a length byte and a zero checksum
        boolean isFeedback = dpLength > 6 && dpLength <= 14 && grabbedData[0] == 83;
        if(isFeedback){
            // Byte 1 is the declared payload length and must fit in the bytes after the two header
            // bytes; for example, a 10-byte packet allows at most 8.
            if(dpLength - 2 < grabbedData[1]){
                isFeedback = false;
            }

            byte total = 0;
            if(dpLength - 2 >= grabbedData[1]) {
                // Adds bytes 2 through byte1+1 into a byte, so the sum wraps modulo 256 and a
                // valid packet's payload sums to 0.
                for (int i = 2; i <= grabbedData[1] + 1; i++) {
                    total += grabbedData[i];
                }
            }
            if(total != 0){
                isFeedback = false;
            }
        }

        if(isFeedback){
            String status = UDPFeedback.handleStatus(grabbedData, dpLength);
            
            if(status != null) {
                UDPDevice.ioUDP.getOut().print(status);
                if (raioProvider != null) {
                    raioProvider.setStatusLineText(status);
                }
            } else {
                UDPDevice.ioUDP.getOut().print("Invalid status ");
                UDPDevice.ioUDP.getOut().print(Raw.ByteArrayTohexString(grabbedData, dpLength));
            }
        
        } else if (grabbedData[0] == 0x44) {
            
            final String sendLine = "Hub/Bridge Device Discovery From: "
                    + ((InetSocketAddress)msg.sender()).getAddress().getCanonicalHostName();
            
            if( raioProvider != null){               
                raioProvider.setStatusLineText(sendLine);
            }
            
            UDPDevice.ioUDP.getOut().print(sendLine);
            
        } else if (grabbedData.length > 4){

            // The room is 10 bits: the low two bits of byte 2 sit above byte 3, so byte 2 = 0x01
            // and byte 3 = 0x05 give 261.
            int roomnumber = ((grabbedData[2] & 0x03) << 8) + (grabbedData[3] & 0xFF);
            int channel = grabbedData[4] & 0xFF;            
            
            UDPDevice.ioUDP.getOut().print("R: " + roomnumber + " C:" + channel + " D:" + Raw.ByteArrayTohexString(grabbedData, dpLength));
        } else {
              UDPDevice.ioUDP.getOut().print(Raw.ByteArrayTohexString(grabbedData, dpLength));
        }        
        
        UDPDevice.ioUDP.getOut().println("," + ((InetSocketAddress)msg.sender()).getAddress());            
        
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
    }
}
