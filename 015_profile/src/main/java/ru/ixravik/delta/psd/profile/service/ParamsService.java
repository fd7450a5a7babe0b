/*
 * Declares operations on plugin parameters. They cover reading PluginParams, optionally with
 * defaults, and converting them into the PluginParamsDesc description form. They also cover
 * parsing them from a string, updating them, and checking them or folder and forms paths.
 */
package ru.ixravik.delta.psd.profile.service;

import java.util.List;

import ru.ixravik.delta.common.model.Result;
import ru.ixravik.delta.psd.profile.exception.GetParamsException;
import ru.ixravik.delta.psd.profile.model.profile.PluginParams;
import ru.ixravik.delta.psd.profile.model.profile.description.BankType;
import ru.ixravik.delta.psd.profile.model.profile.description.Banks;
import ru.ixravik.delta.psd.profile.model.profile.description.PluginParamsDesc;

public interface ParamsService {
    PluginParams getPluginParams();
    PluginParams getPluginParams(boolean useDefaults);
    void setPluginParamsFromXml(PluginParams pluginParams);
    PluginParams getDefaultPluginParams();
    PluginParamsDesc getPluginParamsDesc();
    PluginParamsDesc getDefaultPluginParamsDesc();

    Banks getEmptyBankDesc() ;
    List<BankType> getBankTypes();
    boolean isAbsoluteFolder(String folder) ;
    boolean checkFormsPath(String formsPath);

    PluginParamsDesc mapToPluginParamsDesc(PluginParams p);

    /**
     * Reports its outcome as a boolean. By contrast, getParamsFromXml signals failure through the
     * checked GetParamsException, and checkPluginParams returns a Result.
     */
    boolean updatePluginParams(PluginParamsDesc pluginParamsDesc);
    PluginParams getParamsFromXml(String read) throws GetParamsException;

    Result checkPluginParams(PluginParams pluginParams);
}
