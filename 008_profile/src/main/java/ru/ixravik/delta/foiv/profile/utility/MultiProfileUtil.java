/*
 * Loads a multi-branch profile XML document into a MultiProfile, writes one back to XML and to
 * disk, and derives path and certificate settings from the profiles it holds. Loading parses the
 * XML, checks the root version, turns each delta-foiv-profile element into a Profile through
 * nodeToProfile, completes it with ProfileUtil.setupProfile using data fetched once from
 * ShellService, and adds it to the object from MultiProfile.getInstance(). A profile that fails is
 * skipped and, when a list is supplied, recorded as an operation. multiProfileToXml fills deep
 * copies of a profile element into a template, and saveMultiProfile writes the result after an
 * optional backup rename. The directory and conflict methods only look at unblocked profiles,
 * while setupCerts and setupSignAck rewrite per-ITV required and visible flags.
 */
package ru.ixravik.delta.foiv.profile.utility;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathNodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.ixravik.delta.foiv.common.dto.CatalogData;
import ru.ixravik.delta.foiv.common.dto.ErrorMessage;
import ru.ixravik.delta.foiv.common.dto.LkDescData;
import ru.ixravik.delta.foiv.common.dto.OperationData;
import ru.ixravik.delta.foiv.common.enums.ErrorLevel;
import ru.ixravik.delta.foiv.common.enums.OperationType;
import ru.ixravik.delta.foiv.common.service.ErrorService;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.JsonUtil;
import ru.ixravik.delta.foiv.common.utility.XpathUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.profile.dto.BankIds;
import ru.ixravik.delta.foiv.profile.dto.ReqType;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileWarnException;
import ru.ixravik.delta.foiv.profile.exception.ProfileException;
import ru.ixravik.delta.foiv.profile.model.Bank;
import ru.ixravik.delta.foiv.profile.model.BankSys;
import ru.ixravik.delta.foiv.profile.model.ItvData;
import ru.ixravik.delta.foiv.profile.model.ItvList;
import ru.ixravik.delta.foiv.profile.model.MultiProfile;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

public class MultiProfileUtil {

	private static final Logger log = LoggerFactory.getLogger(MultiProfileUtil.class);

	final static List<String> multiProfileSupportedVersion = List.of("0.1", "1.0");
	final static List<String> profileSupportedVersion = List.of("1.6", "1.7", "1.8", "1.9", "1.10", "1.11");

	final static String PROFILE = "/delta-foiv-profiles/delta-foiv-profile-list/delta-foiv-profile";
	final static String PROFILE_LIST = "/delta-foiv-profiles/delta-foiv-profile-list";

	final static String ERR_EXISTS = "Описание филиала с регномером '%d' и номером филиала '%d' уже существует";

	/**
	 * Builds ids with the second constructor argument false and swallows every Throwable, so a
	 * profile whose ids cannot be built yields null instead of an exception.
	 */
	public static BankIds getProfileIds(Profile profile) {
		BankIds bankIds = null;
		try {
			bankIds = new BankIds(profile, false);
		} catch (Throwable e) {
		}
		return bankIds;
	}

	/**
	 * Gives false when either the profile's ids cannot be built or the given id is null; otherwise
	 * the integer ids are compared.
	 */
	public static boolean isProfileMatchId(Profile profile, BankIds id) {
		BankIds bankIds = getProfileIds(profile);
		if (bankIds != null && id != null) {
			return bankIds.getIntId() ==  id.getIntId();
		}
		return false;
	}

	/***
	 * Parse dom node to profile
	 * @param node node DOM node
	 * @return Profile
	 * @throws ProfileException
	 */
	public static Profile nodeToProfile(Node node) throws ProfileException {
		XPath xPath =  XPathFactory.newInstance().newXPath();
		// The version is read relative to the given node, so the node must be the
		// delta-foiv-profile element itself; a missing attribute and an unlisted value fail
		// differently.
		String version = XpathUtil.getTagStringValue(xPath, node, "./@version", null);
		if (version == null) throw new ProfileException("Ошибка определения версии профиля");
		if (!profileSupportedVersion.contains(version)) {
			throw new ProfileException(String.format("Неподдерживаемая версия профиля филиала '%s'. Поддерживаются: %s", version, profileSupportedVersion));
		}
		Profile profile = new Profile();
		profile.setVersion(version);
		// Bank is parsed first because its registration and branch numbers are needed to build the
		// suffix before the rest of the profile is read.
		profile.setBank(new Bank(xPath, node));
		String suffix = null;
		Integer regnum = profile.getBank().getRegnom().getValue();
		Integer depnum = profile.getBank().getDepnom().getValue();
		// Both numbers must be present; if either is null nothing beyond Bank is parsed and the
		// else branch throws.
		if (regnum != null && depnum != null) {
			try {
				// The string id has every "/" replaced by "-" and gets a leading dash, so an id
				// such as 12/3 becomes the suffix -12-3 passed to ItvList.
				String strId = BankIdUtil.strIdFromNums(regnum, depnum);
				suffix = "-" + strId.replace("/", "-");
			} catch (BankIdCheckException e) {
				// The id check failure is rethrown as ProfileException with the same message,
				// which the loader catches to skip just this profile.
				throw new ProfileException(e.getMessage());
			}
			profile.setBankSys(new BankSys(xPath, node));
			profile.setItvList(new ItvList(xPath, node, suffix));
			log.trace("nodeToProfile profile loaded, version {}", profile.getVersion());
		} else {
			throw new ProfileException("В профиле филиала не заполнен регистрационный номер или номер филиала");
		}
		return profile;
	}

	/**
	 * Load MUltiProfile from xml
	 * @param xml multi profile content
	 * @param shellService ShellService instance for load profile to multi profile
	 * @param opers operations list to add load message or null
	 * @return MultiProfile instance
	 * @throws MultiProfileException
	 */
	public static MultiProfile xmlToMultiProfile(String xml, ShellService shellService, List<OperationData> opers) throws MultiProfileException {
		// Encodes the string as UTF-8 bytes and delegates to the stream overload, so the parser
		// reads those bytes.
		return xmlToMultiProfile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), shellService, opers);
	}

	/***
	 * Load MUltiProfile from xml
	 * @param isXml - xml data in InputStream
	 * @param shellService ShellService instance for load profile to multi profile
	 * @param opers operations list to add load message or null
	 * @return MultiProfile instance
	 * @throws MultiProfileException
	 */
	public static MultiProfile xmlToMultiProfile(InputStream isXml, ShellService shellService, List<OperationData> opers) throws MultiProfileException {
		Element root = null;
		XPath xPath = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not loaded
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// XInclude processing is also disabled on the factory.
			factory.setXIncludeAware(false);
			Document document = factory.newDocumentBuilder().parse(isXml);
			root = document.getDocumentElement();
			xPath = XPathFactory.newInstance().newXPath();
		} catch (ParserConfigurationException e) {
			throw new MultiProfileException("Ошибка инициализации МФ-профиля: " + e.getMessage());
		} catch (SAXException e) {
			throw new MultiProfileException("Ошибка разбора МФ-профиля: " + e.getMessage());
		} catch (IOException e) {
			throw new MultiProfileException("Ошибка чтения МФ-профиля: " + e.getMessage());
		}
		// The version is looked up by an absolute path, so the document root must be
		// delta-foiv-profiles for the check to pass.
		String version = XpathUtil.getTagStringValue(xPath, root, "/delta-foiv-profiles/@version", null);
		if (version == null) throw new MultiProfileException("Ошибка определения версии МФ-профиля");
		if (!multiProfileSupportedVersion.contains(version)) {
			throw new MultiProfileException(String.format("Неподдерживаемая версия МФ-профиля '%s'. Поддерживаются: %s", version, multiProfileSupportedVersion));
		}
		MultiProfile multiProfile = MultiProfile.getInstance();
		// getElementsByTagName matches delta-foiv-profile elements at any depth, not only those
		// inside the profile list.
		NodeList nodeList = root.getElementsByTagName("delta-foiv-profile");
		log.trace("XmlToMultiProfile readed: {}", nodeList.getLength());
		// Signing keys, active catalogs and account descriptions are fetched once here and shared
		// by every profile in the loop.
		Set<String> signKeys = shellService.getSignKeys();
		CatalogData activeCatalogs = shellService.getActiveCatalogs();
		List<LkDescData> lkDesc = shellService.getLkDesc();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			// TRUE is the default passed to the lookup, so a profile without a blocked attribute
			// is added as blocked.
			Boolean blocked = XpathUtil.getTagBooleanValue(xPath, node, "./@blocked", Boolean.TRUE);
			try {
				Profile profile = nodeToProfile(node);
				ProfileUtil.setupProfile(profile, signKeys, activeCatalogs, lkDesc);
				// Any of the three caught exceptions skips only the current element; the loop
				// continues with the next one.
				multiProfile.addProfile(profile, blocked);
			} catch (ProfileException | MultiProfileWarnException | BankIdCheckException e) {
				// профиль пропускаем
				log.warn("XmlToMultiProfile profile #" + (i + 1) + " ignored: {}", e.getMessage());
				if (opers != null) {
					// The entry records the 1-based position of the element, e.g. "#3" for the
					// third, together with the exception message.
					opers.add(OperationData.builder()
						.type(OperationType.LOAD_INGORE_ID)
						.par1("#" + (i + 1))
						.msg1(e.getMessage())
						.build());
				}
			}
		}
		// Logs how many ids the MultiProfile holds after loading.
		log.trace("XmlToMultiProfile used: {}", multiProfile.getBankIds().size());
		return multiProfile;
	}

	/***
	 * Load MultiProfile from xml, ignored profiles of the main (not reserve) multi profile are registered as errors
	 * @param isXml - xml data in InputStream
	 * @param shellService ShellService instance for load profile to multi profile
	 * @param errorService ErrorService instance for error registration
	 * @param opers empty operations list to add load messages
	 * @param reserve reserve multi profile is loaded
	 * @return MultiProfile instance
	 * @throws MultiProfileException
	 */
	public static MultiProfile xmlToMultiProfile(InputStream isXml, ShellService shellService, ErrorService errorService,
			List<OperationData> opers, boolean reserve) throws MultiProfileException {
		// opers is dereferenced below when reserve is false, so it must then be non-null; any
		// entries already in it are reported as well as new ones.
		MultiProfile multiProfile = xmlToMultiProfile(isXml, shellService, opers);
		if (!reserve) {
			// Each skipped profile becomes a WARN error naming its position and the reason it was
			// not loaded.
			opers.forEach(od -> errorService.addError(ErrorMessage.makeError("Профиль",
					"Описание профиля " + od.getPar1() + " не загружено: " + od.getMsg1(), ErrorLevel.WARN)));
		}
		return multiProfile;
	}

	/**
	 * Create MultiProfile xml file content
	 * @param multiprofile MultiProfile instance
	 * @param xmlTmpl XML-template of MultiProfile file
	 * @param profileRoot Profile XML element copied for each profile
	 * @return String with xml data of Profile
	 * @throws MultiProfileException
	 */
	public static String multiProfileToXml(MultiProfile multiprofile, InputStream xmlTmpl, Element profileRoot) throws MultiProfileException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		Document document;
		Element mprofileRoot;
		Element profileList = null;
		try {
			// The template is parsed with a default factory, unlike the loader above.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlTmpl);
			mprofileRoot = document.getDocumentElement();
			// The relative expression selects the list among the children of the template root;
			// only the first match is used.
			XPathNodes xnodes = xPath.evaluateExpression("delta-foiv-profile-list", mprofileRoot, XPathNodes.class);
			if (xnodes.size() > 0) {
				profileList = (Element) xnodes.get(0);
			}
		} catch (IOException | ParserConfigurationException | SAXException e) {
			log.error("MultiProfile update template error", e);
			throw new MultiProfileException("Ошибка при получении шаблона многофилиального профиля: " + e.getMessage());
		} catch (XPathException e) {
			throw new MultiProfileException("Ошибка при разборе шаблона многофилиального профиля: " + e.getMessage());
		}
		// A template without the list element fails here before any profile is serialized.
		if (profileList == null || !profileList.getNodeName().equalsIgnoreCase("delta-foiv-profile-list")) {
			throw new MultiProfileException("Некорректный шаблон многофилиального профиля");
		}
		int cnt = 0;
		for (BankIds bankIds: multiprofile.getBankIds()) {
			// importNode deep-copies the profile element into this document for every profile, so
			// the caller's element stays unchanged and each profile gets its own copy.
			Element e = (Element)document.importNode(profileRoot, true);
			try {
				// A fill failure aborts the whole serialization; the message names the branch but
				// keeps nothing from the cause.
				ProfileUtil.fillProfileXmlElement(e, multiprofile.getProfile(bankIds.getStrId()), bankIds.isBlocked());
			} catch (ProfileException profileException) {
				throw new MultiProfileException("Ошибка при формировании профиля филиала " + bankIds.getStrId());
			}
			// cnt numbers the entries from 1 and ends as the total written.
			cnt++;
			// Each entry is inserted before the list's last child: an indentation copied from the
			// first child's text, a numbered comment such as " # 3  id ", the same indentation
			// again, then the element, so the template's list must start with a whitespace text
			// node and end with a closing node.
			profileList.insertBefore(document.createTextNode(profileList.getFirstChild().getTextContent()), profileList.getLastChild());
			profileList.insertBefore(document.createComment(String.format(" # %d  %s ", cnt, bankIds.getStrId())), profileList.getLastChild());
			profileList.insertBefore(document.createTextNode(profileList.getFirstChild().getTextContent()), profileList.getLastChild());
			profileList.insertBefore(e, profileList.getLastChild());
		}
		// The node right after the list's leading text is overwritten with a count comment, e.g. "
		// профилей: 5 "; the template must supply a node in that place.
		profileList.replaceChild(document.createComment(String.format(" профилей: %d ", cnt)), profileList.getFirstChild().getNextSibling());
		// The date attribute gets local time to the second, with no zone.
		XpathUtil.setTagStringValue(xPath, mprofileRoot, "./@date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
		try {
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			// Marking the document standalone keeps standalone="no" out of the XML declaration.
			document.setXmlStandalone(true);
			Source src = new DOMSource(document);
			StreamResult dest = new StreamResult(new StringWriter());
			trans.transform(src, dest);
			// The transformer writes the declaration with the root on the same line; the first ">"
			// closes the declaration, so a newline is inserted right after it.
			return dest.getWriter().toString().replaceFirst(">", ">\n");
		} catch (TransformerException e) {
			log.error("Profile update transform error", e);
			throw new MultiProfileException("Ошибка при формировании многофилиального профиля: " + e.getMessage());
		}
	}

	public static void saveMultiProfile(String xml, File mpfile, String backup) throws MultiProfileException {
		try {
			// A backup is made only when the target exists and a non-blank suffix is given; the
			// backup path is the absolute target path with the suffix appended.
			if (mpfile.exists() && backup != null && !backup.isBlank()) {
				log.trace("MultiProfile file rename '{}'", mpfile.getAbsolutePath());
				File backfile = new File(mpfile.getAbsolutePath() + backup);
				// An old backup is deleted first so the rename is not blocked by it.
				if (backfile.isFile()) backfile.delete();
				// A failed rename is only logged; writing continues and overwrites the current
				// file.
				if (!mpfile.renameTo(backfile)) {
					log.error("MultiProfile create backup error '{}'", backfile.getAbsolutePath());
				}
			}
			// The file is written as UTF-8; any failure in backup or write is logged and rethrown
			// as MultiProfileException.
			try (FileWriter fw = new FileWriter(mpfile, StandardCharsets.UTF_8)) {
				fw.write(xml);
			}
			log.info("MultiProfile updated, file '{}'", mpfile.getAbsolutePath());
		} catch (Exception e) {
			log.error("MultiProfile update save error", e);
			throw new MultiProfileException("Ошибка при сохранении файла профиля: " + e.getMessage());
		}
	}

	/***
	 * Get used transport directories for sepecified profile
	 * @param ids BankIds for profile
	 * @param profile Profile
	 * @return Collection of used path
	 */
	public static Collection<String> getUsedDirs(BankIds ids, Profile profile) {
		// get path used for profile
		Set<String> usedDirs = new HashSet<>();
		// A blocked profile contributes no directories.
		if (ids.isBlocked()) return usedDirs; // bocked Profile never used!
		// For each used ITV, the input and output paths are added unless that direction is locked;
		// the set drops repeated paths.
		for (FoivItv itv : ProfileUtil.getUsedItv(profile)) {
			if (!ProfileUtil.isItvDirLocked(profile, itv, ItvDir.DIR_IN))
				usedDirs.add(ProfileUtil.getItvStringPathPar(profile, itv, ItvPar.PATHAFIN));
			if (!ProfileUtil.isItvDirLocked(profile, itv, ItvDir.DIR_OUT))
				usedDirs.add(ProfileUtil.getItvStringPathPar(profile, itv, ItvPar.PATHAFOUT));
		}
		return usedDirs;
	}

	/**
	 * Get ITV that conflict with other in multiprofile
	 * @param multiprofile MultiProfile instance
	 * @return Collectio of conflicted itv
	 */
	public static Collection<BankFoivDir> getConflictItv(MultiProfile multiprofile) {
		// Получить список используемых пар (регном банка - код итв-направление)
		Map<String, Set<BankFoivDir>> conflictItv = new HashMap<>(50);
		for (BankIds ids: multiprofile.getBankIds()) {
			// Blocked profiles are left out, so they never take part in a conflict.
			if (ids.isBlocked()) continue;
			try {
				Profile profile = multiprofile.getProfile(ids.getIntId());
				for (FoivItv itv : ProfileUtil.getUsedItv(profile)) {
					if (!ProfileUtil.isItvDirLocked(profile, itv, ItvDir.DIR_IN)) {
						String path = ProfileUtil.getItvStringPathPar(profile, itv, ItvPar.PATHAFIN);
						// addToSet either extends the stored set or makes a new one, and the
						// result is put back so the new-set case is stored.
						conflictItv.put(path, addToSet(conflictItv.get(path), new BankFoivDir(ids.getStrId(), itv, ItvDir.DIR_IN)));
					}
					if (!ProfileUtil.isItvDirLocked(profile, itv, ItvDir.DIR_OUT)) {
						String path = ProfileUtil.getItvStringPathPar(profile, itv, ItvPar.PATHAFOUT);
						conflictItv.put(path, addToSet(conflictItv.get(path), new BankFoivDir(ids.getStrId(), itv, ItvDir.DIR_OUT)));
					}
				}
			} catch (MultiProfileException e) {
				// A profile that cannot be fetched is logged and left out; the other profiles are
				// still checked.
				log.error("getUsedDirs for '{}' error: {}", ids.getStrId(), e.getMessage());
			}
		}
		// Keeps only paths with two or more users and flattens them into one set; e.g. one profile
		// whose input and output share a path yields both its entries, as do two profiles sharing
		// an input path.
		return conflictItv.values().stream().filter(s -> s.size() > 1).flatMap(Collection::stream).collect(Collectors.toSet());
	}

	/***
	 * Get used paths from multiprofile
	 * @param multiprofile MultiProfile instance
	 * @param exceptStrId string id of profile to skip
	 * @param ciFs case-insensitive file system
	 * @return map of path to string ids of profiles using it
	 */
	public static Map<String, Set<String>> getUsedDirs(MultiProfile multiprofile, String exceptStrId, boolean ciFs) {
		// Maps each path value produced for checking to the string ids of the profiles using it.
		Map<String, Set<String>> usedDirs = new HashMap<>(50);
		for (BankIds ids: multiprofile.getBankIds()) {
			// Skipping exceptStrId lets a caller test one profile's paths against all other
			// unblocked profiles without matching itself.
			if (ids.isBlocked() || ids.getStrId().equals(exceptStrId)) continue;
			try {
				Profile profile = multiprofile.getProfile(ids.getIntId());
				List<ProfileUtil.CheckPar> usedPath = ProfileUtil.getUsedPath(profile, ciFs);
				// The key is the CheckPar value built with the ciFs flag, so whether paths
				// differing only in case collide is decided by getUsedPath.
				usedPath.forEach(cp -> usedDirs.put(cp.valueForCheck , addToSet(usedDirs.get(cp.valueForCheck), ids.getStrId())));
			} catch (MultiProfileException e) {
				log.error("getUsedDirs for '{}' error: {}", ids.getStrId(), e.getMessage());
			}
		}
		return usedDirs;
	}

	public static void setupCerts(Profile profile) {
		// JSON for "not required in either system", used for certificates an ITV does not have and
		// when serialization fails.
		final String off = "{\"PSD\":false," + "\"EIS\":false}";
		// Signing can only be required once the profile's system is set.
		boolean hasSys = profile.getBankSys().isSystemTuSet();
		boolean hasSysPsd = ProfileUtil.isSystemTu(profile, SystemTu.PSD);
		for (FoivItv itv: FoivItv.values()) {
			String req;
			String reqVbk;
			try {
				ItvData itvData = profile.getItvData(itv);
				// An ITV counts as used only when enabled and its outgoing direction is not
				// locked.
				final boolean itvUsed = itvData.getUsed().getValue() && !itvData.getLockOut().getValue();
				final boolean signUsed = itvData.getSignUsed().getValue();
				final boolean signContUsed = itvData.getSignContUsed().getValue();
				final boolean canSign = hasSys && itvUsed && signUsed;
				// Content signing needs everything signing needs plus its own flag.
				final boolean canSignCont = canSign && signContUsed;
				// The PSD and EIS fields are true when signing is allowed and the ITV encrypts
				// outgoing data for that system, or content signing is allowed and the ITV
				// encrypts content for it.
				req = JsonUtil.getMapper().writeValueAsString(
					new ReqType(
						canSign && itv.isEncryptOut(SystemTu.PSD) || canSignCont && itv.isContentEncryptOut(SystemTu.PSD),
						canSign && itv.isEncryptOut(SystemTu.EIS) || canSignCont && itv.isContentEncryptOut(SystemTu.EIS)
					));
				// The Vbk certificate is required only for PSD content encryption when the
				// profile's system is PSD; EIS is always false.
				reqVbk = JsonUtil.getMapper().writeValueAsString(
					new ReqType(
						canSignCont && itv.isContentEncryptOut(SystemTu.PSD) && hasSysPsd,
						false
					));
			} catch (JsonProcessingException e) {
				// On a serialization failure both settings fall back to not required.
				req = off;
				reqVbk = off;
			}
			// Read again outside the try because the earlier variable is scoped to it.
			ItvData itvData = profile.getItvData(itv);
			final boolean isOtherCert = itv.hasOtherCert();
			// The general list is required only when the ITV has no separate certificates; each
			// separate certificate is required whenever the ITV has that kind, without checking
			// isOtherCert.
			itvData.getCertList().setRequired(isOtherCert ? off : req);
			itvData.getCertFns().setRequired(itv.hasFnsCert() ? req : off);
			itvData.getCertFss().setRequired(itv.hasFssCert() ? req : off);
			itvData.getCertFts().setRequired(itv.hasFtsCert() ? req : off);
			itvData.getCertVbk().setRequired(itv.hasVbkCert() ? reqVbk : off);
			// The list and the separate FNS, FSS and FTS fields are shown alternatively; the Vbk
			// field depends only on its own flag and a PSD system.
			itvData.getCertList().setVisible(!isOtherCert);
			itvData.getCertFns().setVisible (isOtherCert && itv.hasFnsCert());
			itvData.getCertFss().setVisible (isOtherCert && itv.hasFssCert());
			itvData.getCertFts().setVisible (isOtherCert && itv.hasFtsCert());
			itvData.getCertVbk().setVisible (itv.hasVbkCert() && ProfileUtil.isSystemTu(profile, SystemTu.PSD));
		}
	}

	public static void setupSignAck(Profile profile) {
		for (FoivItv itv: FoivItv.values()) {
			ItvData itvData = profile.getItvData(itv);
			// The system is the same for every ITV; it decides which content options apply.
			SystemTu systemTu = profile.getBankSys().getSystemTuPar(BankSysPar.SYSTU);
			// Visibility is reset to true first so an earlier hide does not persist when the
			// system changes.
			itvData.getSignContUsed().setVisible(true);
			// When the ITV neither encrypts nor signs content for this system, content signing is
			// forced off and hidden.
			if (!(itv.isContentEncrypt(systemTu))  &&  !itv.isContentSign(systemTu)) {
				itvData.getSignContUsed().setValue(false);
				itvData.getSignContUsed().setVisible(false);
			}
			itvData.getAckUsed().setVisible(itv.hasAck());
			itvData.getAckUserInfo().setVisible(itv.hasAckUserInfo());
			if (itv.hasAckUserInfo()) {
				// The acknowledgement user info is required exactly when acknowledgements are on,
				// stored as the string "true" or "false".
				itvData.getAckUserInfo().setRequired(itvData.getAckUsed().getValue() ? "true" : "false");
			}
		}
	}

	/**
	 * Add single value to new or existed Set Collection
	 * @param vals Set or null for create
	 * @param value value to add
	 * @return new Set or modified vals (contains value)
	 */
	private static <T> Set<T> addToSet(Set<T> vals, T value) {
		// Returns the given set with the value added or a new set holding only the value; callers
		// must store the return value to keep the new-set case.
		if (vals == null) {
			Set<T> res = new HashSet<>();
			res.add(value);
			return res;
		}
		vals.add(value);
		return vals;
	}


	/**
	 * Immutable triple of profile string id, ITV and direction identifying one use of a transport
	 * path in the conflict check.
	 */
	public static class BankFoivDir {

		private final String strId;
		private final FoivItv foivItv;
		private final ItvDir itvDir;

		/**
		 * Create BankFoivDir instance
		 * @param strId Profile string id
		 * @param foivItv ITV
		 * @param itvDir ITV direction
		 */
		public BankFoivDir(final String strId, final FoivItv foivItv, final ItvDir itvDir) {
			this.strId = strId;
			this.foivItv = foivItv;
			this.itvDir = itvDir;
		}

		public String getStrId() {
			return strId;
		}

		public FoivItv getFoivItv() {
			return foivItv;
		}

		public ItvDir getItvDir() {
			return itvDir;
		}

	}

}
