/*
 * Event asking the application to stop, carrying a reason message and whether the database was
 * valid at that moment.
 */
package ru.ixravik.delta.common.events;

public class StopApplicationKoEvent extends BaseKoEvent {
	
    private final boolean dbValid;
	private final String message;
	
	public StopApplicationKoEvent(Object source, String message, boolean dbValid) {
	    super(source);
		this.message = message;
		this.dbValid = dbValid;
	}
	
    public StopApplicationKoEvent(Object source, String message) {
       // The shorter constructor treats the database as valid.
       this(source, message, true);
    }

	@Override
	public String toString() {
		// Renders as "<eventId>: <message> (db ok)", or "(no db)" when dbValid is false.
		return String.format("%s: %s (%s)", getEventId(), message, (dbValid ? "db ok" : "no db"));
	}

    public boolean isDbValid() {
        return dbValid;
    }

    public String getMessage() {
        return message;
    }
}
