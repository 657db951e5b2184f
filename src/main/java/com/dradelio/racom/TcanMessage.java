/*
 * Holds the room, channel and payload that TcpClientWriteTcan expands into commands. The byte
 * array is stored and returned as given, not copied.
 */
package com.dradelio.racom;

public class TcanMessage {
    private final int room,channel;
    private final byte[] data;
    
    public TcanMessage(int room,int channel,byte[] data) {
        this.room=room;
        this.channel=channel;
        this.data=data;
    }
    
    

    /**
     * @return the room
     */
    public int getRoom() {
        return room;
    }

    /**
     * @return the channel
     */
    public int getChannel() {
        return channel;
    }

    /**
     * @return the data
     */
    public byte[] getData() {
        return data;
    }
    
}
