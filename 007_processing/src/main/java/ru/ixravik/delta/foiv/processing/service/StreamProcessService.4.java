package ru.ixravik.delta.foiv.processing.service;

import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.processing.dto.CheckReq;
import ru.ixravik.delta.foiv.processing.enums.Direction;
import ru.ixravik.delta.foiv.processing.model.DataFileInfo;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;

@Service
public class StreamProcessService {
    private static final Logger log = LoggerFactory.getLogger(StreamProcessService.class);
    /**
     * Defaults to true. False disables the 5/10/101 MiB limits below, but not the TRANSFER limit.
     */
    @Value("${foiv.file.size.control:true}")
    private boolean fileSizeControl;

    /**
     * Проверка имени файла внешней организации
     *
     * @param dataFileInfo Парсинг файла внешней организации
     * @param direction    Направление
     * @param checkReq     Профиль файла внешней организации
     * @return Результат валидации (null - ошибок нет, иначе указывается текст ошибки)
     */
    private String checkFileName(DataFileInfo dataFileInfo, Direction direction, CheckReq checkReq) {
        return checkFileName(dataFileInfo, direction, checkReq, false);
    }

    /**
     * Парсинг имени файла внешней организации
     *
     * @param dataFileInfo Парсинг файла внешней организации
     * @param direction    Направление
     * @return строка REGN,DEPN, либо текст ошибки структуры имени, либо null
     */
    public String parseFileName(DataFileInfo dataFileInfo, Direction direction) {
        // The all-null CheckReq works only because getInfo makes the method return "regn,depn"
        // before any check reads the profile. Types that set neither field yield the text
        // "null,null".
        return checkFileName(dataFileInfo, direction, new CheckReq(null, null, null, null), true);
    }

    /**
     * Проверка имени файла внешней организации/ парсинг имени файла внешней организации
     *
     * @param dataFileInfo Парсинг файла внешней организации
     * @param direction    Направление
     * @param checkReq     Профиль файла внешней организации
     * @param getInfo      Получение регномер-депномер
     * @return Результат валидации (null - ошибок нет, иначе указывается текст ошибки)/ при getInfo вернет строку REGN,DEPN
     */
    private String checkFileName(DataFileInfo dataFileInfo, Direction direction, CheckReq checkReq, boolean getInfo) {
        // Only the text before the first dot is parsed, so "ABC.xml.zip" becomes "ABC".
        String fileName = dataFileInfo.getFileName().split("\\.")[0];
        // ITV_TR names starting with TRANSFER get only the outgoing 50 MiB size check. They skip
        // parsing, the prefix check and fileSizeControl.
        if (dataFileInfo.getItv() == FoivItv.ITV_TR && fileName.toUpperCase().startsWith("TRANSFER")) {
            // 52428800 = 50 * 1024 * 1024.
            if (direction == Direction.OUT && dataFileInfo.getFileLen() > 52428800) {
                return String.format("Размер файла %s превышает %s Мб", dataFileInfo.getFileName(), 50);
            }
        } else {
            //файлы ZAYAVKA не проверяются
            if (fileName.toUpperCase().startsWith("ZAYAVKA")) {
                return null;
            }
            String[] parts = new String[6];
            if (dataFileInfo.getItv() == FoivItv.ITV_2Z || dataFileInfo.getItv() == FoivItv.ITV_P2) {
                // 17 characters split as 2 + 5 + 6 + 4, so "AB12345123456ABCD" gives AB / 12345 /
                // 123456 / ABCD.
                if (fileName.length() == 17) {
                    //имя из 17 символов
                    parts[0] = fileName.substring(0, 2);
                    parts[1] = fileName.substring(2, 7);
                    parts[2] = fileName.substring(7, 13);
                    parts[3] = fileName.substring(13);
                } else if (fileName.length() == 14) {
                    //имя из 14 символов
                    parts[0] = fileName.substring(0, 1);
                    parts[1] = fileName.substring(1, 6);
                    parts[2] = fileName.substring(6, 12);
                    parts[3] = fileName.substring(12);
                } else {
                    // parts is still all null here, so the log shows six nulls.
                    log.trace("checkFileName: Некорректная структура наименования АФ #1 parts '{}'", Arrays.asList(parts));
                    return "Некорректная структура наименования АФ";
                }
            } else {
                // The name is split on "_" and the switch below reads fixed indexes. A name with
                // fewer segments than its type expects throws ArrayIndexOutOfBoundsException
                // instead of returning a message.
                parts = fileName.split("_");
                //если itv ITV_XZ обрезаем последние 6 символов
                if (dataFileInfo.getItv() == FoivItv.ITV_XZ) {
                    // A negative end counts from the end, so "ABCD123456" becomes "ABCD". A
                    // segment of 6 characters or fewer becomes an empty string.
                    parts[0] = StringUtils.substring(parts[0], 0, -6);
                }
            }
            log.trace("checkFileName: parts '{}'", Arrays.asList(parts));
            String prefix = parts[0];
            //для ITV_YZ отбрасываем последние 8 символов первой части
            if (dataFileInfo.getItv() == FoivItv.ITV_YZ && direction == Direction.OUT && !fileName.toUpperCase().startsWith("UKVBK") && !fileName.toUpperCase().startsWith("KR_")) {
                // Outgoing ITV_YZ prefixes carry 8 digits of regn and depn after the identifier.
                // "ABC00120003" gives prefix "ABC", and a shorter segment throws.
                prefix = parts[0].substring(0, parts[0].length() - 8);
            }
            if (dataFileInfo.getItv() == FoivItv.ITV_WZ && direction == Direction.IN) {
                // For incoming ITV_WZ the identifier spans two segments, which is why the date and
                // ordinal sit at parts[2] and parts[3].
                prefix = parts[0] + "_" + parts[1];
            }

            // Outgoing encrypted ARHUKDT files are rejected even though the prefix may be listed.
            if (dataFileInfo.getItv() == FoivItv.ITV_TQ && direction == Direction.OUT && prefix.equalsIgnoreCase("ARHUKDT") && dataFileInfo.getFileType().equalsIgnoreCase("enc")) {
                return "Некорректная структура наименования АФ";
            }

            if (dataFileInfo.getItv() != FoivItv.ITV_CK && !getInfo) {
                // The prefix is upper-cased before lookup, so only upper-case list entries can
                // match.
                List<String> prefixList = new ArrayList<>(direction == Direction.OUT ? Arrays.asList(dataFileInfo.getItv().getPrefix().split(",")) : Arrays.asList(dataFileInfo.getItv().getPrefixIn().split(",")));
                if (!prefixList.contains(prefix.toUpperCase())) {
                    return String.format("Некорректный идентификатор файла %s", prefix);
                } else {
                    // Extra prefix restrictions apply only to the EIS system.
                    if (checkReq.getSYSTU().equals(SystemTu.EIS)) {
                        if (dataFileInfo.getItv() == FoivItv.ITV_YZ && direction == Direction.OUT && !prefix.equalsIgnoreCase("UKVBK")) {
                            return String.format("Некорректный идентификатор файла %s", prefix);
                        }
                        if (dataFileInfo.getItv() == FoivItv.ITV_2Z && prefix.equalsIgnoreCase("Z")) {
                            return String.format("Некорректный идентификатор файла %s", prefix);
                        }
                        if (dataFileInfo.getItv() == FoivItv.ITV_FZ && direction == Direction.OUT && prefix.equalsIgnoreCase("REQFM")) {
                            return String.format("Некорректный идентификатор файла %s", prefix);
                        }
                    }
                }
            }

            //БИК Банка
            String bik = null;
            //рег.номер
            String regn = null;
            //номер филиала
            String depn = null;
            //дата
            String date = null;
            //дата для прочего формата
            String date2 = null;
            //порядковый номер
            String nnn = null;
            String mmm = null;
            String mm = null;
            switch (dataFileInfo.getItv()) {
                case ITV_NS:
                case ITV_MZ:
                    //BIK + Дата + ННН
                    bik = "04" + (direction == Direction.OUT ? parts[1] : parts[2]);
                    date = parts[3];
                    nnn = parts[4];
                    break;
                case ITV_GZ:
                    //BIK + Дата + ННН
                    bik = parts[1];
                    date = parts[2];
                    nnn = parts[3];
                    break;
                case ITV_FZ:
                    //BIK + Дата + ННН
                    bik = parts[1];
                    date = parts[2];
                    nnn = parts[3];
                    if (!prefix.equalsIgnoreCase("REQFM") && direction == Direction.OUT) {
                        mmm = parts[4];
                    }
                    break;
                case ITV_PZ:
                    //РеглНом + Дата + ННН
                    regn = parts[1];
                    date = parts[2];
                    nnn = parts[3];
                    break;
                case ITV_WZ:
                    // The outgoing direction falls through to the ITV_SZ group layout.
                    if (direction == Direction.IN) {
                        //Идентификатор из двух частей + Дата + ННН
                        date = parts[2];
                        nnn = parts[3];
                        break;
                    }
                case ITV_SZ:
                case ITV_TZ:
                case ITV_XZ:
                case ITV_SA:
                    //Идентификатор + РеглНом + НомТБ + Дата + ННН
                    regn = parts[1];
                    depn = parts[2];
                    date = parts[3];
                    nnn = parts[4];
                    break;
                case ITV_YZ:
                    //несколько форматов имени
                    if (Pattern.matches("^[A-Za-z]{3,4}\\d{8}_\\d{8}$", fileName)) {
                        // The prefix is removed from the first segment, then digits 1-4 give regn
                        // and 5-8 give depn. The month is characters 3-4 of the second segment.
                        regn = parts[0].replace(prefix, "").substring(0, 4);
                        depn = parts[0].replace(prefix, "").substring(4, 8);
                        mm = parts[1].replace(prefix, "").substring(2, 4);
                    } else if (Pattern.matches("^[A-Za-z]{2}_\\d{8}_\\d{8}$", fileName)) {
                        regn = parts[1].substring(0, 4);
                        depn = parts[1].substring(4, 8);
                        mm = parts[2].replace(prefix, "").substring(2, 4);
                    } else if (fileName.toUpperCase().startsWith("UKVBK") || fileName.toUpperCase().startsWith("DFMVKUK")) {
                        regn = parts[1];
                        depn = parts[2];
                        // yyMMdd is widened to yyyyMMdd for validation, and date2 keeps the
                        // original text for the error message.
                        date = "20" + parts[3];
                        date2 = parts[3];
                        nnn = parts[4];
                    } else if (fileName.toUpperCase().startsWith("KR_")) {
                        regn = parts[1].substring(0, 4);
                        depn = parts[1].substring(4, 8);
                        date = "20" + parts[2];
                        date2 = parts[2];
                        // For KR_ names the ordinal segment is optional and is checked only when
                        // present.
                        if (parts.length > 3) {
                            nnn = parts[3];
                        }
                    } else {
                        regn = parts[0].replace(prefix, "").substring(0, 4);
                        depn = parts[0].replace(prefix, "").substring(4, 8);
                        date = "20" + parts[1];
                        date2 = parts[1];
                        if (parts.length > 2) {
                            nnn = parts[2];
                        }
                    }
                    break;
                case ITV_TR:
                    //Идентификатор + РеглНом + НомТБ + Дата + ННН
                    regn = parts[1];
                    depn = parts[2];
                    date = "20" + parts[3];
                    date2 = parts[3];
                    nnn = parts[4];
                    break;
                case ITV_TQ:
                    regn = parts[1];
                    depn = parts[2];
                    // ARHUKDT and DFMVKUKDT use a 6-digit date. ARHNALKO and FTSNAL use an 8-digit
                    // date. Any other combination is rejected.
                    if ((parts[3].length() == 6) && (prefix.equalsIgnoreCase("ARHUKDT") || prefix.equalsIgnoreCase("DFMVKUKDT"))) {
                        date = "20" + parts[3];
                        date2 = parts[3];
                    } else if ((parts[3].length() == 8) && (prefix.equalsIgnoreCase("ARHNALKO") || prefix.equalsIgnoreCase("FTSNAL"))) {
                        date = parts[3];
                    } else {
                        log.trace("checkFileName: Некорректная структура наименования АФ #2 parts '{}' prefix '{}'", Arrays.asList(parts), prefix);
                        return "Некорректная структура наименования АФ";
                    }
                    nnn = parts[4];
                    break;
                case ITV_2Z:
                case ITV_P2:
                    bik = parts[1];
                    date = "20" + parts[2];
                    date2 = parts[2];
                    nnn = parts[3];
                    break;
                case ITV_CK:
                    //Идентификатор + РеглНом[$НомТБ]
                    regn = parts[1].split("\\$")[0];
                    if (parts[1].contains("$")) {
                        depn = parts[1].split("\\$")[1];
                    }
                    break;
                default:
                    break;
            }

            //Возвращаем регномер и депномер
            if (getInfo) {
                // ITV_PZ, and ITV_CK without a branch, report branch 0.
                if (dataFileInfo.getItv() == FoivItv.ITV_PZ || (dataFileInfo.getItv() == FoivItv.ITV_CK && depn == null)) {
                    depn = "0";
                }
                return regn + "," + depn;
            }

            //проверка что бик из файла соответствует бику в профиле
            if (bik != null && (dataFileInfo.getItv() == FoivItv.ITV_2Z || dataFileInfo.getItv() == FoivItv.ITV_P2 || !bik.equals(checkReq.getBIK())) && (dataFileInfo.getItv() != FoivItv.ITV_2Z && dataFileInfo.getItv() != FoivItv.ITV_P2 || !bik.equals(checkReq.getBIK().substring(4)))) {
                return String.format("Имя файла не соответствует значению БИК в профиле расширения %s", checkReq.getBIK());
            }

            //ITV_CK РеглНом числовое поле, без лидирующих нулей, unsigned
            if (dataFileInfo.getItv() == FoivItv.ITV_CK) {
                //проверка на лидирующие нули
                if (regn != null && regn.chars().takeWhile(c -> c == '0').count() > 0 && regn.length() > 1) {
                    return String.format("Регистрационный номер %s в имени файла указан с лидирующими нулями", regn);
                }
                // A branch number in the name is not allowed when the profile is a head office
                // (DEPNOM 0).
                if (depn != null && Integer.parseInt(checkReq.getDEPNOM()) == 0) {
                    return "Некорректная структура наименования АФ для головного офиса";
                }
                if (depn != null && depn.chars().takeWhile(c -> c == '0').count() > 0 && depn.length() > 1) {
                    return String.format("Номер филиала %s в имени файла указан с лидирующими нулями", depn);
                }
                // Numbers are compared as integers here, so profile "0012" matches "12". A
                // non-numeric regn throws NumberFormatException.
                if (Integer.parseInt(regn) != Integer.parseInt(checkReq.getREGNOM())) {
                    return String.format("Некорректный регистрационный номер %s в имени файла (в профиле %s)", regn, Integer.parseInt(checkReq.getREGNOM()));
                }
                if (depn != null && Integer.parseInt(depn) != Integer.parseInt(checkReq.getDEPNOM())) {
                    return String.format("Некорректный номер филиала %s в имени файла (в профиле %s)", depn, Integer.parseInt(checkReq.getDEPNOM()));
                }
            } else {
                //проверка что рег.номер из файла соответствует рег.номеру в профиле
                if (regn != null && !regn.equals(checkReq.getREGNOM())) {
                    return String.format("Некорректный регистрационный номер %s в имени файла (в профиле %s)", regn, checkReq.getREGNOM());
                }

                //проверка что номер филиала из файла соответствует номеру филиала в профиле
                if (depn != null && !depn.equals(checkReq.getDEPNOM())) {
                    return String.format("Некорректный номер филиала %s в имени файла (в профиле %s)", depn, checkReq.getDEPNOM());
                }
            }

            //проверка что дата корректна
            if (date != null) {
                try {
                    DateUtil.toDate(date, "yyyyMMdd");
                } catch (DateTimeParseException | NumberFormatException e) {
                    return String.format("Имя файла содержит некорректную дату или дату в некорректном формате %s", date2 != null ? date2 : date);
                }
            }
            //проверка что признак месяца не равен нулю и не превышает 12 месяцев
            if (mm != null && (Integer.parseInt(mm) == 0 || Integer.parseInt(mm) > 12)) {
                return String.format("Некорректный номер месяца в имени файла %s", mm);
            }
            //проверка что порядковый номер не равен 0
            if (nnn != null && Integer.parseInt(nnn) == 0) {
                return String.format("Некорректный порядковый номер в имени файла %s", nnn);
            }

            // mmm is filled only for outgoing ITV_FZ names other than REQFM, the same condition as
            // here. A missing segment gives null, which is rejected.
            if (dataFileInfo.getItv() == FoivItv.ITV_FZ && !prefix.equalsIgnoreCase("REQFM") && direction == Direction.OUT && !Arrays.asList("000", "101", "201").contains(mmm)) {
                return String.format("Некорректный признак архивного файла %s", mmm);
            }
            //по умолчанию допустимый объем файла не более 101 Мб
            if (direction == Direction.OUT && fileSizeControl) {
                // 5242880 = 5 MiB. ITV_TZ is limited only for names starting with DCEI or DCKR.
                if ((dataFileInfo.getItv() == FoivItv.ITV_YZ || dataFileInfo.getItv() == FoivItv.ITV_XZ || dataFileInfo.getItv() == FoivItv.ITV_TQ || dataFileInfo.getItv() == FoivItv.ITV_PZ || dataFileInfo.getItv() == FoivItv.ITV_FZ || (dataFileInfo.getItv() == FoivItv.ITV_TZ && (dataFileInfo.getFileName().toUpperCase().startsWith("DCEI") || dataFileInfo.getFileName().toUpperCase().startsWith("DCKR")))) && dataFileInfo.getFileLen() > 5242880) {
                    return String.format("Превышен предельный размер файла в %s Мб", 5);
                } else if (dataFileInfo.getItv() == FoivItv.ITV_WZ && dataFileInfo.getFileLen() > 10485760) {
                    return String.format("Превышен предельный размер файла в %s Мб", 10);
                } else if (dataFileInfo.getFileLen() > 105906176) {
                    return String.format("Превышен предельный размер файла в %s Мб", 101);
                }
            }
        }
        return null;
    }
}
