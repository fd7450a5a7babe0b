/*
 * Spring application event base that labels each event with its source's thread or class name and
 * its creation time, exposed separately or joined into an event id.
 */
package ru.ixravik.delta.foiv.common.events;

import java.time.LocalDateTime;

import org.springframework.context.ApplicationEvent;

import ru.ixravik.delta.foiv.common.utility.DateUtil;

public class BaseFoivEvent extends ApplicationEvent {

    String id;
    LocalDateTime created;

    public BaseFoivEvent(Object source) {
        super(source);
        if (source instanceof Thread){
            id = ((Thread) source).getName();
        } else {
            id = source.getClass().getSimpleName();
        }
        created = LocalDateTime.now();
    }

    /**
     * The id is the label, a space, then the creation time as day.month.year
     * hour:minute:second.milliseconds.
     */
    public String getEventId(){
        return id + " " + DateUtil.fromLocalDateTime(created, "dd.MM.yyyy HH:mm:ss.SSS");
    }

    public String getId(){
        return id;
    }

    public LocalDateTime getCreated() {
        return created;
    }

}
