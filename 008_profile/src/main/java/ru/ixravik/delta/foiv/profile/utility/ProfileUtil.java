/*
 * Checks a loaded profile's bank, bank-system and per-ITV parameters, writes profile values back
 * into XML, and answers small questions about which ITVs are used, locked, signed or encrypted.
 * The check methods share one list of CheckPar entries. Each check appends entries for the
 * parameters it examines, then makes a second pass that handles only the entries it has just
 * added, using the added flag that isNewThenReset clears. Each entry keeps its error kind and
 * arguments. Callers such as checkParAtInit and checkParBefore can therefore run all checks in
 * sequence, lock failing ITV directions and then render the messages as plain text or JSON.
 * Missing lock flags are read as locked and missing use flags as unused.
 */
package ru.ixravik.delta.foiv.profile.utility;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.xml.parsers.DocumentBuilderFactory;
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

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import ru.ixravik.delta.foiv.common.dto.CatalogData;
import ru.ixravik.delta.foiv.common.dto.LkDescData;
import ru.ixravik.delta.foiv.common.dto.SignKeyData;
import ru.ixravik.delta.foiv.common.dto.User;
import ru.ixravik.delta.foiv.common.storage.Storage;
import ru.ixravik.delta.foiv.common.storage.StorageItem;
import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.common.utility.MailUtil;
import ru.ixravik.delta.foiv.common.utility.MapperUtil;
import ru.ixravik.delta.foiv.common.utility.OsUtil;
import ru.ixravik.delta.foiv.common.utility.StringUtil;
import ru.ixravik.delta.foiv.common.utility.XpathUtil;
import ru.ixravik.delta.foiv.profile.dto.ItvId;
import ru.ixravik.delta.foiv.profile.dto.ItvInfo;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.enums.ItvSubDir;
import ru.ixravik.delta.foiv.profile.enums.KeyType;
import ru.ixravik.delta.foiv.profile.exception.ProfileException;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.CommKind;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.ParType;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;

@Slf4j
public class ProfileUtil {
	/**
	 * Builds the Profile from the stream and logs the loaded version; a ProfileException is logged
	 * and rethrown unchanged.
	 */
	public static Profile xmlToProfile(InputStream xml, boolean useIdIf) throws ProfileException {
		try {
			Profile profile = new Profile(xml, useIdIf);
			log.info("XmlToProfile profile loaded, version {}", profile.getVersion());
			return profile;
		} catch (ProfileException e) {
			log.error("XmlToProfile error", e);
			throw e;
		}
	}

	/**
	 * Each part is applied only when it is given; a null argument leaves that part of the profile
	 * as it was.
	 */
	public static void setupProfile(Profile profile, Set<String> signKeys, CatalogData catalogData,
			List<LkDescData> lkDesc) {
		if (signKeys != null)
			profile.setupKeyList(signKeys);

		if (catalogData != null)
			profile.setupCatalog(catalogData);
	}

	/**
	 * Fills a template with the profile's current values and returns the serialized XML. Only the
	 * element children of the template root are inspected. A bank or bank-system element causes
	 * every BankPar or BankSysPar xpath to be written. The ITV list element causes parameters to
	 * be written only for ITVs whose tag appears among its children. Read failures and fill
	 * failures are rethrown as a plain Exception carrying the cause's message.
	 */
	public static String profileToXml(Profile profile, InputStream xmlTmpl) throws Exception {
		XPath xPath = XPathFactory.newInstance().newXPath();
		Document document;
		Element root;
		XPathNodes xnodes;

		try {
			// external entities are not resolved from the template
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			document = factory.newDocumentBuilder().parse(xmlTmpl);
			root = document.getDocumentElement();
			// The XPath "*" selects only element children, so text and comment nodes between them
			// are never visited.
			xnodes = xPath.evaluateExpression("*", root, XPathNodes.class);
		} catch (Exception e) {
			log.error("Profile update template error", e);
			throw new Exception("Ошибка при получении шаблона профиля: " + e.getMessage());
		}

		for (int i = 0; i < xnodes.size(); i++) {
			try {
				var node = xnodes.get(i);
				if (BankPar.getBankTag().equalsIgnoreCase(node.getNodeName()))
					for (var bankPar : BankPar.values())
						XpathUtil.setTagStringValue(xPath, root, bankPar.getXpath(), getBankPar(profile, bankPar));

				if (BankSysPar.getBankSysTag().equalsIgnoreCase(node.getNodeName()))
					for (var bankSysPar : BankSysPar.values())
						XpathUtil.setTagStringValue(xPath, root, bankSysPar.getXpath(),
								getBankSysPar(profile, bankSysPar));

				if (FoivItv.getItvListTag().equalsIgnoreCase(node.getNodeName())) {
					var itvNodes = xPath.evaluateExpression("*", node, XPathNodes.class);
					// Child names are lowercased before the contains test, so a FoivItv tag must
					// be lowercase to match. An ITV absent from the template gets none of its
					// parameters written.
					var nodeSet = StreamSupport.stream(itvNodes.spliterator(), false).map(n -> n.getNodeName().toLowerCase())
							.collect(Collectors.toSet());
					for (FoivItv foivItv : FoivItv.values()) {
						if (nodeSet.contains(foivItv.getTag()))
							for (var itvPar : ItvPar.values())
								XpathUtil.setTagStringValue(xPath, root, foivItv.getItvParXpath(itvPar),
										getItvPar(profile, foivItv, itvPar));
					}
				}
			} catch (Exception e) {
				log.error("Profile setup template error", e);
				throw new Exception(e.getMessage());
			}
		}

		try {
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			document.setXmlStandalone(true);
			Source src = new DOMSource(document);
			StreamResult dest = new StreamResult(new StringWriter());
			trans.transform(src, dest);
			// The first '>' in the output closes the XML declaration the transformer emits, so
			// this puts the root element on its own line; for example "<?xml ...?><a>" becomes
			// "<?xml ...?>\n<a>".
			String xml = dest.getWriter().toString().replaceFirst(">", ">\n");

			return xml;
		} catch (TransformerException e) {
			log.error("Profile update transform error", e);
			throw new Exception("Ошибка при формировании профиля: " + e.getMessage());
		}
	}

	/**
	 * Writes the profile's values into an existing element by the same rules as profileToXml,
	 * after first setting its blocked attribute from the flag. An XPath failure during the fill is
	 * reported as a ProfileException with the same message.
	 */
	public static void fillProfileXmlElement(Element root, Profile profile, boolean blocked) throws ProfileException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		XpathUtil.setTagBooleanValue(xPath, root, "./@blocked", blocked);

		try {
			XPathNodes xnodes = xPath.evaluateExpression("*", root, XPathNodes.class);

			for (int i = 0; i < xnodes.size(); i++) {
				Node node = xnodes.get(i);

				if (BankPar.getBankTag().equalsIgnoreCase(node.getNodeName()))
					for (var bankPar : BankPar.values())
						XpathUtil.setTagStringValue(xPath, root, bankPar.getXpath(), getBankPar(profile, bankPar));

				if (BankSysPar.getBankSysTag().equalsIgnoreCase(node.getNodeName()))
					for (var bankSysPar : BankSysPar.values())
						XpathUtil.setTagStringValue(xPath, root, bankSysPar.getXpath(),
								getBankSysPar(profile, bankSysPar));

				if (FoivItv.getItvListTag().equalsIgnoreCase(node.getNodeName())) {
					var itvNodes = xPath.evaluateExpression("*", node, XPathNodes.class);
					var nodeSet = StreamSupport.stream(itvNodes.spliterator(), false).map(n -> n.getNodeName().toLowerCase())
							.collect(Collectors.toSet());
					for (FoivItv foivItv : FoivItv.values()) {
						if (nodeSet.contains(foivItv.getTag()))
							for (var itvPar : ItvPar.values())
								XpathUtil.setTagStringValue(xPath, root, foivItv.getItvParXpath(itvPar),
										getItvPar(profile, foivItv, itvPar));
					}
				}
			}
		} catch (XPathException e) {
			throw new ProfileException(e.getMessage());
		}
	}

	/**
	 * Runs the full check set when a profile is loaded and returns the error texts, or null when
	 * there are none. Bank and bank-system errors are collected first. If the system parameter is
	 * not set, the ITV checks are skipped entirely. Directions of failing parameters are locked
	 * before the path step, so createCheckPath skips those ITV directions and creates no
	 * directories for them. A path failure then locks its own directions too.
	 */
	public static List<String> checkParAtInit(Profile profile, boolean ciFs, boolean createDir,
			List<SignKeyData> signKeyData, List<LkDescData> lkDesc) {
		List<String> errText = new ArrayList<>();
		var bankErrs = getBankParError(profile);
		if (bankErrs != null)
			errText.addAll(bankErrs);

		var bankSysErrs = getBankSysParError(profile, signKeyData);
		if (bankSysErrs != null)
			errText.addAll(bankSysErrs);

		if (!profile.getBankSys().isSystemTuSet())
			return errText.isEmpty() ? null : errText;

		var usedPars = new ArrayList<CheckPar>();
		var systemTu = profile.getBankSys().getSystemTuPar(BankSysPar.SYSTU);
		// Every check shares usedPars. The non-short-circuit &= makes each check run and record
		// its own errors even after an earlier one has failed.
		boolean res = checkEqualPath(profile, ciFs, true, false, usedPars, systemTu);
		res &= checkEqualDir(profile, ciFs, true, false, usedPars, systemTu);
		res &= checkEmptyMail(profile, true, false, usedPars, systemTu);
		res &= checkCertList(profile, true, false, usedPars, systemTu, signKeyData);
		res &= checkSignAckUsed(profile, true, false, usedPars, systemTu);
		res &= checkAckUserInfo(profile, true, false, usedPars, systemTu);

		// lockDir acts only on entries that carry an error, so only those ITV directions become
		// locked.
		if (!res)
			lockDirByCheckPar(profile, usedPars);

		var pathOk = createCheckPath(profile, createDir, true, false, usedPars);
		if (!pathOk)
			lockDirByCheckPar(profile, usedPars);
		res &= pathOk;

		if (!res)
			errText.addAll(usedPars.stream().filter(p -> p.isErr()).map(p -> p.getErrMsg()).collect(Collectors.toList()));

		return errText.isEmpty() ? null : errText;
	}

	/**
	 * Check before saving an update: the path step runs and may create directories, under the
	 * rules in checkParBefore.
	 */
	public static String checkParBeforeUpdate(Profile profile, boolean ciFs, boolean createDir, boolean json,
			List<SignKeyData> signKeyData, List<LkDescData> lkDesc) {
		return checkParBefore(profile, signKeyData, lkDesc, createDir, true, ciFs, json);
	}

	/**
	 * Check before stopping: the same as the update check, except that createCheckPath never runs.
	 */
	public static String checkParBeforeStop(Profile profile, boolean ciFs, boolean createDir, boolean json,
			List<SignKeyData> signKeyData, List<LkDescData> lkDesc) {
		return checkParBefore(profile, signKeyData, lkDesc, createDir, false, ciFs, json);
	}

	/**
	 * Checks everything needed before processing starts; returns null when all of it passes,
	 * otherwise one text headed by a summary line. Directories are checked but never created. Bank
	 * errors use the JSON wording, which leaves values out. ARJ must be available only when some
	 * used ITV needs content signing or encryption, and at least one ITV must be used.
	 */
	public static String checkParBeforeProcess(Profile profile, boolean ciFs, List<SignKeyData> signKeyData,
			List<LkDescData> lkDesc, User user) {
		var systemTu = profile.getBankSys().getSystemTuPar(BankSysPar.SYSTU);
		var bankParErrs = new ArrayList<CheckBankPar>();
		var usedPars = new ArrayList<CheckPar>();

		checkBankPar(profile, bankParErrs, true);
		checkBankSysPar(profile, signKeyData, bankParErrs, true);
		boolean bankOk = bankParErrs.isEmpty();

		boolean res = checkEqualPath(profile, ciFs, true, false, usedPars, systemTu);
		res &= checkEqualDir(profile, ciFs, true, false, usedPars, systemTu);
		res &= checkEmptyMail(profile, true, false, usedPars, systemTu);
		res &= checkCertList(profile, true, false, usedPars, systemTu, signKeyData);
		res &= checkSignAckUsed(profile, true, false, usedPars, systemTu);
		res &= checkAckUserInfo(profile, true, false, usedPars, systemTu);
		// create is false here, so only the existence of each sub-directory is tested.
		res &= createCheckPath(profile, false, true, false, usedPars);

		// Example: when no ITV needs content, arjOk is true whatever the ARJ setting is.
		var arjOk = !isNeedContent(profile) || OsUtil.isArjSet();
		var usedOk = isItvUsed(profile);
		var userOk = true;

		if (bankOk && res && arjOk && usedOk)
			return null;

		var errText = new StringJoiner("\n");
		if (!bankOk)
			bankParErrs.forEach(e -> errText.add(e.errText));

		if (!res)
			errText.add(usedPars.stream().filter(p -> p.isErr()).map(p -> p.getErrMsg()).collect(Collectors.joining("\n")));

		if (!arjOk)
			errText.add("Утилита архиватора ARJ '" + OsUtil.getArjExecutable() + "' недоступна.");

		if (!usedOk)
			errText.add("Отсутствуют используемые ИТВ.");

		return "Ошибки настройки профиля или окружения:\n" + errText.toString();
	}

	/**
	 * Covers every PATH-typed parameter of every used ITV whose direction is not locked. For each,
	 * it builds every sub-directory under the resolved root and creates it when create is set. It
	 * then reports each new entry whose directory does not exist, as CREATE when creating or as
	 * CHECK otherwise. The value and the check value of each entry are both the sub-directory
	 * path.
	 */
	public static boolean createCheckPath(Profile profile, boolean create, boolean log, boolean fast,
			List<CheckPar> used) {
		// fastBreak holds only when fast is set and no list is given; the first problem then ends
		// the call with false.
		boolean fastBreak = fast && used == null;
		boolean ok = true;

		for (var itvPar : ItvPar.values()) {
			if (itvPar.getParType() != ParType.PATH)
				continue;

			for (var itv : FoivItv.values()) {
				if (!isItvUsed(profile, itv) || isItvDirLocked(profile, itv, itvPar.getItvDir()))
					continue;

				String rootItvDir = FileUtil.resolvePath(getItvStringPar(profile, itv, itvPar));
				for (var itvSubDir : ItvSubDir.values()) {
					var subDir = getItvSubDir(rootItvDir, itvPar.getItvDir(), itvSubDir);
					if (used != null)
						used.add(new CheckPar(itv, itvPar, subDir, subDir));
					// Operator order makes createDir run for every sub-directory whenever create
					// is set, independently of fastBreak. With fastBreak, the first sub-directory
					// that could not be created or does not exist returns false.
					if ((create && !FileUtil.createDir(subDir) || !FileUtil.isDirExists(subDir)) && fastBreak)
						return false;
				}
			}
		}

		if (used != null)
			for (var par : used) {
				// isNewThenReset is evaluated first, so entries left by earlier checks on the same
				// list are skipped and each entry of this call is reported at most once.
				if (par.isNewThenReset() && !FileUtil.isDirExists(par.valueForCheck)) {
					ok = false;
					if (create)
						addItvParMismatch(par, log, ErrPar.CREATE, par.value);
					else
						addItvParMismatch(par, log, ErrPar.CHECK, par.value);
				}
			}

		return ok;
	}

	/**
	 * Detects ITV root paths that collide after being resolved, canonicalized and, with ciFs,
	 * lowercased. Only used ITVs of the given system whose direction is unlocked take part. Every
	 * entry whose check value is duplicated is marked EQU, including the first holder of that
	 * value. An empty path is marked EQU in the same way.
	 */
	public static boolean checkEqualPath(Profile profile, boolean ciFs, boolean log, boolean fast, List<CheckPar> used,
			SystemTu systemTu) {
		Set<String> paths = new HashSet<>(30);
		Set<String> equPaths = new HashSet<>(15);
		boolean fastBreak = fast && used == null;
		boolean ok = true;

		for (var itvPar : ItvPar.values()) {
			if (!itvPar.isPath())
				continue;

			for (var itv : FoivItv.values()) {
				if (!isItvUsed(profile, itv) || isItvDirLocked(profile, itv, itvPar.getItvDir()))
					continue;

				if (!itv.isItvInSystemTu(systemTu))
					continue;

				String itvRootPath = FileUtil.canonicalPath(FileUtil.resolvePath(getItvStringPar(profile, itv, itvPar)));

				String itvRootPathCheck = getNameForCheck(itvRootPath, ciFs);
				if (used != null)
					used.add(new CheckPar(itv, itvPar, itvRootPath, itvRootPathCheck));
				// Example: two ITVs both resolve to /data/a. The first add succeeds; the second
				// fails and puts /data/a into equPaths, so the second pass flags both entries.
				if (itvRootPathCheck.isEmpty() || !paths.add(itvRootPathCheck)) {
					equPaths.add(itvRootPathCheck);
					if (fastBreak)
						return false;
				}
			}
		}

		if (used != null)
			for (var par : used) {
				if (par.isNewThenReset() && equPaths.contains(par.valueForCheck)) {
					ok = false;
					addItvParMismatch(par, log, ErrPar.EQU);
				}
			}
		return ok;
	}

	/**
	 * Lists the same path entries that checkEqualPath would examine, without duplicate detection
	 * or error marking. The entries are fresh, so their added flag is still set.
	 */
	public static List<CheckPar> getUsedPath(Profile profile, boolean ciFs) {
		var systemTu = profile.getBankSys().getSystemTuPar(BankSysPar.SYSTU);

		List<CheckPar> usedPath = new ArrayList<>();
		for (var itvPar : ItvPar.values()) {
			if (!itvPar.isPath())
				continue;

			for (var itv : FoivItv.values()) {
				if (!isItvUsed(profile, itv) || isItvDirLocked(profile, itv, itvPar.getItvDir()))
					continue;

				if (!itv.isItvInSystemTu(systemTu))
					continue;

				String itvRootPath = FileUtil.canonicalPath(FileUtil.resolvePath(getItvStringPar(profile, itv, itvPar)));

				String itvRootPathCheck = getNameForCheck(itvRootPath, ciFs);
				usedPath.add(new CheckPar(itv, itvPar, itvRootPath, itvRootPathCheck));
			}
		}

		return usedPath;
	}

	/**
	 * Works like checkEqualPath for the directory parameters of directory-kind ITVs, without path
	 * resolution. Input and output values are tracked in separate sets, so one ITV's input may
	 * equal another ITV's output. An empty value is marked EMPTY and a repeated one EQU.
	 */
	public static boolean checkEqualDir(Profile profile, boolean ciFs, boolean log, boolean fast, List<CheckPar> used,
			SystemTu systemTu) {
		Set<String> inDirs = new HashSet<>(30);
		Set<String> equInDirs = new HashSet<>(15);
		Set<String> outDirs = new HashSet<>(30);
		Set<String> equOutDirs = new HashSet<>(15);
		boolean fastBreak = fast && used == null;
		boolean ok = true;

		for (var itvPar : ItvPar.values()) {
			if (!itvPar.isDir())
				continue;

			for (var itv : FoivItv.values()) {
				if (!isKindDir(profile, itv) || !isItvUsed(profile, itv)
						|| isItvDirLocked(profile, itv, itvPar.getItvDir()))
					continue;

				if (!itv.isItvInSystemTu(systemTu))
					continue;

				String itvTaDir = getItvStringPar(profile, itv, itvPar);
				String itvTaDirCheck = getNameForCheck(itvTaDir, ciFs);

				if (used != null)
					used.add(new CheckPar(itv, itvPar, itvTaDir, itvTaDirCheck));

				switch (itvPar.getItvDir()) {
				case DIR_IN:
					if (itvTaDirCheck.isEmpty() || !inDirs.add(itvTaDirCheck)) {
						equInDirs.add(itvTaDirCheck);
						if (fastBreak)
							return false;
					}
					break;
				case DIR_OUT:
					if (itvTaDirCheck.isEmpty() || !outDirs.add(itvTaDirCheck)) {
						equOutDirs.add(itvTaDirCheck);
						if (fastBreak)
							return false;
					}
					break;
				}
			}
		}

		// dirs starts empty and is replaced for each entry by the duplicate set of that entry's
		// direction.
		Set<String> dirs = new HashSet<>(1);
		if (used != null)
			for (var par : used)
				if (par.isNewThenReset()) {
					switch (par.itvPar.getItvDir()) {
					case DIR_IN:
						dirs = equInDirs;
						break;
					case DIR_OUT:
						dirs = equOutDirs;
						break;
					}

					if (dirs.contains(par.valueForCheck)) {
						ok = false;
						// An empty check value can only be in the duplicate sets through the
						// isEmpty branch above, so it is reported as EMPTY rather than as a
						// duplicate.
						addItvParMismatch(par, log, par.valueForCheck.isEmpty() ? ErrPar.EMPTY : ErrPar.EQU);
					}
				}

		return ok;
	}

	/**
	 * For mail-kind ITVs, records each mail parameter. The second pass marks an empty value EMPTY,
	 * and an address rejected by MailUtil.isValidMail(value, false) as FORMAT with the value as
	 * argument.
	 */
	public static boolean checkEmptyMail(Profile profile, boolean log, boolean fast, List<CheckPar> used,
			SystemTu systemTu) {
		boolean fastBreak = fast && used == null;
		boolean ok = true;

		for (var itvPar : ItvPar.values()) {
			if (!itvPar.isMail())
				continue;

			for (var itv : FoivItv.values()) {
				if (!isKindMail(profile, itv) || !isItvUsed(profile, itv)
						|| isItvDirLocked(profile, itv, itvPar.getItvDir()))
					continue;

				if (!itv.isItvInSystemTu(systemTu))
					continue;

				String itvTaMail = getItvStringPar(profile, itv, itvPar);
				if (used != null)
					used.add(new CheckPar(itv, itvPar, itvTaMail, itvTaMail));
				// Only emptiness ends a fast check; the address format is tested only in the
				// second pass.
				if (itvTaMail.isEmpty() && fastBreak)
					return false;
			}
		}

		if (used != null)
			for (var par : used)
				if (par.isNewThenReset()) {
					if (par.value.isEmpty()) {
						ok = false;
						addItvParMismatch(par, log, ErrPar.EMPTY);
						// An empty value gets only EMPTY and is not also tested for format.
						continue;
					}

					if (!isMailValid(par.value)) {
						ok = false;
						addItvParMismatch(par, log, ErrPar.FORMAT, par.value);
					}
				}
		return ok;
	}

	/**
	 * Follows the same scheme as checkEqualDir for the route parameters of cabinet-kind ITVs. Raw
	 * values are compared with no case folding, input and output routes are kept apart, and an
	 * empty route is marked EMPTY.
	 */
	public static boolean checkEqualCab(Profile profile, boolean log, boolean fast, List<CheckPar> used,
			SystemTu systemTu) {
		Set<String> inCab = new HashSet<>(30);
		Set<String> equInCab = new HashSet<>(15);
		Set<String> outCab = new HashSet<>(30);
		Set<String> equOutCab = new HashSet<>(15);
		boolean fastBreak = fast && used == null;
		boolean ok = true;

		for (var itvPar : ItvPar.values()) {
			if (!itvPar.isRoute())
				continue;

			for (var itv : FoivItv.values()) {
				if (!isKindCab(profile, itv) || !isItvUsed(profile, itv)
						|| isItvDirLocked(profile, itv, itvPar.getItvDir()))
					continue;

				if (!itv.isItvInSystemTu(systemTu))
					continue;

				String itvTaCab = getItvStringPar(profile, itv, itvPar);
				if (used != null)
					used.add(new CheckPar(itv, itvPar, itvTaCab, itvTaCab));

				switch (itvPar.getItvDir()) {
				case DIR_IN:
					if (itvTaCab.isEmpty() || !inCab.add(itvTaCab)) {
						equInCab.add(itvTaCab);
						if (fastBreak)
							return false;
					}
					break;
				case DIR_OUT:
					if (itvTaCab.isEmpty() || !outCab.add(itvTaCab)) {
						equOutCab.add(itvTaCab);
						if (fastBreak)
							return false;
					}
					break;
				}
			}
		}

		Set<String> cabs = new HashSet<>(1);
		if (used != null)
			for (var par : used)
				if (par.isNewThenReset()) {
					switch (par.itvPar.getItvDir()) {
					case DIR_IN:
						cabs = equInCab;
						break;
					case DIR_OUT:
						cabs = equOutCab;
						break;
					}

					if (cabs.contains(par.valueForCheck)) {
						ok = false;
						addItvParMismatch(par, log, par.valueForCheck.isEmpty() ? ErrPar.EMPTY : ErrPar.EQU);
					}
				}
		return ok;
	}

	/**
	 * Checks the certificate-list parameters of used, unlocked, encrypting ITVs in the given
	 * system. For CERTVBK the key is the TU signing key; otherwise it follows getEncryptKey, and
	 * an ITV without a single encryption key type is skipped. The list is split on ';', and each
	 * certificate not held by that key in signKeyData is reported as CERT.
	 */
	public static boolean checkCertList(Profile profile, boolean log, boolean fast, List<CheckPar> used,
			SystemTu systemTu, List<SignKeyData> signKeyData) {
		boolean fastBreak = fast && used == null;
		boolean ok = true;

		for (var itvPar : ItvPar.values()) {
			if (!itvPar.isAnyCert())
				continue;

			for (var itv : FoivItv.values()) {
				if (!isItvUsed(profile, itv) || isItvDirLocked(profile, itv, itvPar.getItvDir())
						|| !isItvEncrypt(profile, itv))
					continue;

				if (!itv.isItvInSystemTu(systemTu))
					continue;

				// Keeps only the certificate parameter that fits this ITV. The
				// hasFnsCert/isCertFns, hasFssCert/isCertFss and hasFtsCert/isCertFts pairs must
				// both hold. The general list applies only when hasOtherCert is false. The VBK
				// parameter applies only in the PSD system.
				if (!(itv.hasFnsCert() && itvPar.isCertFns() || itv.hasFssCert() && itvPar.isCertFss()
						|| itv.hasFtsCert() && itvPar.isCertFts() || !itv.hasOtherCert() && itvPar.isCertList()
						|| itv.hasVbkCert() && itvPar.isCertVbk() && isSystemTu(profile, SystemTu.PSD)))
					continue;

				String itvCert = getItvStringPar(profile, itv, itvPar);
				if (used != null)
					used.add(new CheckPar(itv, itvPar, itvCert, itvCert));
				if (itvCert.isEmpty() && fastBreak)
					return false;
			}
		}

		if (used != null) {
			for (var par : used) {
				if (!par.isNewThenReset())
					continue;

				if (par.value.isBlank()) {
					ok = false;
					addItvParMismatch(par, log, ErrPar.EMPTY);
					continue;
				}

				String key = null;
				if (par.getItvPar() == ItvPar.CERTVBK)
					key = profile.getBankSys().getSigntu().getValue();

				// When the TU signing key is blank, CERTVBK falls through to the encryption key
				// type like any other parameter.
				if (key == null || key.isBlank()) {
					KeyType keyType = getEncryptKey(par.foivItv, systemTu);
					if (keyType == null)
						continue;

					switch (keyType) {
					case KEYTU:
						key = profile.getBankSys().getSigntu().getValue();
						break;
					case KEYFOIV:
						key = profile.getBankSys().getSignfoiv().getValue();
						break;
					}
				}

				if (key != null && !key.isEmpty()) {
					// Example: the value "A; B" with key certificates {A} splits to [A, B]; B is
					// missing, so the entry gets CERT with argument "B". When the key is found, a
					// value made only of separators such as ";;" splits to nothing, checkCertByKey
					// returns null, and the entry is marked EMPTY.
					List<String> invalidCerts = checkCertByKey(par.value, key, signKeyData);
					if (invalidCerts == null) {
						ok = false;
						addItvParMismatch(par, log, ErrPar.EMPTY);
					} else if (!invalidCerts.isEmpty()) {
						ok = false;
						addItvParMismatch(par, log, ErrPar.CERT, StringUtils.join(invalidCerts, ";"));
					}
				}
			}
		}

		return ok;
	}

	/**
	 * Checks that each ITV's key parameter names a member of keys. Every non-blank value is
	 * recorded regardless of use, lock or system, and any value outside keys is marked KEYS.
	 */
	@Deprecated
	public static boolean checkKeys(Profile profile, boolean log, boolean fast, List<CheckPar> used, SystemTu systemTu,
			ItvPar itvParKey, Set<String> keys) {
		boolean fastBreak = fast && used == null;
		boolean ok = true;

		for (var itv : FoivItv.values()) {
			String itvKey = getItvStringPar(profile, itv, itvParKey);
			if (!itvKey.isBlank() && used != null)
				used.add(new CheckPar(itv, itvParKey, itvKey, itvKey));
		}

		if (used != null)
			for (var par : used) {
				if (!par.isNewThenReset())
					continue;

				if (!keys.contains(par.value)) {
					ok = false;
					addItvParMismatch(par, log, ErrPar.KEYS, par.value);
				}
			}

		return ok;
	}

	/**
	 * For cabinet-kind ITVs, each LK description parameter must be non-blank and equal to the name
	 * of some entry in lkDesc. lkDesc must not be null, because its names are collected before
	 * anything else.
	 */
	public static boolean checkLkDesc(Profile profile, boolean log, boolean fast, List<CheckPar> used,
			SystemTu systemTu, List<LkDescData> lkDesc) {
		boolean fastBreak = fast && used == null;
		var lks = lkDesc.stream().map(v -> v.getName()).collect(Collectors.toSet());

		boolean ok = true;
		for (var itvPar : ItvPar.values()) {
			if (!itvPar.isLkDesc())
				continue;

			for (var itv : FoivItv.values()) {
				if (!isKindCab(profile, itv) || !isItvUsed(profile, itv)
						|| isItvDirLocked(profile, itv, itvPar.getItvDir()))
					continue;

				if (!itv.isItvInSystemTu(systemTu))
					continue;

				String itvLk = getItvStringPar(profile, itv, itvPar);
				if (used != null)
					used.add(new CheckPar(itv, itvPar, itvLk, itvLk));
				if (itvLk.isEmpty() && fastBreak)
					return false;
			}
		}

		if (used != null) {
			for (var par : used) {
				if (!par.isNewThenReset())
					continue;

				if (par.value.isBlank()) {
					ok = false;
					addItvParMismatch(par, log, ErrPar.EMPTY);
					continue;
				}

				if (!lks.contains(par.value)) {
					ok = false;
					addItvParMismatch(par, log, ErrPar.CAB, par.value);
				}
			}
		}

		return ok;
	}

	/**
	 * Flags ITVs where acknowledgement is on while content signing is off. Entries record "true"
	 * as their value, and the error names the SIGNCONTUSED parameter. ITVs locked in both
	 * directions, or with content signing on, are skipped.
	 */
	@Deprecated
	public static boolean checkAckUsed(Profile profile, boolean log, boolean fast, List<CheckPar> used,
			SystemTu systemTu) {
		boolean fastBreak = fast && used == null;
		boolean ok = true;

		for (var itvPar : ItvPar.values()) {
			if (!itvPar.isAckUsed())
				continue;

			for (var itv : FoivItv.values()) {
				if (!isItvUsed(profile, itv)
						|| (isItvDirLocked(profile, itv, ItvDir.DIR_IN) && isItvDirLocked(profile, itv, ItvDir.DIR_OUT))
						|| isItvSignContUsed(profile, itv))
					continue;

				if (!itv.isItvInSystemTu(systemTu))
					continue;

				boolean isAckUsed = isItvAckUsed(profile, itv);
				if (used != null && isAckUsed)
					used.add(new CheckPar(itv, itvPar, "true", ""));
				if (isAckUsed && fastBreak)
					return false;
			}
		}

		if (used != null) {
			for (var par : used) {
				if (!par.isNewThenReset())
					continue;

				addItvParMismatch(par, log, ErrPar.SIGNACKUSED, ItvPar.SIGNCONTUSED.getTitle());
				ok = false;
			}
		}

		return ok;
	}

	/**
	 * Flags acknowledgement or content signing that is switched on while signing is off. ITVs with
	 * both signing flags on are skipped, as are ITVs locked in both directions. Each offending
	 * flag becomes its own entry, so one ITV can produce two errors; for acknowledgement the
	 * message argument is a fixed text, otherwise the SIGNUSED title.
	 */
	public static boolean checkSignAckUsed(Profile profile, boolean log, boolean fast, List<CheckPar> used,
			SystemTu systemTu) {
		boolean fastBreak = fast && used == null;
		boolean ok = true;

		for (var itvPar : ItvPar.values()) {
			if (!(itvPar.isSignContUsed() || itvPar.isAckUsed()))
				continue;

			for (var itv : FoivItv.values()) {
				// The ITV is skipped only when DIR_IN and DIR_OUT are both locked; one open
				// direction is enough for it to be checked.
				if (!isItvUsed(profile, itv)
						|| (isItvDirLocked(profile, itv, ItvDir.DIR_IN) && isItvDirLocked(profile, itv, ItvDir.DIR_OUT))
						|| (isItvSignUsed(profile, itv) && isItvSignContUsed(profile, itv)))
					continue;

				if (!itv.isItvInSystemTu(systemTu))
					continue;

				boolean isSignSet = isItvSignUsed(profile, itv);
				boolean isSignContSet = isItvSignContUsed(profile, itv);
				boolean isAckSet = isItvAckUsed(profile, itv);
				if (used != null) {
					if (itvPar.isSignContUsed() && isSignContSet && !isSignSet)
						used.add(new CheckPar(itv, itvPar, "true", ""));
					if (itvPar.isAckUsed() && isAckSet && !isSignSet)
						used.add(new CheckPar(itv, itvPar, "true", ""));
				}
				// Example: with ack on and sign off, the ACKUSED pass records an entry and, in
				// fast mode without a list, returns false at once.
				if ((isAckSet && !isSignSet || isSignContSet && !isSignSet) && fastBreak)
					return false;
			}
		}

		if (used != null)
			for (var par : used)
				if (par.isNewThenReset()) {
					addItvParMismatch(par, log, ErrPar.SIGNACKUSED,
							par.itvPar.isAckUsed() ? "Применение СКАД Сигнатура..." : ItvPar.SIGNUSED.getTitle());
					ok = false;
				}

		return ok;
	}

	/**
	 * Applies to used ITVs that are not locked in both directions, have sign and content-sign on,
	 * support it (hasAckUserInfo) and have acknowledgement on. For these, the ACKUSERINFO value
	 * must be non-blank and must match the parameter's regex when one is defined.
	 */
	public static boolean checkAckUserInfo(Profile profile, boolean log, boolean fast, List<CheckPar> used,
			SystemTu systemTu) {
		boolean fastBreak = fast && used == null;
		boolean ok = true;

		for (var itvPar : ItvPar.values()) {
			if (!itvPar.isAckUserInfo())
				continue;

			for (var itv : FoivItv.values()) {
				if (!isItvUsed(profile, itv) || isItvDirLocked(profile, itv, ItvDir.DIR_BOTH)
						|| !isItvSignUsed(profile, itv) || !isItvSignContUsed(profile, itv))
					continue;

				if (!itv.isItvInSystemTu(systemTu))
					continue;

				if (!itv.hasAckUserInfo())
					continue;

				boolean isAckSet = isItvAckUsed(profile, itv);
				// The value is always read from ACKUSERINFO, while the entry carries the loop
				// parameter, whose regex is applied below.
				String ackUserInfo = getItvStringPar(profile, itv, ItvPar.ACKUSERINFO);
				if (used != null && isAckSet)
					used.add(new CheckPar(itv, itvPar, ackUserInfo, ackUserInfo));
				if (isAckSet && ackUserInfo.isBlank() && fastBreak)
					return false;
			}
		}

		if (used != null) {
			for (var par : used) {
				if (!par.isNewThenReset())
					continue;

				if (par.value.isBlank()) {
					ok = false;
					addItvParMismatch(par, log, ErrPar.EMPTY);
					continue;
				}

				if (!isValidParValue(par.getItvPar(), par.value)) {
					ok = false;
					addItvParMismatch(par, log, ErrPar.FORMAT, par.value);
				}
			}
		}

		return ok;
	}

	/**
	 * Locks the direction of every errored entry; entries without an error are left alone.
	 */
	public static void lockDirByCheckPar(Profile profile, List<CheckPar> pars) {
		pars.forEach(v -> v.lockDir(profile));
	}

	/**
	 * Processing may start only when all of these hold: required bank parameters are valid, there
	 * are no bank-system errors, at least one ITV is used, and ARJ is present when content is
	 * needed. The result is stored, and the method returns what setProfileState(boolean) reports.
	 */
	public static boolean setProfileState(Profile profile, List<SignKeyData> signKeyData) {
		boolean ok = isBankParValid(profile) && isBankSysParValid(profile, signKeyData) && isItvUsed(profile)
				&& (!isNeedContent(profile) || OsUtil.isArjSet());

		if (!ok)
			log.warn("Process start disabled");

		return setProfileState(ok);
	}

	public static String getBankPar(Profile profile, BankPar bankPar) {
		return profile.getBank().getPar(bankPar);
	}

	public static String getBankStringPar(Profile profile, BankPar bankPar) {
		return profile.getBank().getStringPar(bankPar);
	}

	public static Integer getBankIntPar(Profile profile, BankPar bankPar) {
		return profile.getBank().getIntegerPar(bankPar);
	}

	public static String getBankSysPar(Profile profile, BankSysPar bankSysPar) {
		return profile.getBankSys().getPar(bankSysPar);
	}

	public static String getBankSysStringPar(Profile profile, BankSysPar bankSysPar) {
		return profile.getBankSys().getStringPar(bankSysPar);
	}

	public static SystemTu getBankSysSysTu(Profile profile) {
		return getBankSysSystemTuPar(profile, BankSysPar.SYSTU);
	}

	public static SystemTu getBankSysSystemTuPar(Profile profile, BankSysPar bankSysPar) {
		return profile.getBankSys().getSystemTuPar(bankSysPar);
	}

	public static boolean isSystemTu(Profile profile, SystemTu systemTu) {
		if (systemTu == null)
			return false;

		SystemTu sys = getBankSysSystemTuPar(profile, BankSysPar.SYSTU);
		return sys != null && sys == systemTu;
	}

	public static String getItvPar(Profile profile, FoivItv foivItv, ItvPar itvPar) {
		return profile.getItvData(foivItv).getPar(itvPar);
	}

	public static String getItvStringPar(Profile profile, FoivItv foivItv, ItvPar itvPar) {
		return profile.getItvData(foivItv).getStringPar(itvPar);
	}

	public static String getItvStringPathPar(Profile profile, FoivItv foivItv, ItvPar itvPar) {
		return profile.getItvData(foivItv).getStringPathPar(itvPar);
	}

	public static Boolean getItvBooleanPar(Profile profile, FoivItv foivItv, ItvPar itvPar) {
		return profile.getItvData(foivItv).getBooleanPar(itvPar);
	}

	public static CommKind getItvKindPar(Profile profile, FoivItv foivItv, ItvPar itvPar) {
		return profile.getItvData(foivItv).getCommKindPar(itvPar);
	}

	/**
	 * True when at least one ITV has USED set; a missing flag counts as unused.
	 */
	public static boolean isItvUsed(Profile profile) {
		return Arrays.stream(FoivItv.values()).anyMatch(v -> isItvUsed(profile, v));
	}

	public static boolean isItvUsed(Profile profile, FoivItv foivItv) {
		return getBooleanElseFalse(getItvBooleanPar(profile, foivItv, ItvPar.USED));
	}

	public static Set<FoivItv> getUsedItv(Profile profile) {
		return Arrays.stream(FoivItv.values()).filter(v -> isItvUsed(profile, v)).collect(Collectors.toSet());
	}

	/**
	 * Ids of the used ITVs, collected into a Set, so no order is kept.
	 */
	public static Set<String> getUsedItvId(Profile profile) {
		return getUsedItv(profile).stream().map(v -> v.getId()).collect(Collectors.toSet());
	}

	/**
	 * A missing lock flag counts as locked, so an ITV without LOCKIN or LOCKOUT values is skipped
	 * by every check that tests the lock. DIR_BOTH counts as locked only when both flags are set.
	 * A direction outside the three cases reaches the final return of true.
	 */
	public static boolean isItvDirLocked(Profile profile, FoivItv foivItv, ItvDir itvDir) {
		switch (itvDir) {
		case DIR_IN:
			return getBooleanElseTrue(getItvBooleanPar(profile, foivItv, ItvPar.LOCKIN));
		case DIR_OUT:
			return getBooleanElseTrue(getItvBooleanPar(profile, foivItv, ItvPar.LOCKOUT));
		case DIR_BOTH:
			return getBooleanElseTrue(getItvBooleanPar(profile, foivItv, ItvPar.LOCKIN))
					&& getBooleanElseTrue(getItvBooleanPar(profile, foivItv, ItvPar.LOCKOUT));
		}
		return true;
	}

	public static boolean isItvSignUsed(Profile profile, FoivItv foivItv) {
		return getBooleanElseFalse(getItvBooleanPar(profile, foivItv, ItvPar.SIGNUSED));
	}

	public static boolean isItvSignContUsed(Profile profile, FoivItv foivItv) {
		return getBooleanElseFalse(getItvBooleanPar(profile, foivItv, ItvPar.SIGNCONTUSED));
	}

	/**
	 * An ITV without acknowledgement support (hasAck false) always reads as off, whatever ACKUSED
	 * holds.
	 */
	public static boolean isItvAckUsed(Profile profile, FoivItv foivItv) {
		if (!foivItv.hasAck())
			return false;

		return getBooleanElseFalse(getItvBooleanPar(profile, foivItv, ItvPar.ACKUSED));
	}

	/**
	 * Encrypting means signing is on and the ITV encrypts output in the profile's system, or
	 * signing and content signing are both on and it encrypts content output.
	 */
	public static boolean isItvEncrypt(Profile profile, FoivItv foivItv) {
		boolean sign = getBooleanElseFalse(getItvBooleanPar(profile, foivItv, ItvPar.SIGNUSED));
		boolean signcont = getBooleanElseFalse(getItvBooleanPar(profile, foivItv, ItvPar.SIGNCONTUSED));

		return (sign && foivItv.isEncryptOut(profile.getBankSys().getSystemTuPar(BankSysPar.SYSTU)))
				|| (sign && signcont && foivItv.isContentEncryptOut(profile.getBankSys().getSystemTuPar(BankSysPar.SYSTU)));
	}

	/**
	 * Signing counts only when SIGNUSED is on and the ITV signs output in the profile's system.
	 */
	public static boolean isItvSign(Profile profile, FoivItv foivItv) {
		return getBooleanElseFalse(getItvBooleanPar(profile, foivItv, ItvPar.SIGNUSED))
				&& foivItv.isSignOut(profile.getBankSys().getSystemTuPar(BankSysPar.SYSTU));
	}

	/**
	 * Joins the root with the sub-directory name that ItvSubDir gives for the direction, using the
	 * platform separator; for example, root /data/a and name s give /data/a/s.
	 */
	public static String getItvSubDir(String path, ItvDir itvDir, ItvSubDir itvSubDir) {
		return Path.of(path, itvSubDir.getSubDir(itvDir)).toString();
	}

	/**
	 * Only DIR_IN and DIR_OUT have a PATHAF parameter; any other direction gives null.
	 */
	public static ItvPar getPathAfPar(ItvDir itvDir) {
		switch (itvDir) {
		case DIR_IN:
			return ItvPar.PATHAFIN;
		case DIR_OUT:
			return ItvPar.PATHAFOUT;
		}
		return null;
	}

	/**
	 * Splits value by delimiter, which String.split reads as a regular expression. With trim,
	 * blank tokens are dropped and the rest are trimmed, so "a; ;b" with ";" gives [a, b]. Without
	 * trim, empty inner tokens stay and the list is fixed-size. A null or empty value, or a result
	 * with no tokens, gives null; a missing delimiter gives the whole value as one element.
	 */
	public static List<String> getListFromString(String value, String delimiter, boolean trim) {
		if (value == null || value.isEmpty())
			return null;
		if (delimiter == null || delimiter.isEmpty())
			return List.of(value);

		List<String> res = trim
				? Stream.of(value.split(delimiter)).filter(v -> !v.isEmpty() && !v.isBlank()).map(String::trim)
						.collect(Collectors.toList())
				: Arrays.asList(value.split(delimiter));

		return res.size() == 0 ? null : res;
	}

	/**
	 * Stores the new state under PROFILE_OK. If the store reports an error (a non-null return),
	 * the method returns the state read before the write, or false when none was stored. Otherwise
	 * it returns ok.
	 */
	public static boolean setProfileState(boolean ok) {
		// The previous state is read before the write so that it can still be returned if storing
		// fails.
		var state = (Boolean) Storage.getItem(StorageItem.PROFILE_OK);
		boolean err = Storage.setItemWithLogError(StorageItem.PROFILE_OK, ok) != null;
		log.debug("Profile set state: {}", err ? "error" : (ok ? "on" : "off"));
		if (err)
			return state != null ? state : false;
		return ok;
	}

	/**
	 * ITVs with no system of their own are always included, plus those of the given system. A null
	 * system gives an empty set unless all is set, in which case every ITV is returned.
	 */
	public static Set<FoivItv> getFoivItvBySystemTu(SystemTu systemTu, boolean all) {
		var foivItvs = new HashSet<FoivItv>();
		if (systemTu == null && !all)
			return foivItvs;

		for (var foivItv : FoivItv.values()) {
			if ((foivItv.getSystemTu() == null) || (foivItv.getSystemTu() == systemTu)
					|| (systemTu == null && all)) {
				foivItvs.add(foivItv);
			}
		}

		return foivItvs;
	}

	public static List<ItvId> getItvIdBySystemTu(SystemTu systemTu, boolean all) {
		var itvIds = new ArrayList<ItvId>();
		if (systemTu == null && !all)
			return itvIds;

		// The source is a HashSet, so the ids come in hash order, not in FoivItv declaration
		// order.
		getFoivItvBySystemTu(systemTu, all).forEach(v -> itvIds.add(new ItvId(v.getId(), v.getTitle())));
		return itvIds;
	}

	/**
	 * Descriptions of all ITVs in FoivItv declaration order.
	 */
	public static List<ItvInfo> getItvInfo() {
		return Arrays.stream(FoivItv.values()).map(ItvInfo::new).collect(Collectors.toList());
	}

	/**
	 * True when some ITV is used, signing, in the profile's system, has unlocked output, and
	 * encrypts or signs content on output. Processing checks then require ARJ.
	 */
	public static boolean isNeedContent(Profile profile) {
		var systemTu = profile.getBankSys().getSystemTuPar(BankSysPar.SYSTU);
		return Arrays.stream(FoivItv.values())
				.anyMatch(itv -> isItvUsed(profile, itv) && isItvSignUsed(profile, itv)
						&& !isItvDirLocked(profile, itv, ItvDir.DIR_OUT)
						&& (itv.isContentEncryptOut(systemTu) || itv.isContentSignOut(systemTu))
						&& itv.isItvInSystemTu(systemTu));
	}

	/**
	 * True when some used ITV supports acknowledgement and has both SIGNUSED and ACKUSED on; lock
	 * state and system are not considered.
	 */
	public static boolean isUserInfoNeed(Profile profile) {
		for (var foivItv : FoivItv.values()) {
			if (isItvUsed(profile, foivItv) && foivItv.hasAck()
					&& getBooleanElseFalse(getItvBooleanPar(profile, foivItv, ItvPar.SIGNUSED))
					&& getBooleanElseFalse(getItvBooleanPar(profile, foivItv, ItvPar.ACKUSED)))
				return true;
		}

		return false;
	}

	/**
	 * Builds one map per ITV in declaration order, with a 1-based orderNum: the first ITV gets "1"
	 * and the second "2". Map.of makes each map immutable and rejects a null id or jsonId.
	 */
	public static List<Map<String, String>> getFoivItvOrder() {
		var itvs = new ArrayList<Map<String, String>>();
		int num = 0;
		for (var itv : FoivItv.values())
			itvs.add(Map.of("orderNum", Integer.toString(++num), "id", itv.getId(), "jsonId", itv.getJsonId()));

		return itvs;
	}

	/**
	 * Receiving by directory needs the common conditions and a non-blank DIRTAIN value.
	 */
	public static boolean needLkReceiveDir(Profile profile, FoivItv itv, boolean dirEnable) {
		if (!needLkReceiveCommon(profile, itv, dirEnable))
			return false;

		String itvTaDir = getItvStringPar(profile, itv, ItvPar.DIRTAIN);
		if (itvTaDir == null || itvTaDir.isBlank())
			return false;

		return true;
	}

	/**
	 * Receiving by mail needs the common conditions and a MAILTAIN value that is non-blank and
	 * accepted by MailUtil.isValidMail with false.
	 */
	public static boolean needLkReceiveMail(Profile profile, FoivItv itv, boolean mailEnable) {
		if (!needLkReceiveCommon(profile, itv, mailEnable))
			return false;

		String itvTaMail = getItvStringPar(profile, itv, ItvPar.MAILTAIN);
		if (itvTaMail == null || itvTaMail.isBlank())
			return false;

		if (!MailUtil.isValidMail(itvTaMail, false))
			return false;

		return true;
	}

	/**
	 * @return true if receiving is enabled, the ITV is used, its input is not locked and its kind is CAB
	 */
	private static boolean needLkReceiveCommon(Profile profile, FoivItv itv, boolean receiveEnable) {
		if (!receiveEnable)
			return false;

		if (!isItvUsed(profile, itv))
			return false;

		if (isItvDirLocked(profile, itv, ItvDir.DIR_IN))
			return false;

		// A null kind is not equal to CAB and so fails this test.
		if (CommKind.CAB != getItvKindPar(profile, itv, ItvPar.KIND))
			return false;

		return true;
	}

	/**
	 * Shared body of the update and stop checks. Bank errors become CheckBankPar entries and ITV
	 * checks become CheckPar entries on one list. The result is null when everything passes.
	 * Otherwise it is a JSON array of objects with section, par and error in JSON mode, or a
	 * headed text with one line per error in text mode.
	 */
	private static String checkParBefore(Profile profile, List<SignKeyData> signKeyData, List<LkDescData> lkDesc,
			boolean createDir, boolean checkPath, boolean ciFs, boolean json) {
		var bankParErrs = new ArrayList<CheckBankPar>();
		checkBankPar(profile, bankParErrs, json);
		checkBankSysPar(profile, signKeyData, bankParErrs, json);
		boolean bankOk = bankParErrs.isEmpty();

		var systemTu = profile.getBankSys().getSystemTuPar(BankSysPar.SYSTU);

		var usedPars = new ArrayList<CheckPar>();
		boolean res = checkEqualPath(profile, ciFs, true, false, usedPars, systemTu);
		res &= checkEqualDir(profile, ciFs, true, false, usedPars, systemTu);
		res &= checkEmptyMail(profile, true, false, usedPars, systemTu);
		res &= checkCertList(profile, true, false, usedPars, systemTu, signKeyData);
		res &= checkSignAckUsed(profile, true, false, usedPars, systemTu);
		res &= checkAckUserInfo(profile, true, false, usedPars, systemTu);
		// The path step runs only for updates. With createDir set, it runs only when everything
		// else passed, so directories are not created for a profile that still has errors. Without
		// createDir, existence is checked regardless. Example: an update with createDir and a bank
		// error skips the path step.
		if (checkPath && ((bankOk && res) || !createDir))
			res &= createCheckPath(profile, createDir, true, false, usedPars);

		if (bankOk && res)
			return null;

		if (json) {
			// Elements are joined with ",\n". The ITV part is itself a ",\n"-joined string added
			// as a single element, so the bracketed result reads as one JSON array.
			var errText = new StringJoiner(",\n");
			if (!bankOk)
				bankParErrs.forEach(e -> errText.add(CheckPar.makeJsonMsg(e.parGroup, e.parId, e.errText)));

			if (!res)
				errText.add(
						usedPars.stream().filter(p -> p.isErr()).map(p -> p.getJsonErrMsg()).collect(Collectors.joining(",\n")));

			return "[" + errText.toString() + "]";
		}

		var errText = new StringJoiner("\n");
		if (!bankOk)
			bankParErrs.forEach(e -> errText.add(e.errText));

		if (!res)
			errText.add(usedPars.stream().filter(p -> p.isErr()).map(p -> p.getErrMsg()).collect(Collectors.joining("\n")));

		return "Ошибки при проверке параметров:\n" + errText.toString();
	}

	/**
	 * Only required parameters are tested: each must be non-empty and must fully match its regex
	 * when one is defined.
	 */
	private static boolean isBankParValid(Profile profile) {
		return Arrays.stream(BankPar.values()).filter(BankPar::isRequired).allMatch(
				v -> getBankPar(profile, v) != null && !getBankPar(profile, v).isEmpty()
						&& (v.getRegex().isEmpty() || Pattern.matches(v.getRegex(), getBankPar(profile, v))));
	}

	private static boolean isBankSysParValid(Profile profile, List<SignKeyData> signKeyData) {
		return getBankSysParError(profile, signKeyData) == null;
	}

	private static String checkBankParValid(Profile profile) {
		return isBankParValid(profile) ? null
				: "Не заполнены или ошибки в формате значений реквизитов КО.";
	}

	/**
	 * Lists every bank error: a required parameter that is null or empty, and any non-null value,
	 * required or not, that fails its regex. A required empty value can produce both messages when
	 * its regex rejects "".
	 */
	private static List<String> getBankParError(Profile profile) {
		List<String> err = new ArrayList<>();

		for (var bankPar : BankPar.values()) {
			var val = getBankPar(profile, bankPar);

			if (bankPar.isRequired() && (val == null || val.isEmpty()))
				err.add("Не заполнен реквизит КО \"" + bankPar.getTitle() + "\"");

			if (val != null && !bankPar.getRegex().isEmpty() && !Pattern.matches(bankPar.getRegex(), val)) {
				err.add("Ошибка формата значения реквизита КО \"" + bankPar.getTitle() + "\" '" + val + "'");
			}
		}

		return err.isEmpty() ? null : err;
	}

	/**
	 * Applies the same rules as getBankParError, but each entry keeps the group "bank" and the
	 * parameter's JSON id, and in JSON mode the value is left out of the text.
	 */
	private static void checkBankPar(Profile profile, List<CheckBankPar> checkBankPars, boolean json) {
		for (var bankPar : BankPar.values()) {
			var val = getBankPar(profile, bankPar);

			if (bankPar.isRequired() && (val == null || val.isEmpty()))
				checkBankPars.add(new CheckBankPar("bank", bankPar.getJsonId(), "Не заполнен реквизит КО \"" + bankPar.getTitle() + "\""));

			if (val != null && !bankPar.getRegex().isEmpty() && !Pattern.matches(bankPar.getRegex(), val))
				checkBankPars.add(new CheckBankPar("bank", bankPar.getJsonId(), "Ошибка формата значения реквизита КО \"" + bankPar.getTitle() + "\"" + (json ? "" : " '" + val + "'")));
		}
	}

	private static String checkBankSysParValid(Profile profile, List<SignKeyData> signKeyData) {
		return isBankSysParValid(profile, signKeyData) ? null
				: "Не заполнены или ошибки в формате значений параметров системы, ключей и параметров КО.";
	}

	/**
	 * Beyond the required checks, SYSTU must convert to a SystemTu. SIGNTU and SIGNFOIV must equal
	 * the name of some signKeyData entry; this is not tested when signKeyData is null. MAILADMIN
	 * is split on commas and each address is validated. Returns null when there is no error.
	 */
	private static List<String> getBankSysParError(Profile profile, List<SignKeyData> signKeyData) {
		List<String> err = new ArrayList<>();

		for (var bankSysPar : BankSysPar.values()) {
			if (bankSysPar.isRequired() && (getBankSysPar(profile, bankSysPar) == null || getBankSysPar(profile, bankSysPar).isEmpty()))
				err.add("Не заполнен параметр системы, ключей и параметров КО \"" + bankSysPar.getTitle() + "\"");

			var val = getBankSysPar(profile, bankSysPar);
			if (val != null && !val.isEmpty())
				switch (bankSysPar) {

				case SYSTU:
					if (profile.getBankSys().getSystemTuPar(bankSysPar) == null)
						err.add("Некорректное значение параметра системы, ключей и параметров КО \"" + bankSysPar.getTitle()
								+ "\" '" + val + "'");
					break;
				case SIGNTU:
				case SIGNFOIV:
					if (signKeyData != null && signKeyData.stream().noneMatch(v -> v.getName().equals(val)))
						err.add("Некорректное значение параметра системы, ключей и параметров КО \"" + bankSysPar.getTitle()
								+ "\" '" + val + "'");
					break;
				case MAILADMIN:
					List<String> mails = StringUtil.getListFromString(val, ",", true);
					if (mails != null)
						for (var mail : mails)
							if (!MailUtil.isValidMail(mail))
								err.add(
										"Некорректное значение адреса электронной почты параметра системы, ключей и параметров КО \""
												+ bankSysPar.getTitle() + "\" '" + mail + "'");
					break;
				default:
					break;
				}
		}

		return err.isEmpty() ? null : err;
	}

	/**
	 * Applies the required, SYSTU and signing-key rules under the group "bankSys" with JSON ids;
	 * in JSON mode the value is left out of the text.
	 */
	private static void checkBankSysPar(Profile profile, List<SignKeyData> signKeyData,
			List<CheckBankPar> checkBankPars, boolean json) {
		for (var bankSysPar : BankSysPar.values()) {
			if (bankSysPar.isRequired() && (getBankSysPar(profile, bankSysPar) == null || getBankSysPar(profile, bankSysPar).isEmpty()))
				checkBankPars.add(new CheckBankPar("bankSys", bankSysPar.getJsonId(), "Не заполнен параметр системы и ключей КО \"" + bankSysPar.getTitle() + "\""));

			var val = getBankSysPar(profile, bankSysPar);
			if (val != null && !val.isEmpty())
				switch (bankSysPar) {

				case SYSTU:
					if (profile.getBankSys().getSystemTuPar(bankSysPar) == null)
						checkBankPars.add(new CheckBankPar("bankSys", bankSysPar.getJsonId(), "Некорректное значение параметра системы и ключей КО \"" + bankSysPar.getTitle() + "\"" + (json ? "" : " '" + val + "'")));
					break;
				case SIGNTU:
				case SIGNFOIV:
					if (signKeyData != null && signKeyData.stream().noneMatch(v -> v.getName().equals(val)))
						checkBankPars.add(new CheckBankPar("bankSys", bankSysPar.getJsonId(), "Некорректное значение параметра системы и ключей КО \"" + bankSysPar.getTitle() + "\"" + (json ? "" : " '" + val + "'")));
					break;
				default:
					break;
				}
		}
	}

	/**
	 * A null address counts as valid; otherwise MailUtil decides, with false as its second
	 * argument.
	 */
	private static boolean isMailValid(String value) {
		if (value == null)
			return true;

		return MailUtil.isValidMail(value, false);
	}

	/**
	 * Pattern.matches requires the whole value to match, so the regex \d+ rejects "12a".
	 */
	private static boolean isValidParValue(ItvPar itvPar, String value) {
		if (value == null || itvPar.getRegex().isEmpty())
			return true;

		return Pattern.matches(itvPar.getRegex(), value);
	}

	/**
	 * Returns the certificates in the list that the named key does not hold. An empty list means
	 * no error, including when the list, key or signKeyData is missing or no key has that name.
	 * Null means the key was found but the list holds no certificates after splitting.
	 */
	private static List<String> checkCertByKey(String itvCertList, String key, List<SignKeyData> signKeyData) {
		List<String> errCerts = new ArrayList<>();

		if (itvCertList == null || itvCertList.isEmpty() || key == null || key.isEmpty() || signKeyData == null)
			return errCerts;

		String[] avalCerts = null;
		for (var keyData : signKeyData)
			if (keyData.getName().equals(key)) {
				avalCerts = keyData.getCerts();
				break;
			}

		if (avalCerts != null) {
			Set<String> ac = new HashSet<>();
			Collections.addAll(ac, avalCerts);
			var certs = getListFromString(itvCertList, ";", true);
			if (certs == null)
				return null;
			certs.forEach(v -> {
				if (!ac.contains(v))
					errCerts.add(v);
			});
		}
		return errCerts;
	}

	/**
	 * Combines the ITV's output encryption key type (af) and content encryption key type (es).
	 * When both are set and differ, a warning is logged and null is returned, so the caller skips
	 * the entry. Example: af KEYTU with es null gives KEYTU.
	 */
	private static KeyType getEncryptKey(FoivItv itv, SystemTu systemTu) {
		KeyType af = itv.getEncryptKey(systemTu, ItvDir.DIR_OUT);
		KeyType es = itv.getContentEncryptKey(systemTu, ItvDir.DIR_OUT);

		if (af == null && es == null)
			return null;

		if (af != null && es != null && !af.equals(es)) {
			log.warn("Itv '{}' Encryprt Key mismatch", itv.getId());
			return null;
		}

		return af != null ? af : es;
	}

	/**
	 * Only parameters of the kinds the checks inspect lead to a lock. The lock flag that is set
	 * follows the parameter's direction, and DIR_BOTH sets both flags.
	 */
	private static void setItvLocked(Profile profile, FoivItv foivItv, ItvPar itvPar) {
		if (!(itvPar.isPath() || itvPar.isDir() || itvPar.isMail() || itvPar.isRoute() || itvPar.isAnyCert()
				|| itvPar.isAckUserInfo()))
			return;

		switch (itvPar.getItvDir()) {
		case DIR_IN:
			profile.getItvData(foivItv).setBooleanPar(ItvPar.LOCKIN, true);
			break;
		case DIR_OUT:
			profile.getItvData(foivItv).setBooleanPar(ItvPar.LOCKOUT, true);
			break;
		case DIR_BOTH:
			profile.getItvData(foivItv).setBooleanPar(ItvPar.LOCKIN, true);
			profile.getItvData(foivItv).setBooleanPar(ItvPar.LOCKOUT, true);
			break;
		}
	}

	/**
	 * Logs the mismatch as a warning when toLog is set, then stores the error kind and arguments
	 * on the entry for later message building. The args fill the format's extra placeholders by
	 * position.
	 */
	private static void addItvParMismatch(CheckPar par, boolean toLog, ErrPar err, String... args) {
		if (toLog)
			log.warn("Check Par({}), {}/{}: '{}'", err.toString(), par.foivItv.getId(),
					par.itvPar.toString(), par.value);
		par.setErr(err, args);
	}

	private static boolean getBooleanElseTrue(Boolean value) {
		return value != null ? value : true;
	}

	private static boolean getBooleanElseFalse(Boolean value) {
		return value != null ? value : false;
	}

	/**
	 * With ciFs the comparison value is lowercased, so paths that differ only in case collide;
	 * null stays null.
	 */
	private static String getNameForCheck(String dir, boolean ciFs) {
		return (ciFs && dir != null ? dir.toLowerCase() : dir);
	}

	/**
	 * The kind is read as a string and converted with null as the default, and the result is
	 * compared with the expected CommKind.
	 */
	private static boolean isKindDir(Profile profile, FoivItv foivItv) {
		return CommKind.fromString(getItvStringPar(profile, foivItv, ItvPar.KIND), null) == CommKind.DIR;
	}

	private static boolean isKindMail(Profile profile, FoivItv foivItv) {
		return CommKind.fromString(getItvStringPar(profile, foivItv, ItvPar.KIND), null) == CommKind.MAIL;
	}

	private static boolean isKindCab(Profile profile, FoivItv foivItv) {
		return CommKind.fromString(getItvStringPar(profile, foivItv, ItvPar.KIND), null) == CommKind.CAB;
	}

	/**
	 * Error kinds, each with a full message and a short JSON message. The full format takes the
	 * parameter title and the ITV id, then numArgs more values; the short format takes only
	 * shortNumArgs values. Each count must match the placeholders of its format.
	 */
	enum ErrPar {
		/**
		 * NONE marks an entry without an error.
		 */
		NONE("", 0, "", 0),
		EQU("Совпадение значения параметра '%s' ИТВ '%s'.", 0, "Совпадение значения параметра", 0),
		EMPTY("Не заполнено значение параметра '%s' ИТВ '%s'.", 0, "Не заполнено значение параметра", 0),
		FORMAT("Значение параметра '%s' ИТВ '%s' не соответствует формату: '%s'.", 1, "Значение параметра не соответствует формату '%s'", 1),
		CHECK("Каталог параметра '%s' ИТВ '%s' не существует: '%s'.", 1, "Каталог '%s' не существует", 1),
		CREATE("Каталог параметра '%s' ИТВ '%s' не может быть создан: '%s'.", 1, "Каталог '%s' не может быть создан", 1),
		CERT("Некорректные сертификаты параметра '%s' ИТВ '%s': '%s'.", 1, "Некорректные сертификаты '%s'", 1),
		CAB("Некорректное имя подключения к ЛК параметра '%s' ИТВ '%s': '%s'.", 1, "Некорректное имя подключения к ЛК '%s'", 1),
		KEYS("Некорректный ключ в параметре '%s' ИТВ '%s': '%s'.", 1, "Некорректное значение ключа '%s'", 1),
		SIGNACKUSED("Параметр '%s' ИТВ '%s' не может быть установлен при сброшенном параметре(ах) '%s'.", 1,
				"Некорректная установка параметра при сброшенном параметре(ах) '%s'", 1);

		final String errMsg;
		final int numArgs;
		final String shortErrMsg;
		final int shortNumArgs;

		ErrPar(String msg, int args, String shortMsg, int shortArgs) {
			errMsg = msg;
			numArgs = args;
			shortErrMsg = shortMsg;
			shortNumArgs = shortArgs;
		}

		String getErrMsg() {
			return errMsg;
		}

		int getNumArgs() {
			return numArgs;
		}

		String getShortErrMsg() {
			return shortErrMsg;
		}

		int getShortNumArgs() {
			return shortNumArgs;
		}
	}

	/**
	 * One checked ITV parameter. value is the shown value and valueForCheck the normalized form
	 * compared across entries. err and args hold the outcome. added says whether the check that
	 * created the entry has yet to handle it.
	 */
	@Getter
	public static class CheckPar {
		/**
		 * Fallback JSON used when serialization fails; the exception message is inserted into the
		 * error field.
		 */
		final static String DEF_ERR = "{\"section\": \"none\", \"par\": \"error\", \"error\": \"%s\"}";
		FoivItv foivItv;
		ItvPar itvPar;
		String value;
		String valueForCheck;
		ErrPar err;
		String[] args;
		boolean added;

		CheckPar(FoivItv foivItv, ItvPar itvPar, String value, String valueForCheck) {
			this.foivItv = foivItv;
			this.itvPar = itvPar;
			this.value = value;
			this.valueForCheck = valueForCheck;
			this.err = ErrPar.NONE;
			// New entries start unhandled, so the next second pass over the list processes each of
			// them once.
			this.added = true;
		}

		public void setErr(ErrPar err, String[] args) {
			this.err = err;
			this.args = args;
		}

		public boolean isErr() {
			return err != ErrPar.NONE;
		}

		/**
		 * Example: FORMAT with args ["x@"] formats the title, the ITV id and "x@". Missing args
		 * are filled with empty strings, so a short args array never breaks the format.
		 */
		public String getErrMsg() {
			if (!isErr())
				return null;

			// Two leading slots hold the title and ITV id, ahead of the kind's extra arguments.
			var vals = new Object[2 + err.getNumArgs()];
			vals[0] = itvPar.getTitle();
			vals[1] = foivItv.getId();
			for (int i = 0; i < err.getNumArgs(); i++) {
				vals[i + 2] = args == null ? "" : (args.length > i) ? args[i] : "";
			}
			return String.format(err.getErrMsg(), vals);
		}

		public String getJsonErrMsg() {
			if (!isErr())
				return null;

			var numArgs = err.getShortNumArgs();
			// A format with no placeholders gets no values.
			var vals = numArgs == 0 ? null : new Object[numArgs];
			if (vals != null)
				for (int i = 0; i < numArgs; i++) {
					vals[i] = args == null ? "" : (args.length > i) ? args[i] : "";
				}
			// The section is the ITV's JSON id and par is the parameter's JSON id.
			return makeJsonMsg(foivItv.getJsonId(), itvPar.getJsonId(), String.format(err.getShortErrMsg(), vals));
		}

		/**
		 * Jackson writes the map, escaping the message. section, par and msg must be non-null,
		 * since Map.of rejects nulls. On a JsonProcessingException, DEF_ERR is returned filled
		 * with the exception message.
		 */
		public static String makeJsonMsg(String section, String par, String msg) {
			try {
				return MapperUtil.getJsonMapper().writeValueAsString(Map.of("section", section, "par", par, "error", msg));
			} catch (JsonProcessingException e) {
				return String.format(DEF_ERR, e.getMessage());
			}
		}

		/**
		 * Only an errored entry locks its ITV direction.
		 */
		public void lockDir(Profile profile) {
			if (!isErr())
				return;

			setItvLocked(profile, foivItv, itvPar);
		}

		/**
		 * Returns true on the first call for an entry and false on every later call, marking the
		 * entry as handled.
		 */
		public boolean isNewThenReset() {
			if (added) {
				added = false;
				return true;
			}
			return false;
		}
	}

	/**
	 * A bank or bank-system error: the group ("bank" or "bankSys"), the parameter's JSON id and
	 * the text. checkParBefore's JSON mode turns these into the same object shape as ITV errors.
	 */
	public static class CheckBankPar {
		String parGroup;
		String parId;
		String errText;

		CheckBankPar(String parGroup, String parId, String errText) {
			this.parGroup = parGroup;
			this.parId = parId;
			this.errText = errText;
		}
	}
}
