package ru.ixravik.delta.core.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Сервис, через который пользователь будет взаимодействовать по вебсервису.
 */
public interface MainLogicService {
    /**
     * Загрузка данных на коннектор
     * @param regNum
     * @param reportDate
     * @param reportType
     * @param fileName		полное наименование файла
     * @param content		содержимое загружаемого файла
     * @param userId		новый ответственный сотрудник
     * @param reportComment	новый комментарий для отчёта
     * @param checkOnly		выполнить только проверку
     * @param onSuccessOnly	уведомлять только при успешном контроле
     */
    @Deprecated
    Map<String,String> upload(String regNum, String reportDate, String reportType,
    		InputStream content, String fileName, String userId, String reportComment,
    		boolean checkOnly, boolean onSuccessOnly);

    
    /**
     * Загрузка данных на коннектор
	 * @param regNum
     * @param reportDate
     * @param reportType
     * @param fileName		полное наименование файла
	 * @param content		содержимое загружаемого файла
     * @param userId		новый ответственный сотрудник
     * @param reportComment	новый комментарий для отчёта
	 * @param checkOnly	   выполнить только проверку
     * @param callback
     */
    Map<String,String> upload(String regNum, String reportDate, String reportType,
    		InputStream content, String fileName, String userId, String reportComment,
    		boolean checkOnly, CallbackOnFinish callback);
    
    /**
     * Загрузка данных на коннектор
     * @param regNum
     * @param reportDate
     * @param reportType
     * @param fileName
     * @param userId		новый ответственный сотрудник
     * @param comment		новый комментарий для отчёта
	 * @param checkOnly	   выполнить только проверку
     * @param onSuccessOnly	уведомлять только при успешном контроле
     */
    @Deprecated
    Map<String,String> upload(String regNum, String reportDate, String reportType, String fileName, String userId, String comment, boolean checkOnly, boolean onSuccessOnly); 

    /**
     * Загрузка данных на коннектор
	 * @param regNum
     * @param reportDate
     * @param reportType
     * @param fileName
     * @param userId		новый ответственный сотрудник
     * @param comment		новый комментарий для отчёта
	 * @param checkOnly	   выполнить только проверку
     * @param callback
     * @throws IOException
     */
    Map<String,String> upload(String regNum, String reportDate, String reportType, String fileName, String userId, String comment, boolean checkOnly, CallbackOnFinish callback) throws IOException;

    /**
     * Метод для скачивания отчета из системы в целевую папку
     * @param reportType
     * @param reportDate
     * @param organizationCode
     * @param dstAttribute
     * @param unzip Будет ли распаковываться файл?
     * @param onSuccessOnly
     */
    @Deprecated
    Map<String,String> download(String reportType, String reportDate, String organizationCode, String dstAttribute, boolean unzip, boolean onSuccessOnly);
    
    /**
     * Метод для скачивания отчета из системы в целевую папку
	 * @param regNum
	 * @param reportDate
     * @param reportType
     * @param fileName
     * @param unzip Будет ли распаковываться файл?
     * @param callback
     */
    Map<String,String> download(String regNum, String reportDate, String reportType, String fileName, boolean unzip, CallbackOnFinish callback);
    
    /**
     * Метод выполняет печать отчета.
     * 
     * @param reportType
     * @param reportDate
	 * @param organizationCode
     * @param onSuccessOnly
     */
    @Deprecated
    Map<String,String> print(String reportType, String reportDate, String organizationCode, boolean onSuccessOnly);
    
    /**
     * Метод выполняет печать отчета.
     * 
     * @param form_code
     * @param report_date
     * @param organizationCode
     * @param callback
     */
    Map<String,String> print(String form_code, String report_date, String organizationCode, CallbackOnFinish callback);
    
    /**
     * Метод запускает внешний контроль файла
	 * @param regNum
     * @param reportDate
     * @param reportType
     * @param userId Новый ответственный сотрудник
     * @param onSuccessOnly уведомлять только при успешном контроле
     */
    @Deprecated
    Map<String,String> control(String regNum, String reportDate, String reportType, String userId, boolean onSuccessOnly);
    
    /**
     * Метод запускает внешний контроль файла
	 * @param regNum
     * @param reportDate
     * @param reportType
     * @param userId Новый ответственный сотрудник
     * @param callback
     */
    Map<String,String> control(String regNum, String reportDate, String reportType, String userId, CallbackOnFinish callback);
    
    /**
     * Метод возвращает результат выполнения таска
     * @param taskId
     * @throws Exception
     */
    Map<String,String> result(String taskId) throws Exception;
    
    /**
     * Метод сбрасывает данные дебаг логгера
     * */
    void jdebugFlush(String token) throws Exception;
    
    /**
     * The non-deprecated upload, download, print and control overloads take this callback where
     * the deprecated ones take onSuccessOnly. Being a functional interface, it can be passed as a
     * lambda.
     */
    @FunctionalInterface 
    public interface CallbackOnFinish {
    	/**
    	 * Receives the event as a string map, the same shape the service methods return.
    	 */
    	void accept(Map<String,String> event);
    }
    
    /**
     * Constants are lowercase, so name() yields "success", "warning", "error" or "cancel"
     * directly. Renaming or reordering them changes name() and ordinal() results.
     */
    public enum Status {
    	success,warning,error,cancel
    }
}
