/*
 * Holds fixed reference data for fifteen message streams, each known by a short suffix such as 2z,
 * Mz or Ck: a display title, a text naming its regulatory basis, and five SignKeyTypes settings
 * grouped as in, out, kvit, inCont and cont. Nothing here is computed; every value is a static
 * final constant set once when the class loads. Callers pick a setting by choosing the field whose
 * suffix names the stream, so adding a stream means adding one title, one basis and one entry in
 * each of the five key groups, all with the same suffix.
 */
package ru.ixravik.delta.foiv.profile.dto;

import ru.ixravik.delta.foiv.profile.enums.KeyType;

public class FoivCnst {
    /**
     * Each title ends with the stream's suffix in parentheses, matching the suffix in the field
     * name; keep the two in step when adding or renaming a stream.
     */
    public static final String title2z = "ФНС и СФР. Информация 311-П и 562-П (2z)";
    public static final String titleP2 = "ФНС. Уведомления 211-П (p2)";
    public static final String titleMz = "ФНС. Документы 440-П (mz)";
    public static final String titleTz = "ФНС и ФТС. Информирование 4512-У (tz)";
    public static final String titleSz = "ФТС. Декларации 1459-П (sz)";
    public static final String titleNs = "ФТС. Документы 741-П (ns)";
    public static final String titleGz = "РФМ. Информация 655-П (gz)";
    public static final String titlePz = "ФТС Документы 690-П (pz)";
    public static final String titleWz = "РФМ. Информация 764-П (wz)";
    public static final String titleFz = "РФМ. Вклады 600-П (fz)";
    public static final String titleXz = "Банк России. Валютный контроль 4498-У (xz)";
    public static final String titleTq = "ФТС. Информирование 788-П (tq)";
    public static final String titleYz = "Банк России. Валютное информирование 181-И (yz)";
    public static final String titleTr = "Банк России. Дополнительное валютное информирование для ЕИС ГУ по ЦФО 181-И (tr)";
    public static final String titleCk = "Банк России. Обмен с ЦККИ 3893-У (ck)";

    /**
     * Basis strings are free text kept beside the title. Yz and Tr cite the same acts after the
     * dash and differ only in the leading description of what is sent.
     */
    public static final String basis2z = "Положения Банка России №311-П от 07.09.2007, №562 от 05.12.2016, Указание Банка России №5607-У от 30.10.2020, Приказ ФНС России №ЕД-7-14/592@ от 20.08.2020";
    public static final String basisP2 = "Поток для ЕИС - Приказ ФНС России №ММВ-7-6/211@ от 21.06.2013";
    public static final String basisMz = "Положение Банка России №440-П от 06.11.2014 (Приказы ФНС №ММВ-7-8/144@ от 19.03.2019, №ММВ-7-2/460@ от 19.07.2018, №ММВ-7-2/520@ от 25.07.2012, №ЕД-7-2/816@ от 17.09.2021, №ЕД-7-2/817@ от 17.09.2021)";
    public static final String basisTz = "Указание Банка России №4512-У от 30.08.2017";
    public static final String basisSz = "Постановление Правительства РФ №1459 от 28.12.2012";
    public static final String basisNs = "Положение Банка России №741-П от 30.11.2020";
    public static final String basisGz = "Положение Банка России №655-П от 17.10.2018";
    public static final String basisPz = "Положение Банка России №690-П от 18.08.2019";
    public static final String basisWz = "Положение Банка России №764-П от 15.07.2021";
    public static final String basisFz = "Положение Банка России №600-П от 20.09.2017";
    public static final String basisXz = "Указание Банка России №4498-У от 16.08.2016";
    public static final String basisTq = "Положение Банка России №788-П от 20.01.2022";
    public static final String basisYz = "Отправка запросов уполномоченного банка в ЕИС ГУ по ЦФО и АС ПСД, отправка ВБК и закрытых ВБК в АС ПСД - Инструкция Банка России №181-И от 16.08.2017 (пункты 13 и 141 Приложения 2 к Указанию Банка России №6406-У от 10.04.2023)";
    public static final String basisTr = "Отправка ВБК на 1, 8, 15, 22 число месяца и закрытых ВБК в ЕИС ГУ по ЦФО - Инструкция Банка России №181-И от 16.08.2017 (пункты 13 и 141 Приложения 2 к Указанию Банка России №6406-У от 10.04.2023)";
    public static final String basisCk = "Указание Банка России №3893-У от 11.12.2015";


    /**
     * The in group uses the four-argument SignKeyTypes constructor, and each slot holds KEYFOIV,
     * KEYTU or null. Three streams, 2z, P2 and Tr, leave all four slots null, and most of the
     * others fill only the last two.
     */
    public static final SignKeyTypes inKey2z = new SignKeyTypes(null, null, null, null);
    public static final SignKeyTypes inKeyP2 = new SignKeyTypes(null, null, null, null);
    public static final SignKeyTypes inKeyMz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inKeyTz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inKeySz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inKeyNs = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inKeyGz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    /**
     * Pz is one of two in entries with all four slots set; the other is Ck, which uses KEYTU
     * throughout.
     */
    public static final SignKeyTypes inKeyPz = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inKeyWz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inKeyFz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    /**
     * Xz is the only in entry that mixes nulls with KEYTU: its first two slots are null and its
     * last two are KEYTU.
     */
    public static final SignKeyTypes inKeyXz = new SignKeyTypes(null, null, KeyType.KEYTU, KeyType.KEYTU);
    public static final SignKeyTypes inKeyTq = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inKeyYz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inKeyTr = new SignKeyTypes(null, null, null, null);
    public static final SignKeyTypes inKeyCk = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYTU, KeyType.KEYTU, KeyType.KEYTU);

    /**
     * In the out group every entry sets the fourth slot, while the first three vary. For example,
     * 2z and Sz both put KEYTU in the third slot and KEYFOIV in the fourth.
     */
    public static final SignKeyTypes outKey2z = new SignKeyTypes(null, null, KeyType.KEYTU, KeyType.KEYFOIV);
    public static final SignKeyTypes outKeyP2 = new SignKeyTypes(null, null, null, KeyType.KEYFOIV);
    public static final SignKeyTypes outKeyMz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes outKeyTz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes outKeySz = new SignKeyTypes(null, null, KeyType.KEYTU, KeyType.KEYFOIV);
    public static final SignKeyTypes outKeyNs = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes outKeyGz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes outKeyPz = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes outKeyWz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes outKeyFz = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes outKeyXz = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYTU, KeyType.KEYTU, KeyType.KEYTU);
    public static final SignKeyTypes outKeyTq = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV);
    /**
     * Yz is the only out entry with a null inside the tuple: slot one is KEYFOIV, slot two is
     * null, and slots three and four are KEYFOIV.
     */
    public static final SignKeyTypes outKeyYz = new SignKeyTypes(KeyType.KEYFOIV, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    /**
     * Tr sets only the fourth slot, to KEYTU, while P2 sets only the fourth slot to KEYFOIV.
     */
    public static final SignKeyTypes outKeyTr = new SignKeyTypes(null, null, null, KeyType.KEYTU);
    public static final SignKeyTypes outKeyCk = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYTU, KeyType.KEYTU, KeyType.KEYTU);

    /**
     * The kvit group uses the two-argument SignKeyTypes constructor. The first argument is KEYTU
     * except for P2 and Tr, where it is null. The second is KEYFOIV except for Xz, Tr and Ck,
     * where it is KEYTU.
     */
    public static final SignKeyTypes kvitKey2z = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYFOIV);
    public static final SignKeyTypes kvitKeyP2 = new SignKeyTypes(null, KeyType.KEYFOIV);
    public static final SignKeyTypes kvitKeyMz = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYFOIV);
    public static final SignKeyTypes kvitKeyTz = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYFOIV);
    public static final SignKeyTypes kvitKeySz = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYFOIV);
    public static final SignKeyTypes kvitKeyNs = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYFOIV);
    public static final SignKeyTypes kvitKeyGz = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYFOIV);
    public static final SignKeyTypes kvitKeyPz = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYFOIV);
    public static final SignKeyTypes kvitKeyWz = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYFOIV);
    public static final SignKeyTypes kvitKeyFz = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYFOIV);
    public static final SignKeyTypes kvitKeyXz = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYTU);
    public static final SignKeyTypes kvitKeyTq = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYFOIV);
    public static final SignKeyTypes kvitKeyYz = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYFOIV);
    /**
     * Tr is the only kvit entry that pairs a null first argument with KEYTU as the second.
     */
    public static final SignKeyTypes kvitKeyTr = new SignKeyTypes(null, KeyType.KEYTU);
    public static final SignKeyTypes kvitKeyCk = new SignKeyTypes(KeyType.KEYTU, KeyType.KEYTU);

    /**
     * No inCont entry uses KEYTU. Gz, Pz, Xz, Tr and Ck are all null, and Mz, Sz, Ns, Wz and Yz
     * set all four slots to KEYFOIV. The rest set either the last slot or the last two.
     */
    public static final SignKeyTypes inContKey2z = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inContKeyP2 = new SignKeyTypes(null, null, null, KeyType.KEYFOIV);
    public static final SignKeyTypes inContKeyMz = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inContKeyTz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inContKeySz = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inContKeyNs = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inContKeyGz = new SignKeyTypes(null, null, null, null);
    public static final SignKeyTypes inContKeyPz = new SignKeyTypes(null, null, null, null);
    public static final SignKeyTypes inContKeyWz = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inContKeyFz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inContKeyXz = new SignKeyTypes(null, null, null, null);
    public static final SignKeyTypes inContKeyTq = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inContKeyYz = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes inContKeyTr = new SignKeyTypes(null, null, null, null);
    public static final SignKeyTypes inContKeyCk = new SignKeyTypes(null, null, null, null);

    /**
     * The cont group has the most varied shapes: Wz, Xz, Tq and Ck are all null, Tz fills only the
     * first two slots, and P2 and Tr fill the second and fourth.
     */
    public static final SignKeyTypes contKey2z = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes contKeyP2 = new SignKeyTypes(null, KeyType.KEYFOIV, null, KeyType.KEYFOIV);
    public static final SignKeyTypes contKeyMz = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes contKeyTz = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, null, null);
    public static final SignKeyTypes contKeySz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes contKeyNs = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV);
    /**
     * Gz is the only cont entry that mixes both key types: KEYTU sits in slot three, with KEYFOIV
     * in the other three.
     */
    public static final SignKeyTypes contKeyGz = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYTU, KeyType.KEYFOIV);
    public static final SignKeyTypes contKeyPz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes contKeyWz = new SignKeyTypes(null, null, null, null);
    public static final SignKeyTypes contKeyFz = new SignKeyTypes(null, null, KeyType.KEYFOIV, KeyType.KEYFOIV);
    public static final SignKeyTypes contKeyXz = new SignKeyTypes(null, null, null, null);
    public static final SignKeyTypes contKeyTq = new SignKeyTypes(null, null, null, null);
    public static final SignKeyTypes contKeyYz = new SignKeyTypes(KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV, KeyType.KEYFOIV);
    /**
     * Every slot Tr sets in cont holds KEYTU, as do the set slots of its out and kvit entries.
     */
    public static final SignKeyTypes contKeyTr = new SignKeyTypes(null, KeyType.KEYTU, null, KeyType.KEYTU);
    public static final SignKeyTypes contKeyCk = new SignKeyTypes(null, null, null, null);
}
