/*
 * Builds the JSON structure that a form editor loads, and the structure used to save form data
 * back. A form template file is chosen by form code and report date from the active metadata
 * record, then run through an XSLT stylesheet into a JSON skeleton with reference, data, info and
 * ui sections. Reference dictionaries are filled from string tables, SQL on the main or the
 * external reference database, or a calculation group fetched over HTTP. Data rows come from
 * LdvFinDatal, and large key_r sets can be paged into numbered temp files that getDataSection
 * later reads once and deletes. getJsonFileForSave reuses the same template and loading code to
 * overlay edited values on stored ones.
 */
package ru.ixravik.delta.psd.db.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.JDBCException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.orm.jpa.JpaSystemException;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.service.SecurityService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.core.services.CoreService;
import ru.ixravik.delta.psd.db.dto.CbcReq;
import ru.ixravik.delta.psd.db.dto.EloReq;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.entity.LdvFinAppl;
import ru.ixravik.delta.psd.db.entity.LdvFinApplPK;
import ru.ixravik.delta.psd.db.entity.LdvFinDatal;
import ru.ixravik.delta.psd.db.entity.LdvFinString;
import ru.ixravik.delta.psd.db.entity.SvsprApr;
import ru.ixravik.delta.psd.db.exception.CbcDataException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.exception.MetaDataNotFoundException;
import ru.ixravik.delta.psd.db.exception.SectionNotFoundException;
import ru.ixravik.delta.psd.db.exception.SectionSaveException;
import ru.ixravik.delta.psd.db.exception.TemplateNotFoundException;
import ru.ixravik.delta.psd.db.exception.TemplateTransformException;
import ru.ixravik.delta.psd.db.model.BankInfo;
import ru.ixravik.delta.psd.db.model.CbcList;
import ru.ixravik.delta.psd.db.model.CbcTypes;
import ru.ixravik.delta.psd.db.model.ComplexMeta;
import ru.ixravik.delta.psd.db.repository.EloFrmStatusRepository;
import ru.ixravik.delta.psd.db.repository.EloOkudRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinApplRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinDatalRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinStringRepository;
import ru.ixravik.delta.psd.db.repository.SvsprAprRepository;
import ru.ixravik.delta.psd.profile.model.dto.BankDto;
import ru.ixravik.delta.psd.profile.service.ProfileParService;
import ru.ixravik.delta.psd.shellapi.exception.profile.ProfileServiceException;
import ru.ixravik.delta.psd.shellapi.model.Result;

/**
 * Сервис формирования файла для редактора
 */

@Service
public class FormLoadService {

    private static final Logger log = LoggerFactory.getLogger(FormLoadService.class);
    private final ConfigProperties configProperties;
    private final LdvFinApplRepository ldvFinApplRepository;
    private final CoreService coreService;
    private final EloOkudRepository eloOkudRepository;
    private final MenuService menuService;
    private final LdvFinStringRepository ldvFinStringRepository;
    private final EloFrmStatusRepository eloFrmStatusRepository;
    private final LdvFinDatalRepository ldvFinDatalRepository;
    private final FormService formService;
    private final ConfigService configService;
    private final SecurityService securityService;
    private final RegExService regExService;
    private final NsiCbcLoadService nsiCbcLoadService;
    private final SvsprAprRepository svsprAprRepository;
    /**
     * Used only in xslTransform, to open the XSL stylesheets from the classpath.
     */
    private final ApplicationContext app;
    private final ProfileParService profileParService;

    private static final String SHELL = "shell";
    /**
     * Marker name: string-dictionary queries exclude rows with this name, and rate lookups match
     * it as the key_r when the request has no keyr.
     */
    private static final String EMPTY = "$empty$";
    private static final String STRCODE = "strcode";
    private static final String GROUP = "group";
    private static final String REFERENCE = "reference";
    /**
     * Data code of the attribute section. Its single key_r is taken from the template rather than
     * from the database, so getDataFromDB and getAttrKeyr treat it separately from ordinary codes.
     */
    private static final String ATTRIB2 = "$attrib$2";
    /**
     * Pattern for the timing logs. Elapsed milliseconds are turned into a LocalTime and printed as
     * a clock value, e.g. 1500 ms prints 00:00:01.500.
     */
    private static final String DATE_TIME_FORMAT = "HH:mm:ss.SSS";
    private static final String USER = "user";

    private static final String COMPLEX = "complex";


    /**
     * Path prefix passed to ConfigProperties.makeUrl when getCalcData builds the calculation-group
     * request URL.
     */
    private static final String CORE_SERVICE_ADDRESS = "/core/";

    public FormLoadService(ConfigProperties configProperties,
                           LdvFinApplRepository ldvFinApplRepository,
                           CoreService coreService,
                           EloOkudRepository eloOkudRepository,
                           MenuService menuService,
                           LdvFinStringRepository ldvFinStringRepository,
                           EloFrmStatusRepository eloFrmStatusRepositor,
                           LdvFinDatalRepository ldvFinDatalRepository,
                           FormService formService,
                           ConfigService configService,
                           SecurityService securityService,
                           RegExService regExService,
                           NsiCbcLoadService nsiCbcLoadService,
                           SvsprAprRepository svsprAprRepository,
                           ApplicationContext app, ProfileParService profileParService) {
        // Plain constructor injection. Each collaborator is kept in a final field, and the object
        // holds no other mutable state between calls.
        this.configProperties = configProperties;
        this.ldvFinApplRepository = ldvFinApplRepository;
        this.coreService = coreService;
        this.eloOkudRepository = eloOkudRepository;
        this.menuService = menuService;
        this.ldvFinStringRepository = ldvFinStringRepository;
        this.eloFrmStatusRepository = eloFrmStatusRepositor;
        this.ldvFinDatalRepository = ldvFinDatalRepository;
        this.formService = formService;
        this.configService = configService;
        this.securityService = securityService;
        this.regExService = regExService;
        this.nsiCbcLoadService = nsiCbcLoadService;
        this.svsprAprRepository = svsprAprRepository;
        this.app = app;
        this.profileParService = profileParService;
    }

    /**
     * @return Map-объект Json-файла
     * @throws MetaDataNotFoundException
     * @throws TemplateTransformException
     * @throws TransformerException
     * @throws MenuFileException
     * @throws MenuFileNotFoundException
     * @throws MenuTransformException
     * @throws TemplateNotFoundException
     */
    @SuppressWarnings({"rawtypes"})
    public Map<String, Map> getJsonFileForEdit(FormReq formReq, String mode, Map dataMapLdv, String elofile, Integer sectionSize, Integer version
    ) throws MetaDataNotFoundException, TemplateTransformException, TransformerException, MenuFileException, MenuFileNotFoundException, MenuTransformException, TemplateNotFoundException, SectionSaveException {
        // Only whether caller-supplied data is present is logged, not its contents.
        log.info("getJsonFileForEdit: formReq '{}' mode '{}' ppod '{}'", formReq.toString(), mode, dataMapLdv != null);
        //Определяем имя Elo-файла
        String eloFileName = elofile == null ? getEloFileName(formReq.getFormCode(), formReq.getRepDate()) : elofile.toLowerCase();
        //Выполняем XSLT преобразование
        String jsonString = xslTransform(eloFileName, version);
        Gson gson = new Gson();
        // Gson parses into raw maps. Nested objects become maps, arrays become lists and JSON
        // numbers become Double, so a value 1 later prints as "1.0".
        Map<String, Map> map = gson.fromJson(jsonString, Map.class);

        //Обработка простых справочников
        Map<String, Map> refMap = map.get(REFERENCE);
        // The template must yield a reference object with a simple map of dictionary name to
        // expression string. Each expression is replaced below by its loaded CbcList.
        Map<String, String> simpleMap = refMap.get("simple");
        log.trace("getJsonFileForEdit: simple '{}'", simpleMap);
        //Получение данных расчетной группы
        Map<String, String> refMap3 = map.get(REFERENCE);
        Map<String, Map> calcData = new HashMap<>();
        // Any failure here is only logged. An empty calcData is kept on exceptions thrown before
        // assignment. A non-200 reply makes getCalcData return null, so calcData is null from then
        // on, and the size log inside the try then lands in the same handler.
        if (null != refMap3.get("calcGroup")) {
            try {
                calcData = getCalcData(formReq, refMap3.get("calcGroup"));
                log.info("getJsonFileForEdit: calcData.size '{}'", calcData.size());
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }

        ObjectMapper mapper = new ObjectMapper();
        //Получение наименование КО
        Map<String, Object> bankMap = new HashMap<>();
        String regnom = null;
        // Bank parameters are looked up by the reporting BIK. With no bank, bankMap stays empty
        // and regnom stays null, and later dictionary queries then get 0 for the :regnom
        // parameter.
        BankDto bank = profileParService.getBankParsByBik(formReq.getRepBic());
        log.trace("getJsonFileForEdit: bankDto '{}'", bank);
        if (bank != null) {
            BankInfo bankInfo = new BankInfo(bank);
            log.trace("getJsonFileForEdit: bankInfo '{}'", bankInfo);
            regnom = bank.getRegnom();
            //Получение данных об исполнителе
            Map<String, String> execMap = new HashMap<>();
            // A profile failure is only logged, so the executor fields below are set to null
            // rather than aborting the load.
            try {
                execMap = getExecParams();
            } catch (ProfileServiceException e) {
                log.warn(e.getMessage());
            }
            log.debug("getJsonFileForEdit: execMap '{}'", execMap);
            bankInfo.setExecName(execMap.get("name"));
            bankInfo.setExecPost(execMap.get("position"));
            bankInfo.setExecPhone(execMap.get("phone"));
            bankInfo.setExecEmail(execMap.get("email"));
            bankInfo.setExecFax(execMap.get("fax"));

            // Jackson turns the BankInfo bean into a map of its properties so it serializes
            // alongside the raw Gson maps.
            bankMap = mapper.convertValue(bankInfo, Map.class);
        } else {
            log.warn(String.format("Описание КО с кодом %s не существует!", formReq.getRepBic()));
        }
        log.debug("getJsonFileForEdit: bankMap '{}'", bankMap);
        map.put("bank", bankMap);

        // When the calculation group returned a curcours dictionary, a synthetic rates expression
        // is added. Its leading "[" and the word curcours route it to the RATES branch of
        // getCbcData, where the bracket splits into curcours, curse, scale and iso_dig.
        if (null != calcData && calcData.containsKey("curcours")) {
            simpleMap.put("rates", "[curcours~curse~scale~iso_dig~];strcode;strcode;");
        }
        // Collects the loaded list for each simple dictionary under the same key as its
        // expression.
        Map<String, CbcList> simpleMapDb = new HashMap<>();

        for (Entry<String, String> entry : simpleMap.entrySet()) {
            log.debug("getJsonFileForEdit: entry '{}'", entry);
            CbcList cbcList;
            try {
                // Only bracketed expressions, which read the calculation group, receive calcData.
                // All other expressions get null.
                cbcList = getCbcData(formReq, entry.getValue(), regnom, entry.getValue().startsWith("[") ? calcData : null);
            } catch (CbcDataException e) {
                log.warn(e.getMessage());
                cbcList = CbcList.builder().error(e.getMessage()).build();
                simpleMapDb.put(entry.getKey(), cbcList);
                continue;
            } catch (Exception e) {
                log.warn(e.getMessage());
                // Persistence errors usually arrive wrapped. When the cause is a Hibernate
                // JDBCException, the database's own SQL message is shown instead of the wrapper
                // text.
                if (e.getCause() instanceof JDBCException) {
                    cbcList = CbcList.builder().error(((JDBCException) e.getCause()).getSQLException().getMessage()).build();
                } else {
                    log.error(e.getMessage());
                    cbcList = CbcList.builder().error(e.getCause() != null ? e.getCause().getMessage() : "").build();
                }
            }
            // getCbcData returns null for expressions it cannot classify, so such keys map to null
            // here.
            simpleMapDb.put(entry.getKey(), cbcList);
        }
        // refMap is the same object held inside map, so these changes are already visible in map.
        // The replace on the outer map keeps the reference key in place.
        refMap.replace("simple", simpleMapDb);
        //Включаем в Json-файл для редактора расчетную группу
        refMap.put("calced", calcData);
        map.replace(REFERENCE, refMap);

        //Обработка сложных справочников
        ComplexMeta[] complex = gson.fromJson(gson.toJson(map.get(REFERENCE).get(COMPLEX)), ComplexMeta[].class);
        log.trace("getJsonFileForEdit: complex '{}'", gson.toJson(map.get(REFERENCE).get(COMPLEX)));

        // Rows for each complex dictionary are loaded by its query. A failure is recorded as the
        // element's error, and its data is left as an empty list.
        for (ComplexMeta element : complex) {
            List<Map> sprDataMap = new ArrayList<>();
            try {
                sprDataMap = getSprData(formReq.getRepDate(), regnom, element);
            } catch (Exception e) {
                log.warn(e.getMessage());
                if (e.getCause() instanceof JDBCException) {
                    element.setError(((JDBCException) e.getCause()).getSQLException().getMessage());
                } else {
                    element.setError(e.getCause() != null ? e.getCause().getMessage() : "");
                }
            }
            element.setData(sprDataMap);
            // Clearing the query keeps the SQL text out of the output, because Gson skips null
            // fields by default.
            element.setQuery(null);
        }

        Map<String, Map[]> refMap2 = map.get(REFERENCE);
        // Converted back into plain maps so the whole structure stays raw Gson maps.
        refMap2.replace(COMPLEX, gson.fromJson(gson.toJson(complex), Map[].class));
        map.replace(REFERENCE, refMap2);

        //Данные из Meta-данных
        Map<String, Map> dataMap = map.get("data");
        Map<String, Object> infoMap = map.get("info");
        //Получение данных из БД
        if (mode != null && mode.equals("nodata")) {
            map.remove("data");
        } else if (dataMapLdv == null) {
            Map<String, Map> dataMapDb;
            if (mode != null && mode.equals("nometa")) {
                // A menu group flag of "yes" makes getDataFromDB load the child forms listed in
                // the menu as well as this form.
                String groupFlag = menuService.getFieldValueFromMenu(formReq.getFormCode(), GROUP, formReq.getRepDate());
                log.info("getJsonFileForEdit: groupFlag '{}'", groupFlag);
                dataMapDb = getDataFromDB(formReq, dataMap, groupFlag != null && groupFlag.equals("yes"), eloFileName, sectionSize, infoMap);
            } else {
                // Modes other than "nometa" never load child forms here.
                dataMapDb = getDataFromDB(formReq, dataMap, false, eloFileName, sectionSize, infoMap);
            }
            map.replace("data", dataMapDb);
        } else {
            map.replace("data", dataMapLdv);
        }

        // "nometa" also drops the ui section, so only data, references, bank and info are
        // returned.
        if (mode != null && mode.equals("nometa")) {
            map.remove("ui");
        }

        //Получение данных из Info-раздела
        LdvFinAppl lfa = getEloActive(new EloReq(formReq.getFormCode(), formReq.getRepDate()));
        infoMap.put("applicationTitle", lfa.getName());
        infoMap.put("application", formReq.getFormCode());
        infoMap.put("date", DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"));
        infoMap.put("source", eloFileName);
        // previousDate is set only when the status repository returns a date for this BIK, form
        // and date.
        Date prevDate = eloFrmStatusRepository.getDateByCodeBikDate(formReq.getRepBic(), formReq.getFormCode(), formReq.getRepDate());
        if (prevDate != null) {
            infoMap.put("previousDate", DateUtil.fromDate(prevDate, "yyyy-MM-dd"));
        }
        infoMap.put("okud", eloOkudRepository.getFormOkud(formReq.getFormCode()));
        infoMap.put("coreVersion", coreService.getVersion());
        // sectionSize may be null. getDataFromDB adds sections and guid to infoMap only when
        // paging actually happened.
        infoMap.put("sectionSize", sectionSize);
        Map<String, String> nameMap = new HashMap<>();
        // Title lookup for every data code in the template. Codes without active metadata are
        // skipped, so names may hold fewer entries than data codes.
        Map<String, Map> codeMap = getCodeMap(formReq, eloFileName);
        for (Entry<String, Map> code : codeMap.entrySet()) {
            LdvFinAppl lfa1;
            try {
                lfa1 = getEloActive(new EloReq(code.getKey(), formReq.getRepDate()));
            } catch (NoResultException e) {
                continue;
            }
            nameMap.put(code.getKey(), lfa1.getName());
        }
        log.debug("getJsonFileForEdit: nameMap '{}'", nameMap);
        infoMap.put("names", nameMap);

        map.replace("info", infoMap);

        // The result holds reference, bank and info, plus data unless the mode is "nodata" and ui
        // unless the mode is "nometa".
        return map;
    }

    /**
     * @return Данные об исполнителе из Профиля
     * @throws ProfileServiceException
     */
    public Map<String, String> getExecParams() throws ProfileServiceException {
        // The same fixed message is used for transport failure, an empty reply and a nonzero
        // result code.
        String errorMessage = "Не удалось получить информацию об исполнителе из профиля";
        //Запрос на получение данных об исполнителе
        String uri = UriComponentsBuilder.fromHttpUrl(configProperties.getShellUrl() + "/profile").toUriString();
        Result result;
        try {
            result = securityService.getRestTemplate().getForObject(uri, Result.class);
        } catch (RestClientException e) {
            log.error(e.getMessage());
            throw new ProfileServiceException(errorMessage);
        }
        Map<String, String> execMap = new HashMap<>();
        // A missing body, missing data or nonzero resultCode counts as failure and raises
        // ProfileServiceException.
        if (result == null || result.getData() == null || result.getResultCode() != 0) {
            throw new ProfileServiceException(errorMessage);
        } else {
            log.debug("getExecParams: profileInfo '{}'", result.getData());
            //Из полученных данных выбираем только данные об исполнителе
            ObjectMapper mapper = new ObjectMapper();
            // Walks data, then shell, then user, converting each level to a map with Jackson. For
            // example, {"shell":{"user":{"name":"x"}}} yields {"name":"x"}. If either key is
            // missing, an empty map is returned.
            if (mapper.convertValue(result.getData(), Map.class).containsKey(SHELL) && mapper.convertValue(mapper.convertValue(result.getData(), Map.class).get(SHELL), Map.class).containsKey(USER)) {
                execMap = mapper.convertValue(mapper.convertValue(mapper.convertValue(result.getData(), Map.class).get(SHELL), Map.class).get(USER), Map.class);
            }
            return execMap;
        }
    }

    /**
     * @param eloFileName - Имя elo-файла в папке с elo-файлами
     *                    Метод выполняет XSLT-преобразование elo-файла с помощью xsl-файла из classpath с целью получения json-файла
     *                    для инициализации данных редактора вводимой формы
     * @throws TemplateTransformException
     * @throws TemplateNotFoundException
     */
    private String xslTransform(String eloFileName) throws TemplateTransformException, TemplateNotFoundException {
        // Overload that always uses the default stylesheet, transform.xsl.
        return xslTransform(eloFileName, null);
    }

    private String xslTransform(String eloFileName, Integer version
    ) throws TemplateTransformException, TemplateNotFoundException {
        // The template is looked up in the configured forms-list directory by its exact name. If
        // it is missing, the exception message includes the full path.
        if (new File(configProperties.getPathFormslist(), eloFileName).exists()) {
            Source xml = new StreamSource(new File(configProperties.getPathFormslist(), eloFileName));
            // try-with-resources closes the classpath stream. Version 2 picks transform2.xsl, and
            // any other value picks transform.xsl.
            try (InputStream xslStream = app.getResource("classpath:xsl/" + (version != null && version == 2 ? "transform2.xsl" : "transform.xsl")).getInputStream()) {
                // Saxon's factory is created directly rather than through JAXP lookup, so Saxon
                // always compiles the stylesheet.
                TransformerFactory factory = new TransformerFactoryImpl();
                Source xslt = new StreamSource(xslStream);
                // A new Transformer is compiled on every call. Nothing is cached between calls.
                Transformer transformer = factory.newTransformer(xslt);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                transformer.transform(xml, new StreamResult(out));
                // The transformation output is collected in memory and decoded as UTF-8.
                return out.toString(StandardCharsets.UTF_8);

            } catch (TransformerException | IOException e) {
                log.error(e.getMessage());
                throw new TemplateTransformException("Ошибка при выполнении XSLT-преобразования шаблона ввода формы: " + e.getMessage());
            }
        } else {
            throw new TemplateNotFoundException("Не найден шаблон ввода формы " + new File(configProperties.getPathFormslist(), eloFileName));
        }
    }

    /**
     * Получение данных из БД
     */
    @SuppressWarnings("rawtypes")
    public Map<String, Map> getDataFromDB(FormReq formReq, Map<String, Map> dataMap, Boolean groupFlag
    ) throws MenuFileException, MenuFileNotFoundException, MetaDataNotFoundException, TemplateTransformException, MenuTransformException, TemplateNotFoundException, SectionSaveException {
        // Overload without a template name, section size or info map. sectionSize is null, so no
        // paging occurs and the null infoMap is never touched.
        return getDataFromDB(formReq, dataMap, groupFlag, null, null, null);
    }

    /**
     * Column names that getCbcData aliases when a query selects them twice in a row, e.g.
     * "strcode, strcode" becomes "strcode, strcode as strcode2".
     */
    private static final List<String> duplicateFields = Arrays.asList("strcode", "key_r", "sec_num", "name_rush", "rash_num");

    /**
     * Divisor that turns heap byte counts into megabytes for the memory log lines.
     */
    private static final int MEGABYTE = 1024 * 1024;

    @SuppressWarnings("rawtypes")
    public Map<String, Map> getDataFromDB(FormReq formReq, Map<String, Map> dataMap, boolean groupFlag, String elofile, Integer sectionSize,
                                          Map<String, Object> infoMap
    ) throws MenuFileException, MenuFileNotFoundException, MetaDataNotFoundException, TemplateTransformException, MenuTransformException, TemplateNotFoundException, SectionSaveException {
        log.info("getDataFromDB:  formReq '{}' dataMap '{}' groupFlag '{}'", formReq.toString(), dataMap, groupFlag);
        // Heap usage is logged before and after loading, to follow the memory cost of large forms.
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        log.info("Подготовка данных для редактора. Использовано {}Мб из {}Мб", heapUsage.getUsed() / MEGABYTE, heapUsage.getMax() / MEGABYTE);

        long start = System.currentTimeMillis();

        List<String> formCodeList = new ArrayList<>();
        // For grouped forms, child codes come from the menu first. The list returned by the menu
        // service must be modifiable, because the form's own code is appended next.
        if (groupFlag) {
            formCodeList = menuService.getCodeListFromMenu(formReq.getFormCode(), "name", formReq.getRepDate());
            log.debug("getDataFromDB: formCodeList '{}'", formCodeList);
        }

        // The requested form is always processed last, after any child forms.
        formCodeList.add(formReq.getFormCode());
        log.debug("getDataFromDB: formCodeList.size '{}' formCodeList '{}'", formCodeList.size(), formCodeList);


        long timeCounter1 = 0;
        long timeCounter2 = 0;
        long timeCounter3 = 0;
        long timeCounter4 = 0;
        // Shared across all forms in this call, so $attrib$2 rows of every form accumulate under
        // their own key_r in one map.
        Map<String, Map> keyrMap2 = new HashMap<>();
        // Per data code, the running section total. It numbers section files continuously across
        // key_r values and across forms, and it is what ends up in info.sections.
        Map<String, Integer> sectionCountForCode = new HashMap<>();
        // One GUID per call. It is shared by every section file name and returned in info.guid so
        // the client can request the files.
        UUID guid = UUID.randomUUID();
        for (String code2 : formCodeList) {
            Map<String, Map> formCodeMap;
            // Only the requested form may use the explicitly given template file. Child forms
            // always resolve their own template from metadata.
            if (code2.equals(formReq.getFormCode())) {
                formCodeMap = getCodeMap(FormReq.builder().formCode(code2).repBic(formReq.getRepBic()).repDate(formReq.getRepDate()).keyr(formReq.getKeyr()).build(), elofile);
            } else {
                formCodeMap = getCodeMap(FormReq.builder().formCode(code2).repBic(formReq.getRepBic()).repDate(formReq.getRepDate()).keyr(formReq.getKeyr()).build());
            }
            log.debug("getDataFromDB: formCodeMap.size '{}' formCodeMap '{}'", formCodeMap.size(), formCodeMap);
            // A null or zero sectionSize gives size 0, which turns paging off.
            int size = sectionSize != null ? sectionSize : 0;

            for (Entry<String, Map> codeMap : formCodeMap.entrySet()) {
                String code = codeMap.getKey();
                log.debug("getDataFromDB: code '{}'", code);

                Map<String, Map> keyrMap = new HashMap<>();
                List<LdvFinDatal> lfd = new ArrayList<>();
                if (code.equals(ATTRIB2)) {
                    // The attribute key_r is the first key of the template's $attrib$2 object.
                    // That object must not be empty, or the iterator throws.
                    String attrKeyr = codeMap.getValue().keySet().iterator().next().toString();
                    log.debug("getDataFromDB: code2 '{}' attrKeyr '{}'", code2, attrKeyr);
                    Map<String, Map> strcodeMap = new HashMap<>();
                    //Получение данных из справочника $attrib$2
                    if (attrKeyr != null) {
                        lfd = ldvFinDatalRepository.findByBikAndDateAndCodeAndKeyROrderByStrcode(formReq.getRepBic(), formReq.getRepDate(), ATTRIB2, attrKeyr);

                        for (LdvFinDatal element : lfd) {
                            strcodeMap.put(element.getStrcode(), parseValString(element.getVal()));
                        }
                    }
                    log.debug("getDataFromDB: pril '{}' rows '{}'", code, lfd.size());
                    // The template's attribute entry is replaced only when stored rows exist.
                    if (!lfd.isEmpty()) {
                        keyrMap2.put(attrKeyr, strcodeMap);
                        log.debug("getDataFromDB: keyrMap2 '{}'", keyrMap2);
                        dataMap.put(code, keyrMap2);
                    }
                    continue;
                }
                List<String> keyrItems;
                // A keyr in the request limits loading to that one key_r. Otherwise every distinct
                // key_r stored for this BIK, code and date is loaded.
                if (formReq.getKeyr() != null) {
                    keyrItems = Arrays.asList(formReq.getKeyr());
                } else {
                    keyrItems = ldvFinDatalRepository.getDistinctKeyRByBikAndCodeAndDate(formReq.getRepBic(), code, formReq.getRepDate());

                }
                for (String key_r : keyrItems) {
                    if (size > 0) {
                        Long count = ldvFinDatalRepository.countByBikAndDateAndCodeAndKeyR(formReq.getRepBic(), formReq.getRepDate(), code, key_r);
                        // Ceiling division. With size 1000, 2500 rows give 3 sections, 2000 rows
                        // give 2, and 1 row gives 1.
                        int sectionCount = count.intValue() % size == 0 ? count.intValue() / size : count.intValue() / size + 1;
                        // Section 1 is the inline response, which holds the first page of every
                        // key_r. The base is therefore the previous total minus one, or 0 the
                        // first time.
                        int sectionBase = sectionCountForCode.getOrDefault(codeMap.getKey(), 1) - 1;
                        if (sectionCount > 1) {
                            // Page 0 stays in lfd and goes into the inline response below. Only
                            // later pages are written to files.
                            Pageable pageable = PageRequest.of(0, size);
                            long start1 = System.currentTimeMillis();
                            lfd = ldvFinDatalRepository.findByBikAndDateAndCodeAndKeyROrderByStrcode(formReq.getRepBic(), formReq.getRepDate(), code, key_r, pageable);
                            long finish1 = System.currentTimeMillis();
                            timeCounter1 += (finish1 - start1);
                            log.info("getDataFromDB: pageNumber '{}'", sectionCount);
                            // Pages 1 to sectionCount-1 go to files numbered sectionBase+i+1.
                            // Example with size 1000: key_r A has 2500 rows, so files 2 and 3 are
                            // written and the total becomes 3. Key_r B then has 1500 rows, so its
                            // base is 2, file 4 is written, and the total becomes 4.
                            for (int i = 1; i < sectionCount; i++) {
                                pageable = PageRequest.of(i, size);
                                start1 = System.currentTimeMillis();
                                List<LdvFinDatal> lfdPage = ldvFinDatalRepository.findByBikAndDateAndCodeAndKeyROrderByStrcode(formReq.getRepBic(), formReq.getRepDate(), code, key_r, pageable);
                                finish1 = System.currentTimeMillis();
                                timeCounter1 += (finish1 - start1);
                                // LinkedHashMap keeps the strcode order from the repository's
                                // ORDER BY.
                                Map<String, Map> strcodeMapPage = new LinkedHashMap<>();
                                long start4 = System.currentTimeMillis();
                                for (LdvFinDatal element : lfdPage) {
                                    strcodeMapPage.put(element.getStrcode(), parseValString(element.getVal()));
                                }
                                long finish4 = System.currentTimeMillis();
                                timeCounter4 += (finish4 - start4);
                                // An empty page writes no file, but its number is still counted in
                                // the section total.
                                if (!lfdPage.isEmpty()) {

                                    Map<String, Map> keyrMapPage = new HashMap<>();
                                    keyrMapPage.put(key_r, strcodeMapPage);
                                    Map<String, Map> dataMapPage = new HashMap<>();
                                    dataMapPage.put(code, keyrMapPage);
                                    long start2 = System.currentTimeMillis();
                                    // Each file holds {code:{key_r:{strcode:{field:value}}}} and
                                    // is named code_guid_number.json by saveDataToFile.
                                    saveDataToFile(codeMap.getKey(), guid.toString(), sectionBase + i + 1, new Gson().toJson(dataMapPage));
                                    long finish2 = System.currentTimeMillis();
                                    timeCounter2 += (finish2 - start2);

                                }
                            }
                        } else {
                            long start1 = System.currentTimeMillis();
                            // A single section fits in the inline response, so all rows are read
                            // without paging.
                            lfd = ldvFinDatalRepository.findByBikAndDateAndCodeAndKeyROrderByStrcode(formReq.getRepBic(), formReq.getRepDate(), code, key_r);
                            long finish1 = System.currentTimeMillis();
                            timeCounter1 += (finish1 - start1);
                        }
                        // Stores the new total for this code, which the next key_r uses for its
                        // base.
                        sectionCountForCode.put(codeMap.getKey(), sectionBase + sectionCount);
                    } else {
                        long start3 = System.currentTimeMillis();
                        // Paging off: all rows of the key_r are read at once and timed separately.
                        lfd = ldvFinDatalRepository.findByBikAndDateAndCodeAndKeyROrderByStrcode(formReq.getRepBic(), formReq.getRepDate(), code, key_r);
                        long finish3 = System.currentTimeMillis();
                        timeCounter3 += (finish3 - start3);
                    }

                    long start4 = System.currentTimeMillis();
                    // Each row's val string is parsed into field/value pairs, keyed by strcode in
                    // query order.
                    Map<String, Map> strcodeMap = new LinkedHashMap<>();
                    for (LdvFinDatal element : lfd) {
                        strcodeMap.put(element.getStrcode(), parseValString(element.getVal()));
                    }
                    long finish4 = System.currentTimeMillis();
                    timeCounter4 += (finish4 - start4);

                    log.debug("getDataFromDB: pril '{}' key_r '{}' rows '{}'", code, key_r, lfd.size());
                    // keyrMap is created once per code, so it gathers all key_r values that have
                    // rows. Codes with no stored rows keep whatever the template had.
                    if (!lfd.isEmpty()) {
                        keyrMap.put(key_r, strcodeMap);
                        dataMap.put(code, keyrMap);

                    }
                }

                // Paging info is added only when size was positive. It is rewritten after each
                // code with the same map and GUID objects.
                if (!sectionCountForCode.isEmpty()) {
                    infoMap.put("sections", sectionCountForCode);
                    infoMap.put("guid", guid);
                    // The counters add up over all codes processed so far. The LocalTime
                    // formatting only holds for totals under 24 hours.
                    log.trace("Подготовка данных для редактора. Время выборки данных из БД: {}", LocalTime
                            .ofNanoOfDay(timeCounter1 * 1000000)
                            .format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)));
                    log.trace("Подготовка данных для редактора. Время сохранения секций с данными на диск: {} " +
                            "Количество секций в разрезе приложений {}", LocalTime
                            .ofNanoOfDay(timeCounter2 * 1000000)
                            .format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)), sectionCountForCode);
                } else {
                    log.trace("Подготовка данных для редактора. Время выборки данных из БД: {}", LocalTime
                            .ofNanoOfDay(timeCounter3 * 1000000)
                            .format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)));
                }
                log.trace("Подготовка данных для редактора. Парсинг значений столбца val: {}", LocalTime
                        .ofNanoOfDay(timeCounter4 * 1000000)
                        .format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)));
            }
        }
        long finish = System.currentTimeMillis();
        log.info("Подготовка данных для редактора. Общее время подготовки отчетных данных: {}", LocalTime
                .ofNanoOfDay((finish - start) * 1000000)
                .format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)));
        // Heap is sampled again after loading, for comparison with the first log line.
        heapUsage = memoryBean.getHeapMemoryUsage();
        log.info("Подготовка данных для редактора. Использовано {}Мб из {}Мб", heapUsage.getUsed() / MEGABYTE, heapUsage.getMax() / MEGABYTE);
        // Returns the same dataMap the caller passed in, now filled with stored rows.
        return dataMap;

    }

    /**
     * Метод превращает строку вида ~a=b~;~c=d~ в Map из значений
     */
    public Map<String, String> parseValString(String valStr) {
        // Overload that returns null for a null val and a case-sensitive HashMap otherwise.
        return parseValString(valStr, false);
    }

    /**
     * With isAddInfo, a null input gives an empty map, and keys are compared case-insensitively
     * through a TreeMap.
     */
    public Map<String, String> parseValString(String valStr, boolean isAddInfo) {
        if (valStr == null)
            return isAddInfo ? new HashMap<>() : null;
        // Comparing the two splits shows whether any value contains ";". For "~a=b~;~c=d~" both
        // splits give 2 pieces, so the simple branch runs. For "~a=x;y~;~c=d~" they give 3 and 2,
        // so the second branch runs.
        String[] valItems1 = valStr.split(";");
        String[] valItems2 = valStr.split("~;~");

        Map<String, String> items;
        if (isAddInfo) {
            items = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        } else {
            items = new HashMap<>();
        }
        if (valItems1.length == valItems2.length) {
            for (String a : valItems1) {
                int pos = a.indexOf('=');
                // A piece needs a leading and trailing tilde and an "=" after the first character.
                // For "~a=b~", pos is 2, the key is "a" and the value is "b". Later duplicate keys
                // overwrite earlier ones.
                if (pos > 0 && a.length() > 4 && a.charAt(0) == '~' && a.charAt(a.length() - 1) == '~') {
                    items.put(a.substring(1, pos), a.substring(pos + 1, pos + 1 + (a.length() - pos - 1 - 1)));
                }
            }
        } else {
            // Pieces split on "~;~" keep at most one outer tilde. For "~a=x;y" the key is "a" and
            // the value is "x;y". For "c=d~" one trailing character is dropped, giving "d". A
            // trailing "~;" drops two characters.
            for (String a : valItems2) {
                int pos = a.indexOf('=');
                // Pieces shorter than three characters, or with "=" at position 0 or missing, are
                // skipped silently.
                if (pos > 0 && a.length() > 2) {
                    if (a.endsWith("~"))
                        items.put(a.startsWith("~") ? a.substring(1, pos) : a.substring(0, pos), a.substring(pos + 1, pos + 1 + (a.length() - pos - 1 - 1)));
                    else if (a.endsWith("~;"))
                        items.put(a.startsWith("~") ? a.substring(1, pos) : a.substring(0, pos), a.substring(pos + 1, pos + 1 + (a.length() - pos - 1 - 2)));
                    else
                        items.put(a.startsWith("~") ? a.substring(1, pos) : a.substring(0, pos), a.substring(pos + 1, pos + 1 + (a.length() - pos - 1)));
                }
            }
        }
        return items;
    }

    // Определение файла шаблона ввода формы
    public String getEloFileName(String formcode, Date repdate) throws MetaDataNotFoundException {
        // The name is formcode + "$" + the active record's begin date in ddMMyyyy + ".elo", all
        // lowercased. For code "ABC" this gives "abc$<ddMMyyyy>.elo".
        try {
            LdvFinAppl lfa = getEloActive(new EloReq(formcode, repdate));
            Date bDate = lfa.getBDate();
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
            StringBuilder sb = new StringBuilder();
            sb.append(formcode).append("$").append(sdf.format(bDate)).append(".elo");
            log.debug("getEloFileName: formcode '{}' repdate '{}' elofilename '{}'", formcode, repdate, sb.toString());
            return sb.toString().toLowerCase();
        } catch (NoResultException e) {
            // A missing metadata record is reported with the form's OKUD code, the internal code
            // and the report date.
            throw new MetaDataNotFoundException(String.format("Не найдены метаданные для формы %s (внутренний код %s) за дату %s", eloOkudRepository.getFormOkud(formcode), formcode, DateUtil.fromDate(repdate, "yyyy-MM-dd")));
        }
    }

    public LdvFinAppl getEloActive(EloReq eloReq) throws NoResultException {
        // The latest begin date the repository returns for this code and date, plus the code,
        // forms the composite key of the active record.
        Date maxDate = ldvFinApplRepository.getMaxBDateByCodeAndBDate(eloReq.getCode(), eloReq.getBDate());
        Optional<LdvFinAppl> ldvFinAppl = ldvFinApplRepository.findById(new LdvFinApplPK(eloReq.getCode(), maxDate));
        if (ldvFinAppl.isPresent()) {
            return ldvFinAppl.get();
        } else {
            // NoResultException is unchecked. Callers such as getJsonFileForEdit catch it to skip
            // codes without metadata.
            throw new NoResultException();
        }
    }

    /**
     * Вовзращает содежимое справочника
     * Возвращает список строк в том порядке, в котором они получены
     */

    public CbcList getCbcData(FormReq formReq, String cbcExpr, String regnom, Map<String, Map> calcData
    ) throws PersistenceException, CbcDataException {
        // cbcExpr must not be null, since it is split and checked with startsWith below.
        log.info("getCbcData: formReq '{}' cbcExpr '{}'", formReq.toString(), cbcExpr);
        // StringUtils.split drops empty tokens, so adjacent ";" separators count as one, and parts
        // holds only non-empty pieces.
        String[] parts = StringUtils.split(cbcExpr, ";");
        // Stays an array of 10 nulls unless a bracket or colon expression fills it. Only the
        // RATES, CALCULATION and $main$ val branches read it, and each of those sets it first.
        String[] subNames = new String[10];
        log.debug("getCbcData: parts '{}' parts.length '{}'", Arrays.asList(parts), parts.length);
        CbcReq cbcReq;
        // A bracket expression containing curcours becomes RATES. Any other bracket with "~"
        // becomes CALCULATION, e.g. "[grp~key~text~];strcode;name" gives dict grp, with
        // subNames[1] key and subNames[2] text. Anything else is UNKNOWN.
        if (cbcExpr.startsWith("[")) {
            if (parts[0].contains("curcours")) {
                subNames = StringUtils.split(parts[0].replace("[", "").replace("]", ""), "~");
                log.debug("getCbcData: subNames '{}' subNames.length '{}'", Arrays.asList(subNames), subNames.length);
                cbcReq = CbcReq.builder().cbcType(CbcTypes.RATES).dictName(subNames[0]).displayField(parts[1]).storeField(parts[2]).build();
            } else if (parts[0].contains("~")) {
                subNames = StringUtils.split(parts[0].replace("[", ""), "~");
                cbcReq = CbcReq.builder().cbcType(CbcTypes.CALCULATION).dictName(subNames[0]).displayField(parts[1]).storeField(parts[2]).build();
            } else {
                cbcReq = CbcReq.builder().cbcType(CbcTypes.UNKNOWN).build();
            }
        } else {
            // Without a bracket, one part means a string dictionary shown by name and stored by
            // strcode. Three parts give dictionary, display field and store field. Four parts add
            // an SQL query as the last part.
            if (parts.length == 3) {
                cbcReq = CbcReq.builder().cbcType(CbcTypes.MAIN_LDV_FIN_STRING).dictName(parts[0]).displayField(parts[1]).storeField(parts[2]).build();
            } else if (parts.length == 1) {
                cbcReq = CbcReq.builder().cbcType(CbcTypes.MAIN_LDV_FIN_STRING).dictName(parts[0]).displayField("name").storeField(STRCODE).build();
            } else if (parts.length == 4) {
                // "$main$:k:t" reads rows from the main database and parses their val column. The
                // k and t values, in subNames[1] and [2], name the key and text fields.
                if (parts[0].contains(":")) {
                    subNames = StringUtils.split(parts[0], ":");
                    if (subNames[0].equals("$main$")) {
                        cbcReq = CbcReq.builder().cbcType(CbcTypes.MAIN_LDV_FIN_DATAL_VAL).displayField(parts[1]).storeField(parts[2]).build();
                    } else {
                        cbcReq = CbcReq.builder().cbcType(CbcTypes.UNKNOWN).build();
                    }
                } else if (parts[0].equals("$main$")) {
                    cbcReq = CbcReq.builder().cbcType(CbcTypes.MAIN_QUERY).displayField(parts[1]).storeField(parts[2]).build();
                } else {
                    cbcReq = CbcReq.builder().cbcType(CbcTypes.EXTERNAL_NSI_QUERY).displayField(parts[1]).storeField(parts[2]).tableNameForQuery(parts[0]).build();
                }
                String dbQuery = parts[parts.length - 1];
                // %date becomes a JDBC date escape {d 'yyyy-MM-dd'}. This and the %more%/%less%
                // replacements must come before the final step, which turns every other % into ":"
                // for named parameters such as :regnom.
                dbQuery = dbQuery.replace("%date", String.format("{d '%s'}", DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd")));
                dbQuery = dbQuery.replace("\\'", "'").replace("%more%", ">").replace("%less%", "<").replace("%", ":");
                // Both the spaced and unspaced forms of a repeated column are aliased. This keeps
                // two identical column names out of the result.
                for (String fieldName : duplicateFields) {
                    dbQuery = dbQuery.replace(fieldName + ", " + fieldName, fieldName + ", " + fieldName + " as " + fieldName + "2");
                    dbQuery = dbQuery.replace(fieldName + "," + fieldName, fieldName + ", " + fieldName + " as " + fieldName + "2");
                }
                cbcReq.setDbQuery(dbQuery);
            } else {
                cbcReq = CbcReq.builder().cbcType(CbcTypes.UNKNOWN).build();
            }
        }
        log.trace("getCbcData: CbcReq '{}'", cbcReq);
        List<String> fieldList;
        fieldList = new ArrayList<>();
        if (cbcReq.getDbQuery() != null) {
            // RegExService adapts the select to the target database: NSI for external queries, PSD
            // otherwise.
            cbcReq.setDbQuery(regExService.modifySelect(cbcReq.getDbQuery(), cbcReq.getCbcType() == CbcTypes.EXTERNAL_NSI_QUERY ? RegExService.DbKind.NSI : RegExService.DbKind.PSD));
        }
        boolean isSpecialCbc = false;
        Map<String, Map> cbcSpecialMap = new LinkedHashMap<>();
        Map<String, String> cbcMap = new LinkedHashMap<>();
        // String dictionary: strcode maps to name for the report date, with rows named by the
        // marker excluded.
        if (cbcReq.getCbcType().equals(CbcTypes.MAIN_LDV_FIN_STRING)) {//Cправочники, стоящие в запросах || Строчные справочники
            List<LdvFinString> lfs = ldvFinStringRepository.getByCodeAndNameNotAndBdate(cbcReq.getDictName(), EMPTY, formReq.getRepDate());
            for (LdvFinString element : lfs) {
                cbcMap.put(element.getStrcode(), element.getName());
            }
        } else if (cbcReq.getCbcType().equals(CbcTypes.MAIN_QUERY)) {
            // Main-database query: column 0 is the key and column 1 the text. This applies only
            // when the first row has at least two columns.
            List<Object[]> listResults = formService.getDataForKeyrOrCbc(formReq.getRepBic(), formReq.getRepDate(), cbcReq.getDbQuery());
            if (!listResults.isEmpty() && listResults.get(0).length >= 2) {
                for (Object[] row : listResults) {
                    cbcMap.put(row[0].toString(), row[1].toString());
                }
            }
        } else if (cbcReq.getCbcType().equals(CbcTypes.MAIN_LDV_FIN_DATAL_VAL)) {
            // The third column holds a val string. For "$main$:id:nm" and val "~id=5~;~nm=Five~",
            // the entry is 5 mapped to Five. A missing text field gives "".
            List<Object[]> listResults = formService.getDataForKeyrOrCbc(formReq.getRepBic(), formReq.getRepDate(), cbcReq.getDbQuery());
            log.debug("getCbcData: listResults '{}'", listResults.size());
            log.debug("getCbcData: subNames[1] '{}' subNames[2] '{}'", subNames[1], subNames[2]);
            if (!listResults.isEmpty() && listResults.get(0).length >= 3) {
                for (Object[] row : listResults) {
                    Map<String, String> valMap = parseValString(row[2].toString());
                    cbcMap.put(valMap.get(subNames[1]), valMap.get(subNames[2]) == null ? "" : valMap.get(subNames[2]));
                }
            }
        } else if (cbcReq.getCbcType().equals(CbcTypes.CALCULATION)) {
            // calcData is shaped dictionary, then key_r, then row, then field map. Every key_r of
            // the named dictionary is flattened into one map, keyed by field subNames[2] with text
            // from subNames[1]. Duplicate keys keep the last row.
            if (calcData != null) {
                for (Entry<String, Map> entry : calcData.entrySet()) {
                    if (entry.getKey().equals(cbcReq.getDictName())) {
                        Map<String, Map> calcData2 = calcData.get(entry.getKey());
                        for (Entry<String, Map> entry2 : calcData2.entrySet()) {
                            Map<String, Map> calcData3 = calcData2.get(entry2.getKey());
                            for (Entry<String, Map> entry3 : calcData3.entrySet()) {
                                cbcMap.put(entry3.getValue().get(subNames[2]) == null ? "" : entry3.getValue().get(subNames[2]).toString(), entry3.getValue().get(subNames[1]) == null ? "" : entry3.getValue().get(subNames[1]).toString());
                            }
                        }
                    }
                }
            }
        } else if (cbcReq.getCbcType().equals((CbcTypes.RATES))) { // Загрузка в поля формы значений id с учетом курса на дату отчета
            // fieldList takes the bracket names after the dictionary. For
            // curcours~curse~scale~iso_dig this is [curse, scale, iso_dig]. Each row is keyed by
            // the last field, iso_dig, with a map of the others. Only the request's key_r, or the
            // marker when there is none, is used.
            if (calcData != null) {
                for (int i = 1; i < subNames.length; i++) {
                    fieldList.add(subNames[i]);
                }
                log.debug("getCbcData: fieldList '{}'", fieldList);
                isSpecialCbc = true;
                for (Entry<String, Map> entry : calcData.entrySet()) {

                    if (entry.getKey().equals(cbcReq.getDictName())) {
                        Map<String, Map> calcData2 = calcData.get(entry.getKey());
                        for (Entry<String, Map> entry2 : calcData2.entrySet()) {
                            if (entry2.getKey().equals(formReq.getKeyr() == null ? EMPTY : formReq.getKeyr())) {
                                Map<String, Map> calcData3 = calcData2.get(entry2.getKey());

                                for (Entry<String, Map> entry3 : calcData3.entrySet()) {
                                    Map<String, String> cbcInsMap = new HashMap<>();
                                    for (int j = 0; j < fieldList.size() - 1; j++) {
                                        cbcInsMap.put(fieldList.get(j), entry3.getValue().get(fieldList.get(j)) == null ? "" : entry3.getValue().get(fieldList.get(j)).toString());
                                    }

                                    cbcSpecialMap.put(entry3.getValue().get(fieldList.get(fieldList.size() - 1)) == null ? "" : entry3.getValue().get(fieldList.get(fieldList.size() - 1)).toString(), cbcInsMap);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (cbcReq.getCbcType().equals(CbcTypes.EXTERNAL_NSI_QUERY)) {//Справочники, описанные в запросах || Строковые справочники
            log.info("getCbcData: dbQuery '{}'", cbcReq.getDbQuery());
            // :regnom receives the leading digits of the bank's regnom when the query uses it and
            // regnom is known, otherwise 0.
            List<Object[]> listResults = nsiCbcLoadService.getDataForCbc(formReq.getRepDate(), cbcReq.getDbQuery().contains(":regnom") && regnom != null ? getNumbers(regnom) : 0, cbcReq.getDbQuery());

            if (!listResults.isEmpty()) {
                log.debug("getCbcData: listResults.size '{}' queryFieldCount '{}'", listResults.size(), listResults.get(0).length);
                // Queries with more than two columns build keyed rows. Column names come from
                // getFieldList, column 0 is the key, and every later column is stored by name.
                if (listResults.get(0).length > 2) {
                    isSpecialCbc = true;
                    fieldList = getFieldList(formReq.getRepDate(), cbcReq.getDbQuery());
                    log.debug("getCbcData: fieldList '{}'", fieldList);
                    if (!fieldList.isEmpty()) {
                        for (Object[] row : listResults) {
                            Map<String, String> cbcInsMap = new HashMap<>();
                            for (int j = 1; j < fieldList.size(); j++) {
                                cbcInsMap.put(fieldList.get(j), row[j] == null ? "" : row[j].toString());
                            }
                            cbcSpecialMap.put(row[0] == null ? "" : row[0].toString(), cbcInsMap);
                        }
                    }
                } else {
                    //Условие соответствия их количества нужно для корректного сообщения о дублировании
                    for (Object[] row : listResults) {
                        cbcMap.put(row[0] == null ? "" : row[0].toString(), row[1] == null ? "" : row[1].toString());
                    }
                    // Fewer map entries than rows means some keys repeated and later rows
                    // overwrote earlier ones.
                    if (cbcMap.size() != listResults.size()) {
                        log.warn("Дублирование строчных кодов");

                    }
                }
            }
        }
        // Unclassified expressions yield null rather than an empty list.
        if (cbcReq.getCbcType().equals(CbcTypes.UNKNOWN)) {
            return null;
        } else {
            if (!isSpecialCbc) {
                log.info("getCbcData: cbcMap.size '{}'", cbcMap.size());
                // A display or store field named strcode is mapped to "key", anything else to
                // "text". The dictionary name is included only for calculation lists.
                return CbcList.builder().display(cbcReq.getDisplayField().equals(STRCODE) ? "key" : "text").value(cbcReq.getStoreField().equals(STRCODE) ? "key" : "text").name(cbcReq.getCbcType().equals(CbcTypes.CALCULATION) ? cbcReq.getDictName() : null).content(cbcMap).build();
            } else {
                log.info("getCbcData: cbcSpecialMap.size '{}'", cbcSpecialMap.size());
                if (cbcReq.getCbcType().equals(CbcTypes.RATES)) {
                    // Rate lists carry only their content map, with no display, value or text
                    // fields.
                    return CbcList.builder().content(cbcSpecialMap).build();
                }
                // textField is the second column name, so the query must return at least two named
                // columns.
                return CbcList.builder().display(cbcReq.getDisplayField().equals(STRCODE) ? "key" : "text").value(cbcReq.getStoreField().equals(STRCODE) ? "key" : "text").textField(fieldList.get(1)).content(cbcSpecialMap).build();
            }
        }
    }


    private List<String> getFieldList(Date repdate, String query) {
        List<String> fieldList = new ArrayList<>();
        // The query is run again through a map-returning call only to learn the column names. An
        // empty result gives an empty list, and the special content then stays empty.
        Map<String, Object> listResults = nsiCbcLoadService.getDataInMapForCbc(repdate, query);

        if (!listResults.isEmpty()) {
            fieldList = new ArrayList<>(listResults.keySet());
            for (int j = 0; j < fieldList.size(); j++) {
                // Names are lowercased so they match the lowercase keys used by the editor.
                fieldList.set(j, fieldList.get(j).toLowerCase());
            }
        }
        return fieldList;
    }

    /**
     * Возвращает содежимое сложного справочника
     * Возвращает список строк в том порядке, в котором они получены
     *
     * @throws PersistenceException
     * @throws JpaSystemException
     */
    private List<Map> getSprData(Date repDate, String regnom, ComplexMeta complex) throws PersistenceException, JpaSystemException {
        // Unlike getCbcData, there is no %date or escaped-quote handling here. Every % left after
        // %less% and %more% becomes ":".
        String query = complex.getQuery().replace("%less%", "<").replace("%more%", ">").replace("%", ":");
        log.info("getSprData: repDate '{}' query '{}' columns '{}'", DateUtil.fromDate(repDate, "yyyy-MM-dd"), query, complex.getColumns());
        if (query != null) {
            query = regExService.modifySelect(query);
        }
        List<Object[]> listResults;
        // Queries naming elo_, ldv_ or svspr_apr tables, in any case, run on the main database
        // with BIK 0. All others go to the external reference database.
        if (StringUtils.containsIgnoreCase(query, "elo_")||StringUtils.containsIgnoreCase(query, "ldv_")||StringUtils.containsIgnoreCase(query, "svspr_apr")) {
            listResults = formService.getDataForKeyrOrCbc(0, repDate, query);
        } else {
            listResults = nsiCbcLoadService.getDataForCbc(repDate, query.contains(":regnom") && regnom != null ? getNumbers(regnom) : 0, query);
        }
        List<Map> sprDataMap = new ArrayList<>();
        log.info("getSprData: rowCount '{}'", listResults.size());
        for (Object[] row : listResults) {
            Map<String, String> sprInsMap = new HashMap<>();
            // Values are mapped by position: the j-th column description gets the j-th result
            // value. Rows must have at least as many columns as the metadata lists, and nulls
            // become "".
            for (int j = 0; j < complex.getColumns().size(); j++) {
                sprInsMap.put(complex.getColumns().get(j).getColcode(), row[j] == null ? "" : row[j].toString());
            }
            sprDataMap.add(sprInsMap);
        }
        return sprDataMap;
    }

    /**
     * Returns the leading run of digits, e.g. "123A" gives 123 and "A12" gives 0. More than ten
     * digits would overflow parseInt and throw.
     */
    private int getNumbers(String s) {
        String[] n = s.split("");
        StringBuffer f = new StringBuffer();
        for (int i = 0; i < n.length && n[i].matches("\\d+"); i++) {
            f.append(n[i]);
        }
        log.trace("getNumbers: s '{}' f '{}'", s, f);
        if (f.length() > 0) {
            return Integer.parseInt(f.toString());
        } else {
            return 0;
        }
    }

    /**
     * Overload that resolves the template file from metadata.
     */
    public Map<String, Map> getCodeMap(FormReq formReq) throws MetaDataNotFoundException, TemplateTransformException, TemplateNotFoundException {
        return getCodeMap(formReq, null);
    }

    @SuppressWarnings("rawtypes")
    public Map<String, Map> getCodeMap(FormReq formReq, String elofile) throws MetaDataNotFoundException, TemplateTransformException, TemplateNotFoundException {
        log.debug("getCodeMap: formReq '{}'", formReq.toString());
        // Test requests get a fixed code map without reading any template or metadata.
        if (formReq.isTest()) {
            return new Gson().fromJson("{\"$attrib$2\":{\"BAL\":{}},\"BAL_vid_otch\":{},\"BALpr\":{},\"BAL\":{},\"BAL_likv\":{}}", Map.class);
        }
        // An explicit file name is used exactly as given. getJsonFileForEdit lowercases it before
        // passing it here.
        String eloFileName = elofile == null ? getEloFileName(formReq.getFormCode(), formReq.getRepDate()) : elofile;
        log.trace("getCodeMap: eloFileName '{}'", eloFileName);
        // The default stylesheet is always used here, whatever version the editor requested.
        String jsonString = xslTransform(eloFileName);
        Gson gson = new Gson();

        Map<String, Map> map = gson.fromJson(jsonString, Map.class);
        // Only the data section matters: its keys are the form's data codes, and its values are
        // the template's initial content.
        Map<String, Map> dataMap = map.get("data");
        log.debug("getCodeMap: dataMap '{}'", gson.toJson(dataMap));
        return dataMap;
    }

    @SuppressWarnings("unused")
    private List<String> getCodeList(FormReq formReq) throws MetaDataNotFoundException, TemplateTransformException, TemplateNotFoundException {
        // Collects the template's data codes in the map's iteration order.
        Map<String, Map> dataMap = getCodeMap(formReq);
        List<String> codeList = new ArrayList<>();
        for (Entry<String, Map> code : dataMap.entrySet()) {
            codeList.add(code.getKey());
        }
        return codeList;
    }

    /**
     * @return Map всех сквозных показателей формы
     * @throws MetaDataNotFoundException
     * @throws TemplateTransformException
     * @throws MenuFileException
     * @throws MenuFileNotFoundException
     * @throws MenuTransformException
     * @throws TemplateNotFoundException
     */
    @SuppressWarnings("rawtypes")
    public Map getExtCodeMap(FormReq formReq) throws MetaDataNotFoundException, TemplateTransformException, MenuFileException, MenuFileNotFoundException, MenuTransformException, TemplateNotFoundException {
        // Returns the form's own data codes. When the menu marks the form as a group, the codes of
        // every child form listed in the menu are added too.
        log.info("getExtCodeMap: formReq '{}'", formReq.toString());
        if (formReq.isTest()) {
            return new Gson().fromJson("{\"$attrib$2\":{\"BAL\":{}},\"BAL_vid_otch\":{},\"BALpr\":{},\"BAL\":{},\"BAL_likv\":{}}", Map.class);
        }
        Map<String, Map> dataMap = getCodeMap(formReq);
        // Проверяем на наличие расширенной структуры меню
        String groupFlag = menuService.getFieldValueFromMenu(formReq.getFormCode(), GROUP, formReq.getRepDate());
        if (groupFlag != null && groupFlag.equals("yes")) {
            log.debug("getExtCodeMap: dataMap1 '{}'", dataMap);
            List<String> formCodeList = menuService.getCodeListFromMenu(formReq.getFormCode(), "name", formReq.getRepDate());
            log.debug("getExtCodeMap: formCodeList.size '{}' formCodeList '{}'", formCodeList.size(), formCodeList);
            for (String code1 : formCodeList) {
                // Child maps are merged with putAll, so a code present in several forms keeps the
                // value of the last child processed.
                dataMap.putAll(getCodeMap(FormReq.builder().formCode(code1).repBic(formReq.getRepBic()).repDate(formReq.getRepDate()).keyr(formReq.getKeyr()).build()));
            }
            log.debug("getExtCodeMap: dataMap2 '{}'", dataMap);
        }
        return dataMap;
    }

    /**
     * Метод формирует Map-объект для сохранения данных формы,
     * объединяя данные, полученные из редактора вводимой формы, с данными из БД
     * @return Map-представление json-файла
     */
    @SuppressWarnings("rawtypes")
    public Map<String, Map> getJsonFileForSave(FormReq formReq, Map<String, Map> dataMapLdv, boolean rewrite
    ) throws TemplateTransformException, MetaDataNotFoundException, TransformerException, MenuFileException, MenuFileNotFoundException, MenuTransformException, TemplateNotFoundException, SectionSaveException {
        log.info("getJsonFileForSave: formReq '{}' rewrite '{}'", formReq.toString(), rewrite);
        // The template is always resolved from metadata, and the default stylesheet is used.
        String eloFileName = getEloFileName(formReq.getFormCode(), formReq.getRepDate());
        String jsonString = xslTransform(eloFileName);
        Gson gson = new Gson();

        Map<String, Map> map = gson.fromJson(jsonString, Map.class);
        Map<String, Map> dataMap = map.get("data");
        log.debug("getJsonFileForSave: dataMap1 '{}'", dataMap);
        // Проверяем на наличие расширенной структуры меню
        String groupFlag = menuService.getFieldValueFromMenu(formReq.getFormCode(), GROUP, formReq.getRepDate());
        if (groupFlag != null && groupFlag.equals("yes")) {
            List<String> formCodeList = menuService.getCodeListFromMenu(formReq.getFormCode(), "name", formReq.getRepDate());
            log.debug("getJsonFileForSave: formCodeList.size '{}' formCodeList '{}'", formCodeList.size(), formCodeList);
            // Child codes are seeded with empty maps. getDataFromDB below reads only this form's
            // template codes, so these stay empty and are filled entirely from the editor data.
            for (String code1 : formCodeList) {
                dataMap.put(code1, new HashMap<>());
            }
        }
        log.debug("getJsonFileForSave: dataMap2 '{}'", dataMap);
        Map<String, Map> mapToSaveInDb = new HashMap<>();
        // Rewrite mode stores the editor data unchanged, without reading stored rows.
        if (rewrite) {
            mapToSaveInDb.put("body", dataMapLdv);
        } else {
            // The merge starts from stored data, loaded without grouping or paging.
            Map<String, Map> dataMapDb = getDataFromDB(formReq, dataMap, false);
            for (Entry<String, Map> code : dataMapDb.entrySet()) {
                Map<String, Map> keyrMapDb = dataMapDb.get(code.getKey());
                // A code with no stored key_r takes all of the editor's key_r maps for that code.
                if (keyrMapDb.isEmpty()) {
                    Map keyrMapLdv = findCode(code.getKey(), dataMapLdv);
                    if (keyrMapLdv != null) {
                        keyrMapDb.putAll(keyrMapLdv);
                    }
                    continue;
                }
                // Editor strcodes overwrite stored ones with the same strcode, and stored-only
                // strcodes are kept. For example, DB {1:a,2:b} merged with editor {2:c,3:d} gives
                // {1:a,2:c,3:d}.
                for (Entry<String, Map> key_r : keyrMapDb.entrySet()) {
                    Map<String, Map> strcodeMapDb = keyrMapDb.get(key_r.getKey());
                    Map strcodeMapLdv = findKeyr(code.getKey(), key_r.getKey(), dataMapLdv);
                    if (strcodeMapLdv != null) {
                        strcodeMapDb.putAll(strcodeMapLdv);
                    }
                    keyrMapDb.replace(key_r.getKey(), strcodeMapDb);
                }
                dataMapDb.replace(code.getKey(), keyrMapDb);
            }
            // A second pass adds codes and key_r values that exist only in the editor data.
            for (Entry<String, Map> code : dataMapLdv.entrySet()) {
                if (findCode(code.getKey(), dataMapDb) == null) {
                    dataMapDb.put(code.getKey(), dataMapLdv.get(code.getKey()));
                    continue;
                }
                Map<String, Map> keyrMapLdv2 = dataMapLdv.get(code.getKey());
                for (Entry<String, Map> key_r : keyrMapLdv2.entrySet()) {
                    if (findKeyr(code.getKey(), key_r.getKey(), dataMapDb) == null) {
                        dataMapDb.get(code.getKey()).put(key_r.getKey(), keyrMapLdv2.get(key_r.getKey()));
                    }
                }
            }
            mapToSaveInDb.put("body", dataMapDb);
        }

        // key_r may be null when the request has none. The BIK is formatted from its int value.
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("bik", Integer.toString(formReq.getRepBic()));
        headersMap.put("reportDate", DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"));
        headersMap.put("code", formReq.getFormCode());
        headersMap.put("key_r", formReq.getKeyr());
        mapToSaveInDb.put("headers", headersMap);
        // The result has two keys, body holding the code map and headers holding the identifying
        // fields.
        return mapToSaveInDb;
    }

    /**
     * Linear lookup by code. It returns null when the code is absent or maps to null.
     */
    private Map<String, Map> findCode(String pcode, Map<String, Map> dataMapLdv) {
        for (Entry<String, Map> code : dataMapLdv.entrySet()) {
            Map<String, Map> keyrMap = dataMapLdv.get(code.getKey());
            if (code.getKey().equals(pcode)) {
                return keyrMap;
            }
        }
        return null;
    }

    /**
     * Two-level lookup by code and then key_r. It returns null when either level is missing.
     */
    private Map<String, Map> findKeyr(String pcode, String pkeyr, Map<String, Map> dataMapLdv) {
        for (Entry<String, Map> code : dataMapLdv.entrySet()) {
            Map<String, Map> keyrMap = dataMapLdv.get(code.getKey());
            if (code.getKey().equals(pcode)) {
                for (Entry<String, Map> key_r : keyrMap.entrySet()) {
                    Map<String, Map> strcodeMap = keyrMap.get(key_r.getKey());
                    if (key_r.getKey().equals(pkeyr)) {
                        return strcodeMap;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return Возвращает информации из LdfFinDatal в виде Map
     */

    public Map getDataFromLdvFinlDatal(FormReq formReq, Integer size) {
        // Without keyr, rows of every key_r for the code are merged by strcode, so later rows
        // overwrite earlier ones with the same strcode. A positive size limits this to the first
        // page. With keyr, size is ignored.
        List<LdvFinDatal> lfd;
        if (formReq.getKeyr() == null) {
            if (size != null && size > 0) {
                Pageable firstPage = PageRequest.of(0, size);
                lfd = ldvFinDatalRepository.findByBikAndDateAndCodeOrderByStrcode(formReq.getRepBic(), formReq.getRepDate(), formReq.getFormCode(), firstPage);
            } else {
                lfd = ldvFinDatalRepository.findByBikAndDateAndCodeOrderByStrcode(formReq.getRepBic(), formReq.getRepDate(), formReq.getFormCode());
            }
        } else {
            lfd = ldvFinDatalRepository.findByBikAndDateAndCodeAndKeyROrderByStrcode(formReq.getRepBic(), formReq.getRepDate(), formReq.getFormCode(), formReq.getKeyr());
        }
        Map<String, Map> strcodeMap = new LinkedHashMap<>();
        for (LdvFinDatal element : lfd) {
            strcodeMap.put(element.getStrcode(), parseValString(element.getVal()));
        }
        return strcodeMap;
    }

    /**
     * @return Возвращает значение $attrib$2, если в Eloedit-файле определено значение
     * @throws TemplateTransformException
     * @throws MetaDataNotFoundException
     * @throws TemplateNotFoundException
     */
    @SuppressWarnings("rawtypes")
    public String getAttrKeyr(FormReq formReq) throws TemplateTransformException, MetaDataNotFoundException, TemplateNotFoundException {
        // Returns the first key of the template's $attrib$2 object, or null when the template has
        // no such code.
        Map<String, Map> codeMap = getCodeMap(formReq);

            for (Entry<String, Map> code : codeMap.entrySet()) {
                if (code.getKey().equals(ATTRIB2)) {
                    return code.getValue().keySet().iterator().next().toString();
                }
            }
        return null;
    }

    public String getAttrKeyrForGroup(FormReq formReq) throws TemplateTransformException, MetaDataNotFoundException, TemplateNotFoundException, MenuFileNotFoundException, MenuFileException, MenuTransformException {
        // The menu list must be modifiable, since the form's own code is removed so only child
        // forms are searched.
        List<String> formCodeList = menuService.getCodeListFromMenu(formReq.getFormCode(), "name", formReq.getRepDate());
        formCodeList.remove(formReq.getFormCode());
            log.trace("writeFormatDescToDoc: formCodeList '{}'", formCodeList);
            for(String code1: formCodeList){
                // Children are checked in menu order, and the first one whose template defines an
                // attribute key_r wins.
                String attrKeyr = getAttrKeyr(new FormReq(code1, formReq.getRepDate(), formReq.getRepBic(), formReq.getKeyr()));
                if(attrKeyr != null) {
                    return attrKeyr;
                }
            }
        return null;
    }

    public List<SvsprApr> getInfoFromSvsprApr(Date repdate) {
        // Delegates to the repository query for records selected by the report date.
        return svsprAprRepository.getByOpenAndDopenAndDclose(repdate);
    }

    public List<LdvFinString> getInfoFromFinString(String formcode, Date repdate) {
        // String-dictionary rows for a form code and date, excluding rows named by the marker, as
        // also used by getCbcData.
        return ldvFinStringRepository.getByCodeAndNameNotAndBdate(formcode, EMPTY, repdate);
    }

    public void saveDataToFile(String formcode, String guid, Integer sectionNumber, String json) throws SectionSaveException {
        StringBuilder sb = new StringBuilder();
        // The name code_guid_number.json must match what the client later passes to
        // getDataSection.
        sb.append(formcode).append("_").append(guid).append("_").append(sectionNumber).append(".json");
        String fileName = sb.toString();
        // FileOutputStream truncates an existing file with the same name. Write errors become
        // SectionSaveException.
        try (FileOutputStream fos = new FileOutputStream(configService.getPathTemp() + File.separator + fileName)) {
            fos.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SectionSaveException(e.getMessage());
        }
    }

    public String getDataSection(String fileName) throws IOException, SectionNotFoundException {
        Path path = Paths.get(configService.getPathTemp() + File.separator + fileName);
        // Both paths are normalized, so a name containing ".." that resolves outside the temp
        // directory, or to the directory itself, is reported as a missing section.
        Path baseDir = Paths.get(configService.getPathTemp() + File.separator).toAbsolutePath().normalize();
        Path resolved = path.toAbsolutePath().normalize();
        if (!resolved.startsWith(baseDir) || resolved.equals(baseDir)) {
            throw new SectionNotFoundException(String.format("Секция с данными %s не найдена", path.toString()));
        }
        String contents;
        try {
            // A missing file becomes SectionNotFoundException. Other read errors propagate as
            // IOException.
            contents = Files.readString(path, StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            throw new SectionNotFoundException(String.format("Секция с данными %s не найдена", path.toString()));
        }
        File dataFile = new File(path.toString());
        try {
            // Each section can be read only once. If deletion fails, that is only logged, the
            // contents are still returned and the file stays on disk.
            Files.delete(dataFile.toPath());
        } catch (IOException e) {
            log.error(String.format("Не удалось удалить файл %s. %s", dataFile.toPath(), e.getMessage()));
        }
        return contents;
    }


    private Map<String, Map> getCalcData(FormReq formReq, String calcGroup) throws PersistenceException, IOException {
        log.info("getCalcData: formReq '{}' calcGroup '{}'", formReq, calcGroup);
        // Only the group name is URL-encoded. The BIK, date and form code are inserted as they
        // are.
        String uri = configProperties.makeUrl(CORE_SERVICE_ADDRESS + "calcgr") + String.format("?frm=%s&bik=%s&date=%s&code=%s", URLEncoder.encode(calcGroup, StandardCharsets.UTF_8.toString()), formReq.getRepBic(), DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"), formReq.getFormCode());
        URL url = new URL(uri);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // A bearer header is added only when SecurityService has a JWT.
        String token = securityService.getJwtToken();
        if (token != null)
            conn.setRequestProperty("Authorization", "Bearer " + token);
        // getResponseCode sends the request. Any status other than 200 is read from the error
        // stream.
        int status = conn.getResponseCode();
        Reader streamReader = null;
        if (status != 200) {
            streamReader = new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8);
        } else {
            streamReader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);
        }
        BufferedReader in = new BufferedReader(streamReader);
        String inputLine;
        StringBuffer content = new StringBuffer();
        // Lines are joined without separators, which is harmless for a JSON body.
        while ((inputLine = in.readLine()) != null) {
            content.append(inputLine);
        }
        in.close();
        conn.disconnect();

        // On failure the body is logged and null is returned, which callers must allow for. On
        // success the JSON becomes raw maps shaped dictionary, then key_r, then row, then fields.
        if (status != 200) {
            log.error(content.toString());
            return null;
        } else {
            return new Gson().fromJson(content.toString(), Map.class);
        }

    }

}
