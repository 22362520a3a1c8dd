/*
 * Supplies new peer model manager instances on request.
 */
package com.mathworks.peermodel;

public interface PeerModelBuilder {
    PeerModelManager newPeerModelManagerInstance();
}
