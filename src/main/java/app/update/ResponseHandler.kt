package app.update

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import androidx.appcompat.widget.ActionMenuView
import app.tasks.TaskRunner
import app.webview.MobileUpdate
import b.x_2
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import app.update.W0_2
import app.update.Z_2
import org.json.JSONObject
import ru.elmelia.mobile.MainActivity

class ResponseHandler(@JvmField val source: Any) : k.l_2, Z_2, okhttp3.Callback, z0.g_2 {

    constructor(source: s0.j_2, decoder: A0.h) : this(source)

    override fun b(key: z0.a_2, bitmap: Bitmap, map: Map<String, Any>) {
        (source as K.j_2).d(key, bitmap, map, n2.d_2.B(bitmap))
    }

    override fun a(menu: k.n_2, item: MenuItem): Boolean {
        val presenter = (source as k.ActionMenuViewFields).E

        if (presenter == null) {
            return false
        }
        val adapter = presenter as W0_2

        for (callback in adapter.f.L.g as CopyOnWriteArrayList<*>) {
            if ((callback as androidx.fragment.app.Q_2).a.o(item)) {
                return true
            }
        }

        return false
    }

    override fun d(state: Int) {
        // Ignored.
    }

    override fun i(step: Int, progress: Float) {
        // Ignored.
    }

    override fun e(attemptCount: Int) {
        // Ignored.
    }

    override fun f(code: Int) {
        // Ignored.
    }

    /**
     * Handles the response of the update check.
     * Records the time of the response and, for a successful response, parses the JSON body
     * (version, notes, url, sha256, size). If version and url are present and the version is
     * newer than 1.0.34, the update is posted to the UI thread.
     *
     * @param input The call that produced the response.
     * @param str The response received from the server.
     */
    override fun onResponse(input: okhttp3.Call, str: okhttp3.Response) {
        val activity = source as MainActivity
        // use closes the response on every path, including the early exits and exceptions.
        str.use {
            // The check time is stamped before the success test, so error responses still count as
            // a check. An IOException in onFailure never stamps it.
            activity.lastUpdateCheckAt = System.currentTimeMillis()
            if (str.isSuccessful) {
                val body = str.body?.string()
                // A missing or malformed body yields null, and then no update is offered.
                val obj = runCatching {
                    JSONObject(body ?: "")
                }.getOrNull()
                if (obj != null) {
                    val version = obj.optString("version").trim()
                    val notes = obj.optString("notes").trim()
                    val url = obj.optString("url").trim()
                    // Locale.ROOT keeps the lowercasing of the hex digest independent of the
                    // device locale.
                    val sha256 = obj.optString("sha256").trim().lowercase(Locale.ROOT)
                    // A missing size becomes 0.
                    val size = obj.optLong("size", 0L)
                    val mobileUpdate = MobileUpdate(version, notes, url, sha256, size)
                    if (!version.isBlank() && !url.isBlank()) {
                        // Compare the first three version parts; missing parts count as 0.
                        val latest = MainActivity.parseVersion(version)
                        val current = MainActivity.parseVersion("1.0.34")
                        var comparison = 0
                        for (index in 0 until 3) {
                            val latestPart = latest.getOrElse(index) { 0 }
                            val currentPart = current.getOrElse(index) { 0 }
                            if (latestPart != currentPart) {
                                comparison = latestPart.compareTo(currentPart)
                                break
                            }
                        }
                        // Only a strictly newer version is posted. Equal or older versions do
                        // nothing.
                        if (comparison > 0) {
                            activity.runOnUiThread(TaskRunner(activity, mobileUpdate, 6))
                        }
                    }
                }
            }
        }
    }

    override fun onFailure(input: okhttp3.Call, cause: IOException) {}

    override fun h(key: z0.a_2): z0.b_2? {
        return null
    }

    override fun j(menu: k.n_2) {
        val presenter = (source as k.ActionMenuViewFields).z
        presenter?.j(menu)
    }

    /**
     * Commits the edited disk cache entry and reads it back.
     *
     * @return A [u0.j_2] wrapping the committed entry, or null if the entry cannot be read.
     */
    fun commitAndGet(): u0.j_2? {
        val editor = source as u0.c_2
        val lock = editor.d
        // The commit and the read-back share one lock, so no other edit can slip in between them.
        val obj = synchronized(lock) {
            editor.a(true)
            lock.i(editor.a.a)
        }
        return obj?.let { u0.j_2(it) }
    }

    fun getCacheValue(request: B0.i, key: z0.a_2, size: C0.h, scale: C0.g_2): z0.b_2? {
        if (!request.o.f) {
            return null
        }
        val memoryCache = (source as s0.j_2).c()
        var value: z0.b_2? = null
        if (memoryCache != null) {
            value = memoryCache.a.h(key)
            if (value == null) {
                // Fall back to the weakly referenced bitmaps stored under this key.
                val weakCache = memoryCache.b
                synchronized(weakCache) {
                    val entries = weakCache.g_3[key]
                    if (entries != null) {
                        // The first entry whose bitmap has not been collected wins. Cleared
                        // references are skipped.
                        for (index in 0 until entries.size) {
                            val entry = entries[index]
                            val bitmap = entry.b.get()
                            val candidate = if (bitmap != null) z0.b_2(bitmap, entry.c) else null
                            if (candidate != null) {
                                value = candidate
                                break
                            }
                        }
                        // The counter is tested before it is incremented, so a() runs on every
                        // lookup once the counter has reached 10.
                        if (weakCache.f++ >= 10) {
                            weakCache.a()
                        }
                    }
                }
            }
        }
        val cachedValue = value ?: return null
        val bitmap = cachedValue.a
        // A bitmap with no reported config is checked as ARGB_8888.
        val cached = if (A0.h.l(request, bitmap.config ?: Bitmap.Config.ARGB_8888)) {
            val isSampled = cachedValue.b["coil#is_sampled"] as? Boolean ?: false
            var result: Boolean
            // For this size only a bitmap that was not sampled qualifies.
            if (size == C0.h.c) {
                result = !isSampled
            } else {
                // A recorded transformation size must match the requested size's string form
                // exactly.
                val requestedSize = key.g["coil#transformation_size"]
                if (requestedSize != null) {
                    result = requestedSize == size.toString()
                } else {
                    fun computeTargetSize(dimension: n2.l_2): Int {
                        return when (dimension) {
                            is C0.a_2 -> dimension.e
                            else      -> Integer.MAX_VALUE
                        }
                    }
                    fun isTargetSizeApproxEqual(targetSize: Int, dimension: Int): Boolean {
                        // A one-pixel tolerance absorbs rounding, so 99 or 101 matches 100.
                        return Math.abs(targetSize - dimension) <= 1
                    }
                    val width = bitmap.width
                    val height = bitmap.height
                    val dstWidth = computeTargetSize(size.a)
                    val dstHeight = computeTargetSize(size.b)
                    val multiplier = x_2.k(width, height, dstWidth, dstHeight, scale)
                    val allowInexact = F0.d_2.a(request)
                    result = if (allowInexact) {
                        // The scale is capped at 1.0, so the cache never counts as upscaled. For
                        // example, width 400 at 0.25 gives 100, which matches a target width of
                        // 100.
                        val downsample = multiplier.coerceAtMost(1.0)
                        if (Math.abs(dstWidth - width * downsample) > 1.0) Math.abs(dstHeight - downsample * height) <= 1.0
                        else true
                    } else {
                        (dstWidth == Integer.MIN_VALUE || dstWidth == Integer.MAX_VALUE || isTargetSizeApproxEqual(dstWidth, width)) && (dstHeight == Integer.MIN_VALUE || dstHeight == Integer.MAX_VALUE || isTargetSizeApproxEqual(dstHeight, height))
                    }
                    // The result is forced true unless inexact matching is off and the scale is
                    // not 1.0, or the bitmap is sampled and would need upscaling, so a cached
                    // bitmap at scale 1.0 always passes.
                    if (!(multiplier != 1.0 && !allowInexact || multiplier > 1.0 && isSampled)) result = true
                }
            }
            result
        } else false
        return if (cached) cachedValue else null
    }

    fun newCacheKey(request: B0.i, obj: Any, options: coil.request.Options, fetcher: s0.c_2): z0.a_2? {
        val keyers = (source as s0.j_2).g.c
        var obj2: String? = null
        for (index in 0 until keyers.size) {
            val (keyer, type) = keyers[index]
            // The first keyer whose type fits and that returns a non-null key is used.
            if (type.isAssignableFrom(obj.javaClass)) {
                obj2 = (keyer as x0.b_2<Any>).a(obj, options)
                if (obj2 != null) break
            }
        }
        // Without a key the value is neither looked up nor stored.
        if (obj2 == null) return null
        val entries = request.y.f
        val extras: Map<String, String> = if (entries.isEmpty()) {
            emptyMap()
        } else {
            val iterator = entries.entries.iterator()
            if (iterator.hasNext()) {
                iterator.next()
                // Any parameter entry fails the cast to a cache key extra.
                throw ClassCastException()
            }
            LinkedHashMap()
        }
        if (extras.isEmpty()) {
            return z0.a_2(obj2, emptyMap())
        }
        return z0.a_2(obj2, LinkedHashMap(extras))
    }

    companion object {
        /**
         * Builds a result served from the memory cache for the given cached bitmap.
         */
        @JvmStatic
        fun newResult(chain: w0.j_2?, request: B0.i, key: z0.a_2, value: z0.b_2): B0.p_2 {
            val drawable = BitmapDrawable(request.a.resources, value.a)
            val extras = value.b
            val diskCacheKey = extras["coil#disk_cache_key"] as? String
            // A missing disk cache key stays null, and a missing sampled flag counts as false.
            val isSampled = extras["coil#is_sampled"] as? Boolean ?: false
            F0.f_2.a
            val fromChain = chain != null && chain.g
            return B0.p_2(drawable, request, coil.decode.DataSource.MEMORY_CACHE, key, diskCacheKey, isSampled, fromChain)
        }
    }
}
