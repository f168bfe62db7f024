package fr.welmevio.connectedpool.com.http.traitements;

/**
 * End of a Wi-Fi installation that leaves the product as an access point. Only the type is used,
 * to choose the exitWiFiInstall overload.
 */
public class InstalleWFEnAP {
}
