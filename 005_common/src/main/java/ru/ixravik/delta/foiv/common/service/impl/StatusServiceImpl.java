/*
 * Answers status queries from the shared Storage flags and the database settings. The three
 * Boolean flags are read through Storage.getItemElseDef, cast and unboxed, and canStartProcess
 * combines two of them.
 */
package ru.ixravik.delta.foiv.common.service.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.repo.DeltaDbInfoRepository;
import ru.ixravik.delta.foiv.common.repo.entity.DeltaDbInfo;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.StatusService;
import ru.ixravik.delta.foiv.common.storage.Storage;
import ru.ixravik.delta.foiv.common.storage.StorageItem;

/**
 * Реализация {@link StatusService}
 */
@Service
public class StatusServiceImpl implements StatusService {

    private static final Logger log = LoggerFactory.getLogger(StatusServiceImpl.class);

    private final ConfigService configService;
    private final DeltaDbInfoRepository deltaDbInfoRepository;

    public StatusServiceImpl(ConfigService configService, DeltaDbInfoRepository deltaDbInfoRepository) {
        this.configService = configService;
        this.deltaDbInfoRepository = deltaDbInfoRepository;
    }

    /**
     * Casts the stored or default item to Boolean, so any other stored type fails with a
     * ClassCastException.
     */
    @Override
    public boolean isProfileValid() {
        return (Boolean) Storage.getItemElseDef(StorageItem.PROFILE_OK);
    }

    @Override
    public boolean isProfileEdit() {
        return (Boolean) Storage.getItemElseDef(StorageItem.PROFILE_EDIT);
    }

    @Override
    public boolean getProcessStatus() {
        return (Boolean) Storage.getItemElseDef(StorageItem.PRC_STATUS);
    }

    /**
     * True only when the profile is valid and not being edited.
     */
    @Override
    public boolean canStartProcess() {
        return isProfileValid() && !isProfileEdit();
    }

    /**
     * Always returns the database name followed by "?", since res is never changed, e.g. "NAME ?".
     */
    @Override
    public String getDbVersion() {
        String res = "?";
        String dbName = configService.getDbType().getDbName();
        return String.format("%s %s", dbName, res);

    }

    /**
     * Returns every DeltaDbInfo row, unfiltered.
     */
    @Override
    public List<DeltaDbInfo> getDbVersion2() {
        return deltaDbInfoRepository.findAll();
    }
}
