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
     * Increments the version vector for the specified property.
     *
     * @param property Name of the property whose version vector is incremented.
     * @param clientId Id badge whose count is incremented.
     * @param allPeers Id badges of all peers; each one missing from the version vector is added.
     */
    public void incrementVersionVector(String property, String clientId, Collection<String> allPeers);

    /**
     * Merges version vectors of this PeerNode with vectors from another PeerNode specified by vectors.
     *
     * @param property Name of the property whose version vectors are merged.
     * @param vectors Version vector of the property from another PeerNode with same node ID.
     */
    public void mergeVersionVectors(final String property, final Map<String, ?> vectors);
}
