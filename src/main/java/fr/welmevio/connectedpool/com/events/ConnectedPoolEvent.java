package fr.welmevio.connectedpool.com.events;

import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

/**
 * Type 1: the pools list changed. Type 2: a pool's status was refreshed.
 */
public class ConnectedPoolEvent {
    public final ConnectedPool connectedPool;
    public final int type;

    public ConnectedPoolEvent(ConnectedPool connectedPool, int type) {
        this.connectedPool = connectedPool;
        this.type = type;
    }
}
