package ru.ixravik.delta.services;

import javax.servlet.http.HttpServletRequest;

/**
 * Чтение служебных данных запроса клиента (вкладки браузера)
 */
public class RequestHelper {
    /**
     * Идентификатор клиента в заголовке запроса
     */
    private static final String X_CBR_DELTA_CLIENT_ID = "X-cbr-delta-client-id";
    /**
     * Идентификатор клиента в параметре запроса (EventSource не передаёт заголовки)
     */
    private static final String PARAMETER_CLIENT_ID = "clientId";

    /**
     * Идентификатор клиента из заголовка, иначе из параметра запроса; null, если его нет
     */
    public static String getClientId(HttpServletRequest request) {
        String clientId = request.getHeader(X_CBR_DELTA_CLIENT_ID);
        if (clientId == null || clientId.isEmpty()) {
            clientId = request.getParameter(PARAMETER_CLIENT_ID);
        }
        return clientId;
    }
}
