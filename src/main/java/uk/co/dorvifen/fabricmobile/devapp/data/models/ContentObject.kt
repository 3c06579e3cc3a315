package uk.co.dorvifen.fabricmobile.devapp.data.models

/** Display metadata of an issue; [id] is the id. */
data class ContentObject(
    val id: String = "",
    val title: String? = null,
    val thumbnail: String? = null,
)
