/*
 * Background job that loads a reference data file named by the filename parameter. It looks the
 * file up through NsiFileService, reads its DBF structure through NsiService, then asks
 * NsiLoadService to create the description table and, only when that returns true, to load the
 * data using the ROOT directory setting. Progress goes to the report at 0, 5, 10 and 100 percent,
 * and a missing file ends the job with an AsyncProcessException.
 */
package ru.ixravik.delta.async.app.service;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.async.api.AsyncProcess;
import ru.ixravik.delta.async.api.AsyncProcessException;
import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.async.api.AsyncProcessResult;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.psd.nsi.dto.NsiDataFile;
import ru.ixravik.delta.psd.nsi.dto.NsiDbfFile;
import ru.ixravik.delta.psd.nsi.service.NsiFileService;
import ru.ixravik.delta.psd.nsi.service.NsiLoadService;
import ru.ixravik.delta.psd.nsi.service.NsiService;

@Service
public class NsiProcess implements AsyncProcess {
    private static final Logger log = LoggerFactory.getLogger(NsiProcess.class);

    @Autowired
    private NsiFileService nsiFileService;
    @Autowired
    private NsiService nsiService;
    @Autowired
    private NsiLoadService nsiLoadService;

    @Override
    public AsyncProcessResult start(Map<String, Object> args, AsyncProcessReport report) throws Exception {
        // The value under filename is cast to String, so it must be a String or null;
        // StartProcessController puts the request parameter here.
        String filename = (String) args.get("filename");
        log.info("Nsi Process {} load {}", report.getProcessId(), filename);

        report.setDesc(filename);
        report.setPercent(0);

        NsiDataFile nsiDataFile = nsiFileService.getNsi(filename);
        report.setPercent(5);
        // The percent is already 5 when a missing file raises the exception.
        if (nsiDataFile == null){
            throw new AsyncProcessException(String.format("File '%s' not exist", filename));
        }
        // прочитаем структуру DBF-файла
        NsiDbfFile nsiDbfFile = nsiService.getDatafileDesc(nsiDataFile, nsiDataFile);
        report.setPercent(10);
        //загружаем DBF-файл
        if (nsiLoadService.createNsiDescTable(nsiDbfFile)) {
            nsiLoadService.loadNsi(nsiDbfFile, ConfigService.NsiDir.ROOT);
        }
        report.setPercent(100);

        // The reason text from the DBF descriptor becomes the message; with no result object,
        // needRead is false.
        return new AsyncProcessResult(nsiDbfFile.getReason());
    }

    @Override
    public String getTitle() {
        return "Загрузка НСИ";
    }
}
