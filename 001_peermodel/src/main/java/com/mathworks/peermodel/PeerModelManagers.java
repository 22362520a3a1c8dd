package com.mathworks.peermodel;

import com.mathworks.matlabserver.connector.api.Connector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

/**
 * Manages the creation of {@link PeerModelManager}s. See {@link #getServerInstance(String)} to create a server instance,
 * or {@link #getClientInstance(String)} to create a client instance.
 */
public class PeerModelManagers {

	/**
	 * Read without the lock on the fast path in getPeerModelBuilder, so it must stay volatile.
	 */
	private static volatile PeerModelBuilder builderImpl = null; 

    /**
     * Map of namespace and the corresponding PeerModelManager.
     */
    private static final Map<String, ManagerInfo> peerModelManagers = new HashMap<String, ManagerInfo>();

    /**
     * Defaults to a server instance.
     */
    public static PeerModelManager getInstance(final String namespace) {
        return PeerModelManagers.getInstance(namespace, false);
    }

    /**
     * A namespace such as "/a/b" passes; "a/b", "/a/" and "/a b" are rejected. An empty namespace
     * fails inside the check itself.
     */
    public static PeerModelManager getInstance(final String namespace, final boolean isPeerModelClient) {
        if (!isNamespaceValid(namespace)) {
            throw new IllegalArgumentException(
                    "Namespaces must start with /, contain no spaces or *, and not end with /");
        }
        synchronized (PeerModelManagers.class) {
            if (peerModelManagers.containsKey(namespace)) {
                return peerModelManagers.get(namespace).getManager();
            }
        }
        // The builder is called before the lock because it may start the Connector. Two threads can
        // both build a manager for the same new namespace, so the check is repeated under the lock
        // and only the first one stored is kept and returned.
        final PeerModelManager peerModelManager = getPeerModelBuilder().newPeerModelManagerInstance();    
        synchronized (PeerModelManagers.class) {
            if (!peerModelManagers.containsKey(namespace)) {
                final PeerSynchronizer peerSynchronizer = PeerSynchronizerFactory.getSynchronizer(namespace, peerModelManager, isPeerModelClient);
                peerModelManagers.put(namespace, new ManagerInfo(peerModelManager, peerSynchronizer));
            }
            return peerModelManagers.get(namespace).getManager();
        }
    }

    public static PeerModelManager getClientInstance(String namespace) {
        return PeerModelManagers.getInstance(namespace, true);
    }

    public static PeerModelManager getServerInstance(String namespace) {
        return PeerModelManagers.getInstance(namespace, false);
    }
    
    /**
     * Throws NullPointerException when no manager exists for the namespace yet.
     */
    public static synchronized PeerSynchronizer getPeerSynchronizer(String namespace) {
        if (!isNamespaceValid(namespace)) {
            throw new IllegalArgumentException(
                "Namespaces must start with /, contain no spaces or *, and not end with /");
        }
        return peerModelManagers.get(namespace).getSynchronizer();
    }

    public static synchronized String[] listNamespaces() {
        return peerModelManagers.keySet().toArray(new String[peerModelManagers.size()]);
    }

    /**
     * Setting null destroys every manager built by the previous builder. The keys are copied
     * because cleanup removes entries from the map while it is iterated.
     */
    public static synchronized void setPeerModelBuilder(PeerModelBuilder builder) {
    	builderImpl = builder;
    	if (builder == null) {
    		// Cleanup PeerModelManager we've created on previous peerModelBuilder
    		for (String namespace: new HashSet<String>(peerModelManagers.keySet())) {
    			cleanup(namespace);
    		}
    		peerModelManagers.clear();
    	}
    }
    
    /**
     * The lock is released around Connector startup, which may register a builder, so that call
     * does not run under the class lock.
     */
    private static PeerModelBuilder getPeerModelBuilder() {
    	synchronized (PeerModelManagers.class) {
    		if (builderImpl != null) {
    			return builderImpl;
    		}
    	}
    	try {
    		// Try to initialize it, in case one is available
    		Connector.ensureServiceOn();
    	} catch (Exception e) {
    		throw new RuntimeException("Connector startup error", e);
    	}
    	
    	synchronized (PeerModelManagers.class) {
    		if (builderImpl == null) {
    			// Reached when the Connector started but no builder was registered.
    			throw new NotImplementedException("Missing peer model builder, please set it first");
    		}
    		return builderImpl;
    	}
    }

    /**
     * Applies only to managers created afterwards; existing entries keep their synchronizers.
     */
    public static synchronized void setSynchronizer(Class<? extends PeerSynchronizer> sync) {
        PeerSynchronizerFactory.setSynchronizer(sync);
    }

    public static synchronized void cleanup(String namespace) {
        if (peerModelManagers.containsKey(namespace)) {
            // Destroys the manager's root and its synchronizer; unknown namespaces are ignored.
            peerModelManagers.remove(namespace).destroy();
        }
    }

    /**
     * charAt(0) throws on an empty string, and a null namespace throws NullPointerException.
     */
    private static boolean isNamespaceValid(String namespace) {
        return (namespace.charAt(0) == '/')
                && (namespace.charAt(namespace.length() - 1) != '/')
                && !namespace.contains(" ")
                && !namespace.contains("*");
    }

    private PeerModelManagers() {
    }
}
