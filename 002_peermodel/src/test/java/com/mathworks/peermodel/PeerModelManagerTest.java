/*
 * Exercises the server manager for "/test" from PeerModelTestBase: one root at a time, model
 * listeners, moving nodes with index rules, searches, the sync flag, snapshots and rebuilding
 * trees from them. The record helper attaches listeners that append to a list, so the assertions
 * depend on the order in which the manager dispatches events. A snapshot is a map whose "root"
 * entry holds id, type, properties, a double index, a children array and, when set,
 * versionVectors. The last tests feed such maps back into a client manager or the same manager and
 * compare the resulting trees by equals.
 */
package com.mathworks.peermodel;

import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.PeerModelEvent;
import com.mathworks.peermodel.events.PeerModelListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PeerModelManagerTest extends PeerModelTestBase {

    @Test
    public void oneRootAtATime() {
        // The listeners are attached before setRoot so that the rootSet event is captured.
        List<Event> events = record(manager, "rootSet", "rootDestroyed", "rootUnset");
        Object source = new Object();
        PeerNode root = manager.setRoot("root", map("p", 1.0), source);
        assertTrue(manager.hasRoot());
        assertSame(root, manager.getRoot());
        assertEquals(1.0, root.getProperty("p"));
        // A second root is refused while one exists, and the first root stays in place.
        try {
            manager.setRoot("second");
            fail();
        } catch (UnsupportedOperationException expected) {
        }

        // Destroying the root dispatches rootDestroyed and then rootUnset and clears the root,
        // which is what allows setRoot to succeed again below.
        root.destroy();
        assertEquals(Arrays.asList("rootSet", "rootDestroyed", "rootUnset"), types(events));
        assertSame(source, events.get(0).getOriginator());
        assertFalse(manager.hasRoot());

        // The four-argument form sets an explicit id ahead of the type.
        PeerNode second = manager.setRoot("id2", "second", map(), source);
        assertEquals("id2", second.getId());
        assertEquals("second", second.getType());
        // remove unsets the root just as destroy does.
        second.remove();
        assertFalse(manager.hasRoot());
        assertSame(manager.setRoot("third", source), manager.getRoot());
    }

    @Test
    public void modelListenersHearRootSyncAndMoves() {
        final List<String> heard = new ArrayList<String>();
        PeerModelListener listener = new PeerModelListener() {
            public void rootSet(PeerModelEvent evt) {
                heard.add("rootSet");
            }

            public void rootUnset(PeerModelEvent evt) {
                heard.add("rootUnset");
            }

            public void syncChanged(PeerModelEvent evt) {
                heard.add("syncChanged");
            }

            public void childMoved(PeerModelEvent evt) {
                heard.add("childMoved");
            }
        };
        manager.addPeerModelListener(listener);
        PeerNode root = manager.setRoot("root");
        // The arguments run left to right, so b is created first and then moved under the newly
        // added a, which gives one childMoved event.
        manager.move(root.addChild("b"), root.addChild("a"));
        manager.setSyncEnabled(true);
        root.destroy();
        assertEquals(Arrays.asList("rootSet", "childMoved", "syncChanged", "rootUnset"), heard);

        // Once the listener is removed, the next rootSet is not heard and the count stays at 4.
        manager.removePeerModelListener(listener);
        manager.setRoot("root");
        assertEquals(4, heard.size());
    }

    @Test
    public void moveReparentsAtTheIndexAsked() {
        PeerNode root = manager.setRoot("root");
        PeerNode folder = root.addChild("folder");
        PeerNode a = folder.addChild("a");
        PeerNode b = root.addChild("b");
        PeerNode c = root.addChild("c");
        List<Event> events = record(manager, "childMoving", "childMoved");
        Object source = new Object();

        // Before the move the root's children are folder, b, c, so c leaves index 2 and lands at
        // index 0 in folder, ahead of a; the event data records both parents and both indexes.
        manager.move(c, folder, 0, source);
        assertEquals(Arrays.asList(c, a), folder.getChildren());
        assertSame(folder, c.getParent());
        assertEquals(Arrays.asList("childMoving", "childMoved"), types(events));
        assertEquals(map("oldParent", root, "newParent", folder, "oldIndex", 2, "newIndex", 0),
                events.get(1).getData());
        assertSame(c, events.get(1).getTarget());
        assertSame(source, events.get(1).getOriginator());

        // Without an index, b is appended to folder. Once b and c have left, root holds only
        // folder, so index 5 places a at 1, the end of the list. Each move fires two events, so
        // events.get(5) is the childMoved for a, with newIndex 1.
        manager.move(b, folder, source);
        manager.move(a, root, 5);
        assertEquals(Arrays.asList(c, b), folder.getChildren());
        assertEquals(Arrays.asList(folder, a), root.getChildren());
        assertEquals(1, events.get(5).getData().get("newIndex"));
        // Without an index, c goes to the end of root.
        manager.move(c, root);
        assertEquals(Arrays.asList(folder, a, c), root.getChildren());
    }

    @Test
    public void aMoveWithinTheSameParentClampsTheIndex() {
        PeerNode root = manager.setRoot("root");
        PeerNode a = root.addChild("a");
        PeerNode b = root.addChild("b");
        PeerNode c = root.addChild("c");
        List<Event> moved = record(manager, "childMoved");
        // Within the same parent, a is taken out first, which leaves b and c, and then index 9 is
        // clamped to the end, giving a newIndex of 2.
        manager.move(a, root, 9);
        assertEquals(Arrays.asList(b, c, a), root.getChildren());
        assertEquals(2, moved.get(0).getData().get("newIndex"));
    }

    @Test
    public void movesOfTheRootIntoItsOwnSubtreeOrOfADestroyedNodeAreRefused() {
        PeerNode root = manager.setRoot("root");
        PeerNode a = root.addChild("a");
        PeerNode a1 = a.addChild("a1");
        PeerNode destroyed = root.addChild("d");
        destroyed.destroy();
        // The four cases are: moving the root, moving a into its own child, moving a into itself,
        // and moving a destroyed node. Each must throw IllegalArgumentException without changing
        // the tree.
        PeerNode[][] refused = {{root, a}, {a, a1}, {a, a}, {destroyed, root}};
        for (PeerNode[] move : refused) {
            try {
                manager.move(move[0], move[1]);
                fail(move[0].getType() + " into " + move[1].getType());
            } catch (IllegalArgumentException expected) {
            }
        }
        // Only a is left, because d was destroyed and the refused move did not bring it back.
        assertEquals(Arrays.asList(a), root.getChildren());
        assertEquals(Arrays.asList(a1), a.getChildren());
    }

    @Test
    public void searchesFindTheMatchingNodes() {
        PeerNode root = manager.setRoot("root", map("p", 1.0));
        PeerNode a = root.addChild("t", map("p", 1.0));
        PeerNode b = a.addChild("t", map("p", 2.0));
        assertTrue(manager.hasById(b.getId()));
        assertFalse(manager.hasById("none"));
        assertSame(root, manager.getById(root.getId()));
        assertSame(b, manager.getById(b.getId()));
        // Results come in tree order. The root's type is "root", so it is not among the "t"
        // matches.
        assertEquals(Arrays.asList(a, b), manager.getByType("t"));
        // The scoped form searches from b itself, so b is included in its own results.
        assertEquals(Arrays.asList(b), manager.getByType(b, "t"));
        // The root matches on p = 1.0 as well, and comes before a.
        assertEquals(Arrays.asList(root, a), manager.getByProperty("p", 1.0));
        assertEquals(Arrays.asList(b), manager.getByProperty(a, "p", 2.0));
    }

    @Test
    public void syncChangedFiresOnlyOnAChange() {
        List<Event> events = record(manager, "syncChanged");
        Object source = new Object();
        manager.setSyncEnabled(true);
        // Setting true again, with or without an originator, is not a change, so only two events
        // fire in total.
        manager.setSyncEnabled(true, source);
        assertTrue(manager.isSyncEnabled());
        manager.setSyncEnabled(false, source);
        assertFalse(manager.isSyncEnabled());
        assertEquals(2, events.size());
        assertEquals(map("syncEnabled", true), events.get(0).getData());
        assertEquals(map("syncEnabled", false), events.get(1).getData());
        assertSame(source, events.get(1).getOriginator());
    }

    @Test
    public void snapshotsDescribeTheTree() throws InterruptedException {
        final PeerNode root = manager.setRoot("root", map("p", 1.0));
        PeerNodeSyncable a = (PeerNodeSyncable) root.addChild("a");
        PeerNode b = root.addChild("b", map("q", "x"));
        // Giving a a version vector makes its snapshot carry a versionVectors entry.
        a.incrementVersionVector("p", "peer", Arrays.asList("peer"));

        Map<?, ?> rootData = (Map<?, ?>) manager.snapshot().get("root");
        assertEquals(root.getId(), rootData.get("id"));
        assertEquals("root", rootData.get("type"));
        assertEquals(map("p", 1.0), rootData.get("properties"));
        // Indexes are stored as doubles, 0.0 and 1.0, not as ints.
        assertEquals(0.0, rootData.get("index"));
        Object[] children = (Object[]) rootData.get("children");
        assertEquals(2, children.length);
        assertEquals(a.getId(), ((Map<?, ?>) children[0]).get("id"));
        assertEquals(a.getVersionVectors(), ((Map<?, ?>) children[0]).get("versionVectors"));
        assertEquals(1.0, ((Map<?, ?>) children[1]).get("index"));

        // Map equality shows the exact keys: b has no children and no version vectors, so its
        // snapshot has only these four.
        assertEquals(map("id", b.getId(), "type", "b", "properties", map("q", "x"), "index", 0.0),
                manager.snapshotNode(b));
        // a has no children, so the children entry is an empty array.
        assertEquals(0, ((Object[]) manager.snapshotNodesRecursive(a, 0).get("children")).length);

        // While the read locks are held, the writer's addChild blocks, so the thread is still
        // alive after 200 ms. Unlocking lets it finish, and the root then has three children.
        Object locks = manager.lockTreeReads();
        Thread writer = new Thread(() -> root.addChild("c"));
        writer.start();
        writer.join(200);
        assertTrue(writer.isAlive());
        manager.unlockTreeReads(locks);
        writer.join(5000);
        assertEquals(3, root.getNumberOfChildren());
    }

    @Test
    public void aCopyIsRebuiltFromSnapshots() {
        PeerNode root = manager.setRoot("root", map("p", 1.0));
        PeerNode a = root.addChild("a", map("v", 1.0));
        PeerNode b = root.addChild("b");
        PeerNode b1 = b.addChild("b1");
        // The cast shows that the client manager is syncable as well.
        PeerModelManagerSyncable client = (PeerModelManagerSyncable) PeerModelManagers.getClientInstance("/client");
        PeerNode other = client.setRoot("other");

        // The client's own root "other" is replaced, and the new root equals the server's root
        // even though the two belong to different managers.
        client.updateFromSnapshot(manager.snapshot(), null);
        assertNotSame(other, client.getRoot());
        assertEquals(root, client.getRoot());

        // After a destroy, an insert at 0, a move and a property change, a second update keeps the
        // existing client node for b's id rather than building a new one.
        PeerNode clientB = client.getById(b.getId());
        a.destroy();
        root.addChild("c", 0);
        manager.move(b1, root, 0);
        b.setProperty("w", 2.0);
        client.updateFromSnapshot(manager.snapshot(), null);
        assertEquals(root, client.getRoot());
        assertSame(clientB, client.getById(b.getId()));

        b.addChild("b2");
        b.setProperty("w", 3.0);
        // Only b's subtree is sent, and it brings the new child b2 and w = 3.0 to the client, so
        // the two trees are equal again.
        client.updateNodeRecursiveFromSnapshot((PeerNodeSyncable) clientB, manager.snapshotNodesRecursive(b, 0), true, null);
        assertEquals(root, client.getRoot());
    }

    @Test
    public void snapshotsWhoseChildrenAreAListAreMergedOrUpdated() {
        PeerNode root = manager.setRoot("root");
        PeerNode k1 = root.addChild("k", map("a", 1.0, "b", 1.0));
        PeerNode k2 = root.addChild("k");
        PeerNode stale = root.addChild("s");
        // The snapshot leaves out stale, lists new between k2 and k1, and gives k1 only a = 2.0.
        Map<String, Object> snapshot = map("root", node(root.getId(), "root", map(),
                node(k2.getId(), "k", map()),
                node("new", "n", map("x", 1.0)),
                node(k1.getId(), "k", map("a", 2.0))));

        // A merge puts the children in snapshot order, creates "new" with the given id, drops
        // stale, and overlays properties, so k1 keeps b = 1.0 while a becomes 2.0.
        manager.mergeFromSnapshot(snapshot, null);
        assertEquals(Arrays.asList(k2, manager.getById("new"), k1), root.getChildren());
        assertFalse(stale.hasParent());
        assertEquals(map("x", 1.0), manager.getById("new").getProperties());
        assertEquals(map("a", 2.0, "b", 1.0), k1.getProperties());

        // An update replaces properties instead of overlaying them, so k1 loses b, and the child
        // count stays at 3.
        manager.updateFromSnapshot(snapshot, null);
        assertEquals(map("a", 2.0), k1.getProperties());
        assertEquals(3, root.getNumberOfChildren());
    }

    /**
     * @return A node's snapshot data with its children in a List, as when decoded from JSON.
     */
    private static Map<String, Object> node(String id, String type, Map<String, Object> properties, Object... children) {
        return map("id", id, "type", type, "properties", properties, "children", Arrays.asList(children));
    }
}
