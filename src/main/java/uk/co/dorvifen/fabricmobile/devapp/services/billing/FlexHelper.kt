package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.content.Context
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

/**
 * Tells whether the subscriber account stored in the database has a Flex ID.
 */
class FlexHelper {
    fun hasFlexId(context: Context): Boolean =
            !DatabaseController(RealmDatabaseService()).getFlexId().isNullOrEmpty()
}
