/*
 * Abstract base for profile parameter descriptions. It holds three parameter groups: the
 * organization branch requisites, the key-system parameters and the list of ИТВ parameters. These
 * sit beside the title and tooltip inherited from GroupBase. The package-private constructor sets
 * a fixed title and tooltip, so only classes in this package can extend it.
 */
package ru.ixravik.delta.foiv.profile.model;

import io.swagger.v3.oas.annotations.media.Schema;

import ru.ixravik.delta.foiv.profile.enums.FoivItv;

/**
 * Родительский класс для классов, описывающих параметры профиля ФСТН<br/><br/>
 * Требования к формату описания такие же, как для <a href="ru.ixravik.delta.foiv.profile.model.GroupBase.html">{@link GroupBase}</a><br/><br/>
 *
 */

public abstract class ProfileDesc extends GroupBase {

    @Schema(description = "Реквизиты филиала организации")
    private Bank bank;

    @Schema(description = "Параметры системы м ключей филиала организации")
    private BankSys bankSys;

    @Schema(description = "Список параметров ИТВ филиала организации")
    private ItvList itvList;

    ProfileDesc() {
        super();
        setTitle("Параметры профиля");
        setTooltip("Группы параметров профиля расширения");
    }

    /**
     * Delegates the lookup to the held ItvList; setItvList must have been called first, since a
     * null field throws NullPointerException here.
     */
    public ItvData getItvData(FoivItv foivItv) {
        return itvList.getItvData(foivItv);
    }


    public Bank getBank() {
        return bank;
    }

    public BankSys getBankSys() {
        return bankSys;
    }

    public ItvList getItvList() {
        return itvList;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }


    public void setBankSys(BankSys bankSys) {
        this.bankSys = bankSys;
    }


    public void setItvList(ItvList itvList) {
        this.itvList = itvList;
    }
}
