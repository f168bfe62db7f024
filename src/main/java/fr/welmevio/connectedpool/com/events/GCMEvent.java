package fr.welmevio.connectedpool.com.events;

/**
 * A module-level notification, such as "updateModule", for the module with the given platform id.
 */
public class GCMEvent {
    public final String action;
    public final String idIJC;

    public GCMEvent(String action, String idIJC) {
        this.action = action;
        this.idIJC = idIJC;
    }
}
