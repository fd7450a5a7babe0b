package ru.ixravik.delta.base;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Файловые операции, которые при неудаче бросают IOException вместо возврата false
 */
public class FileIO {
	private static final Logger log = LoggerFactory.getLogger(FileIO.class);

	/**
	 * Удаление файла или пустой директории; отсутствующий файл ошибкой не считается
	 */
	public static void delete(final File file) throws IOException {
		if (file.exists() && !file.delete())
			throw new IOException("Ошибка удаления файла: " + file.getPath());
	}

	/**
	 * Удаление без исключения: ошибка только записывается в журнал
	 */
	public static void deleteSilently(final File file) {
		if (file != null && file.exists() && !file.delete())
			log.warn("Ошибка удаления файла: {}", file.getPath());
	}

	/**
	 * Создание директории вместе с недостающими родительскими
	 */
	public static void mkdirs(final File dir) throws IOException {
		if (!dir.mkdirs() && !dir.isDirectory())
			throw new IOException("Ошибка создания директории: " + dir.getPath());
	}

	/**
	 * Создание пустого файла; уже существующий файл остаётся как есть
	 */
	public static void createNewFile(final File file) throws IOException {
		if (!file.createNewFile() && !file.isFile())
			throw new IOException("Ошибка создания файла: " + file.getPath());
	}

	public static void renameTo(final File source, final File target) throws IOException {
		if (!source.renameTo(target))
			throw new IOException("Ошибка переименования файла '" + source.getPath() + "' в '" + target.getPath() + "'");
	}
}
