/*
 * Model-level event that reuses PeerNodeEvent's source and originator handling unchanged.
 */
package com.mathworks.peermodel.events;

public class PeerModelEvent extends PeerNodeEvent {

    /**
     * Leaves the originator null.
     */
    public PeerModelEvent(Object source) {
        super(source);
    }

    public PeerModelEvent(Object source, Object originator) {
        super(source, originator);
    }
}
