/*
 * Static helpers that turn the shell's generic Result into typed values: catalog settings, a list
 * of LK descriptors, key names and a merged address array. The catalog settings have two parsers,
 * an older one using JsonPath and one using Jackson with the ActCat mapping. Each parser first
 * rejects null or empty data and a non-zero result code, then reports problems as an error
 * CatalogData or an empty list instead of throwing. The data may arrive as JSON text or as an
 * already parsed object such as a Map, so both catalog parsers branch on its type.
 */
package ru.ixravik.delta.foiv.shellapi.util;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.foiv.common.dto.CatalogData;
import ru.ixravik.delta.foiv.common.dto.LkDescData;
import ru.ixravik.delta.foiv.common.dto.Result;
import ru.ixravik.delta.foiv.common.dto.SignKeyData;
import ru.ixravik.delta.foiv.common.utility.MapperUtil;

public class ShellUtil {

    private static final Logger log = LoggerFactory.getLogger(ShellUtil.class);

    /**
     * Поля вытаскиваются по логическим путям Json
     * Кривовато - но другого способа не придумал
     * Конвертируем результат в объект каталогов - строки
     * Возможны разные форматы
     * Глубокая проверка на доступность каталогов не делается
     * @param result - объект от тех. ядра
     * @return каталоги в разбивке для системных и пользовательских, вновь задаваемых
     */
    @Deprecated
    public static CatalogData resultToCatalog(Result result) {

        // Из-за того, что невнятный - он может быть типа Map - те от Дельты приходит (хотя объявлен в REST String)
        // Или String
        if(result == null || result.getData() == null || result.getData().toString().isEmpty()) {
            return getErrorCatalogData("<ошибка описания 1>");
        }

        if(result.getResultCode() != 0) {
            log.error("ActiveCatalogs result error, {}/{}", result.getResultCode(), result.getMessage());
            return getErrorCatalogData("<ошибка описания 2>");
        }

        // When system is true the paths come from systemCatalogSettings, otherwise from pathsDto;
        // receipt holds the input directory and sent the output directory.
        String systemPath = "$['system']";
        String systemInPath = "$['systemCatalogSettings']['receipt']";
        String pathsInPath = "$['pathsDto']['receipt']";

        String systemOutPath = "$['systemCatalogSettings']['sent']";
        String pathsOutPath = "$['pathsDto']['sent']";

        try {

            // Дочитываемся до строки и скармливаем JsonPath, что бы понял
            DocumentContext jsonContext =
                    result.getData() instanceof String
                            ? JsonPath.parse((String) result.getData())
                            : JsonPath.parse(result.getData());


            // Системные или пользовательские каталоги активны
            Boolean system = jsonContext.read(systemPath, Boolean.class);
            // A JSON null for system gives error 4 here; a missing system key or a missing path
            // makes JsonPath throw, and the catch below also maps that to error 4.
            if(system == null) {
                return getErrorCatalogData("<ошибка описания 4>");
            }
            // Парсим вх/вых каталог
            String input = jsonContext.read( (system ? systemInPath : pathsInPath) );
            String output = jsonContext.read( (system ? systemOutPath : pathsOutPath) );

            // Null or whitespace-only paths become empty, which leaves isInSet or isOutSet false.
            // Example: with system false and pathsDto {receipt: " /in ", sent: null}, the result
            // has inputDir "/in" set and outputDir "" unset.
            input = input == null ? "" : input.trim();
            output = output == null ? "" : output.trim();

            CatalogData catalog = CatalogData.builder()
                    .isError(false)
                    .inputDir(input)
                    .isInSet(! input.isEmpty())
                    .outputDir(output)
                    .isOutSet(! output.isEmpty())
                    .build();
            return catalog;

        } catch (Exception e) {
            log.error("JsonPath error: ", e);
            return getErrorCatalogData("<ошибка описания 4>");
        }
    }

    /**
     * Jackson mapping of the catalog JSON; the system flag chooses which of the two Dirs blocks
     * getIn and getOut read.
     */
    @Data
    static class ActCat {
        @JsonProperty("system")
        boolean sys;
        @JsonProperty("systemCatalogSettings")
        Dirs sdirs;
        @JsonProperty("pathsDto")
        Dirs pdirs;

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        private static class Dirs {
            @JsonProperty("receipt")
            String in;
            @JsonProperty("sent")
            String out;
        }

        /**
         * Valid only when the block chosen by sys is present; the other block may be absent.
         * Example: system true with only pathsDto sent is invalid and leads to error 3.
         */
        boolean isValid() {
            return (sys && sdirs != null) || (!sys && pdirs != null);
        }

        String getIn() {
            if (!isValid()) {
                return "";
            }
            Dirs dirs = sys ? sdirs : pdirs;
            // Returns the trimmed path of the chosen block, or an empty string when it is null;
            // getOut works the same way for the sent path.
            return nullToEmptyOrTrim(dirs.in);
        }

        String getOut() {
            if (!isValid()) {
                return "";
            }
            Dirs dirs = sys ? sdirs : pdirs;
            return nullToEmptyOrTrim(dirs.out);
        }

        private static String nullToEmptyOrTrim(String s) {
            return s == null ? "" : s.trim();
        }
    }


    /**
     * Новая версья  - конвертация из универсального Result (в нем скрываются типы)
     * Представляем в виде класса
     */
    public static CatalogData resultToCatalogData(Result result) {

        if(result == null || result.getData() == null || result.getData().toString().isEmpty()) {
            return getErrorCatalogData("<ошибка описания 1>");
        }

        if(result.getResultCode() != 0) {
            log.error("ActiveCatalogs result error, {}/{}", result.getResultCode(), result.getMessage());
            return getErrorCatalogData("<ошибка описания 2>");
        }

        ObjectMapper om = MapperUtil.getJsonMapper(MapperUtil.Features.FAIL_ON_UNKNOWN_PROPERTIES_OFF,
                MapperUtil.Features.FAIL_ON_NULL_FOR_PRIMITIVES_ON);
        try {

            // JSON text is parsed, while anything else, such as a Map, is converted field by
            // field; a failure in either path lands in the catch and yields error 4.
            ActCat actCat = result.getData() instanceof String
                    ? om.readValue((String) result.getData(), ActCat.class)
                    : om.convertValue(result.getData(), ActCat.class);

            if(! actCat.isValid()) {
                return getErrorCatalogData("<ошибка описания 3>");
            }

            String input = actCat.getIn();
            String output = actCat.getOut();

            CatalogData catalog = CatalogData.builder()
                    .isError(false)
                    .inputDir(input)
                    .isInSet(! input.isEmpty())
                    .outputDir(output)
                    .isOutSet(! output.isEmpty())
                    .build();
            return catalog;

        } catch (Exception e) {
            log.error("JsonPath error: ", e);
            return getErrorCatalogData("<ошибка описания 4>");
        }
    }

    /**
     * Returns an empty list, never null, on null or empty data, a non-zero code or a conversion
     * error; otherwise each element of the data is converted to an LkDescData.
     */
    public static List<LkDescData> resultToLkDescData(Result result) {
        List<LkDescData> ret = new ArrayList<>();

        if(result == null || result.getData() == null || result.getData().toString().isEmpty()) {
            log.error("resultToLkDescData result null or empty");
            return ret;
        }

        if(result.getResultCode() != 0) {
            log.error("resultToLkDescData result error, {}/{}", result.getResultCode(), result.getMessage());
            return ret;
        }

        try {
            ret = MapperUtil.getJsonMapper(MapperUtil.Features.FAIL_ON_UNKNOWN_PROPERTIES_OFF).convertValue(result.getData(), new TypeReference<List<LkDescData>>() {});
        } catch (IllegalArgumentException e) {
            log.error("resultToLkDescData parse error: {}", e.getMessage(), e);
        }
        return ret;
    }

    private static String nullToEmptyOrTrim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Хотя unchecked, но ошибка возвращаемых данных
     */
    public static CatalogData getErrorCatalogData(String text) {
        // Only isError and errorText are set here; the directory fields are left unset.
        return CatalogData.builder()
                .isError(true)
                .errorText(text)
                .build();
    }

    /**
     * Получение имен ключей (без сертификатов)
     */
    public static Set<String> getKeysFromKeyDesc(List<SignKeyData> signKeyDesc) {
        // A null list throws; the names are collected into a set, so duplicates collapse and their
        // order is not kept.
        return signKeyDesc.stream().map(SignKeyData::getName).collect(Collectors.toSet());
    }

    /**
     * Поклеим массивы - но вернем с Distinct
     * @return при обоих null - вернет null
     */
    public static String[] concatArrayDistinct(String[] arr1, String[] arr2) {
        // A null array and an empty array count the same.
        boolean has1 = (arr1 != null && arr1.length > 0);
        boolean has2 = (arr2 != null && arr2.length > 0);
        if(! (has1 || has2)) {
            // оба пустые
            return null;
        }
        // The result keeps first-appearance order, with arr1 before arr2. Example: {a,b,a} and
        // {b,c} give {a,b,c}, while {} and null give null.
        if(has1 && has2) {
            return Stream.concat(Arrays.stream(arr1), Arrays.stream(arr2)).distinct().toArray(String[]::new);
        } else if (has1) {
            // Even when only one side is present, a new array is returned with its duplicates
            // removed.
            return Arrays.stream(arr1).distinct().toArray(String[]::new);
        } else {
            return Arrays.stream(arr2).distinct().toArray(String[]::new);
        }
    }

}
