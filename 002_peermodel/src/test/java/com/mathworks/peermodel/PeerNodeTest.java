/*
 * Tests PeerNode on a root taken from the base manager. It covers adding children at chosen
 * indexes, setting and unsetting properties with their events, value validation, the different
 * kinds of listeners and the order they run in, and peer events. It also covers detaching and
 * reattaching, including a race with destroy, as well as destroying subtrees, depth-first visits
 * and per-property version vectors. Events are captured through the record helper, so the expected
 * lists give the order in which each node dispatches them.
 */
package com.mathworks.peermodel;

import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.Observer;
import com.mathworks.peermodel.events.PeerModelEvent;
import com.mathworks.peermodel.events.PeerModelListener;
import com.mathworks.peermodel.events.PeerNodeAdapter;
import com.mathworks.peermodel.events.PeerNodeEvent;
import com.mathworks.peermodel.impl.ObservableImpl;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PeerNodeTest extends PeerModelTestBase {

    @Test
    public void childrenAreAddedInOrderAtTheIndexAsked() {
        PeerNode root = manager.setRoot("root");
        List<Event> added = record(root, "childAdded");
        Object source = new Object();
        // Index 0 puts a before b, index 99 is past the end and puts d last, and index 2 puts c
        // between b and d, giving a, b, c, d.
        PeerNode b = root.addChild("b");
        PeerNode a = root.addChild("a", 0, source);
        PeerNode d = root.addChild("d", map("p", 1.0), 99, source);
        PeerNode c = root.addChild("c", map("p", 2.0), 2);
        // c1 is added under c, so the root's childAdded listener does not hear it and the count
        // stays at 4.
        PeerNode c1 = c.addChild("c1", source);

        assertEquals(Arrays.asList(a, b, c, d), root.getChildren());
        assertEquals(1.0, d.getProperty("p"));
        assertEquals(4, added.size());
        assertEquals(map("child", b, "index", 0), added.get(0).getData());
        assertEquals(map("child", c, "index", 2), added.get(3).getData());
        assertSame(source, added.get(1).getOriginator());
        assertSame(b, root.getChild(1));
        // getChild accepts either an index or an id.
        assertSame(c, root.getChild(c.getId()));
        assertTrue(root.hasChild(c));
        assertTrue(root.hasChild(c.getId()));
        // hasChild looks only at direct children, while hasDescendant searches the whole subtree.
        assertFalse(root.hasChild(c1));
        assertEquals(3, root.getChildIndex(d));
        assertEquals(4, root.getNumberOfChildren());
        assertTrue(root.hasChildren());
        assertFalse(c1.hasChildren());
        assertSame(c, c1.getParent());
        assertTrue(c1.hasParent());
        assertFalse(root.hasParent());
        assertTrue(root.hasDescendant(c1.getId()));
        assertFalse(b.hasDescendant(c1.getId()));
        assertSame(c1, root.getDescendant(c1.getId()));
    }

    @Test
    public void propertiesAreStoredWithTheirEvents() {
        PeerNode node = manager.setRoot("root");
        List<Event> events = record(node, "propertySet", "propertiesSet", "propertyUnset", "propertiesUnset");
        Object source = new Object();

        // A single set fires propertySet and then propertiesSet, both carrying the originator.
        node.setProperty("a", 1.0, source);
        assertEquals(1.0, node.getProperty("a"));
        assertTrue(node.hasProperty("a"));
        assertEquals(Arrays.asList("propertySet", "propertiesSet"), types(events));
        // A key that was not set before reports a null oldValue.
        assertEquals(map("key", "a", "oldValue", null, "newValue", 1.0), events.get(0).getData());
        assertSame(source, events.get(1).getOriginator());

        events.clear();
        // Setting two keys fires two propertySet events before the propertiesSet, which is why
        // index 2 holds the combined old and new values.
        node.setProperties(map("a", 2.0, "b", "x"), source);
        assertEquals(map("oldValues", map("a", 1.0, "b", null), "newValues", map("a", 2.0, "b", "x")),
                events.get(2).getData());

        events.clear();
        node.unsetProperty("a");
        assertFalse(node.hasProperty("a"));
        assertEquals(Arrays.asList("propertyUnset", "propertiesUnset"), types(events));
        assertEquals(map("key", "a", "oldValue", 2.0), events.get(0).getData());

        events.clear();
        // events.get(1) is the propertiesUnset, which carries only the old values.
        node.unsetProperties(new String[] {"b"});
        assertEquals(map("oldValues", map("b", "x")), events.get(1).getData());

        node.setProperties(map("a", 1.0, "b", 1.0));
        // replaceProperties drops any key missing from the new map, so a is gone.
        node.replaceProperties(map("b", 2.0, "c", 3.0));
        assertEquals(map("b", 2.0, "c", 3.0), node.getProperties());
    }

    @Test
    public void invalidOrEqualValuesChangeNothing() {
        PeerNode node = manager.setRoot("root", map("a", 1.0, "arr", new int[] {1, 2}));
        List<Event> events = record(node, "propertySet", "propertiesSet");
        // An equal value fires nothing, and arrays are compared by content, so a new int array
        // holding 1, 2 counts as equal.
        node.setProperty("a", 1.0);
        node.setProperty("arr", new int[] {1, 2});
        node.setProperties(map("a", 1.0));
        assertTrue(events.isEmpty());

        // null, NaN and infinite values are refused for both double and float. A refused
        // setProperties stores nothing, so b never appears.
        for (Object bad : new Object[] {null, Double.NaN, Double.POSITIVE_INFINITY, Float.NaN, Float.NEGATIVE_INFINITY}) {
            try {
                node.setProperty("a", bad);
                fail("setProperty " + bad);
            } catch (IllegalArgumentException expected) {
            }
            try {
                node.setProperties(map("b", bad));
                fail("setProperties " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // replaceProperties refuses a null value and leaves a at its old value.
            node.replaceProperties(map("a", null));
            fail("replaceProperties null");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(1.0, node.getProperty("a"));
        assertFalse(node.hasProperty("b"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void listenersHearTheirEventTypeSyncListenersFirst() {
        PeerNode root = manager.setRoot("root");
        final List<String> heard = new ArrayList<String>();
        Observer plain = evt -> heard.add("plain " + evt.getType());
        Observer sync = evt -> heard.add("sync " + evt.getType());
        PeerNodeAdapter adapter = new PeerNodeAdapter() {
            @Override
            public void propertySet(PeerNodeEvent evt) {
                heard.add("adapter " + evt.getOriginator());
            }

            @Override
            public void childAdded(PeerNodeEvent evt) {
                heard.add("adapter childAdded");
            }
        };
        root.addEventListener("propertySet", plain);
        ((PeerNodeSyncable) root).addSyncEventListener("propertySet", sync);
        root.addPeerNodeListener(adapter);
        assertTrue(root.hasEventListener("propertySet", plain));
        assertFalse(root.hasEventListener("childAdded", plain));

        // The third argument is the originator, and the adapter's callback prints it.
        root.setProperty("p", 1.0, "me");
        root.addChild("c");
        assertEquals("sync propertySet", heard.get(0));
        assertEquals(new HashSet<String>(Arrays.asList("plain propertySet", "adapter me")),
                new HashSet<String>(heard.subList(1, 3)));
        // The plain and sync listeners were registered only for propertySet, so only the adapter
        // hears childAdded.
        assertEquals("adapter childAdded", heard.get(3));

        root.removeEventListener("propertySet", plain);
        root.removePeerNodeListener(adapter);
        heard.clear();
        root.setProperty("p", 2.0);
        root.addChild("d");
        assertEquals(Arrays.asList("sync propertySet"), heard);
        // Removing a listener that is not registered throws IllegalArgumentException.
        try {
            root.removeEventListener("propertySet", plain);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // One object that is both kinds of listener, on an observable that takes both kinds
        class BothListeners extends PeerNodeAdapter implements PeerModelListener {
            public void destroyed(PeerNodeEvent evt) {
                heard.add("node destroyed");
            }

            public void rootSet(PeerModelEvent evt) {
                heard.add("model rootSet");
            }

            public void rootUnset(PeerModelEvent evt) {
            }

            public void syncChanged(PeerModelEvent evt) {
            }

            public void childMoved(PeerModelEvent evt) {
            }
        }
        BothListeners both = new BothListeners();
        ObservableImpl observable = new ObservableImpl();
        observable.addPeerNodeListener(both);
        observable.addPeerModelListener(both);
        // Removing the object as a node listener leaves its model-listener registration in place,
        // so it hears rootSet but not destroyed.
        observable.removePeerNodeListener(both);
        heard.clear();
        observable.dispatchEvent("destroyed", root, new HashMap<String, Object>());
        observable.dispatchEvent("rootSet", root, new HashMap<String, Object>());
        assertEquals(Arrays.asList("model rootSet"), heard);
    }

    @Test
    public void peerEventsReachOnlyObserversOfTheirType() {
        PeerNode root = manager.setRoot("root");
        List<Event> x = new ArrayList<Event>();
        List<Event> y = new ArrayList<Event>();
        Observer xObserver = x::add;
        Observer yObserver = y::add;
        root.addPeerEventListener("x", xObserver);
        root.addPeerEventListener("y", yObserver);
        assertTrue(root.hasPeerEventListener("x", xObserver));
        assertFalse(root.hasPeerEventListener("x", yObserver));

        // The dispatched data gains a "type" entry holding the event type.
        root.dispatchPeerEvent("x", root, map("k", 1));
        assertEquals(1, x.size());
        assertTrue(y.isEmpty());
        assertEquals(map("k", 1, "type", "x"), x.get(0).getData());

        root.removePeerEventListener("x", xObserver);
        assertFalse(root.hasPeerEventListener("x", xObserver));
        // After removal, the four-argument form, with an originator and null data, no longer
        // reaches x's observer.
        root.dispatchPeerEvent("x", "origin", root, null);
        assertEquals(1, x.size());
        try {
            root.removePeerEventListener("x", xObserver);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test(timeout = 30000)
    public void detachedSubtreesComeBackAtTheIndexAsked() throws InterruptedException {
        PeerNode root = manager.setRoot("root");
        PeerNode a = root.addChild("a");
        PeerNode b = root.addChild("b");
        PeerNode c = root.addChild("c");
        PeerNode b1 = b.addChild("b1");
        List<Event> events = record(root, "childRemoved", "childDetached", "childReattached");

        // Detaching takes b out of the children and fires childRemoved and then childDetached,
        // with b's old index of 1. b1 is not detached itself, but its ancestor is.
        b.detach();
        assertEquals(Arrays.asList(a, c), root.getChildren());
        assertTrue(b.isDetached());
        assertTrue(b1.isAncestorDetached());
        assertFalse(b1.isDetached());
        assertTrue(root.hasDetachedChildren());
        assertEquals(Arrays.asList(b), root.getDetachedChildren());
        assertEquals(Arrays.asList("childRemoved", "childDetached"), types(events));
        assertEquals(map("child", b, "index", 1), events.get(1).getData());

        // Reattaching at index 0 fires childReattached with that index and the given originator.
        b.reattach(0, "src");
        assertEquals(Arrays.asList(b, a, c), root.getChildren());
        assertFalse(b.isDetached());
        assertFalse(b1.isAncestorDetached());
        assertFalse(root.hasDetachedChildren());
        assertEquals(map("child", b, "index", 0), events.get(2).getData());
        assertEquals("src", events.get(2).getOriginator());

        a.detach("src");
        // Without an index, a is appended at the end rather than returned to its old place at
        // index 1.
        a.reattach();
        assertEquals(Arrays.asList(b, c, a), root.getChildren());
        try {
            // The root cannot be detached, with or without an originator.
            root.detach();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            root.detach("src");
            fail();
        } catch (UnsupportedOperationException expected) {
        }

        // A detach, an isDetached and a reattach racing the parent's destroy all finish; the race
        // has a tree of its own, which a deadlock would leave locked
        PeerNode raceRoot = new PeerModelBuilderImpl().newPeerModelManagerInstance().setRoot("race");
        // A thousand rounds make an overlap with the destroy likely. The thread is a daemon so
        // that a stuck thread cannot keep the JVM running, and it is joined with a timeout so a
        // stuck round fails the assertion.
        for (int i = 0; i < 1000; i++) {
            PeerNode parent = raceRoot.addChild("p");
            PeerNode child = parent.addChild("c");
            Thread detaching = new Thread(() -> {
                child.detach();
                child.isDetached();
                child.reattach();
            });
            detaching.setDaemon(true);
            detaching.start();
            parent.destroy();
            detaching.join(5000);
            assertFalse(detaching.isAlive());
        }
    }

    @Test
    public void destroyRemovesTheSubtreeWithItsEvents() {
        PeerNode root = manager.setRoot("root");
        PeerNode a = root.addChild("a");
        PeerNode a1 = a.addChild("a1");
        PeerNode b = root.addChild("b");
        List<Event> rootEvents = record(root, "subTreeDestroyed", "childRemoved", "childDestroyed");
        List<Event> aEvents = record(a, "subTreeDestroyed", "childRemoved", "childDestroyed", "destroyed");

        // On the root this fires subTreeDestroyed, childRemoved and childDestroyed, in that order,
        // and the last carries the originator. Node a hears its own child removed and destroyed
        // before its own destroyed event, and does not hear subTreeDestroyed.
        a.destroy("src");
        assertEquals(Arrays.asList(b), root.getChildren());
        assertFalse(a.hasParent());
        assertFalse(a1.hasParent());
        // Destroyed descendants are also removed from the manager's id and type lookups.
        assertFalse(manager.hasById(a1.getId()));
        assertTrue(manager.getByType("a1").isEmpty());
        assertEquals(Arrays.asList("subTreeDestroyed", "childRemoved", "childDestroyed"), types(rootEvents));
        assertEquals(map("child", a, "index", 0), rootEvents.get(0).getData());
        assertEquals("src", rootEvents.get(2).getOriginator());
        assertEquals(Arrays.asList("childRemoved", "childDestroyed", "destroyed"), types(aEvents));

        b.remove();
        assertFalse(root.hasChildren());
    }

    @Test
    public void aDestroyedDetachedNodeLeavesTheDetachedList() {
        PeerNode root = manager.setRoot("root");
        PeerNode d = root.addChild("d");
        d.detach();
        // Destroying a detached node also takes it off the parent's detached list and out of the
        // manager's lookups.
        d.destroy();
        assertFalse(root.hasDetachedChildren());
        assertEquals(Collections.emptyList(), root.getDetachedChildren());
        assertTrue(manager.getByType("d").isEmpty());
    }

    @Test
    public void visitsGoDepthFirstAndACancellableVisitStopsAtTheFirstTrue() {
        PeerNode root = manager.setRoot("root");
        PeerNode a = root.addChild("a");
        a.addChild("a1");
        root.addChild("b");
        root.addChild("d").detach();
        final List<String> visited = new ArrayList<String>();

        // A plain visitor goes depth-first in pre-order and also reaches the detached child d,
        // after the attached ones.
        root.accept((PeerNodeVisitor) node -> visited.add(node.getType()));
        assertEquals(Arrays.asList("root", "a", "a1", "b", "d"), visited);

        visited.clear();
        // visited.add always returns true, so the visitor returns true only at a1. At that point
        // the visit stops and accept returns true.
        assertTrue(root.accept((PeerNodeVisitor.Cancellable) node -> visited.add(node.getType()) && node.getType().equals("a1")));
        assertEquals(Arrays.asList("root", "a", "a1"), visited);
        // A visitor that never returns true runs to the end, and accept returns false.
        assertFalse(a.accept((PeerNodeVisitor.Cancellable) node -> false));
    }

    @Test
    public void versionVectorsCountPerPeerAndMergeByMaximum() {
        PeerNodeSyncable node = (PeerNodeSyncable) manager.setRoot("root");
        // Peer a increments twice with a and b listed as peers. An entry for b is then present
        // even though only a incremented, and the test expects a at 2 and b at 1.
        node.incrementVersionVector("p", "a", Arrays.asList("a", "b"));
        node.incrementVersionVector("p", "a", Arrays.asList("a", "b"));
        assertEquals(map("a", 2, "b", 1), node.getVersionVector("p"));

        // Merging takes the maximum for each peer: a stays at 2, b rises to 3, and c is added at
        // 2. Because the expected map holds Integer 3, the stored value must be an Integer even
        // though the double 3.0 was merged in.
        node.mergeVersionVectors("p", map("a", 1, "b", 3.0, "c", 2));
        // Merging into a property that has no vector yet creates one.
        node.mergeVersionVectors("q", map("a", 1));
        assertEquals(map("a", 2, "b", 3, "c", 2), node.getVersionVector("p"));
        assertEquals(new HashSet<String>(Arrays.asList("p", "q")), node.getVersionVectors().keySet());
    }
}
