/*
 * Exposes a REST API under /delta/foiv for reading the state of the processing monitor and its
 * handlers, describing branch profiles and processing configuration, starting and stopping the
 * monitor, and reading handler statistics. Each handler logs the request where it does so,
 * validates the branch identifier when one is given, and hands the work to one of three injected
 * services. The controller keeps no state of its own between requests. The monitor,
 * process-status, processing-config, start and stop endpoints have v2 variants that call separate
 * V2 service methods. The profile, profiles and statistics v2 endpoints call the v1 handler and
 * return the same body. Validation failures on profile endpoints return HTTP 400 with a plain-text
 * message, while service failures on processing and statistics endpoints return HTTP 200 with an
 * ApiResult carrying code 1.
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

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.foiv.app.service.ProcessControlService;
import ru.ixravik.delta.foiv.common.dto.ApiResult;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStartStatus;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStartStatusV2;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStat;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStatus;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStatusV2;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStopStatus;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStopStatusV2;
import ru.ixravik.delta.foiv.process.base.dto.ProcessStatus;
import ru.ixravik.delta.foiv.process.base.dto.ProcessStatusV2;
import ru.ixravik.delta.foiv.process.base.dto.ProcessingConfig;
import ru.ixravik.delta.foiv.process.base.dto.ProcessingConfigV2;
import ru.ixravik.delta.foiv.process.base.dto.ProfileConfig;
import ru.ixravik.delta.foiv.process.base.dto.ProfileConfigItv;
import ru.ixravik.delta.foiv.process.base.dto.ProfilesConfig;
import ru.ixravik.delta.foiv.process.base.dto.ProfilesConfigInfo;
import ru.ixravik.delta.foiv.process.base.service.ProcessManagerService;
import ru.ixravik.delta.foiv.profile.dto.BankIds;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.service.MultiProfileService;
import ru.ixravik.delta.foiv.profile.utility.ProfileUtil;

/**
 * Контроллер запросов открытого API
 */
@RestController
@RequestMapping("/delta/foiv")
@Tag(name = "Открытое API",
     description = "Запросы для получения информации и управления расширением")
public class OpenAPIController {

    /**
     * Requests are logged at info level when received, and caught service errors at trace level,
     * so errors stay hidden at the default info level.
     */
    private final static Logger log = LoggerFactory.getLogger(OpenAPIController.class);

    /**
     * Serves the monitor endpoints: status, start and stop, each in v1 and v2 form.
     */
    private final ProcessControlService processControlService;
    /**
     * Serves handler status, processing configuration and handler statistics, so every endpoint
     * that reports on individual handlers goes through this service.
     */
    private final ProcessManagerService processManagerService;
    /**
     * Source of branch identifiers, blocked flags and per-branch profiles used by the profile and
     * processing-config endpoints; every call here passes false as the second or only argument.
     */
    private final MultiProfileService multiProfileService;

    /**
     * All three services arrive through the constructor, so the fields are final and set once
     * before any request is handled.
     */
    public OpenAPIController(ProcessControlService processControlService,
                             ProcessManagerService processManagerService,
                             MultiProfileService multiProfileService) {
        this.processControlService = processControlService;
        this.processManagerService = processManagerService;
        this.multiProfileService = multiProfileService;
    }

    /**
     * Состояние монитора обработки
     *
     * @return Параметры состояния и настройки монитора обработки
     */
    @GetMapping("/status/v1/monitor")
    @Operation(summary = "Состояние монитора обработки",
               description = "Возврат параметров состояния и настройки монитора обработки")
    @ApiResponses(value = @ApiResponse(responseCode = "200",
                                       description = "Параметры состояния и настройки монитора обработки",
                                       content = @Content(mediaType = "application/json",
                                                          schema = @Schema(implementation = MonitorStatus.class))))
    public ResponseEntity<MonitorStatus> getStatusMonitor() {
        // The service result is wrapped in HTTP 200 as is; no exception is caught here, so any
        // failure in the service is handled outside this controller.
        return ResponseEntity.ok(processControlService.getMonitorStatus());
    }

    /**
     * Состояние монитора обработки V2
     *
     * @return Параметры состояния и настройки монитора обработки
     */
    @GetMapping("/status/v2/monitor")
    @Operation(summary = "Состояние монитора обработки",
               description = "Возврат параметров состояния и настройки монитора обработки")
    @ApiResponses(value = @ApiResponse(responseCode = "200",
                                       description = "Параметры состояния и настройки монитора обработки",
                                       content = @Content(mediaType = "application/json",
                                                          schema = @Schema(implementation = MonitorStatusV2.class))))
    public ResponseEntity<MonitorStatusV2> getStatusMonitorV2() {
        // Same as the v1 status endpoint but returns the V2 status shape from its own service
        // method.
        return ResponseEntity.ok(processControlService.getMonitorStatusV2());
    }

    /**
     * Состояние обработчиков монитора обработки
     *
     * @return Параметры состояния обработчиков монитора обработки
     */
    @GetMapping("/status/v1/processes")
    @Operation(summary = "Состояние обработчиков монитора", description = "Возврат состояния обработчиков монитора обработки (работают, простаивают)")
    @ApiResponses(value = @ApiResponse(responseCode = "200",
                                       description = "Параметры состояния обработчиков монитора обработки",
                                       content = @Content(mediaType = "application/json",
                                                          schema = @Schema(implementation = ProcessStatus.class))))
    public ResponseEntity<ProcessStatus> getStatusProcesses() {
        // Handler status comes from the process manager, not from the control service that reports
        // the monitor itself.
        return ResponseEntity.ok(processManagerService.getProcessStatus());
    }

    /**
     * Состояние обработчиков монитора обработки V2
     *
     * @return Параметры состояния обработчиков монитора обработки
     */
    @GetMapping("/status/v2/processes")
    @Operation(summary = "Состояние обработчиков монитора", description = "Возврат состояния обработчиков монитора обработки (работают, простаивают)")
    @ApiResponses(value = @ApiResponse(responseCode = "200",
                                       description = "Параметры состояния обработчиков монитора обработки",
                                       content = @Content(mediaType = "application/json",
                                                          schema = @Schema(implementation = ProcessStatusV2.class))))
    public ResponseEntity<ProcessStatusV2> getStatusProcessesV2() {
        // V2 shape of the handler status, again with no local error handling.
        return ResponseEntity.ok(processManagerService.getProcessStatusV2());
    }

    /**
     * Описание всех профилей филиалов
     *
     * @return Список описаний профилей филиалов
     */
    @GetMapping("/config/v1/profiles")
    @Operation(summary = "Описание всех профилей филиалов",
               description = "Возврат списка описаний профилей филиалов)")
    @ApiResponses({@ApiResponse(responseCode = "200",
                                description = "Список описаний профилей филиалов",
                                content = @Content(mediaType = "application/json",
                                                   array = @ArraySchema(schema = @Schema(implementation = ProfilesConfig.class)))),
                   @ApiResponse(responseCode = "400", description = "Сообщения об ошибке получения описания профиля",
                                content = @Content(mediaType = "text/plain"))
          })
    public ResponseEntity<ProfilesConfig> getConfigProfiles() {
        // Collected in the order the branches come back from the service; the response keeps that
        // order and does not sort it, unlike the processing-config endpoints.
        List<ProfilesConfigInfo> profilesConfigInfos = new ArrayList<>();
        try {
            // Each branch costs one profile lookup inside the loop, so the response time grows
            // with the number of branches, and a failure on any one branch aborts the whole list.
            for (BankIds bankIds : multiProfileService.getBankIds(false)) {
                String strId = bankIds.getStrId();
                String title = bankIds.getName();
                boolean blocked = bankIds.isBlocked();
                List<String> usedItv = new ArrayList<>();
                // The blocked flag comes from the identifier record, while the ITV list comes from
                // the full profile, so one branch's data is read from two sources.
                Profile profile = multiProfileService.getProfileByStrId(strId, false);
                // Only ITVs that the enum reports as used are checked, and their ids are added in
                // the enum's order. For example, if the used values are X, Y and Z and the profile
                // uses X and Z, then usedItv is [X-id, Z-id].
                for (FoivItv itv : FoivItv.usedValues()) {
                    if (ProfileUtil.isItvUsed(profile, itv)) {
                        usedItv.add(itv.getId());
                    }
                }
                // A branch whose profile uses no ITV still appears, with an empty usedItv list.
                profilesConfigInfos.add(new ProfilesConfigInfo(strId, title, blocked, usedItv));
            }
        } catch (MultiProfileException e) {
            // The raw cast lets a String message travel through a method typed as
            // ResponseEntity<ProfilesConfig>, so the 400 body is plain text and not a
            // ProfilesConfig; callers must not assume the generic type on the error path.
            return (ResponseEntity) ResponseEntity.badRequest().body(e.getMessage());
        }

        // An empty branch list gives HTTP 200 with an empty ProfilesConfig, not 204.
        return ResponseEntity.ok(new ProfilesConfig(profilesConfigInfos));
    }

    /**
     * Описание всех профилей филиалов V2
     *
     * @return Список описаний профилей филиалов
     */
    @GetMapping("/config/v2/profiles")
    @Operation(summary = "Описание всех профилей филиалов",
               description = "Возврат списка описаний профилей филиалов)")
    @ApiResponses({@ApiResponse(responseCode = "200",
                                description = "Список описаний профилей филиалов",
                                content = @Content(mediaType = "application/json",
                                                   array = @ArraySchema(schema = @Schema(implementation = ProfilesConfig.class)))),
                   @ApiResponse(responseCode = "400", description = "Сообщения об ошибке получения описания профиля",
                                content = @Content(mediaType = "text/plain"))
          })
    public ResponseEntity<ProfilesConfig> getConfigProfilesV2() {
        // Calls the v1 handler directly, so both versions return the same content and error
        // behaviour; changing v1 changes v2.
        return getConfigProfiles();
    }

    /**
     * Информация по профилю
     *
     * @param strId строковый идентификатор филиала
     * @return Описание профиля заданного филиала из основного профиля расширения
     */
    @GetMapping("/config/v1/profile")
    @Operation(summary = "Информация по профилю",
               description = "Возврат описания профиля заданного филиала из основного профиля расширения")
    @ApiResponses({@ApiResponse(responseCode = "200",
                                description = "Описание профиля заданного филиала из основного профиля расширения",
                                content = @Content(mediaType = "application/json",
                                                   schema = @Schema(implementation = ProfileConfig.class))),
                   @ApiResponse(responseCode = "204", description = "Профиль филиала с заданным идентификатором не найден"),
                   @ApiResponse(responseCode = "400",
                                description = "Сообщения об ошибках, если не задан идентификатор филиала или имеет некорректный формат",
                                content = @Content(mediaType = "text/plain"))
          })
    public ResponseEntity<?> getConfigProfile(
              @Parameter(description = "строковый идентификатор филиала") @RequestParam(value = "strid") String strId) {

        // Logged before validation, so malformed identifiers are logged too.
        log.info("Request ConfigProfile strid: {}", strId);

        try {
            // Runs first so that a malformed identifier gets HTTP 400 from the catch below before
            // any service lookup.
            BankIdUtil.checkStrId(strId);

            // An unknown but well-formed identifier gives HTTP 204 with no body, unlike the 400
            // used for a malformed one.
            if (!multiProfileService.isProfileWithStrId(strId, false)) {
                return ResponseEntity.noContent().build();
            }

            // Reads the blocked flag separately from the profile, after existence was checked
            // above; if the branch vanishes between these calls, the service decides what happens.
            boolean blocked = multiProfileService.getBankIdByStrId(strId, false).isBlocked();

            Profile profile = multiProfileService.getProfileByStrId(strId, false);
            // Gets one entry per ITV the profile uses, in the order FoivItv.usedValues() returns
            // them.
            List<ProfileConfigItv> profileConfigItvs = new ArrayList<>();

            for (FoivItv itv : FoivItv.usedValues()) {
                if (ProfileUtil.isItvUsed(profile, itv)) {
                    // The lock flags are inverted into enable flags. For example, LOCKIN true and
                    // LOCKOUT false give inEnable false and outEnable true, while the two signing
                    // flags are copied without change. exchangeType is the toString of the KIND
                    // parameter, so its text depends on that parameter's type.
                    profileConfigItvs.add(ProfileConfigItv.builder()
                                                          .itvId(itv.getId())
                                                          .exchangeType(ProfileUtil.getItvKindPar(profile, itv, ItvPar.KIND).toString())
                                                          .inEnable(!ProfileUtil.getItvBooleanPar(profile, itv, ItvPar.LOCKIN))
                                                          .outEnable(!ProfileUtil.getItvBooleanPar(profile, itv, ItvPar.LOCKOUT))
                                                          .archCrypto(ProfileUtil.getItvBooleanPar(profile, itv, ItvPar.SIGNUSED))
                                                          .contCrypto(ProfileUtil.getItvBooleanPar(profile, itv, ItvPar.SIGNCONTUSED))
                                                          .build());
                }
            }

            // Builds the response from the validated identifier, the blocked flag and the list of
            // ITV entries, which is empty if the profile uses no ITV.
            return ResponseEntity.ok(new ProfileConfig(strId, blocked, profileConfigItvs));
        } catch (BankIdCheckException | MultiProfileException e) {
            // Both a validation failure and a profile-service failure end here as HTTP 400 with
            // the exception message as plain text.
            return ResponseEntity.badRequest().body(e.getMessage());
        }

    }

    /**
     * Информация по профилю V2
     *
     * @param strId строковый идентификатор филиала
     * @return Описание профиля заданного филиала из основного профиля расширения
     */
    @GetMapping("/config/v2/profile")
    @Operation(summary = "Информация по профилю",
               description = "Возврат описания профиля заданного филиала из основного профиля расширения")
    @ApiResponses({@ApiResponse(responseCode = "200",
                                description = "Описание профиля заданного филиала из основного профиля расширения",
                                content = @Content(mediaType = "application/json",
                                                   schema = @Schema(implementation = ProfileConfig.class))),
                   @ApiResponse(responseCode = "204", description = "Профиль филиала с заданным идентификатором не найден"),
                   @ApiResponse(responseCode = "400",
                                description = "Сообщения об ошибках, если не задан идентификатор филиала или имеет некорректный формат",
                                content = @Content(mediaType = "text/plain"))
          })
    public ResponseEntity<?> getConfigProfileV2(
              @Parameter(description = "строковый идентификатор филиала") @RequestParam(value = "strid") String strId) {
        // Delegates to the v1 handler with the same identifier, so the v1 validation, 204 and 400
        // behaviour apply unchanged.
        return getConfigProfile(strId);
    }

    /**
     * Конфигурация обработки
     *
     * @param strId строковый идентификатор филиала (необязательный)
     * @return Конфигурация обработки заданного филиала или всех незаблокированных филиалов
     */
    @GetMapping("/config/v1/processing")
    @Operation(summary = "Информация по профилю",
               description = "Возврат описания профиля заданного филиала из основного профиля расширения")
    @ApiResponses({@ApiResponse(responseCode = "200",
                                description = "Описание профиля заданного филиала из основного профиля расширения",
                                content = @Content(mediaType = "application/json",
                                                   schema = @Schema(implementation = ProfileConfig.class))),
                   @ApiResponse(responseCode = "204", description = "Профиль филиала с заданным идентификатором не найден"),
                   @ApiResponse(responseCode = "400",
                                description = "Сообщения об ошибках, если не задан идентификатор филиала или имеет некорректный формат",
                                content = @Content(mediaType = "text/plain"))
          })
    public ResponseEntity<?> getConfigProcessing(
              @Parameter(description = "строковый идентификатор филиала") @RequestParam(value = "strid", required = false) String strId) {

        // strid is optional here, so null is logged when it is absent.
        log.info("Request ConfigProcessing strid: {}", strId);

        // Holds either the one requested identifier or every unblocked branch, and is set on each
        // path that does not return early.
        List<String> strIds;

        // With an identifier present, the same validation and 204-on-unknown rules as the
        // single-profile endpoint apply before any configuration is built.
        if (strId != null) {
            try {
                BankIdUtil.checkStrId(strId);
                if (!multiProfileService.isProfileWithStrId(strId, false)) {
                    return ResponseEntity.noContent().build();
                }
                // A one-element immutable list, so the service receives the same list type whether
                // one branch or all branches were requested.
                strIds = List.of(strId);
            } catch (BankIdCheckException e) {
            // Only a validation failure is turned into 400 here; errors from building the
            // configuration are handled by the second try block.
            return ResponseEntity.badRequest().body(e.getMessage());
        }

        } else {
            // без идентификатора берутся все незаблокированные филиалы
            strIds = multiProfileService.getBankIds(false).stream()
                                                          .filter(b -> !b.isBlocked())
                                                          .map(BankIds::getStrId)
                                                          .sorted()
                                                          .collect(Collectors.toList());
        }

        // Failures here, including a branch-identifier check raised inside the service, are
        // reported as HTTP 200 with an ApiResult, not as 400. Clients must therefore read the body
        // to tell success from failure.
        try {
            ProcessingConfig processingConfig = processManagerService.getProcessingConfig(strIds);
            return ResponseEntity.ok(processingConfig);
        } catch (MultiProfileException | BankIdCheckException e) {
            String msg = e.getMessage();
            log.trace("Request ConfigProcessing error: {}", msg);
            // Code 1 marks the failure and the exception message is carried as the result text.
            return ResponseEntity.ok(new ApiResult(1, msg));
        }
    }

    /**
     * Конфигурация обработки V2
     *
     * @param strId строковый идентификатор филиала (необязательный)
     * @return Конфигурация обработки заданного филиала или всех незаблокированных филиалов
     */
    @GetMapping("/config/v2/processing")
    @Operation(summary = "Информация по профилю",
               description = "Возврат описания профиля заданного филиала из основного профиля расширения")
    @ApiResponses({@ApiResponse(responseCode = "200",
                                description = "Описание профиля заданного филиала из основного профиля расширения",
                                content = @Content(mediaType = "application/json",
                                                   schema = @Schema(implementation = ProfileConfig.class))),
                   @ApiResponse(responseCode = "204", description = "Профиль филиала с заданным идентификатором не найден"),
                   @ApiResponse(responseCode = "400",
                                description = "Сообщения об ошибках, если не задан идентификатор филиала или имеет некорректный формат",
                                content = @Content(mediaType = "text/plain"))
          })
    public ResponseEntity<?> getConfigProcessingV2(
              @Parameter(description = "строковый идентификатор филиала") @RequestParam(value = "strid", required = false) String strId) {

        // This handler repeats the v1 logic step by step and calls only the V2 configuration
        // method, so changes to branch selection must be made in both places.
        log.info("Request ConfigProcessingV2 strid: {}", strId);

        List<String> strIds;

        // Same branch selection as v1: validate and check existence when an identifier is given,
        // otherwise use every unblocked branch.
        if (strId != null) {
            try {
                BankIdUtil.checkStrId(strId);
                if (!multiProfileService.isProfileWithStrId(strId, false)) {
                    return ResponseEntity.noContent().build();
                }
                // Wrapped in a one-element immutable list, as in v1.
                strIds = List.of(strId);
            } catch (BankIdCheckException e) {
            // A malformed identifier gives HTTP 400 with the validation message as plain text.
            return ResponseEntity.badRequest().body(e.getMessage());
        }

        } else {
            // без идентификатора берутся все незаблокированные филиалы
            strIds = multiProfileService.getBankIds(false).stream()
                                                          .filter(b -> !b.isBlocked())
                                                          .map(BankIds::getStrId)
                                                          .sorted()
                                                          .collect(Collectors.toList());
        }

        // Service failures again become HTTP 200 with an ApiResult carrying code 1, not an error
        // status.
        try {
            ProcessingConfigV2 processingConfig = processManagerService.getProcessingConfigV2(strIds);
            return ResponseEntity.ok(processingConfig);
        } catch (MultiProfileException | BankIdCheckException e) {
            // The message is taken from the caught exception and is used both for the trace log
            // and for the response body.
            String msg = e.getMessage();
            log.trace("Request ConfigProcessingV2 error: {}", msg);
            return ResponseEntity.ok(new ApiResult(1, msg));
        }
    }

    /**
     * Запуск монитора обработки
     *
     * @param processes задание количества процессов
     * @return Параметры состояния запуска монитора обработки
     */
    @PutMapping("/control/v1/monitor/start")
    @Operation(summary = "Запуск монитора обработки",
               description = "Запуск монитора обработки с заданным или по умолчанию количеством процессов, возврат параметров состояния запуска монитора обработки")
    @ApiResponses(value = @ApiResponse(responseCode = "200",
                                       description = "Параметры состояния запуска монитора обработки",
                                       content = @Content(mediaType = "application/json",
                                                          schema = @Schema(implementation = MonitorStartStatus.class))))
    public ResponseEntity<MonitorStartStatus> startMonitor(@Parameter(description = "количество процессов")
                                                           @RequestParam(value = "processes", required = false, defaultValue = "0") int processes) {
        // If the client omits processes, the request parameter default makes it 0, and that value
        // is passed on without any check here.
        log.info("Request MonitorStart processes: {}", processes);
        // The value is not checked here; the control service interprets it and reports the start
        // result in the returned status.
        return ResponseEntity.ok(processControlService.startMonitorAPI(processes));
    }

    /**
     * Запуск монитора обработки V2
     *
     * @param procInOut количество общих процессов
     * @param procIn количество процессов на прием
     * @param procOut количество процессов на отправку
     * @return Параметры состояния запуска монитора обработки
     */
    @PutMapping("/control/v2/monitor/start")
    @Operation(summary = "Запуск монитора обработки",
               description = "Запуск монитора обработки с заданным или по умолчанию количеством процессов, возврат параметров состояния запуска монитора обработки")
    @ApiResponses(value = @ApiResponse(responseCode = "200",
                                       description = "Параметры состояния запуска монитора обработки",
                                       content = @Content(mediaType = "application/json",
                                                          schema = @Schema(implementation = MonitorStartStatusV2.class))))
    public ResponseEntity<MonitorStartStatusV2> startMonitorV2(@Parameter(description = "количество общих процессов")
                                                               @RequestParam(value = "proc_inout", required = false, defaultValue = "-1") int procInOut,
                                                               @Parameter(description = "количество процессов на прием")
                                                               @RequestParam(value = "proc_in", required = false, defaultValue = "-1") int procIn,
                                                               @Parameter(description = "количество процессов на отправку")
                                                               @RequestParam(value = "proc_out", required = false, defaultValue = "-1") int procOut) {
        // Each of the three counts defaults to -1 when omitted, so the service gets -1 for any
        // count the client did not send. For example, a request with only proc_in=2 passes -1, 2
        // and -1.
        log.info("Request MonitorStartV2 processes: {}/{}/{}", procInOut, procIn, procOut);
        // The values are forwarded as is, and the service alone decides how the general, receive
        // and send counts combine.
        return ResponseEntity.ok(processControlService.startMonitorAPIV2(procInOut, procIn, procOut));
    }

    /**
     * Останов монитора обработки
     *
     * @return Параметры состояния останова монитора обработки
     */
    @PutMapping("/control/v1/monitor/stop")
    @Operation(summary = "Останов монитора обработки",
               description = "Останов монитора обработки с ожиданием завершения процессов, возврат параметров состояния останова монитора обработки")
    @ApiResponses(value = @ApiResponse(responseCode = "200",
                                       description = "Параметры состояния останова монитора обработки",
                                       content = @Content(mediaType = "application/json",
                                                          schema = @Schema(implementation = MonitorStopStatus.class))))
    public ResponseEntity<MonitorStopStatus> stopMonitor() {
        // Stop takes no parameters and is logged before the call, so the log shows the request
        // even if stopping takes time.
        log.info("Request MonitorStop");
        // The service call's result is returned as HTTP 200 with no local error handling.
        return ResponseEntity.ok(processControlService.stopMonitorAPI());
    }

    /**
     * Останов монитора обработки V2
     *
     * @return Параметры состояния останова монитора обработки
     */
    @PutMapping("/control/v2/monitor/stop")
    @Operation(summary = "Останов монитора обработки",
               description = "Останов монитора обработки с ожиданием завершения процессов, возврат параметров состояния останова монитора обработки")
    @ApiResponses(value = @ApiResponse(responseCode = "200",
                                       description = "Параметры состояния останова монитора обработки",
                                       content = @Content(mediaType = "application/json",
                                                          schema = @Schema(implementation = MonitorStopStatusV2.class))))
    public ResponseEntity<MonitorStopStatusV2> stopMonitorV2() {
        // Same as v1 stop but returns the V2 stop status from its own service method.
        log.info("Request MonitorStopV2");
        return ResponseEntity.ok(processControlService.stopMonitorAPIV2());
    }

    /**
     * Статистика обработчиков
     *
     * @return Описание статистики обработчиков на текущий момент
     */
    @GetMapping("/stat/v1/processes")
    @Operation(summary = "Статистика обработчиков",
               description = "Описание статистики обработчиков на текущий момент")
    @ApiResponses(value = @ApiResponse(responseCode = "200",
                                       description = "Описание статистики обработчиков",
                                       content = @Content(mediaType = "application/json",
                                                          schema = @Schema(implementation = MonitorStat.class))))
    public ResponseEntity<?> processStat() {
        // Unlike the other endpoints, this one catches every Exception, so any failure in building
        // statistics becomes a normal response.
        log.info("Request processStat");

        try {
            // On success the monitor statistics object from the process manager is the body.
            return ResponseEntity.ok(processManagerService.getMonitorStat());
        } catch (Exception e) {
            String msg = e.getMessage();
            log.trace("Request processStat error: {}", msg);
            // As with processing config, a failure is reported as HTTP 200 with an ApiResult
            // carrying code 1 and the message.
            return ResponseEntity.ok(new ApiResult(1, msg));
        }
    }

    /**
     * Статистика обработчиков V2
     *
     * @return Описание статистики обработчиков на текущий момент
     */
    @GetMapping("/stat/v2/processes")
    @Operation(summary = "Статистика обработчиков",
               description = "Описание статистики обработчиков на текущий момент")
    @ApiResponses(value = @ApiResponse(responseCode = "200",
                                       description = "Описание статистики обработчиков",
                                       content = @Content(mediaType = "application/json",
                                                          schema = @Schema(implementation = MonitorStat.class))))
    public ResponseEntity<?> processStatV2() {
        // Delegates to the v1 handler, so v2 statistics have the same shape and the same catch-all
        // error handling.
        return processStat();
    }

}
