/*
 * Adds nothing to SwipeRefreshLayout; layout XML inflates it through its (Context, AttributeSet)
 * constructor.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.customviews

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class CustomSwipeLayout(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs)
