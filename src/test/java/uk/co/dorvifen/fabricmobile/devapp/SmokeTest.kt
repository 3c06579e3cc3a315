package uk.co.dorvifen.fabricmobile.devapp

import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun storefrontShowsTheFeedsTabs() {
        val activity = startStorefront().get()
        assertEquals(4, activity.findViewById<TabLayout>(R.id.storefront_tab_layout).tabCount)
    }
}
