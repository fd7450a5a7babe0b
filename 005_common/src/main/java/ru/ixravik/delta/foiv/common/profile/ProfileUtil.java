/*
 * Validates and serializes the profile of bank and ITV parameters: it loads a Profile from XML,
 * fills an XML template with the profile's values, and checks ITV channel settings before start-up
 * or an update. The four check methods and createCheckPath share one list of CheckPar records.
 * Each method appends one entry per parameter it inspects, then walks the whole list but handles
 * only entries whose one-time added flag is still set, so each check reports on its own entries
 * alone. Errored entries can lock an ITV direction in the profile, and every check skips locked
 * directions, so call order matters. Errors come back as plain text lines or as a JSON array.
 */
package ru.ixravik.delta.foiv.common.profile;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.xml.parsers.DocumentBuilderFactory;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.ixravik.delta.foiv.common.enums.FoivItv;
import ru.ixravik.delta.foiv.common.enums.ItvDir;
import ru.ixravik.delta.foiv.common.enums.ItvSubDir;
import ru.ixravik.delta.foiv.common.profile.enums.BankPar;
import ru.ixravik.delta.foiv.common.profile.enums.CommKind;
import ru.ixravik.delta.foiv.common.profile.enums.ItvPar;
import ru.ixravik.delta.foiv.common.profile.enums.ParType;
import ru.ixravik.delta.foiv.common.storage.Storage;
import ru.ixravik.delta.foiv.common.storage.StorageItem;
import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.common.utility.MapperUtil;
import ru.ixravik.delta.foiv.common.utility.XpathUtil;

public class ProfileUtil {
	private final static Logger log = LoggerFactory.getLogger(ProfileUtil.class);

	/**
	 * Builds a Profile straight from the stream and logs its version; any failure is logged and
	 * rethrown unchanged, so the caller sees the original exception type.
	 */
	public static Profile XmlToProfile(InputStream xml) throws Exception {
		try {
			Profile profile = new Profile(xml);
			log.info("XmlToProfile profile loaded, version {}", profile.getVersion());
			return profile;
		} catch (Exception e) {
			log.error("XmlToProfile error", e);
			throw e;
		}
	}

	/**
	 * Fills a template with the profile's values and returns it as a string. Only first-level
	 * children of the template root are examined, and a child is handled when its name matches the
	 * bank tag or the ITV list tag, ignoring case.
	 */
	public static String ProfileToXml(Profile profile, InputStream xmlTmpl) throws Exception {
		XPath xPath = XPathFactory.newInstance().newXPath();
		Document document;
		Element root;
		XPathNodes xnodes;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = dbf.newDocumentBuilder().parse(xmlTmpl);
			root = document.getDocumentElement();
			// "*" selects only element children of the root, so text and comment nodes in the
			// template are not visited.
			xnodes = xPath.evaluateExpression("*", root, XPathNodes.class);
		} catch (Exception e) {
			log.error("Profile update template error", e);
			// Template errors surface as a plain Exception carrying only the message text.
			throw new Exception("Ошибка при получении шаблона профиля: " + e.getMessage());
		}

		for (int i = 0; i < xnodes.size(); i++) {
			try {
				Node node = xnodes.get(i);
				if (BankPar.getBankTag().equalsIgnoreCase(node.getNodeName())) {
					for (BankPar bankPar : BankPar.values()) {
						// Each bank parameter is written through its own XPath evaluated from the
						// root, not from the matched node, so these XPaths must be root-relative.
						XpathUtil.setTagStringValue(xPath, root, bankPar.getXpath(),
								ProfileUtil.getBankPar(profile, bankPar));
					}
				}
				if (FoivItv.getItvListTag().equalsIgnoreCase(node.getNodeName())) {
					XPathNodes itvNodes = xPath.evaluateExpression("*", node, XPathNodes.class);
					// Child names are lowercased into a set, so an ITV tag containing upper-case
					// letters never matches. ITVs absent from the template list are skipped and
					// get no values written.
					Set<String> nodeSet = StreamSupport.stream(itvNodes.spliterator(), false)
							.map(n -> n.getNodeName().toLowerCase()).collect(Collectors.toSet());
					for (FoivItv foivItv : FoivItv.values()) {
						if (nodeSet.contains(foivItv.getTag())) {
							for (ItvPar itvPar : ItvPar.values()) {
								// For an ITV present in the template, every ItvPar is written,
								// again through a root-relative XPath.
								XpathUtil.setTagStringValue(xPath, root, foivItv.getItvParXpath(itvPar),
										ProfileUtil.getItvPar(profile, foivItv, itvPar));
							}
						}
					}
				}
			} catch (Exception e) {
				log.error("Profile setup template error", e);
				// Only the message is kept, and the first failing child stops the whole method.
				throw new Exception(e.getMessage());
			}
		}
		try {
			String xml;
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			document.setXmlStandalone(true);
			Source src = new DOMSource(document);
			StreamResult dest = new StreamResult(new StringWriter());
			trans.transform(src, dest);
			// The default transformer writes the XML declaration first, so replacing the first '>'
			// puts the root element on its own line.
			xml = dest.getWriter().toString().replaceFirst(">", ">\n");
			return xml;
		} catch (TransformerException e) {
			log.error("Profile update transform error", e);
			throw new Exception("Ошибка при формировании профиля: " + e.getMessage());
		}
	}

	/**
	 * Runs all checks for start-up. Returns null when the profile passes; otherwise it returns the
	 * message of each errored parameter, plus the bank message if there is one.
	 */
	public static List<String> checkParAtInit(Profile profile, boolean ciFs, boolean createDir) {
		List<CheckPar> usedPars = new ArrayList<>();
		boolean res = true;
		// On booleans, &= always evaluates its right side, so every check runs and fills usedPars
		// even after an earlier one fails.
		res &= checkEqualPath(profile, ciFs, true, false, usedPars);
		res &= checkEqualDir(profile, ciFs, true, false, usedPars);
		res &= checkEmptyMail(profile, true, false, usedPars);
		res &= checkEqualCab(profile, true, false, usedPars);
		if (!res) {
			// Failed parameters have their directions locked before the directory probe, so
			// createCheckPath skips them and creates no directory for a path that clashes with
			// another.
			lockDirByCheckPar(profile, usedPars);
		}
		boolean pathOk = createCheckPath(profile, createDir, true, false, usedPars);
		if (!pathOk) {
			// This second lock covers parameters whose directories are missing or could not be
			// created; entries locked earlier are simply set again.
			lockDirByCheckPar(profile, usedPars);
		}
		res &= pathOk;
		List<String> errText = null;
		String bankErr = checkBankParValid(profile);
		if (!res) {
			// Only entries marked with an error contribute, in the order the checks appended them.
			errText = usedPars.stream()
					.filter(CheckPar::isErr)
					.map(CheckPar::getErrMsg)
					.collect(Collectors.toList());
		}
		if (bankErr != null) {
			// List.of is used only when nothing was collected, so no add is ever made on it.
			if (errText == null)
				errText = List.of(bankErr);
			else
				errText.add(bankErr);
		}
		return errText;
	}

	/**
	 * Runs the same checks as checkParAtInit but locks nothing. Returns null when all pass;
	 * otherwise it returns a JSON array when json is true, or a text block under a fixed heading
	 * line.
	 */
	public static String checkParBeforeUpdate(Profile profile, boolean ciFs, boolean createDir, boolean json) {
		String bankErr = checkBankParValid(profile);
		boolean bankOk = bankErr == null;
		List<CheckPar> usedPars = new ArrayList<>();
		boolean res = true;
		res &= checkEqualPath(profile, ciFs, true, false, usedPars);
		res &= checkEqualDir(profile, ciFs, true, false, usedPars);
		res &= checkEmptyMail(profile, true, false, usedPars);
		res &= checkEqualCab(profile, true, false, usedPars);
		// Directories are created only when the bank values and all other checks pass. With
		// createDir false the probe only tests existence, so it runs either way.
		if ((bankOk && res) || !createDir) {
			res &= createCheckPath(profile, createDir, true, false, usedPars);
		}
		if (bankOk && res)
			return null;
		if (json) {
			StringJoiner errText = new StringJoiner(",\n");
			if (!bankOk) {
				// The bank error is tagged with itv "none" and par "bank".
				errText.add(CheckPar.makeJsonMsg("none", "bank", bankErr));
			}
			if (!res) {
				// Example: one bank error and two parameter errors give "[", the bank object,
				// ",\n", the two parameter objects joined by ",\n", then "]".
				errText.add(usedPars.stream()
						.filter(CheckPar::isErr)
						.map(CheckPar::getJsonErrMsg)
						.collect(Collectors.joining(",\n")));
			}
			return "[" + errText.toString() + "]";
		} else {
			StringJoiner errText = new StringJoiner("\n");
			if (!bankOk) {
				errText.add(bankErr);
			}
			if (!res) {
				errText.add(usedPars.stream()
						.filter(CheckPar::isErr)
						.map(CheckPar::getErrMsg)
						.collect(Collectors.joining("\n")));
			}
			return "Ошибки при проверке параметров:\n" + errText.toString();
		}
	}

	/**
	 * Verifies each sub-directory of every path parameter for each used ITV whose direction is not
	 * locked; when create is set, it first tries to make each one. fast takes effect only when
	 * used is null, and then the first failure returns false at once.
	 */
	public static boolean createCheckPath(Profile profile, boolean create, boolean log, boolean fast,
			List<CheckPar> used) {
		boolean fastBreak = fast && used == null;
		boolean ok = true;
		for (ItvPar itvPar : ItvPar.values()) {
			if (itvPar.getParType() != ParType.PATH)
				continue;
			for (FoivItv itv : FoivItv.values()) {
				if (!isItvUsed(profile, itv))
					continue;
				if (isItvDirLocked(profile, itv, itvPar.getItvDir()))
					continue;
				// The root is resolved by FileUtil before sub-directory names are appended.
				String rootItvDir = FileUtil.resolvePath(getItvStringPar(profile, itv, itvPar)); // item root
				String subDir;
				for (ItvSubDir itvSubDir : ItvSubDir.values()) {
					subDir = getItvSubDir(rootItvDir, itvPar.getItvDir(), itvSubDir); // subitem
					if (used != null) {
						// One entry is added per sub-directory, with the full sub-directory path
						// as both the shown and the compared value.
						used.add(new CheckPar(itv, itvPar, subDir, subDir));
					}
					if ((create) && !(FileUtil.createDir(subDir))) {
						if (fastBreak)
							return false;
					}
					if (!(FileUtil.isDirExists(subDir))) {
						if (fastBreak)
							return false;
					}
				}
			}
		}
		if (used != null) {
			for (CheckPar par : used) {
				// The post-pass judges only existence, so a directory that exists passes even if
				// createDir returned false. A missing one is reported as CREATE when creation was
				// attempted and as CHECK otherwise, with the path as the argument in both cases.
				if (par.isNewThenReset() && !(FileUtil.isDirExists(par.valueForCheck))) {
					ok = false;
					if (create) {
						addItvParMismatch(par, log, ErrPar.CREATE, par.value);
					} else {
						addItvParMismatch(par, log, ErrPar.CHECK, par.value);
					}
				}
			}
		}
		return ok;
	}

	/**
	 * Finds path parameters of used, unlocked ITVs that resolve to the same canonical directory or
	 * to an empty one. When ciFs is set, paths are lowercased first for case-insensitive file
	 * systems.
	 */
	public static boolean checkEqualPath(Profile profile, boolean ciFs, boolean log, boolean fast,
			List<CheckPar> used) {
		Set<String> paths = new HashSet<>(30);
		Set<String> equPaths = new HashSet<>(15);
		boolean fastBreak = fast && used == null;
		boolean ok = true;
		for (ItvPar itvPar : ItvPar.values()) {
			if (!(itvPar.isPath()))
				continue;
			for (FoivItv itv : FoivItv.values()) {
				if (!isItvUsed(profile, itv))
					continue;
				if (isItvDirLocked(profile, itv, itvPar.getItvDir()))
					continue;
				String itvRootPath = FileUtil
						.canonicalPath(FileUtil.resolvePath(getItvStringPar(profile, itv, itvPar)));
				String itvRootPathCheck = getNameForCheck(itvRootPath, ciFs);
				if (used != null) {
					used.add(new CheckPar(itv, itvPar, itvRootPath, itvRootPathCheck));
				}
				// Empty or already-seen paths go into equPaths. Example: with ciFs true, canonical
				// forms /Data/A and /data/a both become /data/a, so the second add fails. The
				// post-pass then flags both entries, because it matches by value, not by position.
				if (itvRootPathCheck.isEmpty() || !paths.add(itvRootPathCheck)) {
					equPaths.add(itvRootPathCheck);
					if (fastBreak)
						return false;
				}
			}
		}
		if (used != null) {
			for (CheckPar par : used) {
				if (par.isNewThenReset() && equPaths.contains(par.valueForCheck)) {
					ok = false;
					// In this check an empty path is reported as EQU, not EMPTY.
					addItvParMismatch(par, log, ErrPar.EQU);
				}
			}
		}
		return ok;
	}

	/**
	 * Applies the same duplicate test to directory-name parameters of DIR-kind ITVs. In and out
	 * directions are kept in separate sets, so a name may appear once among inputs and once among
	 * outputs, but never twice within one direction.
	 */
	public static boolean checkEqualDir(Profile profile, boolean ciFs, boolean log, boolean fast,
			List<CheckPar> used) {
		Set<String> inDirs = new HashSet<>(30);
		Set<String> equInDirs = new HashSet<>(15);
		Set<String> outDirs = new HashSet<>(30);
		Set<String> equOutDirs = new HashSet<>(15);
		boolean fastBreak = fast && used == null;
		boolean ok = true;
		for (ItvPar itvPar : ItvPar.values()) {
			if (!itvPar.isDir())
				continue;
			for (FoivItv itv : FoivItv.values()) {
				if (!isKindDir(profile, itv))
					continue;
				if (!isItvUsed(profile, itv))
					continue;
				if (isItvDirLocked(profile, itv, itvPar.getItvDir()))
					continue;
				// The raw value is compared here, not a resolved path.
				String itvTaDir = getItvStringPar(profile, itv, itvPar);
				String itvTaDirCheck = getNameForCheck(itvTaDir, ciFs);
				if (used != null) {
					used.add(new CheckPar(itv, itvPar, itvTaDir, itvTaDirCheck));
				}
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
				default:
					break;
				}
			}
		}
		// dirs picks the duplicate set that matches the entry's direction.
		Set<String> dirs = new HashSet<>(1);
		if (used != null) {
			for (CheckPar par : used) {
				if (par.isNewThenReset()) {
					switch (par.itvPar.getItvDir()) {
					case DIR_IN:
						dirs = equInDirs;
						break;
					case DIR_OUT:
						dirs = equOutDirs;
						break;
					default:
						break;
					}
					if (dirs.contains(par.valueForCheck)) {
						ok = false;
						// Empty values share the duplicate sets, so the value decides the kind: an
						// empty value gives EMPTY, anything else gives EQU.
						addItvParMismatch(par, log, par.valueForCheck.isEmpty() ? ErrPar.EMPTY : ErrPar.EQU);
					}
				}
			}
		}
		return ok;
	}

	/**
	 * Checks mail parameters of MAIL-kind ITVs: each must be non-empty and must match the MAILTAIN
	 * pattern. Duplicate addresses are allowed.
	 */
	public static boolean checkEmptyMail(Profile profile, boolean log, boolean fast, List<CheckPar> used) {
		boolean fastBreak = fast && used == null;
		boolean ok = true;
		for (ItvPar itvPar : ItvPar.values()) {
			if (!itvPar.isMail())
				continue;
			for (FoivItv itv : FoivItv.values()) {
				if (!isKindMail(profile, itv))
					continue;
				if (!isItvUsed(profile, itv))
					continue;
				if (isItvDirLocked(profile, itv, itvPar.getItvDir()))
					continue;
				String itvTaMail = getItvStringPar(profile, itv, itvPar);
				if (used != null) {
					used.add(new CheckPar(itv, itvPar, itvTaMail, itvTaMail));
				}
				// In fast mode only an empty value stops early; the format is judged only in the
				// post-pass, which needs used.
				if (itvTaMail.isEmpty() && fastBreak)
					return false;
			}
		}
		if (used != null) {
			for (CheckPar par : used) {
				if (par.isNewThenReset()) {
					// EMPTY takes precedence over FORMAT, and FORMAT carries the offending value
					// as its argument.
					if (par.value.isEmpty()) {
						ok = false;
						addItvParMismatch(par, log, ErrPar.EMPTY);
					} else if (!(isMailValid(par.value))) {
						ok = false;
						addItvParMismatch(par, log, ErrPar.FORMAT, par.value);
					}
				}
			}
		}
		return ok;
	}

	/**
	 * Gives route parameters of CAB-kind ITVs the same per-direction duplicate test as
	 * checkEqualDir, with an exact, case-sensitive comparison.
	 */
	public static boolean checkEqualCab(Profile profile, boolean log, boolean fast, List<CheckPar> used) {
		Set<String> inCab = new HashSet<>(30);
		Set<String> equInCab = new HashSet<>(15);
		Set<String> outCab = new HashSet<>(30);
		Set<String> equOutCab = new HashSet<>(15);
		boolean fastBreak = fast && used == null;
		boolean ok = true;
		for (ItvPar itvPar : ItvPar.values()) {
			if (!itvPar.isRoute())
				continue;
			for (FoivItv itv : FoivItv.values()) {
				if (!isKindCab(profile, itv))
					continue;
				if (!isItvUsed(profile, itv))
					continue;
				if (isItvDirLocked(profile, itv, itvPar.getItvDir()))
					continue;
				String itvTaCab = getItvStringPar(profile, itv, itvPar);
				if (used != null) {
					used.add(new CheckPar(itv, itvPar, itvTaCab, itvTaCab));
				}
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
				default:
					break;
				}
			}
		}
		// cabs selects the duplicate set of the entry's direction; empty values are reported as
		// EMPTY and repeated ones as EQU.
		Set<String> cabs = new HashSet<>(1);
		if (used != null) {
			for (CheckPar par : used) {
				if (par.isNewThenReset()) {
					switch (par.itvPar.getItvDir()) {
					case DIR_IN:
						cabs = equInCab;
						break;
					case DIR_OUT:
						cabs = equOutCab;
						break;
					default:
						break;
					}
					if (cabs.contains(par.valueForCheck)) {
						ok = false;
						addItvParMismatch(par, log, par.valueForCheck.isEmpty() ? ErrPar.EMPTY : ErrPar.EQU);
					}
				}
			}
		}
		return ok;
	}

	/**
	 * Locks the direction of every entry that carries an error and leaves the others alone; this
	 * changes the profile's lock flags.
	 */
	public static void lockDirByCheckPar(Profile profile, List<CheckPar> pars) {
		pars.forEach(par -> par.lockDir(profile));
	}

	/**
	 * Stores under CFG_PAR_OK whether the bank values are valid and at least one ITV is used. A
	 * non-null result from setItemWithLogError is treated as a failed store; in that case the
	 * value stored before the call is returned, or false if there was none.
	 */
	public static boolean setupState(Profile profile) {
		boolean ok;
		ok = isBankParValid(profile) && isItvUsed(profile);
		Boolean state = (Boolean) Storage.getItem(StorageItem.CFG_PAR_OK);
		boolean err = (Storage.setItemWithLogError(StorageItem.CFG_PAR_OK, ok)) != null;
		log.debug("Profile set state: {}", err ? "error" : (ok ? "on" : "off"));
		if (err)
			return state != null ? state : false;
		return ok;
	}

	/**
	 * These accessors delegate to the profile's bank or ITV data and differ only in which typed
	 * getter they call.
	 */
	public static String getBankPar(Profile profile, BankPar bankPar) {
		return profile.getBank().getPar(bankPar);
	}

	public static String getBankStringPar(Profile profile, BankPar bankPar) {
		return profile.getBank().getStringPar(bankPar);
	}

	public static Integer getBankIntPar(Profile profile, BankPar bankPar) {
		return profile.getBank().getIntegerPar(bankPar);
	}

	public static String getItvPar(Profile profile, FoivItv foivItv, ItvPar itvPar) {
		return profile.getItvData(foivItv).getPar(itvPar);
	}

	public static String getItvStringPar(Profile profile, FoivItv foivItv, ItvPar itvPar) {
		return profile.getItvData(foivItv).getStringPar(itvPar);
	}

	public static Boolean getItvBooleanPar(Profile profile, FoivItv foivItv, ItvPar itvPar) {
		return profile.getItvData(foivItv).getBooleanPar(itvPar);
	}

	public static CommKind getItvKindPar(Profile profile, FoivItv foivItv, ItvPar itvPar) {
		return profile.getItvData(foivItv).getKindPar(itvPar);
	}

	/**
	 * True when at least one ITV has its USED flag set.
	 */
	public static boolean isItvUsed(Profile profile) {
		return Arrays.stream(FoivItv.values()).anyMatch(itv -> isItvUsed(profile, itv));
	}

	public static boolean isItvUsed(Profile profile, FoivItv foivItv) {
		// A missing USED flag counts as not used.
		return getBooleanElseFalse(getItvBooleanPar(profile, foivItv, ItvPar.USED));
	}

	/**
	 * Lock state defaults to locked: a null flag, or a direction other than in or out, returns
	 * true, so every check skips that ITV direction.
	 */
	public static boolean isItvDirLocked(Profile profile, FoivItv foivItv, ItvDir itvDir) {
		switch (itvDir) {
		case DIR_IN:
			return getBooleanElseTrue(getItvBooleanPar(profile, foivItv, ItvPar.LOCKIN));
		case DIR_OUT:
			return getBooleanElseTrue(getItvBooleanPar(profile, foivItv, ItvPar.LOCKOUT));
		default:
			return true;
		}
	}

	/**
	 * Joins the root path and the sub-directory name for the direction with Path.of, so the
	 * separator follows the platform.
	 */
	public static String getItvSubDir(String path, ItvDir itvDir, ItvSubDir itvSubDir) {
		return Path.of(path, itvSubDir.getSubDir(itvDir)).toString();
	}

	/**
	 * Maps a direction to its PATHAF parameter; any other direction yields null, which callers
	 * must handle.
	 */
	public static ItvPar getPathAfPar(ItvDir itvDir) {
		switch (itvDir) {
		case DIR_IN:
			return ItvPar.PATHAFIN;
		case DIR_OUT:
			return ItvPar.PATHAFOUT;
		default:
			return null;
		}
	}

	/**
	 * Every required bank parameter must be non-empty and, when it has a regex, match it
	 * completely, since Pattern.matches tests the whole value. Parameters that are not required
	 * are not checked.
	 */
	private static boolean isBankParValid(Profile profile) {
		return Arrays.stream(BankPar.values())
				.filter(BankPar::isRequired)
				.allMatch(v -> {
					return (getBankPar(profile, v) != null && !getBankPar(profile, v).isEmpty())
							&& (v.getRegex().isEmpty() || Pattern.matches(v.getRegex(), getBankPar(profile, v)));
				});
	}

	/**
	 * Returns one fixed message for any bank failure, or null when all required values pass.
	 */
	private static String checkBankParValid(Profile profile) {
		if (!(isBankParValid(profile))) {
			return "Не заполнены или ошибки в формате значений реквизитов КО.";
		}
		return null;
	}

	private static boolean isMailValid(String value) {
		// A null value counts as valid; otherwise the pattern must match the entire string.
		if (value == null)
			return true;
		return Pattern.matches(ItvPar.MAILTAIN.getRegex(), value);
	}

	/**
	 * Only path, directory, mail and route parameters can lock. The flag set is LOCKIN or LOCKOUT,
	 * chosen by the parameter's direction; other directions change nothing.
	 */
	private static void setItvLocked(Profile profile, FoivItv foivItv, ItvPar itvPar) {
		if (!(itvPar.isPath() || itvPar.isDir() || itvPar.isMail() || itvPar.isRoute()))
			return;
		switch (itvPar.getItvDir()) {
		case DIR_IN:
			profile.getItvData(foivItv).setBooleanPar(ItvPar.LOCKIN, true);
			break;
		case DIR_OUT:
			profile.getItvData(foivItv).setBooleanPar(ItvPar.LOCKOUT, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Records the error on the entry whether or not logging is on; toLog controls only the warning
	 * and the error logged for a non-string parameter type. args become the extra format arguments
	 * of the message.
	 */
	private static void addItvParMismatch(CheckPar par, boolean toLog, ErrPar err, String... args) {
		if (!(par.itvPar.isString()) && toLog) {
			log.error("Check Par Mismatch: invalid ParType '{}'", par.itvPar.getParType().toString());
		}
		if (toLog)
			log.warn("Check Par({}), {}/{}: '{}'", err.toString(), par.foivItv.getId(), par.itvPar.toString(),
					par.value);
		par.setErr(err, args);
	}

	private static boolean getBooleanElseTrue(Boolean value) {
		return value != null ? value.booleanValue() : true;
	}

	private static boolean getBooleanElseFalse(Boolean value) {
		return value != null ? value.booleanValue() : false;
	}

	private static String getNameForCheck(String dir, boolean ciFs) {
		// Lowercases only when ciFs is set; null passes through unchanged.
		return (ciFs && dir != null) ? dir.toLowerCase() : dir;
	}

	private static boolean isKindDir(Profile profile, FoivItv foivItv) {
		// KIND is parsed with a null fallback, so an unknown kind matches none of DIR, MAIL or
		// CAB, and the related check skips that ITV.
		return CommKind.fromString(getItvStringPar(profile, foivItv, ItvPar.KIND), null) == CommKind.DIR;
	}

	private static boolean isKindMail(Profile profile, FoivItv foivItv) {
		return CommKind.fromString(getItvStringPar(profile, foivItv, ItvPar.KIND), null) == CommKind.MAIL;
	}

	private static boolean isKindCab(Profile profile, FoivItv foivItv) {
		return CommKind.fromString(getItvStringPar(profile, foivItv, ItvPar.KIND), null) == CommKind.CAB;
	}

	/**
	 * Each kind has a long message, formatted with the parameter title, the ITV basis and numArgs
	 * extra values, and a short message for JSON that takes shortNumArgs values; NONE marks no
	 * error.
	 */
	enum ErrPar {
		NONE("", 0, "", 0),
		EQU("Совпадение значения параметра '%s' ИТВ '%s'.", 						0, "Совпадение значения параметра", 0),
		EMPTY("Не заполнено значение параметра '%s' ИТВ '%s'.", 					0, "Не заполнено значение параметра", 0),
		FORMAT("Значение параметра '%s' ИТВ '%s' не соответствует формату: '%s'.", 	1, "Значение параметра не соответствует формату '%s'", 1),
		CHECK("Каталог параметра '%s' ИТВ '%s' не существует: '%s'.", 				1, "Каталог '%s' не существует", 1),
		CREATE("Каталог параметра '%s' ИТВ '%s' не может быть создан: '%s'.", 		1, "Каталог '%s' не может быть создан", 1);

		final String errMsg;
		final int numArgs;
		final String shortErrMsg;
		final int shortNumArgs;

		private ErrPar(String msg, int args, String shortMsg, int shortArgs) {
			this.errMsg = msg;
			this.numArgs = args;
			this.shortErrMsg = shortMsg;
			this.shortNumArgs = shortArgs;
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

	public static class CheckPar {
		/**
		 * Fallback JSON for a serialization failure; the exception message is inserted without
		 * escaping.
		 */
		static final String DEF_ERR = "{\"itv\": \"none\", \"par\": \"error\", \"error\": \"%s\"}";
		FoivItv foivItv;
		ItvPar itvPar;
		/**
		 * value is what messages show; valueForCheck is what the duplicate tests compare,
		 * lowercased for paths when ciFs is set.
		 */
		String value;
		String valueForCheck;
		ErrPar err;
		String[] args;
		/**
		 * Set at construction and cleared by isNewThenReset.
		 */
		boolean added;

		CheckPar(FoivItv foivItv, ItvPar itvPar, String value, String valueForCheck) {
			this.foivItv = foivItv;
			this.itvPar = itvPar;
			this.value = value;
			this.valueForCheck = valueForCheck;
			this.err = ErrPar.NONE;
			this.added = true;
		}

		public void setErr(ErrPar err, String[] args) {
			this.err = err;
			this.args = args;
		}

		public boolean isErr() {
			return this.err != ErrPar.NONE;
		}

		public String getErrMsg() {
			if (!(isErr()))
				return null;
			// Example: FORMAT with args {"x"} fills the title, the basis and "x". Missing args are
			// padded with empty strings, so the format never lacks values.
			Object[] vals = new Object[2 + err.getNumArgs()];
			vals[0] = itvPar.getTitle();
			vals[1] = foivItv.getBasis();
			for (int i = 0; i < err.getNumArgs(); i++) {
				vals[i + 2] = args == null ? "" : args.length > i ? args[i] : "";
			}
			return String.format(err.getErrMsg(), vals);
		}

		public String getJsonErrMsg() {
			if (!(isErr()))
				return null;
			int numArgs = err.getShortNumArgs();
			// A null array is passed when shortNumArgs is zero, which works because those short
			// messages contain no format specifiers.
			Object[] vals = numArgs == 0 ? null : new Object[numArgs];
			if (vals != null) {
				for (int i = 0; i < numArgs; i++) {
					vals[i] = args == null ? "" : args.length > i ? args[i] : "";
				}
			}
			return makeJsonMsg(foivItv.getJsonId(), itvPar.getJsonId(), String.format(err.getShortErrMsg(), vals));
		}

		/**
		 * Serializes a three-key object (itv, par, error) with the shared Jackson mapper, so
		 * quotes in msg are escaped.
		 */
		public static String makeJsonMsg(String itv, String par, String msg) {
			try {
				return MapperUtil.getJsonMapper()
						.writeValueAsString(Map.of("itv", itv, "par", par, "error", msg));
			} catch (JsonProcessingException e) {
				return String.format(DEF_ERR, e.getMessage());
			}
		}

		/**
		 * Only errored entries lock their ITV direction.
		 */
		public void lockDir(Profile profile) {
			if (!(isErr()))
				return;
			ProfileUtil.setItvLocked(profile, foivItv, itvPar);
		}

		// true only on the first call after creation
		public boolean isNewThenReset() {
			// Each check's post-pass walks the whole shared list; this flag lets it act only on
			// entries added since the previous pass.
			if (this.added) {
				this.added = false;
				return true;
			}
			return false;
		}
	}
}
