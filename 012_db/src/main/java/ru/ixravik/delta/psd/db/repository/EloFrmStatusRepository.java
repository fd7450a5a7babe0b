/*
 * Queries over form status records keyed by form name, organisation number (bik) and report date,
 * used to find reporting organisations, the previous report date, related forms submitted on a
 * date, and a form's status value.
 */
package ru.ixravik.delta.psd.db.repository;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import ru.ixravik.delta.psd.db.entity.EloFrmStatus;
import ru.ixravik.delta.psd.db.entity.EloFrmStatusPK;

public interface EloFrmStatusRepository extends JpaRepository<EloFrmStatus, EloFrmStatusPK> {
    List<EloFrmStatus> findByFrmnameAndBikAndTdate(String frmname, int bik, Date tdate);
    List<EloFrmStatus> findByFrmnameAndBikAndTdateBetweenOrderByTdate(String frmname, int bik, Date startDate, Date endDate);

    /**
     * Collects each organisation with a status record for the form on either boundary date or
     * between them, sorted by number, for example one per bik even if several dates match.
     */
    @Query(value = "SELECT distinct fs.bik FROM EloFrmStatus fs WHERE fs.frmname = :code AND fs.tdate >= :startDate AND fs.tdate <= :endDate ORDER BY fs.bik")
    List<Integer> getDistinctBikByCodeAndTdate(@Param("code") String code, @Param("startDate") Date startDate, @Param("endDate") Date endDate);

    /**
     * Takes the latest report date strictly before the given date; with no earlier record the max
     * aggregate yields null, so callers must handle a null Date.
     */
    @Query(value = "SELECT max(fs.tdate) FROM EloFrmStatus fs WHERE fs.frmname = :code AND fs.bik = :bik AND fs.tdate < :date")
    Date getDateByCodeBikDate(@Param("bik") int bik, @Param("code") String code, @Param("date") Date date);

    /**
     * Lists forms with a status on that date for the bank whose posttype equals the posttype of
     * the given code, so sibling forms of one post type are found together, including the given
     * form itself.
     */
    @Query(value = "select efs.frmname from EloFrmStatus efs where efs.tdate = :date and efs.bik = :bik and efs.frmname in (select esps.code from EloSprPostSub esps where esps.posttype = (select posttype from EloSprPostSub where code = :code))")
    List<String> getFormCodeListByCodeBikDate(@Param("code") String code, @Param("bik") int bik, @Param("date") Date date);

    @Query(value = "select fs.frmstatus from EloFrmStatus fs where fs.frmname = :code AND fs.bik = :bik AND fs.tdate = :date")
    int getFrmstatusByCodeBikDate(@Param("code") String code, @Param("bik") int bik, @Param("date") Date date);

    /**
     * @return список уникальных кодов форм которые имеют хотя бы одну запись с ненулевым статусом
     */
    @Query(value = "SELECT distinct fs.frmname FROM EloFrmStatus fs where fs.frmstatus <> 0 ORDER BY fs.frmname")
    List<String> getDistinctFrmname();
}
