/*
 * Accepts multipart uploads of metadata files and serves a bare HTML form for sending them.
 * fileUpload creates a temporary directory and copies each uploaded part into it through
 * getFileFromInputStream. It then picks a handler by file name: metaimp.dat goes to a direct
 * import, ZIP archives to MetaLoadedMDService and CAB archives to the CAB parser. Files are
 * handled in upload order, and the first failure or unsupported name ends the request, so later
 * files are skipped while earlier ones stay applied.
 */
package ru.ixravik.delta.psd.metadata.servlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.psd.metadata.service.MetaDirService;
import ru.ixravik.delta.psd.metadata.service.MetaExecuteService;
import ru.ixravik.delta.psd.metadata.service.MetaLoadedMDService;
import ru.ixravik.delta.psd.metadata.service.VaxException;
import ru.ixravik.delta.psd.metadata.service.VaxVersionsException;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

@RestController
@Component
public class VaxReadFile {

	private static final Logger log = LoggerFactory.getLogger(VaxReadFile.class);

	@Autowired
	private MetaExecuteService metaExecuteService;
	@Autowired
	private MetaDirService metaDirService;
	@Autowired
	private NotificationService notificationService;
	@Autowired
	private MetaLoadedMDService loadedMDService;
	
	/**
	 * Being static, one value is shared by every request to this controller; each upload resets it
	 * to false, and each CAB file's parse result then overwrites it.
	 */
	private static boolean isStop = false;

	/*
	 * Описание параметров REQUEST_MAPPING:
	 * 
	 * POST загрузка файла на сервер
	 * @file - файл метаданных
	 * 
	 * @param ignore: 1 (по умолчанию) обработка метаданных.CAB в обычно режиме 
	 */
	@RequestMapping(value = "/vax/service/servlet", method = RequestMethod.POST, consumes = "multipart/form-data")
	public ResponseEntity<?> fileUpload(@RequestParam("file") MultipartFile[] file_in, @RequestParam(name = "ignore", required = false, defaultValue = "1") int ignore ) throws Exception {

		isStop = false;
		
	    try {
			log.info("fileUpload - begin");
			log.info("Ignore = {}", ignore);
            // Создание временной папки
			String tmpDir = metaDirService.createTempMetaDir();

			log.info("fileUpload - circle begin");

			// Проходим по всем загруженным файлам
			for (int i =0; i < file_in.length; i++) {

				// Вычитали файл метаданных в папку с временным каталогом
				String fileName = getFileFromInputStream(file_in[i] , tmpDir);

				log.info("fileUpload - iteration {} for '{}'", i, fileName);

				try {
					log.debug("fileUpload - circle --0002");

					// Подготовка файла для обработки
					File uploadedFile = new File(tmpDir, fileName);
					// - входной файл metaimp.dat
					if (fileName.equalsIgnoreCase("metaimp.dat")) {
						// Функция импорта данных в БД из распакованного файла metaimp.dat
						
						log.info("fileUpload - execution for single file 'metaimp.dat'");
						metaExecuteService.onlyMetaImpDat(uploadedFile, ignore);
					}
					// - входной ZIP-архив
					else if (fileName.regionMatches(true, fileName.length() - 4, ".ZIP", 0, 4)) {

						// Функция обработки ZIP
						log.info("fileUpload - execution for zip file '{}'", fileName);
						loadedMDService.executeMDFile(uploadedFile.getAbsolutePath());
					}
					// - входной CAB-архив
					else if (fileName.regionMatches(true, fileName.length() - 4, ".CAB", 0, 4)) {

						// Функция обработки CAB
						isStop = metaExecuteService.cabParserFullCab(tmpDir, fileName, ignore);
						// The flag is only logged here, and the loop goes on to the next file
						// either way.
						if(isStop) {
							log.info("fileUpload - user stops the process!");;
						}
					}
					// - входной файл не является архивом
					else {
						
						log.info("fileUpload - file is not CAB-archive!");
						// Ends the whole request with 410 Gone at the first unsupported file, even
						// when earlier files have already been processed.
						return VaxResponse("Файл не является САВ - архивом!", HttpStatus.GONE, false);
					}

					log.debug("fileUpload - circle --0003");
					// Sent only after the file's handler returns without an exception, with
					// progress fixed at 100 for that file.
					notificationService.sendMessage(NoticeTopic.METADATA_INFO, "Загрузка метаданных (архив " + fileName + ") завершена успешно!", Map.of("progress", 100));

				} catch (VaxVersionsException e) {

					// A VaxVersionsException answers 406 Not Acceptable and takes its body from
					// getText() rather than getMessage().
					return VaxResponse(e.getText(), HttpStatus.NOT_ACCEPTABLE, true); 

				} catch (VaxException e) {

					return VaxResponse(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR, false);

				} catch (Exception e) {

					e.printStackTrace();
					log.info("!!!! = " + e.getMessage());
					return VaxResponse(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR, true);					
				}			
				log.info("fileUpload - iteration end");
		     }

			return VaxResponse("Загрузка метаданных завершена успешно!", HttpStatus.OK, true);		
		} catch (Exception e) {
			return VaxResponse(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR, false);
		}
	}

    private String getFileFromInputStream(MultipartFile fileIn, String tempDir) throws IOException {

		// Only the last path component of the client-supplied name is kept, so a part named
		// dir/metaimp.dat is written as metaimp.dat inside tempDir and matches the direct-import
		// check.
		File uplFile = new File(tempDir, new File(fileIn.getOriginalFilename()).getName());
		String fileName = uplFile.getName();
		
		// A file of the same name left by an earlier part of this upload is deleted first, so the
		// later part replaces it.
		if(uplFile.exists())
			MetaDirService.deleteFile(uplFile);
		
		try (InputStream inputStream = fileIn.getInputStream();
				ReadableByteChannel in = Channels.newChannel(inputStream);
				FileChannel out = new FileOutputStream(new File(tempDir, fileName)).getChannel()) {

			// Копирование порциями по 1 МБ
			final long quantum = 1 << 20;
			long offset = 0;
			long count = 0;
			// Each call copies at most one mebibyte at the given offset and returns the number of
			// bytes moved; a 2.5 MiB upload returns 1048576, 1048576, 524288 and then 0 at end of
			// stream, which ends the loop.
			while ((count = out.transferFrom(in, offset, quantum)) > 0) {
				offset += count;
			}
		}
		
		return fileName;
    }
			
    private ResponseEntity<String> VaxResponse(String text, HttpStatus status, boolean delTemp) {
		return new ResponseEntity<>(text, status);
	}


	/*
	 * Описание параметров REQUEST_MAPPING :
	 * GET выдача формы для загрузки файла на сервер
	 */
    @RequestMapping(value = "/vax/service/servlet", method = RequestMethod.GET)
    public String pr_get() throws Exception {

		// Because the class is a @RestController, the returned String is written directly as the
		// response body rather than resolved as a view name.
		String ssRet = "<!DOCTYPE html>\n";
		ssRet += "<html lang=\"en\">\n";
		ssRet += "<head>\n";
		ssRet += "    <meta charset=\"UTF-8\">\n";
		ssRet += "    <title>Загрузка метаданных</title>\n";
		ssRet += "    <script type=\"text/javascript\">\n";
		ssRet += "        document.write(\"Загрузка метаданных!\");\n";
		ssRet += "    </script>\n";
		ssRet += "</head>\n";
		ssRet += "<body>\n";
		ssRet += "<form action=\"/vax/service/servlet\" method=\"POST\" enctype=\"multipart/form-data\">\n";
		ssRet += "    <p>\n";
		ssRet += "\n";
		ssRet += "        <b>File: </b>\n";
		// The field name file with multiple matches the MultipartFile array parameter of
		// fileUpload; the form sends no ignore field, so the default of 1 applies.
		ssRet += "        <input type=\"file\" multiple name=\"file\" />\n";
		ssRet += "    </p>\n";
		ssRet += "    \n";
		ssRet += "    <input type=\"submit\">\n";
		ssRet += "</form>\n";
		ssRet += "</body>\n";
		ssRet += "</html>\n";
		ssRet += "\n";

		return ssRet;
    }

}
