package com.mathworks.peermodel.events;

/**
 * A special observable interface for {@link PeerModel} that will wait for all {@link PeerNode}'s on the {@link PeerModel} to synchronize
 * before firing the event handlers.
 */
public interface ObservableSyncable {

    /**
     * Add an event listener that will only be called after synchronization has been fulfilled across {@link PeerNode}'s.
     * @param type Type of the event.
     * @param listener The event handler to be added.
     */
    void addSyncEventListener(String type, Observer listener);

    /**
     * Remove a synchronous event listener.
     * @param type Type of the event.
     * @param listener The event handler to be removed.
     */
    void removeSyncEventListener(String type, Observer listener);
}
