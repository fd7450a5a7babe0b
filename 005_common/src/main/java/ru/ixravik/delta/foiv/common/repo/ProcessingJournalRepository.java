package ru.ixravik.delta.foiv.common.repo;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.foiv.common.dto.IStatisticsInfo;

/**
 * Репозиторий для таблицы признаков обработки файлов и сообщений.
 */
@Repository
@Transactional
public interface ProcessingJournalRepository extends JpaRepository<ProcessingJournal, ProcessingJournalPK> {

	/**
	 * Получить журнал обработки файлов таблица ORDER BY STATUS_DATE DESC
	 * 
	 * @return
	 */
	@Query("select j from ProcessingJournal j where j.statusId <> 'F' order by j.statusDate desc")
	List<ProcessingJournal> findByOrderByStatusDateDesc();
	

	/**
	 * Both bounds are inclusive, so a row stamped exactly at edate is returned. Rows with status
	 * 'F' are always left out, and the newest rows come first.
	 */
	@Query("select j from ProcessingJournal j where j.statusDate between :bdate and :edate and j.statusId <> 'F' order by j.statusDate desc")
	List<ProcessingJournal> findByStatusDateOrderByStatusDateDesc(@Param("bdate") Date bdate, @Param("edate") Date edate);
	
	
	/**
	 * Получить журнал обработки файла
	 * 
	 * @param fileName код файла
	 * @return информация о файле
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) = lower(:fileName) and j.directionId = :directionId and j.statusId <> :statusId")
	List<ProcessingJournal> findByFileNameAndDirectionIdAndStatusIdIsNot(String fileName, int directionId, String statusId);
	
	
	/**
	 * Получить журнал обработки файла
	 * 
	 * @param fileName код файла
	 * @return информация о файле
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) = lower(:fileName) and j.directionId = :directionId and j.statusId = :statusId")
	List<ProcessingJournal> findByFileNameAndDirectionIdAndStatusId(String fileName, int directionId, String statusId);
	
	
	/**
	 * Получить журнал обработки файла
	 * 
	 * @param fileName код файла
	 * @return информация о файле
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) = lower(:fileName) and j.directionId = :directionId and j.statusId in (:statusIds)")
	List<ProcessingJournal> findByFileNameAndDirectionIdAndStatusId(String fileName, int directionId, List<String> statusIds);

	
	/**
	 * Получить журнал обработки файла
	 * 
	 * @param fileName код файла
	 * @return информация о файле
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) = lower(:fileName) and j.branchId = :intId")
	List<ProcessingJournal> findByFileNameAndIntId(String fileName, Integer intId);

	
	/**
	 * Получить журнал обработки файла
	 * 
	 * @param fileName код файла
	 * @return информация о файле
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) = lower(:fileName)")
	List<ProcessingJournal> findByFileName(String fileName);

	
	/**
	 * Получить журнал обработки файла
	 * 
	 * @param fileName код файла
	 * @return информация о файле
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) = lower(:fileName) and j.branchId = :intId and j.directionId = :directionId and j.statusId = :statusId")
	List<ProcessingJournal> findByFileNameAndIntIdAndDirectionIdAndStatusId(String fileName, Integer intId, int directionId, String statusId);
	
	
	/**
	 * Получить максимальный файл
	 * 
	 * @param fileName шаблон кода файла
	 * @return максимальный файл
	 */
	@Query("select max(j.fileName) from ProcessingJournal j where lower(j.fileName) like lower(:fileName) and j.branchId = :intId and j.directionId = :directionId and j.statusId in (:statusIds)")
	String findByFileNameTemplateAndIntIdAndDirectionIdAndStatusId(String fileName, Integer intId, int directionId, List<String> statusIds);
	
	
	/**
	 * Получить максимальный файл
	 * 
	 * @param fileName шаблон кода файла
	 * @return максимальный файл
	 */
	@Query("select max(j.fileName) from ProcessingJournal j where lower(j.fileName) like lower(:fileName) and j.branchId = :intId and j.directionId = :directionId")
	String findByFileNameTemplateAndIntIdAndDirectionId(String fileName, Integer intId, int directionId);
	
	/**
	 * Получить максимальный файл
	 * 
	 * @param fileName шаблон кода файла
	 * @return максимальный файл
	 */
	@Query("select max(j.fileName) from ProcessingJournal j where lower(j.fileName) like lower(:fileName) and j.directionId = :directionId and j.statusId in (:statusIds)")
	String findByFileNameTemplateAndDirectionIdAndStatusId(String fileName, int directionId, List<String> statusIds);

	
	/**
	 * Получить максимальный файл
	 * 
	 * @param fileName шаблон кода файла
	 * @return максимальный файл
	 */
	@Query("select max(j.fileName) from ProcessingJournal j where lower(j.fileName) like lower(:fileName) and j.directionId = :directionId")
	String findByFileNameTemplateAndDirectionId(String fileName, int directionId);
	

	/**
	 * Получить максимальную дату обработки для
	 * @param intId
	 * @param directionId
	 * @param statusId
	 * @return
	 */
	@Query("select max(j.statusDate) from ProcessingJournal j where j.itvId = :itvId and j.branchId = :intId and j.directionId = :directionId and j.statusId = :statusId")
	Date getMaxStatusDateByDirectionIdAndStatusId(String itvId, Integer intId, int directionId, String statusId);
	
	
	/**
	 * Получить журнал обработки файла для тайлового запроса
	 * 
	 * @param fileName шаблон кода файла
	 * @param directionId
	 * @param statusId
	 * @return информация о файлах
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) like lower(:fileName) and j.directionId = :directionId and j.statusId <> :statusId")
	List<ProcessingJournal> findByFileNameAndDirectionIdAndStatusIdIsNotTQ(String fileName, int directionId, String statusId);
	
	/**
	 * Получить журнал обработки файла для тайлового запроса
	 * 
	 * @param fileName код файла
	 * @return информация о файле
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) like lower(:fileName) and j.directionId = :directionId and j.statusId = :statusId")
	List<ProcessingJournal> findByFileNameAndDirectionIdAndStatusIdTQ(String fileName, int directionId, String statusId);
	
	
	/**
	 * Получить журнал обработки файла для тайлового запроса
	 * 
	 * @param fileName код файла
	 * @return информация о файле
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) like lower(:fileName) and j.directionId = :directionId and j.statusId in (:statusIds)")
	List<ProcessingJournal> findByFileNameAndDirectionIdAndStatusIdTQ(String fileName, int directionId, List<String> statusIds);

	
	/**
	 * Получить журнал обработки файла для тайлового запроса
	 * 
	 * @param fileName код файла
	 * @return информация о файле
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) like lower(:fileName) and j.branchId = :intId")
	List<ProcessingJournal> findByFileNameAndIntIdTQ(String fileName, Integer intId);

	
	/**
	 * Получить журнал обработки файла для тайлового запроса
	 * 
	 * @param fileName код файла
	 * @return информация о файле
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) like lower(:fileName)")
	List<ProcessingJournal> findByFileNameTQ(String fileName);
	
	
	/**
	 * Получить журнал обработки файла для тайлового запроса
	 * 
	 * @param fileName код файла
	 * @return информация о файле
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) like lower(:fileName) and j.directionId = :directionId")
	List<ProcessingJournal> findByFileNameAndDirectionId(String fileName, int directionId);
	
	/**
	 * Получить журнал обработки файла для тайлового запроса
	 * 
	 * @param fileName код файла
	 * @return информация о файле
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) like lower(:fileName) and j.branchId = :intId and j.directionId = :directionId")
	List<ProcessingJournal> findByFileNameAndIntIdAndDirectionId(String fileName, Integer intId, int directionId);
	
	
	/**
	 * Получить журнал обработки файла для тайлового запроса
	 * 
	 * @param fileName код файла
	 * @return информация о файле
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) like lower(:fileName) and j.branchId = :intId and j.directionId = :directionId and j.statusId = :statusId")
	List<ProcessingJournal> findByFileNameAndIntIdAndDirectionIdAndStatusId2(String fileName, Integer intId, int directionId, String statusId);
	
	
	/**
	 * Получить сумму размеров для файла (массива файлов)
	 * 
	 * @param intId
	 * @param fileNames 
	 * @return сумма размеров
	 */
	@Query("select coalesce(sum(j.fileLen), 0) from ProcessingJournal j where j.branchId = :intId and j.fileName in (:fileNames)")
	long getTotalFileSizeByFileName(Integer intId, List<String> fileNames);
	
	
	/**
	 * Получить кода файлов для пакета
	 * @param intId
	 * @param tpkgName
	 * @param statusId
	 * @return список кодов файлов пакета
	 */
	@Query("select j.fileName from ProcessingJournal j where j.branchId = :intId and j.tpkgName = :tpkgName and j.statusId = :statusId")
	List<String> findFileNameByTpkgName(Integer intId, String tpkgName, String statusId);
	
	
	/**
	 * Установить статус для указанного файла
	 * 
	 * @param fileName код файла
	 * @param intId    id ПТК
	 * @param status   ID статуса
	 * @param sdate    дата статуса
	 * @param message  описание статуса
	 */
	@Modifying
	@Query("update ProcessingJournal j set j.statusId = :status, j.statusDesc = :message, j.statusDate = :sdate where j.fileName = :name and j.branchId = :intId")
	void updateStatusByFileNameAndIntId(@Param("name")String fileName, @Param("intId")Integer intId, @Param("status")String status, @Param("sdate")Date sdate, @Param("message")String message);
	
	
	/**
	 * Установить статус и код пакета для указанного файла
	 * 
	 * @param fileName код файла
	 * @param intId    id ПТК
	 * @param status   ID статуса
	 * @param sdate    дата статуса
	 * @param message  описание статуса
	 */
	@Modifying
	@Query("update ProcessingJournal j set j.statusId = :status, j.statusDesc = :message, j.statusDate = :sdate, j.tpkgName = :tpkgName where j.fileName = :name and j.branchId = :intId")
	void updateStatusAndTpkgNameByFileNameAndIntId(@Param("name")String fileName, @Param("intId")Integer intId, @Param("status")String status, @Param("sdate")Date sdate, @Param("message")String message, @Param("tpkgName")String tpkgName);
	
	
	/**
	 * Установить результат приема/обработки документа для указанного файла
	 * 
	 * @param fileName         код файла
	 * @param intId            id ПТК
	 * @param processingStatus результат обработки
	 * @param errorDesc        описание ошибки
	 */
	@Modifying
	@Query("update ProcessingJournal j set j.processingStatus = :processingStatus, j.errorDesc = :errorDesc where j.fileName = :name and j.branchId = :intId")
	void updateProcessingStatusByFileNameAndIntId(@Param("name")String fileName, @Param("intId")Integer intId, @Param("processingStatus")String processingStatus, @Param("errorDesc")String errorDesc);
	
	
	/**
	 * Установить статус для всех файлов пакета
	 * 
	 * @param intId
	 * @param status
	 * @param sdate
	 * @param message
	 * @param tpkgName
	 */
	@Modifying
	@Query("update ProcessingJournal j set j.statusId = :status, j.statusDesc = :message, j.statusDate = :sdate where j.branchId = :intId and j.tpkgName = :tpkgName")
	void updateStatusByTpkgNameAndIntId(@Param("intId")Integer intId, @Param("status")String status, @Param("sdate")Date sdate, @Param("message")String message, @Param("tpkgName")String tpkgName);
	
	
	/**
	 * Обновить null-ид ПТК
	 * 
	 * @param intId новый id ПТК
	 */
	@Modifying
	@Query("update ProcessingJournal j set j.branchId = :intId where j.branchId is null")
	void setNullBranchIds(@Param("intId")Integer intId);
	
	
	/**
	 * Заменить идентификатор статуса на новый
	 * 
	 * @param statusId
	 * @param statusDesc
	 * @param oldStatusId
	 */
	@Modifying
	@Query("update ProcessingJournal j set j.statusId = :statusId, j.statusDesc = :statusDesc where j.statusId = :oldStatusId")
	void updateStatusId(@Param("statusId")String statusId, @Param("statusDesc")String statusDesc, @Param("oldStatusId")String oldStatusId);
	
	
	/**
	 * Статистика обработки по ПТК за период; при itvId = 'Итого' учитываются все ИТВ
	 */
	@Query(value = "select branch_id branchId, count(*) totalCount, count(case status_id when 'E' then null else 1 end) processedCount,"
			+ "count(case direction_id when 2 then 1 else null end) as totalCountIn, "
			+ "count(case direction_id when 2 then case status_id when 'E' then null else 1 end else null end) as processedCountIn, "
			+ "count(case direction_id when 1 then 1 else null end) as totalCountOut, "
			+ "count(case direction_id when 1 then case status_id when 'E' then null else 1 end else null end) as processedCountOut "
			+ "from processing_journal where status_date between :bdate and :edate and itv_id = (case :itvId when 'Итого' then itv_id else :itvId end) and status_id <> 'F'"
			+ "group by branch_id"
			, nativeQuery = true)
	List<IStatisticsInfo> getStatistics(@Param("bdate") Date bdate, @Param("edate") Date edate, @Param("itvId") String itvId);

	
	/**
	 * Статистика обработки по ИТВ и указанным ПТК за период
	 */
 	@Query(value = "select itv_id itvId, branch_id branchId, count(*) totalCount, count(case status_id when 'E' then null else 1 end) processedCount,"
			+ "count(case direction_id when 2 then 1 else null end) as totalCountIn, "
			+ "count(case direction_id when 2 then case status_id when 'E' then null else 1 end else null end) as processedCountIn, "
			+ "count(case direction_id when 1 then 1 else null end) as totalCountOut, "
			+ "count(case direction_id when 1 then case status_id when 'E' then null else 1 end else null end) as processedCountOut "
			+ "from processing_journal where status_date between :bdate and :edate and itv_id = (case :itvId when 'Итого' then itv_id else :itvId end) and branch_id in (:intIds) and status_id <> 'F'"
			+ "group by itv_id, branch_id"
			, nativeQuery = true)
	List<IStatisticsInfo> getStatistics(@Param("bdate") Date bdate, @Param("edate") Date edate, @Param("itvId") String itvId, @Param("intIds") List<Integer> intIds);
	
	
	/**
	 * Статистика обработки по указанным ИТВ для одного ПТК за период
	 */
	@Query(value = "select itv_id itvId, branch_id branchId, count(*) totalCount, count(case status_id when 'E' then null else 1 end) processedCount,"
			+ "count(case direction_id when 2 then 1 else null end) as totalCountIn, "
			+ "count(case direction_id when 2 then case status_id when 'E' then null else 1 end else null end) as processedCountIn, "
			+ "count(case direction_id when 1 then 1 else null end) as totalCountOut, "
			+ "count(case direction_id when 1 then case status_id when 'E' then null else 1 end else null end) as processedCountOut "
			+ "from processing_journal where status_date between :bdate and :edate and itv_id in (:itvIds) and branch_id = :intId and status_id <> 'F'"
			+ "group by itv_id, branch_id"
			, nativeQuery = true)
	List<IStatisticsInfo> getStatistics2(@Param("bdate") Date bdate, @Param("edate") Date edate, @Param("itvIds") List<String> itvIds, @Param("intId") Integer intId);

	
	/**
	 * Counts every status for the direction, including rows with status 'F', which the statistics
	 * and period queries leave out. count(*) always returns a number, so the result is 0 rather
	 * than null when nothing matches.
	 */
	@Query(value = "select count(*) from processing_journal where status_date between :bdate and :edate and direction_id = :directionId "
			, nativeQuery = true)
	Integer getTotalCount(@Param("bdate") Date bdate, @Param("edate") Date edate, @Param("directionId") Integer directionId);
	
	
	/**
	 * Counts 'E' rows whose description does not contain "Ошибка"; getErrorCount counts those that
	 * do. An 'E' row with a null status_desc makes both LIKE tests null in SQL, so it falls into
	 * neither count. The sum of the two can therefore be below the real number of 'E' rows.
	 */
	@Query(value = "select count(*) from processing_journal where status_date between :bdate and :edate and direction_id = :directionId and status_id = 'E' and status_desc not like '%Ошибка%'"
			, nativeQuery = true)
	Integer getInvalidCount(@Param("bdate") Date bdate, @Param("edate") Date edate, @Param("directionId") Integer directionId);
	
	/**
	 * This is the counterpart of getInvalidCount. The same date range and direction apply, and the
	 * same treatment of a null description.
	 */
	@Query(value = "select count(*) from processing_journal where status_date between :bdate and :edate and direction_id = :directionId and status_id = 'E' and status_desc like '%Ошибка%'"
			, nativeQuery = true)
	Integer getErrorCount(@Param("bdate") Date bdate, @Param("edate") Date edate, @Param("directionId") Integer directionId);
	

	/**
	 * The parameter is a primitive int, so this count can never select rows whose branchId is
	 * null.
	 */
	long countByBranchId(int branchId);


	/**
	 * As a derived delete, Spring Data loads the matching entities and removes them one by one. It
	 * returns how many were removed. It relies on the transaction declared on this interface.
	 */
	long deleteByBranchId(int branchId);
	
	
	/**
	 * Rows with no branch add a null element to the set. setNullBranchIds removes them by giving
	 * those rows a branch.
	 */
	@Query("select distinct j.branchId from ProcessingJournal j")
	Set<Integer> getBranchIds();
	
	
	/**
	 * Количество записей за период; directionId = 0 - все направления
	 */
	@Query(value = "select count(*) from processing_journal j where j.status_date between :bdate and :edate and j.itv_id = :itvId and j.direction_id = (case :directionId when 0 then j.direction_id else :directionId end) and j.status_id <> 'F'"
			, nativeQuery = true)
	Long getCountForPeriod(@Param("bdate") Date bdate, @Param("edate") Date edate, @Param("itvId") String itvId, @Param("directionId") int directionId);

	/**
	 * A directionId of 0 turns the direction filter into direction_id = direction_id. Any other
	 * value matches only that direction. Either way, rows with a null direction_id never match,
	 * because comparing with null is not true.
	 */
	@Query(value = "select count(*) from processing_journal j where j.status_date between :bdate and :edate and j.itv_id = :itvId and j.branch_id = :intId and j.direction_id = (case :directionId when 0 then j.direction_id else :directionId end) and j.status_id <> 'F'"
			, nativeQuery = true)
	Long getCountForPeriod(@Param("bdate") Date bdate, @Param("edate") Date edate, @Param("itvId") String itvId, @Param("intId") Integer intId, @Param("directionId") int directionId);
	
	/**
	 * Only the columns are lowercased, not fname. The caller must pass a lowercase pattern with
	 * its own % wildcards. A row matches through either its file name or its package name, so a
	 * null tpkg_name does not exclude a row whose file name matches.
	 */
	@Query(value = "select count(*) from processing_journal j where j.status_date between :bdate and :edate and j.itv_id = :itvId and j.direction_id = (case :directionId when 0 then j.direction_id else :directionId end) and j.status_id <> 'F' and (lower(j.file_name) like :fname or lower(j.tpkg_name) like :fname)"
			, nativeQuery = true)
	Long getCountForPeriodAndByFileName(@Param("bdate") Date bdate, @Param("edate") Date edate, @Param("itvId") String itvId, @Param("fname") String fname, @Param("directionId") int directionId);
	
	/**
	 * This is the same match as the version without a branch, limited to one branch. A null intId
	 * matches no rows, because branch_id = null is never true.
	 */
	@Query(value = "select count(*) from processing_journal j where j.status_date between :bdate and :edate and j.itv_id = :itvId and j.branch_id = :intId and j.direction_id = (case :directionId when 0 then j.direction_id else :directionId end) and j.status_id <> 'F' and (lower(j.file_name) like :fname or lower(j.tpkg_name) like :fname)"
			, nativeQuery = true)
	Long getCountForPeriodAndByFileName(@Param("bdate") Date bdate, @Param("edate") Date edate, @Param("itvId") String itvId, @Param("intId") Integer intId, @Param("fname") String fname, @Param("directionId") int directionId);
	
	/**
	 * Native query returning whole rows. The column names must match the ProcessingJournal mapping
	 * for the entities to be built. directionId 0 selects all non-null directions.
	 */
	@Query(value = "select * from processing_journal j where j.status_date between :bdate and :edate and j.itv_id = :itvId and j.direction_id = (case :directionId when 0 then j.direction_id else :directionId end) and j.status_id <> 'F'"
			, nativeQuery = true)
	List<ProcessingJournal> findInfoForPeriod(@Param("bdate") Date bdate, @Param("edate") Date edate, @Param("itvId") String itvId, @Param("directionId") int directionId);
	
	/**
	 * The same as the version without a branch, limited to intId. Rows with a null branch_id never
	 * match.
	 */
	@Query(value = "select * from processing_journal j where j.status_date between :bdate and :edate and j.itv_id = :itvId and j.branch_id = :intId and j.direction_id = (case :directionId when 0 then j.direction_id else :directionId end) and j.status_id <> 'F'"
			, nativeQuery = true)
	List<ProcessingJournal> findInfoForPeriod(@Param("bdate") Date bdate, @Param("edate") Date edate, @Param("itvId") String itvId, @Param("intId") Integer intId, @Param("directionId") int directionId);
	
	/**
	 * The caller supplies the lowercase pattern with wildcards, matched against the lowercased
	 * file or package name. This returns the rows that getCountForPeriodAndByFileName counts with
	 * the same arguments.
	 */
	@Query(value = "select * from processing_journal j where j.status_date between :bdate and :edate and j.itv_id = :itvId and j.direction_id = (case :directionId when 0 then j.direction_id else :directionId end) and j.status_id <> 'F' and (lower(j.file_name) like :fname or lower(j.tpkg_name) like :fname)"
			, nativeQuery = true)
	List<ProcessingJournal> findInfoForPeriodAndByFileName(@Param("bdate") Date bdate, @Param("edate") Date edate, @Param("itvId") String itvId, @Param("fname") String fname, @Param("directionId") int directionId);
	
	/**
	 * This returns the rows that the branch-limited getCountForPeriodAndByFileName counts with the
	 * same arguments.
	 */
	@Query(value = "select * from processing_journal j where j.status_date between :bdate and :edate and j.itv_id = :itvId and j.branch_id = :intId and j.direction_id = (case :directionId when 0 then j.direction_id else :directionId end) and j.status_id <> 'F' and (lower(j.file_name) like :fname or lower(j.tpkg_name) like :fname)"
			, nativeQuery = true)
	List<ProcessingJournal> findInfoForPeriodAndByFileName(@Param("bdate") Date bdate, @Param("edate") Date edate, @Param("itvId") String itvId, @Param("intId") Integer intId, @Param("fname") String fname, @Param("directionId") int directionId);
	
	
	/**
	 * fname is not lowercased here, so a pattern with uppercase letters never matches the
	 * lowercased column. Rows with status 'F' are excluded.
	 */
	@Query("select j from ProcessingJournal j where lower(j.fileName) like :fname and j.statusId <> 'F'")
	List<ProcessingJournal> findInfoByFileName(@Param("fname")String fname);
	
	
	/**
	 * Rows without a package name never match, because lower(null) like ... is not true. The
	 * pattern must already be lowercase.
	 */
	@Query("select j from ProcessingJournal j where lower(j.tpkgName) like :tname and j.statusId <> 'F'")
	List<ProcessingJournal> findInfoByTpkgName(@Param("tname")String tname);

	
	/**
	 * Коды пакетов записей с самой ранней датой статуса среди записей с заполненным пакетом
	 */
	@Query("select j.tpkgName from ProcessingJournal j where j.statusDate = (select min(j.statusDate) from ProcessingJournal j where j.tpkgName is not null)")
	List<String> getTpkgName();

}
