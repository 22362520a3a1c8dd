package com.mathworks.peermodel.pageddata;

import com.mathworks.peermodel.PeerNode;

import java.lang.reflect.Constructor;

/**
 * Creates ClientPagedData through reflection, so this package needs no compile-time link to the
 * implementation.
 */
public class PagedDataFactory {

    /**
     * Static and shared process-wide; stays null until setPagedDataClass is called, and later
     * calls replace it for every future instance.
     */
    private static Class<? extends ClientPagedData> pagedDataClass = null;

    /**
     * Get a new instance of the paged data using the implementation class.
     *
     * @param serverDataNode   the node holding the data
     * @param dataId           the property of the data
     * @param dataModelHandler the handler of the data
     */
    public static ClientPagedData createPagedData(
            PeerNode serverDataNode, String dataId, DataModelHandler dataModelHandler) {
        // Fails fast when no implementation has been registered yet.
        if (pagedDataClass == null) {
            throw new IllegalStateException("ServerPagedData class not set.");
        }
        try {
            // The class must have a public constructor taking (PeerNode, String, DataModelHandler)
            // in that exact order; otherwise the catch below reports it.
            Constructor<? extends ClientPagedData> constructor = pagedDataClass.getConstructor(
                    PeerNode.class, String.class, DataModelHandler.class);
            return constructor.newInstance(serverDataNode, dataId, dataModelHandler);
        } catch (Exception e) {
            // Lookup failures and exceptions thrown by the constructor both surface as
            // IllegalStateException, with the cause kept.
            throw new IllegalStateException("Unable to instantiate the paged data", e);
        }
    }

    /**
     * Set the implementation class type for the paged data.
     *
     * @param pagedDataClass the implementation class
     */
    public static void setPagedDataClass(Class<? extends ClientPagedData> pagedDataClass) {
        // No check is made here; a null value is caught only later, at creation time.
        PagedDataFactory.pagedDataClass = pagedDataClass;
    }

}
