/*
 * Declares schema and version lookups, and cleanDb, which takes a user name and remote host and
 * returns a Result.
 */
package ru.ixravik.delta.foiv.common.service;

import ru.ixravik.delta.foiv.common.dto.Result;

public interface SystemDbService {
    String getLbSchema();

    String getDbSchema();

    String getDbVersion();

    Result cleanDb(String userName, String remoteHost);
}
