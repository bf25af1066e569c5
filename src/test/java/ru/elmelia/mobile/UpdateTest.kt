/*
 * Tests the in-app update flow and WebView downloads under Robolectric. offer serves an update
 * whose sha256 and size match a small fake APK, sets whether installs may be requested and forces
 * a check. The tests cover the following: a click downloads and verifies the file, then asks to
 * install it through the FileProvider, and a second click reuses the file. A bad digest deletes
 * the file and resets the card. Without install permission the settings screen opens first.
 * Switching servers clears the offer and queries the new server. A page download goes to
 * DownloadManager with session headers, while a blob: URL opens another activity.
 */
package ru.elmelia.mobile

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings
import android.webkit.CookieManager
import android.widget.EditText
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = TestServer()
    private val apk = "PK fake apk".toByteArray()
    /**
     * Uppercase hex, two digits per byte, so the digest is 64 characters and has the same form as
     * the JSON field.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }

    @After
    fun stop() = server.server.shutdown()

    private fun offer(digest: String = sha, canInstall: Boolean = true): MainActivity {
        server.routes["/api/mobile/update"] = MockResponse()
            .setBody("""{"version":"1.1.0","url":"/d/blyp.apk","sha256":"$digest","size":${apk.size}}""")
        server.routes["/d/blyp.apk"] = MockResponse().setBody(Buffer().write(apk))
        clearFileProviderCache()
        val activity = startApp(server).get()
        // This is set after the start but before the check, so the whole update flow sees the
        // chosen permission.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(canInstall)
        activity.checkForUpdate(true)
        waitUntil { activity.latestUpdate != null }
        return activity
    }

    /**
     * Each takeRequest consumes what it returns, and a 200 ms gap ends the sequence. A later call
     * therefore sees only requests made since the previous one.
     */
    private fun paths() = generateSequence { server.server.takeRequest(200, TimeUnit.MILLISECONDS) }.map { it.path }.toList()

    /**
     * The shadow hands back the next intent started for a result and drops it, so consecutive
     * calls see consecutive launches.
     */
    private fun installIntent(activity: MainActivity) = shadowOf(activity).nextStartedActivityForResult.intent

    @Test
    fun updateButtonDownloadsTheCheckedApkAndInstallsItWithoutDownloadingAgain() {
        val activity = offer()
        activity.binding.updateButton.performClick()
        waitUntil { activity.pendingApkFile != null }
        val install = installIntent(activity)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("ru.elmelia.mobile.fileprovider", install.data!!.authority)
        assertArrayEquals(apk, activity.pendingApkFile!!.readBytes())
        // Exactly one fetch of the APK path, drained here so the second click's check starts
        // empty.
        assertEquals(1, paths().count { it == "/d/blyp.apk" })

        // The second click opens the same content URI without another request for the APK.
        activity.binding.updateButton.performClick()
        assertEquals(install.data, installIntent(activity).data)
        assertFalse("/d/blyp.apk" in paths())
    }

    @Test
    fun wrongDigestDeletesTheFileAndResetsTheCard() {
        // The first two hex digits are replaced with 00, leaving the size and URL as offered.
        val activity = offer(digest = "00" + sha.drop(2))
        activity.binding.updateButton.performClick()
        // The button is disabled synchronously on the click, before the download thread finishes.
        assertFalse(activity.binding.updateButton.isEnabled)
        waitUntil { !activity.updateDownloading }
        assertFalse(File(activity.cacheDir, "updates/blyp-update.apk").exists())
        assertNull(activity.pendingApkFile)
        assertEquals(activity.getString(R.string.update_found), activity.binding.updateMessage.text.toString())
        assertEquals(activity.getString(R.string.apply_update), activity.binding.updateButton.text.toString())
        assertTrue(activity.binding.updateButton.isEnabled)
    }

    @Test
    fun withoutInstallPermissionSettingsOpenAndTheReturnShowsBlockedOrContinues() {
        val activity = offer(canInstall = false)
        activity.binding.updateButton.performClick()
        val settings = installIntent(activity)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:ru.elmelia.mobile", settings.dataString)
        // This delivers the settings screen's return to the activity while permission is still
        // off.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.update_install_blocked), activity.binding.updateMessage.text.toString())
        assertEquals(activity.getString(R.string.update_settings), activity.binding.updateButton.text.toString())

        activity.binding.updateButton.performClick()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Both returns carry RESULT_CANCELED, so the only difference between them is the
        // permission flag set just before.
        shadowOf(activity).receiveResult(installIntent(activity), Activity.RESULT_CANCELED, null)
        waitUntil { activity.pendingApkFile != null }
        assertEquals("application/vnd.android.package-archive", installIntent(activity).type)
    }

    @Test
    fun changingTheServerClearsTheOfferAndAsksTheNewOne() {
        val activity = offer()
        val other = TestServer()
        activity.showUrlDialog()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(other.url)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertNull(activity.latestUpdate)
        // This blocks up to five seconds per request until the new server is asked for an update.
        // If requests stop coming first, first throws NoSuchElementException.
        generateSequence { other.server.takeRequest(5, TimeUnit.SECONDS) }.first { it.path == "/api/mobile/update" }
        // @After only shuts down the main server, so this one is stopped here.
        other.server.shutdown()
    }

    @Test
    fun pageDownloadIsQueuedWithSessionHeadersAndOtherSchemesOpenTheBrowser() {
        val activity = startApp(server).get()
        val listener = shadowOf(activity.binding.webView).downloadListener
        // The cookie is set for the file's host, so the queued request must carry it.
        CookieManager.getInstance().setCookie("https://files.example", "sid=42")
        listener.onDownloadStart("https://files.example/doc.pdf", "BlypUA", "attachment; filename=\"doc.pdf\"", "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertEquals("doc.pdf", request.title)
        // The Referer is the page last loaded, /login on the mock server, and the header order is
        // part of the assertion.
        assertEquals(
            listOf("User-Agent" to "BlypUA", "Referer" to server.url + "/login", "Cookie" to "sid=42"),
            request.requestHeaders.map { it.first to it.second }
        )
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        listener.onDownloadStart("blob:https://files.example/1", "BlypUA", null, null, 0)
        assertEquals("blob:https://files.example/1", shadowOf(activity).nextStartedActivity.dataString)
        // The blob: URL was handed to an activity and never queued, so only the first request
        // exists.
        assertEquals(1, manager.requestCount)
    }
}
