package com.dradelio.raapi;

/** Receives decoded actions. */
public interface RActionListener {

    void actionReceived(RActionEvent event);
}
