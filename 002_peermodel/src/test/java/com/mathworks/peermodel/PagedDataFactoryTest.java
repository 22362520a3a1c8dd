/*
 * Checks that PagedDataFactory builds the registered ClientPagedData class by calling its
 * (PeerNode, String, DataModelHandler) constructor with the caller's arguments. It also checks
 * that the factory throws IllegalStateException when no class is registered or the class lacks
 * that constructor. TestPagedData only keeps its constructor arguments so they can be compared by
 * identity, and its data methods return empty or zero values. The registration is static, and
 * PeerModelTestBase clears it after each test.
 */
package com.mathworks.peermodel;

import com.mathworks.peermodel.pageddata.ClientPagedData;
import com.mathworks.peermodel.pageddata.DataModelHandler;
import com.mathworks.peermodel.pageddata.PagedDataFactory;

import org.junit.Test;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class PagedDataFactoryTest extends PeerModelTestBase {

    /**
     * A paged-data class of the caller's, keeping what it was built with.
     */
    public static class TestPagedData implements ClientPagedData {
        /**
         * Package-private so the test can read back exactly what the factory passed in.
         */
        final PeerNode node;
        final String dataId;
        final DataModelHandler handler;

        public TestPagedData(PeerNode node, String dataId, DataModelHandler handler) {
            this.node = node;
            this.dataId = dataId;
            this.handler = handler;
        }

        /**
         * Returns empty and zero results because only construction is under test.
         */
        public Object[] getPartialData() {
            return new Object[0];
        }

        public int getRowCount() {
            return 0;
        }

        public int getColumnCount() {
            return 0;
        }

        public int getCurrentStartRow() {
            return 0;
        }

        public int getCurrentEndRow() {
            return 0;
        }

        public int getCurrentStartCol() {
            return 0;
        }

        public int getCurrentEndCol() {
            return 0;
        }

        public ClientPagedData updatePartialData(int startRow, int endRow) {
            return this;
        }

        public ClientPagedData updatePartialData(int startRow, int endRow, int startCol, int endCol) {
            return this;
        }

        public void setData(int i, int j, Object[] data) {
        }
    }

    /**
     * Lacks the (PeerNode, String, DataModelHandler) constructor.
     */
    public static class NoSuchConstructor extends TestPagedData {
        /**
         * Java does not inherit constructors, so this no-argument constructor is the class's only
         * one and the factory's lookup of the three-argument signature finds nothing.
         */
        public NoSuchConstructor() {
            super(null, null, null);
        }
    }

    /**
     * Every call on this proxy returns null; the tests only compare the handler by identity, so it
     * needs no behaviour.
     */
    private final DataModelHandler handler = (DataModelHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {DataModelHandler.class}, (proxy, method, args) -> null);

    @Test
    public void theRegisteredClassIsBuiltWithNodeDataIdAndHandler() {
        PeerNode node = manager.setRoot("table");
        PagedDataFactory.setPagedDataClass(TestPagedData.class);
        // The cast succeeds only if the factory built the registered class rather than some
        // default.
        TestPagedData data = (TestPagedData) PagedDataFactory.createPagedData(node, "cells", handler);
        assertSame(node, data.node);
        assertEquals("cells", data.dataId);
        assertSame(handler, data.handler);
    }

    @Test
    public void noClassOrNoSuchConstructorIsAnIllegalState() {
        PeerNode node = manager.setRoot("table");
        // Null stands for "nothing registered". The fail message names the class that was wrongly
        // accepted, printing "null" for the unregistered case.
        for (Class<? extends ClientPagedData> pagedDataClass : new Class[] {null, NoSuchConstructor.class}) {
            PagedDataFactory.setPagedDataClass(pagedDataClass);
            try {
                PagedDataFactory.createPagedData(node, "cells", handler);
                fail(String.valueOf(pagedDataClass));
            } catch (IllegalStateException expected) {
            }
        }
    }
}
