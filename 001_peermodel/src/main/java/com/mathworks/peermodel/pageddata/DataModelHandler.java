package com.mathworks.peermodel.pageddata;

import java.util.Map;

/**
 * Back end that owns the full data a paged view reads from and writes to; each row-only accessor
 * pairs with a row-and-column overload.
 */
public interface DataModelHandler {

    /**
     * Update the serverPagedData with the newly requested paged data.
     *
     * @param data the paged data to update
     */
    void update(ServerPagedData data);

    /**
     * Destroy any associated resources.
     */
    void destroy();

    /**
     * Get the row count of the paged data.
     */
    int getRowCount();

    /**
     * Get the col count of the paged data.
     */
    int getColumnCount();
    
    /**
     * When false, callers use the row-only getValueAt and setValueAt overloads.
     */
    boolean is2D();

    Object getValueAt(int row);

    Object getValueAt(int row, int col);

    void setValueAt(Object value, int row);

    void setValueAt(Object value, int row, int col);

    /**
     * Sends an event tied to one cell; data is an optional payload, as in
     * Observable.dispatchEvent.
     */
    void dispatchCellEvent(int row, int col, Map<String, Object> data);
}
