/*
 * Starts the bulk load of data files in the background. It runs only when the
 * data.load.stream.start property is true and the shared infoMap of StreamDataProcessService holds
 * no LOAD entry. The result is only counted and logged. Afterwards the LOAD status is set to 0
 * whether or not loading threw.
 */
package ru.ixravik.delta.psd.db.service;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.psd.db.enums.Operation;

/**
 * Асинхронный запуск загрузки файлов данных
 *
 */
@Service
public class AsyncDataProcessService {
	
	private static final Logger log = LoggerFactory.getLogger(AsyncDataProcessService.class);
	
	@Autowired
	private StreamDataProcessService streamDataProcessService;
	
	/**
	 * Both flags default to false when the property is absent, so nothing loads unless it is
	 * switched on.
	 */
	@Value("${data.load.stream.start:false}")
	private boolean startDataLoadStream;
	
	@Value("${data.control.stream.auto:false}")
	private boolean autoDataControlStream;

	@Async
	public void startDataLoadStream() {
		log.info("startDataLoadStream '{}' autoDataControlStream '{}' Operation.LOAD '{}'", startDataLoadStream, autoDataControlStream, streamDataProcessService.infoMap.get(Operation.LOAD));
		
		if (startDataLoadStream && streamDataProcessService.infoMap.get(Operation.LOAD) == null) {
			List<String> loaded = new ArrayList<>();
			try {
				// autoDataControlStream is passed through as the first argument of loadDataFiles.
				loaded = streamDataProcessService.loadDataFiles(autoDataControlStream, true, true);
			}catch(Exception e) {
				// Only the message is logged. loaded keeps its empty list, so the count logged
				// next is 0.
				log.error(e.getMessage());
			}
			log.info("initService: loadedFileCount {}", loaded.size());
			streamDataProcessService.setOperationStatus(Operation.LOAD, 0);
		}
	}

}
