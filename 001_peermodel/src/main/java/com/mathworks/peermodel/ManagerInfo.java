/*
 * Pairs a peer model manager with its synchronizer so that both can be looked up and torn down
 * together.
 */
package com.mathworks.peermodel;

class ManagerInfo {
    private final PeerModelManager manager;
    private final PeerSynchronizer peerSynchronizer;

    public ManagerInfo(PeerModelManager manager, PeerSynchronizer peerSynchronizer) {
        this.manager = manager;
        this.peerSynchronizer = peerSynchronizer;
    }

    public PeerModelManager getManager() {
        return manager;
    }

    public PeerSynchronizer getSynchronizer() {
        return peerSynchronizer;
    }

    /**
     * Destroys the root and turns off sync only when a root exists; the synchronizer is removed in
     * every case.
     */
    public void destroy() {
        if (this.manager.hasRoot()) {
            this.manager.getRoot().destroy();
            this.manager.setSyncEnabled(false);
        }
        this.peerSynchronizer.remove();
    }
}
