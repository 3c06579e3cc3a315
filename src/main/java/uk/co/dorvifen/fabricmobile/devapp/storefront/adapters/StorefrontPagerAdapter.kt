package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontWebViewFragment

class StorefrontPagerAdapter(fm: FragmentManager, private var tabs: List<StorefrontTab>, private val moreFromUsUrl: String) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * The More tab shows the "more from us" page; every other tab shows its own URL.
     */
    override fun getItem(position: Int): Fragment {
        val tab = tabs[position]
        val url = if (tab.displayType == StorefrontTabDisplayType.MORE) moreFromUsUrl else tab.url ?: ""
        return StorefrontWebViewFragment.newInstance(url, tab)
    }

    override fun getCount(): Int = tabs.size

    override fun getPageTitle(position: Int): CharSequence = tabs[position].title

    // Every page is rebuilt when the data set changes.
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    fun changeDataset(tabs: List<StorefrontTab>) {
        this.tabs = tabs
        notifyDataSetChanged()
    }
}
