package com.mathworks.peermodel.pageddata;

import java.util.Date;

/**
 * A {@link DataModelHandler} that can provide a snapshot of the data together with the timestamp of the underlying data.
 */
public interface DataModelHandler2 extends DataModelHandler {

    /**
     * Returns cells from a window together with the full table size, so one call gives a
     * consistent view.
     */
    PartialData getPartialData(int startRow, int endRow, int startCol, int endCol);

    /**
     * Get the current timestamp of the data.
     *
     * @return Date date
     */
    Date getTimeStamp();

    /**
     * Plain carrier with public fields and no checks; the caller fills it in and keeps the window
     * bounds consistent with partialData.
     */
    public static class PartialData {
        public Object[] partialData;
        public int rowCount;
        public int columnCount;
        public int startRow;
        public int startCol;
        public int endRow;
        public int endCol;
    }
}
