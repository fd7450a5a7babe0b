/*
 * Validates a branch's registration number, branch number and name, then stores them alongside a
 * string id and an integer id derived by BankIdUtil. Both constructors funnel into setup, so every
 * instance passes the same checks; the Profile constructor first pulls the raw values out of the
 * profile's Bank and rejects missing pieces with BankIdCheckException. The only change after
 * construction is setBlocked, which can turn the blocked flag on but never off.
 */
package ru.ixravik.delta.foiv.profile.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.v3.oas.annotations.media.Schema;

import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.profile.model.Bank;
import ru.ixravik.delta.foiv.profile.model.Profile;

/**
 * The property order lists five of the seven getter-backed properties; Jackson writes bik and
 * blocked after them.
 */
@Schema(description = "Идентификатор профиля филиала")
@JsonPropertyOrder({"regnum", "depnum", "name", "strId", "intId"})
public class BankIds {
    @Schema(description = "регистрационный номер организации")
    private int regnum;
    @Schema(description = "номер филиала организации")
    private int depnum;
    @Schema(description = "БИК филиала организации")
    private String bik;
    @Schema(description = "наименование филиала организации")
    private String name;
    @Schema(description = "признак запрета обработки филиала")
    private boolean blocked;
    @Schema(description = "строковый идентификатор филиала")
    private String strId;
    @Schema(description = "целочисленный идентификатор филиала")
    private int intId;

    public BankIds(Profile profile, boolean blocked) throws BankIdCheckException {
        if (profile == null)
            throw new BankIdCheckException("Профиль не задан");
        Bank bank = profile.getBank();
        if (bank == null)
            throw new BankIdCheckException("Параметры организации не заданы");
        // The number wrappers are checked before unboxing on the next lines, which would otherwise
        // throw NullPointerException rather than BankIdCheckException.
        if (bank.getRegnom().getValue() == null)
            throw new BankIdCheckException("Не установлен регистрационный номер организации");
        if (bank.getDepnom().getValue() == null)
            throw new BankIdCheckException("Не установлен номер филиала организации");
        int regnum = bank.getRegnom().getValue();
        int depnum = bank.getDepnom().getValue();
        // bik and name are read without checks here; bik may stay null, while a missing or blank
        // name is rejected in setup.
        String bik = bank.getBik().getValue();
        String name = bank.getFname().getValue();
        setup(regnum, depnum, bik, name, blocked);
    }

    // Takes the raw values directly and applies the same validation as the Profile-based
    // constructor.
    public BankIds(int regnum, int depnum, String bik, String name, boolean blocked) throws BankIdCheckException {
        setup(regnum, depnum, bik, name, blocked);
    }

    // One-way switch: no method clears the flag again.
    public void setBlocked() {
        this.blocked = true;
    }

    // Fields are assigned only after both checks pass, and a failing check throws out of the
    // calling constructor.
    private void setup(int regnum, int depnum, String bik, String name, boolean blocked) throws BankIdCheckException {
        // The number pair is checked by BankIdUtil before anything is stored.
        BankIdUtil.checkRegDepNum(regnum, depnum);
        // isBlank rejects whitespace-only names as well as empty ones.
        if (name == null || name.isBlank())
            throw new BankIdCheckException("Не установлено наименование организации");
        this.regnum = regnum;
        this.depnum = depnum;
        this.bik = bik;
        this.name = name;
        this.blocked = blocked;
        // Both derived ids depend only on regnum and depnum, so two instances with the same pair
        // get the same strId and intId.
        this.strId = BankIdUtil.strIdFromNums(regnum, depnum);
        this.intId = BankIdUtil.intIdFromNums(regnum, depnum);
    }

    public int getRegnum() {
        return regnum;
    }
    public int getDepnum() {
        return depnum;
    }
    public String getBik() {
        return bik;
    }
    public String getName() {
        return name;
    }
    public boolean isBlocked() {
        return blocked;
    }
    public String getStrId() {
        return strId;
    }
    public int getIntId() {
        return intId;
    }

    @Override
    public String toString() {
        return "BankIds(" +
                "regnum=" + getRegnum() +
                ", depnum=" + getDepnum() +
                ", bik=" + getBik() +
                ", name=" + getName() +
                ", blocked=" + isBlocked() +
                ", strId=" + getStrId() +
                ", intId=" + getIntId() +
                ')';
    }
}
