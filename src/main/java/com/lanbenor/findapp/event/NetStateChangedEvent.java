/*
 * Holds connection state and an int type; the one-argument constructor leaves type at 0.
 */
package com.lanbenor.findapp.event;

public class NetStateChangedEvent {
    public boolean isConnected;
    public int type;

    public NetStateChangedEvent(boolean b) {
        isConnected = b;
    }

    public NetStateChangedEvent(boolean b, int type) {
        isConnected = b;
        this.type = type;
    }
}
