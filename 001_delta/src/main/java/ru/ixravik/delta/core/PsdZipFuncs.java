/*
 * Four archive operations are dispatched by doFunc: building or extending a zip, extracting a zip,
 * rewriting a cab with added files, and extracting a cab. The files to pack come from one column
 * of a data-model table through getDataModel().forEach. Extracted names are written back into a
 * table through zLoadBuf, with six-digit row codes. Zip building uses the installed "jar"
 * file-system provider when there is one, and otherwise rewrites the archive through a temporary
 * file. Every extraction target passes through resolveEntry, so no entry is written outside the
 * chosen directory.
 */
package ru.ixravik.delta.core;

import dorkbox.cabParser.CabException;
import dorkbox.cabParser.CabParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.FileIO;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.core.cab.CabFile;
import ru.ixravik.delta.core.engine.CoreFunc;

/**
 * функции для работы с файлами ZIP и CAB
 */
class PsdZipFuncs extends PsdBaseFunc {

	private static final Logger log = LoggerFactory.getLogger(PsdZipFuncs.class);

	/**
	 * Looked up once when the class loads. The "jar" scheme provider opens a zip file as a file
	 * system; when no such provider exists, zipMake copies through streams instead.
	 */
	private static final Optional<FileSystemProvider> provider = FileSystemProvider.installedProviders().stream()
			.filter(p -> p.getScheme().equals("jar")).findFirst();

	/**
	 * Per-instance flag, so the missing-provider debug message appears once per instance rather
	 * than on every zipMake call.
	 */
	private boolean warnFSPAbsent = true;
	
	PsdZipFuncs(MainLogic mainLogic) {
		super(mainLogic);
	}

	@Override
	void clear() {
	}

	@Override
	String doFunc(CoreFunc funcName, List<String> pars) {
		if (log.isDebugEnabled() && !MainLogic.isDebug()) {
			log.debug("doFunc: funcName={}; pars={}", funcName, String.join(";", pars));
		}
		try {
			switch (funcName) {
			case ZIPMAKE:
				return zipMake(pars);
			case ZIPEXTRACT:
				return zipExtract(pars);
			case CABMAKE:
				return cabMake(pars);
			case CABEXTRACT:
				return cabExtract(pars);
			default:
				funcNotFound(funcName);
				break;
			}
		} catch (Throwable e) {
			log.error(StackTrace.getPrintStackTrace(e, getClass()));
			if (funcName == CoreFunc.CABMAKE) {
				return "Ошибка архивации CAB: " + e.getMessage();
			}
		}
		return "";
	}

	/**
	 * Добавление файла(ов) в архив формата zip из заданной таблицы контейнера
	 * данных
	 * 
	 * @param pars
	 *            <ul>
	 *            <li>[0] директория, в которой лежат исходники файлов, добавляемые
	 *            в архив</li>
	 *            <li>[1] zip-файл для добавления файла(ов)</li>
	 *            <li>[2] - код таблицы, содержащей список файлов для добавления в
	 *            архив</li>
	 *            <li>[3] - код столбца, с которого добавлять файлы</li>
	 *            <li>[4] - директория, в которой находится zip-файл</li>
	 *            </ul>
	 * @return "": удачное завершение, либо сообщение об ошибке
	 */
	private String zipMake(List<String> pars) {

		String srcDir = getCrossPlatformFileName(pars.get(0));
		String zipName = getCrossPlatformFileName(pars.get(1));
		String appCode = pars.get(2);
		String colName = pars.get(3);
		String dstDir = getCrossPlatformFileName(pars.get(4));

		// The column code is cut at its first '~', so "FILE~2" becomes "FILE". A code with no '~'
		// is used unchanged.
		int i;
		if ((i = colName.indexOf('~')) != -1) {
			colName = colName.substring(0, i);
		}

		// Keyed by the cross-platform relative name, so rows that repeat a name collapse into one
		// entry. Each value is that name resolved against srcDir.
		Map<String, File> fileList = new HashMap<>();

		getDataModel().forEach(appCode, "$empty$", colName, (strCode, value) -> {
			value = getCrossPlatformFileName(value);
			fileList.put(value, new File(srcDir, value));
		});

		try {
			// The archive is not touched if the list is empty or if any source is missing or is a
			// directory.
			if (fileList.size() == 0) {
				throw new IOException(String.format("Отсутствуют файл(ы) для добавления в" + " архив: "
						+ "(appCode='%s'; colName='%s')", appCode, colName));
			}
			for (File file : fileList.values()) {
				if (!file.exists() || file.isDirectory()) {
					throw new IOException("Файл не найден: " + file.getPath());
				}
			}

			File zipFile = new File(dstDir, zipName);
			if (provider.isPresent()) {
				Map<String, String> properties = new HashMap<>();
				// The archive is created only when it is absent; otherwise files are added to it.
				// An entry name that already exists throws before anything is copied, and that
				// IOException comes back as the error message.
				properties.put("create", String.valueOf(!zipFile.exists()));
				properties.put("encoding", "UTF-8");
				// Closing the file system at the end of this try block is what writes the changes
				// into the zip file.
				try (FileSystem fs = provider.get().newFileSystem(Paths.get(zipFile.getPath()), properties)) {
					for (String name : fileList.keySet()) {
						// All names are checked before the first copy, so a single conflict leaves
						// the archive unchanged.
						if (Files.exists(fs.getPath(name))) {
							throw new IOException("Файл уже в архиве: " + name);
						}
					}
					for (Map.Entry<String, File> entry : fileList.entrySet()) {
						Path target = fs.getPath(entry.getKey());
						// A nested name such as "docs/a.txt" needs its directory inside the
						// archive first, otherwise Files.copy has no parent to write into.
						if (target.getParent() != null) {
							Files.createDirectories(target.getParent());
						}
						Files.copy(Paths.get(entry.getValue().getPath()), target);
					}
				}
			} else {
				if (warnFSPAbsent) {
					log.debug("zipMake: FSP не установлен");
					warnFSPAbsent = false;
				}
				// The temporary file is created in dstDir, so the renameTo below stays within the
				// same directory.
				File zipFileTmp = File.createTempFile("zip", null, new File(dstDir));
				try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFileTmp))) {
					// Entries of the existing archive are copied across unchanged. If one of them
					// matches a name in fileList, the exception deletes the temporary file in the
					// catch below and the original archive stays intact.
					if (zipFile.exists() && zipFile.isFile()) {
						try (InputStream inputStream = new FileInputStream(zipFile);
								ZipInputStream zipIn = new ZipInputStream(inputStream)) {
							ZipEntry entry;
							while ((entry = zipIn.getNextEntry()) != null) {
								if (fileList.containsKey(entry.getName())) {
									throw new IOException("Файл уже в архиве: " + entry.getName());
								}
								// The original ZipEntry is reused, so its name and metadata carry
								// over into the new archive.
								zipOut.putNextEntry(entry);
								zipIn.transferTo(zipOut);
								zipOut.closeEntry();
							}
						}
					}

					for (Map.Entry<String, File> entry : fileList.entrySet()) {
						zipOut.putNextEntry(new ZipEntry(entry.getKey()));
						try (InputStream inputStreamEntry = new FileInputStream(entry.getValue())) {
							inputStreamEntry.transferTo(zipOut);
						}
						zipOut.closeEntry();
					}
				} catch (IOException e) {
					zipFileTmp.delete();
					throw e;
				}
				// The old archive is deleted only after the temporary archive has been fully
				// written and closed.
				FileIO.delete(zipFile);
				if (!zipFileTmp.renameTo(zipFile)) {
					throw new IOException("Ошибка записи в файл: " + zipFile.getPath());
				}
			}

		} catch (IOException e) {
			log.error(StackTrace.getPrintStackTrace(e, getClass()));
			return "Ошибка архивации ZIP: " + e.getMessage();
		}
		return "";
	}
	
	/**
	 * Распаковка архива формата zip в указанный контейнер данных
	 * 
	 * @param pars
	 *            <ul>
	 *            <li>[0] - zip-файл для распаковки</li>
	 *            <li>[1] - директория, в которую распаковываются файлы</li>
	 *            <li>[2] - код таблицы, в которую заносится список распакованных
	 *            файлов</li>
	 *            <li>[3] - имя файла для извлечения или '~'
	 *            </ul>
	 * @return "1" - файл(ы) распакованы, "0" - ошибка, $OriginMess$ - текст ошибки
	 */
	private String zipExtract(List<String> pars) {

		String zipName = getCrossPlatformFileName(pars.get(0));
		String tmpDir = getCrossPlatformFileName(pars.get(1));
		String appCode = pars.get(2);
		String fileName = getCrossPlatformFileName(pars.get(3));

		// Called before the zip is opened, so it runs even when the archive turns out to be
		// unreadable.
		createPath(appCode);
		
		try {
			try (ZipFile zipFile = new ZipFile(zipName)) {
				List<ZipEntry> entryList = new ArrayList<>();
				// "~" or an empty name selects every entry. Any other name must match exactly
				// through getEntry. An unknown name leaves the list empty, so nothing is extracted
				// and "1" is still returned.
				if (fileName.equals("~") || fileName.isEmpty()) {
					Enumeration<?> e = zipFile.entries();
					while (e.hasMoreElements()) {
						entryList.add((ZipEntry) e.nextElement());
					}
				} else {
					ZipEntry entry = zipFile.getEntry(fileName);
					if (entry != null) {
						entryList.add(entry);
					}
				}
				// i is incremented only for written files, so directory entries use no row codes.
				// Three files get the codes 000000, 000001 and 000002.
				int i = 0;
				for (ZipEntry entry : entryList) {
					String entryName = entry.getName();
					// A name that escapes tmpDir, such as "../x", makes resolveEntry throw.
					// Extraction then returns "0" with $OriginMess$ set, and any files already
					// written stay on disk.
					File file = resolveEntry(tmpDir, entry.getName());
					// Zip directory entries end in "/". They only create the directory and are not
					// listed in the table.
					if (entryName.endsWith("/")) {
						if (!file.exists()) {
							file.mkdirs();
						}
					} else {
						// The converted name is used only for the table row; the file on disk was
						// resolved from the raw entry name.
						entryName = getCrossPlatformFileName(entryName);
						try (InputStream inEntry = zipFile.getInputStream(entry);
								ReadableByteChannel readableByteChannel = Channels.newChannel(inEntry)) {
							if (file.getParentFile() != null) {
								file.getParentFile().mkdirs();
							}
							try (FileOutputStream out = new FileOutputStream(file);
									FileChannel fileChannel = out.getChannel()) {
								// Writing starts at position 0 of the freshly opened output file,
								// with Long.MAX_VALUE as the count, so only the end of the entry's
								// data limits the copy.
								fileChannel.transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
							}
						
							zLoadBuf(appCode, String.format("%06d", i), "filename", "$empty$", entryName);
							i++;
						}
					}
				}
			}
		} catch (IOException e) {
			zSetVar("$OriginMess$", "Ошибка распаковки ZIP: " + e.getMessage());
			log.error(StackTrace.getPrintStackTrace(e, getClass()));
			return "0";
		}
		return "1";
	}

	/**
	 * Добавление файла(ов) в архив формата cab из заданной таблицы контейнера данных
	 * 
	 * @param pars
	 *            <ul>
	 *            <li>[0] директория, в которой лежат исходники файлов,
	 *            добавляемые в
	 *            архив</li>
	 *            <li>[1] cab-файл для добавления файла(ов)</li>
	 *            <li>[2] - код таблицы, содержащей список файлов для добавления в
	 *            архив</li>
	 *            <li>[3] - код столбца, с которого добавлять файлы</li>
	 *            <li>[4] - директория, в которой находится cab-файл</li>
	 *            </ul>
	 * 
	 * @return "": удачное завершение
	 */
	private String cabMake(List<String> pars) {

		String srcDir = getCrossPlatformFileName(pars.get(0));
		String cabName = getCrossPlatformFileName(pars.get(1));
		String appCode = pars.get(2);
		String colName = pars.get(3);
		String dstDir = getCrossPlatformFileName(pars.get(4));

		// This directory is handed to CabParser when it only lists the entries of the existing
		// cab.
		File tmpDir = getTempPath();
		
		int i;
		if ((i = colName.indexOf('~')) != -1) {
			colName = colName.substring(0, i);
		}

		// These two lists run in parallel: element k of cabFileNames names the bytes at element k
		// of cabFiles, and CabFile receives them in this order.
		Vector<String> cabFileNames = new Vector<>();
		Vector<byte[]> cabFiles = new Vector<>();
		List<String> fileNameList = new ArrayList<>();

		getDataModel().forEach(appCode, "$empty$", colName,
				(strCode, value) -> fileNameList.add(getCrossPlatformFileName(value)));

		File cabFile = new File(dstDir, cabName);
		// Existing names are collected into a HashSet, so the rewritten cab keeps the old entries
		// in the set's iteration order, not in their original archive order.
		Set<String> existFileNames = new HashSet<>();

		// The existing cab is read fully into memory because the whole archive is written again
		// below. A cab that fails to list or extract aborts the call before anything is written.
		if (cabFile.exists() && cabFile.isFile()) {
			try (InputStream inputStream = new FileInputStream(cabFile);) {
				CabParser cabParser = new CabParser(inputStream, tmpDir);
				Enumeration<Object> entries = cabParser.entries();
				while (entries.hasMoreElements()) {
					existFileNames.add(entries.nextElement().toString());
				}
			} catch (IOException e) {
				throw new IllegalArgumentException("Ошибка открытия CAB-файла: " + cabFile.getPath(), e);
			} catch (CabException e) {
				throw new IllegalArgumentException("Ошибка распаковки CAB-файла: " + cabFile.getPath(), e);
			}

			for (String existFileName : existFileNames) {
				// For each existing entry the cab is opened again, and a CabParser built with that
				// entry's name extracts only that entry into memory.
				try (InputStream cabFileInputStream = new FileInputStream(cabFile);) {
					ByteArrayOutputStream byteArrayOutputStream = new CabParser(cabFileInputStream, existFileName)
							.extractStream();
					cabFiles.add(byteArrayOutputStream.toByteArray());
					cabFileNames.add(existFileName);
				} catch (CabException e) {
					throw new IllegalArgumentException("Ошибка распаковки CAB-файла: " + cabFile.getPath(), e);
				} catch (IOException e) {
					throw new IllegalArgumentException("Ошибка открытия CAB-файла: " + cabFile.getPath(), e);
				}
			}
		}

		// Unlike zipMake, a missing source is only logged and skipped. Only file.getName() is
		// stored, so "sub/a.txt" goes into the cab as "a.txt". A name already present in the cab
		// is added a second time rather than replaced.
		for (String filename : fileNameList) {
			File file = new File(srcDir, filename);
			if (!file.exists() || !file.isFile()) {
				log.warn("Файл не найден:" + file.getPath());
			} else {
				try (InputStream fileInputStream = new FileInputStream(file);) {
					cabFiles.add(fileInputStream.readAllBytes());
					cabFileNames.add(file.getName());
				} catch (IOException e) {
					throw new IllegalArgumentException("Ошибка чтения файла: " + file.getPath(), e);
				}
			}
		}

		// The full archive, existing entries plus new ones, is produced by CabFile.getCabFile()
		// and written in a single call over the old file.
		try (OutputStream cabOutputStream = new FileOutputStream(cabFile);) {
			CabFile cabFileOutput = new CabFile(cabFileNames, cabFiles);
			cabOutputStream.write(cabFileOutput.getCabFile());
		} catch (IOException e) {
			throw new IllegalArgumentException("Ошибка записи в CAB-файл: " + cabFile.getPath(), e);
		}

		return "";
	}

	/**
	 * Распаковка архива формата CAB в указанный контейнер данных
	 * 
	 * @param pars [0] - cab-файл для распаковки [1] - директория, в которую
	 *             распаковываются файлы [2] - код таблицы, в которую заносится
	 *             список распакованных файлов [3] - имя файла
	 *             для извлечения или '~'
	 * 
	 * @return "0" - файл(ы) распакованы
	 */
	private String cabExtract(List<String> pars) {

		String cabFileName = getCrossPlatformFileName(pars.get(0));
		String tmpDir = getCrossPlatformFileName(pars.get(1));
		String appCode = pars.get(2);
		String fileNameToExtract = getCrossPlatformFileName(pars.get(3));

		List<String> fileNames = new ArrayList<>();

		// The cab is read once here to choose names, then opened again for each file that is
		// extracted.
		File cabFile = new File(cabFileName);

		try (InputStream cabFileInputStream = new FileInputStream(cabFile);) {

			CabParser cabParser = new CabParser(cabFileInputStream, new File(tmpDir));
			Enumeration<Object> entries = cabParser.entries();

			// "~" or an empty name selects every entry. Otherwise names are compared ignoring
			// case, and when nothing matches, the method throws.
			if (fileNameToExtract.equals("~") || fileNameToExtract.isEmpty()) {
				while (entries.hasMoreElements()) {
					fileNames.add(entries.nextElement().toString());
				}
			} else {
				while (entries.hasMoreElements()) {
					String fileName = entries.nextElement().toString();
					if (fileName.equalsIgnoreCase(fileNameToExtract)) {
						fileNames.add(fileName);
					}
					if (fileName.length() < 1) {
						throw new IllegalArgumentException(
								"В архиве не найден файл для извлечения:" + fileNameToExtract);
					}
				}
				if (fileNames.isEmpty()) {
					throw new IllegalArgumentException(
							"В архиве не найден файл для извлечения:" + fileNameToExtract);
				}
			}
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException("Не найден CAB-файл: " + cabFileName, e);
		} catch (IOException | CabException e) {
			throw new IllegalArgumentException("Ошибка распаковки CAB-файла: " + cabFileName, e);
		}

		int i = 0;
		// Row codes follow the same six-digit scheme as in zipExtract. The table receives only the
		// last part of each path.
		for (String fileName : fileNames) {
			File file;
			try {
				file = resolveEntry(tmpDir, fileName);
			} catch (IOException e) {
				throw new IllegalArgumentException("Ошибка распаковки CAB-файла: " + cabFileName, e);
			}

			try (InputStream cabInputStream = new FileInputStream(cabFile);
					OutputStream outputStream = new FileOutputStream(file);) {
				// A CabParser built with the entry name pulls that single file into memory, and
				// the bytes are then written to the resolved path.
				ByteArrayOutputStream byteArrayOutputStream = new CabParser(cabInputStream, fileName).extractStream();
				byteArrayOutputStream.writeTo(outputStream);
			} catch (IOException e) {
				throw new IllegalArgumentException("Ошибка записи файла: " + file.getPath(), e);
			} catch (CabException e) {
				throw new IllegalArgumentException("Ошибка распаковки CAB-файла: " + cabFileName, e);
			}

			zLoadBuf(appCode, String.format("%06d", i), "filename", "$empty$", file.getName());
			i++;
		}

		// "0" marks success here. Failures are thrown instead and come back from doFunc as "".
		return "0";
	}

	/**
	 * Both the directory and the joined path are canonicalized, and the file's path must begin
	 * with the directory's path. For dir "/tmp/out", the name "../etc/x" canonicalizes to
	 * "/tmp/etc/x" and is rejected. Path.startsWith compares whole name elements, so
	 * "/tmp/outer/x" is rejected as well. The returned file is the joined path, not its canonical
	 * form.
	 */
	private static File resolveEntry(String dir, String name) throws IOException {
		File base = new File(dir, "").getCanonicalFile();
		File file = new File(dir, name);
		if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException("Недопустимое имя файла в архиве: " + name);
		}
		return file;
	}
	
}
