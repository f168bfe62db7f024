package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.com.http.Hotspot;

import java.util.ArrayList;

/**
 * Data gathered while installing a product: the Wi-Fi hotspots its last scan found.
 */
public class InstallationData {

    public ArrayList<Hotspot> listeHotSpots;

    public InstallationData() {
        listeHotSpots = new ArrayList<>();
    }
}
