package com.mathworks.peermodel.events;

import java.util.EventListener;

/**
 * A {@code PeerNodeListener} is a listener interface for {@code PeerNode}. An object can implement this interface in order to
 * {@link PeerNodeListenable#addPeerNodeListener(PeerNodeListener) register with} a given
 * {@code PeerNodeListenable}. The object that has implemented {@code PeerNodeListener} will be notified of
 * operations done with subscribed properties.
 *
 * @see PeerNodeListenable
 */
public interface PeerNodeListener extends EventListener {

    /**
     * Fires when new child has been added.
     *
     * @param evt stores what this event has happened on
     */
    void childAdded(PeerNodeEvent evt);

    /**
     * Fires when child has been removed.
     *
     * @param evt stores what this event has happened on
     */
    void childRemoved(PeerNodeEvent evt);

    /**
     * Fires when a child has been reattached; per CHILD_REATTACHED this happens only on an
     * explicit reattach.
     */
    void childReattached(PeerNodeEvent evt);

    /**
     * Fires when this node has been destroyed.
     *
     * @param evt stores what this event has happened on
     */
    void destroyed(PeerNodeEvent evt);

    /**
     * Fires when a property has been set.
     *
     * @param evt stores what this event has happened on
     */
    void propertySet(PeerNodeEvent evt);

    /**
     * Fires when a property has been unset.
     *
     * @param evt stores what this event has happened on
     */
    void propertyUnset(PeerNodeEvent evt);

    /**
     * Fires when a batch of properties has been set.
     *
     * @param evt stores what this event has happened on
     */
    void propertiesSet(PeerNodeEvent evt);

    /**
     * Fires for custom peer events of type PEER_EVENT; the data carried depends on the sender.
     */
    void peerEvent(PeerNodeEvent evt);
}
