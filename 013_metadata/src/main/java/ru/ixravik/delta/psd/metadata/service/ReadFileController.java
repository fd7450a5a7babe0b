/*
 * Serves a browser upload page and accepts multipart uploads of metadata files. Each file is saved
 * into one temporary folder created for the request and sent to a handler chosen by its name: a
 * lone metaimp.dat, a ZIP archive or a CAB archive. The POST handler wraps the batch in
 * metaExecuteService.begin() and end(tmpDir), then calls MetaInfoServiceImpl.updatedMetaData().
 * The first failing file returns an error response at once, which skips the remaining files and
 * the end call.
 */
package ru.ixravik.delta.psd.metadata.service;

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

import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

@RestController
@Component
public class ReadFileController {

    private final static Logger log = LoggerFactory.getLogger(ReadFileController.class);

    @Autowired
    private MetaExecuteService metaExecuteService;

    @Autowired
    private MetaDirService metaDirService;

    @Autowired
    private NotificationService notificationService;
    @Autowired
    private MetaLoadedMDService loadedMDService;
    /**
     * Static, so one value is shared by all requests and threads; it is reset at the start of each
     * upload and then holds the last CAB parser result, which is only logged here.
     */
    private static boolean isStop = false;

    /**
     * 'file' may carry several parts, handled in order; 'ignore' defaults to 1 and is passed
     * unchanged to the metaimp.dat and CAB handlers.
     */
    @RequestMapping(value = "/vax/service/servlet", method = RequestMethod.POST,
        consumes = "multipart/form-data")
    public ResponseEntity<?> fileUpload(@RequestParam(value = "file") final MultipartFile[] file_in,
                                         @RequestParam(value = "ignore", required = false, defaultValue = "1") int ignore) throws Exception {

        isStop = false; // будем считать, что пользователь хочет продолжения

        // Called before the try, so an exception here reaches Spring instead of becoming one of
        // the 500 responses below.
        metaExecuteService.begin();

        try {
            log.info("fileUpload - begin");
            log.info("Ignore = {}", ignore);
            String tmpDir = metaDirService.createTempMetaDir(); // создание tmp-рабочей папки

            // цикл по загруженным файлам, при загрузке одного файла - одна итерация
            log.info("fileUpload - circle begin");
            for (int i = 0; i < file_in.length; i++) {

                // Saved outside the inner try, so an I/O failure while copying goes to the outer
                // catch as a 500 response.
                String fileName = getFileFromInputStream(file_in[i], tmpDir);
                log.info("fileUpload - iteration {} for '{}'", i, fileName);
                try {
                    log.debug("fileUpload - circle --0002");
                    // The checks below match the last four characters case-insensitively; for a
                    // name shorter than four, regionMatches gets a negative offset and returns
                    // false, so such a name falls to the 410 branch, like 'data.rar'.
                    File uploadedFile = new File(tmpDir, fileName);

                    // обрабатываются: одиночный файл metaimp.dat, ZIP-архив или CAB-архив

                    // --------------------------------
                    if (fileName.equalsIgnoreCase("metaimp.dat")) { // загружен только один файл metaimp.dat

                        log.info("fileUpload - execution for single file 'metaimp.dat'");

                        metaExecuteService.onlyMetaImpDat(uploadedFile, ignore);

                        // --------------------------------
                    } else if (fileName.regionMatches(true, fileName.length()-4, ".ZIP", 0, 4)) {
                        // загрузили файл в zip-формате

                        log.info("fileUpload - execution for zip file '{}'", fileName);

                        loadedMDService.executeMDFile(uploadedFile.getAbsolutePath());

                        // --------------------------------
                    } else if (true == fileName.regionMatches(true, fileName.length()-4, ".CAB", 0, 4)) {

                        // True means the user stopped the process; the loop still goes on to the
                        // notification and any next file.
                        isStop = metaExecuteService.cabParserFullCab(tmpDir, fileName, ignore);
                        if (isStop) {
                            log.info("fileUpload - user stops the process!");
                        }

                        // --------------------------------
                    } else {
                        log.info("fileUpload - file is not CAB-archive!");
                        // Ends the request with 410 GONE, so later files are not saved and
                        // end(tmpDir) is not called.
                        return VaxResponse("Файл не является САВ - архивом!",
                            HttpStatus.GONE,false);
                    }

                    log.debug("fileUpload - circle --0003");

                    // Sent only after a file's handler returns normally, with progress fixed at
                    // 100 for each file.
                    notificationService.sendMessage(NoticeTopic.METADATA_INFO, "Загрузка метаданных (архив "
                        + fileName
                        + ") завершена успешно!", Map.of("progress", 100));
                } catch (VaxVersionsException e) {
                    // Version conflicts become 406 NOT_ACCEPTABLE with the exception's text; like
                    // every catch here, this abandons the remaining files.
                    return VaxResponse(e.getText(),
                        HttpStatus.NOT_ACCEPTABLE,
                        true);

                } catch (VaxException e) {
                    return VaxResponse(e.getMessage(),
                        HttpStatus.INTERNAL_SERVER_ERROR,
                        false);

                } catch (Exception e) {
                    e.printStackTrace();
                    log.info("!!!! = " + e.getMessage());
                    return VaxResponse(e.getMessage(),
                        HttpStatus.INTERNAL_SERVER_ERROR,
                        true);
                }

                log.info("fileUpload - iteration end");
            }

            //------------------- конец обработки множества архивов -------------------

            metaExecuteService.end(tmpDir);

            MetaInfoServiceImpl.updatedMetaData();

            return VaxResponse("Загрузка метаданных завершена успешно!",
                HttpStatus.OK,
                true);

        } catch (Exception e) {
            // Catches failures from creating the folder, saving a file, end() and the metadata
            // refresh, each as 500 with the exception message.
            return VaxResponse(e.getMessage(),
                HttpStatus.INTERNAL_SERVER_ERROR,
                false);

        }
    }

    private String getFileFromInputStream(MultipartFile file_in, String tmpDir) throws IOException {
        // создаем файл локально
        File uplFile = new File(tmpDir, new File(file_in.getOriginalFilename()).getName());
        // Only the last segment of the client's name is kept, so 'dir/meta.cab' is stored as
        // 'meta.cab' directly in tmpDir.
        String fileName = uplFile.getName();

        if (uplFile.exists()) {
            MetaDirService.deleteFile(uplFile);
        }

        // копирование через каналы порциями по 1 МБ
        try (InputStream inputStream = file_in.getInputStream();
             ReadableByteChannel in = Channels.newChannel(inputStream);
             FileOutputStream os = new FileOutputStream(new File(tmpDir, fileName));
             FileChannel out = os.getChannel()) {

            long offset = 0;
            long quantum = 1024 * 1024;
            while (true) {
                // Each call writes at most 1 MiB at position offset and returns the byte count; a
                // 2.5 MiB upload can give 1048576, 1048576, 524288 and then 0, which ends the
                // loop.
                long count = out.transferFrom(in, offset, quantum);
                if (count > 0) {
                    offset += count;
                } else {
                    break;
                }
            }
        }

        return fileName;
    }

    private ResponseEntity<String> VaxResponse(String text, HttpStatus status, boolean deleteTemp) {
        return new ResponseEntity<String>(text, status);
    }

    /**
     * The form posts to the same path with a multi-file input named 'file', matching the POST
     * parameter; 'ignore' is not sent, so it defaults to 1.
     */
    @RequestMapping(value = "/vax/service/servlet", method = RequestMethod.GET)
    public String pr_get() throws Exception {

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
