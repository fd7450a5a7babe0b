/*
 * Holds a bank profile's branches in two TreeMaps keyed by the string id: the parsed identifiers
 * and the profiles. Every mutator changes both maps together, so they always hold the same keys,
 * and every list comes out in key order. All public methods are synchronized on the instance, so a
 * reader never sees one map updated without the other. Adding or renaming onto a taken id throws
 * MultiProfileWarnException, while an unknown id throws MultiProfileException. Either way the maps
 * are left unchanged.
 */
package ru.ixravik.delta.foiv.profile.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.profile.dto.BankIds;
import ru.ixravik.delta.foiv.profile.dto.BanksItvDto;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileWarnException;

/**
 * Многофилиальный профиль: профили филиалов с их идентификаторами<br/><br/>
 * Филиалы упорядочены по строковому идентификатору (регистрационный номер, затем номер филиала)
 */
public class MultiProfile {

    /**
     * %d expects the register and branch numbers as integers.
     */
    static final String ERR_EXISTS = "Описание филиала с регномером '%d' и номером филиала '%d' уже существует";
    static final String ERR_NOT_EXISTS = "Описание филиала с идентификатором '%s' не существует";

    /**
     * Sorting is by the string key, for example "0012/0004" before "0045/0000".
     */
    private final Map<String, BankIds> bankIds = new TreeMap<>();
    private final Map<String, Profile> profiles = new TreeMap<>();

    /**
     * Новый пустой многофилиальный профиль
     */
    public static MultiProfile getInstance() {
        return new MultiProfile();
    }

    public synchronized BankIds addProfile(Profile profile, boolean blocked)
            throws MultiProfileException, MultiProfileWarnException, BankIdCheckException {
        // The BankIds constructor may throw BankIdCheckException before either map is touched.
        BankIds ids = new BankIds(profile, blocked);
        // The duplicate check runs before any put, so a rejected add leaves both maps as they
        // were.
        if (bankIds.containsKey(ids.getStrId())) {
            throw new MultiProfileWarnException("profile", ids.getStrId(),
                    String.format(ERR_EXISTS, ids.getRegnum(), ids.getDepnum()));
        }
        bankIds.put(ids.getStrId(), ids);
        profiles.put(ids.getStrId(), profile);
        return ids;
    }

    /**
     * Замена профиля филиала oldStrId, идентификатор филиала может быть изменен
     */
    public synchronized BankIds updateProfile(Profile profile, String oldStrId, boolean blocked)
            throws MultiProfileException, MultiProfileWarnException, BankIdCheckException {
        // The old id is checked before the new profile's identifiers are built.
        if (!bankIds.containsKey(oldStrId)) {
            throw new MultiProfileException(String.format(ERR_NOT_EXISTS, oldStrId));
        }
        BankIds ids = new BankIds(profile, blocked);
        // Keeping the same id replaces in place. A new id is rejected only if another branch holds
        // it, for example renaming 0012/0003 to 0012/0004 while 0012/0004 exists. All checks run
        // before the removals below, so a failure changes nothing.
        if (!ids.getStrId().equals(oldStrId) && bankIds.containsKey(ids.getStrId())) {
            throw new MultiProfileWarnException("profile", ids.getStrId(),
                    String.format(ERR_EXISTS, ids.getRegnum(), ids.getDepnum()));
        }
        bankIds.remove(oldStrId);
        profiles.remove(oldStrId);
        bankIds.put(ids.getStrId(), ids);
        profiles.put(ids.getStrId(), profile);
        return ids;
    }

    public synchronized BankIds deleteProfile(String strId) throws MultiProfileException {
        // remove returns null for an unknown id; the profile is then removed under the same key.
        BankIds ids = bankIds.remove(strId);
        if (ids == null) {
            throw new MultiProfileException(String.format(ERR_NOT_EXISTS, strId));
        }
        profiles.remove(strId);
        return ids;
    }

    public synchronized Profile getProfile(String strId) throws MultiProfileException {
        Profile profile = profiles.get(strId);
        if (profile == null) {
            throw new MultiProfileException(String.format(ERR_NOT_EXISTS, strId));
        }
        return profile;
    }

    public synchronized Profile getProfile(int intId) throws MultiProfileException {
        String strId;
        try {
            // A malformed numeric id is rethrown as MultiProfileException carrying the same
            // message.
            strId = BankIdUtil.strIdFromIntId(intId);
        } catch (BankIdCheckException e) {
            throw new MultiProfileException(e.getMessage());
        }
        return getProfile(strId);
    }

    public synchronized boolean isExistStrId(String strId) {
        // The null guard matters because a naturally ordered TreeMap throws NullPointerException
        // on containsKey(null).
        return strId != null && bankIds.containsKey(strId);
    }

    /**
     * @return идентификаторы филиала или null, если филиала нет в профиле
     * @throws BankIdCheckException некорректный формат идентификатора
     */
    public synchronized BankIds getBankIds(String strId) throws BankIdCheckException {
        // A malformed id throws, while a well-formed but unknown id returns null.
        BankIdUtil.checkStrId(strId);
        return bankIds.get(strId);
    }

    /**
     * Идентификаторы всех филиалов, включая заблокированные
     */
    public synchronized List<BankIds> getBankIds() {
        // A new list is returned, so callers cannot alter the map through it.
        return new ArrayList<>(bankIds.values());
    }

    public synchronized List<BanksItvDto> getBanksItvDtos() {
        // Each identifier set is paired with the profile under the same key, in key order.
        return bankIds.values().stream()
                .map(ids -> new BanksItvDto(ids, profiles.get(ids.getStrId())))
                .collect(Collectors.toList());
    }
}
