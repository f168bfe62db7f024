/*
 * Volley success callback for the installation-guide URL. When the calling activity implements
 * InstallationGuideURL, the reply's url is stored on it, with JSON null mapped to Kotlin null.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.activities.BaseActivity
import fr.welmevio.connectedpool.activities.InstallationGuideURL
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONException
import org.json.JSONObject

internal class InstallationGuideURLResponseListener(
    val continuation: Continuation<Result<Unit>>,
    val activity: BaseActivity
): Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") == null) {
            try {
                // Other activities get nothing stored but still resume with success.
                if (activity is InstallationGuideURL) {
                    activity.installationGuideURL = response.getString("url")
                    // getString returns the text "null" for a JSON null value, so that literal is
                    // turned back into a real null.
                    if (activity.installationGuideURL == "null") {
                        activity.installationGuideURL = null
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            continuation.resume(Result.success(Unit))
        } else {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        }
    }
}
