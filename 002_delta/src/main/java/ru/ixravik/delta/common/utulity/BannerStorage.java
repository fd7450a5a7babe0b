/*
 * Keeps a static list of rendered banner messages and serializes it to JSON. addMessage first
 * removes the linked message, then skips a non-multi message whose id is already stored, and
 * otherwise substitutes placeholders and appends the result. getMessages joins the short texts, in
 * insertion order, into one banner line cut to a maximum length and returns it together with the
 * full list.
 */
package ru.ixravik.delta.common.utulity;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BannerStorage {

    private BannerStorage() {
    }

    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Field visibility ANY lets Jackson write the getter-less fields of Msg. Because msgId is
        // excluded by @JsonIgnore, each message serializes as shortMsg and fullMsg.
        mapper.setVisibility(mapper.getVisibilityChecker().withFieldVisibility(JsonAutoDetect.Visibility.ANY));
    }

    private static final List<Msg> msgList = new LinkedList<>();

    public static class Msg{
        @JsonIgnore
        String msgId;
        String shortMsg;
        String fullMsg;

        public Msg(final String msgId, final String shortMsg, final String fullMsg ) {
            this.msgId = msgId;
            this.shortMsg = shortMsg;
            this.fullMsg = fullMsg;
        }
    }

    public static void removeMessage(String msgId) {
        msgList.removeIf(item -> item.msgId.equals(msgId));
    }

    public static void addMessage(BannerMessage msg) {
        addMessage(msg, null);
    }
    public static void addMessage(BannerMessage msg, Map<String, String> fullPars) {
        addMessage(msg, null, fullPars);
    }

    public static void addMessage(BannerMessage msg, Map<String, String> shortPars, Map<String, String> fullPars) {
        // When there is no link, getLink is null and equals(null) is false for every entry, so
        // nothing is removed.
        removeMessage(msg.getLink());
        if (msg.isMulti() || !isAlreadyStored(msg)) {
            msgList.add(new Msg(msg.getMsgId(),
                    substitutePars(msg.getShortMsg(), shortPars),
                    substitutePars(msg.getFullMsg(), fullPars)
            ));
        }
    }
    
    public static String getMessages(int maxLen) {
        String msg = "";
        String banner = msgList.stream().map(i -> i.shortMsg).collect(Collectors.joining(", ", "", ""));
        if (banner.length() > maxLen){
            // If the text is too long, it keeps maxLen-3 characters and adds "...", so the result
            // is exactly maxLen long. For example, a 12-character banner with maxLen 10 becomes 7
            // characters plus "...".
            banner = banner.substring(0, maxLen-3) + "...";
        }
        try {
            ObjectNode param = mapper.createObjectNode()
                .put("banner", banner)
                .putPOJO("messages", msgList)
            ;
            msg = mapper.writeValueAsString(param);
        } catch (JsonProcessingException ignored) {}
        return msg;
    }

    private static String substitutePars(String text, Map<String, String> pars) {
        String result = text;
        if (pars == null) return result;
        for (Map.Entry<String, String> entry : pars.entrySet()){
            // Placeholders missing from the map stay in the text unchanged. For example, "path
            // {dir}" with dir=/tmp becomes "path /tmp".
            result = result.replace ("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    private static boolean isAlreadyStored(BannerMessage msg)
    {
        return msgList.stream().anyMatch(i -> i.msgId.equals(msg.getMsgId()));
    }
}
