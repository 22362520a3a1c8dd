package com.mathworks.peermodel;

import com.mathworks.peermodel.events.ObservableSyncable;

import java.util.Map;

/**
 * Adds the operations sync needs on top of PeerModelManager: root creation with a known ID,
 * snapshots, merges and read locking.
 */
public interface PeerModelManagerSyncable extends PeerModelManager, ObservableSyncable {

    /**
     * Name used to mark a child that is being moved.
     */
    public final static String CHILD_MOVING = "childMoving";

    // Syncable methods
    /**
     * Sets the root node on this peer. Use this method instead of {@link PeerNode#addChild(String)}
     * when adding the first node.
     *
     * @param id ID of root node (root nodes on different peers will have the same ID if their peer model trees were intially synced).
     * @param type Type of new node to create (e.g. "com.mathworks.Workspace").
     * @return The new root node on this peer.
     */
    public PeerNode setRoot(final String id, final String type, final Map<String, Object> props, final Object source);

    /**
     * Creates a snapshot of the property model, and prevents tree modifications
     * until it is unlocked with {@link #unlockTreeReads}.
     * @return Snapshot of the property model.
     * @see #unlockTreeReads(Object)
     */
    public Object lockTreeReads();

    /**
     * Unlocks the tree, and allows it to be modified.
     * @see #lockTreeReads()
     */
    public void unlockTreeReads(final Object obj);

    /**
     * @return Snapshot of the whole family tree (nodes and version vectors).
     */
    Map<String, Object> snapshot();

    /**
     * @return Snapshot of the specified node and all its children (recursively).
     */
    Map<String, Object> snapshotNodesRecursive(PeerNode node, final int maxDepth);

    /**
     * @return Snapshot of the specified node.
     */
    Map<String, Object> snapshotNode(PeerNode node);

    /**
     * Merges two snapshot objects so there may be duplicate nodes with a shared id.
     * @param in Snapshot to merge with the current snapshot state.
     */
    void mergeFromSnapshot(final Map<String,Object> in, final Object source);

    /**
     * Updates this PeerModelManager with a new snapshot. This new snapshot will overwrite
     * what is currently in the PeerModelManager. Copies on other remote peers under the same root node
     * will be deleted if they do not exist in the new snapshot.
     * @param in
     */
    void updateFromSnapshot(final Map<String, Object> in, final Object source);

    /**
     * Updates local PeerModelManager with a new snapshot. This new snapshot will overwrite
     * what is currently in the PeerModelManager. Copies on other remote peers under the same root node
     * will be deleted if they do not exist in the new snapshot.
     *
     * @param node  Local model node to be modified.
     * @param in    New snapshot of the model.
     * @param sync  Whether to sync remote peers on this change.
     */
    public void updateNodeRecursiveFromSnapshot(final PeerNodeSyncable node, final Map<String, Object> in, final boolean sync, final Object source);
}
