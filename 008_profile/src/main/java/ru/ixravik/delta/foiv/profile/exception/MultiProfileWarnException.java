/*
 * Warning exception that keeps both a plain message and a JSON array form built through
 * ProfileUtil.CheckPar.makeJsonMsg; getMessage is overridden because the superclass never receives
 * the message.
 */
package ru.ixravik.delta.foiv.profile.exception;

import ru.ixravik.delta.foiv.profile.utility.ProfileUtil;

public class MultiProfileWarnException extends Exception {
    String message;
    String jsonMessage;
    public MultiProfileWarnException(String message){
        this(message, false);
    }

    /**
     * When isJson is true the message is stored unchanged as the JSON form; otherwise it is
     * wrapped as a one-element array under section "common" with an empty par.
     */
    public MultiProfileWarnException(String message, boolean isJson) {
        this.message = message;
        this.jsonMessage = isJson ? message : ("[" + ProfileUtil.CheckPar.makeJsonMsg("common","",message) + "]");
    }

    public MultiProfileWarnException(String section, String par, String message) {
        this.message = message;
        this.jsonMessage = "[" + ProfileUtil.CheckPar.makeJsonMsg(section, par, message) + "]";
    }

    @Override
    public String getMessage(){
        return this.message;
    }
    public String getJsonMessage(){
        return this.jsonMessage;
    }
}
