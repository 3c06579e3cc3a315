package uk.co.dorvifen.fabricmobile.devapp.data.models

import com.google.gson.JsonObject

/** A screen described by the feed and reached from the drawer item titled [menuString]. */
data class DynamicScreen(
    val id: String = "",
    val menuString: String = "",
    val screenJson: JsonObject? = null,
)
