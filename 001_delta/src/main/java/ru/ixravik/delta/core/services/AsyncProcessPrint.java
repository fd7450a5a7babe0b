/*
 * Runs the print operation through instance.Print. A null file name means the form has no external
 * print function. A produced file is registered in FileStorage, and its id is returned as JSON
 * with XLS content type. Any error is logged through logger and rethrown.
 */
package ru.ixravik.delta.core.services;

import ru.ixravik.delta.base.ContentType;
import ru.ixravik.delta.base.JsonStringBuilder;
import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;

class AsyncProcessPrint extends AsyncProcess {
    private final LoggerServiceEx.Logger logger;

    protected AsyncProcessPrint(MainLogic instance, final LoggerServiceEx.Logger logger, CallbackAsyncProcess callback) {
        super("Печать", instance, callback, TemplateFileName.PRINT);
        this.logger = logger;
    }

    @Override
    void execute() throws Exception {
        try {
            logger.begin(PluginActions.PSD_FORM_PRINT);
            fileName = instance.Print();
            checkCancelByUser();
            // result receives the same text as the exception, so the caller has the explanation
            // even though the operation fails.
            if (fileName == null) {
                result = "Для данной формы не предусмотрено внешней функции печати. Воспользуйтесь режимом \"Печать отчетной формы (экран)\" шаблона ввода";
                throw new Exception("Для данной формы не предусмотрено внешней функции печати. Воспользуйтесь режимом \"Печать отчетной формы (экран)\" шаблона ввода");
            }
            logger.end("Печать формы '%s' на дату '%s' КО '%s' выполнена", code, date, bik);
            setTemplateFileName();
            // result becomes a JSON object with a single fileId field holding the identifier
            // FileStorage returned for the printed file.
            result = new JsonStringBuilder().begin().append("fileId",
                    FileStorage.putFileInfoStorage(new FileInfoBinary(fileName))
            ).end().toString();
            contentType = ContentType.APPLICATION_XLS;
        } catch (Throwable e) {
            logger.error("Ошибка при печати формы '%s' на дату '%s' КО '%s': %s",
                    code, date, bik, e.getMessage());
            throw e;
        }
    }
}
