package fr.welmevio.connectedpool.com.http;

import java.util.ArrayList;

/**
 * HTTP link shared by every product. listeIDsServeur holds the serial numbers of the modules the
 * server reports as reachable through it.
 */
public class HTTP_BaseLink {
    private static HTTP_BaseLink instance;

    public ArrayList<String> listeIDsServeur = new ArrayList<>();

    public static synchronized HTTP_BaseLink getInstance() {
        if (instance == null)
            instance = new HTTP_BaseLink();
        return instance;
    }

    public void clearAllLists() {
        listeIDsServeur.clear();
    }
}
