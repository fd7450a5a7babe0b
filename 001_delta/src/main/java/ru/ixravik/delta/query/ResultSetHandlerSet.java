/*
 * Collects the first column of every row as a string into a HashSet.
 */
package ru.ixravik.delta.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Множество строковых значений первой колонки результата
 */
public class ResultSetHandlerSet implements ResultSetHandler<Set<String>> {

    @Override
    public Set<String> handle(ResultSet rs) throws SQLException {
        final Set<String> result = new HashSet<>();
        // Duplicates collapse into one entry, row order is lost, and an empty result gives an
        // empty set.
        while (rs.next())
            result.add(rs.getString(1));
        return result;
    }
}
