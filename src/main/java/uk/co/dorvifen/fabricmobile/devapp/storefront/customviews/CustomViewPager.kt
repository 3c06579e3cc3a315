/*
 * Adds nothing to ViewPager; layout XML inflates it through the (Context, AttributeSet)
 * constructor.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.customviews

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class CustomViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
