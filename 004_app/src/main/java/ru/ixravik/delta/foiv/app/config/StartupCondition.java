package ru.ixravik.delta.foiv.app.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Условие штатного запуска расширения. It holds when AppInitializer has put no abort message
 * into delta.foiv.abort.msg; an empty message counts as no abort, as in ConfigService.isAbort.
 */
public class StartupCondition implements Condition {

    private static final String ABORT_PROP = "delta.foiv.abort.msg";

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        String abortMsg = context.getEnvironment().getProperty(ABORT_PROP);
        return abortMsg == null || abortMsg.isEmpty();
    }
}
