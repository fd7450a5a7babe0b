/*
 * Turns a column value into a String: it reads Oracle CLOB contents when the configured database
 * is Oracle, and otherwise casts the value directly.
 */
package ru.ixravik.delta.query;

import java.sql.SQLException;

import oracle.sql.CLOB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.common.utulity.DbType;
import ru.ixravik.delta.core.Config;

public class CLOBSupport {
    private static final Logger log = LoggerFactory.getLogger(CLOBSupport.class);

    /**
     * Fixed once at class load from the configured database type.
     */
    private static Boolean CLOB_SUPPORTED = Config.getDbType() == DbType.ORACLE;

    public static String getCLOB(Object obj) {
        if (obj != null)
            if (CLOB_SUPPORTED && obj.getClass().equals(CLOB.class)) {
                CLOB clob = (CLOB) obj;
                // A null CLOB yields null, as does a null argument; a read failure is logged and
                // rethrown unchecked.
                if (!clob.isNull())
                    try {
                        return clob.stringValue();
                    } catch (SQLException e) {
                        log.error(e.getMessage());
                        throw new RuntimeException(e);
                    }
            } else
                return (String) obj;
        return null;
    }

    public static Boolean getCLOB_SUPPORTED() {
        return CLOB_SUPPORTED;
    }
}
