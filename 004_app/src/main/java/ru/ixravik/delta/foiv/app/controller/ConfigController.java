/*
 * Exposes configuration, diagnostics and test operations of the extension as a REST controller
 * under /foiv/config/v1. Most handlers forward one call to an injected service and wrap its result
 * in a response: URLs, version and date, developer parameters, sign keys and certificates, and the
 * current user. Hidden endpoints cover other work: they rewrite the property file, start and stop
 * test scheduler tasks, and drive the WebSocket connection, notices, mail and the action logger.
 * They also list or unpack 7-Zip archives, and both archive handlers first check paths against the
 * ROOT work directory. The controller holds no mutable state of its own, so requests share only
 * what the injected services hold.
 */
package ru.ixravik.delta.foiv.app.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.SchemaProperty;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.foiv.app.service.impl.WebSocketServiceImpl;
import ru.ixravik.delta.foiv.common.dto.FileInfo;
import ru.ixravik.delta.foiv.common.dto.SignKeyData;
import ru.ixravik.delta.foiv.common.dto.UserInfo;
import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.exception.DeltaTokenAccessException;
import ru.ixravik.delta.foiv.common.exception.DeltaTokenException;
import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.Event;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.DeltaTokenService;
import ru.ixravik.delta.foiv.common.service.ScheduledTaskService;
import ru.ixravik.delta.foiv.common.service.SevenZipArchiveService;
import ru.ixravik.delta.foiv.common.service.SystemDbService;
import ru.ixravik.delta.foiv.common.service.UserService;
import ru.ixravik.delta.foiv.common.task.TestProcTask;
import ru.ixravik.delta.foiv.common.utility.exception.PropException;
import ru.ixravik.delta.foiv.profile.service.ProfileService;
import ru.ixravik.delta.foiv.profile.utility.ProfileUtil;
import ru.ixravik.delta.foiv.shellapi.model.notification.NoticeMessage;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;
import ru.ixravik.delta.foiv.shellapi.service.NotifyService;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

@RestController
@RequestMapping("/foiv/config/v1")
@Tag(name = "Конфигурация", description = "Методы для получения конфигурационной информации")
public class ConfigController {

  /**
   * Class-level SLF4J logger; logInfo writes at trace level through it, so its output appears only
   * when trace is enabled for this class.
   */
  private static final Logger   log = LoggerFactory.getLogger(ConfigController.class);

  /**
   * Service collaborators, all set once in the constructor and never reassigned; every handler
   * reaches application state only through them.
   */
  private final ConfigService configService;
  private final UserService userService;
  private final ScheduledTaskService taskService;
  private final WebSocketServiceImpl webSocketService;
  private final SystemDbService systemDbService;
  private final ProfileService profileService;
  private final ShellService shellService;
  private final SevenZipArchiveService sevenZip;
  private final DeltaTokenService deltaTokenService;
  private final NotifyService notifyService;
  private final LoggerService loggerService;


  /**
   * Single constructor, so Spring uses it for injection; the parameter order differs from the
   * field order, but each argument is assigned to its matching field by name.
   */
  public ConfigController(UserService userService,
                          ConfigService configService,
                          ScheduledTaskService taskService,
                          WebSocketServiceImpl webSocketService,
                          SystemDbService systemDbService, ProfileService profileService,
                          ShellService shellService, SevenZipArchiveService sevenZip,
                          DeltaTokenService deltaTokenService, NotifyService notifyService, LoggerService loggerService) {
    this.userService = userService;
    this.configService = configService;
    this.taskService = taskService;
    this.webSocketService = webSocketService;
    this.systemDbService = systemDbService;
    this.profileService = profileService;
    this.shellService = shellService;
    this.sevenZip = sevenZip;
    this.deltaTokenService = deltaTokenService;
    this.notifyService = notifyService;
    this.loggerService = loggerService;
  }

  @Operation(summary = "Получение URL оболочки",
            description = "Возврат URL оболочки в виде строки с указанием " +
              "необязательного пути (по умолчанию нет) и протокола (по умолчанию http)")
  @ApiResponses(value = {
    @ApiResponse(responseCode = "200", description = "URL оболочки для заданного протокола и пути (если указаны)")
  })
  @GetMapping(value = "/shellurl", produces = MediaType.TEXT_PLAIN_VALUE)
  public ResponseEntity<String> getShellUrl(@Parameter(description = "путь в URL, по умолчанию: отсутствует")
                                            @RequestParam(value = "path", defaultValue = "", required = false)
                                            String path,
                                            @Parameter(description = "протокол в URL, по умолчанию: http")
                                            @RequestParam(value = "protocol", defaultValue = "", required = false)
                                            String protocol) {
    // When a parameter is omitted it arrives as an empty string, and makeShellUri decides what
    // that means; toASCIIString returns the URI with any non-ASCII characters percent-encoded, so
    // the plain-text body is always ASCII.
    return ResponseEntity.ok(configService.makeShellUri(path, protocol).toASCIIString());
  }

  @Operation(summary = "Получение URL расширения",
            description = "Возврат URL расширения в виде строки с указанием " +
              "необязательного пути (по умолчанию нет) и протокола (по умолчанию http)")
  @ApiResponses( value = {
    @ApiResponse(responseCode = "200", description = "URL расширения для заданного протокола и пути (если указаны)")
  })
  @GetMapping(value = "/localurl", produces = MediaType.TEXT_PLAIN_VALUE)
  public ResponseEntity<String> getLocalUrl(@Parameter(description = "путь в URL, по умолчанию: отсутствует")
                                            @RequestParam(value = "path", defaultValue = "", required = false)
                                          String path,
                                            @Parameter(description = "протокол в URL, по умолчанию: http")
                                            @RequestParam(value = "protocol", defaultValue = "", required = false)
                                          String protocol) {
    // Same contract as getShellUrl but built by makeLocalUri: empty path or protocol strings are
    // passed through unchanged, and the result is rendered as an ASCII-only URI string.
    return ResponseEntity.ok(configService.makeLocalUri(path, protocol).toASCIIString());
  }

  @Operation(summary = "Получение описания текущего пользователя",
             description = "Возврат описания текущего пользователя в виде JSON в структуре UserInfo")
  @ApiResponses(value = {
          @ApiResponse(responseCode = "200", description = "Описание текущего пользователя",
                       content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                                          schema = @Schema(implementation = UserInfo.class))
          ),
          @ApiResponse(responseCode = "500", description = "Ошибка получения описания текущего пользователя",
                       content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE,
                                          schema = @Schema(implementation = String.class))
          )
  })
  @GetMapping(value = "/user")
  public ResponseEntity<?> getCurrentUser() {

    // Declared outside the try so the value from getUser can be used after the catch block returns
    // on failure.
    UserInfo userInfo;
    try {
       // Any exception from getUser, checked or runtime, is caught below and turned into a 500
       // with a plain-text message instead of propagating to Spring's error handling.
       userInfo = userService.getUser();
    } catch (Exception e) {
      log.error(e.getMessage());
      return ResponseEntity.internalServerError().body("Ошибка при получении текущего пользователя: " + e.getMessage());
    }
    // A null user is not treated as an error: it is logged as "null" and returned with status 200
    // and an empty body.
    log.debug("getCurrentUser: userInfo '{}'", userInfo != null ? userInfo.toString() : "null");
    return ResponseEntity.ok(userInfo);
  }

  /**
   * Returns void, so Spring answers 200 with no body; the flag only chooses which message is
   * logged and whether logInfo runs, and no logger level is changed here.
   */
  @Operation(hidden = true)
  @PostMapping(value = "/banner/logger")
  public void putBannerLogger(@RequestParam(value = "onoff", required = false, defaultValue = "false") boolean onoff) {
    log.debug("Request Put Banner Logger: '{}'", onoff);
    if (onoff) {
      log.warn("Log Trace Enabled");
      // The diagnostic dump is written at trace level, so with trace disabled for this class this
      // call produces no visible output even though the warning above does.
      logInfo();
    } else {
      log.info("Log Trace Disabled");
    }
  }

  @Operation(summary = "Получение номера версии расширения", description = "Возврат строки с номером версии расширения")
  @ApiResponses( value = {
          @ApiResponse(responseCode = "200", description = "Номер версии расширения",
            content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE,
                    schema = @Schema(implementation = String.class, description = "версия в формате x.y.z[suffix]"))
          )
  })
  @GetMapping(value = "/plugin/version", produces = MediaType.TEXT_PLAIN_VALUE)
  public ResponseEntity<String> getPluginVersion() {
    // Returns the version string from ConfigService unchanged; no parsing or validation of the
    // x.y.z form happens here.
    return ResponseEntity.ok(configService.getPluginVersion());
  }

  @Operation(summary = "Получение даты выпуска расширения", description = "Возврат строки с датой выпуска расширения")
  @ApiResponses( value = {
          @ApiResponse(responseCode = "200", description = "Дата выпуска расширения",
                  content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE,
                          schema = @Schema(implementation = String.class, description = "дата в формате dd.mm.yyyy"))
          )
  })
  @GetMapping(value = "/plugin/date", produces = MediaType.TEXT_PLAIN_VALUE)
  public ResponseEntity<String> getPluginDate() {
    // Returns the release date string from ConfigService unchanged as plain text.
    return ResponseEntity.ok(configService.getPluginDate());
  }

  /**
   * Public so it can be called outside a request; it queries ConfigService, SystemDbService and
   * ProfileService on every call, even when trace output would be discarded.
   */
  public void logInfo() {
    log.trace("========== FOIV INFO ==========");
    log.trace("Delta-KO   : {}/{}", configService.getPluginVersion(), configService.getPluginDate());
    // Reports the JVM default locale and charset, which decide how text is encoded where no
    // charset is given explicitly.
    log.trace("Locale     : {}, Charset: {}", Locale.getDefault(), Charset.defaultCharset().displayName());
    log.trace("DB Url     : {}", configService.getDbUrl());
    log.trace("DB Version : {}", systemDbService.getDbVersion());
    log.trace("Profile    : {}", profileService.getProfileJSON());
  }

  @Operation(summary = "Получение значения параметра разработчика",
             description = "Возврат значения параметра разработчика " +
                           "(группа delta.foiv) из файла конфигурации")
  @ApiResponses( value = {
          @ApiResponse(responseCode = "200", description = "Значение параметра разработчика, пусто для не заданных",
                  content = @Content(schemaProperties = {
                          @SchemaProperty(name = "name", schema = @Schema(description = "имя параметра без префикса", implementation = String.class)),
                          @SchemaProperty(name = "value", schema = @Schema(description = "значение параметра", implementation = String.class))
                  })
          )
  })
  @GetMapping(value = "/parameter/{name}", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<?> getConfigProp(@Parameter(description = "имя параметра разработчика без префикса группы")
                                         @PathVariable(name = "name") String name) {
    // The name is the path segment without the group prefix;
    // ConfigService.getDeltaFoivConfigStringValue is asked for it with an empty-string default.
    log.debug("Request ConfigProp: {}", name);
    String value = configService.getDeltaFoivConfigStringValue(name, "");
    // Map.of rejects null values with a NullPointerException, so a null from the service is
    // replaced by an empty string; for example, an unknown name "abc" yields
    // {"name":"abc","value":""}.
    Map<String, Object> namevalue = Map.of("name", name, "value", value == null ? "" : value);
    return ResponseEntity.ok(namevalue);
  }

  @Operation(summary = "Получение описания ключевых систем",
             description = "Возврат списка описаний ключевых систем " +
                           "(имя ключа и список сертификатов)")
  @ApiResponses(value = {
          @ApiResponse(responseCode = "200", description = "Список описаний ключевых систем",
                       content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                                          array = @ArraySchema(schema = @Schema(implementation = SignKeyData.class)))
          ),
          @ApiResponse(responseCode = "500", description = "Ошибка получения описаний ключевых систем",
                       content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE,
                                          schema = @Schema(implementation = String.class))
          )
  })
  @GetMapping(value = "/signkeys")
  public ResponseEntity<?> getSignKeyDesc(
          @Parameter(hidden = true, description = "признак возврата пустого списка")
          @RequestParam(value = "empty", defaultValue = "false", required = false) boolean empty,
          @Parameter(hidden = true, description = "признак генерации ошибки")
          @RequestParam(value = "error", defaultValue = "false", required = false) boolean error) {

    // The hidden flags are checked in this order: error wins over empty, so error=true&empty=true
    // still returns the 500 text, and only with error=false does empty=true give an empty JSON
    // list without calling ShellService.
    if (!error) {
      if (empty) {
        return ResponseEntity.ok(new ArrayList<SignKeyData>());
      } else {
        // Normal path when both flags are false: the list from ShellService is returned as is,
        // whatever its size.
        List<SignKeyData> keys = shellService.getSignKeyDesc();
        return ResponseEntity.ok(keys);
      }
    } else {
      return ResponseEntity.internalServerError().body("error 500 get keys");
    }

  }

  @Operation(summary = "Получение имен ключей",
             description = "Возврат списка имен ключей ключевых систем")
  @ApiResponses(value = {
          @ApiResponse(responseCode = "200", description = "Список имен ключей ключевых систем",
                       content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                                          array = @ArraySchema(schema = @Schema(description = "имя ключа",
                                            implementation = String.class)))
          )
  })
  @GetMapping(value = "/signkeys/keys")
  public ResponseEntity<?> getSignKeys() {
    // The key names come straight from ShellService and are serialized as a JSON array.
    return ResponseEntity.ok(shellService.getSignKeys());
  }

  @Operation(summary = "Получение списка сертификатов",
             description = "Возврат списка идентификаторов сертификатов по имени ключа ключевой системы, " +
                           "пустой список для неизвестного ключа")
  @ApiResponses(value = {
          @ApiResponse(responseCode = "200", description = "Список идентификаторов сертификатов для ключа",
                       content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                                          array = @ArraySchema(schema = @Schema(description = "идентификатор сертификата",
                                            implementation = String.class)))
          )
  })
  @GetMapping(value = "/signkeys/certs")
  public ResponseEntity<?> getSignKeyCerts(@Parameter(description = "имя ключа ключевой системы")
                                           @RequestParam("key") String key) {
    // The key parameter is required, so a request without it is rejected by Spring before this
    // method runs; an unknown key is passed on to ShellService, which per the API description
    // yields an empty list.
    return ResponseEntity.ok(shellService.getSignCerts(key));
  }

  @Operation(summary = "Получение списка ИТВ с порядковыми номерами сортировки по умолчанию",
             description = "Возврат списка описаний ИТВ с порядковыми номерами сортировки по умолчанию")
  @ApiResponses(value = {
          @ApiResponse(responseCode = "200", description = "Список описаний ИТВ с порядковыми номерами",
                       content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                                          array = @ArraySchema(schema = @Schema(description = "список описаний ИТВ",
                                            implementation = String.class)))
          )
  })
  @GetMapping(value = "/itv/order")
  public ResponseEntity<?> getFoivItvOrder() {
    // Static utility call with no injected state; the returned list is serialized to JSON as is.
    return ResponseEntity.ok(ProfileUtil.getFoivItvOrder());
  }

  @Operation(summary = "Обновление Дельта-токена",
    description = "Обновление Дельта-токена в сетевом режиме администратором или суперпользователем")
  @ApiResponses(value = {
    @ApiResponse(responseCode = "200", description = "Дельта-токен обновлен"),
    @ApiResponse(responseCode = "204", description = "Не сетевой режим, не выполнено"),
    @ApiResponse(responseCode = "401", description = "Операция запрошена не администратором и не суперпользователем, не выполнено"),
    @ApiResponse(responseCode = "500", description = "Ошибка обновления Дельта-токена",
                 content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE,
                                    schema = @Schema(implementation = String.class))
    )
  })
  @PutMapping("deltatoken/refresh")
  public ResponseEntity<?> refreshDeltaToken() {
    // Mode check comes first, so outside LDAP mode the token service is never called and the
    // client gets 204 with no body.
    if (!configService.isModeLdap()) {
      return ResponseEntity.noContent().build();
    }
    try {
      // DeltaTokenService decides whether the caller may refresh; its exceptions are mapped below
      // to 500 with the message for a refresh failure and 401 with no body for an access refusal.
      deltaTokenService.refreshDeltaTokenAsAdmin();
      return ResponseEntity.ok().build();
    } catch (DeltaTokenException e) {
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
    } catch (DeltaTokenAccessException e) {
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    }
  }

  @Operation(hidden = true)
  @PostMapping("/props/update")
  public ResponseEntity<?> updatePropFile(@Parameter(description = "параметры для изменения")
                                            @RequestBody Map<String, Object> props) {
    // The whole request map is logged at info level before any change is attempted.
    log.info("Request updatePropFile props: {}", props.toString());
    Properties properties = new Properties();
    // Copies every JSON entry into a Properties object; values keep their deserialized types, so
    // numbers or booleans from the JSON are stored as non-string objects.
    properties.putAll(props);
    try {
      // The arguments true and ".back" are passed as they stand; a PropException from the update
      // becomes a 500 whose body is the exception message.
      configService.updatePropFile(properties, true, ".back");
    } catch (PropException e) {
      log.error("Request updatePropFile props: {}", e.getMessage());
      return ResponseEntity.internalServerError().body(e.getMessage());
    }
    // Success is signalled by status 200 with an empty string body.
    return ResponseEntity.ok("");
  }

  @Operation(hidden = true)
  @PutMapping("task")
  public ResponseEntity<?> startTask(@RequestParam(value = "name", required = true) String name,
                                     @RequestParam(value = "delay", defaultValue = "10", required = false) int delay) {
    try {
      // Builds a TestProcTask from the name, the delay (10 when omitted) and true, and schedules
      // it with a fixed delay of 120; any exception is reported to the client as 400 with its
      // message.
      taskService.startProcessingTaskWithFixedDelay(new TestProcTask(name, delay, true), 120);
    } catch (Exception e) {
      return ResponseEntity.badRequest().body(e.getMessage());
    }
    // The reply echoes the task name followed by the scheduler's own description on the next line.
    return ResponseEntity.ok("Started: " + name + "\n" + taskService.getProcessingSchedulerInfo());
  }


  @Operation(hidden = true)
  @PutMapping("task/shutdown")
  public ResponseEntity<?> shutdownTask() {
    try {
      // Stops all processing tasks through the task service; any exception becomes a 400 with the
      // exception message.
      taskService.stopAllProcessingTask();
    } catch (Exception e) {
      return ResponseEntity.badRequest().body(e.getMessage());
    }
    return ResponseEntity.ok("Shutdown");
  }

  @Operation(hidden = true)
  @PutMapping("task/cancel")
  public ResponseEntity<?> cancelTask() {
    try {
      // Cancels all tasks known to the task service; as with shutdown, failure is reported as 400
      // rather than 500.
      taskService.cancelAllTask();
    } catch (Exception e) {
      return ResponseEntity.badRequest().body(e.getMessage());
    }
    return ResponseEntity.ok("Cancel");
  }

  @Operation(hidden = true)
  @PutMapping("/message")
  public String sendMessage(@RequestParam(value = "msg", required = true) String msg,
                            @RequestParam(value = "topic", required = true) String topic) {
    // The notice is built with a null third argument and sent as its toString form; the boolean
    // result is turned into the plain strings "ok" or "fail" instead of an HTTP error status.
    boolean ok = webSocketService.sendMessage(new NoticeMessage(topic, msg, null).toString());
    return ok ? "ok" : "fail";
  }

  @Operation(hidden = true)
  @PutMapping("/message/connect")
  public String connect() {
    // Returns "ok" after the call regardless of whether the connection succeeded, since connect
    // returns nothing here.
    webSocketService.connect();
    return "ok";
  }

  @Operation(hidden = true)
  @PutMapping("/message/disconnect")
  public String disconnect() {
    // Like connect, always replies "ok" once disconnect returns normally.
    webSocketService.disconnect();
    return "ok";
  }

  @Operation(hidden = true)
  @GetMapping("/profile/user")
  public ResponseEntity<?> getUser() {
    // Returns the shell's view of the user, as opposed to /user, which goes through UserService.
    return ResponseEntity.ok(shellService.getShellUser());
  }

  @Operation(hidden = true)
  @GetMapping("/7zip/list")
  public ResponseEntity<?> getZipList(@RequestParam(value = "archname", required = true) String archname) {
    List<String> files = new ArrayList<>();
    log.debug("getZipList: '{}'", archname);
    // The archive name is used as a file system path; a relative name is resolved against the
    // process working directory by the check below.
    File arch = new File(archname);
    // Paths outside the ROOT work directory are rejected with 400 before the file system is
    // touched any further.
    if (!isInWorkDir(arch.toPath())) {
      log.warn("getZipList: illegal path");
      return ResponseEntity.badRequest().body("illegal path");
    }
    // A missing path or a directory is not an error: the list stays empty and the client gets 200
    // with [].
    if (arch.isFile()) {
      List<FileInfo> fileInfos = sevenZip.getArchFileList(arch);
      // Only the file names are kept from each FileInfo, in the order the archive service returned
      // them.
      files = fileInfos.stream().map(FileInfo::getFileName).collect(Collectors.toList());
    }
    return ResponseEntity.ok(files);
  }

  @Operation(hidden = true)
  @PutMapping("/7zip/unpack")
  public ResponseEntity<?> unpackZip(@RequestParam(value = "archname", required = true) String archname,
                              @RequestParam(value = "filename", required = true) String filename) {
    log.debug("unpackZip: '{}'/'{}'", archname, filename);
    File arch = new File(archname);
    Path file = Paths.get(filename);
    // Both the archive and the target file must lie under ROOT; if either fails the check, nothing
    // is unpacked and 400 is returned.
    if (!isInWorkDir(arch.toPath()) || !isInWorkDir(file)) {
      log.warn("unpackZip: illegal path");
      return ResponseEntity.badRequest().body("illegal path");
    }
    FileInfo fileInfo = null;
    if (arch.isFile()) {
      // The target path is split into its parent directory and its last name element, which are
      // passed to the archive service as the output location and the entry to extract.
      fileInfo = sevenZip.unpackFile(arch, file.getParent(), file.getFileName().toString());
    }
    // A null FileInfo, either because the archive is not a regular file or because the service
    // found nothing, is reported as the text "not found" with status 200.
    return ResponseEntity.ok(fileInfo == null ? "not found" : fileInfo.getFileName());
  }

  private boolean isInWorkDir(Path path) {
    // Both sides are made absolute and normalized before comparison, so ".." segments are resolved
    // first; Path.startsWith compares whole name elements, so with ROOT /w the path /w/a/../b
    // passes as /w/b, /w/../x fails, and /wx does not count as being inside /w.
    return path.toAbsolutePath().normalize().startsWith(configService.getPathDir(FoivDir.ROOT).toAbsolutePath().normalize());
  }

  @Operation(hidden = true)
  @PutMapping("/notice/async")
  public ResponseEntity<?> asyncNoticeSend(@RequestParam(value = "topic", required = false, defaultValue = "TEST") String topic,
                                    @RequestParam(value = "text", required = false, defaultValue = "") String text) {
    log.debug("asyncNoticeSend: '{}'/'{}'", topic, text);
    // The topic text is looked up in NoticeTopic, with "TEST" used when the parameter is omitted;
    // a null result means the name is unknown and leads to 400.
    NoticeTopic nt = NoticeTopic.getNoticeTopic(topic);
    if (nt == null) {
      log.warn("asyncNoticeSend: illegal topic");
      return ResponseEntity.badRequest().body("illegal topic");
    }
    // Handed to the notify service's async send; the "ok" reply confirms only that the call
    // returned.
    notifyService.asyncSendMessage(nt, text);
    log.debug("asyncNoticeSend: sended");
    return ResponseEntity.ok("ok");
  }

  @Operation(hidden = true)
  @PutMapping("/logger/async")
  public ResponseEntity<?> asyncLogger(@RequestParam(value = "actionid", required = true) String actionId,
                                @RequestParam(value = "msg", required = true) String msg,
                                @RequestParam(value = "actionstate", required = true) String actionState,
                                @RequestParam(value = "eventmsg", required = false, defaultValue = "") String eventMsg,
                                @RequestParam(value = "eventsource", required = false, defaultValue = "") String eventSource,
                                @RequestParam(value = "eventstate", required = false, defaultValue = "") String eventState) {
    log.debug("asyncLogger: {}/{}", actionId, msg);
    // Validation runs in this fixed order: action id, then a non-empty message, then action state;
    // the first failure returns its own 400 text and the later checks are skipped.
    Optional<PluginActions> action = PluginActions.fromString(actionId);
    if (action.isEmpty()) {
      log.warn("asyncLogger: illegal action");
      return ResponseEntity.badRequest().body("illegal action");
    }
    if (msg.isEmpty()) {
      log.warn("asyncLogger: no message");
      return ResponseEntity.badRequest().body("no message");
    }
    Optional<ActionStates> state = ActionStates.fromString(actionState);
    if (state.isEmpty()) {
      log.warn("asyncLogger: illegal action state");
      return ResponseEntity.badRequest().body("illegal action state");
    }
    List<Event> events = null;
    // An event is attached only when message, source and state are all non-blank; if any one of
    // them is blank, the call proceeds with a null event list.
    if (!eventMsg.isBlank() && !eventSource.isBlank() && !eventState.isBlank()) {
      Optional<EventStates> eventStates = EventStates.fromString(eventState);
      // An unknown event state does not reject the request: it is only logged, events stays null,
      // and the action is still logged with status 200, as with eventstate=bogus.
      if (eventStates.isEmpty()) {
        log.warn("asyncLogger: illegal event state");
      } else {
        events = List.of(new Event(eventMsg, eventSource, eventStates.get()));
      }
    }
    // The Optionals are known to be present at this point because each empty case returned above.
    loggerService.asyncLogActionEvents(action.get(), msg, state.get(), events);
    log.debug("asyncLogger: saved");
    return ResponseEntity.ok("ok");
  }

  @Operation(hidden = true)
  @GetMapping("/mail/status")
  public ResponseEntity<?> getMailerStatus() {
    // Maps the mailer's boolean state to the strings "active" or "not active", always with status
    // 200.
    boolean ok = shellService.isMailerActive();
    return ResponseEntity.ok(ok ? "active" : "not active");
  }

  @Operation(hidden = true)
  @PutMapping("/mail/send")
  public ResponseEntity<?> asyncLogger(@RequestParam(value = "topic", required = true) String topic,
                                @RequestParam(value = "msg", required = true) String msg,
                                @RequestParam(value = "conf", required = true) boolean conf,
                                @RequestParam(value = "address", required = true) String address) {
    // The single address is wrapped in a one-element array for the shell mail call, and "ok" is
    // returned once that call returns, without waiting for any delivery result.
    shellService.asyncSendMailToAddress(topic, msg, conf, new String[]{address});
    return ResponseEntity.ok("ok");
  }

}
