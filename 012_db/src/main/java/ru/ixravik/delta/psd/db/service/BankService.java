/*
 * Builds the list of reporting organisations a user may choose for a report form. getBankList
 * reads the full menu JSON. When the caller passes no summ, it looks up the form's
 * organisation-type key in the menu's forms. It checks that the menu's types section knows that
 * key, then hands off to getBankListForForm. That method takes the banks from the profile's plugin
 * params and keeps those whose type matches and whose bik the current user may access. A missing
 * menu, an undefined or unknown summ, and a missing bank list each raise their own exception.
 */
package ru.ixravik.delta.psd.db.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.psd.db.exception.BanksNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.model.OrgTypes;
import ru.ixravik.delta.psd.db.model.ReportForms;
import ru.ixravik.delta.psd.db.model.UserInfo;
import ru.ixravik.delta.psd.db.repository.EloOkudRepository;
import ru.ixravik.delta.psd.profile.model.profile.PluginParams;
import ru.ixravik.delta.psd.profile.service.ParamsService;

@Service
public class BankService {

	private static final Logger log = LoggerFactory.getLogger(BankService.class);
	
	@Autowired
	private ParamsService profileService;
	@Autowired
	private MenuService menuService;
	@Autowired
	private EloOkudRepository eloOkudRepository;
	@Autowired
	private UserRoleService userRoleService;

	/**
	 * code is the internal form code; summ is the organisation-type key, and null means it is
	 * looked up in the menu.
	 */
	public JsonArray getBankList(String code, String summ) throws BanksNotFoundException, MenuFileException, TransformerException, MenuFileNotFoundException, MenuTransformException {
		Gson gson = new Gson();
		String fmenu = menuService.getFullMenu();

		if (fmenu == null) {
			throw new MenuFileNotFoundException("Не удалось получить файл menu.delta");
		}

		JsonObject fmenuObject = gson.fromJson(fmenu, JsonObject.class);

		if (summ == null) {
			// The forms are first passed through fillPathBdateEdate, then serialised back to JSON,
			// because getFieldValueFromMenu searches a JSON string for the form's summ field.
			ReportForms forms[] = menuService.fillPathBdateEdate(gson.fromJson(fmenuObject.getAsJsonArray("forms"), ReportForms[].class));
			summ = menuService.getFieldValueFromMenu(code, "summ", new Gson().toJson(forms));
			// A form whose menu entry has no summ cannot be resolved to organisation types, so the
			// error names both its OKUD code and its internal code.
			if (summ == null) {
				throw new MenuFileException(String.format(
						"Для формы %s (внутренний код %s) в файле menu.delta не определен тип отчитывающейся организации", 
						eloOkudRepository.getFormOkud(code), code
					));
			}
		}
		
		// The types section maps each summ key to a list of organisation types; getTypeList
		// returns null for a key it lacks.
		OrgTypes orgTypes = gson.fromJson(fmenuObject.getAsJsonObject("types"), OrgTypes.class);
		log.trace("getBankList: code '{}' summ '{}' orgTypeList '{}'", code, summ, orgTypes.getTypeList(summ));
		if (orgTypes.getTypeList(summ) == null) {
			throw new MenuFileException(String.format(
					"Для формы %s (внутренний код %s) в файле menu.delta указан неизвестный тип отчитывающейся организации %s", 
					eloOkudRepository.getFormOkud(code), code, summ
				));
		}
		
		// A known summ can still yield an empty array if no bank matches or the user may access
		// none.
		return getBankListForForm(orgTypes, summ);
	}

	/**
	 * Returns an empty array when no organisation matches. bankJson stays null only when the
	 * profile gives no plugin params or no bank list.
	 */
	public JsonArray getBankListForForm(OrgTypes orgTypes, String summ) throws BanksNotFoundException {
		Gson gson = new Gson();
		
		JsonArray filteredKoArray = new JsonArray();
		String bankJson = null;
		PluginParams pluginParams = null;
		// Without plugin params or a bank list, bankJson stays null and the method throws instead
		// of returning an empty array.
		pluginParams = profileService.getPluginParams();
		if (pluginParams != null && pluginParams.getBanks() != null) {
			bankJson = gson.toJson(pluginParams.getBanks());
		}
		log.trace("getBankListForForm: summ '{}' bankJson '{}'", summ, bankJson);

		if (bankJson == null) {
			throw new BanksNotFoundException("Не удалось получить список организаций из профиля");
		}
		
		// The user is fetched once and reused for every organisation's access check.
		UserInfo userInfo = userRoleService.getUser();
		JsonArray koArray = gson.fromJson(bankJson, JsonArray.class);
		// Entries are cast straight to JsonObject, so the bank list must be an array of objects.
		for (Object o : koArray) {
			JsonObject koObject = (JsonObject) o;
			// тип организации берется из поля type, а при его отсутствии - из поля bnkPzn
			if (koObject.has("type") && !koObject.get("type").isJsonNull()) {
				// type takes precedence: for an org whose type is 2 and whose bnkPzn is 5, only 2
				// is checked against the list. bik is read as an int for the access check.
				if (orgTypes.getTypeList(summ).contains(koObject.getAsJsonPrimitive("type").getAsString()) && userRoleService.checkOrgAccess(koObject.getAsJsonPrimitive("bik").getAsInt(), userInfo)) {
					filteredKoArray.add(koObject);
				}
			} else if (koObject.has("bnkPzn") && !koObject.get("bnkPzn").isJsonNull()) {
				// An entry with neither a type nor a bnkPzn value is skipped without a log line.
				if (orgTypes.getTypeList(summ).contains(koObject.getAsJsonPrimitive("bnkPzn").getAsString()) && userRoleService.checkOrgAccess(koObject.getAsJsonPrimitive("bik").getAsInt(), userInfo)) {
					filteredKoArray.add(koObject);
				}
			}
		}

		log.trace("getBankListForForm: filteredKoArray '{}'", filteredKoArray);
		return filteredKoArray;
	}

}
