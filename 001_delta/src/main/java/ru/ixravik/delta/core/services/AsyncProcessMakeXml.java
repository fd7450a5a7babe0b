/*
 * Runs the export of form data into an XML or ZIP file and, unless the target is FILE, sends that
 * file on to the document registry or LK through the report service. On the sending paths the
 * already-sent check runs first. Then the stored entry for the group, date and bik is deleted, an
 * XSD callback is set that writes any validation failure into xsdValidateError, and MakeXML is
 * called. The produced file is then checked by name, existence and extension. bMakeXml records
 * which phase failed, so the catch block logs either an export error or a send error before
 * rethrowing.
 */
package ru.ixravik.delta.core.services;

import java.io.File;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.ContentType;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.exception.CancelByUserException;
import ru.ixravik.delta.exception.ErrorFoundException;
import ru.ixravik.delta.exception.StopException;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;

class AsyncProcessMakeXml extends AsyncProcess {
    private static final Logger log = LoggerFactory.getLogger(AsyncProcessMakeXml.class);
    /**
     * Shared text: it is the StopException message in daemon mode, and the warning log line and
     * the first line of the dialog text in interactive mode.
     */
    private final static String ERROR_ALREADY_SEND = "Отчёт был уже ранее передан";

    /**
     * Export target; text is the human-readable name put into the log and error messages.
     */
    enum Where {
        FILE("файл"),
        REGISTRY("реестр документов"),
        LK("ЛК");

        private final String text;

        Where(final String text) {
            this.text = text;
        }
    }

    private final Where where;
    private final boolean write_control_protocol;
    private final FormService formService;
    private final ReportServiceEx reportService;
    private final LoggerServiceEx.Logger logger;
    /**
     * Set only by the XSD callback created in execute; when set, its result replaces the file
     * contents as the error text for an output that is neither xml nor zip.
     */
    private FileInfoPageXsd xsdValidateError;

    protected AsyncProcessMakeXml(MainLogic instance, Where where, boolean write_control_protocol,
                                  final FormService formService,
                                  final ReportServiceEx reportService,
                                  final LoggerServiceEx.Logger logger,
                                  CallbackAsyncProcess callback) {
        super("Выгрузка", instance, callback, TemplateFileName.XML);
        this.where = where;
        this.write_control_protocol = write_control_protocol;
        this.formService = formService;
        this.reportService = reportService;
        this.logger = logger;
    }

    @Override
    void execute() throws Exception {
        // Stays true until the file has been produced, checked and logged; the catch block uses it
        // to choose between the export error and the send error message.
        boolean bMakeXml = true;
        try {
            // Only the sending targets ask about resending; a plain file export skips the check.
            if (!where.equals(Where.FILE)) {
                checkAlreadySend();
            }
            logger.begin(PluginActions.PSD_FORM_DATA_SAVE);
            // The same groupcode, date and bik keys are registered again with the new file name by
            // CoreServiceImpl.add, but only on the sending path after a successful export.
            CoreServiceImpl.delete(groupcode, date, bik);
            instance.setSupplierFormStatus(new SupplierFormStatus(groupcode, date, bik, formService));
            // The anonymous consumer writes the field of this object, so the extension check
            // further down sees any XSD failure reported during MakeXML.
            instance.setXsdValidateError(XsdCallback.setXsdValidateError(code, date, bik, instance, reportService, new Consumer<FileInfoPageXsd>() {
                @Override
                public void accept(FileInfoPageXsd fileInfoPageXsd) {
                    xsdValidateError = fileInfoPageXsd;
                }
            }));
            instance.setXmlFile(XsdCallback.getXmlFile(instance));
            fileName = instance.MakeXML(write_control_protocol);
            checkCancelByUser();
            // checkMetadataExist runs first and may throw its own exception; only if it returns
            // does the generic "name not defined" error follow.
            if (fileName.isEmpty()) {
                checkMetadataExist();
                throw new Exception("Имя файла результата не определено");
            }
            // The converted name is written back into fileName, so the existence check, the send
            // calls and the base class all use the cross-platform path.
            final File file = new File(fileName = SysUtils.getCrossPlatformFileName(fileName));
            log.info("/{}.end: exist={}; filename={}", metod, file.exists(), fileName);
            if (!file.exists()) {
                throw new Exception("Файл не найден");
            }
            // Extension decides the outcome, compared in lower case: "Report.XML" gives "xml" and
            // counts as success, as does "zip". Any other extension is treated as an error report
            // whose XSD result, or else its Windows-1251 text, is thrown as ErrorFoundException;
            // no extension at all gives a generic exception.
            final String fileNameCheck = SysUtils.getExtension(fileName).toLowerCase();
            if (fileNameCheck.isEmpty())
                throw new Exception("Тип файла не определён");
            final boolean typeXml = fileNameCheck.equals("xml");
            if (!typeXml && !fileNameCheck.equals("zip"))
                if (xsdValidateError != null)
                    throw new ErrorFoundException(xsdValidateError.getResult());
                else
                    throw new ErrorFoundException(SysUtils.readAllBytesWin1251(fileName));
            setTemplateFileName();
            logger.end("Выгрузка данных из формы '%s' на дату '%s' КО '%s' выполнена", code, date, bik);
            // Past this point the export has succeeded, so any later failure is logged as a send
            // error.
            bMakeXml = false;

            if (!where.equals(Where.FILE)) {
                setInfo("Отправка");
                CoreServiceImpl.add(groupcode, date, bik, fileName);
                log.info("/{}.sendXmlTo: {}", metod, where);

                logger.begin(PluginActions.PSD_FORM_SEND);
                // REGISTRY goes through sendFile and LK through sendLk, both with the route
                // instance.getRoute computes for the file. FILE is excluded by the outer check, so
                // the final else is reached only by a constant added to Where later.
                if (where.equals(Where.REGISTRY)) {
                    reportService.sendFile(bik, date, groupcode, instance.getRoute(fileName), fileName);
                } else if (where.equals(Where.LK)) {
                    reportService.sendLk(bik, date, groupcode, instance.getRoute(fileName), fileName);
                } else {
                    throw new Exception("Неизвестный путь отправки: " + where.text);
                }
                logger.end("Отправка формы '%s' на дату '%s' КО '%s' в %s выполнена", groupcode, date, bik, where.text);
            } else {
                // Only the FILE target sets the content type, derived from the checked extension.
                contentType = typeXml ? ContentType.APPLICATION_XML : ContentType.APPLICATION_ZIP;
            }

            // An empty result marks success.
            result = "";
        } catch (Throwable e) {
            if (bMakeXml)
                logger.error("Ошибка при выгрузке данных из формы '%s' на дату '%s' КО '%s': %s",
                        code, date, bik, e.getMessage());
            else if (!where.equals(Where.FILE))
                logger.error("Ошибка при отправке формы '%s' на дату '%s' КО '%s' в %s: %s",
                        groupcode, date, bik, where.text, e.getMessage());
            throw e;
        }
    }

    /**
     * Asks reportService whether the report for bik, date and code was already sent. If so, a
     * daemon instance stops with StopException, while an interactive one shows a warning dialog;
     * any answer other than "OK", including null, throws CancelByUserException.
     */
    private void checkAlreadySend() {
        if (reportService.isAlreadySend(bik, date, code)) {
            if (instance.isDaemon()) {
                throw new StopException(ERROR_ALREADY_SEND);
            }

            log.warn(ERROR_ALREADY_SEND);
            // диалог с предупреждением "Повторная передача отчёта" и двумя кнопками:
            // OK - Продолжить операцию
            // CANCEL - Отменить операцию
            final String message = String.format("%s:\ncode=%s; date=%s; bik=%s;\n\"%s\"", ERROR_ALREADY_SEND, code, date, bik, reportService.getReportName(date, code));
            String res = MessageBox.query(
                    instance.getAsyncProcessReport(), instance.getClientId(), instance.getUserName(),
                    instance.getCode(), instance.getDate(), instance.getBik(),
                    MessageBox.Status.WARNING,
                    "ВНИМАНИЕ! Повторная передача отчёта",
                    message,
                    new String[]{"OK", "Подтверждаю повторную передачу", "CANCEL", "Отменяю передачу"}
            );

            // The constant-first equals treats a null answer as a cancel instead of throwing
            // NullPointerException.
            if (!"OK".equals(res)) {
                throw new CancelByUserException();
            }
            log.warn("Пользователь подтвердил повторную отправку отчёта");
        }
    }

    Where getWhere() {
        return where;
    }
}
