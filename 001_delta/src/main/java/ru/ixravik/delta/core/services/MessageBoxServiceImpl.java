/*
 * Turns a servlet request into a blocking yes/no warning for the client named in that request. It
 * calls MessageBox.query with an OK/CANCEL pair whose labels the caller may choose. The shorter
 * overloads fill in defaults and end in the five-argument version.
 */
package ru.ixravik.delta.core.services;

import java.security.InvalidParameterException;

import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;

import org.springframework.stereotype.Service;

import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.core.data.Triple;
import ru.ixravik.delta.services.RequestHelper;

@Service
class MessageBoxServiceImpl implements MessageBoxService {
    public boolean warning(@NonNull final HttpServletRequest request, @NonNull final String title, @NonNull final String text, @NonNull final String buttonOk, @NonNull final String buttonCancel) {
        final String clientId = RequestHelper.getClientId(request);
        if (clientId != null) {
            return MessageBox.BUTTON_OK.equals(MessageBox.query(clientId, MessageBox.Status.WARNING, title, text, new String[]{MessageBox.BUTTON_OK, buttonOk, MessageBox.BUTTON_CANCEL, buttonCancel}));
        }
        throw new InvalidParameterException("Не найден идентификатор клиента");
    }

    public boolean warning(final HttpServletRequest request, final String text, final String buttonOk, final String buttonCancel) {
        return warning(request, MessageBox.Status.WARNING.getName(), text, buttonOk, buttonCancel);
    }

    @Override
    public boolean warning(HttpServletRequest request, String text) {
        return warning(request, text, MessageBox.BUTTON_OK, MessageBox.BUTTON_CANCEL);
    }

    /**
     * The Triple supplies the text, the OK label and the Cancel label, in that order.
     */
    public boolean warningCheckDateByUpload(HttpServletRequest request, String date, String reportDate) {
        Triple<String, String, String>  query = MainLogic.getQueryTextForCheckDateByUpLoad(date, reportDate);
        return warning(request, query.getT1(), query.getT2(), query.getT3());
    }
}
