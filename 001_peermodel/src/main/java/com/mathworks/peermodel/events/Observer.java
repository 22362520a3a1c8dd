package com.mathworks.peermodel.events;

/**
 * Implementation of {@code Observer} defines what to do when the observer is notified of an event in the {@link PeerModel}.
 */
public interface Observer {
    /**
     * Handles event.
     *
     * @param evt the subscribed event
     */
    void handle(Event evt);
}
