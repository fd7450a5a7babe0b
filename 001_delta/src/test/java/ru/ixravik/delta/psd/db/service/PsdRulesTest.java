/*
 * Integration checks of the form services against the psd database, reached through the
 * psdJdbcTemplate bean. Each test seeds rows with plain SQL, calls LockService, DataService or
 * UserRoleService, then asserts on the returned objects or on the rows left behind. Seeded rows
 * are tied to BIK or to codes starting with KB, so clean() can remove them after each test. The
 * users, roles and groups of the access test are removed in its own finally block instead.
 */
package ru.ixravik.delta.psd.db.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.ixravik.delta.KoJobTestBase;
import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.model.FormAccessItem;
import ru.ixravik.delta.psd.db.model.GroupInfo;

/**
 * Rules the 012_db jobs rest on: lock expiry, Key_R lists, form and organisation access given
 * through roles and groups. Rows of organisation 990000102 and codes KB* only.
 */
class PsdRulesTest extends KoJobTestBase {

    /**
     * Organisation of every seeded row; the access test also uses BIK + 1 as an organisation that
     * has no rows.
     */
    static final int BIK = 990000102;

    @Autowired
    @Qualifier("psdJdbcTemplate")
    JdbcTemplate psd;

    /**
     * Runs after each test, failed ones included; the dictionary rows are matched by code pattern
     * because they carry no organisation.
     */
    @AfterEach
    void clean() {
        psd.update("delete from form_locks where bik = ?", BIK);
        psd.update("delete from ldv_fin_datal where bik = ?", BIK);
        psd.update("delete from ldv_fin_string where code like 'KB%'");
    }

    /** Only this instance's locks older than form.lock.validity.hours (24) are removed. */
    @Test
    void expiredLocksOfThisInstanceAreRemoved(@Autowired LockService locks, @Autowired ConfigProperties props) throws Exception {
        // The three locks differ only in report date, lock age and owning instance, so the month
        // of each surviving row shows which one stayed.
        String sql = "insert into form_locks(form_code, bik, rep_date, keyr, user_name, lock_date, inst_id) values ('KBL', ?, ?, '$empty$', 'ivanov', ?, ?)";
        Timestamp old = Timestamp.valueOf(LocalDateTime.now().minusHours(25));
        // inst_id holds the server port, which the test expects the service to read as this
        // instance; 25 hours is past the 24-hour validity, so only this row is due for removal.
        psd.update(sql, BIK, Timestamp.valueOf("2024-01-01 00:00:00"), old, props.getServerPort());
        psd.update(sql, BIK, Timestamp.valueOf("2024-02-01 00:00:00"), Timestamp.valueOf(LocalDateTime.now().minusHours(1)), props.getServerPort());
        // Equally old but owned by another instance, so it must stay.
        psd.update(sql, BIK, Timestamp.valueOf("2024-03-01 00:00:00"), old, "other-instance");

        locks.checkUserLocks();

        assertThat(psd.queryForList("select to_char(rep_date, 'MM') from form_locks where bik = ? order by rep_date", String.class, BIK))
                .containsExactly("02", "03");
        assertThat(locks.checkFormLock(new FormReq("KBL", DateUtil.toDate("2024-01-01"), BIK, null)).getLock()).isFalse();
    }

    /** A dictionary or a $main$ query lists codes; codes with data but not in the list are marked invalid. */
    @Test
    void keyrListMarksCodesWithDataAndUnknownCodes(@Autowired DataService data) throws Exception {
        // Dictionary KBK lists three codes; 99999 is named $empty$ and does not appear in the
        // expected result at all.
        psd.update("insert into ldv_fin_string(code, strcode, name, aorder, b_date) values ('KBK', '10201', 'Касса', 1, '2020-01-01'),"
                + " ('KBK', '10202', 'Касса в пути', 2, '2020-01-01'), ('KBK', '99999', '$empty$', 3, '2020-01-01')");
        psd.update("insert into ldv_fin_datal(bik, date_, code, strcode, key_r, val) values (?, '2024-01-01', 'BAL', '1', '10201', '~a=1~'),"
                + " (?, '2024-01-01', 'BAL', '1', '77777', '~a=2~')", BIK, BIK);
        FormReq req = FormReq.builder().formCode("KBK").repDate(DateUtil.toDate("2024-01-01")).repBic(BIK).isTest(true).build();

        // Traced: 10201 has data and is listed (true, true); 10202 is listed but has no data
        // (false, true); 77777 has data but no dictionary entry, so it is added with valid false.
        assertThat(Arrays.asList(data.parseKeyr(req, "KBK"))).extracting(m -> m.get("code"), m -> m.get("hasValue"), m -> m.get("valid"))
                .containsExactlyInAnyOrder(tuple("10201", "true", "true"), tuple("10202", "false", "true"), tuple("77777", "true", "false"));
        // Here the codes come from the query after $main$, with %bik and %date filled in; it
        // returns both data codes, so both count as valid, and the doubled backslash leaves \' in
        // the query text.
        assertThat(Arrays.asList(data.parseKeyr(req, "$main$;select distinct key_r, key_r from ldv_fin_datal where bik = %bik and date_ = %date and code = \\'BAL\\'")))
                .extracting(m -> m.get("code"), m -> m.get("valid")).containsExactlyInAnyOrder(tuple("10201", "true"), tuple("77777", "true"));
    }

    /** Form rights (access and send) come through a role, organisations through a group; others stay closed. */
    @Test
    void accessThroughRoleAndGroup(@Autowired UserRoleService users) throws Exception {
        try {
            users.addUserInDb("kb_operator");
            users.addUserInDb("kb_free");
            // The boolean chooses role (false) or group (true), and each is later deleted with the
            // same flag.
            users.addRoleOrGroupInDb(new GroupInfo("kb_senders", "Отправители"), false);
            users.addRoleOrGroupInDb(new GroupInfo("kb_orgs", "Организации"), true);
            psd.update("insert into elo_users_access(userid, formname, ds, di, dd) select usrid, 'KBF', 1, 1, 1 from elo_users where usrname = 'kb_senders'");
            // The operator has no form row of its own, only a link named $role$_ plus the role's
            // id, so its KBF rights must come through kb_senders.
            psd.update("insert into elo_users_access(userid, formname, ds, di, dd) select u.usrid, '$role$_' || r.usrid, 1, 0, 0 from elo_users u, elo_users r"
                    + " where u.usrname = 'kb_operator' and r.usrname = 'kb_senders'");
            psd.update("insert into elo_users_org_access(userid, bik) select usrid, ? from elo_users where usrname = 'kb_orgs'", "" + BIK);
            psd.update("insert into elo_users_org_access(userid, bik) select u.usrid, '$group$_' || g.usrid from elo_users u, elo_users g"
                    + " where u.usrname = 'kb_operator' and g.usrname = 'kb_orgs'");

            FormAccessItem viaRole = users.checkFormAccess("kb_operator", "KBF");
            assertThat(new int[] {viaRole.getAccess(), viaRole.getSend()}).containsExactly(1, 1);
            assertThat(users.checkFormAccess("kb_operator", "KBZ").getAccess()).isZero();
            assertThat(users.checkOrgAccess(BIK, "kb_operator")).isTrue();
            assertThat(users.checkOrgAccess(BIK + 1, "kb_operator")).isFalse();
            // kb_free has no organisation rows at all and still reaches an arbitrary organisation,
            // while the operator, limited by its group, does not.
            assertThat(users.checkOrgAccess(BIK + 1, "kb_free")).isTrue();
        } finally {
            // clean() leaves users, roles and groups alone, so they are removed here even when an
            // assertion fails.
            for (String name : new String[] {"kb_operator", "kb_free"}) {
                users.deleteUserFromDb(name);
            }
            users.deleteRoleOrGroupFromDb("kb_senders", false);
            users.deleteRoleOrGroupFromDb("kb_orgs", true);
        }
    }
}
