/*
 * Answers per-component environment check queries by fetching the stored CheckResult from
 * CheckEnvService on every call and turning it into a flag or message list; a component with no
 * result counts as disabled, valid and without messages.
 */
package ru.ixravik.delta.psd.shellapi.service;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.enums.EnvComp;
import ru.ixravik.delta.common.service.CheckEnvResult;
import ru.ixravik.delta.psd.shellapi.model.env.CheckResult;

/**
 * Реализация результата проверки окружения.
 */
@Service
public class CheckEnvResultImpl implements CheckEnvResult {

  private static final Logger log = LoggerFactory.getLogger(CheckEnvResultImpl.class);

  private final CheckEnvService checkEnvService;

  public CheckEnvResultImpl(CheckEnvService checkEnvService) {
    this.checkEnvService = checkEnvService;
  }

  @Override
  public boolean isCheckEnvEnable(EnvComp envComp) {
    CheckResult checkResult = checkEnvService.getCheckResult(envComp);
    // A missing result reads as disabled, so callers never see a check switched on for an
    // unchecked component.
    return checkResult != null && checkResult.isCheckEna();
  }

  @Override
  public boolean isCheckEnvValid(EnvComp envComp) {
    CheckResult checkResult = checkEnvService.getCheckResult(envComp);
    // Here a missing result reads as valid, so an unchecked component never reports a failure.
    return checkResult == null || checkResult.isCheckOk();
  }

  @Override
  public List<String> getCheckEnvMessage(EnvComp envComp) {
    CheckResult checkResult = checkEnvService.getCheckResult(envComp);
    // Returns an empty immutable list when no result exists, otherwise the result's own message
    // list as returned.
    return checkResult == null ? List.of() : checkResult.getCheckMsg();
  }
}
