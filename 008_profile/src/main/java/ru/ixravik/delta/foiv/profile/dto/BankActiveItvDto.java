/*
 * Builds a read-only snapshot of one branch's ITV channels with their launch state, copying
 * identity fields from a BankIds and turning three collections into a per-ITV status map. The
 * constructor does all the work: it copies the identifiers, then getActiveItvList walks the ITVs
 * that ProfileUtil returns for the given system type and, for each one, asks the four helper
 * methods about inbound and outbound suspensions. Every field is final and set once in the
 * constructor.
 */
package ru.ixravik.delta.foiv.profile.dto;

import com.sun.istack.NotNull;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ixravik.delta.foiv.common.dto.SuspendedTid;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;
import ru.ixravik.delta.foiv.profile.utility.ProfileUtil;

@Schema(description = "Описание ИТВ филиала с состоянием запуска")
public class BankActiveItvDto {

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
     * Copied from BankIds.isBlocked at construction, so a later setBlocked on the source does not
     * reach this object.
     */
    private final boolean blocked;

    /**
     * Name of the SystemTu enum constant, or an empty string when no system type was given.
     */
    private final String systemtu;

    /**
     * One entry per ITV, keyed by its JSON id, whose value map holds used, active, suspendedIn,
     * errTextIn, suspendedOut and errTextOut; list order follows the order ProfileUtil returns.
     */
    private final List<AbstractMap.SimpleEntry<String, Map<String, Object>>> itvList;


    /**
     * Precondition: bankIds, usedItvIds and activeItvIds are non-null, which the asserts check
     * only when assertions are enabled; suspendedTids is streamed four times per ITV.
     */
    public BankActiveItvDto(@NotNull BankIds bankIds, SystemTu systemTu, Collection<String> usedItvIds,
                            Collection<String> activeItvIds, Collection<SuspendedTid> suspendedTids) {
        assert (bankIds != null);
        assert (usedItvIds != null);
        assert (activeItvIds != null);

        this.regnum = bankIds.getRegnum();
        this.depnum = bankIds.getDepnum();
        this.name = bankIds.getName();
        this.strId = bankIds.getStrId();
        this.intId = bankIds.getIntId();
        this.blocked = bankIds.isBlocked();
        // A null system type is still passed on to getActiveItvList below; only the exposed string
        // becomes empty.
        this.systemtu = systemTu != null ? systemTu.name() : "";
        // strId must already be set from bankIds here, since it is the branch key used to match
        // suspended TIDs.
        this.itvList = getActiveItvList(this.strId, systemTu, usedItvIds, activeItvIds, suspendedTids);
    }


    /**
     * Used and active come from plain membership tests on the id collections, while the four
     * suspension values match suspendedTids against this branch, the ITV id and a direction. For
     * example, an ITV in usedItvIds but not activeItvIds with no suspensions yields used=true,
     * active=false, suspendedIn=false, errTextIn="", suspendedOut=false, errTextOut="". Map.of
     * builds an immutable map that rejects null values, so the error-text helpers return an empty
     * string when nothing matches.
     */
    private List<AbstractMap.SimpleEntry<String, Map<String, Object>>> getActiveItvList(String strId, SystemTu systemTu, Collection<String> usedItvIds,
                                                                                        Collection<String> activeItvIds, Collection<SuspendedTid> suspendedTids) {
        // The internal id from getId is used for every lookup, while getJsonId becomes the entry
        // key.
        return ProfileUtil.getFoivItvBySystemTu(systemTu, true).stream()
                .map(f -> new AbstractMap.SimpleEntry<>(f.getJsonId(),
                        Map.<String, Object>of("used", usedItvIds.contains(f.getId()),
                                "active", activeItvIds.contains(f.getId()),
                                "suspendedIn", hasTidIn(strId, f.getId(), suspendedTids),
                                "errTextIn", getErrTextIn(strId, f.getId(), suspendedTids),
                                "suspendedOut", hasTidOut(strId, f.getId(), suspendedTids),
                                "errTextOut", getErrTextOut(strId, f.getId(), suspendedTids)))
                ).collect(Collectors.toList());
    }

    /**
     * True when any suspended TID matches this branch and ITV in the inbound direction, compared
     * by the ItvDir constant name.
     */
    private Boolean hasTidIn(String strId, String itv, Collection<SuspendedTid> tids) {
        return tids.stream().anyMatch(t -> t.isMatch(strId, itv, ItvDir.DIR_IN.name()));
    }

    private String getErrTextIn(String strId, String itv, Collection<SuspendedTid> tids) {
        Optional<SuspendedTid> find = tids.stream().filter(t -> t.isMatch(strId, itv, ItvDir.DIR_IN.name())).findFirst();
        // Only the first inbound match supplies the text, so if several TIDs match, the later
        // ones' errors are dropped.
        return find.isPresent()? find.get().getSysError(): "";
    }

    /**
     * Outbound counterpart of hasTidIn, matching on DIR_OUT instead of DIR_IN.
     */
    private Boolean hasTidOut(String strId, String itv, Collection<SuspendedTid> tids) {
        return tids.stream().anyMatch(t -> t.isMatch(strId, itv, ItvDir.DIR_OUT.name()));
    }

    /**
     * Same first-match rule as getErrTextIn, applied to outbound suspensions.
     */
    private String getErrTextOut(String strId, String itv, Collection<SuspendedTid> tids) {
        Optional<SuspendedTid> find = tids.stream().filter(t -> t.isMatch(strId, itv, ItvDir.DIR_OUT.name())).findFirst();
        return find.isPresent()? find.get().getSysError(): "";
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

    /**
     * Returns the list built in the constructor directly, not a copy.
     */
    public List<AbstractMap.SimpleEntry<String, Map<String, Object>>> getItvList() {
        return itvList;
    }


    @Override
    public String toString() {
        return "BankActiveItvDto(" +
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
