/*
 * Handles the server's reply to a backup removal. A reply with an "err" key fails the coroutine
 * with ResponseException. Otherwise the matching backup is removed from the device's locally
 * stored backups before the coroutine resumes.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONException
import org.json.JSONObject

internal class RemoveModuleBackupResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val device: Product,
    private val backupJson: JSONObject,
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        } else {
            val backups = DataManager.getInstance().loadProductBackups(device)
            val backupsList = arrayListOf<JSONObject>()

            // A missing "values" array leaves the list empty, and entries that are not JSON
            // objects are skipped.
            backups.optJSONArray("values")?.let {
                for (i in 0 until it.length()) {
                    it.optJSONObject(i)?.let { backup -> backupsList.add(backup) }
                }
            }

            try {
                // Every stored backup whose "id" equals the removed one's is dropped, so
                // duplicates go as well.
                val filteredBackups = backupsList.filter {
                    it.optString("id") == backupJson.optString("id")
                }

                for (backup in filteredBackups) {
                    backupsList.remove(backup)
                }

                backups.put("values", backupsList)

                DataManager.getInstance().saveProductBackups(device, backups)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Success is reported even when a JSONException was caught above, so a failed local
            // save never reaches the caller.
            continuation.resume(Result.success(Unit))
        }
    }
}
