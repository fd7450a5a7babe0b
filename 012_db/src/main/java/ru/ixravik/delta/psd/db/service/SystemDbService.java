package ru.ixravik.delta.psd.db.service;

import ru.ixravik.delta.common.model.Result;
import ru.ixravik.delta.common.utulity.DbDest;

/**
 * Database metadata and maintenance for the connection chosen by DbDest.
 */
public interface SystemDbService {
    /**
    Возвращает схему LB для указанного соединения.
     */
    String getLbSchema(DbDest dest);

    /**
    Возвращает текущую схему для указанного соединения.
     */
    String getSchema(DbDest dest);

    String getDbVersion(DbDest dest);

    String getMetadataFiles();

    Result cleanDb(String dbType, String lbSchema, String schema);


}
