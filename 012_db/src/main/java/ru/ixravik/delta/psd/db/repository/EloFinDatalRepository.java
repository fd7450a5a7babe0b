/*
 * Read access to EloFinDatal rows, with paging and sorting, plus one native query that projects a
 * form's cell values for a single organisation and date.
 */
package ru.ixravik.delta.psd.db.repository;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.db.entity.EloFinDatal;
import ru.ixravik.delta.psd.db.entity.EloFinDatalPK;
import ru.ixravik.delta.psd.db.model.IActionInfo;

@Repository
public interface EloFinDatalRepository extends PagingAndSortingRepository<EloFinDatal, EloFinDatalPK> {

    /**
     * Native SQL, so table and column names are the database's own; each row maps onto IActionInfo
     * through the strcode, colcode and val aliases, and no matching row gives an empty list.
     */
    @Query(value = "select efd.strcode strcode, efd.colcode colcode, efd.val val from Elo_Fin_Datal efd where efd.bik = :bik and efd.date_ = :date and efd.code = :code",
            nativeQuery = true
    )
    List<IActionInfo> getActionInfo(@Param("code") String code, @Param("bik") int bik, @Param("date") Date date);

}
