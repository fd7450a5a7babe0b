/*
 * Maps exceptions thrown by controllers annotated with @PsdRestExceptionHandler to HTTP responses
 * whose body is the exception message, sometimes behind a fixed prefix. Each handler logs at error
 * level, then picks a status. Not-found types get 404 and access denial gets 403. Duplicate user
 * or group, menu and help file errors, and load or upload errors get 400. Date parsing,
 * transformation, persistence, SQL, journal and section-save errors get 500. Spring chooses the
 * handler by the thrown type, so an exception matching none of these lists is not handled here.
 */
package ru.ixravik.delta.psd.db.controller;

import java.io.IOException;
import java.sql.SQLException;
import java.time.format.DateTimeParseException;

import javax.persistence.PersistenceException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

import ru.ixravik.delta.psd.db.exception.AccessDeniedException;
import ru.ixravik.delta.psd.db.exception.BanksNotFoundException;
import ru.ixravik.delta.psd.db.exception.DataFileLoadException;
import ru.ixravik.delta.psd.db.exception.DataSaveException;
import ru.ixravik.delta.psd.db.exception.DataUploadException;
import ru.ixravik.delta.psd.db.exception.ExternalFileLoadException;
import ru.ixravik.delta.psd.db.exception.HelpFileException;
import ru.ixravik.delta.psd.db.exception.HelpNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.exception.MetaDataNotFoundException;
import ru.ixravik.delta.psd.db.exception.SectionNotFoundException;
import ru.ixravik.delta.psd.db.exception.SectionSaveException;
import ru.ixravik.delta.psd.db.exception.TemplateNotFoundException;
import ru.ixravik.delta.psd.db.exception.TemplateTransformException;
import ru.ixravik.delta.psd.db.exception.UserNotFoundException;
import ru.ixravik.delta.psd.db.exception.UserOrGroupAlreadyExistsException;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;

@ControllerAdvice(annotations = PsdRestExceptionHandler.class)
public class ControllerExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(ControllerExceptionHandler.class);

    /**
     * Seven not-found types share this handler. The bare message becomes the 404 body, and only
     * the message, without the stack trace, is logged.
     */
    @ExceptionHandler({MetaDataNotFoundException.class, TemplateNotFoundException.class, MenuFileNotFoundException.class, BanksNotFoundException.class,
            HelpNotFoundException.class, UserNotFoundException.class, SectionNotFoundException.class})
    public ResponseEntity<?> notFoundExceptionHandler(Exception e) {
        log.error(e.getMessage());
        return new ResponseEntity<>(e.getMessage(), HttpStatus.NOT_FOUND);
    }

    @ExceptionHandler({DateTimeParseException.class})
    public ResponseEntity<?> parseExceptionHandler(DateTimeParseException e) {
        log.error(e.getMessage());
        // A malformed date is answered with 500 rather than 400, with a fixed prefix placed before
        // the parser's own message.
        return new ResponseEntity<>("Ошибка преобразования даты: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    // Ошибки преобразования шаблонов и меню
    @ExceptionHandler({TemplateTransformException.class, MenuTransformException.class, TransformerException.class})
    public ResponseEntity<?> transformExceptionHandler(Exception e) {
        // MenuTransformException gets its own fixed log text and body prefix, while the other two
        // types return their message unchanged. Both branches log the full stack trace, unlike
        // most other handlers in this class.
        if (e instanceof MenuTransformException) {
            log.error("Convert XML menu", e);
            return new ResponseEntity<>("Ошибка преобразования метаданных меню: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        } else {
            log.error(e.getMessage(), e);
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @ExceptionHandler({PersistenceException.class, DataSaveException.class})
    public ResponseEntity<?> persistenceExceptionHandler(Exception e) {
        log.error(e.getMessage());
        // JPA PersistenceException and DataSaveException share one prefix that names a database
        // read or update failure.
        return new ResponseEntity<>("Ошибка обновления/получения данных в/из БД: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ExceptionHandler({SQLException.class})
    public ResponseEntity<?> sqlExceptionHandler(Exception e) {
        log.error(e.getMessage());
        // The driver's SQL message is returned as is, with no prefix.
        return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    // Ошибка записи в журнал
    @ExceptionHandler({LogActionBeginException.class})
    public ResponseEntity<?> logExceptionHandler(LogActionBeginException e) {
        log.error(e.getMessage());
        // Failures to start a journal log action are reported as 500 with a journal-write prefix.
        return new ResponseEntity<>(("Ошибка записи в журнал: " + e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    // Пользователь/группа
    @ExceptionHandler({AccessDeniedException.class, UserOrGroupAlreadyExistsException.class})
    public ResponseEntity<?> userExceptionHandler(Exception e) {
        log.error(e.getMessage());
        // AccessDeniedException yields 403. The only other type routed here,
        // UserOrGroupAlreadyExistsException, falls through to 400.
        if (e instanceof AccessDeniedException) {
            return new ResponseEntity<>(e.getMessage(), HttpStatus.FORBIDDEN);
        }
        return new ResponseEntity<>(e.getMessage(), HttpStatus.BAD_REQUEST);
    }

    // Ошибки файлов меню и справки
    @ExceptionHandler({MenuFileException.class, HelpFileException.class})
    public ResponseEntity<?> menuHelpExceptionHandler(Exception e) {
        log.error(e.getMessage());
        // Menu and help file errors are treated as client errors and answered with 400.
        return new ResponseEntity<>(e.getMessage(), HttpStatus.BAD_REQUEST);
    }

    // Ошибки загрузки/выгрузки
    @ExceptionHandler({ExternalFileLoadException.class, DataFileLoadException.class, DataUploadException.class, IOException.class})
    public ResponseEntity<?> dataLoadUploadExceptionHandler(Exception e) {
        // IOException is listed alongside the load and upload types, so any I/O failure escaping
        // an annotated controller is answered with 400, not 500.
        log.error(e.getMessage());
        return new ResponseEntity<>(e.getMessage(), HttpStatus.BAD_REQUEST);
    }

    // Ошибки сохранения данных в файл
    @ExceptionHandler(SectionSaveException.class)
    public ResponseEntity<?> dataSaveExceptionHandler(SectionSaveException e) {
        log.error(e.getMessage());
        // Section save failures get 500 with a prefix saying that saving data to a file failed.
        return new ResponseEntity<>("Ошибка при сохранении данных в файл: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
    }

}
