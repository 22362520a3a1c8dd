package com.mathworks.peermodel.events;

/**
 * An empty adapter (as its named) for handling a {@link PeerNodeListener}.
 * <br><br>
 * Extend this to listen on {@link PeerNode} events.
 */
public abstract class PeerNodeAdapter implements PeerNodeListener {
    /**
     * Every handler here is empty so a subclass overrides only the events it cares about;
     * unhandled events are silently ignored.
     */
    @Override
    public void childAdded(PeerNodeEvent evt) {

    }

    @Override
    public void childRemoved(PeerNodeEvent evt) {

    }

    @Override
    public void childReattached(PeerNodeEvent evt) {

    }

    @Override
    public void destroyed(PeerNodeEvent evt) {

    }

    @Override
    public void propertySet(PeerNodeEvent evt) {

    }

    @Override
    public void propertyUnset(PeerNodeEvent evt) {

    }

    /**
     * Fires when a batch of properties has been set.
     *
     * @param evt stores what this event has happened on
     */
    @Override
    public void propertiesSet(PeerNodeEvent evt) {

    }

    /**
     * Receives custom peer events; the empty default drops them unless overridden.
     */
    @Override
    public void peerEvent(PeerNodeEvent evt) {

    }
}
