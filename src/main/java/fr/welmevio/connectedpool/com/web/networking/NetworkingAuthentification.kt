/*
 * Sends authentication-related web requests: login token retrieval, logout, password reset, and
 * registering or removing the push-notification token. Each method builds a request with
 * WebConstants.createWebRequest from an integer code, a success lambda and an error lambda. It
 * then adds headers and JSON params and hands the request to the App request queue, so every
 * result arrives asynchronously. State is shared through the App singleton. getUserToken writes
 * userToken, which logout and both FCM calls send as Authorization. requestNewPassword relies on
 * appToken, and fcmToken is read and written by logout, the FCM calls and storeRegistrationId.
 */
package fr.welmevio.connectedpool.com.web.networking

import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.ServerError
import com.android.volley.VolleyError
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.BaseActivity
import fr.welmevio.connectedpool.com.events.UserEvent
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

object NetworkingAuthentification : Networking(){

    /**
     * Success needs a response with no "err" key plus both token_type and access_token; for
     * example, "Bearer" and "abc" are stored as "Bearer abc".
     */
    fun getUserToken(activity:BaseActivity?, params:JSONObject?, successRunnable:Runnable?, errorRunnable:Runnable?) {
        val request = WebConstants.createWebRequest(
            1,
            { response: JSONObject? ->
                val error = response!!.opt("err")
                // opt returns null only for a missing key, so any "err" value, even JSON null or
                // false, counts as failure.
                if (error != null) {
                    errorRunnable?.run()
                    return@createWebRequest
                }
                var token = ""
                try {
                    // If either key is missing, getString throws and userToken keeps its previous
                    // value.
                    token = response.getString("token_type") + " " + response.getString("access_token")
                } catch (e: JSONException) {
                    errorRunnable?.run()
                    return@createWebRequest
                }
                App.getInstance().userToken = token
                successRunnable?.run()
            },
            { error: VolleyError? ->
                errorRunnable?.run()
                if (error is ServerError) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 500) {
                            App.getInstance().infoManager.showPopupCross(activity as AppCompatActivity?, App.getInstance().getString(R.string.errorWrongLoginPasswordCombo))
                        } else {
                            App.getInstance().infoManager.showPopupCross(activity as AppCompatActivity?, App.getInstance().getString(R.string.errorInternetNotAvailable))
                        }
                    }
                } else {
                    App.getInstance().infoManager.showPopupCross(activity as AppCompatActivity?, App.getInstance().getString(R.string.errorInternetNotAvailable))
                }
            })
        val headers = HashMap<String, String>()
        // With the literals as written, only the first branch matches. Each branch sends "Basic "
        // plus the Base64 of the chosen string resource's UTF-8 bytes.
        try {
            // Basic credentials depend on the build environment
            when {
                "Production" == "Production" -> {
                    headers["Authorization"] = "Basic " + Base64.encodeToString(App.getInstance().resources.getString(R.string.codeUtf8_prod).toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
                }
                "Production" == "PP" -> {
                    headers["Authorization"] = "Basic " + Base64.encodeToString(App.getInstance().resources.getString(R.string.codeUtf8_staging).toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
                }
                "Production" == "Q" -> {
                    headers["Authorization"] = "Basic " + Base64.encodeToString(App.getInstance().resources.getString(R.string.codeUtf8_test).toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
                }
                "Production" == "D" -> {
                    headers["Authorization"] = "Basic " + Base64.encodeToString(App.getInstance().resources.getString(R.string.codeUtf8_dev).toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
                }
            }
        } catch (e: UnsupportedEncodingException) {
        }
        // The request is only queued here; neither callback has run when this method returns.
        request.addHeaders(headers)
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Local session state is cleared immediately, before the server answers, so
     * UserEvent("logout") listeners see a logged-out app whatever the outcome. fcmToken is blanked
     * only if the server call succeeds, and failures are ignored.
     */
    fun logout() {
        val request = WebConstants.createWebRequest(
            16,
            { _: JSONObject? ->
                App.getInstance().fcmToken = ""
            },
            { })
        val headers: MutableMap<String, String> = HashMap()
        // userToken is read here before it is cleared below; clearing it first would send an empty
        // Authorization header.
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)
        val params = JSONObject()
        try {
            params.put("token", App.getInstance().fcmToken)
            params.put("topic", "pt.cudell.bluezone")
        } catch (e: JSONException) {
        }
        request.addParams(params)
        App.getInstance().userToken = ""
        App.getInstance().userJSON = JSONObject()
        App.getInstance().clearCurrents()
        EventBus.getDefault().post(UserEvent("logout"))
        App.getInstance().addToRequestQueue(request)
    }


    /**
     * Needs appToken for Authorization. When appToken is empty, getAppToken is called first and
     * the request runs from its success callback. If that fetch fails, errorRunnable runs and no
     * request is sent.
     */
    fun requestNewPassword(emailValue: String?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val runnable = Runnable {
            val request = WebConstants.createWebRequest(
                23,
                { _: JSONObject? ->
                    successRunnable?.run()
                },
                { _: VolleyError? ->
                    errorRunnable?.run()
                })
            val headers: MutableMap<String, String> = HashMap()
            headers["Authorization"] = App.getInstance().appToken
            request.addHeaders(headers)
            val params = JSONObject()
            try {
                // On Android's JSONObject, putting a null value removes the key, so a null email
                // sends params without "email".
                params.put("email", emailValue)
            } catch (e: JSONException) {
            }
            request.addParams(params)
            App.getInstance().addToRequestQueue(request)
        }
        if (App.getInstance().appToken.isEmpty()) getAppToken(Runnable { runnable.run() }, Runnable { errorRunnable?.run() }) else runnable.run()
    }

    /**
     * Uses the same request code and body as logout. On success the stored token is blanked
     * through storeRegistrationId(""); on failure it is kept.
     */
    fun removeFCMToken() {
        val request = WebConstants.createWebRequest(
            16,{ _: JSONObject? -> storeRegistrationId("") }
        ) { }
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)
        val params = JSONObject()
        try {
            params.put("token", App.getInstance().fcmToken)
            params.put("topic", "pt.cudell.bluezone")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    /**
     * The token is stored locally only after the server accepts it, so a failed registration
     * leaves the previous fcmToken in place.
     */
    fun registerFCMToken(token: String?) {
        val request = WebConstants.createWebRequest(
            15,
            { _: JSONObject? -> storeRegistrationId(token) })
        { }
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)
        val params = JSONObject()
        try {
            params.put("token", token)
            params.put("topic", "pt.cudell.bluezone")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }


    /**
     * Writes App.fcmToken, which internalRegistrationId reads back and the register, remove and
     * logout requests send as "token".
     */
    fun storeRegistrationId(regId: String?) {
        App.getInstance().fcmToken = regId
    }

    val internalRegistrationId: String?
        get() = App.getInstance().fcmToken
}
