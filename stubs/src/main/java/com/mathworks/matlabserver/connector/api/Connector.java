// Stand-in for the host's connector server, which can't be had here. It starts no server and
// registers no peer model builder, so a caller must register one with
// PeerModelManagers.setPeerModelBuilder.
package com.mathworks.matlabserver.connector.api;

/**
 * Plain stand-in for the host's connector; only the call that PeerModelManagers makes.
 */
public class Connector {

    /**
     * The host would start its connector service here, which may register a peer model builder;
     * this stand-in has no service to start and does nothing.
     */
    public static void ensureServiceOn() {
    }

    private Connector() {
    }
}
