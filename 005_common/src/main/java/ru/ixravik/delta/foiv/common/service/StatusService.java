/*
 * Declares boolean checks on profile and process state, plus two forms of the database version: a
 * String or DeltaDbInfo rows.
 */
package ru.ixravik.delta.foiv.common.service;

import java.util.List;

import ru.ixravik.delta.foiv.common.repo.entity.DeltaDbInfo;

public interface StatusService {
    boolean isProfileValid();

    boolean isProfileEdit();

    boolean getProcessStatus();

    boolean canStartProcess();

    String getDbVersion();

    List<DeltaDbInfo> getDbVersion2();


}
