/*
 * Sends the two customer requests through the app's shared request queue and turns each JSON reply
 * into a callback or a popup. A reply carrying an "err" key counts as a failure even when the HTTP
 * call succeeded, while transport errors go straight to errorRunnable. The lookup sends the user
 * token and hands the reply to the settings activity. Creation sends the app token, first fetching
 * one through getAppToken when it is empty, and maps known error codes to specific popups.
 */
package fr.welmevio.connectedpool.com.web.networking

import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.BaseActivity
import fr.welmevio.connectedpool.activities.PoolSettingsActivity
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import org.json.JSONException
import org.json.JSONObject

/**
 * Performs HTTP requests related to Customers.
 */
object NetworkingCustomer : Networking() {
    //region POST / GET REQUESTS - Waterair

    /**
     * Gets customer of Waterair related to an user.
     */
    fun getWaterairCustomer(activity: PoolSettingsActivity, params: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val jsonRequest = WebConstants.createWebRequest(54, Response.Listener { response ->
            if(response.opt("err") != null) {
                // An error reply skips setWaterairCustomerData, so the activity keeps whatever
                // customer data it held before.
                errorRunnable?.run()
                return@Listener
            }

            // The whole reply is stored in the activity before successRunnable runs, so the
            // success callback can rely on that data being set.
            activity.setWaterairCustomerData(response)

            successRunnable?.run()
        }, Response.ErrorListener { errorRunnable?.run() })

        // Uses the user token, whereas createCustomer authenticates with the app token.
        jsonRequest.addHeaders(hashMapOf(Pair("Authorization", App.getInstance().userToken)))
        jsonRequest.addParams(params)

        App.getInstance().addToRequestQueue(jsonRequest)
    }


    /**
     * Creates a new Customer for Waterair.
     *
     * @param activity        Activity from which the request is made.
     * @param successRunnable Called when the customer is created.
     * @param errorRunnable   Called when there is a connection error.
     */
    fun createCustomer(activity: BaseActivity?, params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) {

        // The request is wrapped in a Runnable so it can run at once or after getAppToken
        // completes. Because appToken is read only when the Runnable runs, the header picks up a
        // freshly fetched token.
        val realRequest = Runnable {
            val jsonRequest = WebConstants.createWebRequest(3, Response.Listener { response ->

                if (response.opt("err") != null) {

                    // API Error
                    val errorCode = response.optJSONObject("err").optString("code", "")
                    if (errorCode == null) {
                        App.getInstance().infoManager.showPopupCross(activity as AppCompatActivity?, App.getInstance().getString(R.string.errorInternetNotAvailable))
                        return@Listener
                    }

                    // Specific error codes
                    when (errorCode) {
                        "model_validation_error", "waterair_email_or_customer_id_already_exists" ->
                            try {
                                // Shows the email read from params.customer.email. If params lacks
                                // that path, the JSONException is printed and no popup is shown.
                                App.getInstance().infoManager.showPopupCross(activity as AppCompatActivity?, String.format(App.getInstance().getString(R.string.errorEmailAlreadyInUse), params.getJSONObject("customer").getString("email")))
                                return@Listener
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                return@Listener
                            }

                        "waterair_email_customer_id_pair_does_not_exist" -> {
                            App.getInstance().infoManager.showPopupCross(activity as AppCompatActivity?, App.getInstance().getString(R.string.yourEmailAndCustomerNumberDontMatch))
                            return@Listener
                        }

                        "waterair_invalid_email" -> {
                            App.getInstance().infoManager.showPopupCross(activity as AppCompatActivity?, App.getInstance().getString(R.string.invalidEmail))
                            return@Listener
                        }
                    }

                    // Any other error
                    App.getInstance().infoManager.showPopupCross(activity as AppCompatActivity?, App.getInstance().getString(R.string.errorInternetNotAvailable))

                    return@Listener
                }

                // Reached only when the reply has no "err" key.
                successRunnable?.run()
            }, Response.ErrorListener { errorRunnable?.run() })

            // Adds the app token to the request headers
            jsonRequest.addHeaders(hashMapOf(Pair("Authorization", App.getInstance().appToken)))
            jsonRequest.addParams(params)

            // Adds the request to the request queue
            App.getInstance().addToRequestQueue(jsonRequest)
        }


        // With an empty app token, getAppToken runs first. Its success runs the real request, and
        // its failure calls the same errorRunnable as a connection error.
        if (App.getInstance().appToken.isEmpty()) {
            getAppToken (successRunnable = { realRequest.run() }, errorRunnable = { errorRunnable?.run() })
        }
        else {
            realRequest.run()
        }
    }

    //endregion
}
