/*
 * Lists the supported database kinds. Each one carries a display name, a JDBC driver class, a
 * lower-case key substring and two flags. getDbType maps any driver string to a constant by
 * substring search, and getValidDatabases offers every kind except UNKNOWN as a
 * display-name-to-driver map.
 */
package ru.ixravik.delta.foiv.common.enums;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum DbType {
    H2("H2","org.h2.Driver","h2",true, true)
    ,MSSQL("MS SQL Server","com.microsoft.sqlserver.jdbc.SQLServerDriver","sqlserver",false, false)
    ,ORACLE("Oracle","oracle.jdbc.OracleDriver","oracle",false, false)
    ,POSTGRES("PostgreSQL","org.postgresql.Driver","postgresql", true, true)
    ,UNKNOWN("Not used","unknownDriver","unknown", false, false)
    ;
    private final String dbName;
    private final String driverName;
    private final String driverKeyString;
    private final boolean oneConn;
    private final boolean dropSchema;
    DbType(String dbName, String driverName, String driverKeyString, boolean oneConn, boolean dropSchema) {
        this.dbName = dbName;
        this.driverName = driverName;
        this.driverKeyString = driverKeyString;
        this.oneConn = oneConn;
        this.dropSchema = dropSchema;
        // This check runs only with assertions enabled: each lower-cased driver class must contain
        // its own key, so getDbType maps that driver back to the same constant.
        assert driverName.toLowerCase().contains(driverKeyString);
    }

    public String getDbName() {
        return dbName;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverKeyString() {
        return driverKeyString;
    }

    public boolean isOneConn() { return oneConn;  }

    public boolean isDropSchema() { return dropSchema; }
    /**
     * The match ignores case and tests keys in order, POSTGRES, H2, ORACLE, MSSQL, and the first
     * hit wins. For example, "org.h2.Driver" lacks "postgresql" but contains "h2", which gives H2.
     * Null, empty or unmatched input gives UNKNOWN.
     */
    public static DbType getDbType(String driver){
        if(driver!=null && !driver.isEmpty()) {
            if(driver.toLowerCase().contains(POSTGRES.getDriverKeyString())){
                return POSTGRES;
            }else if(driver.toLowerCase().contains(H2.getDriverKeyString())){
                return H2;
            }else if(driver.toLowerCase().contains(ORACLE.getDriverKeyString())){
                return ORACLE;
            }else if(driver.toLowerCase().contains(MSSQL.getDriverKeyString())){
                return MSSQL;
            }else{
                return UNKNOWN;
            }
        }else{
            return UNKNOWN;
        }
    }

    /**
     * The display names differ, so toMap meets no duplicate keys. The map holds four entries in no
     * guaranteed order.
     */
    public static Map<String,String> getValidDatabases(){
       return Arrays.stream(DbType.values())
                .filter(t -> t != UNKNOWN)
                .map(t -> new AbstractMap.SimpleEntry<>(t.getDbName(), t.getDriverName()))
               .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue))
                ;
    }

}
