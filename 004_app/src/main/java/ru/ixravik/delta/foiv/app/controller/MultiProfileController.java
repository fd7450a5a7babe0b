/*
 * Serves the REST API under /foiv/profile/v2 for branch profiles. It lists branch ids and ITV
 * descriptions, converts a single branch profile between its JSON Profile form and XML, and reads,
 * updates or deletes a branch profile in the current or reserve multi-profile. It also exports and
 * imports the whole multi-profile XML file and manages per-branch sets of enabled ITV ids through
 * endpoints hidden from the API docs. Each handler hands the work to an injected service and maps
 * the result onto HTTP: 200 with the value, 204 when a profile is absent, 400 for bad input or
 * conversion errors, 409 with JSON warnings, or 500 with plain-text error messages. The controller
 * keeps no request state of its own, so its handlers need no particular calling order.
 */
package ru.ixravik.delta.foiv.app.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.foiv.app.service.ProcessControlService;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.ProcessConfigService;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.common.utility.HttpUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.process.base.exception.ProcessManagerException;
import ru.ixravik.delta.foiv.profile.dto.BankActiveItvDto;
import ru.ixravik.delta.foiv.profile.dto.BankIds;
import ru.ixravik.delta.foiv.profile.dto.BanksItvDto;
import ru.ixravik.delta.foiv.profile.dto.ItvInfo;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileWarnException;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.service.MultiProfileService;
import ru.ixravik.delta.foiv.profile.service.ProfileService;
import ru.ixravik.delta.foiv.profile.utility.ProfileUtil;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

/**
 * Every mapping below is relative to /foiv/profile/v2, and the Tag groups these operations under
 * one heading in the generated OpenAPI UI.
 */
@RestController
@RequestMapping("/foiv/profile/v2")
@Tag(name = "Профиль", description = "Методы для получения, обновления и других операций с описанием многофилиального профиля")
public class MultiProfileController {

    private static final Logger log = LoggerFactory.getLogger(MultiProfileController.class);

    /**
     * Spring fills these package-private fields by field injection. They are not final, so they
     * are null if the class is built by hand outside the Spring context, for example in a plain
     * unit test.
     */
    @Autowired
    ProfileService profileService;

    @Autowired
    MultiProfileService multiProfileService;

    @Autowired
    ProcessConfigService processConfigService;

    @Autowired
    ConfigService configService;

    @Autowired
    ProcessControlService processControlService;

    @Autowired
    ProcessManageController processManageController;

    @Autowired
    ShellService shellService;

    /**
     * Метод получения списка идентификаторов филиалов.
     *
     * @param reserve признак резервного профиля
     * @return JSON со списком идентификаторов филиалов
     */
    @GetMapping("/bankids")
    @Operation(summary = "Получение списка идентификаторов филиалов",
            description = "Возврат списка идентификаторов филиалов текущего или резервного профиля, пустой список если описаний филиалов нет")
    @ApiResponses({
            // The ApiResponse annotations only document the statuses for OpenAPI and do not
            // enforce them. The status actually returned is decided by the ResponseEntity built in
            // each method body.
            @ApiResponse(responseCode = "200", description = "Список идентификаторов филиалов",
                    content = @Content(mediaType = "application/json",
                            array = @ArraySchema(schema = @Schema(description = "идентификатор филиала",
                                    implementation = BankIds.class)))),
    })
    public ResponseEntity<?> getBankIds(@Parameter(description = "признак запрета обработки филиала")
                                        @RequestParam(value = "reserve", required = false, defaultValue = "false") boolean reserve) {
        // The ternary adds " reserve" to the log line only when the reserve flag is true, so
        // current and reserve requests can be told apart in the log.
        log.debug("Request bank ids get{}", (reserve) ? " reserve" : "");
        // The reserve flag is passed to the service unchanged; false, which is the default when
        // the parameter is omitted, selects the current profile.
        List<BankIds> ids = multiProfileService.getBankIds(reserve);
        log.trace("Request bank ids return: {}", ids);
        // The status is 200 in every case, including an empty list. No exception is caught here,
        // so a service failure falls through to Spring's default error handling rather than a text
        // body.
        return new ResponseEntity<>(ids, HttpStatus.OK);
    }

    /**
     * Метод получения списка описаний филиалов с ИТВ.
     *
     * @param reserve признак резервного профиля
     * @return JSON со списком описаний филиалов с ИТВ
     */
    @GetMapping("/bankfoivs")
    @Operation(summary = "Получение списка описаний филиала с ИТВ",
            description = "Возврат списка описаний филиала с ИТВ текущего или резервного профиля, пустой список если описаний филиалов нет")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Список описаний филиала с ИТВ",
                    content = @Content(mediaType = "application/json",
                            array = @ArraySchema(schema = @Schema(description = "описание филиала с ИТВ",
                                    implementation = BanksItvDto.class)))),
    })
    public ResponseEntity<?> getBanksItvDtos(@Parameter(description = "ризнак резервного профиля")
                                             @RequestParam(value = "reserve", required = false, defaultValue = "false") boolean reserve) {
        log.debug("Request bank foiv get{}", (reserve) ? " reserve" : "");
        // The flow matches getBankIds, but each element is a BanksItvDto with the ITV descriptions
        // of a branch rather than just its ids.
        List<BanksItvDto> ids = multiProfileService.getBanksItvDto(reserve);
        log.trace("Request bank foiv return: {}", ids);
        return new ResponseEntity<>(ids, HttpStatus.OK);
    }

    /**
     * Метод получения описаний ИТВ филиалов с состоянием запуска.
     *
     * @return JSON со списком описаний ИТВ филиалов с состоянием запуска
     */
    @GetMapping("/banks/activefoivs")
    @Operation(summary = "Получение списка описаний ИТВ филиалов с состоянием запуска",
            description = "Возврат списка описаний ИТВ филиалов текущего профиля с состоянием запуска, пустой список если описаний филиалов нет")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Список описаний ИТВ филиала с состоянием запуска",
                    content = @Content(mediaType = "application/json",
                            array = @ArraySchema(schema = @Schema(description = "описание ИТВ филиала с состоянием запуска",
                                    implementation = BankActiveItvDto.class)))),
    })
    public ResponseEntity<?> getBanksActiveItvDtos() {
        log.debug("Request bank active foiv get");
        // Unlike the two listings above, the data comes from processControlService and takes no
        // reserve flag, so only the current profile with its launch state is reported.
        List<BankActiveItvDto> ids = processControlService.getBanksActiveItvDtos();
        log.trace("Request bank active foiv return: {}", ids);
        return new ResponseEntity<>(ids, HttpStatus.OK);
    }

    /**
     * Метод получения файла профиля филиала в формате XML.
     *
     * @param profile профиль филиала
     * @return текст профиля в формате XML в виде вложения
     */
    @PutMapping("/bank/export")
    @Operation(summary = "Экспорт параметров профиля",
            description = "Возврат файла профиля в формате XML из описания профиля " +
                    "в виде JSON в структуре Profile")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Файл профиля в формате XML в виде вложения",
                    content = @Content(mediaType = MediaType.TEXT_XML_VALUE)),
            @ApiResponse(responseCode = "400", description = "Сообщения об ошибках, " +
                    "если не передано описание профиля или ошибках при преобразовании в XML",
                    content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE)),
    })
    public ResponseEntity<?> exportProfile(@Parameter(description = "описание профиля для ПИ")
                                           @RequestBody Profile profile) {
        log.info("Request exportProfile");
        // A null body is answered with 400 and a plain message before any template is opened or
        // any conversion is attempted.
        if (profile == null) {
            log.error("exportProfile no profile");
            return ResponseEntity.badRequest().body("Профиль не передан");
        }

        // The file name stamps the current local time with the pattern yyyy-MM-dd_HH-mm-ss, giving
        // names of the form delta-foiv_YYYY-MM-DD_hh-mm-ss.xml. Two exports within the same second
        // therefore get the same name.
        String filename = "delta-foiv_" + DateUtil.fromDate(new Date(System.currentTimeMillis()),
                "yyyy-MM-dd_HH-mm-ss") + ".xml";

        String xml = null;
        // The template stream from profileService feeds ProfileUtil.profileToXml together with the
        // given profile. Try-with-resources closes the stream after conversion, whether it
        // succeeds or fails.
        try (InputStream is = profileService.getProfileTemplate()) {
            xml = ProfileUtil.profileToXml(profile, is);

        } catch (Exception e) {
            log.error("exportProfile convert to xml fail: {}", e.getMessage());
            return ResponseEntity.badRequest().body(e.getMessage());
        }

        // The XML headers come from HttpUtil. Spring's setContentDispositionFormData then adds a
        // Content-Disposition of form-data with name "attachment" and the generated filename, so
        // clients receive the XML as a named file.
        HttpHeaders headers = HttpUtil.getXmlHeaders();
        headers.setContentDispositionFormData("attachment", filename);

        log.trace("Request exportProfile return:\n{}", xml);
        return new ResponseEntity<>(xml, headers, HttpStatus.OK);
    }

    /**
     * Метод получения профиля филиала из файла профиля в формате XML.
     *
     * @param file файл профиля в XML формате
     * @return описание профиля в виде JSON в структуре Profile
     */
    @PostMapping("/bank/import")
    @Operation(summary = "Импорт профиля филиала",
            description = "Возврат описания профиля филиала в виде JSON в структуре Profile из файла профиля филиала в формате XML")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Описание профиля филиала в виде JSON в структуре Profile",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                            schema = @Schema(implementation = Profile.class))),
            @ApiResponse(responseCode = "400", description = "Сообщения об ошибках, " +
                    "если файл не передан или пустой и при ошибках загрузки описаний профиля филиала из XML-файла",
                    content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE)),
    })
    public ResponseEntity<?> importProfile(@Parameter(description = "файл профиля филиала в XML-формате")
                                           @RequestBody MultipartFile file) {
        log.info("Request importProfile");

        // A missing part and an empty part are checked separately so that each case returns its
        // own 400 message.
        if (file == null) {
            log.error("importProfile no file");
            return ResponseEntity.badRequest().body("Файл не передан");
        }
        if (file.isEmpty()) {
            log.error("importProfile file is empty");
            return ResponseEntity.badRequest().body("Передан пустой файл");
        }

        Profile profile;
        // The upload is parsed straight from the multipart stream, which try-with-resources closes
        // even when parsing or setup throws.
        try (InputStream is = file.getInputStream()) {
            profile = ProfileUtil.xmlToProfile(is, true);
            // After parsing, the profile is completed with data from shellService: its sign keys,
            // its active catalogs and the getLkDesc result. The returned JSON therefore depends on
            // the shell state at request time as well as on the file.
            ProfileUtil.setupProfile(profile,
                    shellService.getSignKeys(),
                    shellService.getActiveCatalogs(),
                    shellService.getLkDesc());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(e.getMessage());
        }

        log.trace("Request importProfile return: {}", profile.toString());
        return ResponseEntity.ok().body(profile);
    }

    /**
     * Метод получения шаблона пустого профиля филиала.
     *
     * @param strId строковый идентификатор филиала, может быть пустым
     * @return описание профиля в виде JSON в структуре Profile
     */
    @GetMapping("/profile/empty")
    @Operation(summary = "Получение шаблона (пустого) профиля филиала",
            description = "Возврат шаблона профиля филиала")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Шаблон профиля филиала",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                            schema = @Schema(implementation = Profile.class))),
            @ApiResponse(responseCode = "500", description = "Ошибка при получении шаблона профиля",
                    content = @Content),
    })
    public ResponseEntity<?> getProfileEmpty(@Parameter(description = "строковый идентификатор филиала")
                                             @RequestParam(value = "strid", required = false, defaultValue = "") String strId) {
        // A blank strid is logged as "-" so the log line never ends with an empty id.
        log.info("Request profile empty for '{}", strId.isBlank() ? "-" : strId);

        try {
            // The default empty string, or any whitespace-only strid such as "  ", is turned into
            // null before it reaches the service. Only a real id is ever passed as a string.
            Profile profile = multiProfileService.getEmptyProfile(strId.isBlank() ? null : strId);

            return new ResponseEntity<>(profile, HttpStatus.OK);
        } catch (Exception e) {
            log.trace("Request profile empty fail: {}", e.getMessage());

            return new ResponseEntity<>(e.getMessage(),
                    HttpUtil.getTextHeaders(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Метод получения описаний ИТВ профиля филиала.
     *
     * @return JSON со списком описаний ИТВ
     */
    @GetMapping("/profile/itv")
    @Operation(summary = "Получение описаний ИТВ профиля филиала",
            description = "Возврат списка описаний ИТВ профиля филиала")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Список описаний ИТВ профиля филиала",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                            array = @ArraySchema(schema = @Schema(description = "Описание ИТВ профиля филиала",
                                    implementation = ItvInfo.class)))),
    })
    public ResponseEntity<List<ItvInfo>> getProfileItv() {
        log.info("Request profile itv");

        // The ITV descriptions come from a static ProfileUtil call with no input. The result does
        // not depend on the current or reserve profile, and no failure is mapped to a status.
        List<ItvInfo> itvInfo = ProfileUtil.getItvInfo();

        return new ResponseEntity<>(itvInfo, HttpStatus.OK);
    }

    /**
     * Метод получения профиля филиала.
     * Метод предназначен для получения профиля филиала по строковому идентификатору
     *
     * @param strId   строковый идентификатор филиала
     * @param reserve признак резервного профиля
     * @return JSON профиль филиала
     */
    @GetMapping("/profile")
    @Operation(summary = "Получение профиля филиала",
            description = "Возврат профиля филиала по строковому идентификатору из текущего или резервного профиля")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Профиль филиала",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                            schema = @Schema(implementation = Profile.class))),
            @ApiResponse(responseCode = "204", description = "Профиль филиала с заданным идентификатором не найден",
                    content = @Content),
            @ApiResponse(responseCode = "500", description = "Ошибка при получении профиля филиала",
                    content = @Content),
    })
    public ResponseEntity<?> getProfileByStrId(@Parameter(description = "строковый идентификатор филиала")
                                               @RequestParam("strid") String strId,
                                               @Parameter(description = "признак запрета обработки филиала")
                                               @RequestParam(value = "reserve", required = false, defaultValue = "false") boolean reserve) {
        // strid is a required parameter here, so a request without it is rejected by Spring with
        // 400 before the method runs.
        log.info("Request profile{} by: {}", reserve ? " reserve" : "", strId);
        // Existence is checked in a separate call before the fetch, so an unknown id returns 204
        // with no body instead of reaching the fetch and its 500 path.
        if (!multiProfileService.isProfileWithStrId(strId, reserve)) {
            return ResponseEntity.noContent().build();
        }

        // Only MultiProfileException is caught and mapped to 500 with a text body. Any other
        // exception from the fetch propagates to Spring.
        try {
            Profile profile = multiProfileService.getProfileByStrId(strId, reserve);

            log.trace("Request profile return");
            return new ResponseEntity<>(profile, HttpStatus.OK);

        } catch (MultiProfileException e) {
            log.trace("Request profile fail: {}", e.getMessage());

            return new ResponseEntity<>(e.getMessage(),
                    HttpUtil.getTextHeaders(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Метод обновления профиля филиала, добавления профиля если прежний идентификатор не задан.
     *
     * @param profile профиль филиала
     * @param strId   прежний строковый идентификатор филиала
     * @param blocked признак запрета обработки филиала
     * @param reserve признак резервного профиля
     * @return BankIds идентификатор филиала профиля, предупреждения или сообщение об ошибке
     */
    @PutMapping("/profile")
    @Operation(summary = "Обновление (добавление) профиля филиала",
            description = "Обновление профиля филиала по описанию профиля в виде JSON в структуре Profile, " +
                    "добавление профиля если не задан прежний строковый идентификатор")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Идентификатор обновленного (добавленного) филиала",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                            schema = @Schema(implementation = BankIds.class))),
            @ApiResponse(responseCode = "409", description = "Предупреждения при обновлении (добавлении) профиля филиала",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                            schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "500", description = "Ошибка при обновлении (добавлении) профиля филиала",
                    content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE,
                            schema = @Schema(implementation = String.class))),
    })
    public ResponseEntity<?> updateProfile(@Parameter(description = "описание профиля для ПИ")
                                           @RequestBody Profile profile,
                                           @Parameter(description = "прежний строковый идентификатор филиала")
                                           @RequestParam(value = "strid", required = false, defaultValue = "") String strId,
                                           @Parameter(description = "признак запрета обработки филиала")
                                           @RequestParam(value = "blocked", required = false, defaultValue = "false") boolean blocked,
                                           @Parameter(description = "признак резервного профиля")
                                           @RequestParam(value = "reserve", required = false, defaultValue = "false") boolean reserve) {
        // The old id is logged as "x" when blank and is followed by the blocked flag; adding a new
        // blocked profile logs "old id: x-true".
        log.info("Request update profile{} old id: {}-{}", reserve ? " reserve" : "", (strId.isBlank() ? "x" : strId), blocked);

        // A blank strid becomes null. The method's documentation says a null old id means the
        // profile is added instead of updating an existing one, and the service decides which of
        // the two happens.
        String oldStrId = (strId == null || strId.isBlank()) ? null : strId;
        try {
            // Saving and applying are done by one service call, which receives the old id, the
            // blocked flag and the reserve flag. On success the new BankIds is returned with 200.
            BankIds ids = processControlService.saveAndApplyProfile(profile, oldStrId, blocked, reserve);

            log.trace("Request update profile return: {}", ids.getStrId());
            return new ResponseEntity<>(ids, HttpStatus.OK);

        } catch (MultiProfileWarnException e) {
            log.trace("Request update profile warn: {}", e.getMessage());
            log.trace("Request update profile warn JSON: {}", e.getJsonMessage());

            return new ResponseEntity<>(e.getJsonMessage(),
                    HttpUtil.getJsonHeaders(),
                    HttpStatus.CONFLICT);

        } catch (MultiProfileException | BankIdCheckException | ProcessManagerException e) {
            log.trace("Request update profile fail: {}", e.getMessage());

            return new ResponseEntity<>(e.getMessage(),
                    HttpUtil.getTextHeaders(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Метод удаления профиля филиала по строковому идентификатору (ключу)
     *
     * @param strId   строковый идентификатор филиала
     * @param reserve признак резервного профиля
     * @return BankIds идентификатор удаленного филиала, предупреждения или сообщение об ошибке
     */
    @DeleteMapping("/profile")
    @Operation(summary = "Удаление профиля филиала",
            description = "Удаление профиля филиала по строковому идентификатору филиала")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Идентификатор удаленного филиала",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                            schema = @Schema(implementation = BankIds.class))),
            @ApiResponse(responseCode = "409", description = "Предупреждения при удалении профиля филиала",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                            schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "500", description = "Ошибка при удалении профиля филиала",
                    content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE,
                            schema = @Schema(implementation = String.class))),
    })
    public ResponseEntity<?> deleteProfile(@Parameter(description = "строковый идентификатор филиала")
                                           @RequestParam("strid") String strId,
                                           @Parameter(description = "признак резервного профиля")
                                           @RequestParam(value = "reserve", required = false, defaultValue = "false") boolean reserve) {
        log.info("Request delete profile{} id: {}", reserve ? " reserve" : "", strId);

        try {
            // strid is required, and the stop and the delete are both done by this one service
            // call. On success the BankIds of the removed branch is returned.
            BankIds ids = processControlService.stopAndDeleteProfile(strId, reserve);

            log.trace("Request delete profile return: {}", ids.getStrId());
            return new ResponseEntity<>(ids, HttpStatus.OK);

        } catch (MultiProfileWarnException e) {
            log.trace("Request update profile warn: {}", e.getMessage());

            return new ResponseEntity<>(e.getJsonMessage(),
                    HttpUtil.getJsonHeaders(),
                    HttpStatus.CONFLICT);

        } catch (MultiProfileException | BankIdCheckException | ProcessManagerException e) {
            log.trace("Request delete profile fail: {}", e.getMessage());

            return new ResponseEntity<>(e.getMessage(),
                    HttpUtil.getTextHeaders(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Метод получения файла МФ-профиля.
     *
     * @param reserve признак резервного профиля
     * @return текст МФ-профиля в формате XML в виде вложения
     */
    @GetMapping("/export")
    @Operation(summary = "Экспорт параметров профиля",
            description = "Возврат файла профиля в формате XML из описания профиля " +
                    "в виде JSON в структуре Profile")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Файл МФ-профиля в формате XML в виде вложения",
                    content = @Content(mediaType = MediaType.TEXT_XML_VALUE)),
            @ApiResponse(responseCode = "400", description = "Сообщение об ошибке при преобразовании в XML",
                    content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE)),
    })
    public ResponseEntity<?> exportMProfile(@Parameter(description = "признак резервного профиля")
                                            @RequestParam(value = "reserve", required = false, defaultValue = "false") boolean reserve) {
        log.info("Request exportMProfile{}", (reserve) ? " reserve" : "");

        // The mp_ suffix on the prefix keeps whole multi-profile exports apart from single-branch
        // exports, and it uses the same timestamp pattern.
        String filename = "delta-foiv-mp_" + DateUtil.fromDate(new Date(System.currentTimeMillis()),
                "yyyy-MM-dd_HH-mm-ss") + ".xml";

        String xml = null;
        try {
            // The service builds the whole XML itself from the current or reserve profile, so no
            // template stream is opened here, unlike the single-branch export.
            xml = multiProfileService.getMultiProfileXml(reserve);

        } catch (MultiProfileException e) {
            log.error("Request exportMProfile convert to xml fail: {}", e.getMessage());
            return ResponseEntity.badRequest().body(e.getMessage());
        }

        HttpHeaders headers = HttpUtil.getXmlHeaders();
        headers.setContentDispositionFormData("attachment", filename);

        log.trace("Request exportMProfile return:\n{}", xml);
        return new ResponseEntity<>(xml, headers, HttpStatus.OK);
    }

    /**
     * Метод замены файла текущего или резервного МФ-профиля на переданный.
     *
     * @param reserve признак резервного профиля
     * @param file    файл профиля в XML формате
     * @return "ok" в случае успеха и сообщение об ошибке при ошибках
     */
    @PostMapping("/import")
    @Operation(summary = "Импорт профиля",
            description = "Замена файла текущего или резервного профиля на переданный в формате XML")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Ok",
                    content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE,
                            schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "400", description = "Сообщения об ошибках, " +
                    "если файл не передан или пустой и " +
                    "при ошибках загрузки или сохранения в файл",
                    content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE)),
    })
    public ResponseEntity<?> importMProfile(@Parameter(description = "признак резервного профиля")
                                            @RequestParam(value = "reserve", required = false, defaultValue = "false") boolean reserve,
                                            @Parameter(description = "файл МФ-профиля в XML-формате")
                                            @RequestBody MultipartFile file) {
        log.info("Request importMProfile");

        // A null part and an empty part share one check and one message here, unlike
        // importProfile.
        if (file == null || file.isEmpty()) {
            log.error("importMProfile no file or file is empty");
            return ResponseEntity.badRequest().body("Файл не передан или передан пустой файл");
        }

        try (InputStream is = file.getInputStream()) {
            // The client's original file name, the upload stream and the reserve flag go to the
            // service, which according to the API description replaces the current or reserve
            // profile file with the upload.
            multiProfileService.importProfile(file.getOriginalFilename(), is, reserve);

        } catch (MultiProfileException | IOException e) {
            return ResponseEntity.badRequest().body(e.getMessage());
        }

        // The literal "ok" is returned as a 200 body only after the service call finishes without
        // throwing.
        return ResponseEntity.ok().body("ok");
    }

    /*
     * Дополнительные методы получения идентификатора филиала и идентификаторов ИТВ
     */

    /**
     * Метод получения списка идентификаторов ИТВ, разрешенных для обработки
     *
     * @param intId числовой идентификатор филиала
     * @return ResponseEntity: ok описание идентификаторов или код и сообщение об ошибке
     */
    @GetMapping("/bank/enableditvs")
    @Operation(hidden = true)
    public ResponseEntity<?> getEnabledItv(@RequestParam("intid") int intId) {
        log.debug("Request Enabled Itv: {}", intId);

        try {
            // The ids from the service are sorted in natural string order for a stable response: a
            // result of {"b2","a1"} is returned as ["a1","b2"].
            Collection<String> ids = processConfigService.getEnabledItvId(intId)
                    .stream().sorted().collect(Collectors.toList());

            log.debug("Request Enabled Itv return: {}", ids.toString());
            return new ResponseEntity<>(ids, HttpStatus.OK);

        } catch (Exception e) {
            log.trace("Request Enabled Itv fail: {}", e.getMessage());

            return new ResponseEntity<>(e.getMessage(),
                    HttpUtil.getTextHeaders(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Метод установки списка идентификаторов ИТВ, разрешенных для обработки
     *
     * @param intId   числовой идентификатор филиала
     * @param itvList список идентификаторов ИТВ для обработки через запятую
     * @return ResponseEntity: ok описание идентификаторов или код и сообщение об ошибке
     */
    @PutMapping("/bank/enableditvs")
    @Operation(hidden = true)
    public ResponseEntity<?> setEnabledItv(@RequestParam("intid") int intId,
                                           @RequestParam("itvlist") String itvList) {
        log.debug("Request Set Enabled Itv: {}: {}", intId, itvList);

        try {
            // The list is trimmed, lower-cased, and split on commas together with any whitespace
            // around them. A HashSet then drops duplicates: " A1 , b2,B2 " becomes "a1 , b2,b2",
            // then ["a1","b2","b2"], then {"a1","b2"}. An empty itvlist still yields one element,
            // the empty string, because String.split returns a one-element array for empty input.
            Collection<String> itvs = new HashSet<>(Arrays.asList(itvList.trim().toLowerCase().split("\\s*,\\s*")));
            // This is the Collection overload of updateEnabledItvId. The int overload further down
            // takes two branch ids instead, and the sorted result of the service is returned.
            Collection<String> res = processConfigService.updateEnabledItvId(intId, itvs)
                    .stream().sorted().collect(Collectors.toList());

            return new ResponseEntity<>(res, HttpStatus.OK);

        } catch (Exception e) {
            log.trace("Request Set Enabled Itv fail: {}", e.getMessage());

            return new ResponseEntity<>(e.getMessage(),
                    HttpUtil.getTextHeaders(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Метод добавления списка идентификаторов ИТВ, разрешенных для обработки
     *
     * @param intId   числовой идентификатор филиала
     * @param itvList список идентификаторов ИТВ для обработки через запятую
     * @return ResponseEntity: ok описание идентификаторов или код и сообщение об ошибке
     */
    @PutMapping("/bank/enableitvs")
    @Operation(hidden = true)
    public ResponseEntity<?> enableItvs(@RequestParam("intid") int intId,
                                        @RequestParam("itvlist") String itvList) {
        log.debug("Request Enable Itvs: {}: {}", intId, itvList);

        try {
            // The parsing is the same as in setEnabledItv, but it is kept as a List with no
            // HashSet, so duplicates reach the service: "a,A" is passed on as ["a","a"].
            Collection<String> itvs = Arrays.asList(itvList.trim().toLowerCase().split("\\s*,\\s*"));
            // The service's result, not the input list, is sorted and returned, so the response
            // shows what enableItvList reports after the change.
            Collection<String> res = processConfigService.enableItvList(intId, itvs)
                    .stream().sorted().collect(Collectors.toList());

            return new ResponseEntity<>(res, HttpStatus.OK);

        } catch (Exception e) {
            log.trace("Request Enable Itvs fail: {}", e.getMessage());

            return new ResponseEntity<>(e.getMessage(),
                    HttpUtil.getTextHeaders(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Метод запрета обработки указанных ИТВ
     *
     * @param intId   числовой идентификатор филиала
     * @param itvList список идентификаторов ИТВ через запятую
     * @return ResponseEntity: ok описание идентификаторов или код и сообщение об ошибке
     */
    @PutMapping("/bank/disableitvs")
    @Operation(hidden = true)
    public ResponseEntity<?> disableItvs(@RequestParam("intid") int intId,
                                         @RequestParam("itvlist") String itvList) {
        log.debug("Request Disable Itvs: {}: {}", intId, itvList);

        try {
            // The parsing matches enableItvs, with trim, lower-case and split, and without
            // de-duplication, so the ids are compared in lower case whatever case the caller
            // sends.
            Collection<String> itvs = Arrays.asList(itvList.trim().toLowerCase().split("\\s*,\\s*"));
            // The sorted result of disableItvList is returned, so the caller sees the collection
            // the service reports after the listed ITVs are processed.
            Collection<String> res = processConfigService.disableItvList(intId, itvs)
                    .stream().sorted().collect(Collectors.toList());

            return new ResponseEntity<>(res, HttpStatus.OK);

        } catch (Exception e) {
            log.trace("Request Disable Itvs fail: {}", e.getMessage());

            return new ResponseEntity<>(e.getMessage(),
                    HttpUtil.getTextHeaders(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Метод изменения идентификатора банка с сохранением списка ИТВ
     *
     * @param intId    числовой идентификатор филиала
     * @param newIntId новый числовой идентификатор филиала
     * @return ResponseEntity: ok описание идентификаторов или код и сообщение об ошибке
     */
    @PutMapping("/bank/enableditvsetid")
    @Operation(hidden = true)
    public ResponseEntity<?> updateEnabledItvId(@RequestParam("intid") int intId,
                                                @RequestParam("newintid") int newIntId) {
        log.debug("Request Update Itv Id: {}: {}", intId, newIntId);

        try {
            // The int overload receives both numeric branch ids, the old one and the new one. The
            // returned ITV ids are sorted like those of every other hidden endpoint.
            Collection<String> res = processConfigService.updateEnabledItvId(intId, newIntId)
                    .stream().sorted().collect(Collectors.toList());

            return new ResponseEntity<>(res, HttpStatus.OK);

        } catch (Exception e) {
            log.trace("Request Update Itv Id fail: {}", e.getMessage());

            return new ResponseEntity<>(e.getMessage(),
                    HttpUtil.getTextHeaders(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
