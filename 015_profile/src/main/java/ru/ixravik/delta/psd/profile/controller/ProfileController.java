/*
 * A Spring REST controller under /ko/profile/v1 that reads, saves, checks and templates the branch
 * profile, imports and exports it as XML, reads plugin parameters from uploaded JSON or XML, and
 * checks folder paths. Each handler logs the request and hands the work to ProfileService,
 * ParamsService or the static ProfileUtil helpers, then wraps the result in a ResponseEntity.
 * Expected failures are often still sent as HTTP 200, with an error status header built by
 * HttpUtil. Others return 500 with text, or an empty 400 in readParams. The only mutable state is
 * the ObjectMapper, whose configuration readParams changes.
 */
package ru.ixravik.delta.psd.profile.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.HttpUtil;
import ru.ixravik.delta.psd.profile.exception.GetParamsException;
import ru.ixravik.delta.psd.profile.exception.ProfileException;
import ru.ixravik.delta.psd.profile.exception.ProfileWarnException;
import ru.ixravik.delta.psd.profile.model.BankList;
import ru.ixravik.delta.psd.profile.model.Profile;
import ru.ixravik.delta.psd.profile.model.enums.BankType;
import ru.ixravik.delta.psd.profile.model.profile.PluginParams;
import ru.ixravik.delta.psd.profile.model.profile.description.PluginParamsDesc;
import ru.ixravik.delta.psd.profile.service.ParamsService;
import ru.ixravik.delta.psd.profile.service.ProfileService;
import ru.ixravik.delta.psd.profile.util.ProfileUtil;

@RestController
@RequestMapping("/ko/profile/v1")
public class ProfileController {

    private static final Logger log = LoggerFactory.getLogger(ProfileController.class);
    /**
     * Built here rather than injected, and used only by readParams. Because readParams disables
     * FAIL_ON_UNKNOWN_PROPERTIES on it before each JSON read, the setting stays off for the life
     * of this controller after the first .json upload.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final ParamsService paramsService;
    private final ProfileService profileService;
    private final ConfigService configService;
    /**
     * The template qualified as psdJdbcTemplate is used only by checkProfile, which passes it into
     * ProfileUtil.checkProfile along with the OS flag.
     */
    private final JdbcTemplate jdbcTemplate;

    public ProfileController(ParamsService paramsService, ProfileService profileService,
                             ConfigService configService,
                             @Qualifier("psdJdbcTemplate") JdbcTemplate jdbcTemplate) {

        this.paramsService = paramsService;
        this.profileService = profileService;
        this.configService = configService;
        this.jdbcTemplate = jdbcTemplate;
    }


    /**
     * Returns whatever ProfileService.getProfile yields, always with status 200. Nothing is caught
     * here, so any exception from the service goes to Spring's default error handling.
     */
    @GetMapping("/profile")
    @Operation(summary = "Получение профиля", description = "Возврат описания профиля для UI")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Профиль филиала", content = {
                    @Content(mediaType = "application/json", schema = @Schema(implementation = Profile.class))}),
    })
    public ResponseEntity<Profile> getProfile() {
        log.debug("Request get profile");
        Profile profile = profileService.getProfile();
        return new ResponseEntity<>(profile, HttpStatus.OK);
    }


    @PutMapping("/profile")
    @Operation(summary = "Обновление профиля", description = "Обновление профиля по описанию профиля из UI")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Ok", content = {
                    @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class))}),
            @ApiResponse(responseCode = "200", description = "Предупреждения при обновлении профиля (X-cbr-delta-status=error)",
                    content = { @Content(mediaType = "application/json", schema = @Schema(implementation = String.class)) }),
            @ApiResponse(responseCode = "500", description = "Ошибка при обновлении профиля", content = {
                    @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class))})
    })
    public ResponseEntity<?> updateProfile(@RequestBody @Parameter(description = "описание профиля для ПИ") Profile profile) {
        log.info("Request update profile");
        try {
            profileService.saveProfile(profile);
        } catch (ProfileWarnException e) {
            log.trace("Request update profile warn: {}", e.getMessage());
            return new ResponseEntity<>(e.getMessage(), HttpUtil.getJsonHeaders(HttpUtil.Status.error), HttpStatus.OK);
        } catch (ProfileException e) {
            log.error("Request update profile fail: {}", e.getMessage());
            return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
        // On success the body is the Boolean true, serialized by Spring, not a text message.
        return new ResponseEntity<>(true, HttpStatus.OK);
    }


    @PutMapping("/profile/check")
    @Operation(summary = "Проверка профиля", description = "Проверка корректности значений параметров профиля по описанию профиля из UI")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Ok" +
                    " (X-cbr-delta-status=success)", content = {
                    @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))}),
            @ApiResponse(responseCode = "200", description = "Сообщения при ошибке проверки профиля" +
                    " (X-cbr-delta-status=error)", content = { @Content(mediaType = "application/json") }),
    })
    public ResponseEntity<?> checkProfile(@RequestBody @Parameter(description = "описание профиля для ПИ") Profile profile) {
        log.info("Request check profile");
        // Each CheckPar is one problem found in the submitted profile. An empty list means the
        // check passed.
        List<ProfileUtil.CheckPar> checkPars = ProfileUtil.checkProfile(profile, configService.isWindows(), jdbcTemplate);
        log.trace("Request check profile msg: {}", checkPars.size());
        // The JSON array is assembled by hand. Each CheckPar's getJsonErrMsg fragment is joined
        // with commas inside brackets, so two problems give "[m1,m2]", and none gives "[]" with
        // the success status. The body is only valid JSON if each fragment is valid JSON.
        return new ResponseEntity<>(
                "[" + checkPars.stream().map(ProfileUtil.CheckPar::getJsonErrMsg).collect(Collectors.joining(",")) + "]",
                HttpUtil.getJsonHeaders(checkPars.isEmpty() ? HttpUtil.Status.success : HttpUtil.Status.error),
                HttpStatus.OK);
    }


    @GetMapping("/profile/empty")
    @Operation(summary = "Получение шаблона (пустого) профиля", description = "Возврат шаблона профиля для UI")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Шаблон профиля", content = {
                    @Content(mediaType = "application/json", schema = @Schema(implementation = Profile.class))}),
            @ApiResponse(responseCode = "500", description = "Ошибка при получении шаблона профиля", content = {
                    @Content()})
    })
    public ResponseEntity<?> getProfileEmpty() {
        log.debug("Request get profile empty");
        try {
            Profile profile = profileService.getEmptyProfile();
            return new ResponseEntity<>(profile, HttpStatus.OK);
        } catch (ProfileException e) {
            log.trace("Request get profile empty fail: {}", e.getMessage());
            return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


    @GetMapping("/bank/empty")
    @Operation(summary = "Получение шаблона описаний реквизитов КО", description = "Возврат шаблона описаний реквизитов КО для UI")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Шаблон описаний реквизитов КО", content = {
                    @Content(mediaType = "application/json", schema = @Schema(implementation = BankList.class))}),
    })
    public ResponseEntity<?> getBankListEmpty() {
        log.debug("Request get bank empty");
        // The bank requisites template always returns 200. No exception is caught here.
        BankList bankList = profileService.getEmptyBankList();
        return new ResponseEntity<>(bankList, HttpStatus.OK);
    }


    @GetMapping("/bank/types")
    @Operation(summary = "Получение списка типов КО", description = "Возврат списка описания типов КО для UI")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Список типов КО", content = {
                    @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = BankType.class)))}),
    })
    public ResponseEntity<?> getBankTypes() {
        log.debug("Request get bank types");
        // The list comes straight from the static BankType.getBankTypeList, with no service
        // involved.
        return new ResponseEntity<>(BankType.getBankTypeList(), HttpStatus.OK);
    }


    @PostMapping(value = "/import")
    @Operation(summary = "Импорт профиля", description = "Возврат описания профиля в виде JSON в структуре Profile из файла профиля в формате XML")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Описание профиля филиала в виде JSON в структуре Profile", content = {
                    @Content(mediaType = "application/json", schema = @Schema(implementation = Profile.class)) }),
            @ApiResponse(responseCode = "200", description = "Сообщения об ошибках, если файл не передан или пустой и при ошибках загрузки описаний профиля из XML-файла" +
                    " (X-cbr-delta-status=error)", content = { @Content(mediaType = "text/plain") })
    })
    public ResponseEntity<?> importProfile(@RequestBody @Parameter(description = "файл профиля в XML-формате") MultipartFile file) {
        log.info("Request importProfile");
        // Three guards run in order: no file part, an empty file, then a missing or blank original
        // filename. Each returns 200 with plain text and the error status, so callers must read
        // the header as well as the code.
        if (file == null) {
            log.error("importProfile no file");
            return new ResponseEntity<>("Файл не передан", HttpUtil.getTextHeaders(HttpUtil.Status.error), HttpStatus.OK);
        }
        if (file.isEmpty()) {
            log.error("Request importProfile: file is empty");
            return new ResponseEntity<>("Передан пустой файл", HttpUtil.getTextHeaders(HttpUtil.Status.error), HttpStatus.OK);
        }
        String fileName = file.getOriginalFilename();
        if (fileName == null || fileName.isEmpty()) {
            log.error("Request importProfile: no filename");
            return new ResponseEntity<>("Имя файла не передано", HttpUtil.getTextHeaders(HttpUtil.Status.error), HttpStatus.OK);
        }
        log.info("Request importProfile file name: {}", fileName);

        Profile profile = null;
        // Try-with-resources closes the upload stream whether parsing succeeds or not. Any
        // exception from xmlToProfile becomes a 200 plain-text reply holding its message, which
        // may be null.
        try (InputStream is = file.getInputStream()) {
            profile = ProfileUtil.xmlToProfile(is);
        } catch (Exception e) {
            return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(HttpUtil.Status.error), HttpStatus.OK);
        }
        // Logs the whole parsed profile through its toString at trace level.
        log.trace("Request importProfile return: {}", profile.toString());
        return ResponseEntity.ok().body(profile);
    }


    @PostMapping("/read")
    public ResponseEntity<PluginParamsDesc> readParams(@RequestBody MultipartFile file) {
        log.info("Profile read");
        if (file == null) {
            log.error("importParams no file");
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
        // The name comes straight from the upload. A missing name gets an empty 400 response.
        String fileName = file.getOriginalFilename();
        log.info("importParams file name {}", fileName);
        if (fileName == null) {
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
        PluginParams pluginParams;
        if (fileName.endsWith(".json")) {
            // Lets JSON files carry fields that PluginParams does not declare. This changes the
            // shared mapper for all later calls.
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            String fileContent;
            try {
                // The bytes are decoded as UTF-8 whatever the client's encoding was.
                fileContent = new String(file.getBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                log.error("importParams file import error {}", e.toString());
                return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
            }
            try {
                pluginParams = mapper.readValue(fileContent, PluginParams.class);
            } catch (JsonProcessingException e) {
                // Logs the full file content together with the parse error.
                log.error("importParams incorrect file structure {} {}", fileContent, e.toString());
                return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
            }
            // The parsed parameters are turned into the description model by ParamsService before
            // being returned.
            return new ResponseEntity<>(paramsService.mapToPluginParamsDesc(pluginParams), HttpStatus.OK);
        }

        if (fileName.endsWith(".xml")) {
            File xmlFile = null;
            try {
                // the XML reader takes a file path, so the upload goes through a temporary file
                xmlFile = File.createTempFile("tmp", null);
                file.transferTo(xmlFile);

                // The canonical path is passed so that getParamsFromXml gets an absolute, resolved
                // location.
                pluginParams = paramsService.getParamsFromXml(xmlFile.getCanonicalPath());
                // The temporary file is removed after a successful read. When the read throws,
                // the finally block removes it.
                Files.delete(xmlFile.toPath());
                return new ResponseEntity<>(paramsService.mapToPluginParamsDesc(pluginParams), HttpStatus.OK);
            } catch (IOException | GetParamsException e) {
                log.error("importParams error {}", e.toString());
                return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
            } finally {
                // The finally block runs after every return above. After a successful
                // Files.delete, exists() is false, so nothing is deleted twice.
                if (xmlFile != null && xmlFile.exists()) {
                    xmlFile.delete();
                }
            }
        }

        // Reached for any name ending in neither ".json" nor ".xml".
        log.error("importParams wrong extension");
        return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }


    @PutMapping("/export")
    @Operation(summary = "Экспорт профиля", description = "Экспорт описания профиля в XML-файл")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Ok", content = {
                    @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))}),
            @ApiResponse(responseCode = "200", description = "Сообщения при ошибке генерации XML-файла" +
                    " (X-cbr-delta-status=error)", content = { @Content(mediaType = "text/plain") })
    })
    public ResponseEntity<?> exportProfile(@RequestBody @Parameter(description = "описание профиля для ПИ") Profile profile) {
        log.info("Profile XML export");

        String profileXML;
        try {
            // getProfileXml returns an array, and only element 1 is used as the document text
            // here.
            profileXML = ProfileUtil.getProfileXml(profile)[1];
        } catch (ProfileException e) {
            log.error("Profile XML export error {}", e.getMessage());
            return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(HttpUtil.Status.error), HttpStatus.OK);
        }
        // The XML is encoded as UTF-8 and served from memory, so nothing is written to disk.
        InputStream inputStream = new ByteArrayInputStream(profileXML.getBytes(StandardCharsets.UTF_8));
        InputStreamResource resource = new InputStreamResource(inputStream);
        // The timestamp uses the server's default zone and a dash-only pattern, so the name has no
        // colons or spaces. It looks like delta-ko_<year>-<MM>-<dd>_<HH>-<mm>-<ss>.xml.
        String time = ZonedDateTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm-ss"));
        String filename = "delta-ko_" + time + ".xml";

        HttpHeaders headers = new HttpHeaders();
        headers.add("Cache-Control", "no-cache, no-store, max-age=0");
        headers.add("Pragma", "no-cache");
        headers.add("Expires", "0");
        // The filename is sent unquoted. The generated name holds only letters, digits, dashes, an
        // underscore and a dot.
        headers.add("Content-Disposition", "attachment; filename=" + filename);

        return ResponseEntity.ok()
                .headers(headers)
                .contentType(MediaType.APPLICATION_XML)
                .body(resource);
    }


    /**
     * Returns the boolean from ParamsService.isAbsoluteFolder with status 200 every time. A false
     * result is still 200.
     */
    @GetMapping("/check-nsi-path")
    public ResponseEntity<Boolean> isAbsoluteFolder(@RequestParam String path) {
        boolean checkNsiPath = paramsService.isAbsoluteFolder(path);
        return new ResponseEntity<>(checkNsiPath, HttpStatus.OK);
    }

    /**
     * Same pattern as the previous handler, delegating to ParamsService.checkFormsPath.
     */
    @GetMapping("/check-forms-path")
    public ResponseEntity<Boolean> checkFormsPath(@RequestParam String path) {
        boolean checkFormsPath = paramsService.checkFormsPath(path);
        return new ResponseEntity<>(checkFormsPath, HttpStatus.OK);
    }


    /**
     * Calls getProfile directly, so the response is identical to GET /profile at a second URL.
     */
    @GetMapping("/test/desc")
    public ResponseEntity<?> getProfileTest() {
        return getProfile();
    }
}
