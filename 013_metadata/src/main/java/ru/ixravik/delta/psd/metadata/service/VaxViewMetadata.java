/*
 * Returns the history of metadata loads by reading two tables and merging them in memory. Rows of
 * delta_metadata_modify become the result items, highest id first. Rows of elo_modify are matched
 * to those items by id, which attaches their version strings and replaces the item's modification
 * time with the latest matching one.
 */
package ru.ixravik.delta.psd.metadata.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.psd.metadata.model.VaxRetData;
import ru.ixravik.delta.psd.metadata.model.VaxRetMetadata;

@RestController
@Component
public class VaxViewMetadata {
    private final static Logger log = LoggerFactory.getLogger(VaxViewMetadata.class);

    @Autowired
    @Qualifier("psdDataSource")
    private DataSource dataSource;

    @RequestMapping(value = "/vax/service/allmetadata", method = RequestMethod.GET)
    public ResponseEntity<?> AllMetadata() throws Exception {
        // SimpleDateFormat is not thread-safe, so these formatters must stay local to each call
        // and not become shared fields.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat simpleOnlyDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        ArrayList<VaxRetMetadata> retArrayList = new ArrayList<>();
        ArrayList<VaxRetData> innerArrayList = new ArrayList<>();

        try (Connection my_conn = dataSource.getConnection();
             PreparedStatement my_prep = my_conn.prepareStatement("SELECT md.date_modify date_mod, md.file_name " +
                 "filename, md.file_date datefile, md.id id FROM delta_metadata_modify md ORDER BY id desc");
             ResultSet my_fetch = my_prep.executeQuery();) {
                while (my_fetch.next()) {
                        // Versions start as null, and the date-only pattern drops the time part of
                        // file_date.
                        retArrayList.add(new VaxRetMetadata(
                         my_fetch.getString("id"),
                                 simpleDateFormat.format(my_fetch.getTimestamp("date_mod")),
                                 my_fetch.getString("filename"),
                                 simpleOnlyDateFormat.format(my_fetch.getTimestamp("datefile")),
                                 null
                         )
                        );
                }
        }

        // vermeta_tu is aliased to id and is the key matched against the metadata id; rows come
        // newest first.
        try (Connection my_conn = dataSource.getConnection();
             PreparedStatement my_prep = my_conn.prepareStatement("SELECT date_ dd_mod, vermeta, vermeta_tu id " +
                 "FROM elo_modify ORDER BY dd_mod DESC");
             ResultSet my_fetch = my_prep.executeQuery();) {
                while (my_fetch.next()) {
                        innerArrayList.add(new VaxRetData(
                         my_fetch.getString("id"),
                                 simpleDateFormat.format(my_fetch.getTimestamp("dd_mod")),
                                 my_fetch.getString("vermeta")
                         )
                        );
                }
        }

        // распределение коллекций
        for (VaxRetMetadata retArray : retArrayList)  {
                // Each item scans every elo_modify row, so the cost is rows of one table times
                // rows of the other; matching is exact string equality, and a null id never
                // matches.
                List<VaxRetData> foundedItems = innerArrayList.parallelStream()
                 .filter(branch -> branch.getId() != null && branch.getId().equals(retArray.getId()))
                 .collect(Collectors.toList());

                // toList on an ordered parallel stream keeps encounter order, so versions stay
                // newest first.
                List<String> foundedVersions = foundedItems.parallelStream()
                 .map(m -> m.getVersion())
                 .collect(Collectors.toList());

                // With no match, versions stays null and date_mod from the first query remains;
                // e.g. elo rows ('7', T2, 'B') and ('7', T1, 'A'), with T2 later, give item '7'
                // versions [B, A] and dateModify T2 formatted.
                if (foundedVersions.size() > 0) {
                        retArray.setVersions(foundedVersions);
                        retArray.setDateModify(foundedItems.stream()
                         .limit(1)
                         .map(m -> m.getData_modify())
                         .collect(Collectors.joining("")));
                }
        }

        // An empty table gives an empty list with status 200.
        return new ResponseEntity<ArrayList<VaxRetMetadata>>(retArrayList, HttpStatus.OK);
    }
}
