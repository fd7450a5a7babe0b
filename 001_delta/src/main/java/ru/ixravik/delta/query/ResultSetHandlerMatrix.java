/*
 * Reads a whole result set into a rows-by-columns String array whose row count the caller fixes in
 * advance, with one optional column read through CLOBSupport.
 */
package ru.ixravik.delta.query;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.ResultSetHandler;

import ru.ixravik.delta.base.SubListRangeCheck;

public class ResultSetHandlerMatrix implements ResultSetHandler<String[][]> {
    private final int size, CLOBColumnID;

    @Override
    public String[][] handle(ResultSet rs) throws SQLException {
        final int columns = rs.getMetaData().getColumnCount();
        // Rows past the last fetched one stay null, and the caller's size must cover every row the
        // query returns.
        final String[][] rows = new String[size][columns];

        int pos, index = 0;
        String[] row;
        // CLOBColumnID is 1-based like JDBC columns; zero or less turns CLOB handling off.
        if (CLOBSupport.getCLOB_SUPPORTED() && CLOBColumnID > 0) {
            SubListRangeCheck.subListRangeCheck(1, columns, CLOBColumnID);
            while (rs.next()) {
                row = rows[index++];
                // Positions run from the last column down to 1 and are stored at pos minus 1. With
                // 3 columns and CLOBColumnID 2, column 2 goes through getCLOB and columns 3 and 1
                // through getString.
                for (pos = columns; pos > 0; pos--)
                    row[pos - 1] = pos == CLOBColumnID
                            ? CLOBSupport.getCLOB(rs.getObject(pos))
                            : rs.getString(pos);
            }
        } else {
            while (rs.next()) {
                row = rows[index++];
                pos = columns; while (pos-- > 0) row[pos] = rs.getString(pos + 1);
            }
        }
        return rows;
    }

    public ResultSetHandlerMatrix(final int size, final int CLOBColumnID) {
        super();
        this.size = size;
        this.CLOBColumnID = CLOBColumnID;
    }
}
