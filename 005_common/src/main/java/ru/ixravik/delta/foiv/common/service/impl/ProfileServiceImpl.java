/*
 * Spring service that keeps the current Profile in memory and handles loading, saving and reading
 * it. At startup, init checks that the profile file on disk is well-formed XML, loads it or falls
 * back to the classpath template, runs the ProfileUtil checks and reports each stage to
 * LoggerService under one action id. updateProfile validates an incoming Profile and writes its
 * values into a fresh copy of the template through XPath. It then serializes that copy, moves the
 * old file to a backup and writes the new one, and only then replaces the in-memory profile. The
 * getters pass the profile field as it stands to ProfileUtil, so they depend on init having set
 * it.
 */
package ru.ixravik.delta.foiv.common.service.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathNodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.ResourceUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ru.ixravik.delta.foiv.common.enums.FoivItv;
import ru.ixravik.delta.foiv.common.enums.ItvDir;
import ru.ixravik.delta.foiv.common.enums.ItvSubDir;
import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.profile.Profile;
import ru.ixravik.delta.foiv.common.profile.ProfileUtil;
import ru.ixravik.delta.foiv.common.profile.enums.BankPar;
import ru.ixravik.delta.foiv.common.profile.enums.CommKind;
import ru.ixravik.delta.foiv.common.profile.enums.ItvPar;
import ru.ixravik.delta.foiv.common.profile.exception.ProfileException;
import ru.ixravik.delta.foiv.common.profile.exception.ProfileWarnException;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.LoggerService;
import ru.ixravik.delta.foiv.common.service.ProfileService;
import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.common.utility.XpathUtil;

@Service
public class ProfileServiceImpl implements ProfileService {
	
	private static final Logger log = LoggerFactory.getLogger(ProfileServiceImpl.class);

	/**
	 * Package-private collaborators, assigned once by the autowired constructor.
	 */
	ApplicationContext app;
	ConfigService configService;
	LoggerService loggerService;
	
	@Autowired
	ProfileServiceImpl(ApplicationContext app, ConfigService configService, LoggerService loggerService){
		this.app = app;
		this.configService = configService;
		this.loggerService = loggerService;
	}
	
	
	final String PROFILE_DEF = "profile-foiv-def.xml";
	/**
	 * Resolves to "classpath:xml/profile-foiv-def.xml"; it is both the startup fallback and the
	 * skeleton that every update is written into.
	 */
	final String PROFILE_DEF_PATH = ResourceUtils.CLASSPATH_URL_PREFIX +"xml/"+PROFILE_DEF;
	
	/**
	 * Suffix given to configService.getProfilePath to build the backup file path used before each
	 * save.
	 */
	final String BACKEXT = ".backup";
	
	/**
	 * Source name attached to every event this service logs.
	 */
	final String EVENT_SRC = "Сервис профиля";
	
	/**
	 * Stays null until init loads a profile; updateProfile replaces it only after the new file has
	 * been written.
	 */
	private Profile profile = null;
	
	/**
	 * Read once in init; its negation is the "create directories" flag passed to both ProfileUtil
	 * check methods.
	 */
	private boolean disableCreateDir = false;
	
	
	@PostConstruct
	void init() throws Exception
	{
		log.info("Profile init");
		
		disableCreateDir =configService.getDeltaFoivConfigBooleanValue("dir.create.disable");
		if(disableCreateDir) log.warn("Create dirs in profile disabled");
		
		File proFile = configService.getProfilePath().toFile();
	    
		// True only for an existing regular file; the probe below sets it to false when parsing or
		// reading fails, which switches loading to the template.
		boolean fromFile = proFile.isFile();
		if(!fromFile) log.warn("Profile not found: {}", proFile.getAbsolutePath());
		
		// The id links the events below to one action; the error paths close it with ACTION_ERROR
		// before rethrowing.
		Long id = loggerService.logActionBegin(PluginActions.FOIV_LOAD_PROFILE);
		ActionStates actionState = ActionStates.EXECUTED;

		if(fromFile)
		{
			// check that the profile file is readable XML, otherwise fall back to the template
			try
			{
				// The parsed document is discarded, because this is only a probe. A parser
				// configuration failure aborts init, while a malformed or unreadable file only
				// downgrades the action to WARNING and uses the template.
				DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		        documentBuilder.parse(proFile);
			}
			catch (ParserConfigurationException e)
			{
				log.error("Profile init error", e);
				loggerService.logActionEnd(id, "Ошибка конфигурации парсера XML: "+e.getMessage(), ActionStates.ACTION_ERROR);
				throw e;
			}
			catch (SAXException e)
			{
				fromFile = false;
				log.error("Profile parse error", e);
				loggerService.logEvent(id, "Некорректный файл профиля: "+e.getMessage(), EVENT_SRC, EventStates.WARNING);
				actionState = ActionStates.WARNING;
			}
			catch (IOException e)
			{
				fromFile = false;
				log.error("Profile read error", e);
				loggerService.logEvent(id, "Ошибка чтения файла профиля: "+e.getMessage(), EVENT_SRC, EventStates.WARNING);
				actionState = ActionStates.WARNING;
			}
			
			if(!fromFile) log.warn("Profile init from template");
		}
		
		// The source is chosen by fromFile, and try-with-resources closes either stream. If
		// loading fails, even from the template, the action ends as ACTION_ERROR and the exception
		// propagates out of init.
		try(InputStream isXMl = fromFile ? new FileInputStream(proFile) : app.getResource(PROFILE_DEF_PATH).getInputStream())
		{
			profile = new Profile(isXMl);
			log.info("Profile loaded from '{}', version '{}'",
					fromFile ? proFile.getAbsolutePath() : PROFILE_DEF, profile.getVersion());
		}
		catch(Exception e)
		{
			log.error("Profile init error", e);
			loggerService.logActionEnd(id, "Ошибка загрузки шаблона профиля: "+e.getMessage(), ActionStates.ACTION_ERROR);
			throw e;
		}
	
		loggerService.logEvent(id, "Профиль загружен из "
			+(fromFile ? "файла '"+proFile.getAbsolutePath()+"'" : "шаблона"), EVENT_SRC, EventStates.EXECUTED);
		
		// A null result means no problems. Otherwise each message becomes its own warning event
		// and the whole action ends as WARNING.
		List<String> errText = 	ProfileUtil.checkParAtInit(profile, configService.isOsWindows(), !disableCreateDir);
		if(errText != null)
		{
			actionState = ActionStates.WARNING;
			errText.forEach(txt -> loggerService.logEvent(id, txt, EVENT_SRC, EventStates.WARNING));
		}
		
		// A false result only adds a warning that processing launch is blocked; it does not change
		// actionState.
		if(!ProfileUtil.setupState(profile))
			loggerService.logEvent(id, "Запуск процесса обработки заблокирован", EVENT_SRC, EventStates.WARNING);
		
		log.trace("Profile init as: {}", profile.toString());
		
		loggerService.logActionEnd(id, "Профиль загружен", actionState); 
		
		// Trace-only dump that goes through getItvPar, so it must run after profile is assigned
		// above.
		if(log.isTraceEnabled())
			for(FoivItv foivItv : FoivItv.values())
				log.trace("ИТВ: {}({}/{}/{})  {} : {}", foivItv,
					getItvPar(foivItv, ItvPar.USED), getItvPar(foivItv, ItvPar.LOCKIN), getItvPar(foivItv, ItvPar.LOCKOUT),
					getItvPar(foivItv, ItvPar.PATHAFIN), getItvPar(foivItv, ItvPar.PATHAFOUT));
		
		
		if(log.isTraceEnabled())
			for(BankPar bankPar : BankPar.values())
				log.trace("Profile bank {}: {}", bankPar, getBankPar(bankPar));
	}

	
    @Override
	public void updateProfile(Profile profile) throws ProfileException, ProfileWarnException 
	{
		// Validation runs before any action is started, so a rejected profile throws
		// ProfileWarnException without a log action and leaves the file and memory unchanged.
		String errText = ProfileUtil.checkParBeforeUpdate(profile, configService.isOsWindows(), !disableCreateDir, true);
		if(errText != null) throw new ProfileWarnException(errText);
		
		log.trace("Profile update: {}", profile.toString());
		
		XPath xPath = XPathFactory.newInstance().newXPath();
		
		Long id = loggerService.logActionBegin(PluginActions.FOIV_UPDATE_PROFILE);
		ActionStates actionState = ActionStates.EXECUTED;
		
		Document document = null;
		Element root = null;
		XPathNodes xnodes = null;
		String version = null;
		// The template is read again on each update. The saved file therefore always has the
		// template's structure, only the values come from the incoming profile, and version is
		// taken from the template's root attribute.
		try(InputStream is = getProfileTemplate())
		{
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			root = document.getDocumentElement();
			// Direct child elements of the root; the loop below reacts only to the bank tag and
			// the ITV list tag and ignores the rest.
			xnodes = xPath.evaluateExpression("*", root, XPathNodes.class);
			version = XpathUtil.getTagStringValue(xPath, root, "/delta-foiv-profile/@version", null);
		} 
		catch (Exception e)
		{
			log.error("Profile update template error", e);
			loggerService.logActionEnd(id, "Ошибка загрузки шаблона профиля: "+e.getMessage(), ActionStates.ACTION_ERROR);
			throw new ProfileException("Ошибка при получении шаблона профиля: "+e.getMessage());
		}
		
		for (int i = 0; i < xnodes.size(); i++)
		{
			try 
			{
				Node node = xnodes.get(i);
				// The tag name is compared case-insensitively, and every BankPar value is written
				// by its absolute XPath from the root.
				if(BankPar.getBankTag().equalsIgnoreCase(node.getNodeName()))
					for(BankPar bankPar : BankPar.values())
						setTagValueWithLog(xPath, root, bankPar.getXpath(), ProfileUtil.getBankPar(profile, bankPar));
				
				if(FoivItv.getItvListTag().equalsIgnoreCase(node.getNodeName()))
				{
					XPathNodes itvNodes = xPath.evaluateExpression("*", node, XPathNodes.class);	
					// Lower-cased names of the ITV elements present in the template. Only a
					// FoivItv whose tag appears here gets its parameters written, so an ITV
					// missing from the template is skipped without a warning.
					Set<String> nodeSet = StreamSupport.stream(itvNodes.spliterator(), false)
						.map(n -> n.getNodeName().toLowerCase()).collect(Collectors.toSet());
					
					for(FoivItv foivItv : FoivItv.values())
						if(nodeSet.contains(foivItv.getTag()))
							for(ItvPar itvPar : ItvPar.values()) 
								setTagValueWithLog(xPath, root, foivItv.getItvParXpath(itvPar),
										ProfileUtil.getItvPar(profile, foivItv, itvPar));
				}
			} 
			catch (Exception e)
			{
				log.error("Profile setup template error", e);
				loggerService.logActionEnd(id, "Ошибка заполнения профиля: "+e.getMessage(), ActionStates.ACTION_ERROR);
				// Any failure while filling the template aborts the update before anything is
				// written to disk.
				throw new ProfileException(e.getMessage());
			}
		}
		
		String xml = null;
		try
		{
			// The filled document is serialized into a string first, so a transform error leaves
			// the existing file untouched.
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			document.setXmlStandalone(true);
			Source src = new DOMSource(document);
			StreamResult dest = new StreamResult(new java.io.StringWriter());
			trans.transform(src, dest);
			// line break after the XML declaration
			xml = dest.getWriter().toString().replaceFirst(">", ">\n");
		}
		catch (TransformerException e)
		{
			log.error("Profile update transform error", e);
			loggerService.logActionEnd(id, "Ошибка формирования профиля: "+e.getMessage(), ActionStates.ACTION_ERROR);
			throw new ProfileException("Ошибка при формировании профиля: "+e.getMessage());
		}

		try 
		{
			// A failed rename is only logged; the write still goes ahead and overwrites the
			// current file, leaving no backup.
			File file = configService.getProfilePath().toFile();
			if(file.exists())
			{
				log.trace("Profile update rename");
				if(! file.renameTo(configService.getProfilePath(BACKEXT).toFile()))
					log.error("Profile create backup error");
			}
		
			// Written as UTF-8; FileWriter creates the file if the rename moved the old one away.
			try(FileWriter fw = new FileWriter(file, StandardCharsets.UTF_8)){ fw.write(xml); }
			if(log.isTraceEnabled()) log.trace("Profile updated, file '{}':\n{}", file.getAbsolutePath(), xml);
			else log.info("Profile updated, file '{}', version '{}'", file.getAbsolutePath(), version);
		} 
		catch(Exception e)
		{
			log.error("Profile update save error", e);
			loggerService.logActionEnd(id, "Ошибка сохранения файла профиля: "+e.getMessage(), ActionStates.ACTION_ERROR);
			throw new ProfileException("Ошибка при сохранении файла профиля: "+e.getMessage());
		}
		
		
		// The blocked-state check runs on the new profile before it becomes current.
		if(!ProfileUtil.setupState(profile))
			loggerService.logEvent(id, "Запуск процесса обработки заблокирован", EVENT_SRC, EventStates.WARNING);
		
		loggerService.logActionEnd(id, "Изменения профиля сохранены", actionState);
		
		// Assigned last, so a failure in any earlier step leaves the old profile in memory even if
		// the file was already changed.
		this.profile = profile;
	}

	
	@Override
	public InputStream getProfileTemplate() throws IOException {
		// Opens a new stream on each call, and the caller must close it, as updateProfile does
		// with try-with-resources.
		return app.getResource(PROFILE_DEF_PATH).getInputStream();
	}
	
	
	@Override
	public String getProfileJSON() {
		// Throws NullPointerException if called before init has assigned profile.
		return profile.toString();
	}
	
	
	/**
	 * Like the getters below, this reads the profile field at call time, so after updateProfile it
	 * returns the new values.
	 */
	@Override
	public String getBankPar(BankPar bankPar) {
		return ProfileUtil.getBankPar(profile, bankPar);
	}
	
	@Override
	public String getBankStringPar(BankPar bankPar) {
		return ProfileUtil.getBankStringPar(profile, bankPar);
	}
	
	@Override
	public Integer getBankIntPar(BankPar bankPar) {
		return ProfileUtil.getBankIntPar(profile, bankPar);
	}
	
	@Override
	public boolean isItvUsed(FoivItv foivItv) {
		return ProfileUtil.isItvUsed(profile, foivItv);
	}
	
	@Override
	public boolean isItvInLocked(FoivItv foivItv) {
		return ProfileUtil.isItvDirLocked(profile, foivItv, ItvDir.DIR_IN);
	}
	
	@Override
	public boolean isItvOutLocked(FoivItv foivItv) {
		return ProfileUtil.isItvDirLocked(profile, foivItv, ItvDir.DIR_OUT);
	}

	@Override
	public String getItvPar(FoivItv foivItv, ItvPar itvPar) {
		return ProfileUtil.getItvPar(profile, foivItv, itvPar);
	}
	
	@Override
	public String getItvStringPar(FoivItv foivItv, ItvPar itvPar) {
		return ProfileUtil.getItvStringPar(profile, foivItv, itvPar);
	}
	
	@Override
	public Boolean getItvBooleanPar(FoivItv foivItv, ItvPar itvPar) {
		return ProfileUtil.getItvBooleanPar(profile, foivItv, itvPar);
	}
	
	@Override
	public CommKind getItvKindPar(FoivItv foivItv, ItvPar itvPar) {
		return ProfileUtil.getItvKindPar(profile, foivItv, itvPar);
	}

	@Override
	public String getItvAfSubDir(FoivItv foivItv, ItvDir itvDir, ItvSubDir itvSubDir) {
		// The root directory is the ITV's path parameter chosen for the given direction, resolved
		// by FileUtil; ProfileUtil then builds the subdirectory path from it.
		String rootDir = FileUtil.resolvePath(
				ProfileUtil.getItvStringPar(profile, foivItv, ProfileUtil.getPathAfPar(itvDir)));
		return ProfileUtil.getItvSubDir(rootDir, itvDir, itvSubDir);
	}
	
	private void setTagValueWithLog(XPath xpath, Element element, String exp, String value)
	{
		// A false result means the XPath could not be set. The update continues with only a
		// warning, so that tag keeps its template value in the saved file.
		if(!XpathUtil.setTagStringValue(xpath, element, exp, value))
			log.warn("Profile update: error update '{}' with '{}'", exp, value);
	}
}
