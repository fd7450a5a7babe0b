/*
 * Base application event that stamps each instance with a source-derived id and its creation time.
 * The id and time are combined once in the constructor into eventId, which subclasses use for
 * display.
 */
package ru.ixravik.delta.common.events;

import java.time.LocalDateTime;

import org.springframework.context.ApplicationEvent;

import ru.ixravik.delta.common.utulity.DateUtil;

public class BaseKoEvent extends ApplicationEvent {

    private final String id;
    private final LocalDateTime created;
    private final String eventId;

    
    @SuppressWarnings("rawtypes")
    public BaseKoEvent(Object source) {
        // EventObject rejects a null source with IllegalArgumentException, so the branches below
        // always have an object to inspect.
        super(source);
        if (source instanceof Thread) {
            // For a thread the id is its name, for a Class its simple name, and otherwise the
            // simple name of the source's class.
            id = ((Thread) source).getName();
        } else if (source instanceof Class) {
            id = ((Class) source).getSimpleName();
        } else {
            id = source.getClass().getSimpleName();
        }
        created = LocalDateTime.now();
        // eventId is the id, one space, then the creation time formatted by DateUtil with
        // millisecond precision.
        eventId = id + 
                " " + 
                DateUtil.fromLocalDateTime(created, "dd.MM.yyyy HH:mm:ss.SSS");
    }

    public String getId() {
        return id;
    }

    public LocalDateTime getCreated() {
        return created;
    }
    
    public String getEventId() {
        return eventId;
    }

}
