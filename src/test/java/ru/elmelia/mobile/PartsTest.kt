/*
 * Checks the image-loading parts one by one: the numbered fetcher kinds, the HTTP mapper against a
 * mock server, issuer lookup in the CA store, and the serial executor. Fetchers are created with
 * coil Options for the test application and run under runBlocking. Their sources are read back as
 * whole UTF-8 text.
 */
package ru.elmelia.mobile

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import coil.request.Options
import executor.SerialExecutor
import fetch.DrawableResult
import fetch.FetcherFactory
import fetch.HttpUrlMapper
import fetch.SourceResult
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.tls.HeldCertificate
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import trust.CaCertificateStore

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val options = Options(context)

    /**
     * The number picks the kind of data. When create answers null because that kind does not take
     * the value, load returns null without fetching.
     */
    private fun load(type: Int, data: Any) = runBlocking { FetcherFactory(type).create(data, options)?.fetch() }

    private fun text(result: Any?) = (result as SourceResult).source.source().readUtf8()

    @Test
    fun fetcherFactoryLoadsEachKindOfData() {
        val asset = load(0, Uri.parse("file:///android_asset/images/android-logo-mask.png")) as SourceResult
        assertEquals("image/png", asset.mimeType)
        // PNG files begin with one non-ASCII byte followed by the letters PNG, hence the substring
        // from 1 to 4.
        assertEquals("PNG", text(asset).substring(1, 4))
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        assertSame(bitmap, ((load(1, bitmap) as DrawableResult).drawable as BitmapDrawable).bitmap)
        val buffer = ByteBuffer.wrap("abc".toByteArray())
        assertEquals("abc", text(load(2, buffer)))
        // Fetching leaves the caller's buffer position at 0.
        assertEquals(0, buffer.position())
        val content = Uri.parse("content://ru.elmelia.mobile.test/1")
        shadowOf(context.contentResolver).registerInputStream(content, "xyz".byteInputStream())
        assertEquals("xyz", text(load(3, content)))
        val drawable = ColorDrawable()
        assertSame(drawable, (load(4, drawable) as DrawableResult).drawable)
        // The MIME type comes from the .png extension, since the file holds plain text.
        val file = load(5, File.createTempFile("img", ".png").apply { writeText("png") }) as SourceResult
        assertEquals("image/png", file.mimeType)
        assertEquals("png", text(file))
        val ringtone = load(6, Uri.parse("android.resource://ru.elmelia.mobile/raw/call_ringtone")) as SourceResult
        assertEquals("audio/x-wav", ringtone.mimeType)
        // WAV data starts with the RIFF tag, so the first four characters show the raw resource
        // was read.
        assertEquals("RIFF", text(ringtone).take(4))

        // Each kind refuses other places or schemes: kind 0 a file URI outside android_asset, kind
        // 3 an http URI, kind 6 a content URI.
        assertNull(load(0, Uri.parse("file:///sdcard/a.png")))
        assertNull(load(3, Uri.parse("http://host/a.png")))
        assertNull(load(6, content))
    }

    @Test
    fun httpFetcherLoadsTheBodyOverTheCallFactory() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setHeader("Content-Type", "image/webp").setBody("webp"))
        val mapper = HttpUrlMapper(lazy { OkHttpClient() }, lazy { null }, true)
        val result = runBlocking { mapper.create(Uri.parse(server.url("/a.webp").toString()), options)!!.fetch() }
        assertEquals("image/webp", (result as SourceResult).mimeType)
        assertEquals("webp", text(result))
        // An ftp URI gets no fetcher.
        assertNull(mapper.create(Uri.parse("ftp://host/a.webp"), options))
        server.shutdown()
    }

    /**
     * With no issuer, the certificate is self-signed by its own key pair.
     */
    private fun certificate(subject: String, issuer: HeldCertificate?, key: KeyPair) =
        HeldCertificate.Builder().commonName(subject).keyPair(key).apply { issuer?.let { signedBy(it) } }.build()

    @Test
    fun caStoreFindsTheIssuerBySubjectAndKey() {
        val (a, b, leaf) = List(3) { KeyPairGenerator.getInstance("EC").genKeyPair() }
        val rootA = certificate("Root", null, a)
        // Two roots share the subject Root but have different keys. Only rootA signed the leaf, so
        // a lookup by subject alone would be ambiguous.
        val store = CaCertificateStore(certificate("Root", null, b).certificate, rootA.certificate)
        assertEquals(rootA.certificate, store.findIssuer(certificate("leaf", rootA, leaf).certificate))
        // same subject as the root, but signed by another key
        assertNull(store.findIssuer(certificate("leaf", certificate("Root", null, leaf), leaf).certificate))
        // A matching key under a different subject is refused too, so subject and key must both
        // match.
        assertNull(store.findIssuer(certificate("leaf", certificate("Other", null, a), leaf).certificate))
    }

    @Test
    fun serialExecutorRunsOneAtATimeInOrderPastAThrow() {
        val handed = ArrayDeque<Runnable>()
        val ran = mutableListOf<Int>()
        // The delegate only queues runnables, so the test can run them by hand and count how many
        // are handed over at once.
        val serial = SerialExecutor { handed.add(it) }
        serial.execute { ran += 1 }
        serial.execute { ran += 2; error("task failed") }
        serial.execute { ran += 3 }
        while (handed.isNotEmpty()) {
            // The next task is handed over only after the previous one has run.
            assertEquals(1, handed.size)
            // runCatching swallows task 2's failure, and task 3 must still follow it.
            runCatching { handed.removeFirst().run() }
        }
        assertEquals(listOf(1, 2, 3), ran)
    }
}
