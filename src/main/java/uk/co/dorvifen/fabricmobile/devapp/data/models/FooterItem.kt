package uk.co.dorvifen.fabricmobile.devapp.data.models

/** A footer banner: [link] holds a legacy issue id for the "buy" and "specialbuy" actions. */
data class FooterItem(
    val action: String? = null,
    val link: String? = null,
    val adaptDeepLink: String? = null,
    val filePath: String = "",
    val filePathMobile: String = "",
)
