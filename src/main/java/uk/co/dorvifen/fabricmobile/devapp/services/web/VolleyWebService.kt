package uk.co.dorvifen.fabricmobile.devapp.services.web

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache

/**
 * Every instance shares one process-wide queue, started on first use. Responses are delivered on
 * the main thread.
 */
class VolleyWebService {
    companion object {
        private val queue: RequestQueue by lazy {
            RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() }
        }
    }

    fun <T> add(request: Request<T>) {
        queue.add(request)
    }
}
