// Stand-in for the host's message service, which can't be had here. The library only hands it on to
// the synchronizer chosen with PeerModelManagers.setSynchronizer, so it has no members.
package com.mathworks.messageservice;

/**
 * Plain stand-in for the host's message service.
 */
public interface MessageService {
}
