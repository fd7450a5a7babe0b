/*
 * Loads metadata from a zip archive in the download folder. The name is resolved to a file through
 * MetaDirService, only the .CAB entries are extracted into a fresh temp directory, and each one is
 * passed to MetaExecuteService between a single begin call and a single end call. After a complete
 * load, MetaInfoServiceImpl.updatedMetaData drops the cached version and starts the subscribed
 * listeners. Archives can also be deleted on request.
 */
package ru.ixravik.delta.psd.metadata.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.utulity.FileUtil;

@Service
public class MetaLoadedMDService {
	private static final Logger log = LoggerFactory.getLogger(MetaLoadedMDService.class);
	@Autowired
	private MetaDirService metaDirService;
	@Autowired
	private MetaExecuteService metaExecuteService;

	private File checkURI(String uri) {
		return metaDirService.convertStringToFile(uri);
	}

	public void deleteMDFile(String file) throws Exception {
		File delFile = checkURI(file);
		log.info("try to deleteMDFile: - file {}", delFile.getAbsolutePath());
		if (Files.exists(delFile.toPath())) {
			MetaDirService.deleteFile(delFile);
		}
	}

	public void executeMDFile(String file) throws Exception {
		// Only the last four characters are checked, ignoring case, so a name such as "md.ZiP"
		// passes.
		if (!(file.substring(file.length() - 4)).equalsIgnoreCase(".ZIP")) {
			log.error("executeMDFile - file {} is not ZIP-archive!", file);
			throw new Exception("Файл не является zip-архивом!");
		}
		File zipFile = checkURI(file);
		// A missing archive raises the exception before any temp directory is created.
		if (!Files.exists(zipFile.toPath())) {
			MetaDirService.deleteFile(zipFile);
			log.error("executeMDFile - file {} is not exist!", file);
			throw new Exception("Файл не найден в каталоге загрузки!");
		}
		File tempDir = new File(metaDirService.createTempMetaDir());
		log.info("executeMDFile - tempdir = {} ", tempDir.getAbsolutePath());

		ArrayList<File> cabFiles = unzipCab(zipFile, tempDir);
		// If a cab fails to parse, the exception leaves the method without calling end or
		// updatedMetaData.
		metaExecuteService.begin();
		for (File x : cabFiles) {
			log.info("executeMDFile - cabfile for execute {} ", x.toString());
			// Each cab is moved from its folder inside the archive layout to the top of the temp
			// directory, replacing an earlier cab with the same name, and is then parsed by
			// directory and bare name.
			Path newName = Paths.get(tempDir.getAbsolutePath(), x.getName());
			Files.move(x.toPath(), newName, StandardCopyOption.REPLACE_EXISTING);
			log.info("executeMDFile - dir {} ", tempDir.getAbsolutePath());
			log.info("executeMDFile - name {} ", newName.toFile().getName());
			metaExecuteService.cabParserFullCab(tempDir.getAbsolutePath(), newName.toFile().getName());
		}
		metaExecuteService.end(tempDir.getAbsolutePath());
		// The cache is reset only after end completes, so readers never see a version the load has
		// not yet finished writing.
		MetaInfoServiceImpl.updatedMetaData();
	}

	public ArrayList<File> unzipCab(File source, File target) throws IOException {
		ArrayList<File> cabFiles = new ArrayList<>();
		// One 1024-byte buffer is reused to copy every extracted entry.
		byte[] buffer = new byte[1024];
		try (InputStream is = new FileInputStream(source.getAbsoluteFile());
				ZipInputStream zis = new ZipInputStream(is, Charset.forName("windows-1251"));) {
			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry()) != null) {
				File newFile = new File(target.getAbsoluteFile(), zipEntry.toString());
				// reject entries that would land outside the target directory
				if (!newFile.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
					throw new IOException("Entry is outside of the target dir: " + zipEntry);
				}
				if (zipEntry.isDirectory()) {
					if (!newFile.isDirectory() && !newFile.mkdirs()) {
						throw new IOException("Failed to create directory " + newFile);
					}
				} else {
					// the archive may not list parent directories as separate entries
					File parent = newFile.getParentFile();
					if (!parent.isDirectory() && !parent.mkdirs()) {
						throw new IOException("Failed to create directory " + parent);
					}
					// Only entries whose upper-cased extension is CAB are written; other files are
					// skipped without being read, because getNextEntry moves past any unread data.
					if (FileUtil.getFileExtUpper(newFile.toString()).equals("CAB")) {
						try (FileOutputStream fos = new FileOutputStream(newFile);) {
							int len;
							while ((len = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, len);
							}
						}
						cabFiles.add(newFile);
					}
				}

			}
		}
		// Cab files are returned in the order they appear in the archive, which is the order the
		// caller parses them.
		return cabFiles;
	}
}
