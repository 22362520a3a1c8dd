/*
 * Keeps observer sets by event type and delivers events to them: dispatchEvent wraps its arguments
 * in an EventImpl, then notifies the synchronous observers before the ordinary ones. Node and
 * model listeners are wrapped in PeerNodeListenerAdapter objects registered under fixed lists of
 * event type names. Peer-event observers are wrapped in PeerEventObserver objects registered under
 * "peerEvent", which filter on the data's "type" entry. One reentrant read-write lock guards both
 * observer maps and both adapter maps: registration takes the write lock, while lookups and the
 * snapshot step of dispatch take the read lock. Observers are called with no lock held.
 */
package com.mathworks.peermodel.impl;

import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.ObservableSyncable;
import com.mathworks.peermodel.events.Observer;
import com.mathworks.peermodel.events.PeerModelEvent;
import com.mathworks.peermodel.events.PeerModelListenable;
import com.mathworks.peermodel.events.PeerModelListener;
import com.mathworks.peermodel.events.PeerNodeEvent;
import com.mathworks.peermodel.events.PeerNodeListenable;
import com.mathworks.peermodel.events.PeerNodeListener;

import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implementation of PeerModelListenable and PeerNodeListenable.
 */
public class ObservableImpl implements PeerNodeListenable, PeerModelListenable,
        ObservableSyncable {
    /**
     * Observers here are notified before those in listeners on each dispatch; a type key exists
     * only while its set holds at least one observer.
     */
    private final Map<String, Set<Observer>> syncListeners = new ConcurrentHashMap<>();
    private final Map<String, Set<Observer>> listeners = new ConcurrentHashMap<>();
    /**
     * Shared by all four maps. Reentrancy lets the node, model and peer-event registration methods
     * call addEventListener and removeEventListener while already holding the write lock.
     */
    private final ReadWriteLock locks = new ReentrantReadWriteLock();
    /**
     * Maps each registered PeerNodeListener to the adapter that stands for it in listeners, so
     * removal can unregister that same adapter object.
     */
    private final Map<EventListener, PeerNodeListenerAdapter> adapters = Collections
            .synchronizedMap(new WeakHashMap<EventListener, PeerNodeListenerAdapter>());
    /**
     * Same role for PeerModelListener registrations, kept apart from adapters.
     */
    private final Map<EventListener, PeerNodeListenerAdapter> modelAdapters = Collections
            .synchronizedMap(new WeakHashMap<EventListener, PeerNodeListenerAdapter>());

    /**
     * {@inheritDoc}
     */
    @Override
    public void addEventListener(final String type, final Observer observer) {
        addEventListenerHelper(listeners, type, observer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addSyncEventListener(final String type, final Observer observer) {
        addEventListenerHelper(syncListeners, type, observer);
    }

    /**
     * The parameter shadows the field of the same name so one body serves both maps. The sets are
     * HashSets, so adding an observer already present for a type changes nothing.
     */
    private void addEventListenerHelper(final Map<String, Set<Observer>> listeners,
                                        final String type, final Observer observer) {
        locks.writeLock().lock();
        try {
            if (!listeners.containsKey(type)) {
                listeners.put(type, new HashSet<Observer>());
            }
            final Set<Observer> observers = listeners.get(type);
            observers.add(observer);
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeEventListener(final String type, final Observer observer) {
        removeEventListenerHelper(listeners, type, observer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeSyncEventListener(final String type, final Observer observer) {
        removeEventListenerHelper(syncListeners, type, observer);
    }

    /**
     * Removes the observer from the given listener map, dropping the type entry once it is empty.
     */
    public void removeEventListenerHelper(final Map<String, Set<Observer>> listeners,
                                          final String type, final Observer observer) {
        // Takes the write lock even when reached from a method that already holds it, which
        // reentrancy allows.
        locks.writeLock().lock();
        try {
            // Removing an observer not registered for the type throws IllegalArgumentException
            // instead of being ignored.
            if (!hasEventListenerHelper(listeners, type, observer)) {
                throw new IllegalArgumentException("Observer does not exist for the specified event type.");
            }
            final Set<Observer> observers = listeners.get(type);
            observers.remove(observer);
            // Dropping the empty set keeps a type key present only while it has observers, which
            // lets dispatch return early on containsKey.
            if (observers.isEmpty()) {
                listeners.remove(type);
            }
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasEventListener(final String type, final Observer observer) {
        // Checks the ordinary map only, not syncListeners.
        locks.readLock().lock();
        try {
            return hasEventListenerHelper(listeners, type, observer);
        } finally {
            locks.readLock().unlock();
        }
    }

    private boolean hasEventListenerHelper(final Map<String, Set<Observer>> listeners,
                                                final String type, final Observer observer) {
        return listeners.containsKey(type) && listeners.get(type).contains(observer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispatchEvent(final String type, final PeerNode target,
                              final Map<String, Object> data) {
        dispatchEvent(type, null, target, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispatchEvent(final String type, final Object originator,
                              final PeerNode target, final Map<String, Object> data) {
        // Passes the originator through to EventImpl; the three-argument overload above sends
        // null.
        dispatchEvent(new EventImpl(type, originator, target, data));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispatchEvent(final Event event) {
        // Synchronous observers all return before any ordinary observer sees the event.
        dispatchEventToListener(syncListeners, event);
        dispatchEventToListener(listeners, event);
    }

    private void dispatchEventToListener(final Map<String, Set<Observer>> listeners,
                                         final Event event) {
        Set<Observer> observers;
        // The set is copied under the read lock and handled after unlocking. This lets an observer
        // add or remove listeners from inside handle: this thread could not take the write lock
        // while holding the read lock, and iterating the live HashSet could throw
        // ConcurrentModificationException. An observer removed during dispatch still gets the
        // current event.
        locks.readLock().lock();
        try {
            if (!listeners.containsKey(event.getType())) {
                return;
            }
            observers = new HashSet<>(listeners.get(event.getType()));
        } finally {
            locks.readLock().unlock();
        }
        for (final Observer observer : observers) {
            observer.handle(event);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPeerNodeListener(final PeerNodeListener listener) {
        // Each listener gets one adapter, registered under eight node event types; the lookup in
        // adapters makes a second call for the same listener a no-op.
        locks.writeLock().lock();
        try {
            // As with addEventListener, adding the same listener again is a no-op.
            if (adapters.containsKey(listener)) {
                return;
            }
            final PeerNodeListenerAdapter adapter = new PeerNodeListenerAdapter(listener);
            adapters.put(listener, adapter);
            addEventListener("propertySet", adapter);
            addEventListener("propertiesSet", adapter);
            addEventListener("propertyUnset", adapter);
            addEventListener("childAdded", adapter);
            addEventListener("childRemoved", adapter);
            addEventListener("childReattached", adapter);
            addEventListener("destroyed", adapter);
            addEventListener("peerEvent", adapter);
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removePeerNodeListener(final PeerNodeListener listener) {
        locks.writeLock().lock();
        try {
            // An unknown listener is ignored here, unlike removeEventListener, which throws.
            if (adapters.containsKey(listener)) {
                final PeerNodeListenerAdapter adapter = adapters.get(listener);
                adapters.remove(listener);
                removeEventListener("propertySet", adapter);
                removeEventListener("propertiesSet", adapter);
                removeEventListener("propertyUnset", adapter);
                removeEventListener("childAdded", adapter);
                removeEventListener("childRemoved", adapter);
                removeEventListener("childReattached", adapter);
                removeEventListener("destroyed", adapter);
                removeEventListener("peerEvent", adapter);
            }
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPeerModelListener(final PeerModelListener listener) {
        // Same pattern as addPeerNodeListener, with the four model event types.
        locks.writeLock().lock();
        try {
            // Registering the same listener again is a no-op. Model adapters are kept apart from
            // node adapters, so one object may be both kinds of listener.
            if (modelAdapters.containsKey(listener)) {
                return;
            }
            final PeerNodeListenerAdapter adapter = new PeerNodeListenerAdapter(listener);
            modelAdapters.put(listener, adapter);
            addEventListener("rootSet", adapter);
            addEventListener("rootUnset", adapter);
            addEventListener("childMoved", adapter);
            addEventListener("syncChanged", adapter);
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removePeerModelListener(final PeerModelListener listener) {
        locks.writeLock().lock();
        try {
            // An unknown listener is ignored, as in removePeerNodeListener.
            if (modelAdapters.containsKey(listener)) {
                final PeerNodeListenerAdapter adapter = modelAdapters.get(listener);
                modelAdapters.remove(listener);
                removeEventListener("rootSet", adapter);
                removeEventListener("rootUnset", adapter);
                removeEventListener("childMoved", adapter);
                removeEventListener("syncChanged", adapter);
            }
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPeerEventListener(final String type, final Observer observer) {
        // A new wrapper is made on each call, and PeerEventObserver does not override equals.
        // Registering the same type and observer twice therefore adds two entries, and each
        // delivers the event.
        addEventListener("peerEvent", new PeerEventObserver(type, observer));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removePeerEventListener(final String type, final Observer observer) {
        // Holding the write lock across the lookup and the removal keeps the found wrapper from
        // being removed in between. Each call removes one matching wrapper; which one depends on
        // HashSet iteration order.
        locks.writeLock().lock();
        try {
            final PeerEventObserver peerEventObserver = getPeerEventObserver(type, observer);
            if (peerEventObserver == null) {
                throw new IllegalArgumentException("Observer does not exist for the specified event type.");
            }
            removeEventListener("peerEvent", peerEventObserver);
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPeerEventListener(final String type, final Observer observer) {
        locks.readLock().lock();
        try {
            return getPeerEventObserver(type, observer) != null;
        } finally {
            locks.readLock().unlock();
        }
    }

    /**
     * Matches the type by equals and the observer by identity. It scans only the ordinary map's
     * "peerEvent" set and takes no lock itself, so callers hold it.
     */
    private PeerEventObserver getPeerEventObserver(final String type, final Observer observer) {
        if (listeners.containsKey("peerEvent")) {
            for (final Observer listener : listeners.get("peerEvent")) {
                if (listener instanceof PeerEventObserver) {
                    if (((PeerEventObserver) listener).type.equals(type)) {
                        if (((PeerEventObserver) listener).observer == observer) {
                            return (PeerEventObserver) listener;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispatchPeerEvent(final String type, final PeerNode target,
                            final Map<String, Object> data) {
        dispatchPeerEvent(type, null, target, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispatchPeerEvent(final String type, final Object originator,
                            final PeerNode target, Map<String, Object> data) {
        // A caller's map is copied, so it may be read-only; "type" is written into the copy,
        // overwriting any existing entry.
        if (data == null) {
            data = new HashMap<>();
        } else {
            data = new HashMap<>(data);
        }
        // The stamped type is what PeerEventObserver filters on. For example,
        // dispatchPeerEvent("save", node, {k=1}) sends a "peerEvent" event with data {k=1,
        // type=save}; an observer added with addPeerEventListener("save", o) gets it, and one
        // added for "load" does not. Node listeners receive every peer event regardless of the
        // type entry.
        data.put("type", type);
        dispatchEvent("peerEvent", originator, target, data);
    }

    /**
     * Forwards events to the matching PeerNodeListener or PeerModelListener callback.
     */
    private class PeerNodeListenerAdapter implements Observer {
        /**
         * Typed as EventListener so one adapter class can hold either listener kind.
         */
        private final EventListener listener;

        public PeerNodeListenerAdapter(final EventListener listener) {
            this.listener = listener;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handle(final Event event) {
            // Events that are not PeerNodeEvent instances are dropped here, including model-type
            // events, so a PeerModelListener is called only for events that are also
            // PeerNodeEvents.
            if (!(event instanceof PeerNodeEvent)) {
                return;
            }

            // The casts of listener hold because each adapter is registered only for its own
            // listener kind's types: node types from addPeerNodeListener and model types from
            // addPeerModelListener.
            if (event.getType().equals("propertySet")) {
                ((PeerNodeListener) listener).propertySet((PeerNodeEvent) event);
            } else if (event.getType().equals("propertiesSet")) {
                ((PeerNodeListener) listener).propertiesSet((PeerNodeEvent) event);
            } else if (event.getType().equals("propertyUnset")) {
                ((PeerNodeListener) listener).propertyUnset((PeerNodeEvent) event);
            } else if (event.getType().equals("childAdded")) {
                ((PeerNodeListener) listener).childAdded((PeerNodeEvent) event);
            } else if (event.getType().equals("childRemoved")) {
                ((PeerNodeListener) listener).childRemoved((PeerNodeEvent) event);
            } else if (event.getType().equals("childReattached")) {
                ((PeerNodeListener) listener).childReattached((PeerNodeEvent) event);
            } else if (event.getType().equals("destroyed")) {
                ((PeerNodeListener) listener).destroyed((PeerNodeEvent) event);
            } else if (event.getType().equals("peerEvent")) {
                ((PeerNodeListener) listener).peerEvent((PeerNodeEvent) event);
            } else if (event.getType().equals("rootSet")) {
                ((PeerModelListener) listener).rootSet((PeerModelEvent) event);
            } else if (event.getType().equals("rootUnset")) {
                ((PeerModelListener) listener).rootUnset((PeerModelEvent) event);
            } else if (event.getType().equals("childMoved")) {
                ((PeerModelListener) listener).childMoved((PeerModelEvent) event);
            } else if (event.getType().equals("syncChanged")) {
                ((PeerModelListener) listener).syncChanged((PeerModelEvent) event);
            }
        }
    }

    /**
     * Registered under "peerEvent" and forwards only events whose "type" data entry equals its own
     * type; getPeerEventObserver reads the public fields to find it again for removal.
     */
    private class PeerEventObserver implements Observer {
        public final String type;
        public final Observer observer;

        public PeerEventObserver(final String type, final Observer observer) {
            this.type = type;
            this.observer = observer;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handle(final Event event) {
            // Events with no "type" entry in their data are skipped.
            if (event.getData().containsKey("type") && event.getData().get("type").equals(type)) {
                observer.handle(event);
            }
        }
    }
}
