/*
 * Wraps the injected LoggerService so a plugin action can be opened and then closed with a result
 * state, and failures in logging never reach the caller. getLogger hands out a fresh Logger for
 * each action. Its begin records the id returned by logActionBegin, and a later end or error
 * closes that id once and then clears it. Any exception from the service is caught and written
 * only to the local log.
 */
package ru.ixravik.delta.core.services;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.service.LoggerService;

@Service
class LoggerServiceEx {
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(LoggerServiceEx.class);

    @Autowired
    private LoggerService loggerService;

    class Logger {
        private final LoggerService loggerService;

        /**
         * Stays null until begin gets an id. actionEnd does nothing while it is null, so ending an
         * action whose begin failed is silently skipped.
         */
        private Long actionId = null;

        public void begin(PluginActions pluginActions) {
            if (loggerService != null) {
                try {
                    actionId = loggerService.logActionBegin(pluginActions);
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }
            if (actionId == null) {
                log.error("LoggerService недоступен");
            }
        }

        /**
         * The format and args go through String.format, so they must match its placeholder rules.
         */
        public void end(String format, Object... args) {
            actionEnd(ActionStates.EXECUTED, format, args);
        }

        public void error(String format, Object... args) {
            actionEnd(ActionStates.ACTION_ERROR, format, args);
        }

        private void actionEnd(ActionStates state, String format, Object... args) {
            if ((loggerService != null) && (actionId != null)) {
                try {
                    loggerService.logActionEnd(actionId, String.format(format, args), state);
                } catch (Exception e) {
                    log.error(e.getMessage());
                } finally {
                    // Cleared even when logActionEnd throws, so a second end or error for the same
                    // action is a no-op.
                    actionId = null;
                }
            }
        }

        private Logger(final LoggerService loggerService) {
            this.loggerService = loggerService;
        }
    }

    Logger getLogger() {
        return new Logger(loggerService);
    }
}
