package com.mathworks.peermodel.events;

import java.util.EventObject;

/**
 * Event object for operations on {@link PeerNode} properties.
 *
 * @see PeerNodeListener
 */
public class PeerNodeEvent extends EventObject {

    /**
     * May be null: the one-argument constructor sets no originator.
     */
    protected final Object originator;

    /**
     * Constructs an event object with the indicated source and no originator.
     *
     * @param source peer node
     */
    public PeerNodeEvent(Object source) {
        // Passes an explicit null so every event goes through a single constructor path.
        this(source, null);
    }

    /**
     * Constructs an event object with the indicated source and originator.
     *
     * @param source       peer node
     * @param originator originator of the event
     */
    public PeerNodeEvent(Object source, Object originator) {
        // EventObject rejects a null source, so a source is always required.
        super(source);
        this.originator = originator;
    }

    /**
     * @return the originator of the event
     */
    public Object getOriginator() {
        return originator;
    }
}
