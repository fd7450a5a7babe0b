/*
 * Runs before the Spring context is refreshed: it logs host information, checks the optional
 * profile directory, validates the host-supplied delta.db.* connection settings and republishes
 * them under foiv.datasource.* keys in a property source with highest priority. Each stage is
 * wrapped in an ActionStorage action (begin, events, end) so its outcome is journaled. Any failure
 * records a message under delta.foiv.abort.msg in the props map; once that key exists, later
 * stages are skipped. The mutable flag fields are filled during initialize and steer which stages
 * run and whether props are published.
 */
package ru.ixravik.delta.foiv.app.config;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.utility.DbUtil;
import ru.ixravik.delta.foiv.common.utility.exception.DBCheckException;
import ru.ixravik.delta.foiv.shellapi.model.logger.ActionStorage;

public class AppInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

	private static final Logger log = LoggerFactory.getLogger(AppInitializer.class);

	/**
	 * Keys the application's own datasource is bound from; they are only ever written here, never
	 * read from the environment.
	 */
	final static String DB_DRIVER = "foiv.datasource.driver";
	final static String DB_URL = "foiv.datasource.url";
	final static String DB_USER = "foiv.datasource.username";
	final static String DB_PWD = "foiv.datasource.password";

	/**
	 * Keys the connection settings are read from; dbMap copies each onto its foiv.datasource
	 * counterpart.
	 */
	final static String SHELL_DB_DRIVER = "delta.db.driver";
	final static String SHELL_DB_URL = "delta.db.url";
	final static String SHELL_DB_USER = "delta.db.username";
	final static String SHELL_DB_PWD = "delta.db.password";

	private static final List<String> db_props = List.of(SHELL_DB_DRIVER, SHELL_DB_URL, SHELL_DB_USER, SHELL_DB_PWD);
	/**
	 * Keys whose values getMaskedProps replaces before anything is logged.
	 */
	private static final Set<String> maskedKeys = Set.of(DB_PWD, SHELL_DB_PWD);

	private static final String ABORT_LOG_MSG = "=====> DeltaFoivApplication will be stopped <=====";

	private static final String LDAP_MODE_PROP = "delta.security.authentication";
	private boolean isLdapMode = false;

	private static final String ACTIVE_PROFILE = "spring.profiles.active";
	private boolean isProdProfile = false;

	private static final String USE_H2_PROP = "foiv.delta.use.db.h2";
	private boolean isUseDbH2 = false;

	/**
	 * Presence of this key in props, not its value, marks the start as aborted; the message is
	 * published with the other props.
	 */
	private static final String ABORT_PROP = "delta.foiv.abort.msg";

	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {
		log.info("========================");
		log.info("|  DELTA-FOIV STARTED  |");
		log.info("===============++=======");
		// Maps each delta.db key to its foiv.datasource key, e.g. delta.db.url becomes
		// foiv.datasource.url; its size (4) is also the count of required settings.
		Map<String, String> dbMap = Map.of(SHELL_DB_DRIVER, DB_DRIVER,
				SHELL_DB_URL, DB_URL,
				SHELL_DB_USER, DB_USER,
				SHELL_DB_PWD, DB_PWD);
		// Human-readable labels used only to list missing settings in the error message.
		Map<String, String> dbParMap = Map.of(SHELL_DB_DRIVER, "драйвер",
				SHELL_DB_URL, "URL",
				SHELL_DB_USER, "пользователь",
				SHELL_DB_PWD, "пароль");
		Map<String, String> dbPar = new HashMap<>();

		log.info("Prop Initializer begin");
		ConfigurableEnvironment ce = applicationContext.getEnvironment();
		printInfo(ce);

		// Whole-value, case-insensitive matches; a value such as "prod,dev" does not set
		// isProdProfile.
		isLdapMode = "oauth2".equalsIgnoreCase(ce.getProperty(LDAP_MODE_PROP, String.class, "singleuser"));
		isProdProfile = "prod".equalsIgnoreCase(ce.getProperty(ACTIVE_PROFILE, String.class, "none"));

		Map<String, Object> props = new HashMap<>();
		ActionStates actionState = ActionStates.EXECUTED;
		int actId = ActionStorage.beginAction(PluginActions.FOIV_START_APP);
		String eventSource = "Проверка каталога профиля";
		// An empty or absent setting skips the directory check entirely.
		String profileDir = ce.getProperty("foiv.profile.dir", String.class, "");
		if (!profileDir.isEmpty()) {
			try {
				// Path.of can throw InvalidPathException, a RuntimeException, which the catch
				// below turns into an abort message.
				Path path = Path.of(profileDir).toAbsolutePath();
				if (!path.toFile().isDirectory()) {
					String msg = String.format("Каталог профиля '%s' не существует", path.toString());
					props.put(ABORT_PROP, msg);
					ActionStorage.addEvent(actId, msg, eventSource, EventStates.ACTION_ERROR);
					actionState = ActionStates.ACTION_ERROR;
				}
			} catch (RuntimeException e) {
				String msg = "Каталог профиля не доступен: " + e.getMessage();
				props.put(ABORT_PROP, msg);
				ActionStorage.addEvent(actId, msg, eventSource, EventStates.ACTION_ERROR);
				actionState = ActionStates.ACTION_ERROR;
			}
		}
		if (isAbort(props)) {
			ActionStorage.addEvent(actId, "Аварийное завершение расширения", eventSource, EventStates.EXECUTED);
		}
		// Must close the action opened above even on abort; the result text carries plugin.version
		// and plugin.date.
		ActionStorage.endAction(actId, "Версия " + ce.getProperty("plugin.version") + "/" + ce.getProperty("plugin.date"), actionState);

		// On a profile-directory abort this whole block is skipped, so isUseDbH2 stays false and
		// the abort message is still published below.
		if (!isAbort(props)) {
			int actionId = ActionStorage.beginAction(PluginActions.FOIV_INIT_DB_CONN);
			eventSource = "Инициализация соединения БД";
			actionState = ActionStates.EXECUTED;
			String primaryMsg = "Используются параметры соединения";

			// Only the Spring Boot property source named configurationProperties is consulted; if
			// it is absent, dbPar stays empty.
			PropertySource<?> cpps = ce.getPropertySources().get("configurationProperties");
			isLdapMode = "oauth2".equalsIgnoreCase(ce.getProperty(LDAP_MODE_PROP, String.class, "singleuser"));
			isProdProfile = "prod".equalsIgnoreCase(ce.getProperty(ACTIVE_PROFILE, String.class, "none"));
			isUseDbH2 = ce.getProperty(USE_H2_PROP, Boolean.class, Boolean.FALSE);

			if (cpps != null) {
				// Null and empty values are dropped, so a setting given as an empty string counts
				// as missing.
				dbPar = db_props.stream()
						.filter(cpps::containsProperty)
						.map(p -> new AbstractMap.SimpleEntry<>(p, (String) cpps.getProperty(p)))
						.filter(e -> e.getValue() != null && !"".equals(e.getValue()))
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
				log.trace("Db props: {}", getMaskedProps(dbPar).toString());
			}
			boolean isDbPar = dbPar.size() == dbMap.size();
			//если нет всех параметров
			if (!isDbPar && (isProdProfile || (!dbPar.isEmpty()))) {
				String msg = "Недостаточно параметров соединения: " + dbParMap.keySet().stream()
						.filter(Predicate.not(dbPar::containsKey))
						.map(dbParMap::get)
						.collect(Collectors.joining(", "));
				log.error(ABORT_LOG_MSG);
				ActionStorage.addEvent(actionId, msg, eventSource, EventStates.ACTION_ERROR);
				actionState = getHighActionState(actionState, ActionStates.ACTION_ERROR);
				primaryMsg = msg;
				props.put(ABORT_PROP, msg);
			}
			// Only a complete set is checked; a failed check clears isDbPar so nothing is copied
			// below.
			if (isDbPar) {
				try {
					checkDbPars(dbPar, SHELL_DB_DRIVER, SHELL_DB_URL, SHELL_DB_USER, SHELL_DB_PWD);
					ActionStorage.addEvent(actionId, "Параметры соединения проверены", eventSource, EventStates.EXECUTED);
				} catch (DBCheckException e) {
					isDbPar = false;
					log.error(ABORT_LOG_MSG);
					String msg = "Некорректные параметры соединения с БД: " + e.getMessage();
					ActionStorage.addEvent(actionId, msg, eventSource, EventStates.ACTION_ERROR);
					actionState = getHighActionState(actionState, ActionStates.ACTION_ERROR);
					primaryMsg = msg;
					props.put(ABORT_PROP, msg);
				}
			}
			if (isDbPar) {
				// Renames each validated delta.db key to its foiv.datasource key before it enters
				// props.
				props.putAll(dbPar.entrySet().stream().map(e -> new AbstractMap.SimpleEntry<>(dbMap.get(e.getKey()), e.getValue()
				)).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
			}
			if (isLdapMode && !isAbort(props)) {
				// Warns when no driver was copied or the copied driver is H2, which covers the
				// case where no settings were supplied at all.
				if (!props.containsKey(DB_DRIVER) || DbUtil.isH2(((String) props.get(DB_DRIVER)))) {
					ActionStorage.addEvent(actionId, "В соединении используется БД H2", eventSource, EventStates.WARNING);
					actionState = getHighActionState(actionState, ActionStates.WARNING);
				}
			}
			if (isAbort(props)) {
				ActionStorage.addEvent(actionId, "Аварийное завершение расширения", eventSource, EventStates.EXECUTED);
			}
			ActionStorage.endAction(actionId, primaryMsg, actionState);
			// When H2 mode is on, the collected props are only logged, never published.
			if (isUseDbH2 && !props.isEmpty()) {
				log.warn("Props not added: {}", getMaskedProps(props.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()))).toString());
			}
		}
		// addFirst gives these values precedence over every other property source, so
		// foiv.datasource.* here overrides configuration files.
		if (!isUseDbH2) {
			ce.getPropertySources().addFirst(new MapPropertySource("appRewriteProps", props));
			log.info("Added props: {}", getMaskedProps(props.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()))).toString());
		}
		log.info("Prop Initializer end");

	}

	/**
	 * Returns a new map with the same keys; passwords show as <masked>, other values unchanged.
	 */
	private Map<String, String> getMaskedProps(Map<String, String> props) {
		Set<Map.Entry<String, String>> entries = props.entrySet();
		return entries.stream().collect(Collectors.toMap(Map.Entry::getKey, e -> maskedKeys.contains(e.getKey()) ? "<masked>" : e.getValue()));
	}

	/**
	 * Keeps whichever state has the smaller id, so a later call with a larger-id state never
	 * replaces an earlier smaller one.
	 */
	private ActionStates getHighActionState(ActionStates currState, ActionStates newState) {
		if (newState.getId() < currState.getId()) {
			return newState;
		} else {
			return currState;
		}
	}

	/**
	 * Runs four checks in a fixed order (driver name, driver/URL match, live connection, schema)
	 * so cheaper checks fail first; each failure is logged and rethrown with the same message.
	 */
	private void checkDbPars(Map<String, String> pars, String keyDriver, String keyUrl, String keyUser, String keyPwd)
			throws DBCheckException {
		String url = pars.get(keyUrl);
		String driver = pars.get(keyDriver);
		String user = pars.get(keyUser);
		String pwd = pars.get(keyPwd);
		try {
			DbUtil.checkValidDriver(driver);
		} catch (DBCheckException e) {
			log.error("Unknown Driver Name: {}", e.getMessage());
			throw new DBCheckException(e.getMessage());
		}
		try {
			DbUtil.checkDriverUrl(driver, url);
		} catch (DBCheckException e) {
			log.error("Invalid Driver or URL: {}", e.getMessage());
			throw new DBCheckException(e.getMessage());
		}
		try {
			DbUtil.checkConnection(url, driver, user, pwd);
		} catch (DBCheckException e) {
			log.error("Connection fail: {}", e.getMessage());
			throw new DBCheckException(e.getMessage());
		}

		// SQLException from the schema check is wrapped with a connection-error prefix;
		// DBCheckException keeps its own message.
		try {
			DbUtil.checkConnSchema(url, driver, user, pwd);
		} catch (SQLException e) {
			log.error("Connection fail: {}", e.getMessage());
			throw new DBCheckException(String.format("Ошибка соединения с БД: %s", e.getMessage()));
		} catch (DBCheckException e) {
			log.info("User/Url: {} / {}", pars.get(keyUser), pars.get(keyUrl));
			log.error(e.getMessage());
			throw new DBCheckException(e.getMessage());
		}
	}



	private boolean isAbort(Map<String, Object> props) {
		return props.containsKey(ABORT_PROP);
	}

	private void printInfo(Environment env) {
		printOS();
		printJRE();
		printMemory();
		// JDBC drivers are listed only when foiv.delta.driver.list is true.
		if (Boolean.TRUE.equals(env.getProperty("foiv.delta.driver.list", Boolean.class, false))) {
			printListDrivers();
		}
	}

	private void printOS() {
		log.info("OS: {} {}", SystemUtils.OS_NAME, SystemUtils.OS_VERSION);
	}

	private void printJRE() {
		log.info("JRE: {}, {}, {}", SystemUtils.JAVA_VM_VERSION, SystemUtils.JAVA_VM_VENDOR, SystemUtils.JAVA_RUNTIME_NAME);
	}

	private void printMemory() {
		Runtime rt = Runtime.getRuntime();

		String masked = "-Ddelta.db.password=";
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		// Any exception in this MBean block skips only the argument and physical-memory lines; the
		// JVM memory line below is logged regardless.
		try {
			String[] attrs = (String[]) mBeanServer.getAttribute(
					new ObjectName("java.lang", "type", "Runtime"),
					"InputArguments");
			for (int i = 0; i < attrs.length; i++) {
				// Command-line password arguments are rewritten in the logged array so the value
				// never reaches the log.
				if (attrs[i].startsWith("-Ddelta.db.password=")) {
					attrs[i] = masked + "<masked>";
				}
			}
			log.info("Input Arguments: {}", "[" + String.join(", ", attrs) + "]");
			AttributeList al = mBeanServer.getAttributes(
					new ObjectName("java.lang", "type", "OperatingSystem"),
					new String[]{"TotalPhysicalMemorySize", "FreePhysicalMemorySize"});
			log.info("Physical memory: Total {} MB, Free {} MB",
					convertToM((Long) ((Attribute) al.get(0)).getValue()),
					convertToM((Long) ((Attribute) al.get(1)).getValue())
			);
		} catch (Exception e) {

		}

		log.info("JVM memory: Max {} MB, Total {} MB, Free {} MB",
				convertToM(rt.maxMemory()),
				convertToM(rt.totalMemory()),
				convertToM(rt.freeMemory()));
	}

	private void printListDrivers() {
		log.info("JDBC drivers:");
		DriverManager.drivers().forEach(d -> log.info("  {}, ver. {}.{}", d.getClass().getName(), d.getMajorVersion(), d.getMinorVersion()));
	}

	/**
	 * Divides by 1024*1024 with truncation, e.g. 1572864 bytes gives 1.
	 */
	private long convertToM(long memorySize) {
		return memorySize / 1048576;
	}

}
