/*
 * Serves as a single adapter object whose methods cast the stored `source` to whichever type each
 * method needs: a menu view, an activity running an update check, a weak memory cache, a disk
 * cache editor or an image loader. Menu callbacks forward item selection to fragment managers, and
 * mode changes to the view's own callback. The OkHttp callback parses the update JSON and posts
 * newer versions to the UI thread. The cache helpers commit disk entries, look up and validate
 * memory-cached bitmaps, build memory cache keys and wrap cache hits as success results. Calling a
 * method whose cast does not match `source` throws ClassCastException.
 */
package app.update

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.ActionMenuViewFields
import androidx.fragment.app.FragmentManagerMenuProvider
import app.tasks.TaskRunner
import app.webview.MobileUpdate
import coil.EventListener
import coil.decode.DataSource
import coil.decode.DecodeUtils
import coil.key.Keyer
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.request.Options
import coil.request.SuccessResult
import coil.size.Dimension
import coil.size.Scale
import coil.size.Size
import coilinternals.DiskLruCache
import coilinternals.RealImageLoader
import coilinternals.RealInterceptorChain
import coilinternals.RealSnapshot
import coilinternals.RealWeakMemoryCache
import coilinternals.RequestService
import coilinternals.StrongMemoryCache
import coilinternals.allocationByteCountCompat
import coilinternals.allowInexactSize
import java.io.IOException
import java.util.Locale
import org.json.JSONObject
import ru.elmelia.mobile.MainActivity

class ResponseHandler(@JvmField val source: Any) : MenuBuilder.Callback, Z_2, okhttp3.Callback, StrongMemoryCache {

    /**
     * The request service is discarded; only the loader is kept as `source`, so only the
     * loader-based methods can be used on this instance.
     */
    constructor(source: RealImageLoader, requestService: RequestService) : this(source)

    /**
     * Writes go straight to the weak cache, with the bitmap's allocation byte count passed as its
     * size.
     */
    override fun set(key: MemoryCache.Key, bitmap: Bitmap, extras: Map<String, Any>) {
        (source as RealWeakMemoryCache).set(key, bitmap, extras, bitmap.allocationByteCountCompat)
    }

    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        // With no click listener on the menu view, the item is reported as unhandled.
        val listener = (source as ActionMenuViewFields).onMenuItemClickListener

        if (listener == null) {
            return false
        }
        val toolbarListener = listener as ToolbarMenuItemClickListener

        // Providers are asked in order, and the first fragment manager that handles the item ends
        // the search with true.
        for (provider in toolbarListener.toolbar.menuHostHelper.menuProviders) {
            if ((provider as FragmentManagerMenuProvider).fragmentManager.dispatchOptionsItemSelected(item)) {
                return true
            }
        }

        return false
    }

    /**
     * d, i, e and f have empty bodies, so these state, progress, attempt and code events are
     * dropped.
     */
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
     * @param call The call that produced the response.
     * @param response The response received from the server.
     */
    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        val activity = source as MainActivity
        // `use` closes the response even when parsing below throws.
        response.use {
            // The check time is stamped before the success test, so error responses still count as
            // a check. An IOException in onFailure never stamps it.
            activity.lastUpdateCheckAt = System.currentTimeMillis()
            if (response.isSuccessful) {
                val body = response.body?.string()
                // runCatching turns a missing or malformed body into null, so the method ends
                // without posting anything.
                val obj = runCatching {
                    JSONObject(body ?: "")
                }.getOrNull()
                if (obj != null) {
                    // optString gives an empty string for absent keys, so the blank checks below
                    // reject responses missing version or url.
                    val version = obj.optString("version").trim()
                    val notes = obj.optString("notes").trim()
                    val url = obj.optString("url").trim()
                    // Lower-casing with Locale.ROOT keeps the digest independent of the device
                    // locale.
                    val sha256 = obj.optString("sha256").trim().lowercase(Locale.ROOT)
                    // Size falls back to 0 when the key is absent or not numeric.
                    val size = obj.optLong("size", 0L)
                    val mobileUpdate = MobileUpdate(version, notes, url, sha256, size)
                    if (!version.isBlank() && !url.isBlank()) {
                        // Compare the first three version parts; missing parts count as 0.
                        val latest = MainActivity.parseVersion(version)
                        val current = MainActivity.parseVersion("1.0.34")
                        var comparison = 0
                        // If parseVersion gives [1, 1] for the latest and [1, 0, 34] for the
                        // current version, index 0 ties, and index 1 gives 1 > 0, so comparison is
                        // positive. An equal version leaves comparison at 0.
                        for (index in 0 until 3) {
                            val latestPart = latest.getOrElse(index) { 0 }
                            val currentPart = current.getOrElse(index) { 0 }
                            if (latestPart != currentPart) {
                                comparison = latestPart.compareTo(currentPart)
                                break
                            }
                        }
                        // Only a strictly newer version is handed to the main thread through
                        // runOnUiThread; equal or older ones are ignored.
                        if (comparison > 0) {
                            activity.runOnUiThread(TaskRunner(activity, mobileUpdate, 6))
                        }
                    }
                }
            }
        }
    }

    /**
     * Network failures are dropped here, with no retry and no UI feedback.
     */
    override fun onFailure(call: okhttp3.Call, cause: IOException) {}

    /**
     * Always returns null, so this strong cache never yields a hit and lookups fall through to the
     * weak cache.
     */
    override fun get(key: MemoryCache.Key): MemoryCache.Value? {
        return null
    }

    /**
     * Mode changes are forwarded only when the menu view has its own callback set.
     */
    override fun onMenuModeChange(menu: MenuBuilder) {
        val callback = (source as ActionMenuViewFields).menuBuilderCallback
        callback?.onMenuModeChange(menu)
    }

    /**
     * Commits the edited disk cache entry and reads it back.
     *
     * @return A [RealSnapshot] wrapping the committed entry, or null if the entry cannot be read.
     */
    fun commitAndGet(): RealSnapshot? {
        val editor = source as DiskLruCache.Editor
        val lock = editor.cache
        // Commit and re-read happen under the cache lock, so no other cache operation on that lock
        // runs between them.
        val snapshot = synchronized(lock) {
            editor.complete(true)
            lock.get(editor.entry.key)
        }
        // A null snapshot means the committed entry could not be read back.
        return snapshot?.let { RealSnapshot(it) }
    }

    fun getCacheValue(request: ImageRequest, key: MemoryCache.Key, size: Size, scale: Scale): MemoryCache.Value? {
        // Requests with memory reads disabled skip both caches entirely.
        if (!request.memoryCachePolicy.readEnabled) {
            return null
        }
        val memoryCache = (source as RealImageLoader).memoryCache
        var value: MemoryCache.Value? = null
        if (memoryCache != null) {
            value = memoryCache.strongMemoryCache.get(key)
            if (value == null) {
                // Fall back to the weakly referenced bitmaps stored under this key.
                val weakCache = memoryCache.weakMemoryCache
                synchronized(weakCache) {
                    val entries = weakCache.cache[key]
                    if (entries != null) {
                        // The first entry whose bitmap has not been garbage collected wins;
                        // cleared references are skipped.
                        for (index in 0 until entries.size) {
                            val entry = entries[index]
                            val bitmap = entry.bitmap.get()
                            val candidate = if (bitmap != null) MemoryCache.Value(bitmap, entry.extras) else null
                            if (candidate != null) {
                                value = candidate
                                break
                            }
                        }
                        // The counter is tested before it is incremented, so cleanUp() runs on
                        // every lookup once the counter has reached 10.
                        if (weakCache.operationsSinceCleanUp++ >= 10) {
                            weakCache.cleanUp()
                        }
                    }
                }
            }
        }
        // A miss in both caches returns null before any validation.
        val cachedValue = value ?: return null
        val bitmap = cachedValue.bitmap
        // A bitmap with no config is checked as ARGB_8888 against the request's hardware rules.
        val cached = if (RequestService.isConfigValidForHardware(request, bitmap.config ?: Bitmap.Config.ARGB_8888)) {
            val isSampled = cachedValue.extras["coil#is_sampled"] as? Boolean ?: false
            var result: Boolean
            // For an original-size request, only a bitmap that was not subsampled fits.
            if (size == Size.ORIGINAL) {
                result = !isSampled
            } else {
                val requestedSize = key.extras["coil#transformation_size"]
                if (requestedSize != null) {
                    // Transformed entries match only when the stored size string equals the
                    // requested size exactly.
                    result = requestedSize == size.toString()
                } else {
                    // A non-pixel dimension becomes MAX_VALUE, which the exact check below treats
                    // as matching any bitmap size.
                    fun computeTargetSize(dimension: Dimension): Int {
                        return when (dimension) {
                            is Dimension.Pixels -> dimension.px
                            else      -> Integer.MAX_VALUE
                        }
                    }
                    fun isTargetSizeApproxEqual(targetSize: Int, dimension: Int): Boolean {
                        return Math.abs(targetSize - dimension) <= 1
                    }
                    val width = bitmap.width
                    val height = bitmap.height
                    val dstWidth = computeTargetSize(size.width)
                    val dstHeight = computeTargetSize(size.height)
                    val multiplier = DecodeUtils.computeSizeMultiplier(width, height, dstWidth, dstHeight, scale)
                    val allowInexact = request.allowInexactSize
                    // Inexact sizing caps the multiplier at 1, then checks width and height within
                    // one pixel. For a 200x100 bitmap, a multiplier of 0.5 and a target width of
                    // 100, 200 * 0.5 = 100 matches.
                    result = if (allowInexact) {
                        val downsample = multiplier.coerceAtMost(1.0)
                        if (Math.abs(dstWidth - width * downsample) > 1.0) Math.abs(dstHeight - downsample * height) <= 1.0
                        else true
                    } else {
                        (dstWidth == Integer.MIN_VALUE || dstWidth == Integer.MAX_VALUE || isTargetSizeApproxEqual(dstWidth, width)) && (dstHeight == Integer.MIN_VALUE || dstHeight == Integer.MAX_VALUE || isTargetSizeApproxEqual(dstHeight, height))
                    }
                    // The result is forced true when the multiplier is 1 or inexact sizing is
                    // allowed, unless the bitmap is subsampled and would need enlarging
                    // (multiplier above 1).
                    if (!(multiplier != 1.0 && !allowInexact || multiplier > 1.0 && isSampled)) result = true
                }
            }
            result
        } else false
        // A null return means the cached bitmap was absent or did not fit this request.
        return if (cached) cachedValue else null
    }

    fun newCacheKey(request: ImageRequest, data: Any, options: Options, eventListener: EventListener): MemoryCache.Key? {
        // Keyers are tried in registration order; the first one whose type accepts the data and
        // returns a non-null key decides the key.
        val keyers = (source as RealImageLoader).components.keyers
        var key: String? = null
        for (index in 0 until keyers.size) {
            val (keyer, type) = keyers[index]
            if (type.isAssignableFrom(data.javaClass)) {
                key = (keyer as Keyer<Any>).key(data, options)
                if (key != null) break
            }
        }
        // Data that no keyer can key gets no memory cache key, so it cannot be cached.
        if (key == null) return null
        val parameters = request.parameters
        val extras: Map<String, String> = if (parameters.isEmpty()) {
            emptyMap()
        } else {
            val iterator = parameters.iterator()
            if (iterator.hasNext()) {
                iterator.next()
                // Any parameter entry fails the cast to a cache key extra.
                throw ClassCastException()
            }
            LinkedHashMap()
        }
        // Only requests without parameters get past the block above, so the key is built with
        // empty extras.
        if (extras.isEmpty()) {
            return MemoryCache.Key(key, emptyMap())
        }
        return MemoryCache.Key(key, LinkedHashMap(extras))
    }

    companion object {
        /**
         * Builds a result served from the memory cache for the given cached bitmap.
         */
        @JvmStatic
        fun newResult(chain: RealInterceptorChain?, request: ImageRequest, key: MemoryCache.Key, value: MemoryCache.Value): SuccessResult {
            // The drawable wraps the cached bitmap using the request context's resources.
            val drawable = BitmapDrawable(request.context.resources, value.bitmap)
            val extras = value.extras
            // Missing extras default to no disk cache key and not sampled.
            val diskCacheKey = extras["coil#disk_cache_key"] as? String
            val isSampled = extras["coil#is_sampled"] as? Boolean ?: false
            // The placeholder-cached flag is false whenever no chain is given.
            val fromChain = chain != null && chain.isPlaceholderCached
            return SuccessResult(drawable, request, DataSource.MEMORY_CACHE, key, diskCacheKey, isSampled, fromChain)
        }
    }
}
