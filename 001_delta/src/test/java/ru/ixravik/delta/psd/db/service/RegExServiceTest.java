/*
 * Checks that RegExService.modifySelect rewrites JDBC escape syntax and a few plain functions into
 * the SQL of a given DbType, comparing whole output strings.
 */
package ru.ixravik.delta.psd.db.service;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import ru.ixravik.delta.common.utulity.DbType;

/** JDBC escapes of the metadata's queries rewritten for each database kind. */
class RegExServiceTest {

    /**
     * Built directly, with no Spring context, since modifySelect needs only the text and the
     * database kind.
     */
    final RegExService regEx = new RegExService();

    @Test
    void escapesBecomeFunctionsOfTheDatabase() {
        assertThat(regEx.modifySelect("select {fn ucase({fn lcase(name)})} from t", DbType.POSTGRES)).isEqualTo("select upper(lower(name)) from t");
        // right becomes substr starting at length(name) + 1 - n: for a five-character name and n =
        // 3 it starts at 3 and yields the last three characters.
        assertThat(regEx.modifySelect("select {fn right(name,3)}, {fn left(name,2)} from t", DbType.POSTGRES))
                .isEqualTo("select substr(name,length(name) + 1 - 3,length(name)), substr(name,1,2) from t");
        assertThat(regEx.modifySelect("select {fn iif(x>0,1,2)} from t", DbType.POSTGRES)).isEqualTo("select (case when x>0 then 1 else 2 end) from t");
        assertThat(regEx.modifySelect("select {fn locate('a',name)} from t", DbType.ORACLE)).isEqualTo("select instr(name,'a') from t");
        // locate swaps its arguments for Oracle's instr but keeps their order inside the Postgres
        // position expression.
        assertThat(regEx.modifySelect("select {fn locate('a',name)} from t", DbType.POSTGRES)).isEqualTo("select position('a' in name) from t");
        assertThat(regEx.modifySelect("select {fn convert(x,SQL_VARCHAR)} from t", DbType.ORACLE)).isEqualTo("select to_char(x) from t");
        assertThat(regEx.modifySelect("select {fn convert(x,SQL_INTEGER)} from t", DbType.POSTGRES)).isEqualTo("select cast(x as INTEGER) from t");
    }

    @Test
    void datesStringsAndOrderPerDatabase() {
        assertThat(regEx.modifySelect("where d = {d '2024-01-01'}", DbType.POSTGRES)).isEqualTo("where d = to_date('2024-01-01','yyyy-mm-dd')");
        assertThat(regEx.modifySelect("where d = {d '2024-01-01'}", DbType.MSSQL)).isEqualTo("where d = cast('2024-01-01' as date)");
        assertThat(regEx.modifySelect("select str(x), substr(y,1,2) from t", DbType.POSTGRES)).isEqualTo("select cast(x as varchar), substr(y,1,2) from t");
        // Postgres gets collate "C" only when ldv_fin_string is ordered by strcode; the same order
        // by on nsi_table stays unchanged.
        assertThat(regEx.modifySelect("select strcode from ldv_fin_string order by strcode", DbType.POSTGRES))
                .isEqualTo("select strcode from ldv_fin_string order by strcode collate \"C\"");
        assertThat(regEx.modifySelect("select strcode from nsi_table order by strcode", DbType.POSTGRES))
                .isEqualTo("select strcode from nsi_table order by strcode");
    }
}
