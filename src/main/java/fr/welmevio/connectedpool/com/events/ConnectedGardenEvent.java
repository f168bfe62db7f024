package fr.welmevio.connectedpool.com.events;

import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;

/**
 * Type 1: the gardens list changed. Type 2: a garden's status was refreshed.
 */
public class ConnectedGardenEvent {
    public final ConnectedGarden connectedGarden;
    public final int type;

    public ConnectedGardenEvent(ConnectedGarden connectedGarden, int type) {
        this.connectedGarden = connectedGarden;
        this.type = type;
    }
}
