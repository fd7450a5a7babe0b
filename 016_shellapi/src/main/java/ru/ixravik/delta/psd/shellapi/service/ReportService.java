package ru.ixravik.delta.psd.shellapi.service;

import java.time.LocalDate;
import java.util.List;

import ru.ixravik.delta.psd.shellapi.exception.report.CreateRepAttachException;
import ru.ixravik.delta.psd.shellapi.exception.report.CreateRepOutTypeException;
import ru.ixravik.delta.psd.shellapi.exception.report.CreateReportException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetRepAttachException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetRepAttachesException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetRepOutTypeException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetRepOutTypesException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetRepStatusesException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetReportException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetTpkgOutTypesException;
import ru.ixravik.delta.psd.shellapi.exception.report.PackageReportException;
import ru.ixravik.delta.psd.shellapi.exception.report.PackageReportForPersonalCabinetException;
import ru.ixravik.delta.psd.shellapi.exception.report.UpdateRepAttachException;
import ru.ixravik.delta.psd.shellapi.exception.report.UpdateRepOutTypeException;
import ru.ixravik.delta.psd.shellapi.exception.report.UpdateReportException;
import ru.ixravik.delta.psd.shellapi.model.report.RepAttach;
import ru.ixravik.delta.psd.shellapi.model.report.RepOutType;
import ru.ixravik.delta.psd.shellapi.model.report.RepStatus;
import ru.ixravik.delta.psd.shellapi.model.report.RepStatuses;
import ru.ixravik.delta.psd.shellapi.model.report.Report;
import ru.ixravik.delta.psd.shellapi.model.report.TpkgOutOptions;
import ru.ixravik.delta.psd.shellapi.model.report.TpkgOutType;
import ru.ixravik.delta.psd.shellapi.model.report.TpkgOutTypes;

/**
 * Класс взаимодействия с БД Отчетов плагина "Отчетность КО"
 */
public interface ReportService {

    /**
     * Создает запись в БД для нового отчета
     *
     * @param report {@link Report}
     * @return id вставленного отчета
     * @throws CreateReportException в случае ошибки создания отчета
     */
    Long createReport(Report report) throws CreateReportException;

    /**
     * Создает запись в БД для нового отчета и сохраняет файл отчета
     *
     * @param report   {@link Report}
     * @param fileName имя/путь файла сформированного отчета
     * @return id вставленной отчета
     * @throws CreateReportException в случае ошибки создания отчета
     */
    Long createReport(Report report, String fileName) throws CreateReportException;

    /**
     * Возвращает запись БД по идентификатору отчета
     *
     * @param reportId идентификатор отчета
     * @return {@link Report}
     * @throws GetReportException в случае ошибки получения отчета
     */
    Report getReport(Long reportId) throws GetReportException;

    /**
     * Возвращает запись БД по ключу номер формы/БИК/дата отчета
     *
     * @param formCode   номер формы
     * @param bic        БИК
     * @param dateReport отчетный период
     * @return {@link Report}
     * @throws GetReportException в случае ошибки получения отчета
     */
    Report getReport(String formCode, String bic, LocalDate dateReport) throws GetReportException;

    /**
     * Обновляет запись отчета в БД
     * <br/>(без указания нового файла отчета)
     *
     * @param report {@link Report}
     * @return обновленный отчет
     * @throws UpdateReportException в случае ошибки обновления отчета
     */
    Report updateReport(Report report) throws UpdateReportException;

    /**
     * Обновляет запись отчета в БД с указанием нового файла отчета
     *
     * @param report   {@link Report}
     * @param fileName новое имя файла отчета
     * @return обновленный отчет
     * @throws UpdateReportException в случае ошибки обновления отчета
     */
    Report updateReport(Report report, String fileName) throws UpdateReportException;

    /**
     * Метод проверяет существование тройки (номер формы + БИК + дата отчета)
     * <br/>и вызывает функции {@link ReportService#updateReport(Report)} или {@link ReportService#createReport(Report)}
     *
     * @param report {@link Report}
     * @return id созданной или обновленной записи
     * @throws UpdateReportException в случае ошибки создания/обновления отчета
     */
    Long updateOrCreate(Report report) throws UpdateReportException;

    /**
     * Создает или обновляет запись отчета в БД
     * (без прикрепления файла отчета).
     *
     * @param formCode   код формы отчета
     * @param bic        БИК
     * @param dateReport дата отчета
     * @param status     статус
     * @return id отчета
     * @throws UpdateReportException в случае ошибки создания/обновления отчета
     */
    Long updateOrCreate(String formCode, String bic, LocalDate dateReport, RepStatuses status) throws UpdateReportException;

    /**
     * Создает или обновляет запись отчета в БД
     *
     * @param formCode   код формы отчета
     * @param bic        БИК
     * @param dateReport дата отчета
     * @param repName    название отчета
     * @param fileName   имя/путь файла сформированного отчета
     * @param okud       ОКУД код
     * @param types      исходящие каналы
     * @param status      статус
     * @return id отчета
     * @throws UpdateReportException в случае ошибки создания/обновления отчета
     */
    Long updateOrCreate(String formCode, String bic,
                        LocalDate dateReport, String repName, String fileName,
                        String okud, List<TpkgOutTypes> types, RepStatuses status) throws UpdateReportException;

    /**
     * Удаляет отчет с указанным идентификатором
     * <br/>(с указанием каскадного удаления файловых вложений БД и файла отчета)
     *
     * @param reportId идентификатор отчета
     * @return true в случае снеобходимости дополнительной обработки каскадного удаления
     * <br/>(например удаление связанных записей файловых вложений БД)
     */
    boolean deleteReport(Long reportId);

    /**
     * Создает новое файловое вложение для отчета
     *
     * @param reportId  идентификатор отчета
     * @param repAttach {@link RepAttach}
     * @return id созданного файлового вложения
     * @throws CreateRepAttachException в случае ошибки создания файлового вложения
     */
    Long createRepAttach(Long reportId, RepAttach repAttach) throws CreateRepAttachException;

    /**
     * Возвращает информацию по файловому вложению
     *
     * @param attachId идентификатор файлового вложения
     * @return {@link RepAttach}
     * @throws GetRepAttachException в случае ошибки получения файлового вложения
     */
    RepAttach getRepAttach(Long attachId) throws GetRepAttachException;

    /**
     * Возвращает информацию по файловым вложениям отчета
     *
     * @param reportId идентификатор отчета
     * @return список вложений
     * @throws GetRepAttachesException в случае ошибки получения вложения
     */
    List<RepAttach> getRepAttaches(Long reportId) throws GetRepAttachesException;

    /**
     * Обновляет информацию по файловому вложению отчета
     *
     * @param repAttach {@link RepAttach}
     * @return обновленное файловое вложение
     * @throws UpdateRepAttachException в случае ошибки обновление файлового вложения
     */
    RepAttach updateRepAttach(RepAttach repAttach) throws UpdateRepAttachException;

    /**
     * Удаляет файловое вложение с указанным идентификатором
     * <br/>(с указанием каскадного удаления файла вложения)
     *
     * @param attachId идентификатор файлового вложения
     * @return true в случае снеобходимости дополнительной обработки каскадного удаления
     * <br/>(например удаление файла вложения)
     */
    boolean deleteRepAttach(Long attachId);

    /**
     * Создает новый выбор исходящего канала отправки для отчета
     *
     * @param reportId  идентификатор отчета
     * @param repOutType {@link RepOutType}
     * @return id созданного выбора исходящего канала отправки
     * @throws CreateRepOutTypeException в случае ошибки создания выбора исходящего канала отправки
     */
    Long createRepOutType(Long reportId, RepOutType repOutType) throws CreateRepOutTypeException;

    /**
     * Возвращает информацию по выбранному исходящему каналу отправки
     *
     * @param outTypeId идентификатор выбора исходящего канала отправки
     * @return {@link RepOutType}
     * @throws GetRepOutTypeException в случае ошибки получения канала отправки
     */
    RepOutType getRepOutType(Long outTypeId) throws GetRepOutTypeException;

    /**
     * Возвращает информацию по выбранным исходящим каналам отправки для отчета
     *
     * @param reportId идентификатор отчета
     * @return список выбранных исходящих каналов отправки
     * @throws GetRepOutTypesException в случае ошибки получения канала отправки
     */
    List<RepOutType> getRepOutTypes(Long reportId) throws GetRepOutTypesException;

    /**
     * Обновляет информацию по выбранным исходящим каналам отправки для отчета
     *
     * @param repOutType {@link RepOutType}
     * @return обновленный выбор исходящего канала отправки
     * @throws UpdateRepOutTypeException в случае ошибки обновления выбора исходящего канала отправки
     */
    RepOutType updateRepOutType(RepOutType repOutType) throws UpdateRepOutTypeException;

    /**
     * Удаляет выбранного исходящего канала из БД с указанным идентификатором
     *
     * @param outTypeId идентификатор исходящего канала отправки
     * @return true в случае снеобходимости дополнительной обработки каскадного удаления
     * <br/>(например удаление связанных записей)
     */
    boolean deleteRepOutType(Long outTypeId);

    /**
     * Возвращает список статусов отчета
     *
     * @return список статусов
     * @throws GetRepStatusesException в случае ошибки получения списка статусов
     */
    List<RepStatus> getRepStatuses() throws GetRepStatusesException;

    /**
     * Возвращает список исходящих каналов отправки
     *
     * @return список каналов отправки
     * @throws GetTpkgOutTypesException в случае ошибки получения списка исходящих каналов
     */
    List<TpkgOutType> getTpkgOutTypes() throws GetTpkgOutTypesException;

    /**
     * Создает новый отчет
     *
     * @param formCode   номер формы
     * @param dateReport отчетный период
     * @param bic        БИК
     * @param repName    название отчета
     * @param filePath   путь сохраненного отчета
     * @return true, если успешно
     */
    boolean createReport(String formCode, LocalDate dateReport, String bic, String repName, String filePath);

    /**
     * Формирует пакет загрузки в ЛК клиента
     *
     * @param reportId id отчета
     * @param options  опции прикрепления
     * @return список id пакетов
     * @throws PackageReportForPersonalCabinetException в случае ошибки объединения отчета
     */
    List<Integer> packageReportForPersonalCabinet(Long reportId, TpkgOutOptions options) throws PackageReportForPersonalCabinetException;

    /**
     * Формирует пакет загрузки в ЛК клиента
     *
     * @param reportId id отчета
     * @param options  опции прикрепления
     * @param texts    тексты
     * @return список id пакетов
     * @throws PackageReportForPersonalCabinetException в случае ошибки объединения отчета
     */
    List<Integer> packageReportForPersonalCabinet(Long reportId, TpkgOutOptions options, String[] texts) throws PackageReportForPersonalCabinetException;

    /**
     * Посылает пакет в ЛК клиента
     *
     * @param packageIds list id пакетов
     * @param subject имя параметра сообщения
     * @throws Exception в случае ошибки
     */
    void sendPackageToPersonalCabinet(List<Integer> packageIds, String subject) throws Exception;

    /**
     * Формирует пакеты для отчетов
     *
     * @param reportIds list id отчетов
     * @param options  опции прикрепления
     * @return список id пакетов
     * @throws PackageReportException в случае ошибки объединения отчета
     */
    List<Integer> packageReport(List<Long> reportIds, TpkgOutOptions options) throws PackageReportException;

    /**
     * Посылает пакеты по email
     *
     * @param packageIds list id пакетов
     * @param email      адрес получателя
     * @param subject    имя параметра сообщения
     * @throws Exception в случае ошибки
     */
    void sendPackageByEmail(List<Integer> packageIds, String email, String subject) throws Exception;
}
