package ru.ixravik.delta.common.utulity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.service.SecurityService;

/**
 * Changes package log levels through the loggers management endpoint and remembers each package's
 * first level so it can be restored. Does nothing useful until setServices is called.
 */
@Slf4j
public class LoggerStorage {
	

	static final String LOG_PREFIX = "Package Logging: ";
	/**
	 * Holds only packages changed through this class: the level before the first change and the
	 * latest configured level.
	 */
	private static final Map<String, PackLogLevel> loggerList = new HashMap<>();	
	private static ConfigService configService = null;
	private static SecurityService securityService = null;
	
	/**
	 * Initialize Services
	 * @param config configService from ConfigService
	 * @param security securityService from SecurityService
	 */
	public static void setServices(ConfigService config, SecurityService security) {
		configService = config;
		securityService = security;
	}
	
	public static enum LogLevel {
		OFF("off", "Выкл."),
		INFO("info","Норм."),
		DEBUG("debug","Расш."),
		TRACE("trace","Полн."),
		WARN("warn", "Пред."),
		ERROR("error", "Ошиб."),
		UNKNOWN("unknown", "Неиз."),
		NULL("null", "Сброс");

		private final String level;
		private final String title;
		
		private LogLevel(String level, String title) {
			this.level = level;
			this.title = title;
		}

		@JsonValue
		public String getLevel() {
			return level;
		}
		
		public String getTtitle() {
			return title;
		}

		public static LogLevel getLogLevel(String level) {
			if (level == null) return UNKNOWN;			
			for (LogLevel lvl: LogLevel.values()) {
				// Input is lowercased before matching, so "DEBUG" gives DEBUG and "Null" gives
				// NULL.
				if (level.toLowerCase().equals(lvl.getLevel())) return lvl;
			}
			
			return UNKNOWN;
		}

		/**
		 * Also accepts "unknown" and "null".
		 */
		public static boolean checkLevel(String level) {
			if (level == null) return false;
			for (LogLevel lvl: LogLevel.values()) {
				if (lvl.getLevel().equals(level.toLowerCase())) return true;
			}
			
			return false;
		}
	}
	

	public static LogLevel getConfPackageLevel(final String packageName) {
		return getLoggingLevel(packageName);
	}



	public static boolean updatePackageLevel(final String packageName, final String level) {
		LogLevel lvl = LogLevel.getLogLevel(level);

		if (lvl == LogLevel.UNKNOWN) {
			log.error("{}invalid level '{}'", LOG_PREFIX, level);
			return false;
		}
			
		// NULL restores the remembered initial level rather than sending null directly.
		if (lvl == LogLevel.NULL) {
			return resetPackageLevel(packageName);
		} 

		return setPackageLevel(packageName, lvl);
	}

	/**
	 * Check and set package logging level.
	 * @param packageName name of package (or "ROOT").
	 * @param level min level.
	 * @return true if successful,
	 */
	private static boolean setPackageLevel(final String packageName, final LogLevel level) {
		// ROOT is accepted here; ALL is accepted only for reset.
		if (!checkPackage(packageName, false, true)) {
			log.error("{}invalid package set '{}'", LOG_PREFIX, packageName);
			return false;
		}

		return setLevelAndSave(packageName, level);
	}

	/**
	 * Check and set package logging level to default.
	 * @param packageName name of package (or "ALL").
	 * @return true if successful,
	 */
	private static boolean resetPackageLevel(final String packageName) {	
		if (!checkPackage(packageName, true, true)) {
			log.error("{}invalid package reset '{}'", LOG_PREFIX, packageName);
			return false;
		}

		// The keys are copied first because each reset removes its entry from loggerList. The
		// result is true even when nothing was cached.
		if ("all".equalsIgnoreCase(packageName)) {
			Set<String> packs = new HashSet<String>(loggerList.keySet());
			packs.forEach(LoggerStorage::resetLevelAndSave);

			return true;
		}

		return resetLevelAndSave(packageName);
	}

	public static int getLoggerListSize() {
		return loggerList.size();
	}
	
	public static String getPackList () {
		Map<String, String> packList = new HashMap<String, String>();
		
		// Gives configured levels only, e.g. {"ru.ixravik":"debug"}.
		loggerList.keySet().forEach(key -> packList.put(key, loggerList.get(key).configuredLevel.level));
		
		try {
			return mapper.writeValueAsString(packList);
		} catch (JsonProcessingException e) {
		}
		
		return null;
	}
	
	public static String getLoggerList() {
		// Returns null, not "{}", when no package is cached.
		if (getLoggerListSize() == 0) return null;
		try {
			return	mapper.writeValueAsString(loggerList);
		} catch (JsonProcessingException e) {
		}
		
		return null;
	}
	
    /**
     * Save log level in cache and set log level in context process.
     * @param pack package name.
     * @param packLevel package min level.
     * 
     * @return true if set is success.
     */
    private static boolean setLevelAndSave(final String pack, final LogLevel packLevel) {
	     LogLevel srcLevel;

		 // A package already tracked keeps its first initial level, so repeated sets still restore
		 // the level in place before any change.
		 if (loggerList.containsKey(pack)) {
			 loggerList.get(pack).setConfiguredLevel(packLevel);
		 } else {
	    	 // get initial level
	    	 srcLevel = getLoggingLevel(pack);
	    	 // If the current level cannot be read, the package is neither cached nor changed.
	    	 if (srcLevel == LogLevel.UNKNOWN) {
	    		 log.error("{}can't get level for '{}'", LOG_PREFIX, pack);
	    		 return false;
	    	 }
	    	 
	    	 // save it
	    	 loggerList.put(pack, new PackLogLevel(srcLevel, packLevel));
	    	 log.trace("{}LoggerList '{}'", LOG_PREFIX, loggerList);
		 }

		 // set logging level
		 setLoggingLevel(pack, packLevel);
	
		 return true;
	}

	/**
     * Reset log level in cache and set initial log level in context process.
     * @param pack package name.
     * @return false if not in cache, else true after restoring the initial level.
     */
    private static boolean resetLevelAndSave(final String pack) {
		LogLevel srcLevel;

		if (!loggerList.containsKey(pack)) return false;
	     
	    // The entry is removed before the level is restored. If the initial level was NULL,
	    // restoring sends a null level.
	    srcLevel = loggerList.remove(pack).getInitialLevel();
	    
	    setLoggingLevel(pack, srcLevel);

	    return true;
	}

    /**
     * Get actual log level for package {@code pack}.
     * @param pack package name.
     * @return represent log level for {@code pack}
     */
    private static LogLevel getLoggingLevel(final String pack) {
    	LogLevel level = LogLevel.UNKNOWN; 
    	URI uri = getUriLoggingPackage(pack);
		
    	// Without the services, UNKNOWN is returned and no request is made.
    	if (uri != null && securityService != null) {
    		RestTemplate restTemplate = securityService.getRestTemplate();

            log.trace("{}uri '{}'", LOG_PREFIX, uri.toString());

            try {
            	String packLevel = restTemplate.getForObject(uri, String.class);
	        	JsonNode node =		mapper.readTree(packLevel);
	        	// A JSON null configuredLevel reads as text "null" and maps to NULL. A missing
	        	// field throws, which yields UNKNOWN.
	        	level =	LogLevel.getLogLevel(node.get("configuredLevel").asText());
            } catch (Exception e) {
            	return LogLevel.UNKNOWN;
            }
    	}
    	
    	return level;
	}

    /**
     * Set log level for package {@code pack} in current contex process.
     * @param pack package name.
     * @param level new log level.
     */
    private static void setLoggingLevel(final String pack, final LogLevel level) {
    	boolean reset = level == LogLevel.NULL || level == LogLevel.UNKNOWN;
    	// DEBUG gives { "configuredLevel": "debug" }; NULL gives { "configuredLevel": null },
    	// which clears the explicit level.
    	String jsonLevel = String.format("{ \"configuredLevel\": %s }", reset ? "null" : "\"" + level.getLevel() + "\"");

    	// UNKNOWN is never sent to the endpoint.
    	if (level == LogLevel.UNKNOWN)  {
    		log.error("{}set unknown level for '{}'", LOG_PREFIX, pack);
    		return;
    	}
    	
    	URI uri = getUriLoggingPackage(pack);
		
    	if (uri != null && securityService != null) {
    		RestTemplate restTemplate = securityService.getRestTemplate();

    		// HttpHeaders
    		HttpHeaders headers = new HttpHeaders();
    		headers.setContentType(MediaType.APPLICATION_JSON);

    		// build the request
    		HttpEntity<String> request = new HttpEntity<>(jsonLevel, headers);

    		// send POST request
    		ResponseEntity<?> response = restTemplate.postForEntity(uri, request, Void.class);

    		log.trace("{}set '{}/{}/{}'",  LOG_PREFIX, pack, jsonLevel, response.getStatusCodeValue() );
    	} else {
    		// Suffix U means there is no URI (config service not set); S means the security
    		// service is not set.
    		log.error("{}not initialized {}{}", LOG_PREFIX, uri == null ? "U" : "", securityService == null ? "S" : "");
    	}

    	return;
	}

	/**
	 * Generate URI for change log level.
	 * @param pack
	 * @return URI of the logger endpoint for the package, or null if config service is not set.
	 */
	private static URI getUriLoggingPackage(final String pack) {
		// The package name fills the {package} template variable.
		return configService != null ? configService.makeLocalUri("/deltako/mngmnt/loggers/{package}", null, Map.of("package", pack)) : null;
	}

	private static final Pattern ID = Pattern.compile("\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*");
    /**
     * Dotted Java identifiers such as "ru.ixravik.delta"; wildcards and a trailing dot do not match.
     */
    private static final Pattern PKG = Pattern.compile(ID + "(\\." + ID + ")*");

    private static boolean checkPackage(final String packageName, boolean allEnable, boolean rootEnable) {
		if (packageName == null) return false;

    	// The ALL and ROOT keywords match case-insensitively, each only when its flag allows it.
    	if ((allEnable && "all".equalsIgnoreCase(packageName)) || (rootEnable && "root".equalsIgnoreCase(packageName))) return true;
	    return PKG.matcher(packageName).matches();
	}

	private static final ObjectMapper mapper = new ObjectMapper();	

	@Data
	@AllArgsConstructor
	static class PackLogLevel {
		/**
		 * Lombok generates accessors; getLoggerList serializes this pair for each cached package.
		 */
		LogLevel initialLevel;
		LogLevel configuredLevel;
	}
}
