/*
 * Keeps the single root of a peer-node tree and routes tree-wide lookups, moves, sync toggling and
 * event traffic through one shared ObservableImpl. State changes and their checks run under the
 * manager's monitor. The events for those changes (rootSet, childMoving/childMoved, syncChanged)
 * are built there but dispatched after the lock is released, so listeners can call back into the
 * manager. The snapshot side turns a subtree into nested maps with id, type, properties, index,
 * versionVectors and children. It also reconciles the live tree against such maps: it destroys
 * children missing from the data, adds new ones, reorders the rest with move, and then recurses.
 */
package com.mathworks.peermodel.impl;

import com.mathworks.peermodel.PeerModelManagerSyncable;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.PeerNodeSyncable;
import com.mathworks.peermodel.PeerNodeVisitor;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.Observer;
import com.mathworks.peermodel.events.PeerModelListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is the implementation of the Model for the Peer Model system.
 * 
 */
public class PeerModelManagerImpl implements PeerModelManagerSyncable {
    
    /**
     * Sentinel meaning "append at the end": move clamps the index it reports in its events to the
     * child count. For example, a different parent with 3 children gives min(MAX_VALUE, 3) = 3.
     */
    private static final int NO_INDEX = Integer.MAX_VALUE;

    /**
     * The root node of the tree.
     */
    private volatile RootPeerNodeImpl root = null;

    /**
     * Package-private and volatile, so classes in this package can read the flag without taking
     * the manager lock; writes happen only inside setSyncEnabled's synchronized block.
     */
    volatile boolean syncEnabled = false;

    /**
     * Holds every listener registration; all add, remove, has and dispatch methods below delegate
     * to it unchanged.
     */
    private final ObservableImpl observable = new ObservableImpl();

    public PeerNode setRoot(String type){
        // The cast picks the (String, Object) overload; a bare null would be ambiguous with the
        // (String, Map) overload.
        return setRoot(type, (Object) null);
    }

    public PeerNode setRoot(String type, Object originator){
        return setRoot(type, null, originator);
    }

    public PeerNode setRoot(String type, Map<String, Object> properties){
        return setRoot(null, type, properties, null);
    }

    public PeerNode setRoot(String type, Map<String, Object> properties, Object originator){
        return setRoot(null, type, properties, originator);
    }

    /**
     * All setRoot overloads end here, with a null id or null properties where the caller gave
     * none. A root can be set only while none exists, so a second call fails until the current
     * root is destroyed, which clears the field through unsetRoot.
     */
    public PeerNode setRoot(String id, String type, Map<String, Object> properties, Object originator){
        synchronized(this) {
            if (root != null) {
                throw new UnsupportedOperationException("Root property has already been set." + "Please use destroy() to destroy the node.");
            }
            root = new RootPeerNodeImpl(id, type, properties);
            // The root needs the manager so its destroy can clear this field and dispatch
            // rootDestroyed/rootUnset through the same observable.
            root.setManager(this);
        }
        
        //Dispatch an event saying that the root was set
        dispatchRootSetEvent(root, originator);
        
        return root;
        
    }
    
    /**
     * rootSet carries the new root as target and an empty data map.
     */
    private void dispatchRootSetEvent(PeerNode root, Object originator){
        dispatchEvent("rootSet", originator, root, new HashMap<String, Object>());
    }

    public synchronized boolean hasRoot(){
        return root != null;
    }

    public synchronized PeerNode getRoot(){
        return root;
    }
    
    public void move(PeerNode nodeToMove, PeerNode newParent){
        move(nodeToMove,newParent, NO_INDEX, null);
    }
    
    public void move(PeerNode nodeToMove, PeerNode newParent, Object originator){
        move(nodeToMove,newParent, NO_INDEX, originator);
    }

    public void move(PeerNode nodeToMove, PeerNode newParent, final int index){
        move(nodeToMove,newParent, index, null);
    }
    
    /**
     * Validates and computes indices under the lock, then fires childMoving, then detaches and
     * reattaches under the lock again, then fires childMoved. Listeners are thus notified outside
     * the lock, before and after the tree changes.
     */
    public void move(PeerNode nodeToMove, PeerNode newParent, final int index, Object originator){
        
        PeerNode oldParent;
        final int oldIndex;
        final int newIndex;
        
        synchronized (this) {
            
            // Rejects cycles: a node cannot become its own child or land under one of its
            // descendants.
            if (newParent == nodeToMove || nodeToMove.hasDescendant(newParent.getId())) {
                throw new IllegalArgumentException("Cannot move a node to be a child or descendant of itself.");
            }
            if (nodeToMove == root) {
                throw new IllegalArgumentException("Can not move root node.");
            }
            if (!nodeToMove.hasParent()) {
                throw new IllegalArgumentException("Can not move destroyed node.");
            }
            // The root has no parent yet is a valid target, so it is exempt from the
            // destroyed-node check.
            if (root != newParent && !newParent.hasParent()) {
                throw new IllegalArgumentException("Can not move to destroyed node.");
            }
            // Both nodes must belong to the same tree; checkSameNamespace compares their roots by
            // identity.
            if (!checkSameNamespace(nodeToMove, newParent)) {
                throw new UnsupportedOperationException("Can not move between namespaces.");
            }
            if (!(nodeToMove instanceof PeerNodeImpl)) {
                throw new IllegalArgumentException("Nodes must be PeerNodeImpl instances.");
            }
            
            oldParent = nodeToMove.getParent();

            if (oldParent == null){
                throw new IllegalArgumentException("Can not move destroyed node.");
            }
            
            // Captured before removal so both events report where the node came from.
            oldIndex = oldParent.getChildIndex(nodeToMove);
            // Within the same parent the node is removed first, so the last valid slot is count-1.
            // With 4 children and index 10 that gives 3, while moving to another 4-child parent
            // gives 4.
            if (nodeToMove.getParent() == newParent) {
                newIndex = Math.max(0, Math.min(index, newParent.getNumberOfChildren() - 1));
            } else {
                newIndex = Math.max(0, Math.min(index, newParent.getNumberOfChildren()));
            }
            
        }
        
        // Dispatched before the tree changes, so childMoving listeners still see the node under
        // its old parent.
        dispatchChildMovingEvent(nodeToMove, oldParent, newParent, oldIndex, newIndex, originator);
        
        // Remove and add share one lock so other synchronized manager methods never observe the
        // node between parents. addChildNoEvent is used because move fires its own events.
        synchronized (this){

            ((PeerNodeImpl) oldParent).removeChild(nodeToMove);
            ((PeerNodeImpl) newParent).addChildNoEvent((PeerNodeImpl) nodeToMove, index);
            
        }
        
        dispatchChildMovedEvent(nodeToMove, oldParent, newParent, oldIndex, newIndex, originator);

    }
    
    /**
     * Both move events share the payload keys oldParent, newParent, oldIndex and newIndex; only
     * the event type differs.
     */
    private void dispatchChildMovingEvent(PeerNode node, PeerNode oldParent, PeerNode newParent, int oldIndex, int newIndex, Object originator){
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("oldParent", oldParent);
        data.put("newParent", newParent);
        data.put("oldIndex", oldIndex);
        data.put("newIndex", newIndex);
        dispatchEvent("childMoving", originator, node, data);
    }
    
    private void dispatchChildMovedEvent(PeerNode node, PeerNode oldParent, PeerNode newParent, int oldIndex, int newIndex, Object originator){
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("oldParent", oldParent);
        data.put("newParent", newParent);
        data.put("oldIndex", oldIndex);
        data.put("newIndex", newIndex);
        dispatchEvent("childMoved", originator, node, data);
    }
    
    /**
     * Two nodes are in one namespace when their getRoot results are the same object.
     */
    private boolean checkSameNamespace(PeerNode node1, PeerNode node2){
        PeerNode root1 = ((PeerNodeImpl) node1).getRoot();
        PeerNode root2 = ((PeerNodeImpl) node2).getRoot();
        
        return root1 == root2;
    }

    public void setSyncEnabled(boolean enabled){
        setSyncEnabled(enabled, null);
    }
    
    /**
     * Fires syncChanged only when the value actually changes. The event's target is the manager
     * itself, not a node, and it is dispatched after the lock is released.
     */
    public void setSyncEnabled(boolean enabled, Object originator){
        boolean doEvent = false;
        Map<String, Object> data = new HashMap<String, Object>();
        
        synchronized (this){
            if (syncEnabled != enabled) {
                syncEnabled = enabled;
                data.put("syncEnabled", syncEnabled);
                doEvent = true;
            }
        }
        
        if (doEvent){
            dispatchEvent(new EventImpl("syncChanged", originator, this, data));
        }
    }

    public synchronized boolean isSyncEnabled(){
        return syncEnabled;
    }

    /**
     * Returns false rather than throwing when there is no root, unlike getById.
     */
    public synchronized boolean hasById(String id){
        return hasRoot() && (root.getId().equals(id) || root.hasDescendant(id));
    }
    
    /**
     * The root is matched directly; any other id is resolved by the root's descendant search. With
     * no root it throws instead of returning.
     */
    public synchronized PeerNode getById(String id){
        
        if (hasRoot()) {
            
            if (root.getId().equals(id)) {
                return root;
            }
            
            return root.getDescendant(id);
            
        } else {
            throw new IllegalArgumentException("No root node exists");
        }
        
    }
    
    /**
     * Walks the whole tree with a visitor and collects nodes whose type equals the argument. With
     * no root the result is an empty list.
     */
    public Collection<PeerNode> getByType(final String type){
        final Collection<PeerNode> nodes = new ArrayList<PeerNode>();
        
        if (hasRoot()) {
            getRoot().accept(new PeerNodeVisitor() {
                
                public void visit(PeerNode node) {
                    if (node.getType().equals(type)) {
                        nodes.add(node);
                    }
                }
                
            });
        }
        
        return nodes;
    }
    
    /**
     * Same type filter, but starting from the given node and without checking whether a root
     * exists.
     */
    public Collection<PeerNode> getByType(PeerNode node, final String type){
        final Collection<PeerNode> nodes = new ArrayList<PeerNode>();
        
        node.accept(new PeerNodeVisitor() {
            
            public void visit(PeerNode node) {
                if (node.getType().equals(type)) {
                    nodes.add(node);
                }
            }
            
        });
        
        return nodes;
    }
    
    /**
     * A node matches only if it has the key and its stored value equals the given value, compared
     * with the stored value's equals.
     */
    public Collection<PeerNode> getByProperty(final String key, final Object value){
        final Collection<PeerNode> nodes = new ArrayList<PeerNode>();
        
        if (hasRoot()) {
            getRoot().accept(new PeerNodeVisitor() {
                
                public void visit(PeerNode node) {
                    if (node.hasProperty(key) && node.getProperty(key).equals(value)) {
                        nodes.add(node);
                    }
                }
                
            });
        }
        
        return nodes;
    }
    
    /**
     * Property filter over the subtree visited from the given node, with no root check.
     */
    public Collection<PeerNode> getByProperty(PeerNode node, final String key, final Object value){
        final Collection<PeerNode> nodes = new ArrayList<PeerNode>();
        
        node.accept(new PeerNodeVisitor() {
            
            public void visit(PeerNode node) {
                if (node.hasProperty(key) && node.getProperty(key).equals(value)) {
                    nodes.add(node);
                }
            }
            
        });
        
        return nodes;
    }

    /**
     * Adds a listener to be notified of changes in model state.
     * 
     * @param listener The listener to add
     */
    public void addPeerModelListener(PeerModelListener listener){
        observable.addPeerModelListener(listener);
    }

    /**
     * Removes a listener previously added with addPeerModelListener().
     * 
     * @param listener The listener to remove
     */
    public void removePeerModelListener(PeerModelListener listener){
        observable.removePeerModelListener(listener);
    }

    /**
     * Listener registration by event type; the plain, sync and peer variants below each map to the
     * matching ObservableImpl method with the same arguments.
     */
    public void addEventListener(String type, Observer observer){
        observable.addEventListener(type, observer);
    }

    public void addSyncEventListener(String type, Observer observer){
        observable.addSyncEventListener(type, observer);
    }

    public void removeEventListener(String type, Observer observer){
        observable.removeEventListener(type, observer);
    }

    public void removeSyncEventListener(String type, Observer observer){
        observable.removeSyncEventListener(type, observer);
    }

    public boolean hasEventListener(String type, Observer observer){
        return observable.hasEventListener(type, observer);
    }

    /**
     * Dispatch overloads without an originator leave that choice to the observable.
     */
    public void dispatchEvent(String type, PeerNode target, Map<String, Object> data){
        observable.dispatchEvent(type, target, data);
    }
    
    public void dispatchEvent(String type, Object originator, PeerNode target, Map<String, Object> data){
        observable.dispatchEvent(type, originator, target, data);
    }

    public void dispatchEvent(Event event){
        observable.dispatchEvent(event);
    }

    public void addPeerEventListener(String type, Observer observer){
        observable.addPeerEventListener(type, observer);
    }

    public void removePeerEventListener(String type, Observer observer){
        observable.removePeerEventListener(type, observer);
    }

    public boolean hasPeerEventListener(String type, Observer observer){
        return observable.hasPeerEventListener(type, observer);
    }

    public void dispatchPeerEvent(String type, PeerNode target, Map<String, Object> data){
        observable.dispatchPeerEvent(type, target, data);
    }
    
    public void dispatchPeerEvent(String type, Object originator, PeerNode target, Map<String, Object> data){
        observable.dispatchPeerEvent(type, originator, target, data);
    }

    /**
     * Returns the list of nodes whose read locks were taken, or an empty list when there is no
     * root. That list must be passed back unchanged to unlockTreeReads.
     */
    public synchronized Object lockTreeReads(){
        List<PeerNodeImpl> lockedNodes = new ArrayList<PeerNodeImpl>();
        
        if (root != null) {
            root.lockTreeReads(lockedNodes);
        }
        
        return lockedNodes;
    }

    public synchronized void unlockTreeReads(Object locks){
        
        // Any token that is not a List is ignored, and so is any list element that is not a
        // PeerNodeImpl.
        if (locks instanceof List<?>) {
            List<?> lockedNodes = (List<?>) locks;
            // Unlocks in reverse of the order the nodes were locked.
            for (int i = lockedNodes.size() - 1; i >= 0; i--) {
                if (lockedNodes.get(i) instanceof PeerNodeImpl) {
                    ((PeerNodeImpl) lockedNodes.get(i)).unlockReads();
                }
            }
        }
        
    }

    /**
     * The result holds a single "root" entry with the whole tree, or is empty when there is no
     * root.
     */
    public synchronized Map<String, Object> snapshot() {
        Map<String, Object> data = new HashMap<String, Object>();
        
        if (root != null) {
            data.put("root", snapshotNodesRecursive(root, 0));
        }
        
        return data;
    }
    
    /**
     * Read-locks the node and its subtree for the serialization, and the finally block releases
     * the locks even if serialization throws.
     */
    public synchronized Map<String, Object> snapshotNodesRecursive(PeerNode node, int index) {
        
        if (node instanceof PeerNodeImpl) {
            
            List<PeerNodeImpl> lockedNodes = new ArrayList<PeerNodeImpl>();
            ((PeerNodeImpl) node).lockTreeReads(lockedNodes);
            try {
                return snapshotNodesRecursiveNoLock((PeerNodeImpl) node, 0);
            } finally {
                ((PeerNodeImpl) node).unlockTreeReads(lockedNodes);
            }
            
        } else {
            throw new IllegalArgumentException("Node must be a PeerNodeImpl");
        }
        
    }
    
    /**
     * Locks only the given node and returns its flat record, without a children entry.
     */
    public synchronized Map<String, Object> snapshotNode(PeerNode node){
        if (node instanceof PeerNodeImpl) {
            
            ((PeerNodeImpl) node).lockReads();
            try {
                return snapshotNodeNoLock((PeerNodeImpl) node, 0);
            } finally {
                ((PeerNodeImpl) node).unlockReads();
            }
            
        } else {
            throw new IllegalArgumentException("Node must be a PeerNodeImpl");
        }
    }

    /**
     * Reconciles the tree with a snapshot, passing merging=true, so properties of existing nodes
     * go through setProperties rather than replaceProperties.
     */
    public synchronized void mergeFromSnapshot(Map<String, Object> data, Object originator){
        Map rootData = (Map) data.get("root");
        
        // The root is dropped when the snapshot has no root or its id or type differs. Its destroy
        // calls unsetRoot, so root is null by the time the branches below test it.
        if (root != null && (rootData == null || !rootData.get("id").equals(getRoot().getId()) || !rootData.get("type").equals(getRoot().getType()))) {
            // If the model already has a root and it is not the one contained in the snapshot, then
            // destroy that model. If a null root exists in the snapshot, destroy our root as well.
            root.destroy(originator);
        }
        
        if (rootData != null) {
            boolean updateProps = true;
            
            // A freshly created root already takes the snapshot's properties, so updateProps is
            // turned off to avoid applying them twice.
            if (root == null && rootData.get("properties") instanceof Map) {
                // If the model has no root, create it with the snapshot's properties so they
                // need no further update
                updateProps = false;
                setRoot((String) rootData.get("id"), (String) rootData.get("type"), getDataProperties(rootData), originator);
                
            } else if (!hasRoot()) {
                // If the snapshot has no properties map, setup a root with the same id and
                // type as in the snapshot and empty properties
                updateProps = false;
                setRoot((String) rootData.get("id"), (String) rootData.get("type"), new HashMap<String, Object>(), originator);
            }
            // Whether we've just made the root or if it was already there, update the root now
            updateNodeRecursiveFromSnapshot((PeerNodeSyncable) getRoot(), rootData, updateProps, true, originator);
        }
    }

    /**
     * Same steps as mergeFromSnapshot except merging=false, so existing nodes' properties go
     * through replaceProperties.
     */
    public synchronized void updateFromSnapshot(Map<String, Object> data, Object originator){
        Map rootData = (Map) data.get("root");
        
        if (root != null && (rootData == null || !rootData.get("id").equals(getRoot().getId()) || !rootData.get("type").equals(getRoot().getType()))) {
            // If the model already has a root and it is not the one contained in the snapshot, then
            // destroy that model. If a null root exists in the snapshot, destroy our root as well.
            root.destroy(originator);
        }
        
        if (rootData != null) {
            boolean updateProps = true;
            
            if (root == null && rootData.get("properties") instanceof Map) {
                // If the model has no root, create it with the snapshot's properties so they
                // need no further update
                updateProps = false;
                setRoot((String) rootData.get("id"), (String) rootData.get("type"), getDataProperties(rootData), originator);
                
            } else if (!hasRoot()) {
                // If the snapshot has no properties map, setup a root with the same id and
                // type as in the snapshot and empty properties
                updateProps = false;
                setRoot((String) rootData.get("id"), (String) rootData.get("type"), new HashMap<String, Object>(), originator);
            }
            // Whether we've just made the root or if it was already there, update the root now
            updateNodeRecursiveFromSnapshot((PeerNodeSyncable) getRoot(), rootData, updateProps, false, originator);
        }
    }

    /**
     * Convenience form that always runs in non-merging mode.
     */
    public synchronized void updateNodeRecursiveFromSnapshot(PeerNodeSyncable node, Map data, boolean replaceProps, Object originator){
        updateNodeRecursiveFromSnapshot(node, data, replaceProps, false, originator);
    }
    
    /**
     * Order matters: version vectors are merged first, then properties, then missing children are
     * destroyed, new ones added, existing ones reordered, and finally every child is recursed into
     * by position.
     */
    public synchronized void updateNodeRecursiveFromSnapshot(PeerNodeSyncable node, Map data, boolean replaceProps, boolean merging, Object originator){
        
        // versionVectors maps a key to a nested map; each entry is merged into the node
        // separately, and a missing or non-map value skips the step.
        if (data.containsKey("versionVectors") && data.get("versionVectors") instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> vector = (Map<String, Object>) data.get("versionVectors");
            
            for (Map.Entry<String, Object> entry : vector.entrySet()) {
                node.mergeVersionVectors(entry.getKey(), (Map) entry.getValue());
            }
        }
        
        Map<String, Object> properties = getDataProperties(data);
        
        // replaceProps is false for nodes created from this same data, whose properties were set
        // at creation.
        if (replaceProps) {
            if(merging){
                node.setProperties(properties, originator);
            } else {
                node.replaceProperties(properties, originator);
            }
        }
        
        // Stale children go first so they no longer occupy positions when new children are
        // inserted and indices compared.
        destroyOldChildren(node, data, originator);
        
        // The new children are remembered so the recursion below does not reapply their
        // properties.
        List<PeerNode> newChildren = addNewChildren(node, data, originator);
        
        updateChildIndices(node, data, originator);
        
        // Recursion pairs the i-th live child with the i-th data entry, which relies on the
        // previous three steps having made the two orders agree.
        updateChildren(node, data, newChildren, merging, originator);
        
    }

    /**
     * The caller must already hold the subtree read locks. Each child's index is its position in
     * node.children, starting at 0.
     */
    private Map<String, Object> snapshotNodesRecursiveNoLock(PeerNodeImpl node, int index){
        Map<String, Object> data = snapshotNodeNoLock(node, index);
        
        Object[] children = new Object[node.getNumberOfChildren()];
        int childIndex = 0;
        
        for (PeerNodeImpl child : node.children) {
            children[childIndex] = snapshotNodesRecursiveNoLock(child, childIndex);
            childIndex++;
        }
        
        data.put("children", children);
        
        return data;
    }

    private Map<String, Object> snapshotNodeNoLock(PeerNodeImpl node, int index){
        Map<String, Object> data = new HashMap<String, Object>();
        
        data.put("id", node.getId());
        data.put("type", node.getType());
        data.put("properties", node.getProperties());
        // Stored as a double, so the snapshot carries the index as a Double rather than an
        // Integer.
        data.put("index", (double) index);
        
        // The versionVectors key is omitted when null, and the reconcile path then skips its merge
        // step.
        Object versionVectors = node.getVersionVectors();
        
        if (versionVectors != null) {
            data.put("versionVectors", versionVectors);
        }
        
        return data;
    }

    /**
     * Destroys each current child whose id-and-type pair appears in no data entry; a child whose
     * id matches but whose type differs is destroyed too.
     */
    private void destroyOldChildren(PeerNode node, Map data, Object originator){
        List<PeerNode> children = node.getChildren();
        
        for (PeerNode child : children) {
            
            if (!dataHasChild(data, child)) {
                // If the child being iterated over is not in the new data, it should be removed.
                child.destroy(originator);
            }
            
        }
    }

    /**
     * Adds children whose id is not yet present, at their data position. For data [a,b,c] and live
     * children [a,c], b is added at index 1.
     */
    private List<PeerNode> addNewChildren(PeerNodeSyncable node, Map data, Object originator){
        Object[] childrenData = getChildrenData(data);
        List<PeerNode> newChildren = new ArrayList<PeerNode>();
        
        if (childrenData != null) {
            
            for (int i = 0; i < childrenData.length; i++) {
                Map child = (Map) childrenData[i];
                
                if (!node.hasChild((String) child.get("id"))) {
                    // If it is a new child that is not in the current model, we add it here.
                    newChildren.add(node.addChild((String) child.get("id"), (String) child.get("type"), getDataProperties(child), i, originator));
                }
            }
        }
        
        return newChildren;
    }

    /**
     * Moves existing children whose live position differs from their data position. For live [c,a]
     * and data [a,c], a moves to 0 at i=0, and c is already at 1 at i=1.
     */
    private void updateChildIndices(PeerNode node, Map data, Object originator){
        Object[] childrenData = getChildrenData(data);
        
        if (childrenData != null) {
            
            for (int i = 0; i < childrenData.length; i++) {
                Map child = (Map) childrenData[i];
                PeerNode childNode = node.getChild((String) child.get("id"));
                
                // Both the parent and the child must still be attached (or the parent must be the
                // root), since move rejects destroyed nodes; the move is skipped when the index
                // already matches.
                if ((node.hasParent() || node == getRoot()) && childNode != null && childNode.hasParent() && node.getChildIndex(childNode) != i) {
                    // If the index of the new child does not match what we have, but the child still
                    // exists somewhere in the tree, only move the child, don't actually destroy it.
                    move(childNode, node, i, originator);
                }
                
            }
        }
    }

    /**
     * Recurses into every child with its positional data entry, replacing properties only for
     * children that existed before this pass.
     */
    private void updateChildren(PeerNode node, Map data, List<PeerNode> newChildren, boolean merging, Object originator){
        List<PeerNode> children = node.getChildren();
        Object[] childrenData = getChildrenData(data);
        
        for (int i = 0; i < children.size(); i++) {
            Map childData = (Map) childrenData[i];
            PeerNodeSyncable childNode = (PeerNodeSyncable) children.get(i);
    
            updateNodeRecursiveFromSnapshot(childNode, childData, !newChildren.contains(childNode), merging, originator);
        }
        
    }

    /**
     * A child counts as present only when an entry matches both its id and its type; with no
     * children data the answer is false.
     */
    private boolean dataHasChild(Map data, PeerNode childNode){
        Object[] childrenData = getChildrenData(data);
        
        if (childrenData != null) {
            //Loop through the children in the data
            
            for (Object childData : childrenData) {
                Map child = (Map) childData;
                
                if (child.get("id").equals(childNode.getId()) && child.get("type").equals(childNode.getType())) {
                    // If the child id and type match the node passed in, we say it has the child
                    return true;
                }
                
            }
        }
        
        return false;
    }

    /**
     * Accepts children as either a List or an Object[], the form snapshotNodesRecursiveNoLock
     * produces. A missing key yields null, and any other type fails the array cast with
     * ClassCastException.
     */
    protected Object[] getChildrenData(Map data){
        Object[] childrenData = null;
        
        if (data.get("children") != null) {
            
            if (data.get("children") instanceof List) {
                childrenData = ((List) data.get("children")).toArray();
            } else {
                childrenData = (Object[]) data.get("children");
            }
            
        }
        
        return childrenData;
    }

    /**
     * Returns the snapshot's own properties map without copying it, or a new empty map when the
     * key is absent or not a Map.
     */
    protected Map<String, Object> getDataProperties(Map data){
        Map<String, Object> properties;
        
        if (data.get("properties") instanceof Map) {
            properties = (Map<String, Object>) data.get("properties");
        } else {
            properties = new HashMap<String, Object>();
        }
        
        return properties;
    }
    
    /**
     * Called by RootPeerNodeImpl.destroy after its subtree is torn down, so that setRoot can
     * succeed again.
     */
    synchronized void unsetRoot(){
        root = null;
    }
}
