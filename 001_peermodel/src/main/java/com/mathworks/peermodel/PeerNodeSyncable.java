package com.mathworks.peermodel;

import com.mathworks.peermodel.events.ObservableSyncable;

import java.util.Collection;
import java.util.Map;

/**
 * Adds the hooks sync uses: creating children with a known ID, and reading and merging
 * per-property version vectors.
 */
public interface PeerNodeSyncable extends PeerNode, ObservableSyncable {

    /**
     * Adds a child to the PeerNode with specific syncID.
     *
     * @param id SyncId of node to add. Same as parent to sync all peers in the model.
     * @param type Type of node to add.
     * @param props Properties of node to add.
     * @param index
     * @return PeerNode for added child.
     */
    public PeerNodeSyncable addChild(String id, String type, Map<String, Object> props, int index, Object source);

    /**
     * Adds a child to the PeerNode with specific id.
     *
     * @param child PeerNode to add to this node.
     */
    public void addChild(PeerNode child, int index, Object source);

    /**
     * Retrieves the version vector of this PeerNode associated with the specified property.
     *
     * Version vectors for each property are specified like:
     * { "clientId": { "propName": 1 } }
     * where clientId is the Version Vector's id badge, "propName" is a property name,
     * and 1 is the version number of the property, and 0 indicates the property has been deleted.
     * Version vectors should be exactly the same as they were initially copied over.
     *
     * @param name Name of property to get version vector.
     * @return Version vector of the property. { '*': {} } if version vector for property not found.
     */
    public Map<String, Integer> getVersionVector(String name);

    /**
     * Retrieves a map of all property names and that property's associated version vector on the PeerNode.
     *
     * @return Map of property names and that property's associated version vector.
     */
    public Map<String, Map<String, Integer>> getVersionVectors();

    /**
     * Increments the version vector for the specified property names.
     *
     * @param itemId Id badge to associate with the version vector.
     * @param peerId Id badge to associate with the version vector.
     * @param names List of property names to increment the version vector of the property. If props is not instance of Array or string, increment all version vectors.
     */
    public void incrementVersionVector(String itemId, String peerId, Collection<String> names);

    /**
     * Merges version vectors of this PeerNode with vectors from another PeerNode specified by vectors.
     *
     * @param vectors Object of version vectors from another PeerNode with same node ID.
     * @param peerId Id badge to associate with version vectors to merge.
     */
    public void mergeVersionVectors(final String peerId, final Map<String, ?> vectors);
}
