package ru.ixravik.delta.foiv.common.utility;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

import ru.ixravik.delta.foiv.common.enums.DbType;
import ru.ixravik.delta.foiv.common.utility.exception.DBCheckException;

/**
 * Модуль работы с JDBC:
 * <br/> - разбор и проверка соответствия имени класса типу БД {@link #getDbType}, {@link #checkValidDriver};
 * <br/> - {@link #getDriver}, {@link #checkDriverUrl};
 * <br/> - {@link #checkConnection};
 * <br/> - {@link #checkConnSchema};
 * <br/>
 *
 */

public class DbUtil {
	
	private static final Logger log = LoggerFactory.getLogger(DbUtil.class);
	
	private static final String CHECK_DB_MSG = "Check DB schema '{}': {}";
	private static final String CHECK_CONN_MSG = "Check connection '{}': {}";


	private DbUtil() {
	}
	

    /**
	 * @param driverName Имя класса драйвера
	 * @return Соответствующий тип БД
	 */
	public static DbType getDbType(String driverName) {
		return DbType.getDbType(driverName);
	}
	
	/**
	 * @param driverName Имя класса драйвера
	 * @return Соответствующий тип true - H2
	 */
	public static boolean isH2(String driverName) {
		return getDbType(driverName) == DbType.H2;
	}
	
	/**
	 * @param driverName Имя класса драйвера
	 * @return Соответствующий тип true - MSSQL
	 */
	public static boolean isMssql(String driverName) {
		return getDbType(driverName) == DbType.MSSQL;
	}
	
	/**
	 * @param driverName Имя класса драйвера
	 * @return Соответствующий тип true - Oracle
	 */
	public static boolean isOracle(String driverName) {
		return getDbType(driverName) == DbType.ORACLE;
	}

	/**
	 * @param driverName Имя класса драйвера
	 * @return Соответствующий тип true - Postgres
	 */
	public static boolean isPostgres(String driverName) {
		return getDbType(driverName) == DbType.POSTGRES;
	}

	/**
	 * @param driverName Имя класса драйвера
	 * @return true - хотя бы один поддерживаемый тип
	 */
	public static boolean isValidDriver(String driverName) {
		return getDbType(driverName) != DbType.UNKNOWN;
	}

	/**
	 * Проверяет имя класса драйвера
	 * @param driverName Имя класса драйвера
	 * @throws DBCheckException есди имя класса драйвера не поддерживается
	 */
	public static void checkValidDriver(String driverName) throws DBCheckException {
		if (getDbType(driverName) == DbType.UNKNOWN) {
			throw new DBCheckException(String.format("Недопустимое имя класса драйвера '%s'", driverName));
		}
	}

	/**
	 * Определение подходящего драйвера (java.sql.Driver.getClass().getName()) по url коннекта
	 * @param url Строка соединения
	 * <code>
	 *  <br/> H2:<br/>jdbc:h2:tcp://localhost:9092/delta-foiv" (LIB or tcp)
	 *  <br/> Oracle:<br/>jdbc:oracle:thin:@localhost:1521/PDB
	 *  <br/> PostgreSQL:<br/>jdbc:postgresql://localhost:5432/test
	 * </code>
	 * @return Имя класса драйвера или null если ошибка
	 */
	public static String getDriver(String url) {
		String driverName;
		try {
			// Автоматическая регистрация SPI java.sql.Driver
			Driver driver = DriverManager.getDriver(url);
			// This is the first registered driver that accepts the URL, which need not be the
			// class the configuration names.
			driverName = driver.getClass().getName();
		} catch (SQLException ignored) {
			// No driver found
			return null;
		}
		// Приводим имя класса драйвера к известному набору 
		if (getDbType(driverName) == DbType.UNKNOWN) {
			// A driver outside the supported DbType set is reported the same way as no driver at
			// all, by returning null.
			return null;
		} 
		return driverName;
	}


	/**
	 * Поиск "своего" драйвера по строке соединения
	* @param driverName Имя класса драйвера
	 * @param url Строка соединения
	 * @throws DBCheckException При ошибке
	 */
	public static void checkDriverUrl(String driverName, String url) throws DBCheckException {
		try {
			// Автоматическая регистрация SPI java.sql.Driver
			Driver driver = DriverManager.getDriver(url);
			// The class names are compared exactly and case-sensitively, so a subclass or any
			// other class accepting the URL fails.
			if (!driver.getClass().getName().equals(driverName)) {
				throw new DBCheckException(String.format("Некорректный драйвер '%s' для URL '%s' (%s)",
						driverName, url, driver.getClass().getName()));
			}
		} catch (SQLException e) {
			// Only the message is carried over. The SQLException's cause and SQL state are not
			// passed into DBCheckException.
			throw new DBCheckException(e.getMessage());
		}
	}


	
    /**
     * Проверка коннекта
     * @param url Строка подключения
     * @param driver Имя класса драйвера
     * @param username Коннект
     * @param password Пароль
     * @throws DBCheckException В случае ошибок
     */
    public static void checkConnection(String url, String driver, String username, String password) throws DBCheckException {
    	// This opens a fresh connection and closes it at once. Success means both the login and
    	// the metadata reads worked.
    	try (Connection conn = getConnection(url, driver, username, password)) {
			log.trace(CHECK_CONN_MSG, url, conn.getMetaData().getDatabaseProductName()
					+" "+conn.getMetaData().getDatabaseProductVersion());
    	} catch (SQLException e) {
    		final String msg = e.getMessage();
    		log.error(CHECK_CONN_MSG, url, msg);
    		throw new DBCheckException(msg);
    	}
    }
    
    /**
     * Проверка коннекта для db-schema
     * @param url Строка коннекта
     * @param driver Строка драйвера
     * @param username Коннект
     * @param password Пароль доступа
     * @return true - настроено верно
     * @throws SQLException Если настройки не позволяют подключиться
     */
    public static boolean isValidConnSchema(String url, String driver, String username, String password) throws SQLException {
    	boolean ok = false;
    	try(Connection conn = getConnection(url, driver, username, password)) {    	    	
			final String schema = conn.getSchema();
			log.trace(CHECK_DB_MSG, url, schema);
			DbType dbType = getDbType(driver);
    		// H2 and Postgres accept any current schema. A type with no case here, such as
    		// UNKNOWN, leaves ok false.
    		switch (dbType) {
	    		case H2:
	    		case POSTGRES:
	    			ok = true;
	    			break;
    			case ORACLE: 
    				// Oracle stores unquoted names in upper case, so it is compared ignoring case.
    				// MSSQL must match exactly.
    				ok = getSchemaName(dbType).equalsIgnoreCase(schema);
    				break;
    			case MSSQL:
    				ok = getSchemaName(dbType).equals(schema);
    				break;
				default:
    		}
    	} catch (SQLException e) {
    		log.error(CHECK_DB_MSG, url, e.getMessage());
    		throw e;
    	}
    	return ok;
    }

    /**
     * Проверка схемы БД
     * @param url  Строка коннекта
     * @param driver Класс драйвера
     * @param username Коннект
     * @param password Пароль доступа
     * @throws DBCheckException Если получены некорректные данные
     * @throws SQLException Проблемы подключения
     */
    public static void checkConnSchema(String url, String driver, String username, String password) throws SQLException, DBCheckException {
    	try(Connection conn = getConnection(url, driver, username, password)) {    	    	
			final String schema = conn.getSchema();
			log.trace(CHECK_DB_MSG, url, schema);
			DbType dbType = getDbType(driver);
			final String expSchema = getSchemaName(dbType);
			log.trace("Expected: {} {}", dbType.toString(), expSchema);
			// Сравниваем текущую схему с ожидаемой (только Oracle и MSSQL)
			boolean ok = true;
    		// ok starts as true, so H2, Postgres and UNKNOWN pass without comparison. In
    		// isValidConnSchema, by contrast, UNKNOWN gives false.
    		switch (dbType) {
    			case ORACLE: 
    				ok = expSchema.equalsIgnoreCase(schema);
    				break;
    			case MSSQL:
    				ok = expSchema.equals(schema);
    				break;
				default:
    		}
    		if (!ok) throw new DBCheckException(String.format("Некорректная схема БД: '%s', ожидается '%s'",schema, expSchema));
    	} catch (SQLException e) {
    		log.error(CHECK_DB_MSG, url, e.getMessage());
    		throw e;
    	}
    }

    /**
     * @param url Строка коннекта
     * @param driver Класс драйвера
     * @param username Логин
     * @param password Пароль
     * @return Версия БД
     * @throws SQLException Нет коннекта
     */
    public static String getDbVersion(String url, String driver, String username, String password) throws SQLException {
		try(Connection conn = getConnection(url, driver, username, password)) {    	    	
			return conn.getMetaData().getDatabaseProductVersion();
    	} catch (SQLException e) {
    		log.error("Get db version '{}': {}", url, e.getMessage());
    		throw e;
		}
    }


    /**
     * Создание коннекта
     * @param url Строка подключения
     * @param username Коннект
     * @param password Пароль
     * @return Коннект
     * @throws SQLException Ошибка что-то
     */
    private static Connection getConnection(String url, String driver, String username, String password) throws SQLException {
        // A new DriverManagerDataSource is made per call, with no pooling. Every returned
        // connection must be closed by the caller.
        DriverManagerDataSource ds = new DriverManagerDataSource();
        try {
        	// This loads the driver class. A load failure arrives as IllegalStateException and is
        	// converted, so callers only handle SQLException.
        	ds.setDriverClassName(driver);
        } catch (IllegalStateException e) {
    		log.error(CHECK_CONN_MSG, url, e.getMessage());
        	throw new SQLException(e.getMessage());
        } 
        ds.setUrl(url);
        ds.setUsername(username);
        ds.setPassword(password);
        return ds.getConnection();
    }


	/**
	 * @param db Тип СУБД
	 * @return Имя схемы или null если отсутствует
	 */
	public static String getSchemaName(DbType db) {
		// There are two lookups: DbType name to key (for example "oracle"), then key to schema
		// name. The result is null if either map lacks the entry.
		return schemas.get(dbtokey.get(db.toString()));
	}	
	
    /**
     * <br/> {@code JDBC-table}
     * @param ds Datasource
     * @param table Название таблицы
     * @param schema Имя схемы
     * @return true - таблица существует
	 */
	public static boolean isTableExists(final DataSource ds, final String table, final String schema) {
	 	try {
	 	    return JdbcUtils.extractDatabaseMetaData(
	 			ds,
	 			dbmd -> {
		 			// Metadata lookups match stored case, so names are folded to lower case where
		 			// the database stores lower case (PostgreSQL), and to upper case otherwise.
		 			// Quoted mixed-case names are not found.
		 			boolean isLower = dbmd.storesLowerCaseIdentifiers();
     					ResultSet rs = dbmd.getTables(null, 
     							isLower ? schema.toLowerCase() : schema.toUpperCase(),
     							isLower ? table.toLowerCase()  : table.toUpperCase(), 
     							new String[] {"TABLE"});		 
     						// Any matching row means the table exists. The result set is closed
     						// before returning.
     						final boolean ok = rs.next();		 						
     						rs.close();
     						return ok;
	 			}
	 		);
	 	} catch (MetaDataAccessException e) {
	 		log.error("isTableExists {}.{}", schema, table, e);
	 		// A metadata failure is only logged and reads the same as a missing table.
	 		return false;
	 	}
	}
	
	
	/**
	 * <br/> Преобразованение {@code DbType.toString}->{@code getSchemas().get(key)}
	 */
	private static final Map<String,String> dbtokey = new HashMap<>();

	/**
	 * @return Используемые по умолчанию имена схем по ключам типов БД (h2, pg, oracle, mssql, dummy)
	 */
	public static Map<String, String> getSchemas() {
		// The live map is returned, so changes made through it alter what getSchemaName returns.
		return schemas;
	}

	/**
	 * Имена схем для каждого типа БД {@code db/schemas.props}: {@code key}: {@code schema-name}
	 */
	private static final Map<String,String> schemas = new HashMap<>();


	
	/**
	 * Установка БД-зависимых параметров
	 */
	static {
		
		// This block must stay below the dbtokey and schemas declarations because static
		// initialisers run in source order. These keys link both maps and are the key names read
		// from db/schemas.props.
		final String h2 = "h2";
		final String pg = "pg";
		final String oracle = "oracle";
		final String mssql = "mssql";
		final String dummy = "dummy";
		
		// DbType.toString() -> ключ имени схемы

		dbtokey.putAll( Map.of(
			DbType.H2.toString(),h2,
			DbType.POSTGRES.toString(),pg,
			DbType.ORACLE.toString(),oracle,
			DbType.MSSQL.toString(),mssql,
			DbType.UNKNOWN.toString(),dummy));
		
		// The built-in defaults go in first, so entries in db/schemas.props override them key by
		// key.
		schemas.putAll( Map.of(
			h2,"DELTA_FOIV",
			pg,"delta_foiv",
			oracle,"DELTA_FOIV",
			mssql,"delta_foiv",
			dummy,""));
		
		// Имена схем из файла
		try (InputStream propsStream = new ClassPathResource("db/schemas.props").getInputStream()) {
			
			Properties propsSchemas = new Properties();
			propsSchemas.load(propsStream);
			// Every key is copied, including keys that dbtokey never maps to, which getSchemaName
			// therefore never reads.
			propsSchemas.forEach( (k,v) -> schemas.put(k.toString(),v.toString()));
			
		} catch (IOException e) {
			// A missing or unreadable file keeps the defaults, and class initialisation still
			// completes.
			log.error("Init schemas error: {}", e.getMessage());
		}
	}


}
