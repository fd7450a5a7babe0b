/*
 * Enumerates notification kinds, each carrying a slash-separated topic path under delta-foiv, and
 * resolves a kind back from text.
 */
package ru.ixravik.delta.foiv.common.model.notification;

public enum NoticeTopic {

    PRC_START("delta-foiv/proc/start"),
    PRC_STOP("delta-foiv/proc/stop"),
    PRC_ACTIVE("delta-foiv/proc/active"),

    WORKER_STARTING("delta-foiv/worker/starting"),
    WORKER_STARTED("delta-foiv/worker/started"),
    WORKER_STOPPING("delta-foiv/worker/stopping"),
    WORKER_STOPPED("delta-foiv/worker/stopped"),

    EDIT_BEGIN("delta-foiv/edit/begin"),
    EDIT_END("delta-foiv/edit/end"),

    MONITOR_REFRESH("delta-foiv/monitor/refresh"),
    REJECTED_REFRESH("delta-foiv/rejected/refresh"),
    INBOX_REFRESH("delta-foiv/inbox/refresh"),
    OUTBOX_REFRESH("delta-foiv/outbox/refresh"),
    TRANSFER_REFRESH("delta-foiv/transfer/refresh"),
    
    DELTA_TOKEN_FAIL("delta-foiv/deltatoken/fail"),
    TICKET_STATE("delta-foiv/ticket/state"),
    TEST("delta-foiv/test");

    private final String topic;

    private NoticeTopic(String topic){
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Matches the argument against the constant name, not the topic path: "TEST" yields TEST,
     * while "delta-foiv/test" yields null. The comparison is case-sensitive, and a null argument
     * also falls through to null, so callers must handle a null result.
     */
    public static NoticeTopic getNoticeTopic(String topic){
        for(NoticeTopic nt: NoticeTopic.values()){
            if(nt.name().equals(topic))
                return nt;
        }
        return null;
    }

}
