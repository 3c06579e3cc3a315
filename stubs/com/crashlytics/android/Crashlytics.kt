// Stand-in for Fabric's Crashlytics (com.crashlytics.android), whose repository no longer exists.
// It keeps the values it is given and crashes on request. It is not the vendor's code.
package com.crashlytics.android

class Crashlytics private constructor() {
    fun crash() {
        throw RuntimeException("This is a crash")
    }

    companion object {
        private val instance = Crashlytics()
        val values = mutableMapOf<String, String?>()

        @JvmStatic
        fun getInstance(): Crashlytics = instance

        @JvmStatic
        fun setString(key: String, value: String?) {
            values[key] = value
        }
    }
}
