package uk.co.dorvifen.fabricmobile.devapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.legacy.LegacyPdfIssue
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

/**
 * Serves stubs/feed on the port that R.string.feed_url names, as the feed server would. The server
 * is kept in the system properties, so every Robolectric sandbox of the run shares the one server.
 */
object FeedServer {
    private const val KEY = "devapp.feedServer"

    fun start() {
        if (System.getProperties()[KEY] != null) return
        System.getProperties()[KEY] = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
            createContext("/") { exchange ->
                val file = File("stubs/feed" + exchange.requestURI.path)
                val body = if (file.isFile) file.readBytes() else null
                exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
    }

    fun stop() {
        (System.getProperties().remove(KEY) as HttpServer?)?.stop(0)
    }
}

val appContext: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper (Volley's answers, local broadcasts, posted work) until [done] or 30 s. */
fun idleUntil(done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 30000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > deadline) return false
        Thread.sleep(20)
    }
}

/** Drops the local receivers that earlier tests' activities left: the next getInstance makes a new manager. */
fun dropStaleLocalReceivers() = LocalBroadcastManager::class.java.getDeclaredField("mInstance").run { isAccessible = true; set(null, null) }

/** Collects the local broadcasts of the given actions. */
class Broadcasts(vararg actions: String) {
    val received = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { received.add(intent) }
    }

    init {
        val filter = IntentFilter()
        actions.forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter)
    }

    fun actions() = received.map { it.action }
}

/** Reads the sample feed into the database as the splash screen does; answers the feed's broadcast. */
fun loadFeed(): String? {
    FeedServer.start()
    val answers = Broadcasts("finishedRefreshing", "finishedRefreshingNoChanges", "NoConnection")
    FeedManager().readFeeds(appContext, true)
    idleUntil { answers.received.isNotEmpty() }
    return answers.actions().firstOrNull()
}

/** The storefront as the splash screen opens it once the feed is in. */
fun startStorefront(intent: Intent = Intent(appContext, StorefrontActivity::class.java)): ActivityController<StorefrontActivity> {
    loadFeed()
    val controller = Robolectric.buildActivity(StorefrontActivity::class.java, intent).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

/** Marks the feed's issue 1001 (legacy id 101) as downloaded into issues/legacy/101; answers that folder. */
fun downloadedIssue101() = File(appContext.filesDir, "issues/legacy/101").also {
    val db = DatabaseController(RealmDatabaseService())
    db.addLegacyIssue(LegacyPdfIssue("1001", 101, File("stubs/feed/issue1/manifest.json").readText(), it.path))
    db.updateIssue(db.getIssue("1001")!!.apply { legacyRootDirectory = it; downloadStatus = Issue.DownloadStatus.DOWNLOADED })
}.path
