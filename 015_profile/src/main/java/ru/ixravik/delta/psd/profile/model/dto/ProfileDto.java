/*
 * Flattens a Profile into plain DTOs. The constructor reads each path, template and connection
 * value by its enum constant and converts every bank with toBankDto, keeping the bank order of
 * profile.getBanks().getValue(). Values are read once, so later changes to the Profile do not
 * reach this object. The clone methods build copies with Lombok toBuilder; each DTO field is a
 * String or an Integer, so a copy shares no changeable state with the original.
 */
package ru.ixravik.delta.psd.profile.model.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.ToString;
import ru.ixravik.delta.psd.profile.model.Bank;
import ru.ixravik.delta.psd.profile.model.Profile;
import ru.ixravik.delta.psd.profile.model.enums.BankPar;
import ru.ixravik.delta.psd.profile.model.enums.DbConnPar;
import ru.ixravik.delta.psd.profile.model.enums.PathPar;
import ru.ixravik.delta.psd.profile.model.enums.TmplPar;

/**
 * Значения параметров профиля без описаний для UI. The clone methods hand out copies, so callers
 * cannot change the values held by the profile service.
 */
@Getter
@ToString
public class ProfileDto {

    private final PathDto path;
    private final TmplDto tmpl;
    private final DbConnDto dbConn;
    private final List<BankDto> banks;

    public ProfileDto(Profile profile) {
        this.path = new PathDto(
                profile.getPath().getPar(PathPar.FORMS),
                profile.getPath().getPar(PathPar.NSI),
                profile.getPath().getPar(PathPar.DATALOAD),
                profile.getPath().getPar(PathPar.DATAUPLOAD),
                profile.getPath().getPar(PathPar.FILE));
        this.tmpl = new TmplDto(
                profile.getTmpl().getPar(TmplPar.XML),
                profile.getTmpl().getPar(TmplPar.PRINT),
                profile.getTmpl().getPar(TmplPar.DELTA),
                profile.getTmpl().getPar(TmplPar.CONTROL));
        this.dbConn = new DbConnDto(
                profile.getDbConn().getPar(DbConnPar.USERNAME),
                profile.getDbConn().getPar(DbConnPar.PASSWORD),
                profile.getDbConn().getPar(DbConnPar.URL),
                profile.getDbConn().getPar(DbConnPar.DRIVER));
        this.banks = new ArrayList<>();
        for (Bank bank : profile.getBanks().getValue()) {
            this.banks.add(toBankDto(bank));
        }
    }

    /**
     * Used only by deepClone; it stores the given objects as they are, without copying.
     */
    private ProfileDto(PathDto path, TmplDto tmpl, DbConnDto dbConn, List<BankDto> banks) {
        this.path = path;
        this.tmpl = tmpl;
        this.dbConn = dbConn;
        this.banks = banks;
    }

    /**
     * Arguments must stay in BankDto's field order, since the all-args constructor is positional;
     * swapping two String or two Integer arguments would still compile and mix up the values.
     */
    private static BankDto toBankDto(Bank bank) {
        return new BankDto(
                bank.getStringPar(BankPar.FNAME),
                bank.getStringPar(BankPar.ENAME),
                bank.getIntegerPar(BankPar.BNKPZN),
                bank.getIntegerPar(BankPar.BIK),
                bank.getIntegerPar(BankPar.LINKBIK),
                bank.getStringPar(BankPar.REALBIK),
                bank.getStringPar(BankPar.REGNOM),
                bank.getStringPar(BankPar.INN),
                bank.getStringPar(BankPar.ADDR),
                bank.getStringPar(BankPar.OKATO),
                bank.getStringPar(BankPar.OKPO),
                bank.getStringPar(BankPar.TU),
                bank.getStringPar(BankPar.OGRN),
                bank.getStringPar(BankPar.CHIEFNAME),
                bank.getStringPar(BankPar.CHIEFPOS),
                bank.getStringPar(BankPar.ACCNAME),
                bank.getStringPar(BankPar.ACCPOS),
                bank.getStringPar(BankPar.CONTNAME),
                bank.getStringPar(BankPar.CONTPOS));
    }

    public ProfileDto deepClone() {
        return new ProfileDto(pathClone(), tmplClone(), dbConnClone(), banksClone());
    }

    public PathDto pathClone() {
        return path.toBuilder().build();
    }

    public TmplDto tmplClone() {
        return tmpl.toBuilder().build();
    }

    public DbConnDto dbConnClone() {
        return dbConn.toBuilder().build();
    }

    /**
     * Returns a new list with a copy of each bank, so editing it leaves this object's banks
     * unchanged.
     */
    public List<BankDto> banksClone() {
        return banks.stream().map(b -> b.toBuilder().build()).collect(Collectors.toList());
    }

    public int banksNum() {
        return banks.size();
    }

    /**
     * The first bank with the given code, or null when there is none.
     */
    public BankDto bankCloneByBik(Integer bik) {
        // Objects.equals compares Integer values rather than references, so codes above 127 still
        // match, and a null bik matches the first bank whose bik is null. Example: with banks
        // whose bik is 10, 20 and 20, the argument 20 gives a copy of the second bank.
        return banks.stream()
                .filter(b -> Objects.equals(b.getBik(), bik))
                .findFirst()
                .map(b -> b.toBuilder().build())
                .orElse(null);
    }

    /**
     * Null when num is out of range.
     */
    public BankDto bankCloneByNum(int num) {
        // num is a zero-based list index: with three banks, 0 gives the first, 2 gives the last,
        // and -1 or 3 give null.
        return (num >= 0 && num < banks.size()) ? banks.get(num).toBuilder().build() : null;
    }
}
