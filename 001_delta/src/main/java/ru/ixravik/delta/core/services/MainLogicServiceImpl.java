/*
 * Spring service that turns each operation (upload/transform, XML download, control, print, calc,
 * group calc, evaluate) into a Parameter and funnels it through main0. main0 validates code, date
 * and bik, checks the user's right, then builds a MainLogic in a per-call temp directory. It
 * either produces a result file directly or wraps the instance in an AsyncProcess, which runAsync
 * registers in the static asyncProcesses map under the id issued by the async service. Callers
 * that do not wait fetch the outcome later with result(processId), which succeeds only after the
 * process has exited and then drops its records. Web paths return a ResponseEntity through
 * main_without_exception, service paths return a String map carrying a "status" key through main.
 */
package ru.ixravik.delta.core.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.async.api.AsyncProcessException;
import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.async.api.AsyncProcessResult;
import ru.ixravik.delta.async.service.AsyncProcessService;
import ru.ixravik.delta.async.service.impl.ProcessService;
import ru.ixravik.delta.base.ApplicationProperties;
import ru.ixravik.delta.base.AtomicInteger;
import ru.ixravik.delta.base.ContentType;
import ru.ixravik.delta.base.OperationTime;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.common.service.SecurityService;
import ru.ixravik.delta.core.Config;
import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.core.data.TransFormType;
import ru.ixravik.delta.core.utils.StringUtils;
import ru.ixravik.delta.psd.db.service.UserRoleService;
import ru.ixravik.delta.services.IOUtils;
import ru.ixravik.delta.services.ResponseHelper;

/**
 * Static maps, the lock and the shared digest belong to the class, so every instance and request
 * thread sees the same registered processes and debug flags.
 */
@Service
class MainLogicServiceImpl implements MainLogicService {

    private static final Logger log = LoggerFactory.getLogger(MainLogicServiceImpl.class);

    /**
     * getSessionId reads the session through this injected request, so getUniqueId and therefore
     * every main0 call depends on a current HTTP request, including the service-style overloads.
     */
    @Autowired
    private HttpServletRequest request;
    @Autowired
    private SecurityService securityService;
    @Autowired
    private UserRoleService userRoleService;

    @Autowired
    private FormService formService;
    @Autowired
    private ReportServiceEx reportService;
    @Autowired
    private LoggerServiceEx loggerService;

    /**
     * Only the value 1 enables EVALUATE; with the default 0 an EVALUATE call returns an empty OK
     * response without evaluating anything.
     */
    @Value("${app.deltako.editor.service:0}")
    private int evaluateEnabled;

    @Autowired
    private AsyncProcessService asyncProcessService;
    @Autowired
    private ProcessService processService;

    /**
     * Key under which a process id is returned, both in the JSON answer to async web calls and in
     * service maps, and added to results handed to CallbackOnFinish.
     */
    private static final String KEY_PROCESS_ID = "Id";
    /**
     * Serves both as the megabyte divisor in showInfo and as the size of the buffer hashed by
     * getPerformanceIndex.
     */
    private static final int ONE_MEGABYTES = 1024 * 1024;

    // если сервис работает в режиме синхронной обработки
    private static final boolean SYNC_EXECUTE = SysUtils.getenv("DELTA_CORE_SYNC");

    // карта идентификаторов процессов и процессов
    private static final Map<String, AsyncProcess> asyncProcesses = new ConcurrentHashMap<>();
    // блокировка проверки и регистрации процессов
    private static final ReentrantLock registerLock = new ReentrantLock();
    // дополнительное протоколирование
    private static final Map<String, Boolean> jdebug = new ConcurrentHashMap<>();
    // уникльный идентификатор
    private static final AtomicInteger uniqueId = new AtomicInteger.MultiThread();
    // алгоритм хэширования сообщений
    private static final MessageDigest messageDigest;

    static {
        // MessageDigest instances keep internal state, so every user of this shared SHA-1 digest
        // (jdebugId, getPerformanceIndex) locks on it before digesting; if the algorithm lookup
        // fails the field stays null.
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ignored) {
        }
        // Must be assigned before perfomanceIndex below, whose initializer calls
        // getPerformanceIndex and locks on messageDigest; static fields initialize in textual
        // order, so moving that field above this block would make it see an unassigned digest.
        messageDigest = digest;
    }
    // индикатор производительности
    private static final String perfomanceIndex = getPerformanceIndex();

    /**
     * Shared parser for results that are JSON objects; getResponse(String, Status) locks on it
     * while parsing.
     */
    private static final Gson gson = new Gson();
    /**
     * The anonymous TypeToken subclass keeps the generic HashMap<String, String> type so Gson
     * builds a map of strings rather than a raw map.
     */
    private static final Type type = new TypeToken<HashMap<String, String>>() {
    }.getType();

    /**
     * Defers copying the uploaded content until main0 has validated the call, checked rights and
     * created the temp directory to copy into.
     */
    @FunctionalInterface
    private interface UploadFile {
        /**
         * Returns the file written inside tempPath; main0 logs its name and length and passes its
         * path to the transform process.
         */
        File get(File tempPath) throws IOException;
    }

    /**
     * Arguments of one call. The constructor sets the common fields and the per-function factories
     * fill the rest, so fields a function does not use stay null or false. menupath and key_r are
     * never null; code, date and bik are stored as given, and main0 calls isBlank on them, so a
     * null there ends in main0's catch as an error response.
     */
    private static class Parameter {

        final APIFunction function;
        final String clientId;
        final String code;
        final String date;
        final String bik;
        final String frame;
        final String menupath;
        final String key_r;
        /**
         * For EVALUATE this slot carries the debug flag, which makes the evaluation run as an
         * AsyncProcessDebug instead of inline.
         */
        final boolean async;
        /**
         * Set only by the CallbackOnFinish overloads and handed to the AsyncProcess constructors;
         * null everywhere else.
         */
        final AsyncProcess.CallbackAsyncProcess callback;
        /**
         * Chooses runAsyncProcessDaemon over runAsyncProcess in runAsync and is also passed to
         * MainLogic.init_params.
         */
        final boolean daemon;
        /**
         * Formula or form text, used by CALCGR and EVALUATE only.
         */
        String frm;
        /**
         * Set only for MAKEXML and CONTROL, and then emptied rather than null; other functions
         * pass null to init_params.
         */
        String groupcode;
        /**
         * Name of an AsyncProcessMakeXml.Where constant, matched case-insensitively by main0; only
         * MAKEXML sets it, and with a default, so other functions get a null Where.
         */
        String where;
        String group;
        boolean write_control_protocol;
        boolean save;
        boolean ignore_xsd_error;
        UploadFile uploadFile;

        /**
         * menupath and key_r are normalized to empty strings here, so logging and init_params
         * never see null for them.
         */
        private Parameter(APIFunction function, String clientId, String code, String date, String bik, String frame, String menupath, String key_r,
                          boolean async, AsyncProcess.CallbackAsyncProcess callback, boolean daemon) {
            this.function = function;
            this.clientId = clientId;
            this.code = code;
            this.date = date;
            this.bik = bik;
            this.frame = frame;
            this.menupath = emptyIfNull(menupath);
            this.key_r = emptyIfNull(key_r);
            this.async = async;
            this.callback = callback;
            this.daemon = daemon;
        }
    }

    /**
     * Maps each operation to the user right checked in main0; the enum name also prefixes log
     * lines and labels error responses.
     */
    enum APIFunction {

        PRINT(UserRoleService.Function.PRINT),
        TRANSFORM(UserRoleService.Function.TRANSFORM),
        MAKEXML(UserRoleService.Function.MAKEXML),
        CONTROL(UserRoleService.Function.CONTROL),
        CALC(UserRoleService.Function.CALC),
        CALCGR(UserRoleService.Function.CALCGR),
        EVALUATE(UserRoleService.Function.CONTROL);

        final UserRoleService.Function ursFunc;

        APIFunction(final UserRoleService.Function ursFunc) {
            this.ursFunc = ursFunc;
        }
    }

    /**
     * TRANSFORM parameters; groupcode and where stay null, so MAKEXML-only logic is skipped.
     */
    private static Parameter parameter_upload(String clientId, String code, String date, String bik, String frame, UploadFile uploadFile, String menupath,
                                              String key_r, String group, boolean save, boolean ignore_xsd_error, boolean async,
                                              AsyncProcess.CallbackAsyncProcess callback, boolean daemon) {
        Parameter params = new Parameter(APIFunction.TRANSFORM, clientId, code, date, bik, frame, menupath, key_r, async, callback, daemon);
        params.group = group;
        params.save = save;
        params.ignore_xsd_error = ignore_xsd_error;
        params.uploadFile = uploadFile;
        return params;
    }

    /**
     * Web upload: the multipart content is copied to disk only when main0 calls get with the
     * per-call temp path.
     */
    ResponseEntity<?> upload(String clientId, String code, String date, String bik, String frame, MultipartFile multipartFile, String menupath,
                             String key_r, String group, boolean save, boolean ignore_xsd_error, boolean async, boolean daemon) {
        return main_without_exception(parameter_upload(clientId, code, date, bik, frame, new UploadFile() {
            @Override
            public File get(File tempPath) throws IOException {
                return IOUtils.transferFrom(multipartFile, tempPath);
            }
        }, menupath, key_r, group, save, ignore_xsd_error, async, null, daemon));
    }

    /**
     * Service upload: save is forced true and daemon true, and there is no client id, frame or
     * menupath; only async comes from the caller.
     */
    @Override
    public Map<String, String> upload(String code, String date, String bik, InputStream inputStream, String fileName, String key_r, String group,
                                      boolean ignore_xsd_error, boolean async) {
        return main(parameter_upload(null, code, date, bik, null, new UploadFile() {
            @Override
            public File get(File tempPath) throws IOException {
                return IOUtils.transferFrom(inputStream, tempPath.getPath(), fileName);
            }
        }, null, key_r, group, true, ignore_xsd_error, async, null, true));
    }

    /**
     * Forces async true so the call returns at once; the wrapped callback receives the final
     * result map when the process exits.
     */
    @Override
    public Map<String, String> upload(String code, String date, String bik, InputStream inputStream, String fileName, String key_r, String group,
                                      boolean ignore_xsd_error, CallbackOnFinish callback) {
        return main(parameter_upload(null, code, date, bik, null, new UploadFile() {
            @Override
            public File get(File tempPath) throws IOException {
                return IOUtils.transferFrom(inputStream, tempPath.getPath(), fileName);
            }
        }, null, key_r, group, true, ignore_xsd_error, true, getCallbackOnFinish(callback), true));
    }

    /**
     * The stream is consumed inside main0 before any async process starts, so closing it when this
     * call returns does not cut off background work. Failures to open the file come back as an
     * error-status map.
     */
    @Override
    public Map<String, String> upload(String code, String date, String bik, String pathName, String key_r, String group, boolean ignore_xsd_error,
                                      boolean async) {
        File file = new File(pathName);
        try (InputStream inputStream = new FileInputStream(file)) {
            return upload(code, date, bik, inputStream, file.getName(), key_r, group, ignore_xsd_error, async);
        } catch (Exception e) {
            return getMapByThrowable(e);
        }
    }

    /**
     * Unlike the async variant, an IOException from opening the file propagates to the caller
     * instead of becoming a map.
     */
    @Override
    public Map<String, String> upload(String code, String date, String bik, String pathName, String key_r, String group, boolean ignore_xsd_error,
                                      CallbackOnFinish callback) throws IOException {
        File file = new File(pathName);
        try (InputStream inputStream = new FileInputStream(file)) {
            return upload(code, date, bik, inputStream, file.getName(), key_r, group, ignore_xsd_error, callback);
        }
    }

    /**
     * where defaults to "file", which main0 upper-cases to the FILE constant; an unknown name
     * makes valueOf throw inside main0 and yields an error response.
     */
    private static Parameter parameter_download(String clientId, String code, String date, String bik, String frame, String menupath, String groupcode,
                                                String where, boolean write_control_protocol, boolean async, AsyncProcess.CallbackAsyncProcess callback,
                                                boolean daemon) {
        Parameter params = new Parameter(APIFunction.MAKEXML, clientId, code, date, bik, frame, menupath, null, async, callback, daemon);
        params.groupcode = emptyIfNull(groupcode);
        params.where = where != null ? where : "file";
        params.write_control_protocol = write_control_protocol;
        return params;
    }

    /**
     * Web download; where and frame come from the request, and a null where still means file
     * output.
     */
    ResponseEntity<?> download(String clientId, String code, String date, String bik, String frame, String menupath, String groupcode,
                               String where, boolean write_control_protocol, boolean async, boolean daemon) {
        return main_without_exception(parameter_download(clientId, code, date, bik, frame, menupath, groupcode, where, write_control_protocol, async,
                null, daemon));
    }

    /**
     * Service download never passes where, so output always uses the file default.
     */
    @Override
    public Map<String, String> download(String code, String date, String bik, String groupcode, boolean write_control_protocol, boolean async) {
        return main(parameter_download(null, code, date, bik, null, null, groupcode, null, write_control_protocol, async, null, true));
    }

    @Override
    public Map<String, String> download(String code, String date, String bik, String groupcode, boolean write_control_protocol, CallbackOnFinish
            callback) {
        // Forces async true and wraps the callback, as the other CallbackOnFinish overloads do.
        return main(parameter_download(null, code, date, bik, null, null, groupcode, null, write_control_protocol, true, getCallbackOnFinish(callback), true));
    }

    /**
     * CONTROL parameters; groupcode is normalized to an empty string.
     */
    private static Parameter parameter_control(String clientId, String code, String date, String bik, String frame, String menupath, String key_r,
                                               String groupcode, boolean async, AsyncProcess.CallbackAsyncProcess callback, boolean daemon) {
        Parameter params = new Parameter(APIFunction.CONTROL, clientId, code, date, bik, frame, menupath, key_r, async, callback, daemon);
        params.groupcode = emptyIfNull(groupcode);
        return params;
    }

    /**
     * Web control call; async decides between an immediate process id and a wait for the final
     * result.
     */
    ResponseEntity<?> control(String clientId, String code, String date, String bik, String frame, String menupath, String key_r,
                              String groupcode, final boolean async, boolean daemon) {
        return main_without_exception(parameter_control(clientId, code, date, bik, frame, menupath, key_r, groupcode, async, null, daemon));
    }

    /**
     * Service control with no frame, menupath or key_r and daemon set true.
     */
    @Override
    public Map<String, String> control(String code, String date, String bik, String groupcode, boolean async) {
        return main(parameter_control(null, code, date, bik, null, null, null, groupcode, async, null, true));
    }

    @Override
    public Map<String, String> control(String code, String date, String bik, String groupcode, CallbackOnFinish callback) {
        return main(parameter_control(null, code, date, bik, null, null, null, groupcode, true, getCallbackOnFinish(callback), true));
    }

    /**
     * PRINT needs only the common fields; groupcode stays null.
     */
    private static Parameter parameter_print(String clientId, String code, String date, String bik, String frame, String menupath, String key_r,
                                             boolean async, AsyncProcess.CallbackAsyncProcess callback, boolean daemon) {
        return new Parameter(APIFunction.PRINT, clientId, code, date, bik, frame, menupath, key_r, async, callback, daemon);
    }

    ResponseEntity<?> print(String clientId, String code, String date, String bik, String frame, String menupath, String key_r, boolean async,
                            boolean daemon) {
        return main_without_exception(parameter_print(clientId, code, date, bik, frame, menupath, key_r, async, null, daemon));
    }

    /**
     * Service print with daemon set true; async from the caller.
     */
    @Override
    public Map<String, String> print(String code, String date, String bik, boolean async) {
        return main(parameter_print(null, code, date, bik, null, null, null, async, null, true));
    }

    @Override
    public Map<String, String> print(String code, String date, String bik, CallbackOnFinish callback) {
        return main(parameter_print(null, code, date, bik, null, null, null, true, getCallbackOnFinish(callback), true));
    }

    /**
     * async is false and there is no callback, and main0 never builds an AsyncProcess for CALC; it
     * calls Calc directly and returns the produced file.
     */
    private static Parameter parameter_calc(String clientId, String code, String date, String bik, String menupath, String key_r,
                                            boolean daemon) {
        return new Parameter(APIFunction.CALC, clientId, code, date, bik, null, menupath, key_r, false, null, daemon);
    }

    ResponseEntity<?> calc(String clientId, String code, String date, String bik, String menupath, String key_r, boolean daemon) {
        return main_without_exception(parameter_calc(clientId, code, date, bik, menupath, key_r, daemon));
    }

    /**
     * The returned map, including any error status, is discarded, so most failures inside main0 do
     * not reach this caller as exceptions.
     */
    void calc_service(String code, String date, String bik, String menupath, String key_r, boolean daemon) throws Exception {
        main(parameter_calc(null, code, date, bik, menupath, key_r, daemon));
    }

    /**
     * Group calc always runs with daemon false and no frame, menupath or key_r; frm carries the
     * formula to CalcGr.
     */
    private static Parameter parameter_calcGr(String clientId, String code, String date, String bik, String frm) {
        Parameter params = new Parameter(APIFunction.CALCGR, clientId, code, date, bik, null, null, null, false, null, false);
        params.frm = frm;
        return params;
    }

    ResponseEntity<?> calcGr(String clientId, String code, String date, String bik, String frm) {
        return main_without_exception(parameter_calcGr(clientId, code, date, bik, frm));
    }

    void calcGr_service(String code, String date, String bik, String frm) throws Exception {
        main(parameter_calcGr(null, code, date, bik, frm));
    }

    /**
     * The debug flag goes into the async slot: true starts an AsyncProcessDebug and returns its
     * id, false evaluates inline. Non-breaking spaces in frm become plain spaces before
     * evaluation.
     */
    ResponseEntity<?> evaluate(String clientId, String code, String date, String bik, String menupath, String key_r, boolean debug, String frm) {
        Parameter params = new Parameter(APIFunction.EVALUATE, clientId, code, date, bik, null, menupath, key_r, debug, null, false);
        params.frm = StringUtils.replaceNonBreakingSpace2Space(frm);
        return main_without_exception(params);
    }

    /**
     * Succeeds only once the async service reports the process exited; the resources are then
     * cleared, so a second call with the same id fails with the not-found exception. A known id
     * still running throws the in-progress exception, and the caller is expected to poll again.
     */
    private Object result(String processId, boolean responseEntity) throws Exception {
        log.info("/{}: id={}", StackTrace.getFuncName(), processId);
        AsyncProcess asyncProcess = asyncProcesses.get(processId);
        if (asyncProcess != null) {
            if (isExitedAsync(processId)) {
                clearAsyncResource(processId);
                return getResponse(asyncProcess, responseEntity);
            }
            throw new Exception("Выполнение асинхронного процесса продолжается");
        }
        throw new Exception("Асинхронный процесс не найден");
    }

    /**
     * Web variant: both exceptions from result become error responses instead of propagating.
     */
    ResponseEntity<?> resultResponseEntity(String processId) {
        try {
            return (ResponseEntity<?>) result(processId, true);
        } catch (Exception e) {
            return ResponseHelper.error(e, "result", getClass());
        }
    }

    /**
     * Service variant; main0 and getResponse build Map values when responseEntity is false, which
     * the cast relies on.
     */
    @Override
    public Map<String, String> result(String processId) throws Exception {
        return (Map<String, String>) result(processId, false);
    }

    /**
     * Works only while the process is registered, meaning before result or a synchronous wait has
     * cleared it.
     */
    public void jdebugFlush(String processId) throws Exception {
        log.info("/{}: processId={}", StackTrace.getFuncName(), processId);
        AsyncProcess asyncProcess = asyncProcesses.get(processId);
        if (asyncProcess != null) {
            asyncProcess.flushJDebug();
        } else {
            throw new Exception("Асинхронный процесс не найден");
        }
    }

    /**
     * Debug-flag key: the hex SHA-1 of the JWT when one is present, so a user keeps the flag
     * across sessions, otherwise the HTTP session id. The shared digest is locked because digest
     * both updates and resets its state.
     */
    String jdebugId() {
        String token = securityService.getJwtToken();
        if (token != null) {
            synchronized (messageDigest) {
                return StringUtils.bytesToHex(messageDigest.digest(token.getBytes()));
            }
        } else {
            return getSessionId();
        }
    }

    /**
     * An explicit per-key setting wins; without one, MainLogic's default decides.
     */
    boolean jdebug() {
        Boolean value = jdebug.get(jdebugId());
        return (value == null) ? MainLogic.isDefaultJDebug() : value;
    }

    /**
     * Stored per key and never removed by this class.
     */
    void jdebug(boolean value) {
        jdebug.put(jdebugId(), value);
    }

    String getSessionId() {
        return request.getSession().getId();
    }

    /**
     * Per-call directory name: session id, separator, then the next value of a JVM-wide counter.
     * For session ABC and counter 4 the result is ABC/5 on Unix, a subdirectory per call that
     * Config.getTempPath resolves.
     */
    String getUniqueId() {
        return getSessionId() + File.separator + uniqueId.incrementAndGet();
    }

    /**
     * Central dispatcher. Steps: validate required fields, check rights, parse where, create the
     * temp path, copy any upload, build and initialize MainLogic, then run the function either
     * inline (CALC, CALCGR, inline EVALUATE) or as an AsyncProcess. With responseEntity true it
     * returns a ResponseEntity and turns failures into error responses; with false it returns a
     * String map and turns failures into error maps.
     */
    private Object main0(Parameter params, boolean responseEntity) {
        final APIFunction function = params.function;
        final OperationTime ot = OperationTime.now();
        MainLogic instance = null;
        final LoggerServiceEx.Logger logger = loggerService.getLogger();
        AsyncProcess asyncProcess = null;
        ContentType type = null;
        String processId = null;
        try {
            // Computed first so the begin log carries the id; each call gets its own temp
            // directory from it.
            String uniqueId = getUniqueId();
            showInfo();
            log.info("/{}.begin: code={}; date={}; bik={}; menupath={}; key_r={}; groupcode={}; daemon={}; uniqueId={}",
                    function, params.code, params.date, params.bik, params.menupath, params.key_r, params.groupcode, params.daemon, uniqueId);
            // Checked before the rights check and before any temp file is written, so a bad call
            // touches no disk.
            if (params.code.isBlank()
                    || params.date.isBlank()
                    || params.bik.isBlank()) {
                throw new Exception("Неопределены обязательные параметры (code, date, bik)");
            }
            // EVALUATE is checked with the CONTROL right.
            userRoleService.checkUserRights(params.code, function.ursFunc);
            // Parsed before any work so an invalid where fails early; for MAKEXML it is never null
            // because parameter_download supplies a default, which the where.name() log below
            // relies on.
            final AsyncProcessMakeXml.Where where = (params.where != null)
                    ? AsyncProcessMakeXml.Where.valueOf(params.where.toUpperCase())
                    : null;
            final File tempPath = Config.getTempPath(uniqueId);
            File fileUpload = null;
            switch (function) {
                case TRANSFORM:
                    // The upload is copied before MainLogic exists, so a failed copy ends in the
                    // catch with instance still null and the finally does nothing.
                    fileUpload = params.uploadFile.get(tempPath);
                    log.info("/{}.upload: group={}; save={}; filename={}; length={}",
                            function, params.group, params.save, fileUpload.getName(), fileUpload.length());
                    break;
                case MAKEXML:
                    log.info("/{}: where={}; write_control_protocol={}", function, where.name(), params.write_control_protocol);
                    break;
                case CALCGR:
                    log.info("/{}: frm={}", function, params.frm);
                    break;
            }
            // The user name is passed as a supplier, so it is looked up only if MainLogic asks for
            // it.
            instance = new MainLogic(tempPath, () -> userRoleService.getUser().getName());
            // init runs before init_params; debug follows the caller's jdebug flag for this
            // session or token.
            instance.init(params.bik, params.date, jdebug());
            instance.init_params(params.clientId, params.code, params.frame, params.key_r, params.groupcode, params.menupath, params.daemon);
            // Filters are read from the key jdebug.filter.<code> and split on semicolons, so "a;b"
            // yields [a, b]. A value made only of separators, such as ";", splits to an empty
            // array and sets no filter.
            if (instance.isCtrlDebug()) {
                // дополнительно фильтры из конфигурационного файла
                String jdebugFilter = ApplicationProperties.get("jdebug.filter." + params.code);
                if (jdebugFilter != null) {
                    String[] name = jdebugFilter.split(";");
                    if (name.length > 0) {
                        instance.setJdebugFilter(Arrays.asList(name));
                    }
                }
            }
            String fileName = null;
            switch (function) {
                case TRANSFORM:
                    // Rejected before any process is created; the combination ignore without save
                    // is not allowed.
                    if (params.ignore_xsd_error && !params.save) {
                        throw new Exception("Игнорирование ошибок при загрузке только если выбрано сохранение в БД");
                    }
                    instance.setIgnoreXsdError(params.ignore_xsd_error);
                    // TransFormType is derived from the uploaded file itself, and the file is
                    // passed by path.
                    asyncProcess = new AsyncProcessTransform(instance, params.group, fileUpload.getPath(), TransFormType.typeOf(fileUpload), params.save,
                            formService, reportService, logger, params.callback);
                    break;
                case MAKEXML:
                    asyncProcess = new AsyncProcessMakeXml(instance, where, params.write_control_protocol, formService, reportService, logger,
                            params.callback);
                    break;
                case CALCGR:
                    // CALCGR returns a JSON file name and creates no async process, so the
                    // response comes from getResponseFile.
                    fileName = instance.CalcGr(params.frm);
                    type = ContentType.APPLICATION_JSON;
                    break;
                case PRINT:
                    asyncProcess = new AsyncProcessPrint(instance, logger, params.callback);
                    break;
                case CONTROL:
                    asyncProcess = new AsyncProcessControl(instance, formService, logger, params.callback);
                    break;
                case CALC:
                    fileName = instance.Calc();
                    type = ContentType.APPLICATION_JSON;
                    break;
                case EVALUATE:
                    // EVALUATE works only from the web path; the service path throws
                    // InvalidParameterException, which becomes an error map.
                    if (responseEntity) {
                        if (evaluateEnabled == 1) {
                            if (params.async) {
                                asyncProcess = new AsyncProcessDebug(instance, params.frm);
                            } else {
                                // Returns the evaluation text directly; since no async process
                                // exists, the finally block cleans up the instance.
                                return ResponseHelper.Ok(instance.Evaluate(params.frm), ContentType.TEXT_PLAIN);
                            }
                        } else {
                            return ResponseHelper.Ok();
                        }
                    } else {
                        throw new InvalidParameterException(function.toString() + " is not execute by service");
                    }
                    break;
            }
            // Any function that created a process goes through runAsync; the others must have
            // produced a file name.
            if (asyncProcess != null) {
                // For non-async calls runAsync blocks until the process has exited and has cleared
                // its registration.
                processId = runAsync(asyncProcess, params.daemon, params.async);
                if (params.async) {
                    if (responseEntity) {
                        return ResponseHelper.getJson(KEY_PROCESS_ID, processId);
                    } else {
                        // Service async answer: a map holding Id and a success status.
                        return getResponse(KEY_PROCESS_ID, processId, Status.success);
                    }
                } else {
                    // Registration is already gone here, so the outcome is read straight from the
                    // process object.
                    return getResponse(asyncProcess, responseEntity);
                }
            } else {
                // function is passed so getResponseFile logs the end line for direct results.
                return getResponseFile(fileName, null, type, function, responseEntity);
            }
        } catch (Throwable e) {
            if (responseEntity) {
                return ResponseHelper.error(e, function.toString(), getClass());
            } else {
                return getMapByThrowable(e);
            }
        } finally {
            // Cleanup runs for synchronous calls that built no async process, and for any call
            // whose async process did not start. When a started async process exists, it was given
            // the instance and is not cleaned up here.
            try {
                if ((instance != null) && (!params.async || processId == null)) {
                    if ((asyncProcess == null) || (processId == null)) {
                        if (instance.isCtrlDebug()) {
                            AsyncProcess.storeJdebug(instance, function.toString(), params.code, params.date, params.bik, params.key_r);
                        }
                        instance.statistic_show();
                        instance.cleanup();
                        instance = null;
                    }
                    // Timing is logged only here, so an async call that started successfully logs
                    // no duration from this method.
                    ot.finish();
                    log.info("/{}.finally: время обработки='{}'", function, ot);
                }
            } catch (Throwable e) {
                if (responseEntity) {
                    return ResponseHelper.error(e, function.toString(), getClass());
                } else {
                    // On the map path a cleanup failure propagates out of main0 instead of
                    // becoming a map.
                    throw e;
                }
            }
        }
    }

    /**
     * Relies on main0 returning a Map when responseEntity is false; exceptions rethrown from the
     * finally pass through unchanged.
     */
    private Map<String, String> main(Parameter params) {
        return (Map<String, String>) main0(params, false);
    }

    /**
     * A second net: any Exception escaping main0, such as a failed cast, still becomes an error
     * response.
     */
    private ResponseEntity<?> main_without_exception(Parameter params) {
        try {
            return (ResponseEntity<?>) main0(params, true);
        } catch (Exception e) {
            return ResponseHelper.error(e, params.function.toString(), getClass());
        }
    }

    /**
     * Logs plugin and metadata versions, the performance index now and at class load, memory,
     * database types and versions, OS, JVM and default charset at the start of every call.
     */
    private void showInfo() {
        Long used;
        Runtime runtime = java.lang.Runtime.getRuntime();
        OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        // Memory still available to the heap: max minus committed plus committed-but-free. With
        // max 4096 MB, total 1024 MB and free 200 MB the result is 3272 MB.
        used = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        log.info("/INFO: {}/{}/PI:{}:{}/free:{}Mb/JVM:{}Mb/OS:{}Mb/PSD:{}:{}/NSI:{}:{}/{}/{} {} {}/{}",
                Config.getPluginVersion(),
                Config.getMetaVersion(),
                getPerformanceIndex(),
                perfomanceIndex,
                used / ONE_MEGABYTES,
                runtime.maxMemory() / ONE_MEGABYTES,
                bean.getTotalPhysicalMemorySize() / ONE_MEGABYTES,
                Config.getDbType().toString(),
                Config.getDbVersion(),
                Config.getDbTypeNsi().toString(),
                Config.getDbVersionNsi(),
                System.getProperty("os.name"),
                rt.getVmVendor(), rt.getVmName(), rt.getVmVersion(),
                Charset.defaultCharset()
        );
    }

    /**
     * Registers and starts the process under registerLock, so the duplicate check and the
     * registration happen atomically. The lock is released right after registration, before start,
     * and the finally releases it only if still held, which covers exceptions thrown before that
     * point.
     */
    private String runAsync(AsyncProcess asyncProcess, boolean daemon, boolean async) throws AsyncProcessException {
        String processId;
        registerLock.lock();
        try {
            // не допускаем повторного запуска процесса с теми же параметрами, пока прежний не завершён
            for (Map.Entry<String, AsyncProcess> entry : asyncProcesses.entrySet()) {
                // Compares with the equals of the process; an equal process whose service record
                // has exited does not block a new run.
                if (!isExitedAsync(entry.getKey()) && asyncProcess.equals(entry.getValue())) {
                    throw new AsyncProcessException("Процесс с указанными параметрами уже существует");
                }
            }
            // In synchronous mode the work runs on this thread inside execute, and the callback
            // registers the id and releases the lock before the work starts.
            if (SYNC_EXECUTE) {
                processId = execute(asyncProcess, new Consumer<String>() {

                    @Override
                    public void accept(String processId) {
                        asyncProcesses.put(processId, asyncProcess);
                        registerLock.unlock();
                        log.info("ИД: {}", processId);
                        asyncProcess.start();
                    }
                });
            } else {
                // Daemon processes go through their own service entry point; either way the
                // service supplies the id used as the map key.
                processId = daemon ? asyncProcessService.runAsyncProcessDaemon(asyncProcess, null)
                        : asyncProcessService.runAsyncProcess(asyncProcess, null);
                asyncProcesses.put(processId, asyncProcess);
                registerLock.unlock();
                log.info("ИД: {}{}", processId, daemon ? " (daemon)" : "");
                asyncProcess.start();
            }
        } finally {
            if (registerLock.isHeldByCurrentThread()) {
                registerLock.unlock();
            }
        }
        // Non-async callers wait in one-second steps first for the service record to exit, then
        // for the process to stop running, and only then clear the registration. In synchronous
        // mode the work has already finished, so this mostly waits out the placeholder.
        if (!async) {
            while (!isExitedAsync(processId)) {
                SysUtils.sleep(1000L);
            }
            while (asyncProcess.isRunning()) {
                SysUtils.sleep(1000L);
            }
            clearAsyncResource(processId);
        }
        return processId;
    }

    /**
     * Runs asyncProcess on the calling thread while the service tracks it under a real id. The
     * placeholder registered here sleeps in 10-second steps while waitExecuted[0] is true. Because
     * of that, isExitedAsync can report the process as running for up to 10 seconds after the work
     * has ended. Any exception is logged by its message and rethrown as AsyncProcessException.
     */
    private String execute(AsyncProcess asyncProcess, Consumer<String> callback) throws AsyncProcessException {
        try {
            // The one-element array lets the placeholder's anonymous class read a flag that this
            // method changes after the work ends.
            final boolean[] waitExecuted = new boolean[]{true};
            // The placeholder gets a real id from the service before the work starts, so the
            // process can be registered and looked up like any async one.
            String processId = asyncProcessService.runAsyncProcess(new ru.ixravik.delta.async.api.AsyncProcess() {
                public String getTitle() {
                    return asyncProcess.getTitle();
                }

                public AsyncProcessResult start(Map<String, Object> args, AsyncProcessReport report) throws Exception {
                    while (waitExecuted[0]) {
                        SysUtils.sleep(10 * 1000L);
                    }
                    return new AsyncProcessResult("");
                }
            }, null);
            // Runs the registration callback from runAsync: map entry, lock release, logging and
            // start.
            callback.accept(processId);
            // The report ignores titles, progress and info, so no progress is recorded in
            // synchronous mode; only getProcessId carries real data.
            asyncProcess.start(null, new AsyncProcessReport() {
                @Override
                public void setTitle(String title) {
                }

                @Override
                public void setDesc(String desc) {
                }

                @Override
                public void setInfo(String info) {
                }

                @Override
                public void setPercent(int percent) {
                }

                @Override
                public void setWaitResponse(boolean flag) {
                }

                public boolean isWaitResponse() {
                    return false;
                }

                public int getPercent() {
                    return 0;
                }

                public boolean isDaemon() {
                    return false;
                }

                @Override
                public String getProcessId() {
                    return processId;
                }
            });
            // Lets the placeholder's loop end at its next wake-up, after which the service sees it
            // exit.
            waitExecuted[0] = false;
            return processId;
        } catch (Exception e) {
            log.info("execute: {}", e.getMessage());
            throw new AsyncProcessException(e.getMessage(), e);
        }
    }

    /**
     * The exit state comes from the async service's record, not from the AsyncProcess object.
     */
    private boolean isExitedAsync(String processId) {
        return asyncProcessService.isExited(processId);
    }

    /**
     * getResult is called only for its effect on the service, and its value is discarded. In
     * synchronous mode the exited record is also deleted. The asyncProcesses entry is removed as
     * well.
     */
    private void clearAsyncResource(String processId) {
        asyncProcessService.getResult(processId);
        asyncProcesses.remove(processId);
        if (SYNC_EXECUTE) {
            processService.deleteExited(processId);
        }
    }

    /**
     * Wraps a caller callback: it blocks until the service reports the process exited (timeout
     * Long.MAX_VALUE), then fetches the result map, which also clears registration, adds the Id
     * and hands it over. Failures are logged and delivered as an error map. A null callback yields
     * null, so the process gets none.
     */
    private AsyncProcess.CallbackAsyncProcess getCallbackOnFinish(CallbackOnFinish callback) {
        if (callback != null) {
            return processId -> {
                asyncProcessService.waitExiting(processId, Long.MAX_VALUE);
                try {
                    Map<String, String> result = result(processId);
                    result.put(KEY_PROCESS_ID, processId);
                    callback.accept(result);
                } catch (Exception e) {
                    log.error("{}", StackTrace.getPrintStackTrace(e, getClass()));
                    callback.accept(getMapByThrowable(e));
                }
            };
        }
        return null;
    }

    /**
     * Outcome precedence is cancel, then error, then warning, then success. On success, a saving
     * transform returns its text; a MakeXml with non-empty text returns it; an empty MakeXml
     * result not aimed at FILE gives an empty OK on the web and an exception on the service path;
     * a control returns JSON. Everything else, including a transform without save and a MakeXml to
     * FILE, falls through to the produced file.
     */
    private static Object getResponse(AsyncProcess asyncProcess, boolean responseEntity) throws Exception {
        if (asyncProcess.isCancel()) {
            // ошибка которая выводится в PopUp окне, то есть только сообщение
            if (responseEntity) {
                return ResponseHelper.errorPopUp(asyncProcess.getResult());
            } else {
                return getResponse(asyncProcess.getResult(), Status.cancel);
            }
        } else if (asyncProcess.isError()) {
            // ошибка которая может быть аварийной (информация о стеке)
            if (responseEntity) {
                return ResponseHelper.error(asyncProcess.getResult(), asyncProcess.getContentType());
            } else {
                return getResponse(asyncProcess.getResult(), Status.error);
            }
        } else if (asyncProcess.isWarning()) {
            if (responseEntity) {
                return ResponseHelper.warning(asyncProcess.getResult(), asyncProcess.getContentType());
            } else {
                return getResponse(asyncProcess.getResult(), Status.warning);
            }
        } else {
            if (asyncProcess instanceof AsyncProcessTransform) {
                if (((AsyncProcessTransform) asyncProcess).isSave()) {
                    if (responseEntity) {
                        return ResponseHelper.Ok(asyncProcess.getResult(), asyncProcess.getContentType());
                    } else {
                        return getResponse(asyncProcess.getResult(), Status.success);
                    }
                }
            } else if (asyncProcess instanceof AsyncProcessMakeXml) {
                String result = asyncProcess.getResult();
                if (result != null && !result.isEmpty()) {
                    if (responseEntity) {
                        return ResponseHelper.Ok(result, asyncProcess.getContentType());
                    } else {
                        return getResponse(result, Status.success);
                    }
                } else if (!AsyncProcessMakeXml.Where.FILE.equals(((AsyncProcessMakeXml) asyncProcess).getWhere())) {
                    if (responseEntity) {
                        return ResponseHelper.Ok();
                    } else {
                        throw new InvalidParameterException("Неподдерживаемый путь выгрузки");
                    }
                }
            } else if (asyncProcess instanceof AsyncProcessControl) {
                if (responseEntity) {
                    return ResponseHelper.getJson(asyncProcess.getResult());
                } else {
                    return getResponse(asyncProcess.getResult(), Status.success);
                }
            }
            // function is null here, so getResponseFile skips its end log line.
            return getResponseFile(asyncProcess.getFileName(), asyncProcess.getFileNameTemplate(), asyncProcess.getContentType(), null, responseEntity);
        }
    }

    /**
     * existFile is three-way: null when no file name was produced, false when the file is missing,
     * true when it exists. The name is normalized by getCrossPlatformFileName before the check.
     * The web path returns the file body, while the service path stores file info and returns its
     * fileId.
     */
    private static Object getResponseFile(String fileName, String fileNameTemplate, ContentType contentType, APIFunction function,
                                          boolean responseEntity) throws Exception {
        Boolean existFile;
        File file = StringUtils.isEmpty(fileName) ? null : new File(fileName = SysUtils.getCrossPlatformFileName(fileName));
        existFile = (file == null) ? null : file.exists();
        if (function != null) {
            log.info("/{}.end: filename={}; exist={}", function, fileName, existFile);
        }
        if (existFile == null) {
            throw new Exception("Имя файла результата не определено");
        } else if (existFile) {
            if (responseEntity) {
                return ResponseHelper.getFile(fileName, contentType, fileNameTemplate);
            } else {
                return getResponse("fileId", getFileId(fileName), Status.success);
            }
        }
        throw new Exception("Файл не найден");
    }


    /**
     * Two-entry map: for ("Id", "abc", success) it holds Id=abc and status set to the success
     * status's string form.
     */
    private static Map<String, String> getResponse(String key, String value, Status status) {
        Map<String, String> result = new HashMap<>();
        result.put(key, value);
        result.put("status", status.toString());
        return result;
    }

    /**
     * A message starting with "{" is parsed as a JSON object of strings and gets a status key that
     * overwrites any status in the text. Otherwise the message is stored under the status name
     * itself, for example error with message boom gives {<error>=boom, status=<error>}.
     */
    private static Map<String, String> getResponse(String message, Status status) {
        if (message.startsWith("{")) {
            Map<String, String> result;
            synchronized (gson) {
                result = gson.fromJson(message, type);
            }
            result.put("status", status.toString());
            return result;
        }
        return getResponse(status.toString(), message, status);
    }

    /**
     * An empty or missing message is replaced by the exception's class, as in "class
     * java.lang.NullPointerException", so the error map always carries some text.
     */
    private static Map<String, String> getMapByThrowable(Throwable e) {
        String message = e.getMessage();
        if ((message == null) || message.isEmpty()) {
            message = e.getClass().toString();
        }
        return getResponse(message, Status.error);
    }

    /**
     * Times one SHA-1 pass over a 1 MiB buffer, including allocation, fill and waiting for the
     * digest lock, and reports it in units of 0.1 ms. For example, 2,350,000 ns gives "23";
     * smaller means a faster machine.
     */
    private static String getPerformanceIndex() {
        long nanoTime = System.nanoTime();
        byte[] bytes = new byte[ONE_MEGABYTES];
        Arrays.fill(bytes, (byte) 0);
        synchronized (messageDigest) {
            messageDigest.digest(bytes);
        }
        nanoTime = System.nanoTime() - nanoTime;
        return String.valueOf(nanoTime / 100_000);
    }

    private static String emptyIfNull(String value) {
        return (value != null) ? value : "";
    }

    /**
     * Registers the file in FileStorage and returns the id under which service callers can
     * retrieve it.
     */
    private static String getFileId(String fileName) {
        return FileStorage.putFileInfoStorage(new FileInfoBinary(fileName));
    }

}
