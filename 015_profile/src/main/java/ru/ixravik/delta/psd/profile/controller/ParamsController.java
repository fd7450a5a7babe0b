/*
 * Serves REST endpoints under /params for reading and updating plugin parameter descriptions,
 * fetching an empty bank template and the bank types, and checking folder paths. Each endpoint
 * hands the work to ParamsService and, when it returns normally, wraps the result in HTTP 200. The
 * PUT path also rebuilds a profile from the stored plugin parameters and saves it, but only if the
 * update succeeded and ConfigService reports the profile as copied.
 */
package ru.ixravik.delta.psd.profile.controller;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.service.JasyptService;
import ru.ixravik.delta.psd.profile.exception.ProfileException;
import ru.ixravik.delta.psd.profile.exception.ProfileWarnException;
import ru.ixravik.delta.psd.profile.model.profile.description.BankType;
import ru.ixravik.delta.psd.profile.model.profile.description.Banks;
import ru.ixravik.delta.psd.profile.model.profile.description.PluginParamsDesc;
import ru.ixravik.delta.psd.profile.service.ParamsService;
import ru.ixravik.delta.psd.profile.service.ProfileService;
import ru.ixravik.delta.psd.profile.util.ProfileUtil;

@RestController
@RequestMapping("/params")
public class ParamsController {

    private static final Logger log = LoggerFactory.getLogger(ParamsController.class);

    private final ParamsService paramsService;
    private final ProfileService profileService;
    private final ConfigService configService;
    private final JasyptService jasyptService;

    /**
     * Spring injects all four services through this constructor; they are kept in final fields and
     * shared by every request.
     */
    public ParamsController(ParamsService paramsService, ProfileService profileService, ConfigService configService, JasyptService jasyptService) {
        this.paramsService = paramsService;
        this.profileService = profileService;
        this.configService = configService;
        this.jasyptService = jasyptService;
    }

    @GetMapping("/plugin")
    public ResponseEntity<PluginParamsDesc> getPluginParamsDesc() {
        PluginParamsDesc pluginParamsDesc = paramsService.getPluginParamsDesc();
        return new ResponseEntity<>(pluginParamsDesc, HttpStatus.OK);
    }

    @PutMapping("/plugin")
    public ResponseEntity<Boolean> updatePluginParams(@RequestBody PluginParamsDesc pluginParamsDesc) {
        // This flag is sent back to the client unchanged and also decides whether the profile is
        // saved.
        boolean updatePluginParams = paramsService.updatePluginParams(pluginParamsDesc);

        // The && short-circuits, so isProfileCopied is only checked after a successful update.
        if (updatePluginParams && configService.isProfileCopied()) {
            try {
                // The parameters are read back from ParamsService after the update, turned into a
                // profile by ProfileUtil with the Jasypt service, and saved through
                // ProfileService.
                profileService.saveProfile(ProfileUtil.makeProfileFromParams(paramsService.getPluginParams(false), jasyptService));
            } catch (ProfileException | ProfileWarnException e) {
                // Save failures of these two types are only logged, so the client still gets true
                // for the update; any other exception propagates.
                log.warn("updatePluginParams error save XML-profile: {}", e.getMessage());
            }
        }

        return new ResponseEntity<>(updatePluginParams, HttpStatus.OK);
    }

    @GetMapping("/empty-bank")
    public ResponseEntity<Banks> getEmptyBankDesc() {
        Banks emptyBankDesc = paramsService.getEmptyBankDesc();
        return new ResponseEntity<>(emptyBankDesc, HttpStatus.OK);
    }

    @GetMapping("/bank-types")
    public ResponseEntity<List<BankType>> getBankTypes() {
        List<BankType> bankTypes = paramsService.getBankTypes();
        return new ResponseEntity<>(bankTypes, HttpStatus.OK);
    }

    @GetMapping("/check-nsi-path")
    public ResponseEntity<Boolean> isAbsoluteFolder(@RequestParam String path) {
        boolean checkNsiPath = paramsService.isAbsoluteFolder(path);
        return new ResponseEntity<>(checkNsiPath, HttpStatus.OK);
    }

    @GetMapping("/check-forms-path")
    public ResponseEntity<Boolean> checkFormsPath(@RequestParam String path) {
        boolean checkFormsPath = paramsService.checkFormsPath(path);
        return new ResponseEntity<>(checkFormsPath, HttpStatus.OK);
    }
}
