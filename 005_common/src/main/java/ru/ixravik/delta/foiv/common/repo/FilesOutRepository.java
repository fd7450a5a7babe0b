/*
 * Reads and updates FILES_OUT rows through Spring Data JPA, keyed by FilesOutPK. Most lookups
 * compare lower-cased values, so matching ignores case. The methods using like also treat % and _
 * in the passed name as wildcards, while the equality-based ones need the whole name. Period
 * queries use between, which includes both end dates. The interface-level @Transactional opens a
 * transaction when none is active, which the @Modifying bulk updates need.
 */
package ru.ixravik.delta.foiv.common.repo;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface FilesOutRepository extends JpaRepository<FilesOut, FilesOutPK>{
	
	/**
	 * Bulk JPQL update that goes straight to the database, so FilesOut objects already loaded in
	 * the same persistence context keep their old status until reloaded. Every row whose file name
	 * equals the argument, ignoring case, is changed, whatever its package name.
	 */
	@Modifying
	@Query("update FilesOut f set f.statusId = :status, f.statusDate = :sdate where lower(f.fileName) = lower(:name)")
	public void updateStatusByFileName(@Param("name") String fileName, 
			                           @Param("status") int statusId, 
			                           @Param("sdate") Date sDate);
	
	/**
	 * Changes every file of the package at once; for example, rows with pkgName ABC and abc are
	 * both updated.
	 */
	@Modifying
	@Query("update FilesOut f set f.statusId = :status, f.statusDate = :sdate where lower(f.pkgName) = lower(:name)")
	public void updateStatusByPkgName(@Param("name") String pkgName, 
                                      @Param("status") int statusId, 
                                      @Param("sdate") Date sDate);
	
	@Modifying
	@Query("update FilesOut f set f.statusId = :status, f.statusDate = :sdate, f.checkCode = :code, f.checkMessage = :message where lower(f.fileName) = lower(:name)")
	public void updateStatusAndCheckCodeAndCheckMessageByFileName(@Param("name") String fileName, 
			                                                      @Param("status") int statusId, 
			                                                      @Param("sdate") Date sDate, 
			                                                      @Param("code") String checkCode, 
			                                                      @Param("message") String checkMessage);
	
	/**
	 * Overload of the previous update that also records the incoming file name; Java chooses it by
	 * the extra argument.
	 */
	@Modifying
	@Query("update FilesOut f set f.statusId = :status, f.statusDate = :sdate, f.checkCode = :code, f.checkMessage = :message, f.inFileName = :kname where lower(f.fileName) = lower(:name)")
	public void updateStatusAndCheckCodeAndCheckMessageByFileName(@Param("name") String fileName, 
			                                                      @Param("status") int statusId, 
			                                                      @Param("sdate") Date sDate, 
			                                                      @Param("code") String checkCode, 
			                                                      @Param("message") String checkMessage, 
			                                                      @Param("kname") String inFileName);
	
	/**
	 * Unlike the updates above, the name is matched with like, so a pattern such as abc% updates
	 * every file whose name starts with abc.
	 */
	@Modifying
	@Query("update FilesOut f set f.statusId = :status, f.statusDate = :sdate, f.inFileName = :kname where lower(f.fileName) like lower(:name)")
	public void updateStatusAndInFileNameByFileName(@Param("name") String fileName, 
			                                        @Param("status") int statusId, 
			                                        @Param("sdate") Date sDate, 
			                                        @Param("kname") String inFileName);
	
	/**
	 * Rows that already have a branch are left untouched, so a repeated call only fills values
	 * that became empty since the last call.
	 */
	@Modifying
	@Query("update FilesOut f set f.branchId = :intId where f.branchId is null")
	public void setNullBranchIds(@Param("intId") Integer branchId);
			     
	/**
	 * Both bounds are inclusive: a status date exactly equal to endDate is still returned.
	 */
	@Query("select f from FilesOut f where f.statusDate between :bdate and :edate")
	public List<FilesOut> findInfoForPeriod(@Param("bdate") Date beginDate, 
			                                @Param("edate") Date endDate);
	
	/**
	 * A null branchId matches nothing here, since SQL equality with null is never true.
	 */
	@Query("select f from FilesOut f where f.statusDate between :bdate and :edate and f.branchId = :intId")
	public List<FilesOut> findInfoForPeriod(@Param("bdate") Date beginDate, 
			                                @Param("edate") Date endDate,
			                                @Param("intId") Integer branchId);
	
	/**
	 * The same pattern is tested against both the file name and the package name, so one search
	 * finds a file either by its own name or by its package.
	 */
	@Query("select f from FilesOut f where f.statusDate between :bdate and :edate and (lower(f.fileName) like lower(:fname) or lower(f.pkgName) like lower(:fname))")
	public List<FilesOut> findInfoForPeriodAndByFileName(@Param("bdate") Date beginDate, 
			                                             @Param("edate") Date endDate,
			                                             @Param("fname") String fileName);
	
	@Query("select f from FilesOut f where f.statusDate between :bdate and :edate and (lower(f.fileName) like lower(:fname) or lower(f.pkgName) like lower(:fname)) and f.branchId = :intId")
	public List<FilesOut> findInfoForPeriodAndByFileNameAndStrId(@Param("bdate") Date beginDate, 
			                                                     @Param("edate") Date endDate,
			                                                     @Param("fname") String fileName,
			                                                     @Param("intId") Integer branchId);
	
	/**
	 * Returns one message per matching row, which may be null, and an empty list when nothing
	 * matches.
	 */
	@Query("select f.checkMessage from FilesOut f where lower(f.fileName) like lower(:fname)")
	public List<String> getCheckMessageByFileName(@Param("fname") String fileName);
	
	@Query("select f.inFileName from FilesOut f where lower(f.fileName) like lower(:fname)")
	public List<String> getInFileNameByFileName(@Param("fname") String fileName);
	
	@Query("select f from FilesOut f where lower(f.fileName) like lower(:fname)")
	public List<FilesOut> getFileInfoByFileName(@Param("fname") String fileName);
	
	@Query("select f from FilesOut f where lower(f.pkgName) like lower(:pname)")
	public List<FilesOut> getFileInfoByPkgName(@Param("pname") String pkgName);

	@Query("select f from FilesOut f where lower(f.fileName) like lower(:fname) and f.statusId = :status")
	public List<FilesOut> findByFileNameAndByStatusId(@Param("fname") String fileName, 
                                                      @Param("status") int statusId);

	/**
	 * Derived delete by branchId; returns how many rows were removed.
	 */
	public long deleteByBranchId(int intId);
			
}
