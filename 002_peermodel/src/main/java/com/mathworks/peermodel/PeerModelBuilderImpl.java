/*
 * Supplies a new PeerModelManagerImpl on every call, so each caller gets its own manager instead
 * of a shared one.
 */
package com.mathworks.peermodel;

import com.mathworks.peermodel.impl.PeerModelManagerImpl;

/**
 * Default PeerModel provider instance.
 */
public class PeerModelBuilderImpl implements PeerModelBuilder {

    /**
     * {@inheritDoc}
     */
    @Override
    public PeerModelManager newPeerModelManagerInstance() {
        return new PeerModelManagerImpl();
    }

}
