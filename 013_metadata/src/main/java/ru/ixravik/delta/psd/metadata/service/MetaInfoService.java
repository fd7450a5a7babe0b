/*
 * Reads the newest metadata version from elo_modify and prunes old records from elo_modify and
 * delta_metadata_modify through the injected data source. The version, its row id and the file
 * timestamp are cached in static volatile fields, so every instance shares them. getMetaVersion()
 * queries only while the cached version is null or blank, and ResetCurrentVersionMD forces the
 * next call to query again. getMetaTS first refreshes the version so that currentID points at the
 * row whose file_date it reads.
 */
package ru.ixravik.delta.psd.metadata.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MetaInfoService {
    private static final Logger      log       = LoggerFactory.getLogger(MetaInfoService.class);
    private static volatile String   currentVersionMD = null;
    private static volatile Timestamp currentDateMD;
    /**
     * Stays "0" until a version row is loaded, so an early getMetaTS looks up id 0.
     */
    private static volatile String   currentID = "0";

    @Autowired
    @Qualifier("psdDataSource")
    private DataSource dataSource;

    public void deleteOldMetaInfo()
    {
        String sSql;
        int iRes;
        try (Connection connection = dataSource.getConnection())
        {
            // Auto-commit is off so that both deletes take effect together at the single commit
            // below.
            connection.setAutoCommit(false);
            sSql = "Delete from elo_modify where date_ < ?";
            // Midnight UTC three months back, e.g. at 2024-05-17T15:30Z the cutoff is
            // 2024-02-17T00:00Z.
            OffsetDateTime odt = OffsetDateTime.now(ZoneOffset.UTC).minusMonths(3).truncatedTo(ChronoUnit.DAYS);
            PreparedStatement preparedStatement = connection.prepareStatement(sSql);
            log.info("deleteOldMetaInfo: {} ({})", sSql, odt);
            preparedStatement.setObject(1, odt);
            iRes = preparedStatement.executeUpdate();
            log.info("deleted: {} rows", iRes);
            preparedStatement.close();
            // Runs after the first delete so that metadata rows orphaned by it are removed too;
            // concat turns the id into text to match vermeta_tu.
            sSql = "Delete from delta_metadata_modify where concat('',id) not in (select vermeta_tu from elo_modify)";
            log.info("deleteOldMetaInfo 2: {} ", sSql);
            preparedStatement = connection.prepareStatement(sSql);
            iRes = preparedStatement.executeUpdate();
            log.info("deleted 2: {} rows", iRes);
            preparedStatement.close();
            connection.commit();
        }
        catch (SQLException e)
        {
            // The error is only logged, so callers cannot tell whether anything was deleted.
            log.error("deleteOldMetaInfo: Error during deleting old data from delta_metadata_modify: " + e.getMessage());
        }
    }

    public static void ResetCurrentVersionMD() {
        // currentID and currentDateMD keep their old values until the next load replaces them.
        currentVersionMD = null;
    }

    @Deprecated(forRemoval = true, since = "3.05.2023")
    public String getLastMetaVersion()
    {
        try {
            getMetaVersion();
        } catch (Exception e) {
            // ошибки игнорируются, возвращается закэшированная версия
        }
        return currentVersionMD;
    }

    public Timestamp getMetaTS() throws Exception
    {
        // Called for its side effect of setting currentID; the version it returns is not used.
        getLastMetaVersion();
        try (Connection connection = dataSource.getConnection())
        {
            PreparedStatement ps = connection.prepareStatement("SELECT md.file_date datefile FROM delta_metadata_modify md WHERE md.id =" + currentID);
            try (ps; ResultSet rs = ps.executeQuery())
            {
                // With no matching row, the previously cached timestamp is returned, which may be
                // null.
                if (rs.next())
                {
                    log.debug("fetch for getLastMetaTS");
                    currentDateMD = rs.getTimestamp("datefile");
                }
            }
        }
        catch (SQLException e)
        {
            log.error("getLastMetaTS: Error during getting Date and Time of actual metadata from delta_metadata_modify: " + e.getMessage());
            throw new Exception("getLastMetaTS: Error during getting versions number from elo_modify: "  + e.getMessage());
        }
        return currentDateMD;
    }

    public String getMetaVersion() throws Exception {
        if (null == currentVersionMD || currentVersionMD.isBlank())
            currentVersionMD = getMetaVersion("");
        return currentVersionMD;
    }

    /**
     * A non-empty currentVersion drops that version from the max(date_) subquery, giving the
     * newest other version; "0.1.0" is returned when no row matches.
     */
    public String getMetaVersion(String currentVersion) throws Exception
    {
        String ver = "0.1.0";
        String addСondition = "";
        if (currentVersion.length() > 0)
            addСondition = "and vermeta != ?";

        try (Connection connection = dataSource.getConnection())
        {
            // The vermeta bounds are compared as strings.
            String statementStr = "select vermeta ver, vermeta_tu id from elo_modify where  date_ = ( select  max(date_) from  elo_modify where  vermeta >  '0' and vermeta <= '9999999999' " + addСondition + ")";
            log.debug("GetLastMetaVersion: select for execute: {}", statementStr);
            PreparedStatement preparedStatement = connection.prepareStatement(statementStr);
            if (currentVersion.length() > 0)
                preparedStatement.setString(1, currentVersion);
            try(ResultSet rs = preparedStatement.executeQuery())
            {
                if (rs.next())
                {
                    log.debug("fetch for GetLastMetaVersion");
                    ver = rs.getString("ver");
                    // The id is stored only while no version is cached, so lookups that pass a
                    // currentVersion do not move currentID away from the cached version's row.
                    if ((null == currentVersionMD || currentVersionMD.isBlank()))
                        currentID = rs.getString("id");
                }
            }
            preparedStatement.close();
        }
        catch (SQLException e)
        {
            log.error("GetLastMetaVersion: Error during getting versions number from elo_modify: " + e.getMessage());
            throw new Exception("GetLastMetaVersion: Error during getting versions number from elo_modify: " + e.getMessage());
        }
        return ver;
    }
}
