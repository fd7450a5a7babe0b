/*
 * Holds one set of interface parameters as typed value holders, which callers read or write either
 * by ItvPar key or through the holders themselves. getPar and setPar dispatch on the key's
 * parameter type. They pass text-typed keys to getStringPar or setStringPar and boolean keys to
 * getBooleanPar or setBooleanPar, which then pick the field by the exact key. Every holder takes
 * its title, tooltip and, where given, required flag, regex and error text from the matching
 * ItvPar constant, so a parameter's labels and validation are changed in ItvPar, not here.
 */
package ru.ixravik.delta.foiv.profile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.model.enums.CommKind;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;

/**
 * The typed getters and the keyed accessors reach the same holder objects, so a change made
 * through one is visible through the other.
 */
public abstract class ItvDataDesc extends GroupBase {

    /**
     * Each BooleanValue is built with false on both sides of the ItvPar title and tooltip; none of
     * them reads a required flag from ItvPar, unlike the string holders.
     */
    final BooleanValue used = new BooleanValue(false, ItvPar.USED.getTitle(), ItvPar.USED.getTooltip(), false);
    final BooleanValue lockIn = new BooleanValue(false, ItvPar.LOCKIN.getTitle(), ItvPar.LOCKIN.getTooltip(), false);
    final BooleanValue lockOut = new BooleanValue(false, ItvPar.LOCKOUT.getTitle(), ItvPar.LOCKOUT.getTooltip(), false);

    /**
     * Only the path holders have a resolved form, which is read through getStringPathPar;
     * getStringPar returns their stored text instead.
     */
    final StringPathValue pathAfIn = new StringPathValue(ItvPar.PATHAFIN.getTitle(), ItvPar.PATHAFIN.getTooltip(), ItvPar.PATHAFIN.isRequired());
    final StringPathValue pathAfOut = new StringPathValue(ItvPar.PATHAFOUT.getTitle(), ItvPar.PATHAFOUT.getTooltip(), ItvPar.PATHAFOUT.isRequired());

    /**
     * Starts as the string form of CommKind.DIR and is given the list from
     * CommKind.getKindJsonList; setStringPar routes later values through CommKind.fromString
     * before storing them.
     */
    final StringListValue kind = new StringListValue(ItvPar.KIND.getTitle(), ItvPar.KIND.getTooltip(), ItvPar.KIND.isRequired(), CommKind.DIR.toString(), CommKind.getKindJsonList());

    final StringValue dirTaIn = new StringValue(ItvPar.DIRTAIN.getTitle(), ItvPar.DIRTAIN.getTooltip(), ItvPar.DIRTAIN.isRequired());
    final StringValue dirTaOut = new StringValue(ItvPar.DIRTAOUT.getTitle(), ItvPar.DIRTAOUT.getTooltip(), ItvPar.DIRTAOUT.isRequired());
    /**
     * The mail, acknowledgement and certificate holders also get ItvPar's regex and error text,
     * which the directory holders above do not.
     */
    final StringValue mailTaIn = new StringValue(ItvPar.MAILTAIN.getTitle(), ItvPar.MAILTAIN.getTooltip(), ItvPar.MAILTAIN.isRequired(), ItvPar.MAILTAIN.getRegex(), ItvPar.MAILTAIN.getError());
    final StringValue mailTaOut = new StringValue(ItvPar.MAILTAOUT.getTitle(), ItvPar.MAILTAOUT.getTooltip(), ItvPar.MAILTAOUT.isRequired(), ItvPar.MAILTAOUT.getRegex(), ItvPar.MAILTAOUT.getError());
    
    /**
     * Left out of Jackson serialization, yet still readable and writable by key through
     * getStringPar and setStringPar with ROUTETAIN and ROUTETAOUT. It is built with an empty
     * string and "[]" where kind gets its default and JSON list.
     */
    @JsonIgnore
    final StringListValue routeTaIn = new StringListValue(ItvPar.ROUTETAIN.getTitle(), ItvPar.ROUTETAIN.getTooltip(), ItvPar.ROUTETAIN.isRequired(), "", "[]");
    @JsonIgnore
    final StringListValue routeTaOut = new StringListValue(ItvPar.ROUTETAOUT.getTitle(), ItvPar.ROUTETAOUT.getTooltip(), ItvPar.ROUTETAOUT.isRequired(), "", "[]");
    
    final BooleanValue signUsed = new BooleanValue(false, ItvPar.SIGNUSED.getTitle(), ItvPar.SIGNUSED.getTooltip(), false);
    final BooleanValue signContUsed = new BooleanValue(false, ItvPar.SIGNCONTUSED.getTitle(), ItvPar.SIGNCONTUSED.getTooltip(), false);

    final BooleanValue ackUsed = new BooleanValue(false, ItvPar.ACKUSED.getTitle(), ItvPar.ACKUSED.getTooltip(), false);
    final StringValue ackUserInfo = new StringValue(ItvPar.ACKUSERINFO.getTitle(), ItvPar.ACKUSERINFO.getTooltip(), ItvPar.ACKUSERINFO.isRequired(), ItvPar.ACKUSERINFO.getRegex(), ItvPar.ACKUSERINFO.getError());

    final StringValue certList = new StringValue(ItvPar.CERTLIST.getTitle(), ItvPar.CERTLIST.getTooltip(), ItvPar.CERTLIST.isRequired(), ItvPar.CERTLIST.getRegex(), ItvPar.CERTLIST.getError());
    final StringValue certFns = new StringValue(ItvPar.CERTFNS.getTitle(), ItvPar.CERTFNS.getTooltip(), ItvPar.CERTFNS.isRequired(), ItvPar.CERTFNS.getRegex(), ItvPar.CERTFNS.getError());
    final StringValue certFss = new StringValue(ItvPar.CERTFSS.getTitle(), ItvPar.CERTFSS.getTooltip(), ItvPar.CERTFSS.isRequired(), ItvPar.CERTFSS.getRegex(), ItvPar.CERTFSS.getError());
    final StringValue certFts = new StringValue(ItvPar.CERTFTS.getTitle(), ItvPar.CERTFTS.getTooltip(), ItvPar.CERTFTS.isRequired(), ItvPar.CERTFTS.getRegex(), ItvPar.CERTFTS.getError());
    final StringValue certVbk = new StringValue(ItvPar.CERTVBK.getTitle(), ItvPar.CERTVBK.getTooltip(), ItvPar.CERTVBK.isRequired(), ItvPar.CERTVBK.getRegex(), ItvPar.CERTVBK.getError());

    /**
     * Labels the group with the given FoivItv's title and tooltip; the field initializers run
     * after super() returns, so every holder already exists when these setters are called.
     */
    ItvDataDesc(FoivItv foivItv) {
        super();
        setTitle(foivItv.getTitle());
        setTooltip(foivItv.getTooltip());
    }
    
    /**
     * Returns the parameter as text. Key types STR, PATH, DIR and KIND give the stored string, and
     * BOOL gives "true" or "false" in lower case. The result is null for an unset boolean, for a
     * key type with no case here, or for a key that getStringPar does not map.
     */
    public String getPar(ItvPar itvPar) {

        switch (itvPar.getParType()) {

            case STR:
            case PATH:
            case DIR:
            case KIND:
                return getStringPar(itvPar);
            case BOOL:
                Boolean value = getBooleanPar(itvPar);
                return value != null ? value.toString().toLowerCase() : null;
        }

        return null;

    }

    /**
     * Writes a text value according to the key type; keys of any other type are ignored without
     * error.
     */
    public void setPar(ItvPar itvPar, String value) {

        switch (itvPar.getParType()) {

            case STR:
            case PATH:
            case DIR:
            case KIND:
                setStringPar(itvPar, value);
                break;
            case BOOL:
                // Boolean.valueOf gives true only for "true" in any letter case, so "TRUE" sets
                // true while "yes", "1" or "" set false; a null string stores null rather than
                // false.
                Boolean val = value == null ? null : Boolean.valueOf(value);
                setBooleanPar(itvPar, val);
                break;
        }
    }

    /**
     * Maps each text key to its holder's raw value; the boolean keys, and any key not listed,
     * return null. A null key throws NullPointerException, because a Java switch on an enum
     * dereferences it.
     */
    public String getStringPar(ItvPar itvPar) {

        switch (itvPar) {

            case PATHAFIN:
                return pathAfIn.getValue();
            case PATHAFOUT:
                return pathAfOut.getValue();
            case KIND:
                return kind.getValue();
            case DIRTAIN:
                return dirTaIn.getValue();
            case DIRTAOUT:
                return dirTaOut.getValue();
            case MAILTAIN:
                return mailTaIn.getValue();
            case MAILTAOUT:
                return mailTaOut.getValue();
            case ACKUSERINFO:
                return ackUserInfo.getValue();
            case CERTLIST:
                return certList.getValue();
            case CERTFNS:
                return certFns.getValue();
            case CERTFSS:
                return certFss.getValue();
            case CERTFTS:
                return certFts.getValue();
            case CERTVBK:
                return certVbk.getValue();
            case ROUTETAIN:
                return routeTaIn.getValue();
            case ROUTETAOUT:
                return routeTaOut.getValue();
        }

        return null;
    }

    /**
     * Unlike getStringPar, returns the holder's resolved value, and only for PATHAFIN and
     * PATHAFOUT; any other key gives null.
     */
    public String getStringPathPar(ItvPar itvPar) {

        switch (itvPar) {

            case PATHAFIN:
                return pathAfIn.getResolvedValue();
            case PATHAFOUT:
                return pathAfOut.getResolvedValue();
        }

        return null;

    }

    /**
     * Returns the holder's Boolean, which is null after setBooleanPar or setPar stored null.
     * Non-boolean keys also return null, so a null result alone does not tell the two cases apart.
     */
    public Boolean getBooleanPar(ItvPar itvPar) {

        switch (itvPar) {

            case USED:
                return used.getValue();
            case LOCKIN:
                return lockIn.getValue();
            case LOCKOUT:
                return lockOut.getValue();
            case SIGNUSED:
                return signUsed.getValue();
            case SIGNCONTUSED:
                return signContUsed.getValue();
            case ACKUSED:
                return ackUsed.getValue();
        }

        return null;
    }

    /**
     * Only KIND yields a CommKind; any other key returns null.
     */
    public CommKind getCommKindPar(ItvPar itvPar) {

        if (itvPar == ItvPar.KIND) {
            // The stored string is parsed again on each call, with CommKind.DIR passed to
            // fromString as the fallback.
            return CommKind.fromString(kind.getValue(), CommKind.DIR);
        }

        return null;
    }

    /**
     * Keys without a case here, such as the boolean ones, are dropped silently and leave every
     * field unchanged.
     */
    public void setStringPar(ItvPar itvPar, String value) {

        switch (itvPar) {

            case PATHAFIN:
                pathAfIn.setValue(value);
                break;
            case PATHAFOUT:
                pathAfOut.setValue(value);
                break;
            case KIND:
                // The input is first turned into a CommKind, with DIR as the fallback, and then
                // back into a string. kind therefore receives the string of whatever CommKind
                // fromString returns, not the input text itself.
                kind.setValue(CommKind.fromString(value, CommKind.DIR).toString());
                break;
            case DIRTAIN:
                dirTaIn.setValue(value);
                break;
            case DIRTAOUT:
                dirTaOut.setValue(value);
                break;
            case MAILTAIN:
                mailTaIn.setValue(value);
                break;
            case MAILTAOUT:
                mailTaOut.setValue(value);
                break;
            case ACKUSERINFO:
                ackUserInfo.setValue(value);
                break;
            case CERTLIST:
                certList.setValue(value);
                break;
            case CERTFNS:
                certFns.setValue(value);
                break;
            case CERTFSS:
                certFss.setValue(value);
                break;
            case CERTFTS:
                certFts.setValue(value);
                break;
            case CERTVBK:
                certVbk.setValue(value);
                break;
            case ROUTETAIN:
                routeTaIn.setValue(value);
                break;
            case ROUTETAOUT:
                routeTaOut.setValue(value);
                break;
        }

    }

    /**
     * Stores the Boolean as given, null included; keys without a case are ignored.
     */
    public void setBooleanPar(ItvPar itvPar, Boolean value) {

        switch (itvPar) {

            case USED:
                used.setValue(value);
                break;
            case LOCKIN:
                lockIn.setValue(value);
                break;
            case LOCKOUT:
                lockOut.setValue(value);
                break;
            case SIGNUSED:
                signUsed.setValue(value);
                break;
            case SIGNCONTUSED:
                signContUsed.setValue(value);
                break;
            case ACKUSED:
                ackUsed.setValue(value);
                break;
        }

    }

    /**
     * For KIND, value must not be null, because its toString is called; any other key leaves kind
     * untouched.
     */
    public void setCommKindPar(ItvPar itvPar, CommKind value) {

        if (itvPar == ItvPar.KIND) {
            kind.setValue(value.toString());
        }

    }

    /**
     * Returns the holder object itself rather than its value, so edits made through it change this
     * object's state directly.
     */
    public BooleanValue getUsed() {
        return used;
    }

    public BooleanValue getLockIn() {
        return lockIn;
    }

    public BooleanValue getLockOut() {
        return lockOut;
    }

    public StringPathValue getPathAfIn() {
        return pathAfIn;
    }

    public StringPathValue getPathAfOut() {
        return pathAfOut;
    }

    public StringListValue getKind() {
        return kind;
    }

    public StringValue getDirTaIn() {
        return dirTaIn;
    }

    public StringValue getDirTaOut() {
        return dirTaOut;
    }

    public StringValue getMailTaIn() {
        return mailTaIn;
    }

    public StringValue getMailTaOut() {
        return mailTaOut;
    }

    public StringListValue getRouteTaIn() {
        return routeTaIn;
    }

    public StringListValue getRouteTaOut() {
        return routeTaOut;
    }

    public BooleanValue getSignUsed() {
        return signUsed;
    }

    public BooleanValue getSignContUsed() {
        return signContUsed;
    }

    public BooleanValue getAckUsed() {
        return ackUsed;
    }

    public StringValue getAckUserInfo() {
        return ackUserInfo;
    }

    public StringValue getCertList() {
        return certList;
    }

    public StringValue getCertFns() {
        return certFns;
    }

    public StringValue getCertFss() {
        return certFss;
    }

    public StringValue getCertFts() {
        return certFts;
    }

    public StringValue getCertVbk() {
        return certVbk;
    }
    
    /**
     * Creates every holder with its initializer defaults but sets no title or tooltip, unlike the
     * FoivItv constructor.
     */
    public ItvDataDesc() {
    }


}
