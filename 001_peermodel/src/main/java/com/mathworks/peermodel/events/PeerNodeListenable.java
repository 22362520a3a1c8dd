package com.mathworks.peermodel.events;

/**
 * PeerNodeListenable interface provides the methods to fire and listen to events relating to {@code PeerNode}s
 */
public interface PeerNodeListenable extends Observable, PeerEventObservable {

    /**
     * A property has just been set.
     */
    String PROPERTY_SET = "propertySet";

    /**
     * A group of properties have just been set.
     */
    String PROPERTIES_SET = "propertiesSet";

    /**
     * A property has just been unset.
     */
    String PROPERTY_UNSET = "propertyUnset";

    /**
     * A group of properties have just been unset.
     */
    String PROPERTIES_UNSET = "propertiesUnset";

    /**
     * A child of this PeerNode has been added.
     */
    String CHILD_ADDED = "childAdded";

    /**
     * A child of this PeerNode has been removed.  This will be accompanied by a destroy event if the
     * child is being destroyed.
     */
    String CHILD_REMOVED = "childRemoved";

    /**
     * A child has been destroyed.
     *
     * @Note This event will only be sent out if explicitly destroyed.
     */
    String CHILD_DESTROYED = "childDestroyed";

    /**
     * A child has been detached.
     *
     * @Note This event will only be sent out if explicitly detached.
     */
    String CHILD_DETACHED = "childDetached";

    /**
     * A child has been reattached to the root property node.
     *
     * @Note This event will only be sent out if explicitly reattached.
     */
    String CHILD_REATTACHED = "childReattached";

    /**
     * This {@code PeerNode} has been destroyed.
     */
    String DESTROYED = "destroyed";

    /**
     * This PeerNode has a subtree that has been destroyed.
     */
    String SUB_TREE_DESTROYED = "subTreeDestroyed";

    /**
     * Type string for custom events delivered to PeerNodeListener.peerEvent; it is not tied to any
     * property or child change.
     */
    String PEER_EVENT = "peerEvent";

    /**
     * Add a {@code PeerNodeListener} to this {@code PeerNode}. When the registered event happens, fire the corresponding
     * function {@code PeerNodeListener} listener.
     *
     * @param listener the listener to add
     */
    void addPeerNodeListener(PeerNodeListener listener);

    /**
     * Remove a registered {@code PeerNodeListener} from this {@code PeerNode}.
     *
     * @param listener the listener to remove
     */
    void removePeerNodeListener(PeerNodeListener listener);
}
