// Stand-in for Urban Airship's UAirship (com.urbanairship), which no registry here serves.
// Written from the app's own calls; it is not the vendor's code.
package com.urbanairship

import com.urbanairship.richpush.RichPushInbox

class UAirship private constructor() {
    val inbox = RichPushInbox()

    companion object {
        private val instance by lazy { UAirship() }

        @JvmStatic
        fun shared(): UAirship = instance
    }
}
