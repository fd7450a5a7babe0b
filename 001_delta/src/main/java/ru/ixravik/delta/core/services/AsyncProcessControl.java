/*
 * Runs form control asynchronously: Cpt() on the instance returns a KRet, the user-cancel check
 * follows, and the returned status is written to the form through FormService. Status NO ends
 * early with a short JSON result that carries the message, while other statuses produce JSON
 * enriched by the returned file information. RED is afterwards raised as ErrorFoundException,
 * which the base class reports as a found error. Each run is bracketed by the plugin logger's
 * begin and then end or error.
 */
package ru.ixravik.delta.core.services;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.core.MetaDAO;
import ru.ixravik.delta.core.data.FormStatus;
import ru.ixravik.delta.core.data.KRet;
import ru.ixravik.delta.exception.ErrorFoundException;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;

// расчёт контроля в асинхронном режиме
class AsyncProcessControl extends AsyncProcess {
    private static final Logger log = LoggerFactory.getLogger(AsyncProcessControl.class);
    private final FormService formService;
    private final LoggerServiceEx.Logger logger;

    AsyncProcessControl(final MainLogic instance, final FormService formService, final LoggerServiceEx.Logger logger, final CallbackAsyncProcess callback) {
        // No template is passed, so setTemplateFileName only logs exist=null and never renames.
        super("Контроль", instance, callback, null);
        this.formService = formService;
        this.logger = logger;
    }

    // расчет контроля
    @Override
    void execute() throws Exception {
        boolean errorFound = false;
        try {
            logger.begin(PluginActions.PSD_FORM_CONTROL);
            // выполняем контроль
            final KRet kRet = instance.Cpt();

            // Checked after the control but before the status update, so a cancel leaves the form
            // status unchanged.
            checkCancelByUser();
            // обновляем признаки на форме
            log.info("/{}.updateFormStatus.begin", metod);
            formService.setStatus(groupcode, date, bik, kRet.result);
            log.info("/{}.updateFormStatus.end", metod);

            // RED still builds the full result and logs the end; the ErrorFoundException is thrown
            // only after the try block.
            if (kRet.result == FormStatus.RED)
                errorFound = true;
            else if (kRet.result == FormStatus.NO) {
                // Status NO returns without file information and without logger.end.
                log.info("/{}.error: result={}; message={}", metod, kRet.result, kRet.message);
                result = getJson(kRet.message);
                return;
            }
            log.info("/{}.end: result={}; fileId={}", metod, kRet.result, kRet.fileInfoPWin.getFileId());
            result = getJson(kRet);
            logger.end("Контроль формы '%s' на дату '%s' КО '%s' выполнен", groupcode, date, bik);
        } catch (final Exception e) {
            // Logs and rethrows any exception from this block; the ErrorFoundException thrown
            // afterwards is not logged here.
            logger.error("Ошибка при контроле формы '%s' на дату '%s' КО '%s': %s", groupcode, date, bik, ru.ixravik.delta.core.services.AsyncProcess.getMessage(e));
            throw e;
        }

        if (errorFound)
            throw new ErrorFoundException(result);
    }

    @Override
    protected String getJson(final String message) {
        // Adds result set to the NO status id to the base fields.
        return makeJson(message, "result", FormStatus.NO.getId()).end().toString();
    }

    private String getJson(final KRet kRet) throws IOException {
        // The status name becomes the message, with groupcode and okud added; the file info then
        // adds its own fields before the object is closed.
        return kRet.fileInfoPWin.getResult(makeJson(kRet.result.getName(), "groupcode", groupcode, "okud", MetaDAO.getOkud(code))).end().toString();
    }
}
