/*
 * Builds callbacks for file pages produced by form processing. One turns an XSD validation page
 * into a protocol file with a header and file name and stores it; the other registers the
 * generated XML file in FileStorage and returns its size.
 */
package ru.ixravik.delta.core.services;

import java.io.File;
import java.util.Date;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.MainLogic;

class XsdCallback {
	private static final Logger log = LoggerFactory.getLogger(XsdCallback.class);

	/**
	 * The page passed in must be a FileInfoPageXsd, otherwise the cast throws ClassCastException.
	 */
	static Consumer<FileInfoPage>setXsdValidateError(String code, String date, String bik, MainLogic instance, ReportServiceEx reportService, Consumer<FileInfoPageXsd> callback) {
		return new Consumer<FileInfoPage>() { private String bankName;
			@Override
			public void accept(FileInfoPage xsdFileInfoPage) {
				FileInfoPageXsd xsdFileInfoPageXsd = (FileInfoPageXsd) xsdFileInfoPage;
				xsdFileInfoPageXsd.setCallbackHeader(new BiFunction<String, String, String>() {

					@Override
					public String apply(String okud, String xmlns) {
						// bankName is read when the header function runs, not when it is
						// installed, and it is assigned only after the page is stored.
						return String.format("%s Протокол контроля по XSD-схеме %s\r\n\r\n      ФОРМА: %s. %s\r\nОРГАНИЗАЦИЯ: %s\r\n       ДАТА: %s\r\n\r\nВ результате контроля обнаружены несоответствия XSD-схеме:\r\n\r\n",
								                    SysUtils.dfLOCAL_DATETIME.format(new Date()),  xmlns, okud, reportService.getReportName(date, code).toUpperCase(), bankName, date);
					}				
				});
				xsdFileInfoPageXsd.setCallbackFileName(new Supplier<String>() {
					@Override
					public String get() {
						// The name is the form code, report date string and bik joined by
						// underscores, with the suffix .XSD.txt.
						return String.format("%s_%s_%s.XSD.txt", code, date, bik);
					}
				});
				FileStorage.putFileInfoStorage(xsdFileInfoPage);
				bankName = instance.getBankName();
				// The optional callback receives the page after it has been configured and stored.
				if (callback != null) {
					callback.accept(xsdFileInfoPageXsd);
				}
			}
		};
	}
	
	static BiFunction<String, String, Integer> getXmlFile(MainLogic instance) {
		return new BiFunction<String, String, Integer>() {

			@Override
			public Integer apply(String fileId, String fileName) {
				try {
					// The stored name comes from the XML template for this instance; any failure
					// is logged and reported as size -1.
					File file = new File(FileNameTemplate.get(TemplateFileName.XML, instance, new File(fileName)));
					FileInfoPageText xmlFile = FileInfoPageText.createXml(fileId, fileName, file.getName());
					FileStorage.putFileInfoStorage(xmlFile);
					return xmlFile.getSize();
				} catch (Exception e) {
					log.error(StackTrace.getPrintStackTrace(e, getClass()));
					return -1;
				}
			}
		};
	}
}
