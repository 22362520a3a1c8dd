package com.mathworks.peermodel.pageddata;

/**
 * Interface for controlling the server side paged data.
 */
public interface ServerPagedData {

    /**
     * Updates the paged data.
     */
    public void update();
}
