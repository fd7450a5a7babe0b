/*
 * Loads, validates, converts and holds the plugin's settings, both for use at run time and for its
 * settings form. Settings are read from an XML file by streaming to the matching plugin element
 * and unmarshalling the plugin-params element after it with JAXB. They can also be built from form
 * descriptors that carry labels, input types and validation patterns. A single mutable field holds
 * the current settings: updatePluginParams stores them only after checkPluginParams reports zero
 * errors, while setPluginParamsFromXml stores them without checks. getPluginParams reads that
 * field back with the ${user.dir} placeholder resolved and, optionally, the database password
 * decrypted, and the form view turns it into descriptors without decryption.
 */
package ru.ixravik.delta.psd.profile.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.model.Result;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.service.JasyptService;
import ru.ixravik.delta.common.utulity.exception.CryptException;
import ru.ixravik.delta.psd.profile.exception.GetParamsException;
import ru.ixravik.delta.psd.profile.model.profile.Bank;
import ru.ixravik.delta.psd.profile.model.profile.DatabaseParams;
import ru.ixravik.delta.psd.profile.model.profile.Employee;
import ru.ixravik.delta.psd.profile.model.profile.PluginParams;
import ru.ixravik.delta.psd.profile.model.profile.Tmpl;
import ru.ixravik.delta.psd.profile.model.profile.description.BankDesc;
import ru.ixravik.delta.psd.profile.model.profile.description.BankType;
import ru.ixravik.delta.psd.profile.model.profile.description.Banks;
import ru.ixravik.delta.psd.profile.model.profile.description.DbParams;
import ru.ixravik.delta.psd.profile.model.profile.description.IntegerParam;
import ru.ixravik.delta.psd.profile.model.profile.description.ParamPresType;
import ru.ixravik.delta.psd.profile.model.profile.description.PathParams;
import ru.ixravik.delta.psd.profile.model.profile.description.PluginParamsDesc;
import ru.ixravik.delta.psd.profile.model.profile.description.StringParam;
import ru.ixravik.delta.psd.profile.model.profile.description.TmplDesc;

/**
 * Сервис параметров плагина. Получение, генерация по-умолчанию и преобразования параметров.
 */
@Service
@DependsOn("configService")
public class ParamsServiceImpl implements ParamsService {
  private static final Logger log = LoggerFactory.getLogger(ParamsServiceImpl.class);
  /**
   * Name of the system property whose value replaces the ${user.dir} placeholder in configured
   * paths.
   */
  private static final String USER_DIR = "user.dir";
  /**
   * Matches the literal text ${user.dir}. The dollar sign, opening brace and dot are escaped so
   * they are not read as regex syntax, and an unmatched closing brace is already literal.
   */
  private static final String USER_DIR_REGEX = "\\$\\{user\\.dir}";

  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * Supplies the plugin id looked up in the XML and the default directory paths. The class-level
   * DependsOn makes Spring create the configService bean before this one.
   */
  @Autowired
  private ConfigService configService;

  /**
   * Used only by getPluginParams(true) to decrypt the database password.
   */
  @Autowired
  JasyptService jasyptService;

  @Value("${delta.props.overwrite:false}")
  boolean propsOverwrite;

  @Value("${delta.props.file.backup:true}")
  boolean propsBackup;

  /**
   * Параметры плагина, полученные из XML для отображения на форме
   */
  PluginParams pluginParamsXml;

  /**
   * Преобразовывает значение строкового поля null в empty.
   *
   * @param value строка
   * @return исходная строка или empty, если строка null
   */
  private String nullToEmpty(String value) {
    return value == null ? "" : value;
  }

  /**
   * Заменяет первое вхождение ${user.dir} в строке на значение системного свойства user.dir.
   *
   * @param value исходная строка
   * @return результат преобразований
   */
  private String subVars(String value) {
    if (value != null) {
      // Matcher.quoteReplacement keeps backslashes and dollar signs in the property value literal,
      // so a Windows path is inserted as is and not read as escapes or group references. Only the
      // first occurrence is replaced.
      value = value.replaceFirst(USER_DIR_REGEX, Matcher.quoteReplacement(System.getProperty(USER_DIR)));
    }
    return value;
  }

  /**
   * Создает в корневом каталоге выгрузки (<b>loadPath</b>) подкаталоги для загрузки данных (<i>input</i>),
   * хранения файлов выгруженных данных (<i>archive</i>),
   * хранения файлов дублей (<i>double</i>) и ошибок парсинга файлов (<i>mistake</i>).
   *
   * @param loadPath путь к корневому каталогу выгрузки
   * @return количество созданных подкаталогов
   */
  public int makeDataLoadFolders(String loadPath) {
    // Subfolders made under loadPath. mkdir creates only the last level, so loadPath itself must
    // already exist for them to appear.
    List<String> folderNames = Arrays.asList("input", "archive", "double", "mistake");
    int count = 0;
    for (String folderName : folderNames) {
      File f = new File(loadPath + File.separator + folderName);
      // Counts each folder that was absent before the call; e.g. with input and archive already
      // present, double and mistake are made and 2 is returned.
      if (!f.exists()) {
        f.mkdir();
        count++;
      }
    }
    return count;
  }

  /**
   * Получает параметры плагина из XML и преобразовывает для отображения на формах пользовательского интерфейса,
   * вычисляя ОКАТО на основании ТУ, если прежнее поле ОКАТО в XML содержит ТУ.
   * <dl>
   * <dt>Преобразования ОКАТО</dt>
   * <dd>(ТУ + "00000") = Маска_ОКАТО_ТУ</dd>
   * <dd>Подстрока ((ТУ + "00000") с 0 по 4) = ОКАТО</dd>
   * </dl>
   * @param filePath путь к XML файлу с параметрами
   * @return параметры плагина
   * @throws GetParamsException если возникла ошибка получения или преобразования параметров
   */
  @Override
  public PluginParams getParamsFromXml(String filePath) throws GetParamsException {
    XMLInputFactory xmlFactory = XMLInputFactory.newDefaultFactory();
    // An empty string for these standard XMLConstants properties allows no protocol for external
    // DTD and schema access, so the parser does not fetch external resources that the file
    // references.
    xmlFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
    xmlFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
    // Declared outside the try block because XMLStreamReader is not AutoCloseable; it is closed in
    // finally, while the FileReader is closed by try-with-resources.
    XMLStreamReader reader = null;
    try (FileReader fr = new FileReader(filePath, StandardCharsets.UTF_8)) {
      reader = xmlFactory.createXMLStreamReader(fr);
      //поиск узла <plugin id="Идентификатор плагина">
      while (reader.hasNext()) {
        if ((reader.isStartElement()) && (reader.getLocalName().equals("plugin"))) {
          if (reader.getAttributeValue(null, "id") != null) {
            if (reader.getAttributeValue(null, "id").equals(configService.getPluginId())) break;
          }
        }
        reader.next();
      }
      //поиск узла <plugin-params>
      while (reader.hasNext()) {
        if ((reader.isStartElement()) && (reader.getLocalName().equals("plugin-params"))) break;
        reader.next();
      }
      // An exhausted reader here means either no matching plugin or no plugin-params after it;
      // both cases give the same exception.
      if (!reader.hasNext()) {
        log.error("there's no plugin params in the xml");
        throw new GetParamsException("there's no plugin params in the xml");
      }
      JAXBContext jaxbContext = JAXBContext.newInstance(PluginParams.class);
      Unmarshaller um = jaxbContext.createUnmarshaller();
      // Unmarshals only the current element subtree into PluginParams by declared type, so the
      // element name need not be bound in the model.
      JAXBElement<PluginParams> element = um.unmarshal(reader, PluginParams.class);
      PluginParams pluginParams = element.getValue();
      // преобразование ТУ, ОКАТО для сохранения для формы параметров
      for (Bank bank : pluginParams.getBanks()) {
        bank.setTu(bank.getOkato());
        if (bank.getTu() != null) {
          bank.setOkato((bank.getTu() + "00000").substring(0, 5));
        } else {
          bank.setOkato("00000");
        }
      }
      return pluginParams;
    } catch (XMLStreamException | IOException | JAXBException e) {
      // Stream, file and JAXB failures are logged and wrapped in GetParamsException.
      log.error(e.toString());
      throw new GetParamsException(e);
    } finally {
      // Close failures are only logged, so they do not replace the result or exception from the
      // try block.
      if (reader != null) {
        try {
          reader.close();
        } catch (XMLStreamException xmlStreamException) {
          log.error(xmlStreamException.toString());
        }
      }
    }
  }

  /**
   * Форматирует описание параметров плагина для отображения компонентами пользовательского интерфейса.
   *
   * @param params параметры плагина
   * @return описание параметров плагина
   */
  @Override
  public PluginParamsDesc mapToPluginParamsDesc(PluginParams params) {
    if (params == null) return null;
    // Starting from the default descriptor reuses its labels, input types and patterns; only the
    // values are overwritten below.
    PluginParamsDesc paramsDesc = getDefaultPluginParamsDesc();
    // Path values are copied even when null. Template and database values keep their default empty
    // strings when those sections are absent.
    paramsDesc.getPathPars().getPathForms().setValue(params.getPathForms());
    paramsDesc.getPathPars().getPathNsi().setValue(params.getPathNsi());
    paramsDesc.getPathPars().getPathDataLoad().setValue(params.getPathDataLoad());
    paramsDesc.getPathPars().getPathDataUpload().setValue(params.getPathDataUpload());
    paramsDesc.getPathPars().getPathFile().setValue(params.getPathFile());

    if (params.getTmpl() != null) {
      paramsDesc.getTmplPars().getXml().setValue(params.getTmpl().getXml());
      paramsDesc.getTmplPars().getPrint().setValue(params.getTmpl().getPrint());
      paramsDesc.getTmplPars().getDelta().setValue(params.getTmpl().getDelta());
      paramsDesc.getTmplPars().getControl().setValue(params.getTmpl().getControl());
    }

    if (params.getDbPsdParams() != null) {
      paramsDesc.getDbPars().getUsername().setValue(params.getDbPsdParams().getUsername());
      paramsDesc.getDbPars().getPassword().setValue(params.getDbPsdParams().getPassword());
      paramsDesc.getDbPars().getUrl().setValue(params.getDbPsdParams().getUrl());
      paramsDesc.getDbPars().getDriver().setValue(params.getDbPsdParams().getDriver());
    }

    // The list is attached before the null check, so a missing bank list still gives the form an
    // empty, non-null list.
    List<BankDesc> bankDescList = new ArrayList<>();
    paramsDesc.getBanks().setValue(bankDescList);
    if (params.getBanks() == null) return paramsDesc;
    for (Bank bank : params.getBanks()) {
      // getEmptyBankDesc builds a new one-element list on each call, so every bank gets its own
      // descriptor and no field objects are shared between banks.
      BankDesc bankDesc = getEmptyBankDesc().getValue().get(0);
      // A null bank still takes a slot with a placeholder title, so positions match the source
      // list.
      if (bank == null) {
        bankDesc.setTitle("Не заполнено");
        bankDescList.add(bankDesc);
        continue;
      }
      // The title is real BIK, full name and, when present, the ename in brackets; e.g. 123456789,
      // Alpha and cfg give 123456789 Alpha (cfg), and an empty ename gives 123456789 Alpha.
      bankDesc.setTitle(bank.getRealBik() + " "
          + bank.getFname()
          + ((bank.getEname() != null && !bank.getEname().isEmpty()) ? " (" + bank.getEname() + ")" : ""));

      bankDesc.getFname().setValue(bank.getFname());
      bankDesc.getEname().setValue(bank.getEname());
      bankDesc.getBnkPzn().setValue(bank.getBnkPzn());
      bankDesc.getBik().setValue(bank.getBik());
      bankDesc.getLinkBik().setValue(bank.getLinkBik());
      bankDesc.getRealBik().setValue(bank.getRealBik());
      bankDesc.getRegnom().setValue(bank.getRegnom());
      bankDesc.getInn().setValue(bank.getInn());
      bankDesc.getAddr().setValue(bank.getAddr());
      bankDesc.getOkpo().setValue(bank.getOkpo());
      bankDesc.getOkato().setValue(bank.getOkato());
      bankDesc.getTu().setValue(bank.getTu());
      bankDesc.getOgrn().setValue(bank.getOgrn());
      // A missing employee object shows as an empty name and position rather than null.
      bankDesc.getChiefName().setValue(bank.getChief() != null ? bank.getChief().getName() : "");
      bankDesc.getChiefPosition().setValue(bank.getChief() != null ? bank.getChief().getPosition() : "");
      bankDesc.getAccountantName().setValue(bank.getAccountant() != null ? bank.getAccountant().getName() : "");
      bankDesc.getAccountantPosition().setValue(bank.getAccountant() != null ? bank.getAccountant().getPosition() : "");
      bankDesc.getControlName().setValue(bank.getControl() != null ? bank.getControl().getName() : "");
      bankDesc.getControlPosition().setValue(bank.getControl() != null ? bank.getControl().getPosition() : "");
      bankDescList.add(bankDesc);
    }
    return paramsDesc;
  }

  /**
   * Преобразовывает описание параметров с формы в параметры плагина.
   *
   * @param paramsDesc поля представления параметров на форме
   * @return параметры плагина
   */
  private PluginParams mapToPluginParams(PluginParamsDesc paramsDesc) {
    // Inverse of mapToPluginParamsDesc. Any missing section or field becomes an empty string,
    // except bnkPzn, bik and linkBik, which become null and are then rejected by
    // checkPluginParams.
    if (paramsDesc == null) return null;
    PluginParams params = new PluginParams();

    if (paramsDesc.getPathPars() != null) {
      params.setPathForms(paramsDesc.getPathPars().getPathForms() != null ? paramsDesc.getPathPars().getPathForms().getValue() : "");
      params.setPathNsi(paramsDesc.getPathPars().getPathNsi() != null ? paramsDesc.getPathPars().getPathNsi().getValue() : "");
      params.setPathDataLoad(paramsDesc.getPathPars().getPathDataLoad() != null ? paramsDesc.getPathPars().getPathDataLoad().getValue() : "");
      params.setPathDataUpload(paramsDesc.getPathPars().getPathDataUpload() != null ? paramsDesc.getPathPars().getPathDataUpload().getValue() : "");
      params.setPathFile(paramsDesc.getPathPars().getPathFile() != null ? paramsDesc.getPathPars().getPathFile().getValue() : "");
    } else {
      params.setPathForms("");
      params.setPathNsi("");
      params.setPathDataLoad("");
      params.setPathDataUpload("");
      params.setPathFile("");
    }
    // Template and database objects are always created, so the result never has a null tmpl or
    // dbPsdParams, even when the form sent neither.
    Tmpl tmpl = new Tmpl("", "", "", "");
    TmplDesc tmplDesc = paramsDesc.getTmplPars();
    if (tmplDesc != null) {
      tmpl.setXml(tmplDesc.getXml() != null ? tmplDesc.getXml().getValue() : "");
      tmpl.setPrint(tmplDesc.getPrint() != null ? tmplDesc.getPrint().getValue() : "");
      tmpl.setDelta(tmplDesc.getDelta() != null ? tmplDesc.getDelta().getValue() : "");
      tmpl.setControl(tmplDesc.getControl() != null ? tmplDesc.getControl().getValue() : "");
    }
    params.setTmpl(tmpl);
    DatabaseParams databaseParams = new DatabaseParams("", "", "", "");
    if (paramsDesc.getDbPars() != null) {
      databaseParams.setUsername(paramsDesc.getDbPars().getUsername() != null ? paramsDesc.getDbPars().getUsername().getValue() : "");
      databaseParams.setPassword(paramsDesc.getDbPars().getPassword() != null ? paramsDesc.getDbPars().getPassword().getValue() : "");
      databaseParams.setUrl(paramsDesc.getDbPars().getUrl() != null ? paramsDesc.getDbPars().getUrl().getValue() : "");
      databaseParams.setDriver(paramsDesc.getDbPars().getDriver() != null ? paramsDesc.getDbPars().getDriver().getValue() : "");
    }
    params.setDbPsdParams(databaseParams);
    // Set before the null check, so a form without banks yields an empty list.
    List<Bank> bankList = new ArrayList<>();
    params.setBanks(bankList);
    if (paramsDesc.getBanks() == null) return params;
    for (BankDesc bankDesc : paramsDesc.getBanks().getValue()) {
      // Null descriptors are kept as null entries to preserve positions.
      if (bankDesc == null) {
        bankList.add(null);
        continue;
      }
      Bank bank = new Bank();
      bank.setFname(bankDesc.getFname() != null ? bankDesc.getFname().getValue() : "");
      bank.setEname(bankDesc.getEname() != null ? bankDesc.getEname().getValue() : "");
      bank.setBnkPzn(bankDesc.getBnkPzn() != null ? bankDesc.getBnkPzn().getValue() : null);
      bank.setBik(bankDesc.getBik() != null ? bankDesc.getBik().getValue() : null);
      bank.setLinkBik(bankDesc.getLinkBik() != null ? bankDesc.getLinkBik().getValue() : null);
      bank.setRealBik(bankDesc.getRealBik() != null ? bankDesc.getRealBik().getValue() : "");
      bank.setRegnom(bankDesc.getRegnom() != null ? bankDesc.getRegnom().getValue() : "");
      bank.setInn(bankDesc.getInn() != null ? bankDesc.getInn().getValue() : "");
      bank.setAddr(bankDesc.getAddr() != null ? bankDesc.getAddr().getValue() : "");
      bank.setOkpo(bankDesc.getOkpo() != null ? bankDesc.getOkpo().getValue() : "");
      bank.setOkato(bankDesc.getOkato() != null ? bankDesc.getOkato().getValue() : "");
      bank.setTu(bankDesc.getTu() != null ? bankDesc.getTu().getValue() : "");
      bank.setOgrn(bankDesc.getOgrn() != null ? bankDesc.getOgrn().getValue() : "");
      // Each employee is rebuilt from its name and position fields, with missing ones empty, so
      // chief, accountant and control are never null.
      bank.setChief(new Employee(
          bankDesc.getChiefName() != null ? bankDesc.getChiefName().getValue() : "",
          bankDesc.getChiefPosition() != null ? bankDesc.getChiefPosition().getValue() : ""));
      bank.setAccountant(new Employee(
          bankDesc.getAccountantName() != null ? bankDesc.getAccountantName().getValue() : "",
          bankDesc.getAccountantPosition() != null ? bankDesc.getAccountantPosition().getValue() : ""));
      bank.setControl(new Employee(
          bankDesc.getControlName() != null ? bankDesc.getControlName().getValue() : "",
          bankDesc.getControlPosition() != null ? bankDesc.getControlPosition().getValue() : ""));
      bankList.add(bank);
    }
    return params;
  }

  /**
   * Обновляет параметры плагина значениями с формы после их проверки
   * и создаёт подкаталоги в каталоге отчетных данных.
   *
   * @param paramsDesc поля представления параметров на форме
   * @return <b>true</b>, если параметры корректны и приняты
   */
  @Override
  public boolean updatePluginParams(PluginParamsDesc paramsDesc) {
    // Form values are converted first because validation works on PluginParams. A null descriptor
    // maps to null and is rejected with code 1.
    PluginParams params = mapToPluginParams(paramsDesc);
    Result result = checkPluginParams(params);
    if (result.getResultCode() != 0) {
      log.warn("updatePluginParams: {}", result.getMessage());
      return false;
    }
    // Runs only after validation has confirmed that the data load path is an absolute, existing
    // directory. subVars resolves ${user.dir} for folder creation, while the stored params keep
    // the placeholder as entered.
    makeDataLoadFolders(subVars(params.getPathDataLoad()));
    // The checked params replace the shared settings that getPluginParams and the form read later;
    // the password is stored exactly as it came from the form.
    setPluginParamsFromXml(params);
    return true;
  }

  /**
   * Получает параметры загрузки плагина для использования в плагине данных.
   * Подставляет в пути каталогов значение user.dir вместо ${user.dir} и дешифрует пароль БД.
   *
   * @return параметры загрузки плагина
   */
  @Override
  public PluginParams getPluginParams() {
    return getPluginParams(true);
  }

  /**
   * Получает параметры загрузки плагина для использования в плагине данных.
   * Выполняет трансформацию путей и дешифрацию пароля в зависимости от значений параметров.
   *
   * @param decrypt признак необходимости дешифрации пароля БД
   *                (при <i>true</i> использует <i>jasyptService.decrypt</i> для перевода в человеко-читаемый формат,
   *                при <i>false</i> оставляет без преобразований)
   * @return параметры загрузки плагина
   */
  @Override
  public PluginParams getPluginParams(boolean decrypt) {
    // Reads the shared settings last stored by setPluginParamsFromXml or updatePluginParams.
    PluginParams params = pluginParamsXml;
    // приведение параметров к виду без null-значений
    PluginParams pluginParams = PluginParams.mappingToNotNull(params);
    // Each path has its first ${user.dir} replaced; e.g. ${user.dir}/nsi with user.dir /opt/app
    // becomes /opt/app/nsi.
    pluginParams.setPathNsi(subVars(pluginParams.getPathNsi()));
    pluginParams.setPathForms(subVars(pluginParams.getPathForms()));
    pluginParams.setPathDataLoad(subVars(pluginParams.getPathDataLoad()));
    pluginParams.setPathDataUpload(subVars(pluginParams.getPathDataUpload()));
    pluginParams.setPathFile(subVars(pluginParams.getPathFile()));
    if (decrypt) {
      try {
        pluginParams.getDbPsdParams().setPassword(
            jasyptService.decrypt(pluginParams.getDbPsdParams().getPassword()));
      } catch (CryptException e) {
        log.error("updateParams: decrypt", e);
      }
    }
    return pluginParams;
  }

  /**
   * Устанавливает параметры плагина, полученные из XML для дальнейшего использования при отображении на форме.
   *
   * @param pluginParams параметры плагина
   */
  @Override
  public void setPluginParamsFromXml(PluginParams pluginParams) {
    // Replaces the shared reference without validation; later reads see this same object.
    pluginParamsXml = pluginParams;
  }

  /**
   * Возвращает параметры плагина по-умолчанию.
   *
   * @return значения параметров по-умолчанию для использования в плагине.
   */
  @Override
  public PluginParams getDefaultPluginParams() {

    // Defaults are built from the form descriptor, so the configService paths and the empty
    // template, database and bank values are defined in one place.
    return mapToPluginParams(getDefaultPluginParamsDesc());
  }


  /**
   * Формирует для отображения компонентами пользовательского интерфейса текущие значения параметров плагина
   * без дешифрации пароля.
   *
   * @return созданное описание параметров плагина
   */
  @Override
  public PluginParamsDesc getPluginParamsDesc() {
    // With decrypt set to false the password stays in stored form, so the form shows the stored
    // value and sends it back.
    return mapToPluginParamsDesc(getPluginParams(false));
  }

  /**
   * Создаёт описание полей параметров плагина по-умолчанию для отображения компонентами пользовательского интерфейса.
   *
   * @return созданное описание параметров плагина
   */
  @Override
  public PluginParamsDesc getDefaultPluginParamsDesc() {
    PluginParamsDesc pluginParamsDesc = new PluginParamsDesc();
    // Default paths come from configService, and each path field uses the DIR presentation type.
    PathParams pathParams = new PathParams(
        new StringParam(configService.getDefaultPathFormslist(), "Каталог метаданных",
            false, ParamPresType.DIR, 0, false, "", ""),
        new StringParam(configService.getDefaultPathNsi(), "Каталог НСИ",
            false, ParamPresType.DIR, 0, false, "", ""),
        new StringParam(configService.getDefaultPathDataLoad(), "Каталог отчетных данных",
            false, ParamPresType.DIR, 0, false, "", ""),
        new StringParam(configService.getDefaultPathDataUpload(), "Каталог выгрузки данных",
            false, ParamPresType.DIR, 0, false, "", ""),
        new StringParam(configService.getDefaultPathFile(), "Каталог файлового хранилища",
            false, ParamPresType.DIR, 0, false, "", ""));
    // Template fields start empty and use the EDITOR presentation type.
    TmplDesc tmplDesc = new TmplDesc(
        new StringParam("", "XML", false, ParamPresType.EDITOR),
        new StringParam("", "Печать", false, ParamPresType.EDITOR),
        new StringParam("", "Дельта", false, ParamPresType.EDITOR),
        new StringParam("", "Контроль", false, ParamPresType.EDITOR));
    // The password field uses the PASSWORD presentation type; the other database fields use the
    // default input built by StringParam.getDefInput.
    DbParams dbParams = new DbParams(
        StringParam.getDefInput("", "Имя пользователя"),
        new StringParam("", "Пароль пользователя", false, ParamPresType.PASSWORD, 0, false, "", ""),
        StringParam.getDefInput("", "URL БД"),
        StringParam.getDefInput("", "Драйвер"));
    // Banks start as an empty mutable list; mapToPluginParamsDesc adds one entry per bank.
    Banks banks = new Banks();
    banks.setValue(new ArrayList<>());
    pluginParamsDesc.setPathPars(pathParams);
    pluginParamsDesc.setTmplPars(tmplDesc);
    pluginParamsDesc.setDbPars(dbParams);
    pluginParamsDesc.setBanks(banks);
    return pluginParamsDesc;
  }

  /**
   * Формирует описание полей пустого элемента коллекции КО для отображения компонентами пользовательского интерфейса.
   *
   * @return созданное описание полей пустого элемента коллекции КО
   */
  @Override
  public Banks getEmptyBankDesc() {
    Banks banks = new Banks();
    // Each field's pattern and message mirror a check in checkPluginParams, so form-side and
    // service-side validation agree.
    BankDesc bank = new BankDesc("Реквизиты ко");
    bank.setFname(StringParam.getDefInputRequired("", "Наименование", "", "Поле «Наименование» не заполнено"));
    bank.setEname(new StringParam("", "Конфигурация отчётности", false,
        ParamPresType.INPUT, 40, false, "^$|^.{1,40}$",
        "Поле «Конфигурация отчётности» может содержать не более 40 символов"));
    // Defaults to type 20. The pattern accepts two or three digits, or a minus and two digits,
    // which covers every code listed by getBankTypes, e.g. 20, 138 and -40.
    bank.setBnkPzn(new IntegerParam(20, "Тип", true,
        ParamPresType.LIST, 3, false, "^\\d{2,3}$|^-\\d{2}$",
        "Поле «Тип» не заполнено"));
    // Starts null. The pattern accepts 0 or up to nine digits without a leading zero; e.g. 0 and
    // 123456789 pass, while 0123 and ten-digit values fail.
    bank.setBik(new IntegerParam(null, "Код", true,
        ParamPresType.INPUT, 0, false, "^(0|([1-9]\\d{0,8}))$",
        "Поле «Код» может содержать 0 или номер до 9 цифр без ведущего нуля"));
    bank.setLinkBik(new IntegerParam(0, "Код привязки", true,
        ParamPresType.INPUT, 0, false, "^\\d+$",
        "Поле «Код привязки» может содержать только цифры"));
    bank.setRealBik(new StringParam("", "БИК", true,
        ParamPresType.INPUT, 9, false, "^\\d{9}$",
        "Поле «БИК» должно содержать 9 цифр"));
    // Accepts a non-empty run of digits, hyphens, slashes and the four letters named in the
    // message, e.g. 1234/5-К.
    bank.setRegnom(StringParam.getDefInputRequired("", "Регистрационный номер", "^[-\\d\\Д\\И\\К\\М/]+$",
        "Поле «Регистрационный номер» может содержать цифры, -, /, К, И, Д, М"));
    bank.setInn(new StringParam("", "ИНН", false,
        ParamPresType.INPUT, 10, false, "^\\d{10}$|^$",
        "Поле «ИНН» должно содержать 10 цифр или быть пустым"));
    bank.setAddr(StringParam.getDefInput("", "Адрес"));
    // Accepts 2, 5 or 8 digits, which includes the five-digit values built by getParamsFromXml.
    bank.setOkato(new StringParam("", "ОКАТО", true,
        ParamPresType.INPUT, 8, false, "^\\d{2}$|^\\d{5}$|^\\d{8}$",
        "Поле «ОКАТО» может содержать 2 или 5 или 8 цифр"));
    bank.setOkpo(new StringParam("", "ОКПО", false,
        ParamPresType.INPUT, 8, false, "^\\d{8}$|^$",
        "Поле «ОКПО» должно содержать 8 цифр или быть пустым"));
    bank.setTu(new StringParam("", "Код ТУ", true,
        ParamPresType.INPUT, 2, false, "^\\d{2}$",
        "Поле «Код ТУ» должно содержать 2 цифры"));
    bank.setOgrn(new StringParam("", "ОГРН", false,
        ParamPresType.INPUT, 0, false, "^\\d{13}$|^$",
        "Поле «ОГРН» должно содержать 13 цифр или быть пустым"));
    bank.setChiefName(StringParam.getDefInput("", "ФИО руководителя"));
    bank.setChiefPosition(StringParam.getDefInput("", "Должность руководителя"));
    bank.setAccountantName(StringParam.getDefInput("", "ФИО главного бухгалтера"));
    bank.setAccountantPosition(StringParam.getDefInput("", "Должность главного бухгалтера"));
    bank.setControlName(StringParam.getDefInput("", "ФИО начальника службы контроля"));
    bank.setControlPosition(StringParam.getDefInput("", "Должность начальника службы контроля"));
    // Wrapped in a new mutable list holding one template entry; mapToPluginParamsDesc takes
    // element 0.
    banks.setValue(new ArrayList<>(Arrays.asList(bank)));
    return banks;
  }

  /**
   * Формирует список типов кредитных организаций.
   *
   * @return сформированный список типов кредитных организаций
   */
  @Override
  public List<BankType> getBankTypes() {
    // A new mutable list is built on each call. Codes are strings, and every one of them satisfies
    // the type pattern used by checkPluginParams.
    List<BankType> bankTypes = new ArrayList<>();
    Collections.addAll(bankTypes,
        new BankType("-40", "Головная КО банковской группы"),
        new BankType("20", "Кредитная организация"),
        new BankType("138", "Расчетная НКО"),
        new BankType("139", "Платежная НКО"),
        new BankType("140", "Депозитная НКО"),
        new BankType("-30", "Головной офис кредитной организации"),
        new BankType("-25", "Оператор платежных систем"),
        new BankType("30", "Филиал кредитной организации"),
        new BankType("145", "Клиринговый центр"),
        new BankType("22", "Сбербанк России"),
        new BankType("32", "Филиал Сбербанка"),
        new BankType("-50", "Банковский холдинг"),
        new BankType("-20", "Раскрытие информации"),
        new BankType("999", "Филиал иностранного банка")
    );
    return bankTypes;
  }

  /**
   * Проверяет, что путь абсолютный и указывает на существующий каталог.
   *
   * @param path путь
   * @return <b>true</b>, если путь абсолютный и каталог существует
   */
  @Override
  public boolean isAbsoluteFolder(String path) {
    // Null counts as invalid. A string that Paths.get cannot parse throws InvalidPathException to
    // the caller.
    if (path == null) return false;
    String initialPath = path;
    // The placeholder is resolved only when it starts the path, unlike subVars, which replaces it
    // anywhere. For example, ${user.dir}/data with user.dir /opt/app becomes /opt/app/data, while
    // data/${user.dir} stays relative and fails.
    if (path.startsWith("${" + USER_DIR + "}")) {
      path = path.replaceFirst(USER_DIR_REGEX, Matcher.quoteReplacement(System.getProperty(USER_DIR)));
    }
    if (!Paths.get(path).isAbsolute()) {
      log.info("check path: path isn't absolute. path = {}; initialPath = {}", path, initialPath);
      return false;
    }
    // Files.isDirectory follows symbolic links and returns false for missing paths and for regular
    // files.
    boolean isDirectory = Files.isDirectory(Paths.get(path));
    log.info("check path: {}. path = {}; initialPath = {}", isDirectory, path, initialPath);
    return isDirectory;
  }

  /**
   * Проверяет, указывает ли абсолютный путь на существующий каталог метаданных <i>formslist</i>.
   *
   * @param path путь к каталогу метаданных
   * @return <b>true</b>, если путь указан верно
   */
  @Override
  public boolean checkFormsPath(String path) {
    if (path == null) return false;
    String initialPath = path;
    if (path.startsWith("${" + USER_DIR + "}")) {
      path = path.replaceFirst(USER_DIR_REGEX, Matcher.quoteReplacement(System.getProperty(USER_DIR)));
    }
    if (!Paths.get(path).isAbsolute()) {
      log.info("checkFormsPath: path isn't absolute. path = {}; initialPath = {}", path, initialPath);
      return false;
    }
    // getFileName is null for a root such as /, so that check comes before the name comparison;
    // e.g. /opt/app/formslist passes and /opt/app/forms fails.
    boolean result = Files.isDirectory(Paths.get(path)) && Paths.get(path).getFileName() != null
        && Paths.get(path).getFileName().toString().equals("formslist");
    log.info("checkFormsPath: {}. path = {}; initialPath = {}", result, path, initialPath);
    return result;
  }


  /**
   * Проверяет корректность всех заданных параметров плагина.
   *
   * @param pluginParams параметры загрузки плагина
   */
  @Override
  public Result checkPluginParams(PluginParams pluginParams) {
    log.info("checkPluginParams {}", pluginParams);
    // Null input fails at once with code 1, before any field is read.
    if (pluginParams == null) {
      return new Result(1, "pluginParams = null");
    }
    // Checks run on the null-free form from mappingToNotNull. Every check runs and adds to errors
    // and sb, so the result lists all problems rather than only the first.
    PluginParams params = PluginParams.mappingToNotNull(pluginParams);
    StringBuilder sb = new StringBuilder();
    int errors = 0;

    if (!isAbsoluteFolder(params.getPathNsi())) {
      sb.append("Путь к каталогу НСИ задан неверно.");
      errors++;
    }
    if (!isAbsoluteFolder(params.getPathDataLoad())) {
      sb.append("Путь к каталогу отчетных данных задан неверно.");
      errors++;
    }
    if (!isAbsoluteFolder(params.getPathDataUpload())) {
      sb.append("Путь к каталогу выгрузки данных задан неверно.");
      errors++;
    }
    if (!isAbsoluteFolder(params.getPathFile())) {
      sb.append("Путь к каталогу файлового хранилища задан неверно. ");
      errors++;
    }
    // The forms path goes through checkFormsPath, which also requires the last segment to be
    // formslist.
    if (!checkFormsPath(params.getPathForms())) {
      sb.append("Путь к каталогу метаданных задан неверно. ");
      errors++;
    }
    for (Bank bank : params.getBanks()) {
      // A header with the bank name is added for every bank, but the text is returned only when
      // errors is non-zero.
      sb.append("КО ").append(bank.getFname()).append(". ");
      if (bank.getFname().isEmpty()) {
        sb.append("Поле «Наименование» не заполнено. ");
        errors++;
      }
      // Integer fields are checked through their decimal text, so bnkPzn must be 10..999 or
      // -10..-99; for example 5, 1000 and -5 fail.
      if (bank.getBnkPzn() == null || !Pattern.matches("^\\d{2,3}$|^-\\d{2}$", bank.getBnkPzn().toString())) {
        sb.append("Поле «Тип» заполнено не верно. ");
        errors++;
      }
      // Integer.toString never writes leading zeros, so this limits bik to 0..999999999 and
      // rejects negatives.
      if (bank.getBik() == null || !Pattern.matches("^(0|([1-9]\\d{0,8}))$", bank.getBik().toString())) {
        sb.append("Поле «Код» может содержать 0 или номер до 9 цифр без ведущего нуля. ");
        errors++;
      }
      // Fails only for a null or negative linkBik.
      if (bank.getLinkBik() == null || !Pattern.matches("^\\d+$", bank.getLinkBik().toString())) {
        sb.append("Поле «Код привязки» может содержать только цифры. ");
        errors++;
      }
      // Type -50, listed in getBankTypes as a banking holding, skips the BIK check; a null type
      // still goes through it.
      if (bank.getBnkPzn() == null || bank.getBnkPzn() != -50) {
        if (!Pattern.matches("^\\d{9}$", bank.getRealBik())) {
          sb.append("Поле «БИК» должно содержать 9 цифр.");
          errors++;
        }
      }
      if (!Pattern.matches("^[-\\d\\Д\\И\\К\\М/]+$", bank.getRegnom())) {
        sb.append("Поле «Регистрационный номер» может содержать цифры, -, /, К, И, Д, М.");
        errors++;
      }
      if (!Pattern.matches("^\\d{10}$|^$", bank.getInn())) {
        sb.append("Поле «ИНН» должно содержать 10 цифр или быть пустым");
        errors++;
      }
      if (!Pattern.matches("^\\d{2}$|^\\d{5}$|^\\d{8}$", bank.getOkato())) {
        sb.append("Поле «ОКАТО» может содержать 2 или 5 или 8 цифр.");
        errors++;
      }
      // Here OKPO must be exactly eight digits or empty, as the form field accepts.
      if (!Pattern.matches("^\\d{8}$|^$", bank.getOkpo())) {
        sb.append("Поле «ОКПО» должно содержать 8 цифр или быть пустым.");
        errors++;
      }
      // TU must be exactly two digits, so a tu carried over from a longer okato by
      // getParamsFromXml, e.g. 45286, fails here.
      if (!Pattern.matches("^\\d{2}$", bank.getTu())) {
        sb.append("Поле «Код ТУ» должно содержать 2 цифры.");
        errors++;
      }
      if (!Pattern.matches("^\\d{13}$|^$", bank.getOgrn())) {
        sb.append("Поле «ОГРН» должно содержать 13 цифр или быть пустым.");
        errors++;
      }
    }
    if (errors == 0) {
      log.debug("Ошибок 0.");
      return new Result(0, "Ошибок 0.");
    } else {
      // The count is placed before the collected messages, e.g. two failing paths give Ошибок 2.
      // followed by both texts. Code 1 marks failure, and updatePluginParams rejects any non-zero
      // code.
      sb.insert(0, "Ошибок " + errors + ".");
      log.debug(sb.toString());
      return new Result(1, sb.toString());
    }
  }

}
