package uk.co.dorvifen.fabricmobile.devapp.services.downloading

/** The URL without its last path segment and without a trailing slash. */
fun getParentDirectory(url: String): String = url.substringBeforeLast("/")
