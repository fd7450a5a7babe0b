/*
 * Contract for updating a journal entry's status from an action result code.
 */
package ru.ixravik.delta.foiv.processing.service;

import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;

public interface ProcessService {
    void updateProcessStatus(ProcessingJournal journal, Integer actionResultCode);
}
