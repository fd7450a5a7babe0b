/*
 * Connection-like contract usable in try-with-resources, whose close narrows AutoCloseable's
 * exception to SQLException; getConnection exposes a JDBC Connection.
 */
package ru.ixravik.delta.core.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface ConnectionClosable extends AutoCloseable {

	PreparedStatement prepareStatement(String string) throws SQLException;

	@Override
	void close() throws SQLException;

	void setAutoCommit(boolean b) throws SQLException;

	void commit() throws SQLException;

	void rollback() throws SQLException;

	Connection getConnection();

}
