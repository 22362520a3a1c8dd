package com.mathworks.peermodel.events;

import java.util.EventListener;

/**
 * A {@code PeerModelListener} is a listener interface for {@code PeerModel}. An object can implement this interface in order to
 * {@link PeerModelListenable#addPeerModelListener(PeerModelListener) register with} a given
 * {@code PeerModelListenable}. The object that has implemented {@code PeerModelListener} will be notified of
 * operations done with subscribed properties.
 *
 * @see PeerModelListenable
 */
public interface PeerModelListener extends EventListener {

    /**
     * Fires when sync has been instantiated for the {@link PeerModel} to represent the root of the current session.
     *
     * @param evt stores what this event has happened on
     */
    void rootSet(PeerModelEvent evt);

    /**
     * Fires when the sync session has ended.
     *
     * @param evt stores what this event has happened on
     */
    void rootUnset(PeerModelEvent evt);

    /**
     * Fires when the sync state has changed.
     *
     * @param evt stores what this event has happened on
     */
    void syncChanged(PeerModelEvent evt);

    /**
     * Fires when a {@link PeerNode} has been moved from one parent to another.
     *
     * @param evt stores what this event has happened on
     */
    void childMoved(PeerModelEvent evt);
}
