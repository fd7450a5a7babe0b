/*
 * Transforms an input file through instance.TransForm and, when save is true, loads the
 * transformed data into the database. The upload.save.batch property chooses the store: "old"
 * sends the older map iterator to formService.save, and any other value sends the store code maps
 * to FormDataEngine.save, which yields a JSON result with rowCount. After a successful save,
 * FrmCtrlEngine.delete runs. If XSD errors are ignored but validation text exists, a
 * WarningException is thrown carrying the result plus that text. Without save the result is empty
 * with JSON content type.
 */
package ru.ixravik.delta.core.services;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.ApplicationProperties;
import ru.ixravik.delta.base.ContentType;
import ru.ixravik.delta.base.JsonStringBuilder;
import ru.ixravik.delta.base.MemoryUsage;
import ru.ixravik.delta.base.OperationTime;
import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.core.StoreDataModel;
import ru.ixravik.delta.core.data.TransFormType;
import ru.ixravik.delta.exception.WarningException;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.services.FormDataEngine;
import ru.ixravik.delta.services.FrmCtrlEngine;

class AsyncProcessTransform extends AsyncProcess {
    private static final Logger log = LoggerFactory.getLogger(AsyncProcessTransform.class);
    private final String group;
    private final String fileNameTransform;
    private final TransFormType type;
    private final boolean save;
    private final FormService formService;
    private final ReportServiceEx reportService;
    private final LoggerServiceEx.Logger logger;

    AsyncProcessTransform(MainLogic instance, String group, String fileNameTransforn,
                          TransFormType type, boolean save,
                          FormService formService, ReportServiceEx reportService,
                          final LoggerServiceEx.Logger logger, CallbackAsyncProcess callback) {
        // The title depends on save, and no template file name is given.
        super(save ? "Загрузка" : "Преобразование", instance, callback, null);
        this.group = group;
        this.fileNameTransform = fileNameTransforn;
        this.type = type;
        this.save = save;
        this.formService = formService;
        this.reportService = reportService;
        this.logger = logger;
    }

    @Override
    void execute() throws Exception {
        // No consumer is passed here, so unlike the export process nothing captures the XSD
        // failure locally.
        instance.setXsdValidateError(XsdCallback.setXsdValidateError(code, date, bik, instance, reportService, null));
        instance.setXmlFile(XsdCallback.getXmlFile(instance));
        // The third argument is true when only transforming, false when the data will be saved.
        fileName = instance.TransForm(fileNameTransform, type, !save);
        checkCancelByUser();
        if (save) {
            final Iterator<Map<String, StoreDataModel.StoreCodeMap>> codeMapIterator;
            final Iterator<Map<String, Map>> codeMapIteratorOld;
            // Exactly one of the two iterators is non-null after this branch. check throws if the
            // chosen one is null or empty, before logger.begin, so an empty result never reaches
            // the database.
            if ("old".equals(ApplicationProperties.get("upload.save.batch"))) {
                codeMapIterator = null;
                codeMapIteratorOld = instance.getOutCodeMapIteratorOld();
                check(codeMapIteratorOld);
            } else {
                codeMapIterator = instance.getOutCodeMapIterator();
                codeMapIteratorOld = null;
                check(codeMapIterator);
            }
            setInfo("Сохранение");
            logger.begin(PluginActions.PSD_FORM_DATA_LOAD);
            OperationTime otSaveDB = OperationTime.now();
            try {
                log.info("saveToDB.begin");
                // Memory usage is pushed and popped only in debug mode; the pop is skipped if the
                // save throws.
                if (log.isDebugEnabled())
                    MemoryUsage.push();
                if (codeMapIterator != null) {
                    final int rowCount = FormDataEngine.save(code, date, bik, key_r, group, codeMapIterator);
                    // For example, a rowCount of 120 reports that data was loaded, while 0 reports
                    // that there was nothing to load.
                    result =
                            new JsonStringBuilder().begin()
                                    .append("rowCount", rowCount)
                                    .append("info", rowCount > 0 ? "Отчетные данные загружены в БД" : "Данные для загрузки отсутствуют")
                                    .end().toString();
                } else {
                    result = formService.save(code, date, bik, key_r, group, codeMapIteratorOld);
                }
                contentType = ContentType.APPLICATION_JSON;
                if (log.isDebugEnabled())
                    MemoryUsage.pop("formSaveService");
            } catch (Exception e) {
                logger.error("Ошибка при загрузке данных в форму '%s' на дату '%s' КО '%s': %s",
                        code, date, bik, e.getMessage());
                throw e;
            } finally {
                // The timer is finished and logged in finally, so the time is recorded even when
                // the save fails.
                otSaveDB.finish();
                log.info("saveToDB.end: время обработки='{}'", otSaveDB);
            }
            logger.end("Загрузка данных в форму '%s' на дату '%s' КО '%s' выполнена", code, date, bik);
            // Runs only after a successful save, clearing FrmCtrlEngine entries for the same code,
            // date, bik and key_r.
            FrmCtrlEngine.delete(code, date, bik, key_r);

            // The data is already saved when this warning is thrown, so the caller gets the save
            // result together with the skipped validation text.
            if (instance.isIgnoreXsdError()) {
                final String validateXsd = instance.getValidateXsd();

                if (validateXsd != null && validateXsd.length() > 0) {
                    log.warn("ignore_xsd_error: проверка по схеме не проведена");
                    if (log.isDebugEnabled()) {
                        // The debug log shows at most 255 characters: a 1000-character text is cut
                        // to its first 255, followed by "...".
                        final String message = validateXsd.substring(0, Math.min(validateXsd.length(), 255));
                        log.debug("validateXsd: {}{}", message, message.length() < validateXsd.length() ? "..." : "");
                    }
                    throw new WarningException(
                            new JsonStringBuilder(result).append("warning", validateXsd).end().toString());
                }
            }
        } else {
            result = "";
            contentType = ContentType.APPLICATION_JSON;
        }
    }

    /**
     * Throws the same message for a null iterator and for one with no elements.
     */
    private static <E> void check(final Iterator<E> iterator) throws Exception {
        if (iterator == null || !iterator.hasNext())
            throw new Exception("Отсутствуют данные для сохранения");
    }

    boolean isSave() {
        return save;
    }
}
