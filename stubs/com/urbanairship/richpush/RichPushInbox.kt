// Stand-in for Urban Airship's message inbox (com.urbanairship.richpush), which no registry here
// serves. Messages live in memory; the inbox screen is not rebuilt. It is not the vendor's code.
package com.urbanairship.richpush

import android.util.Log

class RichPushInbox {
    interface Listener {
        fun onInboxUpdated()
    }

    private val listeners = mutableListOf<Listener>()
    private val messages = mutableListOf<RichPushMessage>()

    /** How many times the inbox screen was asked for. */
    var inboxActivityRequests = 0
        private set

    val unreadMessages: List<RichPushMessage>
        get() = messages.filter { !it.isRead }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun addMessage(message: RichPushMessage) {
        messages.add(message)
        notifyListeners()
    }

    fun startInboxActivity() {
        inboxActivityRequests++
        Log.i("Fabric.RichPushInbox", "Inbox screen requested (${unreadMessages.size} unread)")
    }

    private fun notifyListeners() {
        listeners.toList().forEach { it.onInboxUpdated() }
    }
}
