package uk.co.dorvifen.fabricmobile.devapp

import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

/**
 * Starts the app under Robolectric, doing the host's part only: it launches SplashActivity as
 * Android would, lets the feed (served from stubs/feed) answer, follows the activity the splash
 * starts and prints what the storefront shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next = shadowOf(splash).nextStartedActivity
        val deadline = System.currentTimeMillis() + 15000
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(splash).nextStartedActivity
        }
        checkNotNull(next) { "The splash screen started nothing: is the feed server running?" }
        val storefront = Robolectric.buildActivity(StorefrontActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val tabs = storefront.findViewById<TabLayout>(R.id.storefront_tab_layout)
        println("Storefront tabs: " + (0 until tabs.tabCount).map { tabs.getTabAt(it)?.text })
        val menu = storefront.findViewById<NavigationView>(R.id.nav_view).menu
        println("Drawer: " + (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title })
        val footer = storefront.findViewById<ImageView>(R.id.bottom_banner)
        println("Footer banner: " + if (footer.visibility == View.VISIBLE) "shown" else "hidden")
    }
}
