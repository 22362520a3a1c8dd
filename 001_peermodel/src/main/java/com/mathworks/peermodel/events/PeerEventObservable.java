package com.mathworks.peermodel.events;

import com.mathworks.peermodel.PeerNode;

import java.util.Map;

/**
 * Listener registry for peer events, kept apart from the general Observable listeners; dispatching
 * here reaches only listeners added through addPeerEventListener.
 */
public interface PeerEventObservable {

    /**
     * Add a peer event listener of the given type.
     *
     * @param type     the type of peer event
     * @param listener the listener
     */
    void addPeerEventListener(String type, Observer listener);

    /**
     * Remove a peer event listener of the given type.
     *
     * @param type     the type of peer event
     * @param listener the listener
     */
    void removePeerEventListener(String type, Observer listener);

    /**
     * Whether this observable has a listener of the given type.
     *
     * @param type     the type of peer event
     * @param listener the listener
     * @return {@code true} when there is a listener of the given type; {@code false} otherwise
     */
    boolean hasPeerEventListener(String type, Observer listener);

    /**
     * When the peer event happens, dispatch the event to all listeners of the same type.
     *
     * @param type the type of peer event
     * @param node the peer node
     * @param data data that can be sent to the peer in the performed action
     */
    void dispatchPeerEvent(String type, PeerNode node, Map<String, Object> data);

    /**
     * Same as the three-argument form but records who sent the event, so handlers can tell it
     * apart from one raised locally.
     */
    void dispatchPeerEvent(String type, Object originator, PeerNode node, Map<String, Object> data);
}
