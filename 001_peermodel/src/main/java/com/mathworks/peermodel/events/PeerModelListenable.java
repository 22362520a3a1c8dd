package com.mathworks.peermodel.events;

/**
 * PeerModelListenable interface provides the methods to fire and listen to events relating to a root of a peer model
 */
public interface PeerModelListenable extends Observable, PeerEventObservable {

    /**
     * The root of this {@code PeerModel} has been set
     */
    String ROOT_SET = "rootSet";

    /**
     * The root of this {@code PeerModel} has been un-set.
     */
    String ROOT_UNSET = "rootUnset";

    /**
     * Fired on the model rather than on a node, because a move spans two parents.
     */
    String CHILD_MOVED = "childMoved";

    /**
     * Matches PeerModelListener.syncChanged.
     */
    String SYNC_CHANGED = "syncChanged";

    /**
     * The root of this {@code PeerModel} has been destroyed *and* sync session has ended
     */
    String ROOT_DESTROYED = "rootDestroyed";

    /**
     * Add a {@code PeerModelListener} to this {@code PeerModel}. When the registered event happens, fire the corresponding
     * function {@code PeerModelListener} listener.
     *
     * @param listener the listener to add
     */
    void addPeerModelListener(PeerModelListener listener);

    /**
     * Remove a registered {@code PeerModelListener} from this {@code PeerModel}.
     *
     * @param listener the listener to remove
     */
    void removePeerModelListener(PeerModelListener listener);
}
