/*
 * Describes every exchange flow as an enum constant that carries its ids, directory name,
 * file-name masks and prefixes, signing and encryption key sets, target system and a flags string.
 * Static helpers translate between constants, their XML-side ids and their JSON ids, singly or as
 * collections. Instance methods build XPath expressions under the shared "itv-list" root and
 * "${user.dir}" path templates. Key lookups choose the incoming or outgoing SignKeyTypes by
 * ItvDir, then the PSD or EIS field by SystemTu, and the isSign/isEncrypt predicates only test
 * those lookups for null. Single letters in the flags string drive the has/is predicates, and "D"
 * drops a flow from usedValues.
 */
package ru.ixravik.delta.foiv.profile.enums;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.ixravik.delta.foiv.profile.dto.FoivCnst;
import ru.ixravik.delta.foiv.profile.dto.SignKeyTypes;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;

public enum FoivItv {
    /**
     * Arguments follow the constructor's parameter order. The outgoing mask here accepts one or
     * two letters followed by 5, 6 and 2 to 4 digits: "AB" + "12345" + "123456" + "789" matches,
     * while "ABC12345123456789" fails on the letter count. Flags "NS" set both hasFnsCert and
     * hasFssCert.
     */
    ITV_2Z("2z",
            "itv2z",
            "itv-2z",
            "foiv-2z",
            "ФНС и СФР. Информация 311-П и 562-П (2z)",
            "Положения Банка России №311-П от 07.09.2007, №562 от 05.12.2016, Указание Банка России №5607-У от 30.10.2020, Приказ ФНС России №ЕД-7-14/592@ от 20.08.2020",
            "^[A-Za-z]{1,2}\\d{5}\\d{6}\\d{2,4}$",
            "",
            "AN,BN,EN,C,D,Z",
            "SBC,SFC,SED,SKD,ZAV",
            "",
            "^[A-Za-z]{1,2}\\d{5}\\d{6}\\d{2,4}$",
            "",
            "ON,NN,UN,O,N,P,S,Y",
            "",
            "",
            FoivCnst.inKey2z,
            FoivCnst.outKey2z,
            FoivCnst.kvitKey2z,
            FoivCnst.inContKey2z,
            FoivCnst.contKey2z,
            null,
            "NS"),
    /**
     * This is one of the two constants bound to SystemTu.EIS, so isItvInSystemTu is true only for
     * EIS. Its flags string is empty, so every flag predicate returns false.
     */
    ITV_P2("p2",
            "itvP2",
            "itv-p2",
            "foiv-p2",
            "ФНС. Уведомления 211-П (p2)",
            "Поток для ЕИС - Приказ ФНС России №ММВ-7-6/211@ от 21.06.2013",
            "^[A-Za-z]{1}\\d{5}\\d{6}\\d{2,4}$",
            "",
            "Z",
            "ZAV",
            "",
            "^[A-Za-z]{1}\\d{5}\\d{6}\\d{2,4}$",
            "",
            "Y",
            "",
            "",
            FoivCnst.inKeyP2,
            FoivCnst.outKeyP2,
            FoivCnst.kvitKeyP2,
            FoivCnst.inContKeyP2,
            FoivCnst.contKeyP2,
            SystemTu.EIS,
            ""),
    /**
     * Incoming names use the same parts as outgoing ones with the 7-digit and 7-character groups
     * swapped: the outgoing mask wants letters_7 digits_7 alphanumerics_8 digits_5 digits, and the
     * incoming mask wants the alphanumeric group second. Flags "AU" make both hasAck and
     * hasAckUserInfo true.
     */
    ITV_MZ("mz",
            "itvMz",
            "itv-mz",
            "foiv-mz",
            "ФНС. Документы 440-П (mz)",
            "Положение Банка России №440-П от 06.11.2014 (Приказы ФНС №ММВ-7-8/144@ от 19.03.2019, №ММВ-7-2/460@ от 19.07.2018, №ММВ-7-2/520@ от 25.07.2012, №ЕД-7-2/816@ от 17.09.2021, №ЕД-7-2/817@ от 17.09.2021)",
            "^[A-Za-z]{3}_\\d{7}_[A-Za-z0-9]{7}_\\d{8}_\\d{5}$",
            "",
            "AFN,AFD",
            "BNS,BOS,BVS,BVD,BNP,BUV,BZ1",
            "PB1,PB2",
            "^[A-Za-z]{3}_[A-Za-z0-9]{7}_\\d{7}_\\d{8}_\\d{5}$",
            "^[A-Za-z]{3}\\d{1}\\d{7}_\\d{4}\\d{8}_\\d{6}$",
            "AFN,AFD",
            "APN,APO,APZ,PKO,PNO,PPD,PPM,PPV,ROO,RPO,TRB,TRG,ZSN,ZSO,ZSV",
            "KWTFCB",
            FoivCnst.inKeyMz,
            FoivCnst.outKeyMz,
            FoivCnst.kvitKeyMz,
            FoivCnst.inContKeyMz,
            FoivCnst.contKeyMz,
            null,
            "AU"),
    /**
     * Flags "NT" make hasFnsCert and hasFtsCert true, and so hasOtherCert as well.
     */
    ITV_TZ("tz",
            "itvTz",
            "itv-tz",
            "foiv-tz",
            "ФНС и ФТС. Информирование 4512-У (tz)",
            "Указание Банка России №4512-У от 30.08.2017",
            "^[A-Za-z]{4}_\\d{4}_\\d{4}_\\d{8}_\\d{3}$",
            "",
            "PSEI,PSKR,DCEI,DCKR",
            "PS,DC",
            "",
            "^[A-Za-z]{5}_\\d{4}_\\d{4}_\\d{8}_\\d{3}$",
            "",
            "FTSPS,FNSPS",
            "",
            "",
            FoivCnst.inKeyTz,
            FoivCnst.outKeyTz,
            FoivCnst.kvitKeyTz,
            FoivCnst.inContKeyTz,
            FoivCnst.contKeyTz,
            null,
            "NT"),
    ITV_SZ("sz",
            "itvSz",
            "itv-sz",
            "foiv-sz",
            "ФТС. Декларации 1459-П (sz)",
            "Постановление Правительства РФ №1459 от 28.12.2012",
            "^[A-Za-z]{5}_\\d{4}_\\d{4}_\\d{8}_\\d{3}$",
            "",
            "KESDT,KESSF",
            "FT,ET,ERESDT,FF,EF,ERESSF",
            "",
            "^[A-Za-z]{4}_\\d{4}_\\d{4}_\\d{8}_\\d{3}$",
            "",
            "ESDT,ESSF",
            "",
            "",
            FoivCnst.inKeySz,
            FoivCnst.outKeySz,
            FoivCnst.kvitKeySz,
            FoivCnst.inContKeySz,
            FoivCnst.contKeySz,
            null,
            ""),
    /**
     * The single flag "A" enables hasAck but not hasAckUserInfo.
     */
    ITV_NS("ns",
            "itvNs",
            "itv-ns",
            "foiv-ns",
            "ФТС. Документы 741-П (ns)",
            "Положение Банка России №741-П от 30.11.2020",
            "^[A-Za-z]{3}_\\d{7}_[A-Za-z0-9]{7}_\\d{8}_\\d{3}$",
            "",
            "AFT",
            "BFN",
            "PT1,PT2",
            "^[A-Za-z]{3}_[A-Za-z0-9]{7}_\\d{7}_\\d{8}_\\d{3}$",
            "^[A-Za-z]{3}\\d{1}\\d{7}_\\d{8}_\\d{8}_\\d{6}$",
            "AFT",
            "CSO,CMO,UCO,UCC,CMC,TFO,STO,TPO,TOO",
            "KVT",
            FoivCnst.inKeyNs,
            FoivCnst.outKeyNs,
            FoivCnst.kvitKeyNs,
            FoivCnst.inContKeyNs,
            FoivCnst.contKeyNs,
            null,
            "A"),
    ITV_GZ("gz",
            "itvGz",
            "itv-gz",
            "foiv-gz",
            "РФМ. Информация 655-П (gz)",
            "Положение Банка России №655-П от 17.10.2018",
            "^[A-Za-z0-9]{5}_\\d{9}_\\d{8}_\\d{3}$",
            "",
            "FM443",
            "",
            "",
            "^[A-Za-z0-9]{6}_\\d{9}_\\d{8}_\\d{3}$",
            "",
            "RFM443",
            "",
            "",
            FoivCnst.inKeyGz,
            FoivCnst.outKeyGz,
            FoivCnst.kvitKeyGz,
            FoivCnst.inContKeyGz,
            FoivCnst.contKeyGz,
            null,
            ""),
    ITV_PZ("pz",
            "itvPz",
            "itv-pz",
            "foiv-pz",
            "ФТС Документы 690-П (pz)",
            "Положение Банка России №690-П от 18.08.2019",
            "^[A-Za-z]{5}_\\d{4}_\\d{8}_\\d{3}$",
            "",
            "ARHBG",
            "ESBG",
            "ERRFTCBG,KEDBG",
            "^[A-Za-z]{5}_\\d{4}_\\d{8}_\\d{3}$",
            "",
            "FTCBG",
            "",
            "",
            FoivCnst.inKeyPz,
            FoivCnst.outKeyPz,
            FoivCnst.kvitKeyPz,
            FoivCnst.inContKeyPz,
            FoivCnst.contKeyPz,
            null,
            ""),
    ITV_WZ("wz",
            "itvWz",
            "itv-wz",
            "foiv-wz",
            "РФМ. Информация 764-П (wz)",
            "Положение Банка России №764-П от 15.07.2021",
            "^[A-Za-z0-9]{7}_\\d{4}_\\d{4}_\\d{8}_\\d{3}$",
            "",
            "ARH550P",
            "",
            "",
            "^[A-Za-z]{2}_[A-Za-z0-9]{4}_\\d{8}_\\d{3}$",
            "",
            "CB_550P",
            "",
            "",
            FoivCnst.inKeyWz,
            FoivCnst.outKeyWz,
            FoivCnst.kvitKeyWz,
            FoivCnst.inContKeyWz,
            FoivCnst.contKeyWz,
            null,
            ""),
    /**
     * The outgoing mask holds two regular expressions joined by ';', the form the mask fields use
     * when more than one pattern is allowed; a name has to be checked against each part
     * separately.
     */
    ITV_FZ("fz",
            "itvFz",
            "itv-fz",
            "foiv-fz",
            "РФМ. Вклады 600-П (fz)",
            "Положение Банка России №600-П от 20.09.2017",
            "^[A-Za-z]{4}_\\d{9}_\\d{8}_\\d{2,3}_\\d{3}$;^[A-Za-z]{5}_\\d{9}_\\d{8}_\\d{3}$",
            "",
            "DIFM,REQFM",
            "",
            "",
            "^[A-Za-z]{4}_\\d{9}_\\d{8}_\\d{3}$",
            "",
            "ZRFM",
            "",
            "",
            FoivCnst.inKeyFz,
            FoivCnst.outKeyFz,
            FoivCnst.kvitKeyFz,
            FoivCnst.inContKeyFz,
            FoivCnst.contKeyFz,
            null,
            ""),
    /**
     * The incoming mask also lists two patterns separated by ';'. The second pattern is four
     * letters from the set U, V, T, followed by '_' and 32 alphanumerics. Flag "L" makes isAltKey
     * true.
     */
    ITV_XZ("xz",
            "itvXz",
            "itv-xz",
            "foiv-xz",
            "Банк России. Валютный контроль 4498-У (xz)",
            "Указание Банка России №4498-У от 16.08.2016",
            "^[A-Za-z]{5,6}\\d{6}_\\d{4}_\\d{4}_\\d{8}_\\d{3}$",
            "",
            "ARHOS,ARHVBK,ARHSPD",
            "OS,VBK,SPD",
            "",
            "^[A-Za-z]{4,8}\\d{6}_\\d{4}_\\d{4}_\\d{8}_\\d{3}$;^[UVTUuvtu]{4}_[A-Za-z0-9]{32}$",
            "",
            "UVARHOS,UVARHVBK,UVARHSPD,UVOS",
            "",
            "UVOS",
            FoivCnst.inKeyXz,
            FoivCnst.outKeyXz,
            FoivCnst.kvitKeyXz,
            FoivCnst.inContKeyXz,
            FoivCnst.contKeyXz,
            null,
            "L"),
    ITV_TQ("tq",
            "itvTq",
            "itv-tq",
            "foiv-tq",
            "ФТС. Информирование 788-П (tq)",
            "Положение Банка России №788-П от 20.01.2022",
            "^[A-Za-z]{7,8}_\\d{4}_\\d{4}_\\d{6,8}_\\d{3}$",
            "",
            "ARHUKDT,ARHNALKO",
            "NALKO,UKDT",
            "",
            "^[A-Za-z]{6,9}_\\d{4}_\\d{4}_\\d{6,8}_\\d{3}$",
            "",
            "FTSNAL,DFMVKUKDT",
            "",
            "",
            FoivCnst.inKeyTq,
            FoivCnst.outKeyTq,
            FoivCnst.kvitKeyTq,
            FoivCnst.inContKeyTq,
            FoivCnst.contKeyTq,
            null,
            ""),
    /**
     * The outgoing mask lists seven ';'-separated patterns. Flag "V" sets hasVbkCert only, so
     * hasOtherCert stays false.
     */
    ITV_YZ("yz",
            "itvYz",
            "itv-yz",
            "foiv-yz",
            "Банк России. Валютное информирование 181-И (yz)",
            "Отправка запросов уполномоченного банка в ЕИС ГУ по ЦФО и АС ПСД, отправка ВБК и закрытых ВБК в АС ПСД - Инструкция Банка России №181-И от 16.08.2017 (пункты 13 и 141 Приложения 2 к Указанию Банка России №6406-У от 10.04.2023)",
            "^[A-Za-z]{5}_\\d{4}_\\d{4}_\\d{6}_\\d{3}$;^[A-Za-z]{2}[_]{0,1}\\d{8}_\\d{2}\\d{2}\\d{2}$;^[A-Za-z]{3,4}\\d{8}_\\d{2}\\d{2}\\d{2}$;^[A-Za-z]{2}[_]{0,1}\\d{8}_\\d{2}\\d{2}\\d{2}_\\d{2}$;^[A-Za-z]{3,4}\\d{8}_\\d{2}\\d{2}\\d{2}_\\d{2}$;^[A-Za-z]{3,4}\\d{8}_\\d{8}$;^[A-Za-z]{2}_\\d{8}_\\d{8}$",
            "",
            "UKVBK,VBK,KR_,KR,ZVBK,ZKR",
            "UKVBK",
            "",
            "^[A-Za-z]{7}_\\d{4}_\\d{4}_\\d{6}_\\d{3}$",
            "",
            "DFMVKUK",
            "",
            "ERRUKVBK,EKVBK",
            FoivCnst.inKeyYz,
            FoivCnst.outKeyYz,
            FoivCnst.kvitKeyYz,
            FoivCnst.inContKeyYz,
            FoivCnst.contKeyYz,
            null,
            "V"),
    /**
     * Every incoming mask and prefix field is empty, and the flow is tied to SystemTu.EIS.
     */
    ITV_TR("tr",
            "itvTr",
            "itv-tr",
            "foiv-tr",
            "Банк России. Дополнительное валютное информирование для ЕИС ГУ по ЦФО 181-И (tr)",
            "Отправка ВБК на 1, 8, 15, 22 число месяца и закрытых ВБК в ЕИС ГУ по ЦФО - Инструкция Банка России №181-И от 16.08.2017 (пункты 13 и 141 Приложения 2 к Указанию Банка России №6406-У от 10.04.2023)",
            "^[TRANSFERtransfer]{8}$;^[TRANSFERtransfer]{8}\\d{3}$",
            "",
            "TRANSFER,KR,VBK,ZVBK,ZKR",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            FoivCnst.inKeyTr,
            FoivCnst.outKeyTr,
            FoivCnst.kvitKeyTr,
            FoivCnst.inContKeyTr,
            FoivCnst.contKeyTr,
            SystemTu.EIS,
            ""),
    /**
     * Both outgoing patterns accept Latin and Cyrillic letters in the last group. All prefix
     * fields are empty, so only the masks describe names for this flow.
     */
    ITV_CK("ck",
            "itvCk",
            "itv-ck",
            "foiv-ck",
            "Банк России. Обмен с ЦККИ 3893-У (ck)",
            "Указание Банка России №3893-У от 11.12.2015",
            "^K(02|03|04|05|06|07|08)_\\d{1,4}[$]{1}\\d{1,4}_[A-Za-z0-9а-яёА-ЯЁ]{1,30}$;^K(02|03|04|05|06|07|08)_\\d{1,4}_[A-Za-z0-9а-яёА-ЯЁ]{1,30}$",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            FoivCnst.inKeyCk,
            FoivCnst.outKeyCk,
            FoivCnst.kvitKeyCk,
            FoivCnst.inContKeyCk,
            FoivCnst.contKeyCk,
            null,
            "L"),
    ;

    /**
     * Root element of every XPath built by getItvParXpath and getItvDirXpath.
     */
    static final String itv_list_tag = "itv-list";

    private final String id; // идентификатор, XSD/XML
    private final String jsonId; // идентификатор, JSON
    private final String tag; // идентификатор тега (в xml-файле), XML/XSD
    private final String dir; // имя каталога
    private final String title; // полное наименование
    private final String basis; // основание и прочие сведения
    /**
     * Several patterns are written in one string separated by ';', as in ITV_FZ. An empty string
     * means no pattern is set.
     */
    private final String mask; // шаблон маски fileName (FNS), можно массив
    private final String maskXml; // шаблон маски fileNameXml (FNS)
    private final String prefix; // префикс fileName (CBR)
    /**
     * Lists are comma-separated without spaces, e.g. "BNS,BOS,BVS" for ITV_MZ.
     */
    private final String prefixXml; // префикс fileNameXml (CBR), могут быть несколько через запятую
    private final String prefixPt; // префикс PackageTypeCode (CBR), могут быть несколько через запятую
    private final String maskIn; // шаблон маски fileName (FNS) в входящих файлах, можно массив
    private final String maskXmlIn; // шаблон маски fileNameXml (FNS) в входящих файлах
    private final String prefixIn; // префикс fileName (CBR) в входящих файлах, можно массив
    private final String prefixXmlIn; // префикс fileNameXml (CBR) в входящих файлах, могут быть несколько через запятую
    private final String prefixKvit; // префикс fileName (CBR) в входящих файлах квитанций (К), могут быть несколько через запятую
    /**
     * The five key-set fields are read directly as encryptPsd/encryptEis/signPsd/signEis by the
     * key getters below.
     */
    private final SignKeyTypes inKeyTypes; // входные ключи
    private final SignKeyTypes outKeyTypes; // выходные ключи
    private final SignKeyTypes kvitKeyTypes; // ключи квитанций
    private final SignKeyTypes inContKeyTypes; // входные ключи содержимого
    private final SignKeyTypes outContKeyTypes; // выходные ключи содержимого
    /**
     * Null means the flow applies to any system; see isItvInSystemTu.
     */
    private final SystemTu systemTu; // если используется только в one EIS/PSD
    /**
     * Each character is a separate switch tested with contains, so one string can enable several
     * predicates: "NS" sets the FNS and FSS cert checks together.
     */
    private final String flags; // различные признаки и настройки

    public static String getItvListTag() {
        return itv_list_tag;
    }

    /**
     * ITVs used for exchange (not marked deleted), in declaration order.
     */
    public static FoivItv[] usedValues() {
        // No constant declared above carries "D" in its flags, so this currently returns all
        // fifteen constants.
        return Arrays.stream(values()).filter(itv -> !itv.isDeleted()).toArray(FoivItv[]::new);
    }

    /**
     * The result is a HashSet, so declaration order is not kept.
     */
    public static Set<String> getItvIdSet() {
        var itvs = new HashSet<String>();
        for (var itv: values()) itvs.add(itv.getId());

        return itvs;
    }

    /**
     * Unlike the other id lookups, this one ignores case: "MZ" and "mz" both return ITV_MZ. A null
     * or unknown id returns null, because equalsIgnoreCase is false for null.
     */
    public static FoivItv getItvByItvId(String itvId) {
        for (var itv: values()) {
            if (itv.getId().equalsIgnoreCase(itvId))
                return itv;
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive through the caller's contains. Ids that match no
     * constant are silently ignored, so an empty result means none were known.
     */
    public static Set<FoivItv> getItvSetByItvId(Collection<String> itvIds) {
        var itvs = new HashSet<FoivItv>();
        for (var itv: values()) {
            if (itvIds.contains(itv.getId()))
                itvs.add(itv);
        }
        return itvs;
    }

    /**
     * The conversion is one-to-one, so the result size equals the number of distinct constants
     * passed in.
     */
    public static Set<String> getItvIdSetByItv(Collection<FoivItv> itvs) {
        var itvIds = new HashSet<String>();
        itvs.forEach(itv -> itvIds.add(itv.getId()));
        return itvIds;
    }

    /**
     * Each constant's jsonId is lower-cased before the lookup, so the input has to be lower case
     * as well: "itvp2" yields "p2", but "itvP2" matches nothing.
     */
    public static Set<String> jsonIdsToIds(Collection<String> jsonItvIds) {
        var itvs = new HashSet<String>();

        for (var itv: values())
            if (jsonItvIds.contains(itv.getJsonId().toLowerCase())) itvs.add(itv.getId());

        return itvs;
    }

    /**
     * Exact, case-sensitive match on the XML-side id, so "MZ" is not found while "mz" yields
     * "itvMz".
     */
    public static Set<String> idsToJsonIds(Collection<String> itvIds) {
        var jsonItvs = new HashSet<String>();

        for (var itv : values())
            if (itvIds.contains(itv.getId())) jsonItvs.add(itv.getJsonId());
        return jsonItvs;
    }

    /**
     * Returns an empty string, not null, for an unknown or null id, so callers cannot tell "not
     * found" apart from a real empty value by a null check.
     */
    public static String idToJsonId(String itvId) {
        for (var itv: values()) {
            if (itv.getId().equals(itvId))
                return itv.getJsonId();
        }
        return "";
    }

    /**
     * Case-sensitive counterpart of idToJsonId, with the same empty-string result when nothing
     * matches.
     */
    public static String jsonIdToId(String jsonItvId) {
        for (var itv: values()) {
            if (itv.getJsonId().equals(jsonItvId))
                return itv.getId();
        }
        return "";
    }

    /**
     * Exact, case-sensitive match, like jsonIdToId: "itvP2" gives ITV_P2; unknown ids give null.
     */
    public static FoivItv jsonIdToItv(String jsonItvId) {
        for (var itv: values()) {
            if (itv.getJsonId().equals(jsonItvId))
                return itv;
        }
        return null;
    }

    private FoivItv(String id,
                    String jsonId,
                    String tag,
                    String dir,
                    String title,
                    String basis,
                    String mask,
                    String maskXml,
                    String prefix,
                    String prefixXml,
                    String prefixPt,
                    String maskIn,
                    String maskXmlIn,
                    String prefixIn,
                    String prefixXmlIn,
                    String prefixKvit,
                    SignKeyTypes inKeyTypes,
                    SignKeyTypes outKeyTypes,
                    SignKeyTypes kvitKeyTypes,
                    SignKeyTypes inContKeyTypes,
                    SignKeyTypes outContKeyTypes,
                    SystemTu systemTu,
                    String flags) {
        // A plain one-to-one copy of the arguments; the assignment order does not matter because
        // no field depends on another.
        this.id = id;
        this.jsonId = jsonId;
        this.tag = tag;
        this.dir = dir;
        this.title = title;
        this.basis = basis;
        this.mask = mask;
        this.maskXml = maskXml;
        this.prefix = prefix;
        this.prefixXml = prefixXml;
        this.prefixPt = prefixPt;
        this.maskIn = maskIn;
        this.maskXmlIn = maskXmlIn;
        this.prefixXmlIn = prefixXmlIn;
        this.prefixIn = prefixIn;
        this.prefixKvit = prefixKvit;
        this.inKeyTypes = inKeyTypes;
        this.outKeyTypes = outKeyTypes;
        this.kvitKeyTypes = kvitKeyTypes;
        this.inContKeyTypes = inContKeyTypes;
        this.outContKeyTypes = outContKeyTypes;
        this.systemTu = systemTu;
        this.flags = flags;
    }

    public String getId() {
        return id;
    }

    public String getJsonId() {
        return jsonId;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Concatenates the root, '/', this flow's tag and the parameter's own XPath suffix, e.g.
     * "itv-list/itv-mz" followed by whatever itvPar.getXpath() returns.
     */
    public String getItvParXpath(ItvPar itvPar) {
        return itv_list_tag + '/' + tag + itvPar.getXpath();
    }

    /**
     * Same construction as getItvParXpath, but the suffix comes from the directory kind.
     */
    public String getItvDirXpath(ItvDir itvDir) {
        return itv_list_tag + '/' + tag + itvDir.getXpath();
    }

    public String getDir() {
        return dir;
    }

    /**
     * Returns a template, not a resolved path: the literal "${user.dir}" stays in the string and
     * has to be expanded by whoever reads it. On a '/' separator, ITV_MZ gives
     * "${user.dir}/<itvDir dir>/foiv-mz".
     */
    public String getPath(ItvDir itvDir) {
        return "${user.dir}" + File.separator + itvDir.getDir() + File.separator + dir;
    }

    /**
     * The suffix is appended directly with no separator, and a null suffix behaves like the
     * one-argument overload.
     */
    public String getPath(ItvDir itvDir, String suffix) {
        return "${user.dir}" + File.separator + itvDir.getDir() + File.separator + dir + (suffix != null ? suffix : "");
    }

    public String getBasis() {
        return basis;
    }

    public String getMask() {
        return mask;
    }

    public String getMaskXml() {
        return maskXml;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getPrefixXml() {
        return prefixXml;
    }

    public String getPrefixPt() {
        return prefixPt;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the same text as getBasis.
     */
    public String getTooltip() {
        return basis;
    }

    public String getMaskIn() {
        return maskIn;
    }

    public String getMaskXmlIn() {
        return maskXmlIn;
    }

    public String getPrefixIn() {
        return prefixIn;
    }

    public String getPrefixXmlIn() {
        return prefixXmlIn;
    }

    public String getPrefixKvit() {
        return prefixKvit;
    }

    /**
     * True if either direction has an encryption key for the given system, e.g. an incoming key
     * alone is enough.
     */
    public boolean isEncrypt(SystemTu systemTu) {
        return isEncryptIn(systemTu) || isEncryptOut(systemTu);
    }

    /**
     * A null system gives false before the lookup is made.
     */
    public boolean isEncryptIn(SystemTu systemTu) {
        return systemTu != null && getEncryptKey(systemTu, ItvDir.DIR_IN) != null;
    }

    public boolean isEncryptOut(SystemTu systemTu) {
        return systemTu != null && getEncryptKey(systemTu, ItvDir.DIR_OUT) != null;
    }

    public boolean isSign(SystemTu systemTu) {
        return isSignIn(systemTu) || isSignOut(systemTu);
    }

    public boolean isSignIn(SystemTu systemTu) {
        return systemTu != null && getSignKey(systemTu, ItvDir.DIR_IN) != null;
    }

    public boolean isSignOut(SystemTu systemTu) {
        return systemTu != null && getSignKey(systemTu, ItvDir.DIR_OUT) != null;
    }

    /**
     * Picks inKeyTypes or outKeyTypes by direction, then the PSD or EIS encryption field. For
     * example, ITV_P2 with EIS and DIR_OUT returns FoivCnst.outKeyP2.encryptEis. Any other system
     * value yields null.
     */
    public KeyType getEncryptKey(SystemTu systemTu, ItvDir itvDir) {
        if (systemTu == null || itvDir == null) return null;

        var keys = switch (itvDir) {
            case DIR_IN -> inKeyTypes;
            case DIR_OUT -> outKeyTypes;
            default -> null;
        };

        return switch (systemTu) {
            case PSD -> keys.encryptPsd;
            case EIS -> keys.encryptEis;
            default -> null;
        };
    }

    /**
     * Same two-step selection as getEncryptKey, but reads the sign fields instead of the encrypt
     * fields.
     */
    public KeyType getSignKey(SystemTu systemTu, ItvDir itvDir) {
        if (systemTu == null || itvDir == null) return null;

        var keys = switch (itvDir) {
            case DIR_IN -> inKeyTypes;
            case DIR_OUT -> outKeyTypes;
            default -> null;
        };

        return switch (systemTu) {
            case PSD -> keys.signPsd;
            case EIS -> keys.signEis;
            default -> null;
        };
    }

    /**
     * Receipts have one key set with no direction, so only the system chooses between signPsd and
     * signEis.
     */
    public KeyType getKvitSignKey(SystemTu systemTu) {
        if (systemTu == null) return null;

        return switch (systemTu) {
            case PSD -> kvitKeyTypes.signPsd;
            case EIS -> kvitKeyTypes.signEis;
            default -> null;
        };
    }

    /**
     * Built on the two-argument content lookups, which use inContKeyTypes for DIR_IN and
     * outContKeyTypes for DIR_OUT.
     */
    public boolean isContentEncrypt(SystemTu systemTu) {
        return isContentEncryptIn(systemTu) || isContentEncryptOut(systemTu);
    }

    public boolean isContentEncryptIn(SystemTu systemTu) {
        return systemTu != null && getContentEncryptKey(systemTu, ItvDir.DIR_IN) != null;
    }

    public boolean isContentEncryptOut(SystemTu systemTu) {
        return systemTu != null && getContentEncryptKey(systemTu, ItvDir.DIR_OUT) != null;
    }

    public boolean isContentSign(SystemTu systemTu) {
        return isContentSignIn(systemTu) || isContentSignOut(systemTu);
    }

    public boolean isContentSignIn(SystemTu systemTu) {
        return systemTu != null && getContentSignKey(systemTu, ItvDir.DIR_IN) != null;
    }

    public boolean isContentSignOut(SystemTu systemTu) {
        return systemTu != null && getContentSignKey(systemTu, ItvDir.DIR_OUT) != null;
    }

    /**
     * Reads only the outgoing content key set, giving the same result as
     * getContentEncryptKey(systemTu, ItvDir.DIR_OUT).
     */
    @Deprecated
    public KeyType getContentEncryptKey(SystemTu systemTu) {
        if (systemTu == null) return null;

        return switch (systemTu) {
            case PSD -> outContKeyTypes.encryptPsd;
            case EIS -> outContKeyTypes.encryptEis;
            default -> null;
        };
    }

    /**
     * Same selection as getEncryptKey, applied to the content key sets instead of the transport
     * key sets.
     */
    public KeyType getContentEncryptKey(SystemTu systemTu, ItvDir itvDir) {
        if (systemTu == null || itvDir == null) return null;

        var keys = switch (itvDir) {
            case DIR_IN -> inContKeyTypes;
            case DIR_OUT -> outContKeyTypes;
            default -> null;
        };

        return switch (systemTu) {
            case PSD -> keys.encryptPsd;
            case EIS -> keys.encryptEis;
            default -> null;
        };
    }

    /**
     * Reads only outContKeyTypes, equivalent to the two-argument form with DIR_OUT.
     */
    @Deprecated
    public KeyType getContentSignKey(SystemTu systemTu) {
        if (systemTu == null) return null;

        return switch (systemTu) {
            case PSD -> outContKeyTypes.signPsd;
            case EIS -> outContKeyTypes.signEis;
            default -> null;
        };
    }

    public KeyType getContentSignKey(SystemTu systemTu, ItvDir itvDir) {
        if (systemTu == null || itvDir == null) return null;

        var keys = switch (itvDir) {
            case DIR_IN -> inContKeyTypes;
            case DIR_OUT -> outContKeyTypes;
            default -> null;
        };

        return switch (systemTu) {
            case PSD -> keys.signPsd;
            case EIS -> keys.signEis;
            default -> null;
        };
    }

    public SystemTu getSystemTu() {
        return systemTu;
    }

    public String getFlags() {
        return flags;
    }

    /**
     * "A" appears in "AU" as well, so ITV_MZ and ITV_NS both report acknowledgements.
     */
    public boolean hasAck() {
        return flags.contains("A");
    }

    public boolean hasAckUserInfo() {
        return flags.contains("U");
    }

    /**
     * A substring test on the flags string: ITV_2Z ("NS") and ITV_TZ ("NT") both return true.
     */
    public boolean hasFnsCert() {
        return flags.contains("N");
    }

    public boolean hasFssCert() {
        return flags.contains("S");
    }

    public boolean hasFtsCert() {
        return flags.contains("T");
    }

    public boolean hasVbkCert() {
        return flags.contains("V");
    }

    /**
     * True for ITV_XZ and ITV_CK, whose flags are "L".
     */
    public boolean isAltKey() {
        return flags.contains("L");
    }

    /**
     * Set by "D": the flow is no longer used for exchange and is left out of usedValues.
     */
    public boolean isDeleted() {
        return flags.contains("D");
    }

    /**
     * Certificate type "V" is deliberately outside this group, so ITV_YZ returns false here.
     */
    public boolean hasOtherCert() {
        return hasFnsCert() || hasFssCert() || hasFtsCert();
    }

    /**
     * A null argument gives false even for flows that have no fixed system. Otherwise flows with a
     * null systemTu match every system, and ITV_P2 and ITV_TR match only EIS.
     */
    public boolean isItvInSystemTu(SystemTu systemTu) {
        if (systemTu == null) return false;

        return this.systemTu == null || this.systemTu.equals(systemTu);
    }
}
