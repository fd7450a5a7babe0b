/*
 * Shows a dialog to a user and blocks the calling thread until the user's choice comes back. When
 * the JVM-run flag is set, the dialog is drawn locally with Swing. Otherwise send validates the
 * request, stores a Dialog under a process id, announces it through the notification service and
 * waits. The client then reads the dialog as JSON through getElements and answers through
 * setResult, both looked up by that id. The Dialog's single-permit semaphore is taken in its
 * constructor, so waitSelect stays blocked until setResult releases it, and send removes the entry
 * when it returns.
 */
package ru.ixravik.delta.core.services;

import java.awt.GridLayout;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.base.JsonStringBuilder;
import ru.ixravik.delta.core.Config;
import ru.ixravik.delta.exception.CancelByUserException;

public class MessageBox {
    private static final Logger log = LoggerFactory.getLogger(MessageBox.class);

    public static final String BUTTON_OK = "OK";
    public static final String BUTTON_CANCEL = "CANCEL";
    public static final String BUTTON_CLOSE = "CLOSE";  // спец. кнопка
    public static final String ERROR = "0";
    public enum Status {
        INFO("Информация"),
        WARNING("Предупреждение"),
        ERROR("Ошибка");

        private final String name;
        Status(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Buttons are kept as a flat array of id/label pairs, e.g. {OK, "Ок", CANCEL, "Отменить"}.
     * Only one of text, values or xsd is rendered, checked in that order.
     */
    private static class Dialog {
        final AsyncProcessReport report;
        final Status status;
        final String title;
        final String text;
        final String[] values;
        final String xsd;
        final String[] buttons;

        /**
         * One permit, taken by the constructor, so the later acquire in waitSelect blocks until
         * setResult releases it.
         */
        private final Semaphore waitResult = new Semaphore(1);
        /**
         * Written by the thread calling setResult and read by the waiting thread after it wakes.
         */
        private volatile String result = ERROR;

        private Dialog(AsyncProcessReport report, Status status, String title, String text, String[] values, String xsd, String[] buttons) {
            this.report = report;
            this.status = status;
            this.title = (title != null) ? title : "";
            this.text = text;
            this.values = values;
            this.xsd = xsd;
            // Without explicit buttons a WARNING gets OK and CANCEL, and every other status gets
            // only OK. Buttons the caller supplies are validated in send, not here.
            if (buttons != null) {
                this.buttons = buttons;
            }
            else {
                if (status.equals(Status.WARNING)) {
                    this.buttons = new String[] {BUTTON_OK, "Ок", BUTTON_CANCEL, "Отменить"};
                }
                else {
                    this.buttons = new String[] {BUTTON_OK, "Ок"};
                }
            }
            acquire();
        }

        /**
         * Flags the report as waiting for a response, then blocks. An interrupt while blocked
         * becomes a CancelByUserException.
         */
        public String waitSelect() {
            if (report != null) {
                report.setWaitResponse(true);
            }
            acquire();
            if (log.isDebugEnabled() && Config.isRunJVM()) {
                log.debug("Выбор пользователя: '{}'", result);
            }
            return result;
        }

        public String getElements() {
            JsonStringBuilder sb = new JsonStringBuilder()
                    .begin()
                    .append("status", status)
                    .append("title", title);
            if (text != null) {
                sb.append("text", text);
            }
            else if (values != null) {
                sb.appendArray("list", values);
            }
            else if (xsd != null) {
                sb.append("xsd", xsd);
            }
            sb.beginArray("buttons");
            // Advances by two per pass because buttons[i++] is evaluated twice. The id becomes the
            // key and the label the value of one nested object, so {OK, "Ок"} gives a single entry
            // keyed OK.
            for (int i = 0; i < buttons.length; ) {
                sb.begin()
                    .append(buttons[i++], buttons[i++])
                  .end();
            }
            sb.endArray();

            return sb.end().toString();
        }

        public void setResult(String result) {
            if (report != null) {
                report.setWaitResponse(false);
            }
            // A CLOSE from the client is mapped to a real button. A WARNING always gets CANCEL.
            // Any other dialog gets CANCEL if it has a CANCEL id, and OK if it does not.
            if (result.equals("CLOSE")) {
                if (Status.WARNING.equals(status)) {
                    result = "CANCEL";
                }
                else {
                    result = (findButton(BUTTON_CANCEL, buttons)) ? "CANCEL" : BUTTON_OK;
                }
            }
            this.result = result;
            waitResult.release();
        }

        private void acquire() {
            try {
                waitResult.acquire();
            } catch (InterruptedException e) {
                throw new CancelByUserException();
            }
        }
    }

    private static class MessageBoxException extends Exception {
        MessageBoxException(String format, Object... args) {
            // Formats only when arguments are given, so a message with a literal % and no args is
            // used as it stands.
            super((args.length == 0) ? format : String.format(format, args));
        }
    }

    // Хранилище активных запросов: processId -> Dialog
    private static final Map<String, Dialog> storage = new ConcurrentHashMap<>();

    /**
     * Asks for a choice among values as a WARNING. In the Swing path the answer is the 1-based
     * index of the chosen item.
     */
    public static String query(AsyncProcessReport report, final String clientId, String username, String code, String date, String bik, final String title, final String[] values, final String[] buttons) {
        return send(report, clientId, username, code, date, bik, Status.WARNING , title, null, values, null, buttons);
    }

    public static String query(AsyncProcessReport report, final String clientId, String username, String code, String date, String bik, final Status status, final String title, final String text, final String[] buttons) {
        return send(report, clientId, username, code, date, bik, status, title, text, null, null, buttons);
    }

    public static String query(final String clientId, final Status status, final String title, final String text, final String[] buttons) {
        return send(null, clientId, null, null, null, null, status, title, text, null, null, buttons);
    }

    /**
     * Passes the xsd content as text when the check failed and as the xsd field when it passed, so
     * the client gets it under a different key. Answering CANCEL aborts with
     * CancelByUserException.
     */
    public static void query_xsd(AsyncProcessReport report, final String clientId, String username, String code, String date, String bik, final String xsd, boolean success) {
        String result = send(report, clientId, username, code, date, bik, Status.WARNING , "Результат контроля по xsd схеме", (success) ? null : xsd, null, (success) ? xsd : null, new String[] {BUTTON_OK, "Продолжить загрузку", BUTTON_CANCEL, "Отменить"});
        if (BUTTON_CANCEL.equals(result)) {
            throw new CancelByUserException();
        }
    }

    /**
     * Called on the client's side with the process id that send announced. An id that is unknown
     * or already finished throws.
     */
    static String getElements(final String processId) throws Exception {
        return findDialog(processId).getElements();
    }

    static void setResult(final String processId, String result) throws Exception {
        findDialog(processId).setResult(result);
    }

    /**
     * Text becomes an HTML label with newlines turned into breaks. Otherwise, and values must then
     * be non-null, the values fill a single-selection list with the first item preselected. Only
     * WARNING offers OK and Cancel. The result is OK for a confirmed text dialog, or the 1-based
     * selected index for a list (the third item gives "3"). Anything else gives CANCEL.
     */
    private static String show(final Status status, final String title, final String text, final String[] values) {
        JList<String> list = null;

        JPanel panel = new JPanel(new GridLayout(1,1));
        if (text != null) {
            panel.add(new JLabel("<html>" + text.replace("\n","<br>") + "</html>"));
        }
        else {
            DefaultListModel<String> listModel = new DefaultListModel<>();

            for (int i = 0; i < values.length; i++) {
                listModel.addElement(values[i]);
            }
            list = new JList<String>(listModel);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setSelectedIndex(0);
            list.setVisibleRowCount(6);
            panel.add(new JScrollPane(list));
        }

        int iconId;
        switch (status){
            case ERROR: { iconId = JOptionPane.ERROR_MESSAGE; break; }
            case INFO: { iconId = JOptionPane.INFORMATION_MESSAGE; break; }
            case WARNING: { iconId = JOptionPane.WARNING_MESSAGE; break; }
            default: { iconId = JOptionPane.PLAIN_MESSAGE; break; }
        }

        if (JOptionPane.showConfirmDialog(null, panel, (title != null) ?  title : "Выбор режима", (iconId == JOptionPane.WARNING_MESSAGE) ? JOptionPane.OK_CANCEL_OPTION : JOptionPane.DEFAULT_OPTION, iconId) == JOptionPane.OK_OPTION) {
            if (list == null) {
                return BUTTON_OK;
            }
            int index = list.getSelectedIndex();
            if (index != -1) {
                return String.valueOf(index + 1);
            }
        }
        return BUTTON_CANCEL;
    }

    private static String send(AsyncProcessReport report, final String clientId, String username, String code, String date, String bik, final Status status, final String title, final String text, final String[] values, final String xsd, final String[] buttons) {
        // In JVM-run mode nothing is stored or sent, and xsd is shown as plain text.
        if (ConfigX.runJVM) {
            return show(status, title, (text != null) ? text : xsd, values);
        }

        // Reusing the report's process id ties the dialog to the running process. Without a report
        // a random UUID is used.
        final String processId = (report != null) ? report.getProcessId() : UUID.randomUUID().toString();
        try {
            // Validation failures do not throw. They are logged and returned as an "Ошибка: ..."
            // string, which callers comparing against OK or CANCEL see as neither.
            if (clientId == null) {
                throw new MessageBoxException("Отсутствует идентификатор получателя");
            }

            if ((text == null) && (values == null) && (xsd == null)) {
                throw new MessageBoxException("Тип диалогового окна должен быть определён");
            }

            // Explicit buttons must be a non-empty, even-length id/label list. A WARNING needs
            // both the OK and CANCEL ids, and any other status needs at least one.
            // {"OK","Да","SKIP","Пропустить"} passes for INFO but fails for WARNING.
            if (buttons != null) {
                if (buttons.length == 0) {
                    throw new MessageBoxException("Отсутствует описание кнопок");
                }
                else if (buttons.length % 2 == 1) {
                    throw new MessageBoxException("Требуется парное определение кнопок (ИД/НАИМЕНОВАНИЕ): %s", String.join(",", buttons));
                }
                else {
                    if (Status.WARNING.equals(status)) {
                        if (!findButton(BUTTON_OK, buttons) || !findButton(BUTTON_CANCEL, buttons)) {
                            throw new MessageBoxException("Для предупреждения минимальный набор кнопок: %s, %s", BUTTON_OK, BUTTON_CANCEL);
                        }
                    }
                    else {
                        if (!findButton(BUTTON_OK, buttons) && !findButton(BUTTON_CANCEL, buttons)) {
                            throw new MessageBoxException("Для статуса %s кнопка %s/%s должна быть обязательно", status, BUTTON_OK, BUTTON_CANCEL);
                        }
                    }
                }
            }

            // The Dialog goes into storage before the notification is sent, so the client's
            // getElements and setResult can already find it.
            Dialog dialogInfo = new Dialog(report, status, title, text, values, xsd, buttons);
            storage.put(processId, dialogInfo);

            // The short notification is used only when username, code, date and bik are all null.
            if ((username == null) && (code == null) && (date == null) && (bik == null)) {
                ConfigX.notificationService.messageBox(clientId, processId);
            }
            else {
                ConfigX.notificationService.messageBox(clientId, username, code, date, bik, processId);
            }
            if (log.isDebugEnabled()) {
                log.info("Ожидание действий пользователя");
            }
            return dialogInfo.waitSelect();
        }
        catch (MessageBoxException e) {
            log.error(e.getMessage());
            return "Ошибка: " + e.getMessage();
        }
        finally {
            // Runs on every exit, including an interrupt, so a finished or failed dialog can no
            // longer be answered.
            storage.remove(processId);
        }
    }

    private static Dialog findDialog(final String processId) throws Exception {
        Dialog dialog = storage.get(processId);
        if (dialog == null) {
            log.error("Запрос не найден processId={}", processId);
            throw new Exception("Запрос не найден");
        }
        return dialog;
    }

    /**
     * Checks ids only. The i++ in the condition plus the loop's own step skip the labels, so
     * {"X","OK"} returns false for OK.
     */
    private static boolean findButton(final String id, final String[] buttons) {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i++].equals(id)) {
                return true;
            }
        }
        return false;
    }
}
