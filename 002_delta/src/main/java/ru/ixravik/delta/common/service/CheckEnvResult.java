package ru.ixravik.delta.common.service;

import java.util.List;

import ru.ixravik.delta.common.enums.EnvComp;

/**
 * Результат проверки окружения и ресурсов по компонентам.
 */
public interface CheckEnvResult {

    boolean isCheckEnvEnable(EnvComp envComp);

    boolean isCheckEnvValid(EnvComp envComp);

    List<String> getCheckEnvMessage(EnvComp envComp);

}
