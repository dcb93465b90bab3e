/*
 * Immutable holder for one message entry from the server, filled once by the constructor from
 * parsed JSON and only read afterwards through its getters.
 */
package bg.dtp.ott.models;

public class Message {

    private final String subject, message, date;
    private final long id;
    private final int read;

    public Message(long id, String subject, String message, String date, int read) {
        this.subject = subject;
        this.message = message;
        this.date = date;
        this.id = id;
        this.read = read;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the stored read value unchanged, exactly as passed to the constructor.
     */
    public int isUnread() {
        return read;
    }
}
