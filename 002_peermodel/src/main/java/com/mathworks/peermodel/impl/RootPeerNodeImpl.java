package com.mathworks.peermodel.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the implementation of PeerNode that is used exclusively for the root.
 */
public class RootPeerNodeImpl extends PeerNodeImpl {

    private PeerModelManagerImpl manager;

    /**
     * Constructor for RootPeerNode class.
     * 
     * @param id The string id of the node
     * @param type The string type of the node
     * @param properties Map of properties to set to the node, with keys being the property name
     */
    RootPeerNodeImpl(String id, String type, Map<String, Object> properties){
        super(id, type, properties);
    }
    
    /**
     * Called to detach the node from the tree. Cannot be called on the root node.
     * 
     * @throws UnsupportedOperationException
     */
    @Override
    public void detach(){
        throw new UnsupportedOperationException("Detach is not supported on root nodes");
    }

    /**
     * Same as detach(): the root cannot be detached, whoever asks.
     */
    @Override
    public void detach(Object originator){
        detach();
    }

    /**
     * Destroys this node and ensures that it no longer has a parent and that the manager does not
     * have root defined.
     */
    @Override
    public synchronized void destroy() {
        destroy(null);
    }

    /**
     * "rootDestroyed" fires before the tree is torn down, so listeners still see the intact root;
     * "rootUnset" fires after the manager no longer holds it.
     */
    @Override
    public synchronized void destroy(Object originator) {
        
        //Dispatch a rootDestroyed event just before we set it to actually destroyed
        dispatchDestroyedRootEvent(originator);
        
        super.destroy(originator);
        // Cleared after super.destroy so hasRoot stays true while the subtree is destroyed.
        manager.unsetRoot();
        
        //Then afterwards, dispatch a rootUnset event
        dispatchUnsetRootEvent(originator);
        
    }

    /**
     * A root has no parent to be removed from, so removal is the same as destroying it.
     */
    /**
     * Remove this node from its parent: Ensures that it no longer has a parent and that the
     * manager does not have root defined.
     */
    @Override
    public synchronized void remove() {
        destroy();
    }
    
    private void dispatchUnsetRootEvent(Object source){
        manager.dispatchEvent("rootUnset", source, this, new HashMap<String, Object>());
    }

    private void dispatchDestroyedRootEvent(Object source){
        manager.dispatchEvent("rootDestroyed", source, this, new HashMap<String, Object>());
    }
    
    /**
     * Set the reference to the manager for this node
     * @param peerModelManager The Peer Model manager for the model
     */
    public void setManager(PeerModelManagerImpl peerModelManager) {
        manager = peerModelManager;
    }
    
}
