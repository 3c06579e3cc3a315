// Stand-in for Urban Airship's inbox message (com.urbanairship.richpush), which no registry here
// serves. It is not the vendor's code.
package com.urbanairship.richpush

class RichPushMessage(val messageId: String, var isRead: Boolean = false)
