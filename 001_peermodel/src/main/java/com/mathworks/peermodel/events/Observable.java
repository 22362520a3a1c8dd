package com.mathworks.peermodel.events;

import com.mathworks.peermodel.PeerNode;

import java.util.Map;

/**
 * An observable with a publicly accessible event dispatch framework.  This is similar to the {@link
 * java.util.EventListener} interface, except with a very simple interface rather than abstract methods with typed
 * interface event handler.  Handling and dispatch of events are handled by {@link  Observer}.
 *
 *
 * The type of the event should be a unique string.  Some event types that are pre-defined is found in the 'static final String' constants within
 * {@link PeerNodeListenable} and {@link PeerModelListenable}.  Data object attached to events may be also be defined as string constants.
 */
public interface Observable {
    /**
     * Add an event handler for a specific event type.
     * @param type An unique string identifying the event type.
     * @param listener The event handler to be inserted
     */
    void addEventListener(String type, Observer listener);

    /**
     * Remove an event handler for a specific event type.
     * @param type An unique string identifying the event type.
     * @param listener The event handler to be removed.
     */
    void removeEventListener(String type, Observer listener);

    /**
     * Query whether an event handler was installed.
     * @param type An unique string identifying the event type.
     * @param listener The event handler instance to be queried.
     * @return True if the event handler was installed, false otherwise.
     */
    boolean hasEventListener(String type, Observer listener);

    /**
     * Dispatch an event.  This calls all event handlers that are associated with the event type.
     * @param type An unique string identifying the event type.
     * @param target The {@link PeerNode} that is associated with the event being fired.
     * @param data Optional event handler data.
     */
    void dispatchEvent(String type, PeerNode target, Map<String, Object> data);

    /**
     * Dispatch an event that is originated from elsewhere.  This calls all event handlers that are associated
     * with the event type.
     * @param type An unique string identifying the event type.
     * @param originator The originator of the event.
     * @param target The {@link PeerNode} that is associated with the event being fired.
     * @param data Optional event handler data.
     */
    void dispatchEvent(String type, Object originator, PeerNode target, Map<String, Object> data);

    /**
     * Dispatch an event.  This calls all event handlers that are associated with the event type.
     * @param evt The event to be dispatched.
     */
    void dispatchEvent(Event evt);
}
