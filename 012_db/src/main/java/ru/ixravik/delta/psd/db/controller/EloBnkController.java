/*
 * Exposes every bank record from EloBnkRepository through a GET endpoint at /elobnk, copying the
 * repository's iterable result into a list so its emptiness can be tested before the HTTP status
 * is chosen.
 */
package ru.ixravik.delta.psd.db.controller;

import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.psd.db.entity.EloBnk;
import ru.ixravik.delta.psd.db.repository.EloBnkRepository;

@RestController
public class EloBnkController {

    @Autowired
    private EloBnkRepository eloBnkRepository;

    @RequestMapping(value = "/elobnk", method = RequestMethod.GET)
    public ResponseEntity<?> getAllBanks() {
        // findAll yields an Iterable, so Guava copies it into a List to allow the isEmpty check
        // below.
        List<EloBnk> eloBnks = Lists.newArrayList(eloBnkRepository.findAll());
        // An empty table gives 204 No Content with no body rather than 200 with an empty JSON
        // array.
        if(eloBnks.isEmpty()){
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        }
        return new ResponseEntity<>(eloBnks, HttpStatus.OK);
    }
}
