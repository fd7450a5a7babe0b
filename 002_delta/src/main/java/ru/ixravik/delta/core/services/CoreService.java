package ru.ixravik.delta.core.services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Set;

/**
 * Базовый функционал Дельта коннектора (чтение, запись и т.д.)
 */
public interface CoreService {

	/**
	 * Данные отчёта по ИД
	 * @param reportFileId
	 * @return путь к файлу для чтения данных
	 */
    String getReportFile(String reportFileId, String filename, String userId);

	/**
	 * Данные отчёта по учётным атрибутам
	 * @param regNum
	 * @param reportPeriod
	 * @return путь к файлу для чтения данных
	 */
	String getReportFile(String regNum, LocalDate reportPeriod, String userId);

	/**
	 * Список подписантов и получателей
	 * @param monthNSIID
	 * @param regNumber
	 */
	String[] getSignatoriesList(String monthNSIID, String regNumber);
	
	/**
	 * Список подписантов и получателей
	 * @param reportDate
	 * @param organizationCode 
	 */
	String[] getSignatoriesList(LocalDate reportDate, String organizationCode);

	/**
	 * Метод удаляет протокол контроля
	 * @throws SQLException 
	 */
	void deleteControlProtocol(String form_code, String report_date, String protocolType) throws SQLException;

    /**
     * Метод удаляет протокол контроля для версии отчета на определенную дату
     * @throws SQLException 
     */
    void deleteControlProtocol(String form_code, String report_date, String protocolType, String reportVersionDate)
        throws SQLException;

    /**
     * Возвращает {@link StrCode} для регистрационного номера и периода отчетности
     * @param regNum
     * @param reportDate
     * @param login
     */
    StrCode getStrCode(String regNum, String reportDate, String login);
    
    /**
     * Метод возвращает версию коннектора
     */
    String getVersion();
    
    /**
     * Возвращает имя файла по шаблону заданного типа
     * @param regNum
     * @param reportDate
     * @param reportType
     * @param errorFolder
     * @param name
     * */
    String getFileNameTemplate(String regNum, String reportDate, String reportType, File errorFolder, TemplateFileName name) throws Exception;
    
    void reportFileClear(String regNum,String reportDate,String reportType) throws IOException;
    
    void reportFileCopy(String regNumSource,String reportDateSource,String reportTypeSource,String regNumTarget,String reportDateTarget,String reportTypeTarget) throws IOException;

	/**
	 * The returned stream carries the stored file's name and modification time alongside its
	 * content.
	 */
	FileStorageInputStream getFile(String fileStorageId) throws IOException;

	/**
	 * The constructor is package-private, so only classes in this package can subclass it.
	 * fileName and lastModified are fixed when the stream is created.
	 */
	abstract class FileStorageInputStream extends InputStream {
		public final String fileName;
		public final long lastModified;

		FileStorageInputStream(final String fileName, final long lastModified) {
			this.fileName = fileName;
			this.lastModified = lastModified;
		}
	}

	Set<String> getClassifierNsi() throws SQLException;
}
