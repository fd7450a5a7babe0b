package ru.ixravik.delta.psd.db.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Reads CBC result data; the SQL-taking methods return rows either as object arrays or as
 * column-name maps.
 */
public interface NsiCbcLoadService {
    /**
     * Получить данные из базы (результат работы CBC)
     *
     * @param repDate дата отчета
     * @param repBic  банк
     * @param keyR    сегмент
     */
    List<Object[]> getDataForCbc(Date repDate, int repBic, String keyR);

    Map<String, Object> getDataInMapForCbc(Date repDate, String keyR);

    List<Object[]> getDataInObject(String sql);

    List<Map<String, Object>> getDataInMap(String sql);

    List<Map<String, Object>> getDataInMap(Date repDate, String sql);

}
