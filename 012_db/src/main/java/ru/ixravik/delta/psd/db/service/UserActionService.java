/*
 * Records user actions as EloFinDatal rows. The reporting bank code, report date and form code go
 * into their columns, the current time as yyyy-MM-dd HH:mm:ss text into strcode, the ActionCode
 * name into colcode and the user name into val. Failures are logged and reported as false instead
 * of thrown.
 */
package ru.ixravik.delta.psd.db.service;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.entity.EloFinDatal;
import ru.ixravik.delta.psd.db.enums.ActionCode;
import ru.ixravik.delta.psd.db.model.UserInfo;
import ru.ixravik.delta.psd.db.repository.EloFinDatalRepository;

@Slf4j
@Service
public class UserActionService {

    @Autowired
    private EloFinDatalRepository eloFinDatalRepository;
    @Autowired
    private UserRoleService userRoleService;

    // значение вместо пустого keyR
    private static final String EMPTY_VALUE = "$empty$";


    public boolean logAction(String formcode, int repbic, String repdate, ActionCode actionCode) {
        // repdate is parsed with DateUtil.toDate, and keyR is set to EMPTY_VALUE.
        return logAction(new FormReq(formcode, DateUtil.toDate(repdate), repbic, EMPTY_VALUE), actionCode);
    }

    /**
     * Логгирование действия пользователя в БД
     *
     * @param formReq данные формы
     * @param actionCode код действия
     * @return успех/неуспех сохранения
     */
    public boolean logAction(FormReq formReq, ActionCode actionCode) {
        log.trace("logAction: formReq '{}' actionCode '{}'", formReq, actionCode);

        try {
            // Any exception here, in building the entity or in save ends in false; a missing user
            // or user name is stored as ~USER=unknown~, and a null keyr as EMPTY_VALUE.
            UserInfo userInfo = userRoleService.getUser();
            // формируем сущность для сохранения в БД
            EloFinDatal eloFinDatal = EloFinDatal.builder()
                    .bik(formReq.getRepBic())
                    .date(formReq.getRepDate())    // уже в виде Date
                    .code(formReq.getFormCode())
                    .strcode(DateUtil.fromDate(new Date(), "yyyy-MM-dd HH:mm:ss"))
                    .colcode(actionCode.name())
                    .val("~USER=" + (userInfo != null && userInfo.getName() != null
                                    ? userInfo.getName() : "unknown") +"~")
                    .keyR(formReq.getKeyr() == null ? EMPTY_VALUE : formReq.getKeyr())
                    .build();

            eloFinDatalRepository.save(eloFinDatal);
        } catch (Exception e) {
            // не прерываем работу
            log.error("Ошибка регистрации операции в БД. {}", e.getMessage());
            return false;
        }
        return true;
    }
}
