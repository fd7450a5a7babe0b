/*
 * Accepts a multipart upload of one or more metadata files and processes them one at a time. For
 * each request, MetaDirService creates a single temporary directory that all of its files share.
 * Each file is first copied into that directory and then routed by its name: metaimp.dat goes to
 * onlyMetaImpDat, .zip archives go to executeMDFile, and .cab archives go to cabParserFullCab,
 * while any other name stops the request with 410. The order of calls is begin(), then the files,
 * then end(tmpDir), and end runs only when every file succeeds, because any error returns at once.
 * The GET on the same path serves a bare HTML form that posts to this endpoint.
 */
package ru.ixravik.delta.psd.metadata.controller;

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
import org.springframework.http.MediaType;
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
public class ReadFileController {
    private static final Logger log = LoggerFactory.getLogger(ReadFileController.class);

    @Autowired
    private MetaExecuteService metaExecuteService;

    @Autowired
    private MetaDirService metaDirService;
    @Autowired
    private NotificationService notificationService;

    @Autowired
    private MetaLoadedMDService loadedMDService;



    /**
     * This static flag is shared by all requests. It is reset at the start of every upload and set
     * from cabParserFullCab's result, but here it only causes a log line, and the loop carries on
     * with the next file.
     */
    private static boolean isStop = false;

    @RequestMapping(value="/vax/service/servlet", method=RequestMethod.POST, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> fileUpload(@RequestParam("file") MultipartFile[] file_in,
                                        @RequestParam(name = "ignore", required = false, defaultValue = "1") int ignore) throws Exception
    {
        isStop = false;
        metaExecuteService.begin();
        String fileName;
        try {
            log.info("fileUpload - begin");
            log.info("Ignore = {}", ignore);
            String tmpDir = metaDirService.createTempMetaDir();
            log.info("fileUpload - circle begin");
            for (int i = 0; i < file_in.length; i++) {
                // The copy happens before the type check, so a file that is then rejected is still
                // written to the temporary directory.
                fileName = getFileFromInputStream(file_in[i], tmpDir);
                log.info("fileUpload - iteration {} for '{}'", i, fileName);
                try {
                    log.debug("fileUpload - circle --0002");
                    File uploadedFile = new File(tmpDir, fileName);
                    if (fileName.equalsIgnoreCase("metaimp.dat")) {
                        log.info("fileUpload - execution for single file 'metaimp.dat'");
                        metaExecuteService.onlyMetaImpDat(uploadedFile, ignore);
                    } else if(fileName.regionMatches(true, fileName.length()-4, ".ZIP", 0, 4)) {
                        log.info("fileUpload - execution for zip file '{}'", fileName);
                        loadedMDService.executeMDFile(uploadedFile.getAbsolutePath());
                    } else {
                        if (false == fileName.regionMatches(true, fileName.length()-4, ".CAB", 0, 4)) {
                            log.info("fileUpload - file is not CAB-archive!");
                            // Returning here ends the whole request. Files processed earlier stay
                            // loaded, and end(tmpDir) is not called.
                            return VaxResponse("Файл не является \u0421\u0410\u0412 - архивом!", HttpStatus.GONE, false);
                        }
                        isStop = metaExecuteService.cabParserFullCab(tmpDir, fileName, ignore);
                        if (isStop) log.info("fileUpload - user stops the process!");
                    }
                    log.debug("fileUpload - circle --0003");
                    // A notification is sent after each file, and it always reports progress 100,
                    // so a multi-file upload sends one "complete" message per archive.
                    notificationService.sendMessage(NoticeTopic.METADATA_INFO, "Загрузка метаданных (архив " + fileName + ") завершена успешно!", Map.of("progress", 100));
                } catch (VaxVersionsException e) {
                    // Version conflicts answer 406 with the exception's getText(). VaxException
                    // and any other exception both answer 500 with getMessage().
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
            // This line is reached only when every file in the request passed its branch without
            // an exception.
            metaExecuteService.end(tmpDir);
            return VaxResponse("Загрузка метаданных завершена успешно!", HttpStatus.OK, true);
        }
        catch (Exception e) {
            // This catches failures outside the per-file try, such as creating the temporary
            // directory or copying an upload to disk.
            return VaxResponse(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR, false);
        }
    }
    private String getFileFromInputStream(MultipartFile fileIn, String tempDir) throws IOException {
        // Wrapping the client's filename in File and taking getName() keeps only its last path
        // element, so "dir/metaimp.dat" is stored as "metaimp.dat" directly under tempDir.
        File uplFile = new File(tempDir, new File(fileIn.getOriginalFilename()).getName());
        String fileName = uplFile.getName();
        // Deleting a leftover file of the same name first ensures the channel writes into an empty
        // file.
        if (uplFile.exists()) {
            MetaDirService.deleteFile(uplFile);
        }
        try (InputStream inputStream = fileIn.getInputStream();
             ReadableByteChannel in = Channels.newChannel(inputStream);
             FileChannel out = new FileOutputStream(new File(tempDir, fileName)).getChannel()) {

            // Chunk size of 1 MiB
            long quantum = 1048576;

            long offset = 0;
            long count;

            // Transfer up to the end of stream, "quantum" bytes at every iteration.
            while ((count = out.transferFrom(in, offset, quantum)) > 0)
            {
                offset += count;
            }
        }
        return  fileName;
    }

    private ResponseEntity<String> VaxResponse(String text, HttpStatus status, boolean deleteTemp) {

        // Wraps the text as the response body with the given status.
        return new ResponseEntity<>(text, status);
    }

    /**
     * Builds the upload page line by line. Its file input has the multiple attribute and is named
     * "file", matching the MultipartFile[] parameter of the POST handler.
     */
    @RequestMapping(value="/vax/service/servlet", method=RequestMethod.GET)
    public String pr_get() throws Exception
    {
        String ssRet = "<!DOCTYPE html>\n";
        ssRet = ssRet + "<html lang=\"en\">\n";
        ssRet = ssRet + "<head>\n";
        ssRet = ssRet + "    <meta charset=\"UTF-8\">\n";
        ssRet = ssRet + "    <title>Загрузка метаданных</title>\n";
        ssRet = ssRet + "    <script type=\"text/javascript\">\n";
        ssRet = ssRet + "        document.write(\"Загрузка метаданных!\");\n";
        ssRet = ssRet + "    </script>\n";
        ssRet = ssRet + "</head>\n";
        ssRet = ssRet + "<body>\n";
        ssRet = ssRet + "<form action=\"/vax/service/servlet\" method=\"POST\" enctype=\"multipart/form-data\">\n";
        ssRet = ssRet + "    <p>\n";
        ssRet = ssRet + "\n";
        ssRet = ssRet + "        <b>File: </b>\n";
        ssRet = ssRet + "        <input type=\"file\" multiple name=\"file\" />\n";
        ssRet = ssRet + "    </p>\n";
        ssRet = ssRet + "    \n";
        ssRet = ssRet + "    <input type=\"submit\">\n";
        ssRet = ssRet + "</form>\n";
        ssRet = ssRet + "</body>\n";
        ssRet = ssRet + "</html>\n";
        ssRet = ssRet + "\n";
        return ssRet;
    }
}
