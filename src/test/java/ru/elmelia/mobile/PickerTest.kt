/*
 * Exercises the file chooser that the page opens through the WebChromeClient. It covers the media
 * permission request, the bottom sheet with its camera, gallery-and-files and audio tabs, the
 * selection and sending of media rows, and answers from system pickers. open optionally grants
 * media permissions, starts the app and asks for a chooser. Every answer given to the page
 * callback is added to answers, with null for a cancel. Tabs and buttons are pressed through
 * MainActivityClickListener ids, and rows are read by binding every adapter position directly.
 */
package ru.elmelia.mobile

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.webview.EntryViewHolder
import app.webview.ItemViewHolder
import app.webview.MainActivityClickListener
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** FileProvider keeps the first test's cache dir in a static map; each test has its own. */
internal fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/**
 * Answers every query with the same two rows, whose values fill the caller's projection in order,
 * so that projection must have four columns. The fourth value is shown as a duration: 65000 ms
 * appears as 1:05.
 */
class FakeMediaStore : ContentProvider() {
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
        addRow(arrayOf<Any>(1, "a.jpg", "image/jpeg", 0)); addRow(arrayOf<Any>(2, "b.mp4", "video/mp4", 65000))
    }
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class PickerTest {
    private val server = TestServer()
    private val answers = ArrayList<List<Uri>?>()

    @After
    fun stop() = server.server.shutdown()

    private object Params : FileChooserParams() {
        override fun getMode() = 0
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    private fun open(grant: Boolean = true): MainActivity {
        clearFileProviderCache()
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO)
        return startApp(server).get().also { choose(it) }
    }

    private fun choose(activity: MainActivity) {
        val webView = activity.binding.webView
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { answers.add(it?.toList()) }, Params)
    }

    private fun rows(activity: MainActivity, tab: Int? = null): List<RecyclerView.ViewHolder> {
        tab?.let { MainActivityClickListener(activity, it).onClick(null) }
        val list = activity.pickerList!!
        val adapter = list.adapter!!
        // Every position gets a newly created and bound holder, so rows can be read without the
        // list being laid out.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) } }
    }

    /**
     * Entry rows expose title and media rows expose titleText. Any other holder fails the cast.
     */
    private fun titles(activity: MainActivity, tab: Int) =
        rows(activity, tab).map { ((it as? EntryViewHolder)?.title ?: (it as ItemViewHolder).titleText).text.toString() }

    @Test
    fun fileChooserAsksForMediaAccessThenOpensTheSheetWithItsTabs() {
        val activity = open(grant = false)
        val ask = shadowOf(activity).lastRequestedPermission
        assertTrue(READ_MEDIA_IMAGES in ask.requestedPermissions)
        assertNull(ShadowDialog.getLatestDialog())

        // A result array of zeros grants every permission asked for, since PERMISSION_GRANTED is
        // 0.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Ids 5, 6 and 7 switch to the camera, gallery-and-files and audio tabs. Here both media
        // tabs show their empty messages.
        assertEquals(listOf("Камера", "Нет фото и видео"), titles(activity, 5))
        assertEquals(listOf("Галерея", "Файлы", "Доступ к файлам"), titles(activity, 6))
        // Called without a tab, rows reads the current tab, which is still the one opened with id
        // 6.
        assertEquals("Фото и видео из системной галереи", (rows(activity)[0] as EntryViewHolder).subtitle.text.toString())
        assertEquals(listOf("Нет аудиофайлов"), titles(activity, 7))

        rows(activity, 6)[2].itemView.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Id 3 closes the sheet and answers the page with null.
        MainActivityClickListener(activity, 3).onClick(null)
        assertEquals(listOf(null), answers)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun mediaRowsShowSelectionOrderAndSendDeliversThemOnceWithTheCaption() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        val activity = open()
        val rows = rows(activity)
        assertEquals("1:05", (rows[2] as ItemViewHolder).subtitleText.text.toString())
        // Taps go b, a, b, b. b becomes 1 and a becomes 2; b is then removed and a moves up to 1;
        // b comes back as 2, so the numbers follow selection order.
        listOf(2, 1, 2, 2).forEach { rows[it].itemView.performClick() }
        assertEquals(listOf("1", "2"), rows(activity).drop(1).map { (it as ItemViewHolder).durationText.text.toString() })

        activity.searchField!!.setText("Смотри \"это\"")
        // Pressing send twice must still answer the page only once, with ids 1 and 2 in selection
        // order.
        repeat(2) { MainActivityClickListener(activity, 4).onClick(null) }
        // The caption reaches the page script with its quotes escaped inside a JavaScript string.
        assertTrue(shadowOf(activity.binding.webView).lastEvaluatedJavascript.contains("caption:\"Смотри \\\"это\\\"\""))
        assertEquals(listOf(listOf(1L, 2L)), answers.map { list -> list!!.map { it.lastPathSegment!!.toLong() } })
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun systemPickerAnswersReachThePageCameraFirstThenSeveralThenOneAndCancelAsNull() {
        val activity = open()
        val (x, y, z) = listOf("x", "y", "z").map { Uri.parse("content://picked/$it") }
        fun pick(tab: Int, row: Int, code: Int, data: Intent?): Intent {
            // A chooser answers only once, so after the first answer a new one is opened before
            // the next pick.
            if (answers.isNotEmpty()) choose(activity)
            rows(activity, tab)[row].itemView.performClick()
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(started, code, data)
            return started
        }
        // The camera answer ignores the returned data and points at the photo under
        // cacheDir/camera through the FileProvider authority checked below.
        pick(5, 0, Activity.RESULT_OK, Intent().setData(x))
        val photo = activity.cacheDir.resolve("camera").listFiles()!!.single()
        // With clip items x, y, x next to data z, the page gets the clip items with the repeat
        // dropped, and z is not added.
        val several = Intent().setData(z).apply {
            clipData = ClipData.newRawUri("", x).apply { addItem(ClipData.Item(y)); addItem(ClipData.Item(x)) }
        }
        assertEquals(Intent.ACTION_GET_CONTENT, pick(6, 0, Activity.RESULT_OK, several).action)
        pick(6, 1, Activity.RESULT_OK, Intent().setData(z))
        // A cancelled camera capture answers null and leaves the first photo as the only file.
        pick(5, 0, Activity.RESULT_CANCELED, null)

        assertEquals("ru.elmelia.mobile.fileprovider", answers[0]!!.single().authority)
        assertEquals(listOf(listOf(x, y), listOf(z), null), answers.drop(1))
        assertEquals(listOf(photo), activity.cacheDir.resolve("camera").listFiles()!!.toList())
    }
}
