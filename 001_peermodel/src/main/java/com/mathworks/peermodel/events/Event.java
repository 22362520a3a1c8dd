package com.mathworks.peermodel.events;

import com.mathworks.peermodel.PeerNode;

import java.util.Map;

/**
 * @see Observable#dispatchEvent(Event)
 */
public interface Event {
    /**
     * @return the event type
     */
    String getType();

    /**
     * @return the event data
     */
    Map<String, Object> getData();

    /**
     * @return the target node
     */
    PeerNode getTarget();

    /**
     * @return the originator of the event
     */
    Object getOriginator();
}
