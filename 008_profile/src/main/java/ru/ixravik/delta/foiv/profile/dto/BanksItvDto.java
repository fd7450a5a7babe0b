/*
 * Builds a read-only summary of a branch and of which ITV channels its profile marks as used.
 * Identity fields are copied from a BankIds, while the system type and the per-ITV used flags come
 * from the Profile. The set of ITVs to report comes from ProfileUtil for the profile's system
 * type, and each ITV's flag is read from the profile's ItvList.
 */
package ru.ixravik.delta.foiv.profile.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ixravik.delta.foiv.profile.model.ItvList;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;
import ru.ixravik.delta.foiv.profile.utility.ProfileUtil;

@Schema(description = "Описание филила с ИТВ")
public class BanksItvDto {

    @Schema(description = "регистрационный номер организации")
    private final int regnum;

    @Schema(description = "номер филиала организации")
    private final int depnum;

    @Schema(description = "наименование филиала организации")
    private final String name;

    @Schema(description = "строковый идентификатор филиала")
    private final String strId;

    @Schema(description = "целочисленный идентификатор филиала")
    private final int intId;

    /**
     * Copied from BankIds at construction, so later changes to the source are not seen.
     */
    private final boolean blocked;

    /**
     * Value of the profile's systemtu parameter as stored, not an enum name.
     */
    private final String systemtu;

    /**
     * One entry per ITV keyed by its JSON id, each value map holding a single used flag.
     */
    private final List<AbstractMap.SimpleEntry<String, Map<String, Boolean>>> itvList;


    /**
     * Both arguments are expected non-null; the asserts check this only when assertions are
     * enabled.
     */
    public BanksItvDto(BankIds bankIds, Profile profile) {
        assert (bankIds != null);
        assert (profile != null);

        this.regnum = bankIds.getRegnum();
        this.depnum = bankIds.getDepnum();
        this.name = bankIds.getName();
        this.strId = bankIds.getStrId();
        this.intId = bankIds.getIntId();
        this.blocked = bankIds.isBlocked();
        // The exposed string and the SystemTu used to pick ITVs are read separately: getSystemtu
        // gives the stored value, getSystemTuPar(SYSTU) the typed one.
        this.systemtu = profile.getBankSys().getSystemtu().getValue();
        this.itvList = getItvUsedList(profile.getBankSys().getSystemTuPar(BankSysPar.SYSTU), profile.getItvList());
    }


    /**
     * Looks up each ITV in the profile's ItvList via getItvData and reads its used value; Map.of
     * needs a non-null Boolean, so every listed ITV must have a used value set.
     */
    private List<AbstractMap.SimpleEntry<String, Map<String, Boolean>>> getItvUsedList(SystemTu systemTu, ItvList itvList) {
        // Only ITVs returned for this system type are listed; ItvList entries for other ITVs are
        // left out.
        return ProfileUtil.getFoivItvBySystemTu(systemTu, true).stream()
                .map(f -> new AbstractMap.SimpleEntry<>(f.getJsonId(),
                        Map.of("used", itvList.getItvData(f).getUsed().getValue()))
                ).collect(Collectors.toList());
    }


    public int getRegnum() {
        return regnum;
    }

    public int getDepnum() {
        return depnum;
    }

    public String getName() {
        return name;
    }

    public String getStrId() {
        return strId;
    }

    public int getIntId() {
        return intId;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public String getSystemtu() {
        return systemtu;
    }

    public List<AbstractMap.SimpleEntry<String, Map<String, Boolean>>> getItvList() {
        return itvList;
    }


    @Override
    public String toString() {
        return "BanksItvDto(" +
                "regnum=" + getRegnum() +
                ", depnum=" + getDepnum() +
                ", name=" + getName() +
                ", strId=" + getStrId() +
                ", intId=" + getIntId() +
                ", blocked=" + isBlocked() +
                ", systemtu=" + getSystemtu() +
                ", itvList=" + getItvList() +
                ')';
    }

}
