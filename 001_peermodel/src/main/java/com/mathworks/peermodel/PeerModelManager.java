package com.mathworks.peermodel;

import com.mathworks.peermodel.events.PeerModelListenable;

import java.util.Collection;
import java.util.Map;

public interface PeerModelManager extends PeerModelListenable {
    // Tree structure
    /**
     * Sets the root node on this peer. Use this method instead of {@link PeerNode#addChild(String)}
     * when adding the first node. If this model is sync-enabled, this might overwrite a node
     * created by a remote peer.
     *
     * @param type Type of new node to create (e.g. "com.mathworks.Workspace").
     * @return The new root node on this peer.
     */
    public PeerNode setRoot(String type);
    /**
     * Overloads taking a source pass it through to listeners so a caller can recognise and ignore
     * changes it made itself.
     */
    public PeerNode setRoot(String type, final Object source);

    /**
     * @see PeerModelManager#setRoot(String)
     * @param type
     * @param properties
     * @return The new root node on this peer.
     */
    PeerNode setRoot(String type, Map<String, Object> properties);

    /**
     * Same as setRoot(String, Map) with a source for listener filtering.
     */
    public PeerNode setRoot(final String type, final Map<String, Object> properties, final Object source);

    /**
     * @return Whether or not this manager has a node aleady set as root.
     */
    public boolean hasRoot();

    /**
     * @return The current node set as root.
     */
    public PeerNode getRoot();


    /**
     * Moves a node under a new parent; the index-less forms leave the position to the
     * implementation.
     */
    public void move(final PeerNode nodeToMove, final PeerNode newParent);
    public void move(final PeerNode nodeToMove, final PeerNode newParent, Object source);
    void move(final PeerNode nodeToMove, final PeerNode newParent, int newIndex);
    /**
     * The source lets listeners ignore the change events caused by their own moves.
     */
    void move(final PeerNode nodeToMove, final PeerNode newParent, int newIndex, Object source);

    // Synchronization
    /**
     * Enable or disable sync on this PeerModelManager. If this PeerModelManager has already been synced,
     * its current state will be synced with other peers upon enabling.
     * @param enabled Whether to enable or disable sync.
     */
    void setSyncEnabled(boolean enabled);

    /**
     * Same as {@link #setSyncEnabled(boolean)} but provide a source argument to be able
     * to trace from listeners which external caller modified the model in order to make
     * a filtering operation. For example, let's imagine CustomObject is a class who implements
     * observer of a PeerNode and update the model, this code will generate infinite loop:
     *
     * manager.addListener({@link PeerNodeSyncable}, new CustomObject());
     * public void notifyModelChanged(ModelChangeEvent evt) {
     *     this.propertyNode.setProperty("key", "newValue"); <-- which will generate a new model change
     * }
     * To avoid that, the CustomObject can give a ref to itself or its special ID when modifying the PeerNode,
     * then model change received with the same source will be ignored.
     * 
     * @param enabled
     * @param sourceId
     */
    void setSyncEnabled(boolean enabled, Object sourceId);

    /**
     * @return Whether sync is enabled on this PeerModelManager.
     */
    public boolean isSyncEnabled();

    // Searching
    /**
     * Searches the tree for a node with the specified ID.
     * @return True if a node with this ID is found. False if no node was found.
     */
    boolean hasById(String id);

    /**
     * Searches the tree for a node with the specified ID.
     * @param id ID of node to search for.
     * @return The PeerNode with this ID, or null if no node was found.
     */
    PeerNode getById(String id);

    /**
     * Searches the whole tree for any node of the specified type.
     * @param type Type to search for (e.g. "com.mathworks.PropTable").
     * @return Collection of nodes with the specified type.
     */
    Collection<PeerNode> getByType(String type);

    /**
     * Searches the tree starting from node parameter for any node of the specified type.
     * @param node Node to start the search.
     * @param type Type to search for.
     * @return Collection of nodes with the specified type.
     */
    Collection<PeerNode> getByType(final PeerNode node, String type);

    /**
     * Searches the whole tree for all nodes with the specified property name and value.
     * @param name Property name.
     * @param value Property value.
     * @return Collection of nodes with the specified property name and value.
     */
    public Collection<PeerNode> getByProperty(String name, Object value);

    /**
     * Searches the tree starting from node parameter for all nodes with the specified property name and value.
     * @param node Node to start the search.
     * @param name Property name.
     * @param value Property value.
     * @return Collection of nodes with the specified property name and value.
     */
    Collection<PeerNode> getByProperty(PeerNode node, String name, Object value);
}
