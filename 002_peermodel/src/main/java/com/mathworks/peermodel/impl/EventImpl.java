package com.mathworks.peermodel.impl;

import com.mathworks.peermodel.PeerModelManager;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.PeerModelEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Event implementation.
 */
public class EventImpl extends PeerModelEvent implements Event {
    private final String type;
    private final PeerNode target;
    private final Map<String, Object> data;

    /**
     * Instantiate an Event with no originator and empty data.
     * @param type the event type
     * @param target the target PeerNode object
     */
    public EventImpl(final String type, final PeerNode target) {
        // Starts with a fresh mutable map so the read-only view never wraps a shared empty map.
        this(type, null, target, new HashMap<String, Object>());
    }

    /**
     * Instantiate an Event.
     * @param type the event type
     * @param target the target PeerNode object
     * @param data the event data
     */
    public EventImpl(final String type, final PeerNode target, final Map<String, Object> data) {
        this(type, null, target, data);
    }

    /**
     * Instantiate an Event.
     * @param type the event type
     * @param target the PeerModelManager target object
     * @param data the event data
     */
    public EventImpl(final String type, final PeerModelManager target,
                     final Map<String, Object> data) {
        this(type, null, target, data);
    }

    /**
     * Instantiate an Event.
     * @param type the event type
     * @param originator the originator object
     * @param target the target PeerNode object
     * @param data the event data
     */
    public EventImpl(final String type, final Object originator, final PeerNode target,
                     final Map<String, Object> data) {
        super(target, originator);
        this.type = type;
        this.target = target;
        // The map is wrapped, not copied, so callers that still hold the original can change what
        // getData returns; a null map fails here.
        this.data = Collections.unmodifiableMap(data);
    }

    /**
     * Instantiate an Event.
     * @param type the event type
     * @param originator the originator object
     * @param target the PeerModelManager target object
     * @param data the event data
     */
    public EventImpl(final String type, final Object originator, final PeerModelManager target,
                     final Map<String, Object> data) {
        super(target, originator);
        this.type = type;
        // A manager-targeted event carries no PeerNode, so getTarget always returns null for it
        // even though the superclass keeps the manager as source.
        this.target = null;
        this.data = Collections.unmodifiableMap(data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType() {
        return type;
    }

    /**
     * The data
     * @return the map of data
     */
    @Override
    public Map<String, Object> getData() {
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PeerNode getTarget() {
        return target;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Event");
        sb.append("{type='").append(type).append('\'');
        // originator is inherited from PeerModelEvent and may be null.
        sb.append(", originator=").append(originator);
        sb.append(", target=").append(target);
        sb.append(", data=").append(data);
        sb.append('}');
        return sb.toString();
    }
}
