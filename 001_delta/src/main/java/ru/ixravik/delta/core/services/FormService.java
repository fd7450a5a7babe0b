package ru.ixravik.delta.core.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.data.FormStatus;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.entity.EloFrmStatus;
import ru.ixravik.delta.psd.db.service.DataService;
import ru.ixravik.delta.psd.db.service.FormSaveService;

/**
 * Интерфейс методов для работы с формой
 */
@Service
class FormService {
    @Autowired
    private ru.ixravik.delta.psd.db.service.FormService formService;
    @Autowired
    private FormSaveService formSaveService;
    @Autowired
    private DataService dataService;

    /**
     * Установка статуса формы
     * @param code -- код формы по НФ
     * @param date -- дата формы по НФ
     * @param bik -- БИК
     * @param formStatus -- статус формы
     */
    void setStatus(String code, String date, String bik, FormStatus formStatus) throws Exception{
        // bik is decimal with leading zeros ("044525000"), as in getStatus and save
        formService.updateFrmStatus(new EloFrmStatus(code, SysUtils.dfUTC_DATE.parse(date), formStatus.getId(), Integer.parseInt(bik), 0, new Date()));
    }

    /**
     * Delete-then-insert keeps one row per FRMNAME, TDATE and BIK. Commit and atomicity depend on
     * the caller's connection. POSTSTATUS is always 0 and MDATE is the current time.
     */
    static void setStatus(String code, Timestamp date, int bik, FormStatus formStatus, Connection connection) throws SQLException {
        try(PreparedStatement stmt = connection.prepareStatement("delete from ELO_FRM_STATUS where FRMNAME=? and TDATE=? and BIK=?");){
            stmt.setString(1, code);
            stmt.setTimestamp(2, date);
            stmt.setLong(3, bik);
            stmt.execute();
        }

        try(PreparedStatement stmt = connection.prepareStatement("insert into ELO_FRM_STATUS (FRMNAME, TDATE, BIK, FRMSTATUS, POSTSTATUS, MDATE) values (?, ?, ?, ?, ?, ?)");){
            stmt.setString(1, code);
            stmt.setTimestamp(2, date);
            stmt.setLong(3, bik);
            stmt.setLong(4, formStatus.getId());
            stmt.setLong(5, 0);
            stmt.setTimestamp(6, new Timestamp(new Date().getTime()));
            stmt.execute();
        }
    }

    /**
     * Статус формы
     * @param code -- код формы по НФ
     * @param date -- дата формы по НФ
     * @param bik -- БИК
     */
    FormStatus getStatus(String code, String date, String bik) throws Exception{
        // FormStatus.NO is passed as the fallback for the stored status.
        FormReq formReq = new FormReq(code, SysUtils.dfUTC_DATE.parse(date), Integer.parseInt(bik), null);
        Integer result = dataService.getFrmStatus(formReq);
        return FormStatus.parse(result, FormStatus.NO);
    }

    /**
     * Сохранение значений ячеек формы
     * @param code -- код формы по НФ
     * @param date -- дата формы по НФ
     * @param bik -- БИК
     * @param key_r -- ключ раздела
     * @param group -- идентификатор группы форм
     * @param codeMapiterator -- итератор строк
     */
    String save(final String code, final String date, final String bik, final String key_r, final String group, final Iterator<Map<String, Map>> codeMapiterator) throws Exception{
        // Note the argument order: bik comes before date and group comes last.
        return formSaveService.saveFormDataFromExtFile(code, Integer.parseInt(bik), date, key_r, codeMapiterator, group);
    }
}
