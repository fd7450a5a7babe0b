/*
 * Writes formatted debug text to jdebug.txt in a temp directory, or to a separate jdebug<id>.txt
 * per thread id when a MainLogicMultiThreads is given. Writers are opened lazily and kept in a
 * concurrent map keyed by thread id, which flush and close walk over. A shared character counter
 * and a volatile flag stop all writing once the size cap is reached or any IOException occurs.
 */
package ru.ixravik.delta.core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.SysUtils;

/**
 * Класс для работы с debug файлом
 */
class JDebug {

	private static final Logger log = LoggerFactory.getLogger(JDebug.class);
	/** Имя файла debug для основного потока */
	private static final String FILENAME_MAIN = "jdebug.txt";
	/** Имя файла debug для потоков */
	private static final String FILENAME_THREAD = "jdebug%d.txt";

	/** Буфер потоков */
	private final Map<Integer, BufferedWriter> files = new ConcurrentHashMap<>();

	/** Многопоточная обработка, по ней определяется номер потока */
	private final MainLogicMultiThreads multiThreads;
	/** Один поток: тогда writer запоминается в bufferedWriter */
	private final boolean singleThread;
	/** Размер файла */
	private long length = 0l;
	/** Максимальный размер файла jdebug 10 GB */
	private final static long MAX_JDEBUG_SIZE = 1024 * 1024 * 1024  * 10l;
	/**
	 * Read without locking at the top of write; once true it is never reset, so every later write
	 * is skipped.
	 */
	private volatile boolean disable = false;
	/** Для одного потока */
	private BufferedWriter bufferedWriter;
	/** Каталог с debug файлом */
	private final File tempPath;

	JDebug(final File tempPath, final MainLogicMultiThreads multiThreads) {
		this.multiThreads = multiThreads;
		// Single-thread mode caches the first opened writer in the bufferedWriter field, so later
		// writes skip the map lookup.
		this.singleThread = multiThreads == null || MainLogicMultiThreads.getThreads() == 0;
		this.tempPath = tempPath;
		// The header is written at construction, which opens the file for the constructing
		// thread's id.
		write("\u041f\u0440\u0430\u0432\u0438\u043b\u043e - java \u0432\u0435\u0440\u0441\u0438\u044f %s/%s \u0421\u0431\u043e\u0440\u043a\u0430 %s: %s ", 
				MainLogic.getVERSION(), Config.getMetaVersion(), Config.getPluginVersion(), Config.getBuildDate().toString());
	}

	/**
	 * Файл 
	 * @return файл DEBUG
	 */
	File getFile() {
		return new File(tempPath, FILENAME_MAIN);
	}

	/**
	 * писать в JDEBUG
	 * @param string2write строка
	 * @param params параметры
	 */
	void write(final String string2write, Object... params) {

		if (disable)
			return;

		try {
			BufferedWriter bufferedWriter = this.bufferedWriter != null ? this.bufferedWriter : getFileOutputStream();
			// Formatting runs only when params are given, so text containing % and no params is
			// written as is.
			final String out = params.length != 0 ? String.format(string2write, params) : string2write;

			bufferedWriter.write(out);
			synchronized (this) {
				// Counts string characters rather than encoded bytes; the cap is 1024*1024*1024*10
				// = 10737418240, computed as long because of the 10l factor.
				length+= out.length();
				if (length >= MAX_JDEBUG_SIZE) {
					disable = true;
					log.warn("\u0414\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442 \u043c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u0440\u0430\u0437\u043c\u0435\u0440 \u0444\u0430\u0439\u043b\u0430 {} \u0431\u0430\u0439\u0442, \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u0438\u0435 {} \u0431\u0430\u0439\u0442", 
							length, MAX_JDEBUG_SIZE);
				}
			}
			// Есть потребность в быстром обновлении
			if (MainLogic.isFlushJDebug()) {
				// Flushes after every write only when MainLogic.isFlushJDebug() returns true;
				// otherwise the 131072-char buffer decides when data reaches disk.
				bufferedWriter.flush();
			}
		} catch (IOException e) {
			// Если ошибка на запись в JDEBUG, то просто отключаем
			disable = true;
			log.error(e.getMessage());
		}
	}

	void writeLocalTime() {
		if (MainLogic.isWriteLocalTime()) {
			write("\tGetLocalTime()=" + LocalDateTime.now().format(SysUtils.dtfDATETIME_FORMATTER));
		}
	}

	void flush() {
		if (files.size() > 0) {
			// An IOException on one writer is logged and the loop still flushes the rest.
			for (var bufferedWriter : files.values()) {
				try {
					bufferedWriter.flush();
				} catch (IOException e) {
					log.warn("flush: {}", e.getMessage());
				}
			}
		}
	}

	void close() {
		if (files.size() > 0) {
			for (var bufferedWriter : files.values()) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					log.error(e.getMessage());
				}
			}
			// Clearing the map makes write open the thread's file again, unless the single-thread
			// cached writer is used.
			files.clear();
		}
	}

	void parameter(String parameter, List<String> filter) {
		write("\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440: %s\r\n", parameter);
		if (filter != null) {
			// For example, filter ["A", "B"] is written as "A, B".
			write("\r\n\u041f\u0440\u0430\u0432\u0438\u043b\u043e - \u0444\u0438\u043b\u044c\u0442\u0440 \u043f\u043e %s\r\n", String.join(", ", filter));
		}
	}

	private BufferedWriter getFileOutputStream() throws FileNotFoundException {
		final int id = multiThreads != null ? multiThreads.getId() : 0;

		BufferedWriter bufferedWriter = files.get(id);
		if (bufferedWriter == null) {
			// Thread id 0 shares jdebug.txt; id 3 gives jdebug3.txt. The file is opened with
			// append false, so existing content is truncated.
			final File file = id == 0 ? getFile() : new File(tempPath, String.format(FILENAME_THREAD, id));
			files.put(id, bufferedWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(file, false), SysUtils.csWindows1251), 131072));
			if (singleThread) {
				this.bufferedWriter = bufferedWriter;
			}
		}

		return bufferedWriter;
	}
}
