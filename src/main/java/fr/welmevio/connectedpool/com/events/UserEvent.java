package fr.welmevio.connectedpool.com.events;

/**
 * Session change of the user: "login" or "logout".
 */
public class UserEvent {
    public final String type;

    public UserEvent(String type) {
        this.type = type;
    }
}
