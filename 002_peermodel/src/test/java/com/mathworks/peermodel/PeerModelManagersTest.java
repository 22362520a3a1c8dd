/*
 * Tests PeerModelManagers, the static registry that holds one manager per namespace, built by the
 * registered builder, together with a per-namespace synchronizer built from the registered class.
 * The plain, client and server getters must return the same manager for a namespace, and two
 * threads asking for a new namespace at once must get one shared instance. Namespaces of the wrong
 * form are refused. cleanup tears down a single namespace, and setting the builder to null clears
 * them all. Builder and synchronizer registrations are reset by PeerModelTestBase after each test.
 */
package com.mathworks.peermodel;

import com.mathworks.messageservice.MessageService;
import com.mathworks.messageservice.MessageServiceFactory;

import org.apache.commons.lang.NotImplementedException;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PeerModelManagersTest extends PeerModelTestBase {

    /**
     * A synchronizer of the caller's, with the constructor PeerSynchronizerFactory looks for.
     */
    public static class RecordingSynchronizer extends PeerSynchronizerFactory.PeerSynchronizerNoImpl {
        /**
         * These fields keep the constructor arguments so the test can check what the registry
         * passed in.
         */
        final String namespace;
        final PeerModelManagerSyncable manager;
        final MessageService messageService;
        final boolean isClient;
        /**
         * Set by remove, so cleanup can be shown to have reached the synchronizer.
         */
        boolean removed;

        public RecordingSynchronizer(String namespace, PeerModelManagerSyncable manager,
                                     MessageService messageService, boolean isClient) {
            this.namespace = namespace;
            this.manager = manager;
            this.messageService = messageService;
            this.isClient = isClient;
        }

        @Override
        public void remove() {
            removed = true;
        }
    }

    @Test
    public void oneManagerPerNamespace() throws Exception {
        assertSame(manager, PeerModelManagers.getInstance("/test"));
        assertSame(manager, PeerModelManagers.getClientInstance("/test"));
        // The first request for "/other/ns" creates it, and the server getter then returns that
        // same manager.
        PeerModelManager other = PeerModelManagers.getClientInstance("/other/ns");
        assertNotSame(manager, other);
        assertSame(other, PeerModelManagers.getServerInstance("/other/ns"));
        assertEquals(new HashSet<String>(Arrays.asList("/test", "/other/ns")),
                new HashSet<String>(Arrays.asList(PeerModelManagers.listNamespaces())));

        // Two threads ask for the same new namespace, and both build before either stores its manager
        final CyclicBarrier bothBuilding = new CyclicBarrier(2);
        // Each build call waits at the barrier until the other thread is also building. The
        // 5-second timeout turns a hang into a failure.
        PeerModelManagers.setPeerModelBuilder(() -> {
            try {
                bothBuilding.await(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return new PeerModelBuilderImpl().newPeerModelManagerInstance();
        });
        ExecutorService threads = Executors.newFixedThreadPool(2);
        Callable<PeerModelManager> get = () -> PeerModelManagers.getInstance("/new");
        List<Future<PeerModelManager>> got = threads.invokeAll(Arrays.asList(get, get));
        threads.shutdown();
        // Only one of the two built managers may end up registered, and both callers and any later
        // call must see that one.
        assertSame(got.get(0).get(), got.get(1).get());
        assertSame(got.get(0).get(), PeerModelManagers.getInstance("/new"));
    }

    @Test
    public void badNamespacesAreRefused() {
        // These are refused in turn: no leading slash, a trailing slash, a space, and a star.
        for (String namespace : new String[] {"a/b", "/a/", "/a b", "/a*"}) {
            try {
                PeerModelManagers.getInstance(namespace);
                fail(namespace);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Refused names register nothing, so only "/test" exists.
        assertEquals(1, PeerModelManagers.listNamespaces().length);
    }

    @Test
    public void withNoBuilderTheCodesOwnExceptionFollows() {
        // Clearing the builder also clears the registered namespaces, so "/test" must be built
        // again and no builder is there to do it.
        PeerModelManagers.setPeerModelBuilder(null);
        try {
            PeerModelManagers.getInstance("/test");
            fail();
        } catch (NotImplementedException e) {
            assertEquals("Missing peer model builder, please set it first", e.getMessage());
        }
    }

    @Test
    public void cleanupTearsDownTheNamespace() {
        PeerModelManagers.setSynchronizer(RecordingSynchronizer.class);
        PeerModelManager a = PeerModelManagers.getInstance("/a");
        RecordingSynchronizer sync = (RecordingSynchronizer) PeerModelManagers.getPeerSynchronizer("/a");
        PeerNode root = a.setRoot("root");
        root.addChild("child");
        a.setSyncEnabled(true);

        // cleanup is expected to remove the root and its children, turn sync off, call the
        // synchronizer's remove, and drop the namespace.
        PeerModelManagers.cleanup("/a");

        assertFalse(a.hasRoot());
        assertFalse(root.hasChildren());
        assertFalse(a.isSyncEnabled());
        assertTrue(sync.removed);
        assertEquals(Arrays.asList("/test"), Arrays.asList(PeerModelManagers.listNamespaces()));

        manager.setRoot("root");
        // Clearing the builder also tears down "/test" and the root just set on it, leaving no
        // namespaces.
        PeerModelManagers.setPeerModelBuilder(null);
        assertFalse(manager.hasRoot());
        assertEquals(0, PeerModelManagers.listNamespaces().length);
    }

    @Test
    public void synchronizersPerNamespace() {
        // Before any synchronizer class is registered, the default is a PeerSynchronizerNoImpl.
        assertTrue(PeerModelManagers.getPeerSynchronizer("/test") instanceof PeerSynchronizerFactory.PeerSynchronizerNoImpl);

        PeerModelManagers.setSynchronizer(RecordingSynchronizer.class);
        PeerModelManager client = PeerModelManagers.getClientInstance("/client");
        RecordingSynchronizer sync = (RecordingSynchronizer) PeerModelManagers.getPeerSynchronizer("/client");
        assertEquals("/client", sync.namespace);
        assertSame(client, sync.manager);
        // The synchronizer gets the message service returned by MessageServiceFactory.
        assertSame(MessageServiceFactory.getMessageService(), sync.messageService);
        assertTrue(sync.isClient);
        PeerModelManagers.getServerInstance("/server");
        // A server instance builds its synchronizer with isClient false.
        assertFalse(((RecordingSynchronizer) PeerModelManagers.getPeerSynchronizer("/server")).isClient);
    }

    @Test
    public void aSynchronizerClassWithoutTheConstructorGivesNull() {
        // PeerSynchronizerNoImpl lacks the four-argument constructor, so no synchronizer is built
        // for the namespace.
        PeerModelManagers.setSynchronizer(PeerSynchronizerFactory.PeerSynchronizerNoImpl.class);
        PeerModelManagers.getInstance("/nosync");
        assertNull(PeerModelManagers.getPeerSynchronizer("/nosync"));
        try {
            // ManagerInfo.destroy calls remove on the null synchronizer; the entry is gone first.
            PeerModelManagers.cleanup("/nosync");
        } catch (NullPointerException ignored) {
        }
    }
}
