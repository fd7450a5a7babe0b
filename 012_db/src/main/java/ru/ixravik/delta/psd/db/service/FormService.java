/*
 * Declares persistence operations over data rows, form status records and user access records:
 * bulk updates through JPA or JDBC, inserts, status updates, free-form queries, and row counts by
 * repBic, date, code and keyR.
 */
package ru.ixravik.delta.psd.db.service;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.ixravik.delta.psd.db.dto.LfdReq;
import ru.ixravik.delta.psd.db.dto.LfdReqPartial;
import ru.ixravik.delta.psd.db.entity.EloFrmStatus;
import ru.ixravik.delta.psd.db.entity.EloUsersAccess;
import ru.ixravik.delta.psd.db.entity.LdvFinDatal;

public interface FormService {
    void jpaUpdate(List<LfdReq> lfdReqSetList, List<LdvFinDatal> ldvFinDatalList,
                   List<EloFrmStatus> eloFrmStatusList);

    /**
     * Unlike jpaUpdate, it returns an Integer and can throw ExecutionException or
     * InterruptedException, so callers must handle both.
     */
    Integer jdbcUpdate (List<LfdReq> lfdReqSetList, List<LfdReqPartial> lfdReqPartialSetList,
                        List<LdvFinDatal> ldvFinDatalList, List<EloFrmStatus> eloFrmStatusList) throws ExecutionException, InterruptedException;
    void batchInsert (List<LdvFinDatal> listLfdList);
    void insert(LdvFinDatal ldvFinDatal);
    /**
     * DataService.parseKeyr passes a rewritten select and reads column 0 as the code and column 1
     * as the name of each returned row.
     */
    List<Object[]> getDataForKeyrOrCbc(int bic, Date date, String expr);
    void updateFrmStatus(EloFrmStatus eloFrmStatus);
    List<String> getFormNsi (String formName, Date repDate);
    List<EloUsersAccess> findByUseridOrderByFormname (int userid);
    List<EloUsersAccess> getUsersAccess();
    List<LdvFinDatal> findByBikAndDateAndCodeAndKeyROrderByStrcode (int bik, Date date, String code, String keyR);
    Long countByBikAndDateAndCode(int repbic, Date repdate, String code);
    Long countByBikAndDateAndCodeAndKeyR(int repbic, Date repdate, String code, String keyR);
}
