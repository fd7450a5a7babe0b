/*
 * Writes and reads rows of ldv_fin_datal and related status and access tables, using Spring Data
 * repositories, a JPA EntityManager for caller-supplied native SQL, and psdJdbcTemplate for plain
 * SQL. Both update paths follow the same order: delete the rows for each request key, insert the
 * new rows, then save each EloFrmStatus. jdbcUpdate also handles partial keys narrowed by strcode
 * and returns the deleted row count. updateFrmStatus pairs a status save with a load journal
 * update driven by the static status and message maps. The other methods are lookups and counts,
 * and getFormNsi resolves a form's reference string codes through its application metadata.
 */
package ru.ixravik.delta.psd.db.service.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.common.utulity.MetadataUtil;
import ru.ixravik.delta.psd.db.dto.LfdReq;
import ru.ixravik.delta.psd.db.dto.LfdReqPartial;
import ru.ixravik.delta.psd.db.entity.EloFrmStatus;
import ru.ixravik.delta.psd.db.entity.EloUsersAccess;
import ru.ixravik.delta.psd.db.entity.LdvFinAppl;
import ru.ixravik.delta.psd.db.entity.LdvFinApplPK;
import ru.ixravik.delta.psd.db.entity.LdvFinDatal;
import ru.ixravik.delta.psd.db.entity.LdvFinString;
import ru.ixravik.delta.psd.db.model.LdvFinDatalRowMapper;
import ru.ixravik.delta.psd.db.repository.EloFrmStatusRepository;
import ru.ixravik.delta.psd.db.repository.EloSprPostSubRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinApplRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinDatalRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinStringRepository;
import ru.ixravik.delta.psd.db.repository.LoadJournalRepository;
import ru.ixravik.delta.psd.db.service.FormService;

@Repository
@Transactional
public class FormServiceImpl implements FormService {

    private static final Logger log = LoggerFactory.getLogger(FormServiceImpl.class);

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private EloFrmStatusRepository eloFrmStatusRepository;

    @Autowired
    private LdvFinDatalRepository ldvFinDatalRepository;

    @Autowired
    private EloSprPostSubRepository eloSprPostSubRepository;

    @Autowired
    private LdvFinApplRepository ldvFinApplRepository;

    @Autowired
    private LdvFinStringRepository ldvFinStringRepository;

    @Autowired
    private LoadJournalRepository loadJournalRepository;

    @Autowired
    @Qualifier("psdJdbcTemplate")
    private JdbcTemplate psdJdbcTemplate;

    /**
     * Rows per JDBC batch in batchInsert; for example, 2500 rows are sent as batches of 1000, 1000
     * and 500.
     */
    private int batchSize = 1000;

    /**
     * Maps frmstatus codes 0 to 3 to the control status text written to the load journal; any
     * other code leaves the journal untouched in updateFrmStatus.
     */
    private static final Map<Integer, String> statusMap = new HashMap<>();
    /**
     * Holds message text for codes 1 to 3, all the same, and has no entry for 0, so status 0
     * reaches the journal with a null message.
     */
    private static final Map<Integer, String> messageMap;

    static {
        statusMap.put(0, "Неизвестно");
        statusMap.put(1, "Ошибки");
        statusMap.put(2, "Успешно");
        statusMap.put(3, "Предупреждения");
    }

    static {
        messageMap = new HashMap<>();
        messageMap.put(1, "Контроль отчетных данных выполнен");
        messageMap.put(2, "Контроль отчетных данных выполнен");
        messageMap.put(3, "Контроль отчетных данных выполнен");
    }



    @Override
    public void jpaUpdate(List<LfdReq> lfdReq, List<LdvFinDatal> ldvFinDatal, List<EloFrmStatus> eloFrmStatus) {
        log.info("Deleting data from ldv_fin_datal...");
        // Keys are logged in their own pass before any delete, so the debug log lists every
        // requested key even if a later delete throws.
        lfdReq.forEach((req) -> log.debug("FormService.delete: bik '{}' date '{}' code '{}' key_r '{}'", req.getBik(), req.getDate_(), req.getCode(), req.getKey_r()));
        // Each request removes all rows matching its bik, date, code and key_r before saveAll
        // inserts the new rows, so rows for a reloaded key are replaced.
        lfdReq.forEach((req) -> ldvFinDatalRepository.deleteDataFromLdvFinDatal(req.getBik(), req.getDate_(), req.getCode(), req.getKey_r()));
        log.info("Inserting data into ldv_fin_datal...");
        ldvFinDatalRepository.saveAll(ldvFinDatal);
        log.info("Updating data in elo_frm_status...");
        // Statuses are saved last, after the data rows for all requests have been written.
        eloFrmStatus.forEach(( efs ) -> eloFrmStatusRepository.save(efs));
    }

    @Override
    public Integer jdbcUpdate(List<LfdReq> lfdReq, List<LfdReqPartial> lfdReqPartial, List<LdvFinDatal> ldvFinDatal, List<EloFrmStatus> eloFrmStatus) throws ExecutionException, InterruptedException {
        log.info("Deleting data from ldv_fin_datal...");
        // A one-element array serves as a mutable counter because the lambdas below can only
        // capture effectively final locals; it sums the row counts each delete reports.
        Integer[] rowCnt = {0};
        lfdReq.forEach((req) -> log.debug("FormService.delete: bik '{}' date '{}' code '{}' key_r '{}'", req.getBik(), req.getDate_(), req.getCode(), req.getKey_r()));
        lfdReq.forEach((req) -> rowCnt[0] = rowCnt[0] + psdJdbcTemplate.update(
                "delete from ldv_fin_datal where bik=? and date_=? and code=? and key_r=?",
                req.getBik(),
                req.getDate_(),
                req.getCode(),
                req.getKey_r()
        ));
        lfdReqPartial.forEach((req) -> log.debug("FormService.delete: bik '{}' date '{}' code '{}' key_r '{}'", req.getBik(), req.getDate_(), req.getCode(), req.getKey_r()));
        // Partial requests delete only the rows of one strcode within the key, leaving rows with
        // other strcode values under the same key in place.
        lfdReqPartial.forEach((req) -> rowCnt[0] = rowCnt[0] + psdJdbcTemplate.update(
                "delete from ldv_fin_datal where bik=? and date_=? and code=? and key_r=? and strcode=?",
                req.getBik(),
                req.getDate_(),
                req.getCode(),
                req.getKey_r(),
                req.getStrcode()
        ));
        log.info("Deleted rows - {}", rowCnt[0]);
        log.info("Inserting data into ldv_fin_datal...");
        batchInsert(ldvFinDatal);
        log.info("Updating data in elo_frm_status...");
        eloFrmStatus.forEach(( efs ) -> eloFrmStatusRepository.save(efs));
        // Returns the rows deleted by both delete passes only; inserted rows are not counted.
        return rowCnt[0];
    }

    @Override
    public void batchInsert(List<LdvFinDatal> ldvFinDatal) {
        // batchUpdate splits the list into chunks of batchSize and calls the lambda once per
        // element to bind that row's six parameters.
        psdJdbcTemplate.batchUpdate(
                "insert into ldv_fin_datal(bik, date_, code, key_r, strcode, val) values(?,?,?,?,?,?)",
                 ldvFinDatal,
                 batchSize,
                 (ps, lfd) -> {
                     ps.setInt(1, lfd.getBik());
                     // setDate needs a java.sql.Date, so the entity's java.util.Date is rewrapped
                     // from its millisecond value, which requires the date to be non-null.
                     ps.setDate(2, new java.sql.Date(lfd.getDate().getTime()));
                     ps.setString(3, lfd.getCode());
                     ps.setString(4, lfd.getKeyR());
                     ps.setString(5, lfd.getStrcode());
                     ps.setString(6, lfd.getVal());
                 }
                );
    }

    @Override
    public void insert(LdvFinDatal ldvFinDatal) {
        // The column list puts strcode before key_r, unlike batchInsert, and the arguments follow
        // that same order.
        psdJdbcTemplate.update(
                "insert into ldv_fin_datal(bik, date_, code, strcode, key_r, val) values(?,?,?,?,?,?)",
                ldvFinDatal.getBik(), ldvFinDatal.getDate(), ldvFinDatal.getCode(), ldvFinDatal.getStrcode(), ldvFinDatal.getKeyR(), ldvFinDatal.getVal() );
    }

    @Override
    public List<Object[]> getDataForKeyrOrCbc(int repbic, Date repdate, String dbQuery) {
        // Binds :bik and :date only when the SQL text contains them, because JPA rejects setting a
        // parameter the query does not declare.
        Query query = entityManager.createNativeQuery(dbQuery);
        if (dbQuery.contains(":bik")) {
            query.setParameter("bik", repbic);
        }
        if (dbQuery.contains(":date")) {
            query.setParameter("date", repdate);
        }
        return query.getResultList();
    }

    @Override
    public void updateFrmStatus(EloFrmStatus eloFrmStatus){
        eloFrmStatusRepository.save(eloFrmStatus);
        // Only codes present in statusMap trigger the journal update, which receives the form
        // name, bik and tdate together with the mapped status and message.
        if (statusMap.containsKey(eloFrmStatus.getFrmstatus())){
            loadJournalRepository.updateCtrlStatusAndMessage(eloFrmStatus.getFrmname(), eloFrmStatus.getBik(), eloFrmStatus.getTdate(),
                    statusMap.get(eloFrmStatus.getFrmstatus()), messageMap.get(eloFrmStatus.getFrmstatus()));
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getFormNsi(String code, Date repdate) {
        log.info("Form Nsi: code '{}', repdate '{}'", code, DateUtil.fromDate(repdate) );
        List<String> listNsi = new ArrayList<>();
        // LdvFinAppl is keyed by code plus date, so the date is looked up first; no date, no row,
        // no addInfo or no НСИ segment each leave the list empty.
        Date maxDate = ldvFinApplRepository.getMaxBDateByCodeAndBDate(code, repdate);
        if (maxDate != null) {
            Optional<LdvFinAppl> ldvFinAppl = ldvFinApplRepository.findById(new LdvFinApplPK(code, maxDate));
            if (ldvFinAppl.isPresent()) {
                String addInfo = ldvFinAppl.get().getAddInfo();
                if (addInfo != null) {
                    // The НСИ segment of the metadata gives the code whose string rows supply the
                    // returned values.
                    String nsi = MetadataUtil.getMetadataSegmentValue(addInfo, "НСИ");
                    if (nsi != null ) {
                        log.trace( "Form Nsi: nsi segment '{}'", nsi );
                        // Rows named $empty$ are excluded, and each strcode is trimmed and
                        // upper-cased, so ' ab ' becomes 'AB'.
                        listNsi =
                                ldvFinStringRepository.getByCodeAndNameNotAndBdate(nsi, "$empty$", repdate)
                                        .stream()
                                        .map(LdvFinString::getStrcode)
                                        .map(String::trim)
                                        .map(String::toUpperCase)
                                        .collect(Collectors.toList());
                    }
                }
            }
        }
        log.info("Form Nsi: nsi list size {}", listNsi.size() );
        return listNsi;
    }

    @Override
    public List<EloUsersAccess> findByUseridOrderByFormname(int userid) {
        // Returns the user's rows ordered by formname, mapped by the nested row mapper, or an
        // empty list when the user has none.
        return psdJdbcTemplate.query("select * from elo_users_access where userid=? order by formname", new UsersAccessRowMapper(), userid);
    }

    @Override
    public List<EloUsersAccess> getUsersAccess() {
        // Times the full-table query and logs the elapsed milliseconds as a time of day in
        // HH:mm:ss.SSS, so 1234 ms prints 00:00:01.234; this holds only below 24 hours, the range
        // ofNanoOfDay accepts.
        long start = System.currentTimeMillis();
        List<EloUsersAccess> eloUsersAccessList =
                psdJdbcTemplate.query("select * from elo_users_access", new UsersAccessRowMapper());
        long finish = System.currentTimeMillis();
        log.info("Получение содержимого таблицы elo_users_access. Время выборки данных: {}",
                LocalTime.ofNanoOfDay((finish-start) * 1000000).format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")));
        return eloUsersAccessList;
    }

    @Override
    public List<LdvFinDatal> findByBikAndDateAndCodeAndKeyROrderByStrcode(int bik, Date date, String code, String keyR){
        // The SQL binds bik, code, date_ and key_r in that order, which differs from the method's
        // parameter order, so the argument list follows the SQL.
        return psdJdbcTemplate.query("select * from ldv_fin_datal where bik=? and code=? and date_=? and key_r=? order by strcode", new LdvFinDatalRowMapper(), bik, code, date, keyR);
    }

    @Override
    public Long countByBikAndDateAndCode(int bik, Date date, String code) {
        // Explicit SQL types bind bik as INTEGER, date as DATE and code as CHAR, so the driver
        // does not infer them from the Java values.
        return psdJdbcTemplate.queryForObject(
                        "select count(*) from ldv_fin_datal where bik=? and date_=? and code=?", new Object[] {bik, date, code}, new int[] {Types.INTEGER, Types.DATE, Types.CHAR}, Long.class );
    }

    @Override
    public Long countByBikAndDateAndCodeAndKeyR(int bik, Date date, String code, String keyR) {
        return psdJdbcTemplate.queryForObject(
                        "select count(*) from ldv_fin_datal where bik=? and date_=? and code=? and key_r=?",
                        new Object[] {bik, date, code, keyR},
                        new int[] {Types.INTEGER, Types.DATE, Types.CHAR, Types.CHAR},
                        Long.class );
    }

    /**
     * Maps the userid, formname, ds, di and dd columns of one row; getInt turns SQL NULL into 0
     * for the numeric fields.
     */
    class UsersAccessRowMapper implements RowMapper<EloUsersAccess> {

        @Override
        public EloUsersAccess mapRow(ResultSet rs, int i) throws SQLException {
            EloUsersAccess eua = new EloUsersAccess();
            eua.setUserid(rs.getInt("userid"));
            eua.setFormname(rs.getString("formname"));
            eua.setDs(rs.getInt("ds"));
            eua.setDi(rs.getInt("di"));
            eua.setDd(rs.getInt("dd"));
            return eua;
        }
    }

}
