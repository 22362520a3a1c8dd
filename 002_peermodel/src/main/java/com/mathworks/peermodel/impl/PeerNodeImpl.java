/*
 * Keeps a tree node with a property map, an ordered list of attached children and a separate list
 * of detached children, and sends each change to observers through its ObservableImpl. Property
 * setters check values, write them into a concurrent map, then send a per-key event
 * ("propertySet"/"propertyUnset") followed by a batched one ("propertiesSet"/"propertiesUnset").
 * Changes to the tree (add, detach, reattach, destroy) take per-node read/write locks, with the
 * parent locked before the node and the node before its descendants. Detach, reattach and destroy
 * build their events while locked and dispatch them after release. Per-property version vectors
 * count changes per client id and merge by taking the larger count for each client.
 */
package com.mathworks.peermodel.impl;

import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.PeerNodeSyncable;
import com.mathworks.peermodel.PeerNodeVisitor;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.Observer;
import com.mathworks.peermodel.events.PeerNodeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The default PeerNode implementation
 */
public class PeerNodeImpl implements PeerNodeSyncable {

    /**
     * Sentinel passed through the addChild overloads meaning "append"; addChildNoEvent and
     * dispatchChildAddedEvent both test for it.
     */
    private static final int NO_INDEX = -99;
    private final String id;
    private final String type;

    /**
     * ConcurrentHashMap rejects null keys and values, so every public setter screens values before
     * reaching put.
     */
    private final ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<String, Object>();

    /**
     * Volatile because detach, reattach, isDetached, lockTree and getRoot read it before taking
     * any lock, to learn which node to lock.
     */
    private volatile PeerNodeImpl parent = null;
    /**
     * Copy-on-write, so loops in accept, lockChildren and toString walk a snapshot even if the
     * list changes underneath.
     */
    final List<PeerNodeImpl> children = new CopyOnWriteArrayList<PeerNodeImpl>();
    /**
     * Nodes moved here by detach keep this node as their parent, so reattach can put them back;
     * accept, lockChildren and destroy still include them.
     */
    final List<PeerNodeImpl> detached = new CopyOnWriteArrayList<PeerNodeImpl>();

    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    /**
     * Target of every listener registration and dispatch in this class.
     */
    private final ObservableImpl observable = new ObservableImpl();

    /**
     * Created on first use by getOrCreateVersionVector; until then both getters return null.
     */
    private Map<String, Map<String, Integer>> versionVectors = null;

    /**
     * Create an empty PeerNode with the specified type
     * @param type The PeerNode type
     */
    PeerNodeImpl(String type) {
        this(type, null);
    }

    /**
     * Create a PeerNode with the specified type and properties
     * @param type The PeerNode type
     * @param properties The initial PeerNode properties
     */
    PeerNodeImpl(String type, Map<String, Object> properties) {
        this(null, type, properties);
    }

    /**
     * Create a PeerNode with the specified id, type, and properties
     * @param id The PeerNode id
     * @param type The PeerNode type
     * @param properties The initial PeerNode properties
     */
    PeerNodeImpl(String id, String type, Map<String, Object> properties) {
        // Without a caller-supplied id, the first 8 characters of a random UUID are used, which is
        // its first hex group.
        if (id == null) {
            id = UUID.randomUUID().toString().substring(0, 8);
        }
        this.id = id;
        this.type = type;
        if (properties != null) {
            // Goes through the same checks as setProperties, so a null, NaN or infinite value
            // makes the constructor throw.
            setProperties(properties);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setProperty(String key, Object value) {
        setProperty(key, value, null);
    }

    /**
     * Checks first, then writes and sends "propertySet", then sends "propertiesSet" for the same
     * key; neither event fires if the value is unchanged.
     */
    public void setProperty(String key, Object value, Object originator) {
        if (isInvalidValue(value)) {
            throw new IllegalArgumentException("Null, NaN, and Infinite property values are not allowed. Key = " + key + ", " + getType());
        }
        Object oldValue = setPropertyAndDispatchPropertySetEvent(key, value, originator);
        dispatchSinglePropertiesSetEvent(key, oldValue, value, originator);
    }

    /**
     * Public callers never pass null here because of the earlier checks; the null branch only
     * reads the current value and writes nothing.
     */
    private Object setPropertyAndDispatchPropertySetEvent(String key, Object value, Object originator) {
        Object oldValue;
        if (value != null) {
            // put returns the previous value, or null when the key was absent, which
            // propertyChanged treats as a change.
            oldValue = properties.put(key, value);
            if (propertyChanged(oldValue, value)) {
                dispatchPropertySetEvent(this, originator, key, oldValue, value);
            }
        } else {
            oldValue = properties.get(key);
        }
        return oldValue;
    }

    /**
     * Decides whether a write is a real change: an absent old value always counts, and two arrays
     * compare by content, so int[]{1,2} replacing int[]{1,2} is not a change.
     */
    private boolean propertyChanged(Object oldValue, Object value) {
        if (oldValue == null) {
            return true;
        } else if (oldValue.getClass().isArray() && value.getClass().isArray()) {
            // Wrapping each value in a one-element Object[] lets deepEquals handle primitive and
            // nested arrays, which equals on arrays would compare by identity.
            return !Arrays.deepEquals(new Object[]{oldValue}, new Object[]{value});
        } else if (!value.equals(oldValue)) {
            return true;
        }
        return false;
    }

    private void dispatchPropertySetEvent(PeerNode node, Object originator, String key, Object oldValue, Object newValue) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("key", key);
        data.put("oldValue", oldValue);
        data.put("newValue", newValue);
        observable.dispatchEvent("propertySet", originator, node, data);
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }

    public void unsetProperty(String key) {
        unsetProperty(key, null);
    }

    /**
     * Both events fire even if the key was absent, carrying a null old value.
     */
    public void unsetProperty(String key, Object originator) {
        Object oldValue = unsetPropertyAndDispatchPropertyUnsetEvent(key, originator);
        dispatchSinglePropertiesUnsetEvent(key, oldValue, originator);
    }

    public void unsetProperties(String[] keys) {
        unsetProperties(keys, null);
    }

    /**
     * Sends one "propertyUnset" per key, then one "propertiesUnset" whose "oldValues" map has
     * every requested key; keys that were absent map to null.
     */
    public void unsetProperties(String[] keys, Object originator) {
        Map<String, Map<String, Object>> propertiesMap = new HashMap<String, Map<String, Object>>();
        propertiesMap.put("oldValues", new HashMap<String, Object>());
        for (String key : keys) {
            Object oldValue = unsetPropertyAndDispatchPropertyUnsetEvent(key, originator);
            propertiesMap.get("oldValues").put(key, oldValue);
        }
        dispatchPropertiesUnsetEvent(this, originator, propertiesMap);
    }

    private Object unsetPropertyAndDispatchPropertyUnsetEvent(String key, Object originator) {
        Object oldValue = properties.remove(key);
        dispatchPropertyUnsetEvent(this, originator, key, oldValue);
        return oldValue;
    }

    private void dispatchPropertyUnsetEvent(PeerNode node, Object originator, String key, Object oldValue) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("key", key);
        data.put("oldValue", oldValue);
        observable.dispatchEvent("propertyUnset", originator, node, data);
    }

    public void setProperties(Map<String, Object> properties) {
        setProperties(properties, null);
    }

    @Override
    public void setProperties(Map<String, Object> properties, Object originator) {
        for (String key: properties.keySet()) {
            if (isInvalidValue(properties.get(key))) {
                throw new IllegalArgumentException("Null, NaN, and Infinite property values are not allowed. Key = " + key + ", " + getType());
            }
        }
        Map<String, Map<String, Object>> propertiesMap = new HashMap<String, Map<String, Object>>();
        propertiesMap.put("oldValues", new HashMap<String, Object>());
        propertiesMap.put("newValues", new HashMap<String, Object>());

        boolean propertiesChanged = false;
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            Object newValue = entry.getValue();
            Object oldValue = setPropertyAndDispatchPropertySetEvent(key, newValue, originator);
            // Repeats the change test on the returned old value, so only keys that really changed
            // go into the batch map.
            if (propertyChanged(oldValue, newValue)) {
                propertiesChanged = true;
                propertiesMap.get("oldValues").put(key, oldValue);
                propertiesMap.get("newValues").put(key, newValue);
            }
        }
        // When nothing changed, no batched event is sent at all.
        if (propertiesChanged) {
            dispatchPropertiesSetEvent(this, originator, propertiesMap);
        }
    }

    /**
     * Rejects null, and NaN or infinite Double and Float values; any other type, including other
     * Number types, is accepted.
     */
    private boolean isInvalidValue(Object value) {
        return value == null ||
                (value instanceof Double && Double.isNaN(((Double) value).doubleValue())) ||
                (value instanceof Double && Double.isInfinite(((Double) value).doubleValue())) ||
                (value instanceof Float && Float.isNaN(((Float) value).floatValue())) ||
                (value instanceof Float && Float.isInfinite(((Float) value).floatValue()));
    }

    private void dispatchPropertiesSetEvent(PeerNode node, Object originator, Map properties) {
        observable.dispatchEvent("propertiesSet", originator, node, properties);
    }

    private void dispatchPropertiesUnsetEvent(PeerNode node, Object originator, Map properties) {
        observable.dispatchEvent("propertiesUnset", originator, node, properties);
    }

    /**
     * Skipped when the value is unchanged, so setting the same value twice fires only on the first
     * call.
     */
    private void dispatchSinglePropertiesSetEvent(String key, Object oldValue, Object newValue, Object originator) {
        if (propertyChanged(oldValue, newValue)) {
            Map<String, Object> oldValuesMap = new HashMap<String, Object>();
            oldValuesMap.put(key, oldValue);
            Map<String, Object> newValuesMap = new HashMap<String, Object>();
            newValuesMap.put(key, newValue);
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("oldValues", oldValuesMap);
            data.put("newValues", newValuesMap);
            observable.dispatchEvent("propertiesSet", originator, this, data);
        }
    }

    /**
     * Unlike the set case, this always fires.
     */
    private void dispatchSinglePropertiesUnsetEvent(String key, Object oldValue, Object originator) {
        Map<String, Object> oldValuesMap = new HashMap<String, Object>();
        oldValuesMap.put(key, oldValue);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("oldValues", oldValuesMap);
        observable.dispatchEvent("propertiesUnset", originator, this, data);
    }

    public void replaceProperties(Map<String, Object> properties) {
        replaceProperties(properties, null);
    }

    /**
     * Three cases: keys in both maps are set (with events only if the value differs), keys only
     * present now are unset, then keys only in the input are added. Example: current {a:1, b:2},
     * input {a:1, c:3}: no events for a, b is unset, c is set.
     */
    @Override
    public void replaceProperties(Map<String, Object> properties, Object originator) {
        for (Object newValue : properties.values()) {
            if (newValue == null) {
                throw new IllegalArgumentException("Null property values are not allowed.");
            }
        }
        // A live view of the concurrent map; its iterator is weakly consistent, so the
        // unsetProperty calls inside the loop do not throw ConcurrentModificationException.
        Set<String> oldKeys = this.properties.keySet();
        Set<String> newKeys = properties.keySet();
        for (String key : oldKeys) {
            if (newKeys.contains(key)) {
                setProperty(key, properties.get(key), originator);
            } else {
                unsetProperty(key, originator);
            }
        }
        for (Object key : newKeys) {
            String keyString = key.toString();
            // Skips keys the first loop already wrote.
            if (!this.properties.containsKey(keyString)) {
                setProperty(keyString, properties.get(keyString), originator);
            }
        }
    }

    public Map<String, Object> getProperties() {
        // Snapshot: later property changes are not reflected in the returned map.
        HashMap<String, Object> p = new HashMap<String, Object>(properties);
        return Collections.unmodifiableMap(p);
    }

    public PeerNode addChild(String type) {
        return addChild(type, null, NO_INDEX, null);
    }

    public PeerNode addChild(String type, Object originator) {
        return addChild(type, null, NO_INDEX, originator);
    }

    public PeerNode addChild(String type, int index) {
        return addChild(type, null, index, null);
    }

    public PeerNode addChild(String type, int index, Object originator) {
        return addChild(type, null, index, originator);
    }

    public PeerNode addChild(String type, Map<String, Object> properties) {
        return addChild(type, properties, NO_INDEX, null);
    }

    public PeerNode addChild(String type, Map<String, Object> properties, Object originator) {
        return addChild(type, properties, NO_INDEX, originator);
    }

    public PeerNode addChild(String type, Map<String, Object> properties, int index) {
        return addChild(type, properties, index, null);
    }

    public PeerNode addChild(String type, Map<String, Object> properties, int index, Object originator) {
        // Gets a generated id; the syncable overload below instead keeps the id the caller gives.
        PeerNodeImpl child = new PeerNodeImpl(type, properties);
        addChild(child, index, originator);
        return child;
    }

    @Override
    public PeerNodeSyncable addChild(String id, String type, Map<String, Object> properties, int index, Object originator) {
        PeerNodeImpl child = new PeerNodeImpl(id, type, properties);
        addChild(child, index, originator);
        return child;
    }

    /**
     * Only PeerNodeImpl children are accepted; "childAdded" is sent after addChildNoEvent has
     * released the lock.
     */
    public void addChild(PeerNode child, int index, Object originator) {
        if (child instanceof PeerNodeImpl) {
            addChildNoEvent((PeerNodeImpl) child, index);
            dispatchChildAddedEvent(child, this, index, originator);
        } else {
            throw new IllegalArgumentException("Node must be a PeerNodeImpl");
        }
    }

    // TODO: Determine the correct behavior if the index is out of range, for now the child is just appended to the list
    void addChildNoEvent(PeerNodeImpl child, int index) {
        // Holds this node's write lock while setParent takes the child's lock, which is the same
        // parent-then-child order lockTree uses.
        lockWrites();
        try {
            // A child already present is not inserted again.
            if (!hasChild(child)) {
                // With 3 children, index 5 or NO_INDEX appends at position 3, while index 1
                // inserts and shifts the old children 1 and 2 to 2 and 3.
                if (index == NO_INDEX || index >= children.size()) {
                    children.add(child);
                } else {
                    children.add(index, child);
                }
                child.setParent(this);
            }
        } finally {
            unlockWrites();
        }
    }

    private void dispatchChildAddedEvent(PeerNode child, PeerNode parent, int index, Object originator) {
        // NO_INDEX becomes size-1, read after the insert, which is where the appended child now
        // sits.
        int childIndex = index == NO_INDEX ? children.size() - 1 : index;
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("child", child);
        data.put("index", childIndex);
        observable.dispatchEvent("childAdded", originator, parent, data);
    }

    public boolean hasChild(PeerNode childNode) {
        lockReads();
        try {
            // contains relies on equals below, which compares id, type, properties, parent id and
            // children rather than identity.
            return childNode instanceof PeerNodeImpl && children.contains(childNode);
        } finally {
            unlockReads();
        }
    }

    @Override
    public boolean hasChild(String id) {
        lockReads();
        try {
            // Linear scan by id over attached children only; detached children are not found here.
            for (PeerNode child : children) {
                if (child.getId().equals(id)) {
                    return true;
                }
            }
        } finally {
            unlockReads();
        }
        return false;
    }

    public PeerNode getChild(int index) {
        lockReads();
        try {
            // An out-of-range index throws IndexOutOfBoundsException from the list.
            return children.get(index);
        } finally {
            unlockReads();
        }
    }

    @Override
    public PeerNode getChild(String id) {
        lockReads();
        try {
            for (PeerNode child : children) {
                if (child.getId().equals(id)) {
                    return child;
                }
            }
        } finally {
            unlockReads();
        }
        // Returns null, not an exception, when no attached child has the id.
        return null;
    }

    public boolean hasChildren() {
        lockReads();
        try {
            return children.size() != 0;
        } finally {
            unlockReads();
        }
    }

    @Override
    public List<PeerNode> getChildren() {
        lockReads();
        try {
            // Copy wrapped read-only, so callers cannot change the children list through it.
            List<PeerNode> c = new ArrayList<PeerNode>(children);
            return Collections.unmodifiableList(c);
        } finally {
            unlockReads();
        }
    }

    @Override
    public int getNumberOfChildren() {
        lockReads();
        try {
            return children.size();
        } finally {
            unlockReads();
        }
    }

    public boolean hasDetachedChildren() {
        lockReads();
        try {
            return !detached.isEmpty();
        } finally {
            unlockReads();
        }
    }

    @Override
    public List<PeerNode> getDetachedChildren() {
        lockReads();
        try {
            List<PeerNode> c = new ArrayList<PeerNode>(detached);
            return Collections.unmodifiableList(c);
        } finally {
            unlockReads();
        }
    }

    public void detach() {
        detach(null);
    }

    /**
     * Builds both events under the parent's write lock, the lock destroy takes before this node's,
     * and dispatches them after release; childRemoved and childDetached share the same data map,
     * with the index taken before the node leaves the parent's children. A node without a parent,
     * or destroyed or moved before the lock is held, is left as it is.
     */
    public void detach(Object originator) {
        Event removedEvent = null;
        Event detachedEvent = null;
        // The parent is read once and locked; the check inside the lock sees if it changed between
        // the read and the lock.
        final PeerNodeImpl lockedParent = parent;
        if (lockedParent == null) {
            return;
        }
        lockedParent.lockWrites();
        try {
            if (parent == lockedParent && !isDetached()) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("child", this);
                // Example: a child at position 2 reports index 2, because the removal happens
                // after this read.
                data.put("index", getParent().getChildIndex(this));
                removedEvent = new EventImpl("childRemoved", originator, getParent(), data);
                detachedEvent = new EventImpl("childDetached", originator, getParent(), data);
                ((PeerNodeImpl)getParent()).detachChild(this);
            }
        } finally {
            lockedParent.unlockWrites();
        }
        // Dispatch the events outside of the write lock
        if (removedEvent != null) {
            // "childRemoved" is sent before "childDetached", both through the parent's
            // dispatchEvent.
            removedEvent.getTarget().dispatchEvent(removedEvent);
            detachedEvent.getTarget().dispatchEvent(detachedEvent);
        }
    }

    /**
     * removeChild takes this node's write lock again, which is reentrant because detach already
     * holds it. The child's parent link is left set, so isDetached can still find it in this list.
     */
    private void detachChild(PeerNodeImpl peerNode) {
        removeChild(peerNode);
        detached.add(peerNode);
    }

    public void reattach() {
        reattach(null);
    }

    /**
     * Appends at the end. The child count is read under the parent's lock, and the nested reattach
     * takes the same lock again reentrantly.
     */
    public void reattach(Object originator) {
        // The parent's lock, as in detach
        final PeerNodeImpl lockedParent = parent;
        if (lockedParent == null) {
            return;
        }
        lockedParent.lockWrites();
        try {
            if (hasParent()) {
                reattach(getParent().getNumberOfChildren(), originator);
            }
        } finally {
            lockedParent.unlockWrites();
        }
    }

    public void reattach(int index) {
        reattach(index, null);
    }

    public void reattach(int index, Object originator) {
        Event event = null;
        // The parent's lock, as in detach
        final PeerNodeImpl lockedParent = parent;
        if (lockedParent == null) {
            return;
        }
        lockedParent.lockWrites();
        try {
            // Does nothing unless this node is currently in its parent's detached list.
            if (isDetached()) {
                ((PeerNodeImpl) getParent()).reattachChild(this, index);
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("child", this);
                // Read after the insert, so it reports the real position: with 2 children,
                // reattach(10) appends at 2 and the event says 2.
                data.put("index", getParent().getChildIndex(this));
                event = new EventImpl("childReattached", originator, getParent(), data);
            }
        } finally {
            lockedParent.unlockWrites();
        }
        // Dispatch the event outside of the write lock
        if (event != null) {
            event.getTarget().dispatchEvent(event);
        }
    }

    private void reattachChild(PeerNodeImpl peerNode, int index) {
        detached.remove(peerNode);
        addChildNoEvent(peerNode, index);
    }

    @Override
    public boolean isDetached() {
        // The parent's lock, as in detach
        final PeerNodeImpl lockedParent = parent;
        if (lockedParent == null) {
            return false;
        }
        lockedParent.lockReads();
        try {
            // True only while the parent lists this node among its detached children; a root is
            // never detached.
            return  hasParent() && getParent().getDetachedChildren().contains(this);
        } finally {
            lockedParent.unlockReads();
        }
    }

    @Override
    public boolean isAncestorDetached() {
        lockReads();
        try {
            // Recurses up to the root and is true if any ancestor sits in its own parent's
            // detached list.
            return hasParent() && (getParent().isDetached() || getParent().isAncestorDetached());
        } finally {
            unlockReads();
        }
    }

    @Override
    public boolean hasDescendant(final String id) {
        // Stops at the first match. The node itself is excluded, and detached subtrees are
        // searched too.
        return accept(new PeerNodeVisitor.Cancellable() {
            @Override
            public boolean visit(PeerNode node) {
                return node.getId().equals(id) && node != PeerNodeImpl.this;
            }
        });
    }

    public PeerNode getDescendant(final String id) {
        // A one-element array lets the anonymous visitor store its result.
        final PeerNode[] descendant = {null};

        accept(new PeerNodeVisitor.Cancellable() {
            @Override
            public boolean visit(PeerNode node) {
                if (node.getId().equals(id) && node != PeerNodeImpl.this) {
                    descendant[0] = node;
                    return true;
                }
                return false;
            }
        });

        if (descendant[0] != null) {
            return descendant[0];
        }

        // An unknown id throws instead of returning null, unlike getChild(String).
        throw new IllegalArgumentException("No descendant found with id: " + id);
    }

    public void destroy() {
        destroy(null);
    }

    /**
     * Locks the parent and the whole subtree for writing, removes every node bottom-up into a
     * queue of events, then sends the queue after unlocking. "subTreeDestroyed" is the only event
     * sent while the locks are held.
     */
    @Override
    public void destroy(Object originator) {
        Queue<Event> events = new LinkedList<Event>();
        List<PeerNodeImpl> lockedNodes = new ArrayList<PeerNodeImpl>(10);
        try {
            lockTree(lockedNodes);
            if (hasParent()) {
                dispatchSubTreeDestroyedEvent(this, originator);
            }
            destroyNodesRecursiveNoLocking(events, originator);
        } finally {
            unlockTree(lockedNodes);
        }

        // FIFO order, leaves first. Example: R has child A, which has child B; destroying A sends
        // childRemoved and childDestroyed on A, destroyed on B, then childRemoved and
        // childDestroyed on R, then destroyed on A.
        while(!events.isEmpty()) {
            Event event = events.poll();
            event.getTarget().dispatchEvent(event);
        }
    }

    /**
     * Same as destroy(): removes the node from its parent and destroys it
     * and all of its children.
     */
    public void remove() {
        destroy();
    }

    /**
     * Children are handled before this node, so each node's events come after its descendants'.
     */
    private void destroyNodesRecursiveNoLocking(Queue<Event> events, Object originator) {
        removeChildrenNoLocking(events, originator);
        if (hasParentNoLock()) {
            // The index is read before removal, and the same data map is shared by both events.
            int index = parent.children.indexOf(this);
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("child", this);
            data.put("index", index);
            events.add(new EventImpl("childRemoved", originator, parent, data));
            events.add(new EventImpl("childDestroyed", originator, parent, data));
            // Removed from both lists because the node may be either attached or detached.
            parent.children.remove(this);
            parent.detached.remove(this);
            // setParent takes this node's write lock, already held through lockTree, so it
            // re-enters without waiting.
            setParent(null);
        }
        events.add(new EventImpl("destroyed", originator, this, new HashMap<String, Object>()));
    }

    private void removeChildrenNoLocking(Queue<Event> events, Object originator) {
        // Attached children are processed first, then detached ones, each copied to a list before
        // the loop.
        List<PeerNodeImpl> copy = new ArrayList<PeerNodeImpl>(children);
        for (PeerNodeImpl child : copy) {
            child.destroyNodesRecursiveNoLocking(events, originator);
            children.remove(child);
        }
        copy = new ArrayList<PeerNodeImpl>(detached);
        for (PeerNodeImpl child : copy) {
            child.destroyNodesRecursiveNoLocking(events, originator);
            detached.remove(child);
        }
    }

    void removeChild(PeerNode child) {
        // Any other PeerNode type is ignored.
        if (child instanceof PeerNodeImpl) {
            lockWrites();
            try {
                children.remove(child);
            } finally {
                unlockWrites();
            }
        }
    }

    private void dispatchSubTreeDestroyedEvent(PeerNode node, Object originator) {
        // The caller already holds this node's write lock from lockTree; a ReentrantReadWriteLock
        // lets the write-lock holder also take the read lock.
        lockReads();
        Map<String, Object> data = null;
        PeerNode eventParent = null;
        try {
            if (parent != null) {
                eventParent = parent;
                data = new HashMap<String, Object>();
                data.put("child", node);
                data.put("index", parent.getChildIndex(this));
            }
        } finally {
            unlockReads();
        }
        if (data != null) {
            // Sent on the parent with the parent as target, before any node has been removed.
            eventParent.dispatchEvent("subTreeDestroyed", originator, eventParent, data);
        }
    }

    private void setParent(PeerNodeImpl parent) {
        lockWrites();
        try {
            this.parent = parent;
        } finally {
            unlockWrites();
        }
    }

    @Override
    public boolean hasParent() {
        lockReads();
        try {
            return parent != null;
        } finally {
            unlockReads();
        }
    }

    // Used internally when we already have a lock on the object
    protected boolean hasParentNoLock() {
        return parent != null;
    }

    @Override
    public PeerNode getParent() {
        lockReads();
        try {
            return parent;
        } finally {
            unlockReads();
        }
    }

    // Used internally when we already have a lock on the object
    protected PeerNodeImpl getParentNoLock() {
        return parent;
    }

    public PeerNode getRoot() {
        PeerNodeImpl root = this;
        // Walks up through the volatile parent field without taking locks.
        while (root.hasParentNoLock()) {
            root = root.getParentNoLock();
        }
        return root;
    }

    @Override
    public int getChildIndex(PeerNode child) {
        // Returns -1 both for another PeerNode type and for a child that is not attached; indexOf
        // compares using equals.
        if (child instanceof PeerNodeImpl) {
            lockReads();
            try {
                return children.indexOf(child);
            } finally {
                unlockReads();
            }
        }
        return -1;
    }

    /**
     * Listener registration and dispatch from here down to the visitor methods pass straight
     * through to the observable.
     */
    public void addPeerEventListener(String type, Observer listener) {
        observable.addPeerEventListener(type, listener);
    }

    public void removePeerEventListener(String type, Observer listener) {
        observable.removePeerEventListener(type, listener);
    }

    public boolean hasPeerEventListener(String type, Observer listener) {
        return observable.hasPeerEventListener(type, listener);
    }

    public void dispatchPeerEvent(String type, PeerNode target, Map<String, Object> data) {
        observable.dispatchPeerEvent(type, target, data);
    }

    public void dispatchPeerEvent(String type, Object originator, PeerNode target, Map<String, Object> data) {
        observable.dispatchPeerEvent(type, originator, target, data);
    }

    public void addPeerNodeListener(PeerNodeListener listener) {
        observable.addPeerNodeListener(listener);
    }

    public void removePeerNodeListener(PeerNodeListener listener) {
        observable.removePeerNodeListener(listener);
    }

    @Override
    public void addEventListener(String type, Observer observer) {
        observable.addEventListener(type, observer);
    }

    public void addSyncEventListener(String type, Observer observer) {
        observable.addSyncEventListener(type, observer);
    }

    @Override
    public void removeEventListener(String type, Observer observer) {
        observable.removeEventListener(type, observer);
    }

    public void removeSyncEventListener(String type, Observer observer) {
        observable.removeSyncEventListener(type, observer);
    }

    @Override
    public boolean hasEventListener(String type, Observer observer) {
        return observable.hasEventListener(type, observer);
    }

    @Override
    public void dispatchEvent(String type, PeerNode target, Map<String, Object> data) {
        observable.dispatchEvent(type, target, data);
    }

    public void dispatchEvent(String type, Object originator, PeerNode target, Map<String, Object> data) {
        observable.dispatchEvent(type, originator, target, data);
    }

    @Override
    public void dispatchEvent(Event event) {
        observable.dispatchEvent(event);
    }

    @Override
    public void accept(PeerNodeVisitor visitor) {
        // Pre-order: this node, then attached children, then detached children. A read lock is
        // held on each node along the current path.
        lockReads();
        try {
            visitor.visit(this);
            for (PeerNode child : children) {
                child.accept(visitor);
            }
            for (PeerNode child : detached) {
                child.accept(visitor);
            }
        } finally {
            unlockReads();
        }
    }

    @Override
    public boolean accept(PeerNodeVisitor.Cancellable visitor) {
        lockReads();
        try {
            // The first visit that returns true ends the walk, and true is passed back up through
            // every level.
            if (visitor.visit(this)) return true;
            for (PeerNode child : children) {
                if (child.accept(visitor)) return true;
            }
            for (PeerNode child : detached) {
                if (child.accept(visitor)) return true;
            }
            return false;
        } finally {
            unlockReads();
        }
    }

    public Map<String, Integer> getVersionVector(String property) {
        if (versionVectors != null && versionVectors.containsKey(property)) {
            // Returns a copy of one property's vector, or null if that property has never been
            // incremented or merged.
            return new HashMap<String, Integer>(versionVectors.get(property));
        }
        return null;
    }

    public Map<String, Map<String, Integer>> getVersionVectors() {
        if (versionVectors != null) {
            // Only the outer map is copied; the per-property maps inside are the same instances.
            HashMap<String, Map<String, Integer>> v = new HashMap<String, Map<String, Integer>>(versionVectors);
            return Collections.unmodifiableMap(v);
        }
        return null;
    }

    /**
     * Example: vector {A:2}, client A, peers [A, B] gives {A:3, B:1}. A client not yet present
     * starts at 1, and peers already present keep their counts.
     */
    public void incrementVersionVector(String property, String clientId, Collection<String> allPeers) {
        Map<String, Integer> versionVector = getOrCreateVersionVector(property);
        Integer current = versionVector.get(clientId);
        versionVector.put(clientId, current == null ? 1 : current + 1);
        for (String peer : allPeers) {
            if(!versionVector.containsKey(peer)) {
                versionVector.put(peer, 1);
            }
        }
    }

    /**
     * Takes the larger value for each client. Example: local {A:3, B:1}, other {A:2.0, C:4} gives
     * {A:3, B:1, C:4}.
     */
    @Override
    public void mergeVersionVectors(String property, Map<String, ?> otherVersionVector) {
        if (otherVersionVector != null) {
            Map<String, Integer> versionVector = getOrCreateVersionVector(property);
            for (Map.Entry<String, ?> entry : otherVersionVector.entrySet()) {
                // Null entries are skipped; a null map leaves the vectors untouched.
                if (entry.getValue() != null) {
                    String clientId = entry.getKey();
                    // Double values are cut to int, and anything else is cast to Integer, so other
                    // number types throw ClassCastException.
                    int value = (entry.getValue() instanceof Double) ? ((Double) entry.getValue()).intValue() : ((Integer) entry.getValue()).intValue();
                    if (versionVector.containsKey(clientId)) {
                        versionVector.put(clientId, Math.max(value, versionVector.get(clientId)));
                    } else {
                        versionVector.put(clientId, value);
                    }
                }
            }
        }
    }

    /**
     * Creates the outer map and the property's inner map on demand, so the caller always gets a
     * map it can write to.
     */
    private Map<String, Integer> getOrCreateVersionVector(String property) {
        if (versionVectors == null) {
            versionVectors = new HashMap<String, Map<String, Integer>>();
        }
        if (!versionVectors.containsKey(property)) {
            versionVectors.put(property, new HashMap<String, Integer>());
        }
        return versionVectors.get(property);
    }

    /**
     * Locks the parent first, then this node, then every descendant depth-first (attached before
     * detached), appending each to lockedNodes in acquisition order so unlockTree can release in
     * reverse. The parent is read once, so a destroy or move meanwhile can't change it in between.
     */
    void lockTree(List<PeerNodeImpl> lockedNodes) {
        final PeerNodeImpl lockedParent = parent;
        if (lockedParent != null) {
            lockedParent.lockWrites();
            lockedNodes.add(lockedParent);
        }
        lockWrites();
        lockedNodes.add(this);
        lockChildren(lockedNodes);
    }

    void unlockTree(List<PeerNodeImpl> lockedNodes) {
        // Releases in the reverse of the order the locks were taken.
        for (int i = lockedNodes.size() - 1; i >= 0; --i) {
            lockedNodes.get(i).unlockWrites();
        }
    }

    /**
     * Depth-first recursion that locks each child before that child's own subtree, matching the
     * order in lockTree.
     */
    void lockChildren(List<PeerNodeImpl> lockedNodes) {
        for (PeerNodeImpl child : children) {
            child.lockWrites();
            lockedNodes.add(child);
            child.lockChildren(lockedNodes);
        }
        for (PeerNodeImpl child : detached) {
            child.lockWrites();
            lockedNodes.add(child);
            child.lockChildren(lockedNodes);
        }
    }

    /**
     * Same order as lockTree but with read locks; toString uses it to get a stable view of the
     * tree.
     */
    void lockTreeReads(List<PeerNodeImpl> lockedNodes) {
        final PeerNodeImpl lockedParent = parent;
        if (lockedParent != null) {
            lockedParent.lockReads();
            lockedNodes.add(lockedParent);
        }
        lockReads();
        lockedNodes.add(this);
        lockChildrenReads(lockedNodes);
    }

    void unlockTreeReads(List<PeerNodeImpl> lockedNodes) {
        for (int i = lockedNodes.size() - 1; i >= 0; --i) {
            lockedNodes.get(i).unlockReads();
        }
    }

    void lockChildrenReads(List<PeerNodeImpl> lockedNodes) {
        for (PeerNodeImpl child : children) {
            child.lockReads();
            lockedNodes.add(child);
            child.lockChildrenReads(lockedNodes);
        }
        for (PeerNodeImpl child : detached) {
            child.lockReads();
            lockedNodes.add(child);
            child.lockChildrenReads(lockedNodes);
        }
    }

    /**
     * Retries tryLock every 20 ms until it succeeds and ignores interrupts, so the call only
     * returns once the lock is held. A thread that already holds the lock gets it again at once.
     */
    void lockWrites() {
        boolean locked = false;
        while (!locked) {
            try {
                locked = writeLock.tryLock(20, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
        }
    }

    void unlockWrites() {
        writeLock.unlock();
    }

    /**
     * Same retry loop for the shared read lock.
     */
    void lockReads() {
        boolean locked = false;
        while (!locked) {
            try {
                locked = readLock.tryLock(20, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
        }
    }

    void unlockReads() {
        readLock.unlock();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PeerNodeImpl)) return false;

        PeerNodeImpl peerNode = (PeerNodeImpl) o;

        // Comparing the children lists calls equals on each child, so the whole subtree is
        // compared.
        if (!children.equals(peerNode.children)) return false;
        if (!detached.equals(peerNode.detached)) return false;

        if (!id.equals(peerNode.id)) return false;
        // The parent is compared by id only, since calling equals on it would compare its children
        // and come back to this node.
        if (parent != null ? (peerNode.parent == null || !parent.getId().equals(peerNode.getParent().getId())) : peerNode.parent != null) return false;
        if (!properties.equals(peerNode.properties)) return false;
        if (!type.equals(peerNode.type)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Id only, which stays consistent with equals because equal nodes must have equal ids.
        return id.hashCode();
    }

    @Override
    public String toString() {
        List<PeerNodeImpl> nodes = new ArrayList<PeerNodeImpl>();
        // Read-locks the parent and the subtree for the whole rendering, then releases them in
        // reverse order.
        lockTreeReads(nodes);
        try {
            return toString(0);
        } finally {
            unlockTreeReads(nodes);
        }
    }

    private String toString(int depth) {
        StringBuilder sb = new StringBuilder();
        // Four spaces of indent per depth level. Detached children are not printed, and the parent
        // is shown by id only.
        for (int i = 0; i < depth; i++) {
            sb.append("    ");
        }
        sb.append("PeerNodeImpl");
        sb.append("{id='").append(id).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", properties=").append(properties);
        sb.append(", parent=").append(parent == null ? "null" : parent.getId());
        sb.append(", children=[");
        for (PeerNodeImpl child : children) {
            sb.append("\n");
            sb.append(child.toString(depth + 1));
        }
        sb.append("]}");
        return sb.toString();
    }
}
