/*
 * Holds one ITV kind's settings as GUI-described values: use and lock switches, in/out paths, a
 * CommKind choice, directories, mail and route strings, and an encrypt switch. getPar and setPar
 * give text access by ItvPar and route each parameter type to the string or boolean accessor,
 * which maps each ItvPar to its field. Parameters with no matching field read as null and are
 * ignored on write. The route and encrypt values carry @JsonIgnore, so Jackson leaves them out of
 * serialized output.
 */
package ru.ixravik.delta.foiv.common.profile;

import com.fasterxml.jackson.annotation.JsonIgnore;

import ru.ixravik.delta.foiv.common.profile.enums.CommKind;
import ru.ixravik.delta.foiv.common.profile.enums.ItvPar;

@lombok.Getter
@lombok.Setter
public abstract class ItvDataDesc extends GroupBase {
	
	/**
	 * ItvData calls this, passing the kind's basis as title and its id-based tooltip.
	 */
	ItvDataDesc(String title, String tooltip) {
		setTitle(title);
		setTooltip(tooltip);
	}

	/**
	 * Each boolean switch starts false and editable; the fields are final, so only their contents
	 * change.
	 */
	final BooleanValue used = new BooleanValue(false, 
			ItvPar.USED.getTitle(),
			ItvPar.USED.getTooltip(), 
			false);

	final BooleanValue lockIn = new BooleanValue(false, 
			ItvPar.LOCKIN.getTitle(),
			ItvPar.LOCKIN.getTooltip(), 
			false);

	final BooleanValue lockOut = new BooleanValue(false, 
			ItvPar.LOCKOUT.getTitle(),
			ItvPar.LOCKOUT.getTooltip(), 
			false);

	final StringPathValue pathAfIn = new StringPathValue(
			ItvPar.PATHAFIN.getTitle(), 
			ItvPar.PATHAFIN.getTooltip(),
			ItvPar.PATHAFIN.isRequired());

	final StringPathValue pathAfOut = new StringPathValue(
			ItvPar.PATHAFOUT.getTitle(), 
			ItvPar.PATHAFOUT.getTooltip(),
			ItvPar.PATHAFOUT.isRequired());

	/**
	 * Starts as the text of CommKind.DIR, with its choices taken from CommKind.getKindJsonList.
	 */
	final StringListValue kind = new StringListValue(
			ItvPar.KIND.getTitle(),
			ItvPar.KIND.getTooltip(), 
			ItvPar.KIND.isRequired(),
			CommKind.DIR.toString(), CommKind.getKindJsonList());

	final StringValue dirTaIn = new StringValue(
			ItvPar.DIRTAIN.getTitle(), 
			ItvPar.DIRTAIN.getTooltip(), 
			ItvPar.DIRTAIN.isRequired());

	final StringValue dirTaOut = new StringValue(
			ItvPar.DIRTAOUT.getTitle(), 
			ItvPar.DIRTAOUT.getTooltip(), 
			ItvPar.DIRTAOUT.isRequired());

	final StringValue mailTaIn = new StringValue(
			ItvPar.MAILTAIN.getTitle(), 
			ItvPar.MAILTAIN.getTooltip(), 
			ItvPar.MAILTAIN.isRequired(), 
			ItvPar.MAILTAIN.getRegex(), 
			ItvPar.MAILTAIN.getError());

	final StringValue mailTaOut = new StringValue(
			ItvPar.MAILTAOUT.getTitle(), 
			ItvPar.MAILTAOUT.getTooltip(), 
			ItvPar.MAILTAOUT.isRequired(), 
			ItvPar.MAILTAOUT.getRegex(), 
			ItvPar.MAILTAOUT.getError());

	@JsonIgnore
	final StringValue routeTaIn = new StringValue(
			ItvPar.ROUTETAIN.getTitle(), 
			ItvPar.ROUTETAIN.getTooltip(), 
			ItvPar.ROUTETAIN.isRequired());

	@JsonIgnore
	final StringValue routeTaOut = new StringValue(
			ItvPar.ROUTETAOUT.getTitle(), 
			ItvPar.ROUTETAOUT.getTooltip(), 
			ItvPar.ROUTETAOUT.isRequired());

	@JsonIgnore
	final BooleanValue encrypt = new BooleanValue(false, 
			ItvPar.ENCRYPT.getTitle(),
			ItvPar.ENCRYPT.getTooltip(), 
			false);

	public String getPar(ItvPar par) {
		switch (par.getParType()) {
		case STR: 
		case PATH: 
		case DIR: 
		case KIND: return getStringPar(par);
		// Booleans come back as lower-case text, true or false, which setPar parses back; a null
		// Boolean gives null.
		case BOOL: Boolean bData = getBooleanPar(par); return (bData != null) ? bData.toString().toLowerCase() : null;
		default: return null;
		}		
	}
	
	public void setPar(ItvPar par, String data) {
		switch (par.getParType()) {
		case STR: 
		case PATH: 
		case DIR: 
		case KIND: setStringPar(par, data); break;
		// Boolean.valueOf yields true only for "true" in any letter case, so "1" or "yes" store
		// false; null input stores null.
		case BOOL: setBooleanPar(par, data == null ? null : Boolean.valueOf(data)); break;
		default:
		}
	}
	
	public String getStringPar(ItvPar par) {
		switch (par) {
		case PATHAFIN: return pathAfIn.getValue();
		case PATHAFOUT: return pathAfOut.getValue();
		case KIND: return kind.getValue();
		case DIRTAIN: return dirTaIn.getValue();
		case DIRTAOUT: return dirTaOut.getValue();
		case MAILTAIN: return mailTaIn.getValue();
		case MAILTAOUT: return mailTaOut.getValue();
		case ROUTETAIN: return routeTaIn.getValue();
		case ROUTETAOUT: return routeTaOut.getValue();
		default: return null;
		}
	}
	
	public Boolean getBooleanPar(ItvPar par) {
		switch (par) {
		case USED: return used.getValue();
		case LOCKIN: return lockIn.getValue();
		case LOCKOUT: return lockOut.getValue();
		case ENCRYPT: return encrypt.getValue();
		default: return null;
		}
	}
	
	/**
	 * Returns null for any parameter other than KIND. For KIND, the stored text is turned back
	 * into a CommKind with DIR as fromString's second argument.
	 */
	public CommKind getKindPar(ItvPar par) {
		if (par == ItvPar.KIND) {
			return CommKind.fromString(kind.getValue(), CommKind.DIR);
		}		
		return null;
	}

	public void setStringPar(ItvPar par, String data) {
		switch (par) {
		case PATHAFIN: pathAfIn.setValue(data); break;  
		case PATHAFOUT: pathAfOut.setValue(data); break;  
		// The input goes through CommKind.fromString with DIR as its second argument and is stored
		// as that CommKind's toString text, not as the raw input.
		case KIND: kind.setValue(CommKind.fromString(data, CommKind.DIR).toString()); break;  
		case DIRTAIN: dirTaIn.setValue(data); break;  
		case DIRTAOUT: dirTaOut.setValue(data); break;  
		case MAILTAIN: mailTaIn.setValue(data); break;  
		case MAILTAOUT: mailTaOut.setValue(data); break;
		case ROUTETAIN: routeTaIn.setValue(data); break;  
		case ROUTETAOUT: routeTaOut.setValue(data); break;  
		default:
		}
	}
	
	public void setBooleanPar(ItvPar par, Boolean data) {
		switch (par) {
		case USED: used.setValue(data); break;  
		case LOCKIN: lockIn.setValue(data); break;  
		case LOCKOUT: lockOut.setValue(data); break;  
		case ENCRYPT: encrypt.setValue(data); break;  
		default:
		}
	}
	
	/**
	 * data must be non-null, since its toString is stored; parameters other than KIND are ignored.
	 */
	public void setKindPar(ItvPar par, CommKind data) {
		if (par == ItvPar.KIND) {
			kind.setValue(data.toString()); 
		}		
	}

	public ItvDataDesc() {}
}
