/*
 * Checks how LoggerServiceEx.Logger reports to the shell's journal service, mocked here. Each call
 * to logger() builds a small Spring context with the mock registered under the name loggerService,
 * creates a LoggerServiceEx bean and takes one Logger from it. begin opens a journal action and
 * keeps the id it gets back. end or error then closes that action once with a formatted message
 * and a state. A begin that throws leaves the Logger with no id, and later closing calls send
 * nothing.
 */
package ru.ixravik.delta.core.services;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.service.LoggerService;

/**
 * The engine's journal bookkeeping (print, make XML, control, transform processes): one journal
 * action per Logger, closed once, and nothing sent when the shell gave no action id.
 */
class LoggerServiceExTest {

    /**
     * Mocked journal: begin calls return ids stubbed per test, and end calls are verified
     * afterwards.
     */
    private final LoggerService journal = mock(LoggerService.class);

    /**
     * The context is closed when the method returns, but the Logger taken from it is still used by
     * the tests.
     */
    private LoggerServiceEx.Logger logger() {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            ctx.getBeanFactory().registerSingleton("loggerService", journal);
            ctx.register(LoggerServiceEx.class);
            ctx.refresh();
            return ctx.getBean(LoggerServiceEx.class).getLogger();
        }
    }

    @Test
    void actionIsClosedOnceWithTheFormattedMessage() throws Exception {
        // Consecutive begin calls get 5 and then 6, so the first Logger holds 5 and the second
        // holds 6.
        when(journal.logActionBegin(PluginActions.PSD_FORM_PRINT)).thenReturn(5L, 6L);
        LoggerServiceEx.Logger print = logger();
        LoggerServiceEx.Logger other = logger();
        print.begin(PluginActions.PSD_FORM_PRINT);
        other.begin(PluginActions.PSD_FORM_PRINT);

        // end formats the message from its arguments and closes action 5 as EXECUTED.
        print.end("Печать формы %s", "0409101");
        // A second close of the same Logger must not reach the journal.
        print.error("again");
        // error closes the second Logger's action 6 with state ACTION_ERROR.
        other.error("Ошибка: %s", "нет данных");

        verify(journal).logActionEnd(Long.valueOf(5L), "Печать формы 0409101", ActionStates.EXECUTED);
        verify(journal, never()).logActionEnd(Long.valueOf(5L), "again", ActionStates.ACTION_ERROR);
        verify(journal).logActionEnd(Long.valueOf(6L), "Ошибка: нет данных", ActionStates.ACTION_ERROR);
    }

    @Test
    void failedBeginSendsNoEnd() throws Exception {
        // Every begin fails, so no action id is ever stored.
        when(journal.logActionBegin(any(PluginActions.class))).thenThrow(new LogActionBeginException("shell down"));
        LoggerServiceEx.Logger print = logger();
        print.begin(PluginActions.PSD_FORM_PRINT);
        // end after a failed begin must not throw and must not call the journal.
        print.end("done");

        verify(journal, never()).logActionEnd(any(Long.class), anyString(), any(ActionStates.class));
    }
}
