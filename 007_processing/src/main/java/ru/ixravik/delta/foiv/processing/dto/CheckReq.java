package ru.ixravik.delta.foiv.processing.dto;

import lombok.Getter;
import lombok.Setter;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;

/**
 * Объект с данными учетной записи ТУ для проверки
 */
@Getter
@Setter
public class CheckReq {

    // регномер ТУ
    private String REGNOM;

    // код подразделения ТУ
    private String DEPNOM;

    // вид СТУ
    private SystemTu SYSTU;

    // БИК банка ТУ
    private String BIK;

    /**
     * Stores the four values as given; no field is checked for null, empty or format here.
     */
    public CheckReq(String REGNOM, String DEPNOM, SystemTu SYSTU, String BIK) {
        this.REGNOM = REGNOM;
        this.DEPNOM = DEPNOM;
        this.SYSTU = SYSTU;
        this.BIK = BIK;
    }
}
