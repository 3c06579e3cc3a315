/*
 * Writes analytics events as info lines under the "Fabric.FabricEventLogger" tag. The private
 * constructor means getInstance is the only way to reach the logger, and it always gives the same
 * instance. As a result, the two attribution fields are shared by every caller.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.analytics

import android.content.Context
import android.util.Log
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue

/**
 * Writes analytics events to the log. The attribution deep link is set by whoever learns of one.
 */
class FabricEventLogger private constructor() {
    var appsFlyerAttributionDeepLink: String? = null
    var appsFlyerDeepLinkHandled = false

    fun logScreenView(name: String) {
        Log.i(TAG, "Screen view: $name")
    }

    fun logAction(category: String, action: String, label: String? = null, properties: Map<Int, String> = emptyMap()) {
        // Properties print as a map, for example {1=value}, after the label, which prints as
        // "null" when absent.
        Log.i(TAG, "Action: $category / $action / $label $properties")
    }

    fun logIssueView(contentObject: ContentObject, issue: Issue) {
        Log.i(TAG, "Issue view: ${contentObject.title} (${issue.id})")
    }

    companion object {
        val TAG = "Fabric." + FabricEventLogger::class.java.simpleName
        private val instance = FabricEventLogger()

        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): FabricEventLogger = instance
    }
}
