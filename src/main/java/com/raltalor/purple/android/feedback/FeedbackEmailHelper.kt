/*
 * Builds the subject and body of a feedback email by rendering Mustache templates with app,
 * device, connection and version details, and supplies the email configuration. Each template and
 * the configuration come first from a file found through appResourcesManager and otherwise from a
 * bundled raw resource. The first load of each is stored in a nullable field, so later calls reuse
 * it without reading again. Rendering runs on the default dispatcher and file reads run on the IO
 * dispatcher. A failure to read or parse the user configuration is reported through errorReporter,
 * and the default configuration is used instead.
 */
package com.raltalor.purple.android.feedback

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import appresources.AppResourcesManager
import com.samskivert.mustache.Mustache
import com.raltalor.purple.android.kiosk.KioskContext
import com.raltalor.purple.android.tracking.TrackingManager
import deviceid.DeviceIdManager
import dispatchers.DefaultDispatcherProvider
import dispatchers.DispatcherProvider
import errorreporting.ErrorReporter
import java.util.Locale
import kotlinx.coroutines.withContext
import logging.LoggingCompanion
import presenter.PresenterManager
import resources.R
import versioninfo.VersionBlockFormatter
import webview.WebViewPackageHelper

internal class FeedbackEmailHelper @JvmOverloads constructor(
    private val application: Application,
    private val appResourcesManager: AppResourcesManager,
    private val deviceIdManager: DeviceIdManager,
    private val kioskContext: KioskContext,
    private val presenterManager: PresenterManager,
    private val trackingManager: TrackingManager,
    private val errorReporter: ErrorReporter,
    private val dispatcherProvider: DispatcherProvider = DefaultDispatcherProvider()
) {

    companion object : LoggingCompanion() {

        /**
         * The three file names are looked up through appResourcesManager.findFile. When a file is
         * found, its contents take precedence over the matching bundled raw resource.
         */
        internal val configFileName = "email_feedback_config.json"

        internal val subjectTemplateFileName = "email_feedback_subject.mustache"

        internal val bodyTemplateFileName = "email_feedback_body.mustache"
    }

    /**
     * This field is null until the first getEmailConfig call. After that it is never reset, so the
     * configuration chosen first is kept for the life of this instance.
     */
    private var emailConfig: EmailConfig? = null

    private var emailSubject: String? = null

    private var emailBody: String? = null

    /**
     * Returns the formatted email body templated with parameters.
     */
    suspend fun formattedEmailBody(): String = withContext(dispatcherProvider.defaultDispatcher()) {
        // The first call loads the template and stores it in emailBody. Later calls reuse the
        // stored text, so a user file that changes after that first load is not picked up.
        val template = emailBody ?: loadEmailBodyTemplate()
        // Parameters are rebuilt on every call, so values such as the connection reflect the
        // current state even though the template is cached.
        Mustache.compiler()
            .g("")
            .d("")
            .b(template)
            .c(buildTemplateParams())
    }

    /**
     * Returns the formatted email subject templated with parameters.
     */
    suspend fun formattedEmailSubject(): String = withContext(dispatcherProvider.defaultDispatcher()) {
        val template = emailSubject ?: loadEmailSubjectTemplate()
        Mustache.compiler()
            .g("")
            .d("")
            .b(template)
            .c(buildTemplateParams())
    }

    /**
     * Returns the email configuration, loading and caching it on first use.
     */
    internal suspend fun getEmailConfig(): EmailConfig = emailConfig ?: loadEmailConfig()

    /**
     * The map keys are the names the templates can reference. Label values come from string
     * resources, and data values come from Build, the managers and the system services.
     */
    private fun buildTemplateParams(): Map<String, CharSequence> {
        with(application.resources) {
            // Turns "android" into "Android". The lowercase 'a' is titlecased with Locale.ROOT, so
            // the result does not depend on the device locale.
            val platformId = "android".replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString()
            }
            // When no WebView package is found this is null, and webViewVersion becomes "Unknown".
            val webViewPackageInfo = WebViewPackageHelper.getCurrentWebViewPackage(application)

            return mapOf(
                "appName" to getString(R.string.app_name),
                "appVersionLabel" to getString(R.string.feedback_app_version_label),
                "appVersion" to getString(R.string.feedback_app_version),
                "connectionLabel" to getString(R.string.feedback_connection_label),
                "connection" to getConnectionInfo(),
                "deviceIdLabel" to getString(R.string.feedback_device_id_label),
                "deviceId" to deviceIdManager.getDeviceId(),
                "deviceModelLabel" to getString(R.string.feedback_device_model_label),
                "deviceModel" to Build.MODEL,
                "deviceSectionLabel" to getString(R.string.feedback_device_section_label),
                "manufacturerLabel" to getString(R.string.feedback_manufacturer_label),
                "manufacturer" to Build.MANUFACTURER,
                "osVersionLabel" to getString(R.string.feedback_os_version_label),
                "osVersion" to "${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})",
                "purpleVersionBlock" to VersionBlockFormatter.format(
                    application,
                    kioskContext,
                    presenterManager.getVersionInfo(),
                    trackingManager.getVersionInfo()
                ),
                "platform" to platformId,
                "versionSectionLabel" to getString(R.string.feedback_version_section_label),
                "webViewVersion" to (webViewPackageInfo?.versionName ?: "Unknown"),
                "webViewVersionLabel" to getString(R.string.feedback_webview_version_label)
            )
        }
    }

    /**
     * Joins typeName and subtypeName with a space. trim drops the trailing space when the subtype
     * is empty, so "WIFI " becomes "WIFI". With no active network the result is "UNKNOWN".
     */
    private fun getConnectionInfo(): String {
        val connectivityManager =
            application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivityManager.activeNetworkInfo
        return if (info != null) {
            "${info.typeName} ${info.subtypeName}".trim()
        } else {
            "UNKNOWN"
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun loadDefaultEmailBodyTemplate(): String =
        withContext(dispatcherProvider.ioDispatcher()) {
            // This is the bundled fallback body. `use` closes the reader after the whole text is
            // read, even when reading throws.
            val rawRes = R.raw.default_feedback_email_body
            val inputStream = application.resources.openRawResource(rawRes)
            val reader = inputStream.bufferedReader()
            @Suppress("BlockingMethodInNonBlockingContext")
            reader.use { it.readText() }
        }

    @Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun loadDefaultEmailSubjectTemplate(): String =
        withContext(dispatcherProvider.ioDispatcher()) {
            val rawRes = R.raw.default_feedback_email_subject
            val inputStream = application.resources.openRawResource(rawRes)
            val reader = inputStream.bufferedReader()
            @Suppress("BlockingMethodInNonBlockingContext")
            reader.use { it.readText() }
        }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun loadDefaultEmailConfig(): EmailConfig =
        with(
            application.resources.openRawResource(
                R.raw.feedback_email_config_default
            ).bufferedReader()
        ) {
            // `use` closes the reader even if parsing fails. A parse exception here is not caught,
            // so it reaches the caller of getEmailConfig.
            use {
                EmailConfig.parse(it.readText())
            }
        }

    /**
     * The user template is tried first, and the bundled default is used only when findFile returns
     * null. Whichever is chosen is cached in emailBody.
     */
    private suspend fun loadEmailBodyTemplate(): String = withContext(dispatcherProvider.ioDispatcher()) {
        (loadUserEmailBodyTemplate() ?: loadDefaultEmailBodyTemplate()).also {
            emailBody = it
        }
    }

    /**
     * Follows the same order as the body: the user subject first, then the bundled default, with
     * the result cached in emailSubject.
     */
    private suspend fun loadEmailSubjectTemplate(): String =
        (loadUserEmailSubjectTemplate() ?: loadDefaultEmailSubjectTemplate()).also {
            emailSubject = it
        }

    /**
     * The user configuration wins unless it is missing or failed, in which case
     * loadUserEmailConfig returns null and the bundled default is parsed.
     */
    private suspend fun loadEmailConfig(): EmailConfig =
        (loadUserEmailConfig() ?: loadDefaultEmailConfig()).also {
            emailConfig = it
        }

    private suspend fun loadUserEmailSubjectTemplate(): String? =
        withContext(dispatcherProvider.ioDispatcher()) {
            // When the file is missing, findFile yields null, the whole expression is null, and
            // the caller falls back to the raw resource.
            appResourcesManager.findFile(subjectTemplateFileName)?.readText()
        }

    private suspend fun loadUserEmailBodyTemplate(): String? =
        withContext(dispatcherProvider.ioDispatcher()) {
            appResourcesManager.findFile(bodyTemplateFileName)?.readText()
        }

    private suspend fun loadUserEmailConfig(): EmailConfig? =
        withContext(dispatcherProvider.ioDispatcher()) {
            // The try covers both reading and parsing. Any exception is reported as a
            // ResourceError with the file name and null is returned, whereas a missing file
            // returns null without a report.
            try {
                appResourcesManager.findFile(configFileName)?.readText()?.let {
                    EmailConfigParser.parse(it)
                }
            } catch (e: Exception) {
                errorReporter.report(ErrorReporter.ResourceError(configFileName, e))
                // Proceed with default configuration.
                null
            }
        }
}
