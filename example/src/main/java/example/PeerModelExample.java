/*
 * Drives the peer model library from main: it registers a builder, opens a server manager, hangs
 * printing listeners on the manager and its nodes, edits the tree, then loads the server's
 * snapshot into a client manager and releases both namespaces. Each listener is attached before
 * the calls it should report, so the order of steps matters.
 */
package example;

import com.mathworks.peermodel.PeerModelBuilderImpl;
import com.mathworks.peermodel.PeerModelManager;
import com.mathworks.peermodel.PeerModelManagerSyncable;
import com.mathworks.peermodel.PeerModelManagers;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.events.PeerModelListenable;
import com.mathworks.peermodel.events.PeerNodeListenable;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a small tree in a server manager, copies it through a snapshot into a client manager of
 * another namespace, and prints what happens.
 */
public class PeerModelExample {

    public static void main(String[] args) {
        // The builder is registered before any manager is requested, since the connector registers
        // none of its own.
        PeerModelManagers.setPeerModelBuilder(new PeerModelBuilderImpl());
        PeerModelManager server = PeerModelManagers.getServerInstance("/example/server");
        // Added before setRoot, so the root's creation can be reported.
        server.addEventListener(PeerModelListenable.ROOT_SET,
                evt -> System.out.println("rootSet: " + evt.getTarget().getType()));
        server.addEventListener(PeerModelListenable.CHILD_MOVED,
                evt -> System.out.println("childMoved: " + evt.getTarget().getProperty("name")
                        + " to index " + evt.getData().get("newIndex")));

        PeerNode root = server.setRoot("workspace");
        // Registered on the root before the three addChild calls it is meant to report.
        root.addEventListener(PeerNodeListenable.CHILD_ADDED,
                evt -> System.out.println("childAdded: " + ((PeerNode) evt.getData().get("child")).getType()
                        + " at index " + evt.getData().get("index")));

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("name", "x");
        properties.put("value", 1.0);
        PeerNode x = root.addChild("variable", properties);
        // The map is reused, so y is passed name y and value 1.0.
        properties.put("name", "y");
        PeerNode y = root.addChild("variable", properties);
        PeerNode folder = root.addChild("folder");

        // Attached to x just before the setProperty call it reports.
        x.addEventListener(PeerNodeListenable.PROPERTY_SET,
                evt -> System.out.println("propertySet: " + evt.getData().get("key") + " "
                        + evt.getData().get("oldValue") + " -> " + evt.getData().get("newValue")));
        x.setProperty("value", 2.0);
        server.move(y, folder);

        // The cast assumes the server manager implements PeerModelManagerSyncable, as the client
        // cast below does too.
        Map<String, Object> snapshot = ((PeerModelManagerSyncable) server).snapshot();
        PeerModelManagerSyncable client =
                (PeerModelManagerSyncable) PeerModelManagers.getClientInstance("/example/client");
        client.updateFromSnapshot(snapshot, null);

        System.out.println("server tree:\n" + server.getRoot());
        System.out.println("client tree:\n" + client.getRoot());

        // Both namespaces are cleaned up before the count is printed.
        PeerModelManagers.cleanup("/example/server");
        PeerModelManagers.cleanup("/example/client");
        System.out.println("namespaces left: " + PeerModelManagers.listNamespaces().length);
    }
}
