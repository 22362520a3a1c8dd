package com.mathworks.peermodel;

import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.Observable;
import com.mathworks.peermodel.pageddata.PagedDataFactory;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers PeerModelBuilderImpl as a caller does, gives each test a server manager, and resets the
 * static state afterwards.
 */
public abstract class PeerModelTestBase {

    /**
     * The "/test" server manager, fresh for each test.
     */
    protected PeerModelManagerSyncable manager;

    @Before
    public void registerBuilder() {
        // The builder must be registered before any manager can be got.
        PeerModelManagers.setPeerModelBuilder(new PeerModelBuilderImpl());
        manager = (PeerModelManagerSyncable) PeerModelManagers.getServerInstance("/test");
    }

    @After
    public void resetStaticState() {
        // These settings are static and outlive a test; a null builder also tears down every
        // namespace, so the next test starts empty.
        PeerModelManagers.setSynchronizer(null);
        PeerModelManagers.setPeerModelBuilder(null);
        PagedDataFactory.setPagedDataClass(null);
    }

    /**
     * @return The events of the given types dispatched on the observable, in order.
     */
    protected static List<Event> record(Observable observable, String... types) {
        final List<Event> events = new ArrayList<Event>();
        for (String type : types) {
            // One list takes every type, so it keeps dispatch order across types.
            observable.addEventListener(type, events::add);
        }
        return events;
    }

    protected static List<String> types(List<Event> events) {
        List<String> types = new ArrayList<String>();
        for (Event event : events) {
            types.add(event.getType());
        }
        return types;
    }

    /**
     * @return A map of the given keys and values, in pairs.
     */
    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Keys must be Strings and the arguments come in pairs; null values are allowed, for
        // expected old values.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
