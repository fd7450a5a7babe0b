/*
 * Static helpers used across the program: platform and charset constants, shared date formats,
 * reading resources and files, file-name and date arithmetic, environment and system-property
 * access, and running a task on a helper thread with a time limit. Apart from these constants the
 * methods keep no state. The exception is appResourceFile, which chooses its source from the
 * application context held by ConfigX.
 */
package ru.ixravik.delta.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.core.services.ConfigX;

public class SysUtils {
	private static final Logger log = LoggerFactory.getLogger(SysUtils.class);

	private static final String OS_NAME_WINDOWS_PREFIX = "Windows";

	public static final boolean IS_OS_WINDOWS =  System.getProperty("os.name").startsWith(OS_NAME_WINDOWS_PREFIX);
	
	// Файлы для Windows
	public static final Charset csWindows1251 = Charset.forName("Windows-1251");
	// Файлы для DOS
	public static final Charset csDos866 = Charset.forName("Cp866");
	// Файлы XML
	public static final Charset csUTF8 = StandardCharsets.UTF_8;
	
	/**
	 * Shared instances of this package's SimpleDateFormat, which synchronizes parse and format, so
	 * several threads may use them.
	 */
	public static final DateFormat dfUTC_DATE = new SimpleDateFormat("yyyy-MM-dd");
	
	public static final DateFormat dfLOCAL_DATE = new SimpleDateFormat("dd/MM/yyyy");
	
	public static final DateFormat dfLOCAL_DATETIME = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	public static final DateFormat df_yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");
	
	public static final DateTimeFormatter dtfTIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
	public static final DateTimeFormatter dtfDATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS");
	
	public static InputStream getResourceFile(String filename) {
		// The expected URL is this class's code-source location followed by the name, so among
		// same-named resources only the copy from that code source is opened. The caller must
		// close the stream, and null is returned when nothing matches or listing fails.
		String baseUrl = SysUtils.class.getProtectionDomain().getCodeSource().getLocation().toString() + filename;
		try {
		    Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources(filename);
		    URL url;
		    while(resources.hasMoreElements()) {
		        url = resources.nextElement();
		        if(url.toString().equals(baseUrl))
		        	return url.openStream();
		    }
		} catch (IOException e) {
			log.error(e.getMessage());
		}
	    return null;
	}
	
	public static void appResourceFile(String fileName, Consumer<InputStream> callback) throws IOException {
		// With an application context the file is read from the classpath. Otherwise it is looked
		// up inside the jar in the working directory, under the BOOT-INF/classes/ prefix. In both
		// cases the stream is closed once the callback returns, so the callback must not keep it.
		// If the jar has no such entry, the callback is not called at all.
		if (ConfigX.applicationContext != null) {
			try (InputStream ret = ConfigX.applicationContext.getResource("classpath:" + fileName).getInputStream()) {
				callback.accept(ret);
			}
		} else {
			File webArhive = new File("delta-ko.jar");
			fileName = "BOOT-INF/classes/" + fileName;
			if (webArhive.exists() && webArhive.isFile()) {
				try (ZipFile zipFile = new ZipFile(webArhive.getAbsolutePath())) {
					for (Enumeration<? extends ZipEntry> z = zipFile.entries(); z.hasMoreElements();) {
						ZipEntry zipEntry = z.nextElement();

						if (!zipEntry.getName().equals(fileName))
							continue;

						try (InputStream ret = zipFile.getInputStream(zipEntry)) {
							callback.accept(ret);
						}
						break;
					}
				}
			} else {
				throw new IllegalArgumentException("Файл не найден: " + webArhive.getPath());
			}
		}
	}

	public static String readAllBytes(String fileName, Charset cs) throws IOException {
		// The whole file is read into memory before it is decoded.
		return new String(Files.readAllBytes(Paths.get(fileName)), cs);
	}
	
	public static String readAllBytesWin1251(String fileName) throws IOException {
		return readAllBytes(fileName, csWindows1251);
	}
	
	public static String readAllBytes(String fileName) throws IOException {
		return readAllBytes(fileName, StandardCharsets.UTF_8);
	}

	public static void sleep(long millis) {
	    try {
	        Thread.sleep(millis);
	    } catch (InterruptedException ex) {
	        // The interrupt flag is restored so callers can still see the interruption, and the
	        // sleep simply ends early.
	        Thread.currentThread().interrupt();
	    }
	}

	public static String getCrossPlatformFileName(String fileName) {
		// Only backslashes are replaced, so off Windows dir\a.txt becomes dir/a.txt.
		return IS_OS_WINDOWS ? fileName : fileName.replace("\\", File.separator);
	}
	
	public static Date addDay(Date date, int amount) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    // Calendar rolls over month and year boundaries, and a negative amount moves the date
	    // back.
	    cal.add(Calendar.DATE, amount);
	    return cal.getTime();
	}
	
	public static Date toDate(int year, int month, int day) {
	    Calendar cal = Calendar.getInstance();
	    // Month is 1-based here but 0-based in Calendar. Milliseconds are reset to zero.
	    cal.set(year, month - 1, day, 0, 0, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    return cal.getTime();
	}
	
    public static String getExtension(String fileName) {
        String ext = "";
        if (fileName != null && !fileName.isEmpty()) {
            int pos = fileName.lastIndexOf('.');
            // The dot must come after the last separator. With '/' as separator, /a.b/c gives an
            // empty string, c.txt gives txt and .bashrc gives bashrc.
            if (pos > fileName.lastIndexOf(File.separatorChar))
                ext = fileName.substring(pos + 1);
        }
        return ext;
    }

    public static String getExtensionLowerCase(String fileName) {
    	return getExtension(fileName).toLowerCase();
    }

    public static String getName(String fileName) {
        String name = "";
        if (fileName != null && !fileName.isEmpty()) {
        	int pos = fileName.lastIndexOf('.');
            // pos must be greater than 0, so a name with no dot or starting with a dot gives an
            // empty string. Any directory part before the last dot is kept.
            if (pos > 0)
                name = fileName.substring(0, pos);
        }
        return name;
    }
    
	public static String getName(File file) {
		return file != null ? getName(file.getName()) : "";
	}
	
	public static boolean getenv(String varName) {
		// True only when the variable is exactly "1".
		return varName != null ? "1".equals(System.getenv(varName)) : false;
	}
	
	public static void properties(BiConsumer<String, String> callback) {
		// Entries are sorted by their toString text, which for a map entry is key=value.
		System.getProperties().entrySet().stream().sorted(new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				return o1.toString().compareTo(o2.toString());
			}
		}).forEach(v -> callback.accept(v.getKey().toString(), v.getValue().toString()));
	}
	
	private static final long SEND_TIMEOUT = 5;
	private static final TimeUnit SEND_TIMEOUT_UNIT = TimeUnit.SECONDS; 
	
	public static boolean runnable(Runnable runnable, long timeout, TimeUnit unit) throws InterruptedException {
		// The helper thread takes the caller's name. If it is still running after the timeout, it
		// is interrupted and false is returned. A task that ignores interruption keeps running.
		Thread t = new Thread(runnable, Thread.currentThread().getName());
		t.start();
		unit.timedJoin(t, timeout);
		if(t.isAlive()) {
			t.interrupt();
			return false;
		}
		return true;
	}

	public static boolean runnable(Runnable runnable) throws InterruptedException {
		return runnable(runnable, SEND_TIMEOUT, SEND_TIMEOUT_UNIT);
	}
}
