/*
 * Spring row mapper that Spring's JDBC support calls once per result-set row; each call builds a
 * new LdvFinDatal and fills it from columns read by name.
 */
package ru.ixravik.delta.psd.db.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

import ru.ixravik.delta.psd.db.entity.LdvFinDatal;

public class LdvFinDatalRowMapper implements RowMapper<LdvFinDatal> {
    @Override
    public LdvFinDatal mapRow(ResultSet rs, int rowNum) throws SQLException {

        LdvFinDatal ldvFinDatal = new LdvFinDatal();

        // getInt returns 0 for SQL NULL, so a null BIK arrives as zero, while DATE_ is read as a
        // java.sql.Date.
        ldvFinDatal.setBik(rs.getInt("BIK"));
        ldvFinDatal.setDate(rs.getDate("DATE_"));
        ldvFinDatal.setCode(rs.getString("CODE"));
        ldvFinDatal.setKeyR(rs.getString("KEY_R"));
        ldvFinDatal.setStrcode(rs.getString("STRCODE"));
        ldvFinDatal.setVal(rs.getString("VAL"));

        return ldvFinDatal;
    }
}
