/*
 * Queries and bulk updates for FILES_IN rows. Updates find rows by file name only, ignoring
 * pkgName and case, so one call can change every package's copy of a file. They run as JPQL bulk
 * statements that bypass FilesIn instances already loaded. Searches filter by type and a
 * status-date window, optionally narrowed by a name pattern and a branch.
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
public interface FilesInRepository extends JpaRepository<FilesIn, FilesInPK> {

    /**
     * Exact, case-insensitive name match, so "A.XML" and "a.xml" hit the same rows.
     */
    @Modifying
    @Query(value="update FilesIn f set f.statusId = :status, f.statusDate = :sdate where lower(f.fileName) = lower(:name)")
    void updateStatusByFileName(@Param("name") String fileName,
                                @Param("status") int statusId,
                                @Param("sdate") Date statusDate);

    @Modifying
    @Query(value="update FilesIn f set f.statusId = :status, f.statusDate = :sdate, f.checkCode = :code, f.checkMessage = :message where lower(f.fileName) = lower(:name)")
    void updateStatusAndCheckCodeAndCheckMessageByFileName(@Param("name") String fileName,
                                @Param("status") int statusId,
                                @Param("sdate") Date statusDate,
                                @Param("code") String checkCode,
                                @Param("message") String checkMessage);

    /**
     * Overload that also records the receipt file name in outFileName.
     */
    @Modifying
    @Query(value="update FilesIn f set f.statusId = :status, f.statusDate = :sdate, f.checkCode = :code, f.checkMessage = :message, f.outFileName = :pname where lower(f.fileName) = lower(:name)")
    void updateStatusAndCheckCodeAndCheckMessageByFileName(@Param("name") String fileName,
                                @Param("status") int statusId,
                                @Param("sdate") Date statusDate,
                                @Param("code") String checkCode,
                                @Param("message") String checkMessage,
                                @Param("pname") String outFileName);

    /**
     * Uses like, so % and _ in the argument act as wildcards, unlike the exact-match updates
     * above.
     */
    @Modifying
    @Query("update FilesIn f set f.statusId = :status, f.statusDate = :sdate, f.outFileName = :pname where lower(f.fileName) like lower(:name)")
    void updateStatusAndInFileNameByFileName(@Param("name") String fileName,
                                        @Param("status") int statusId,
                                        @Param("sdate") Date statusDate,
                                        @Param("pname") String outFileName);

    /**
     * Stamps the given branch on every row that has none and leaves rows with a branch untouched.
     */
    @Modifying
    @Query("update FilesIn f set f.branchId = :intId where f.branchId is null")
    void setNullBranchIds(@Param("intId") Integer branchId);

    /**
     * between includes both ends; typeId is compared with the value passed as prcDirection.
     */
    @Query("select f from FilesIn f where f.typeId = :ftype and f.statusDate between :bdate and :edate")
    List<FilesIn> findInfoForPeriod(@Param("bdate") Date beginDate,
                                    @Param("edate") Date endDate,
                                    @Param("ftype") int prcDirection);

    /**
     * A null branchId matches no rows, since an SQL comparison with null is never true.
     */
    @Query("select f from FilesIn f where f.typeId = :ftype and f.statusDate between :bdate and :edate and f.branchId = :intId")
    List<FilesIn> findInfoForPeriod(@Param("bdate") Date beginDate,
                                    @Param("edate") Date endDate,
                                    @Param("ftype") int prcDirection,
                                    @Param("intId") Integer branchId);

    /**
     * The same pattern is tried against both file and package name. Without % in fname it matches
     * only whole names; "%abc%" finds any name containing abc.
     */
    @Query("select f from FilesIn f where f.typeId = :ftype and f.statusDate between :bdate and :edate and (lower(f.fileName) like lower(:fname) or lower(f.pkgName) like lower(:fname))")
    List<FilesIn> findInfoForPeriodAndByFileName(@Param("bdate") Date bdate,
                                                 @Param("edate") Date edate,
                                                 @Param("fname") String fileNameLike,
                                                 @Param("ftype") int prcDirection);

    @Query("select f from FilesIn f where f.typeId = :ftype and f.statusDate between :bdate and :edate and (lower(f.fileName) like lower(:fname) or lower(f.pkgName) like lower(:fname)) and f.branchId = :intId")
    List<FilesIn> findInfoForPeriodAndByFileName(@Param("bdate") Date bdate,
                                                 @Param("edate") Date edate,
                                                 @Param("fname") String fileNameLike,
                                                 @Param("ftype") int prcDirection,
                                                 @Param("intId") Integer branchId);

    /**
     * Returns a list because a pattern, or one file name under several packages, can match several
     * rows.
     */
    @Query("select f.checkMessage from FilesIn f where lower(f.fileName) like lower(:fname)")
    List<String> getCheckMessageByFileName(@Param("fname") String fileName);

    @Query("select f.outFileName from FilesIn f where lower(f.fileName) like lower(:fname)")
    List<String> getOutFileNameByFileName(@Param("fname") String fileName);

    @Query("select f from FilesIn f where lower(f.fileName) like lower(:fname)")
    List<FilesIn> findByFileName(@Param("fname") String fileName);

    /**
     * Runs the same query as findByFileName.
     */
    @Query("select f from FilesIn f where lower(f.fileName) like lower(:fname)")
    List<FilesIn> getFileInfoByFileName(@Param("fname") String fileName);

    /**
     * Derived delete that returns how many rows were removed; Spring Data loads the matching
     * entities and removes each one.
     */
    long deleteByBranchId(int branchId);
}
