package ru.ixravik.delta.psd.shellapi.service;

import java.util.Map;

import javax.sql.DataSource;

import ru.ixravik.delta.common.enums.EnvComp;
import ru.ixravik.delta.common.utulity.exception.CheckEnvException;
import ru.ixravik.delta.psd.shellapi.model.env.CheckResult;

/**
 * Проверки окружения.
 */
public interface CheckEnvService {

  /**
   * Выполнить проверку окружения.
   *
   * @param checkFlag флаг проверки
   */
  void checkEnv(boolean checkFlag) throws CheckEnvException;

  /**
   * Выполнить проверку.
   *
   * @param checkResults     результаты проверки
   * @param loggerService    сервис логирования
   * @param dataSource       первый dataSource
   * @param secondDataSource второй dataSource
   */
  void doCheck(Map<EnvComp, CheckResult> checkResults, LoggerService loggerService,
      DataSource dataSource, DataSource secondDataSource);

  /**
   * Получить результат проверки окружения.
   *
   * @param envComp компонент окружения
   * @return результат проверки окружения
   */
  CheckResult getCheckResult(EnvComp envComp);
}
