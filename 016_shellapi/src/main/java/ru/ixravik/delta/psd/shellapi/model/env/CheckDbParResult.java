/*
 * Pairs one EnvDbPar setting with a pass flag and a message. makeOkResult and makeFailResult only
 * preset the flag to true or false. setCheckOk is the only mutator, so the flag can be changed
 * after construction while the parameter and message keep their constructed values.
 */
package ru.ixravik.delta.psd.shellapi.model.env;

public class CheckDbParResult {
    EnvDbPar envDbPar;
    boolean checkOk;
    String checkMsg;

    public static CheckDbParResult makeOkResult(EnvDbPar envDbPar, String msg) {
        return new CheckDbParResult(envDbPar, true, msg);
    }

    public static CheckDbParResult makeFailResult(EnvDbPar envDbPar, String msg) {
        return new CheckDbParResult(envDbPar, false, msg);
    }

    public CheckDbParResult(final EnvDbPar envDbPar, final boolean checkOk, final String checkMsg) {
        this.envDbPar = envDbPar;
        this.checkOk = checkOk;
        this.checkMsg = checkMsg;
    }

    public EnvDbPar getEnvDbPar() {
        return envDbPar;
    }

    public boolean isCheckOk() {
        return checkOk;
    }

    public String getCheckMsg() {
        return checkMsg;
    }

    public void setCheckOk(final boolean checkOk) {
        this.checkOk = checkOk;
    }
}
