/*
 * Lets a type expose an optional installation guide URL, which may be null.
 */
package fr.welmevio.connectedpool.activities

interface InstallationGuideURL {
    var installationGuideURL: String?
}
