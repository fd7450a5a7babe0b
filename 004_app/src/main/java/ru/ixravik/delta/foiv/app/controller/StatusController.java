/*
 * Serves REST endpoints under /foiv/status/v1 that read and change two shared flags kept in
 * Storage: whether the processing handler is running (PRC_STATUS) and whether the profile is being
 * edited (PROFILE_EDIT). Status reads go through StatusService and come back as "true" or "false"
 * text. Writes go straight to Storage.setItemWithLogError, and a non-null return from it is sent
 * back as the body of a 500 response. A successful change is followed by a NotifyService message,
 * and starting or stopping the process is also bracketed by a begin/end action entry in
 * LoggerService. Switching editing on is refused while the process flag is true.
 */
package ru.ixravik.delta.foiv.app.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.service.StatusService;
import ru.ixravik.delta.foiv.common.storage.Storage;
import ru.ixravik.delta.foiv.common.storage.StorageItem;
import ru.ixravik.delta.foiv.profile.service.ProfileService;
import ru.ixravik.delta.foiv.profile.utility.ProfileUtil;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;
import ru.ixravik.delta.foiv.shellapi.service.NotifyService;

@RestController
@RequestMapping(value="/foiv/status/v1")
@Tag(name="Состояние", description = "Методы для получения информации о состоянии компонентов")
public class StatusController {
    private final static Logger log = LoggerFactory.getLogger(StatusController.class);

    private final NotifyService notifyService;
    private final LoggerService loggerService;
    private final StatusService statusService;
    private final ProfileService profileService;

    /**
     * Spring injects all four collaborators through this constructor, the class's only one, so the
     * fields are set once and never reassigned.
     */
    public StatusController(NotifyService notifyService, LoggerService loggerService, StatusService statusService, ProfileService profileService) {
        this.notifyService = notifyService;
        this.loggerService = loggerService;
        this.statusService = statusService;
        this.profileService = profileService;
    }

    @GetMapping(value = "/process/canstart")
    @Operation(summary = "Получение признака возможности запуска обработчика",
            description = "Возврат признака возможности запуска обработчика")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Признак возможности запуска обработчика (True/False)",
                    content = {@Content(mediaType = MediaType.TEXT_PLAIN_VALUE)})
    })
    public String getCanProcessStart() {
        // Returns the text form of StatusService.canStartProcess(), for example "true", through
        // the private helper shared with the other plain-text readers.
        return canProcessStart();
    }

    @GetMapping(value = "/process")
    @Operation(summary = "Получение признака запуска обработчика",
            description = "Возврат признака запуска обработчика")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Признак запуска обработчика (True/False)",
                    content = {@Content(mediaType = MediaType.TEXT_PLAIN_VALUE)})
    })
    public String getProcessStatus() {
        return getProcessState();
    }
    @GetMapping(value = "/process/checkstate")
    @Operation(summary = "Проверка возможности запуска обработчика и установка признака",
            description = "Возврат текста сообщений о проблемах препятствующих запуску процесса обработки")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Многострочный текст сообщений об ошибках профиля и окружения",
                    content = {@Content(mediaType = MediaType.TEXT_PLAIN_VALUE)}),
            @ApiResponse(responseCode = "204", description = "Ошибок нет, запуск обработчика возможен",
                    content = {@Content()})
    })
    public ResponseEntity<?> getProcessErrors() {
        // A null result means no problems were found, so the method answers 204 with no body; any
        // other string is the multi-line problem text and goes back with 200.
        String errs = profileService.checkProfileSetState(true);
        if (errs != null)
            return ResponseEntity.ok(errs);
        return ResponseEntity.noContent().build();
    }

    @GetMapping(value = "/edit")
    @Operation(summary = "Получение признака редактирования профиля",
            description = "Возврат признака редактирования профиля")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Признак редактирования профиля (True/False)",
                    content = {@Content(mediaType = MediaType.TEXT_PLAIN_VALUE)})
    })
    public String getEditStatus() {
        return getEditState();
    }

    @PostMapping(value = "/edit/reset")
    @Operation(summary = "Сброс признака редактирования профиля",
            description = "Сброс признака состояния редактирования профиля")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "ok",
                    content = {@Content}),
            @ApiResponse(responseCode = "500", description = "Ошибка при сбросе признака редактирования",
                    content = {@Content(mediaType = MediaType.TEXT_PLAIN_VALUE)})
    })
    public ResponseEntity<?> resetEditStatus() {
        // Clearing the flag does not depend on the process state, unlike setting it in
        // putEditStatus. EDIT_END is sent only after the write succeeds, so listeners never hear
        // of an edit end that was not stored.
        String err = Storage.setItemWithLogError(StorageItem.PROFILE_EDIT, false);
        if (err != null)
            return ResponseEntity.internalServerError().body(err);
        notifyService.sendMessage(NoticeTopic.EDIT_END, "");
        return ResponseEntity.ok().build();
    }

    @PutMapping(value = "/edit")
    @Operation(summary = "Установка состояния редактирования профиля",
            description = "Установка состояния редактирования профиля")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Состояние редактирования профиля (True/False)",
                    content = {@Content(mediaType = MediaType.TEXT_PLAIN_VALUE)}),
            @ApiResponse(responseCode = "500", description = "Ошибка при установке состояния редактирования",
                    content = {@Content(mediaType = MediaType.TEXT_PLAIN_VALUE)})
    })
    public ResponseEntity<?> putEditStatus(@Parameter(description = "состояние редактирования, true(по умолчанию)/false")
                                           @RequestParam(value = "edit", required = false, defaultValue = "true") boolean edit) {
        // The process flag is read directly from Storage and cast. A null value, when the item was
        // never set, counts as not running, so editing may be switched on.
        Boolean cfg = (Boolean)Storage.getItem(StorageItem.PRC_STATUS);
        // Editing can only be switched on while the process is not running
        if (!edit || cfg==null || !cfg) {
            // Reached when switching editing off, which is always allowed, or when switching it on
            // while the process is not running. The notification topic follows the requested
            // value: true sends EDIT_BEGIN and false sends EDIT_END.
            String err = Storage.setItemWithLogError(StorageItem.PROFILE_EDIT, edit);
            if (err != null)
                return ResponseEntity.internalServerError().body(err);
            notifyService.sendMessage(edit ? NoticeTopic.EDIT_BEGIN : NoticeTopic.EDIT_END, "");
        }
        // The reply is the edit state read back through StatusService, not the requested value.
        // For example, with edit=true while the process runs, nothing is written or sent and the
        // answer is still 200 with the current state, e.g. "false", so callers must compare the
        // body with what they asked for.
        return ResponseEntity.ok(getEditState());
    }

    @PutMapping(value = "/process")
    @Operation(summary = "Установка состояния запуска обработчика",
            description = "Установка состояния запуска обработчика с журналированием операции и передаяей уведомления")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Состояние запуска обработчика (True/False)",
                    content = {@Content(mediaType = MediaType.TEXT_PLAIN_VALUE)}),
            @ApiResponse(responseCode = "500", description = "Ошибка при установке состояния запуска обработчика",
                    content = {@Content(mediaType = MediaType.TEXT_PLAIN_VALUE)})
    })
    public ResponseEntity<?> putProcessStatus(@Parameter(description = "состояние запуска обработчика, true(по умолчанию)/false")
                                              @RequestParam(value = "run", required = false, defaultValue = "true") boolean run) {
        // The action entry is opened before the write so that a failure can be recorded against
        // the same id. Both outcomes below close it with logActionEnd, as ACTION_ERROR with the
        // storage message or as EXECUTED.
        Long id = loggerService.logActionBegin(run ? PluginActions.FOIV_PROCESS_START :
                                                     PluginActions.FOIV_PROCESS_STOP);
        String err = Storage.setItemWithLogError(StorageItem.PRC_STATUS, run);
        if (err != null) {
            loggerService.logActionEnd(id, err, ActionStates.ACTION_ERROR);
            return ResponseEntity.internalServerError().body(err);
        }
        loggerService.logActionEnd(id, run ? "Выполняется запуск процесса обработки" : "Выполняется останов процесса обработки", ActionStates.EXECUTED);
        // The notification goes out only after the flag is stored and the log entry is closed. A
        // failed write therefore produces a logged error but no PRC_START or PRC_STOP message.
        notifyService.sendMessage(run ? NoticeTopic.PRC_START : NoticeTopic.PRC_STOP, "");
        // As with editing, the body is the state read back through StatusService rather than the
        // run parameter.
        return ResponseEntity.ok(getProcessState());
    }

    @PutMapping(value = "/profile")
    @Operation(hidden = true)
    public ResponseEntity<?> putProfileStatus(@RequestParam(value = "ok", required = false, defaultValue = "true") boolean ok) {
        // setProfileState returns the state in effect after the call. The check below fails
        // whenever that differs from the requested value: ok=true with a result of false gives 500
        // "Ошибка установки, состояние: false", while a matching result gives 200 "true" or
        // "false".
        boolean state = ProfileUtil.setProfileState(ok);
        if ((ok && !state) || (!ok && state))
            return ResponseEntity.internalServerError().body("Ошибка установки, состояние: " + state);
        return ResponseEntity.ok(Boolean.toString(state));
    }

    @GetMapping(value = "/dbinfo")
    @Operation(hidden = true)
    public ResponseEntity<?> getDbInfo() {
        // Hidden from the OpenAPI description, this returns whatever getDbVersion produces as a
        // 200 body, with no error handling here.
        return ResponseEntity.ok(statusService.getDbVersion());
    }
    @GetMapping(value = "/dbinfo2")
    @Operation(hidden = true)
    public ResponseEntity<?> getDbInfo2() {
        // Same as getDbInfo but backed by getDbVersion2.
        return ResponseEntity.ok(statusService.getDbVersion2());
    }

    private String getEditState() {
        // Converts the service's edit flag to "true" or "false", the format that getEditStatus and
        // putEditStatus both return.
        return Boolean.toString(statusService.isProfileEdit());
    }

    private String getProcessState() {
        // Shared by getProcessStatus and putProcessStatus, so both report the running flag in the
        // same text form.
        return Boolean.toString(statusService.getProcessStatus());
    }

    private String canProcessStart() {
        // Used only by getCanProcessStart; the decision itself is made entirely inside
        // StatusService.canStartProcess().
        return Boolean.toString(statusService.canStartProcess());
    }
}
