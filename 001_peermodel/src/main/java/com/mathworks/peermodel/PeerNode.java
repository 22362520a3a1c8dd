package com.mathworks.peermodel;

import com.mathworks.peermodel.events.PeerNodeListenable;

import java.util.List;
import java.util.Map;

/**
 * A tree node whose changes are synced to copies on remote peers when its manager is sync-enabled.
 */
public interface PeerNode extends PeerNodeListenable {

    /**
     * @return A parent-local, arbitrary identifier const for the node. Not a UID.
     */
    public String getId();

    /**
     * @return The message type specified when creating this node.
     */
    public String getType();

    // Properties
    /**
     * Sets the property on this node. If this PeerNode is sync-enabled, this property will be
     * synced with its copies on remote peers.
     * @param name Name of property.
     * @param value Object to be converted to json and stored to store. Anything that can be converted to json is fine !
     */
    void setProperty(String name, Object value);
    /**
     * Each overload taking a source passes it to listeners so a caller can filter out the events
     * its own call triggers.
     */
    void setProperty(String name, Object value, Object source);

    /**
     * Gets the value associated with a property.
     * @param name Name of property to get.
     * @return Value of property. Null if property does not exist.
     */
    Object getProperty(String name);

    /**
     * Checks if the PeerNode contains the property.
     *
     * @param name Name of property to check.
     * @return Whether or not the property exists on the PeerNode.
     */
    boolean hasProperty(String name);

    /**
     * Removes a property from the node, if it exists.
     * @param name Name of property to remove.
     */
    void unsetProperty(String name);
    /**
     * Removing a missing property does nothing.
     */
    void unsetProperty(String name, final Object source);

    /**
     * Sets multiple properties at the same time.
     * @param props Properties to set.
     */
    void setProperties(Map<String, Object> props);
    /**
     * All properties are applied in one call, rather than one setProperty per entry.
     */
    void setProperties(Map<String, Object> props, Object source);

    /**
     * Removes multiple properties  at the same time.
     * @param names Properties to set.
     */
    void unsetProperties(String[] names);
    void unsetProperties(String[] names, Object source);

    /**
     * Removes existing properties and sets the properties provided.
     * @param props Properties to set.
     */
    void replaceProperties(Map<String, Object> props);
    /**
     * Unlike setProperties, properties missing from the map are removed.
     */
    void replaceProperties(Map<String, Object> props, Object source);

    /**
     * Retrieves the all property names and values of this PeerNode.
     *
     * @return Mapping from property name to object.
     */
    Map<String, Object> getProperties();

    // Tree structure
    
    /**
     * <p>Adds a new child node to this node.</p><p><b>Syncing</b>: If the model is sync-enabled, this will asyncronously create a copy of this node
     * on all other peers with the same root node.</p>
     *
     * <p>When does syncing occur?</p>
     * <ul>
     * <li>On creation, when the node is connected to a root node.</li>
     * <li>On destruction, when the node's property model is connected to a
     * root node and can prove the node is no longer on the tree. This deletes
     * the copies of this node on other peers.</li>
     * <li>When a node is added as a child on another node.</li>
     * <li>When a node is removed from another node.</li>
     * <li>When a property is added, removed, or becomes attached to a
     * root node</li>
     * <li>When a child is added to a node with properties that have a
     * reference to another node. An INITIALIZE will send all node copies
     * to the peer that created the new node (only this peer) so it has the
     * remote node as a child.</li>
     * </ul>
     * <p><b>Moving a node</b>: PeerNode#destroy on a node followed by a PeerNode#addChild on another node with the same properties will not cause a move to occur, it will
     * cause the old model to destroyed and a new model to be created on each remote peer. For more information on moving, see {@link com.mathworks.peermodel.PeerNode#detach() detach}.</p>
     * @param type Type of new node to create (e.g. "com.mathworks.Workspace").
     * @return The new child node.
     */
    PeerNode addChild(String type);
    /**
     * The source tags the resulting change events.
     */
    PeerNode addChild(String type, final Object source);

    /**
     * Adds a child to this node. Same as {@link #addChild(String)} but the child is added at the specified index.
     */
    PeerNode addChild(String type, int index);
    /**
     * The index is the position in the list returned by getChildren.
     */
    PeerNode addChild(String type, int index, Object source);

    /**
     * Adds a child to this node and initializes it with properties. Same as {@link #addChild(String)} but the child is populated with properties after being created.
     */
    public PeerNode addChild(String type, Map<String, Object> properties);
    PeerNode addChild(String type, Map<String, Object> properties, Object source);

    /**
     * Adds a child to this node and initializes it with properties at the specified index. Same as {@link #addChild(String)} but the child is populated with properties after being created.
     */
    public PeerNode addChild(String type, Map<String, Object> properties, int index);
    /**
     * Properties are set after the child is created, at the given index.
     */
    PeerNode addChild(String type, Map<String, Object> properties, int index, final Object source);

    /**
     * Checks if the node is a child of this node.
     *
     * @param node Node to check.
     * @return Whether the node is a child of this PeerNode.
     */
    boolean hasChild(final PeerNode node);


    /**
     * Checks whether this node contains a node with the specified ID.
     *
     * @param id ID of child to check.
     * @return Whether or not ID matches a child of this node.
     */
    boolean hasChild(String id);

    /**
     * Gets specified child from the node.
     * @return Child at the specified index. Null if index is out of bounds.
     */
    PeerNode getChild(int index);

    /**
     * Retrieves a child node by ID.
     *
     * @param id The ID of the desired child.
     * @return PeerNode if it can be found, or null.
     */
    public PeerNode getChild(String id);

    /**
     * Gets the index of the specified child in the array returned by {@link #getChildren()}.
     *
     * @param child    The id of the child which is being searched for.
     * @return Index of the child if it exists on this PeerNode, otherwise -1.
     */
    int getChildIndex(PeerNode child);

    /**
     * Checks whether any node in the tree has the specified ID.
     *
     * @param id ID of descendant to check.
     * @return Whether or not any child of this node, or any child's child, ect... matches the ID.
     */
    boolean hasDescendant(String id);

    /**
     * Retrieves a descendant node by ID. The ID of the desired descendant should
     * be unique for this peer.
     *
     * @param id The ID of the desired descendant.
     * @return PeerNode of the descendant, or null if the descendant cannot be found.
     */
    PeerNode getDescendant(String id);

    /**
     * Returns true if this node has children.
     *
     * @return Whether this node has children.
     */
    boolean hasChildren();

    /**
     * @return Array of all children of this node. Empty array if node has no children.
     */
    List<PeerNode> getChildren();

    /**
     * @return The number of nodes attached to this node, not including other nodes in the subtree.
     */
    public int getNumberOfChildren();

    /**
     * @return Whether this node has detached children.
     */
    public boolean hasDetachedChildren();

    /**
     * @return All children of this node that have been detached from the tree.
     */
    public List<PeerNode> getDetachedChildren();

    /**
     * <p>Detaches the node and all of its children from the tree.</p>
     * <p>Detaching is useful for tearing down a tree that does not match the data model of a server's (e.g. a PropTable, like in the Scratch Pad)
     * at the same time as destroying it on the server. A new, intermediate node can be created to detach the old property tree from.
     * This newly attached node can then be destroyed on the server, and a new intermediate node can be created on the server, reattached to the
     * client tree at the same time that the client detaches the old tree form the intermediate node.</p>
     * @see #reattach()
     * @see #reattach(int)
     */
    void detach();
    /**
     * Keeps the property model alive so the subtree can later be reattached with reattach.
     */
    void detach(final Object source);

    /**
     * @see #detach()
     * @see #reattach(int)
     */
    public void reattach();
    /**
     * Reattaches to the parent the node was detached from.
     */
    public void reattach(final Object source);

    /**
     * <p>Reattaches the detached node to the tree at the specified index in the new parent's list of children.</p>
     * @param index When the node is reattached, it will be inserted at this position in the monitored list of its parent.
     * @see #detach()
     * @see #reattach()
     */
    public void reattach(int index);
    /**
     * The index is the position in the parent's monitored child list.
     */
    public void reattach(int index, final Object source);

    /**
     * @return Whether the node is currently detached. A node always begins as detached,
     * this property is changed in {@link #detach} and {@link #reattach}. If the property is explicitly set, and not
     * through these methods, results may be strange.
     */
    public boolean isDetached();

    /**
     * @return Whether the an ancestor of the node is currently detached.
     */
    public boolean isAncestorDetached();

    /**
     * Requests the `parent` to remove this child. If undefined, remove `{@link PeerNode}` from existence.
     *
     * @see PeerNode#destroy()
     */
    @Deprecated
    public void remove();

    /**
     * Removes this node from its parent's list of children AND destroys the node property model.
     * If a listener exists on this node, it will be notified when the node is removed.</p>
     * <p>If you want to keep the property model alive after detachment, like when sharing the scratch pad's model
     * between different guis, this call can be combined with a {@link #reattach()}.</p>
     *
     * <p>The underlying property model cannot be modified after this call is made.
     * If the model is sync-enabled, it is guaranteed that this node will be destroyed on all other peers after this call has been made.
     * See {@link PeerModelListenable} for how to listen to when nodes are destroyed / removed / detached.</p>
     */
    public void destroy();
    /**
     * Once destroyed, the node's property model can no longer be modified.
     */
    public void destroy(final Object source);

    /**
     * Checks if the node has a parent.
     *
     * @return True if parent exists, otherwise False.
     */
    public boolean hasParent();

    /**
     * Retrieves the parent of this node.
     *
     * @return PeerNode of the parent node. PeerNode with isDetached true if this node is not
     * attached to the tree.
     */
    public PeerNode getParent();

    /**
     * Visit the tree, starting with the given node, if it is not destroyed.
     *
     * <b>Note: The node passed to the visitor's {@link PeerNodeVisitor.Cancellable#visit(PeerNode)} method may
     * be destroyed between visits if using a Visitor. If multithreading, this may
     * lead to some bizarre behavior when modifying the tree models via the Visitor.</b>
     *
     * @param visitor The visitor to visit with this node.
     * @return True if the cancellable visitor has not been canceled.
     */
    public void accept(final PeerNodeVisitor visitor);
    /**
     * Returns false once the visitor cancels, so callers can stop walking further.
     */
    public boolean accept(final PeerNodeVisitor.Cancellable visitor);
}
