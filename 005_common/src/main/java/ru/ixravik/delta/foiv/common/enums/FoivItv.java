/*
 * Catalogue of the twelve ITV kinds. Each constant bundles the keys that locate it in the
 * database, in the JSON settings, in the XML profile and in the foiv folder, a basis label, and
 * two regex/prefix pairs (mask/prefix and maskIn/prefixIn). The prefix lists are comma-separated
 * strings that this enum never splits. ItvData reads a kind's parameters through getItvParXpath
 * and takes its group title and tooltip from getBasis and getTooltip. ItvList creates one ItvData
 * per constant.
 */
package ru.ixravik.delta.foiv.common.enums;

import java.io.File;

import ru.ixravik.delta.foiv.common.profile.enums.ItvPar;

public enum FoivItv {
	/**
	 * The mask needs 1–2 letters followed by 13–15 digits, for example AB + 12345 + 123456 + 78
	 * gives AB1234512345678. Because the digit groups sit side by side, only the total digit count
	 * matters. mask and maskIn are identical here; only the prefix lists differ.
	 */
	ITV_2Z("2z", "itv2z", "itv-2z", "foiv-2z", "311-П", "^[A-Za-z]{1,2}\\d{5}\\d{6}\\d{2,4}$", "AN,BN,EN,A,B,C,D,Z",
			"^[A-Za-z]{1,2}\\d{5}\\d{6}\\d{2,4}$", "ON,NN,UN,O,N,P,S,Y"),
	/**
	 * Compared with mask, maskIn swaps the order of the seven-digit group and the
	 * seven-alphanumeric group; ITV_NS does the same.
	 */
	ITV_MZ("mz", "itvMz", "itv-mz", "foiv-mz", "440-П", "^[A-Za-z]{3}_\\d{7}_[A-Za-z0-9]{7}_\\d{8}_\\d{5}$", "AFN,AFD",
			"^[A-Za-z]{3}_[A-Za-z0-9]{7}_\\d{7}_\\d{8}_\\d{5}$", "AFN,AFD"),
	ITV_TZ("tz", "itvTz", "itv-tz", "foiv-tz", "4512-У", "^[A-Za-z]{4}_\\d{4}_\\d{4}_\\d{8}_\\d{3}$", "PSEI,PSKR,DCEI,DCKR",
			"^[A-Za-z]{5}_\\d{4}_\\d{4}_\\d{8}_\\d{3}$", "FTSPS,FNSPS"),
	ITV_SZ("sz", "itvSz", "itv-sz", "foiv-sz", "ПП 1459", "^[A-Za-z]{5}_\\d{4}_\\d{4}_\\d{8}_\\d{3}$", "KESDT",
			"^[A-Za-z]{4}_\\d{4}_\\d{4}_\\d{8}_\\d{3}$", "ESDT"),
	ITV_NS("ns", "itvNs", "itv-ns", "foiv-ns", "741-П", "^[A-Za-z]{3}_\\d{7}_[A-Za-z0-9]{7}_\\d{8}_\\d{3}$", "AFT",
			"^[A-Za-z]{3}_[A-Za-z0-9]{7}_\\d{7}_\\d{8}_\\d{3}$", "AFT"),
	ITV_GZ("gz", "itvGz", "itv-gz", "foiv-gz", "655-П", "^[A-Za-z0-9]{5}_\\d{9}_\\d{8}_\\d{3}$", "FM443",
			"^[A-Za-z0-9]{6}_\\d{9}_\\d{8}_\\d{3}$", "RFM443"),
	ITV_PZ("pz", "itvPz", "itv-pz", "foiv-pz", "690-П", "^[A-Za-z]{5}_\\d{4}_\\d{8}_\\d{3}$", "ARHBG",
			"^[A-Za-z]{5}_\\d{4}_\\d{8}_\\d{3}$", "FTCBG"),
	/**
	 * Here maskIn has a different group layout from mask: two letters, four alphanumerics, eight
	 * digits and three digits.
	 */
	ITV_WZ("wz", "itvWz", "itv-wz", "foiv-wz", "764-П", "^[A-Za-z0-9]{7}_\\d{4}_\\d{4}_\\d{8}_\\d{3}$", "ARH550P",
			"^[A-Za-z]{2}_[A-Za-z0-9]{4}_\\d{8}_\\d{3}$", "CB_550P"),
	ITV_FZ("fz", "itvFz", "itv-fz", "foiv-fz", "600-П", "^[A-Za-z]{4}_\\d{9}_\\d{8}_\\d{2}_\\d{3}$", "DIFM",
			"^[A-Za-z]{4}_\\d{9}_\\d{8}_\\d{3}$", "ZRFM"),
	ITV_YZ("yz", "itvYz", "itv-yz", "foiv-yz", "181-И", "^[A-Za-z]{5}_\\d{4}_\\d{4}_\\d{6}_\\d{3}$", "UKVBK",
			"^[A-Za-z]{7}_\\d{4}_\\d{4}_\\d{6}_\\d{3}$", "DFMVKUK"),
	ITV_XZ("xz", "itvXz", "itv-xz", "foiv-xz", "4498-У", "^[A-Za-z]{5,6}\\d{6}_\\d{4}_\\d{4}_\\d{8}_\\d{3}$",
			"ARHOS,ARHVBK,ARHSPD", "^[A-Za-z]{5,6}\\d{6}_\\d{4}_\\d{4}_\\d{8}_\\d{3}$", "ARHOS,ARHVBK,ARHSPD"),
	ITV_TQ("tq", "itvTq", "itv-tq", "foiv-tq", "788-П", "^[A-Za-z]{7,8}_\\d{4}_\\d{4}_\\d{6,8}_\\d{3}$",
			"ARHUKDT,ARHNALKO", "^[A-Za-z]{6,9}_\\d{4}_\\d{4}_\\d{6,8}_\\d{3}$", "FTSNAL,DFMVKUKDT");

	private final String id;				// qz как в БД
	private final String jsonId;			// itvQz как в json свойств приложения
	private final String tag;				// id как в xml
	private final String dir;				// путь в папке foiv
	private final String basis;				// НПА
	private final String mask;				// маска ЭД
	private final String prefix;			// префиксы ЭД
	private final String maskIn;			// маска ТА на вход системы
	private final String prefixIn;			// префиксы ТА на вход системы
	/**
	 * Package-private root tag shared by every constant; both XPath builders join it to the
	 * constant's tag with a slash.
	 */
	static final String itv_list_tag = "itv-list";

	FoivItv(String id, String jsonId, String tag, String dir, String basis, String mask, String prefix,
			String maskIn, String prefixIn) {
		this.id = id;
		this.jsonId = jsonId;
		this.tag = tag;
		this.dir = dir;
		this.basis = basis;
		this.mask = mask;
		this.prefix = prefix;
		this.maskIn = maskIn;
		this.prefixIn = prefixIn;
	}

	static public String getItvListTag() {
		return itv_list_tag;
	}

	public String getId() {
		return id;
	}

	public String getJsonId() {
		return jsonId;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Builds one parameter's XPath inside this kind's block. For ITV_MZ the result starts with
	 * itv-list/itv-mz, and ItvPar.getXpath is appended with no separator added.
	 */
	public String getItvParXpath(ItvPar itvPar) {
		return itv_list_tag + "/" + tag + itvPar.getXpath();
	}

	public String getItvDirXpath(ItvDir itvDir) {
		return itv_list_tag + "/" + tag + itvDir.getXpath();
	}

	public String getDir() {
		return dir;
	}

	/**
	 * Returns a template, not a resolved path, because ${user.dir} stays as literal text. On a
	 * system using / with an ItvDir dir of in, ITV_TZ yields ${user.dir}/in/foiv-tz.
	 */
	public String getPath(ItvDir itvDir) {
		return "${user.dir}" + File.separator + itvDir.getDir() + File.separator + dir;
	}

	public String getBasis() {
		return basis;
	}

	public String getMask() {
		return mask;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * ItvData uses this as the group tooltip; for ITV_GZ it yields Идентификатор ИТВ 'gz'.
	 */
	public String getTooltip() {
		return "Идентификатор ИТВ '" + id + "'";
	}

	public String getMaskIn() {
		return maskIn;
	}

	public String getPrefixIn() {
		return prefixIn;
	}
}
