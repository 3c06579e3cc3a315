package uk.co.dorvifen.fabricmobile.devapp.services.web

import android.util.Log
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class WebServiceController(private val service: VolleyWebService) {
    companion object {
        val TAG = "Fabric." + WebServiceController::class.java.simpleName
    }

    /** Answers the parsed JSON on the main thread, or null when the request fails. */
    fun getJsonObject(url: String, callback: (JSONObject?) -> Unit) {
        service.add(JsonObjectRequest(url, { json -> callback(json) }, { error ->
            Log.e(TAG, "Fetching $url failed: $error")
            callback(null)
        }))
    }
}
