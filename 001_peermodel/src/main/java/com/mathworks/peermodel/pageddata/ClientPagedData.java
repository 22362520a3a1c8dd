package com.mathworks.peermodel.pageddata;

/**
 * Client view of a paged window over a larger table; rowCount and columnCount give the full size,
 * while the start/end getters give the window currently held.
 */
public interface ClientPagedData {

    /**
     * Holds only the cells inside the current window, not the whole table.
     */
    Object[] getPartialData();

    /**
     * Get the row count of the paged data.
     */
    int getRowCount();

    /**
     * Get the col count of the paged data.
     */
    int getColumnCount();

    /**
     * Get the start row of the paged data.
     */
    int getCurrentStartRow();

    /**
     * Get the end row of the paged data.
     */
    int getCurrentEndRow();

    /**
     * Get the start column of the paged data.
     */
    int getCurrentStartCol();

    /**
     * Get the end column of the paged data.
     */
    int getCurrentEndCol();

    /**
     * Update the current paged data in the range and return the new paged data.
     *
     * @param startRow first row of the range
     * @param endRow   last row of the range
     * @return the updated paged data
     */
    ClientPagedData updatePartialData(int startRow, int endRow);

    /**
     * Update the current paged data in the range and return the new paged data.
     *
     * @param startRow first row of the range
     * @param endRow   last row of the range
     * @param startCol first column of the range
     * @param endCol   last column of the range
     * @return the updated paged data
     */
    ClientPagedData updatePartialData(int startRow, int endRow, int startCol, int endCol);

    /**
     * Writes a block of cells; i and j are taken as the row and column position, and data holds
     * the values for that block.
     */
    void setData(int i, int j, Object[] data);
}
