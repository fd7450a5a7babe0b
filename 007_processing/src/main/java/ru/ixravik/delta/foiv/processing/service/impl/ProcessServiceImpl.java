/*
 * Saves a processing journal entry and then marks the incoming package with the given id as
 * PROCESSED. Because the class carries @Transactional, Spring runs each public call in one
 * transaction, so both writes commit or roll back together.
 */
package ru.ixravik.delta.foiv.processing.service.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgInRepository;
import ru.ixravik.delta.foiv.processing.enums.TpkgInStatus;
import ru.ixravik.delta.foiv.processing.service.ProcessService;

@Repository
@Transactional
public class ProcessServiceImpl implements ProcessService {

    private static final Logger log = LoggerFactory.getLogger(ProcessServiceImpl.class);

    @Autowired
    private ProcessingJournalRepository processingJournalRepository;

    @Autowired
    private ProcessingTpkgInRepository processingTpkgInRepository;

    @Override
    public void updateProcessStatus(ProcessingJournal processingJournal, Integer tpkgId) {
        processingJournalRepository.save(processingJournal);
        // Runs after the journal save in the same transaction, so if this update throws, the saved
        // journal entry is rolled back too.
        processingTpkgInRepository.updateTpkgStatus(tpkgId, TpkgInStatus.PROCESSED.getId());
    }

}
