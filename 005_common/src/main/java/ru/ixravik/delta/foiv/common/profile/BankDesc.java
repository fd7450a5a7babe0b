/*
 * Holds five organisation values: BIK, INN and name as strings, registration and branch numbers as
 * integers. It gives text access to them by BankPar. getPar and setPar convert by parameter type
 * and delegate to the typed accessors, which map each BankPar to its field. Parameters without a
 * field read as null and are ignored on write.
 */
package ru.ixravik.delta.foiv.common.profile;

import ru.ixravik.delta.foiv.common.profile.enums.BankPar;
import ru.ixravik.delta.foiv.common.profile.enums.ViewType;

@lombok.Getter
@lombok.Setter
abstract class BankDesc extends GroupBase {
	
	/**
	 * Field initializers run before this body, so the value objects already exist when the group
	 * title and tooltip are set.
	 */
	BankDesc() {
		setTitle("Реквизиты организации");
		setTooltip("Реквизиты кредитной организации");
	}
	
	/**
	 * The fields are final, so Lombok generates only getters for them; values change through
	 * setValue on these objects.
	 */
	final StringValue bik = new StringValue("БИК", 
			BankPar.BIK.getTooltip(), 
			BankPar.BIK.isRequired(), 
			ViewType.INPUT, 9, false, 
			BankPar.BIK.getRegex(), 
			BankPar.BIK.getError());

	final IntegerValue regnom = new IntegerValue("Регистрационный номер", 
			BankPar.REGNOM.getTooltip(), 
			BankPar.REGNOM.isRequired(),
			ViewType.INPUT, 4, false, 
			BankPar.REGNOM.getRegex(), 
			BankPar.REGNOM.getError());

	final IntegerValue depnom = new IntegerValue("Номер филиала", 
			BankPar.DEPNOM.getTooltip(), 
			BankPar.DEPNOM.isRequired(),
			ViewType.INPUT, 4, false, 
			BankPar.DEPNOM.getRegex(), 
			BankPar.DEPNOM.getError());

	final StringValue inn = new StringValue("ИНН", 
			BankPar.INN.getTooltip(), 
			BankPar.INN.isRequired(),
			ViewType.INPUT, 10, false, 
			BankPar.INN.getRegex(),
			BankPar.INN.getError());

	final StringValue fname = new StringValue("Наименование", 
			BankPar.FNAME.getTooltip(), 
			BankPar.FNAME.isRequired());
	
	public String getPar(BankPar par) {
		switch (par.getParType()) {
		case STR: return getStringPar(par);
		// An integer comes back as decimal text, so a stored 42 gives "42"; a null integer gives
		// null rather than "null".
		case INT: Integer iData = getIntegerPar(par); return (iData != null) ? iData.toString() : null; 
		default: return null;
		}		
	}
	
	public void setPar(BankPar par, String data) {
		switch (par.getParType()) {
		case STR: setStringPar(par, data); break;
		case INT: 
			Integer iData = null;
			// Unparseable text is swallowed and stored as null, so "12a" clears regnom. "0042"
			// parses to 42, so getPar later returns "42" without the leading zeros.
			try { iData = (data == null) ? null : Integer.valueOf(data); } catch(NumberFormatException nfex) {};
			setIntegerPar(par, iData);
			break; 
		default:
		}
	}
	
	public String getStringPar(BankPar par) {
		switch (par) {
		case BIK: return bik.getValue();
		case INN: return inn.getValue();
		case FNAME: return fname.getValue();
		default: return null;
		}
	}
	
	public void setStringPar(BankPar par, String data) {
		switch (par) {
		case BIK: bik.setValue(data); break;
		case INN: inn.setValue(data); break;		
		case FNAME: fname.setValue(data); break;
		default:
		}
	}
	
	public Integer getIntegerPar(BankPar par) {
		switch (par) {
		case REGNOM: return regnom.getValue();
		case DEPNOM: return depnom.getValue();
		default: return null;
		}
	}
	
	public void setIntegerPar(BankPar par, Integer data) {
		switch (par) {
		case REGNOM: regnom.setValue(data); break;
		case DEPNOM: depnom.setValue(data); break;		
		default:
		}
	}

}
