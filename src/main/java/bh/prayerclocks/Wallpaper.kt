/*
 * Turns wallpaper settings into the layer drawn behind the clock. wallpaperTarget picks a
 * lightweight WallpaperTarget from the settings, resolveWallpaper decodes it into WallpaperContent
 * off the main thread, and WallpaperBackground crossfades between contents, dims them and
 * publishes the shown one to WallpaperNow. WallpaperLayer draws one content either sharp or as the
 * blurred copy made by softCopy and boxBlur. Video content plays through VideoLayer, a muted
 * looping MediaPlayer on a TextureView that pauses and resumes with the lifecycle. listGallery and
 * galleryThumb read the device media store so images or videos can be picked.
 */
package bh.prayerclocks

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import android.view.Surface
import android.view.TextureView

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Alpha of the black overlay, chosen by the dim setting's index; index 0 draws no overlay at all,
 * and an index outside the list is treated as 0 by WallpaperBackground.
 */
internal val DIM_LEVELS = listOf(0f, 0.20f, 0.38f, 0.55f)
internal val SLIDE_MINUTES = listOf(1, 5, 15, 60)

/**
 * Compose reads the Long as ARGB with alpha in the top byte, so every constant below starting with
 * FF is fully opaque.
 */
private fun argbToColor(hex: Long) = Color(hex)

/**
 * Each entry has an Arabic label, an English label and its color stops, and some are radial.
 * resolveWallpaper clamps the stored index into this list, so an out-of-range setting shows the
 * first or last entry. The last entry has two equal stops and draws a flat fill.
 */
internal val GRADIENTS = listOf(
    Gradient("ليل الخليج", "Gulf night", listOf(argbToColor(0xFF06121F), argbToColor(0xFF0F2E4A), argbToColor(0xFF081A2B))),
    Gradient("قبيل الفجر", "Before dawn", listOf(argbToColor(0xFF0A1330), argbToColor(0xFF2A2350), argbToColor(0xFF5A3A5E))),
    Gradient("الشروق", "Sunrise", listOf(argbToColor(0xFF1B1F3B), argbToColor(0xFF6B3A4A), argbToColor(0xFFB0644A))),
    Gradient("الضحى", "Forenoon", listOf(argbToColor(0xFF0E3A52), argbToColor(0xFF1F6A80), argbToColor(0xFF0E3A52))),
    Gradient("الغروب", "Sunset", listOf(argbToColor(0xFF2A0E1E), argbToColor(0xFF7A2E2A), argbToColor(0xFF1A1030))),
    Gradient("العشاء", "Night prayer", listOf(argbToColor(0xFF03060F), argbToColor(0xFF0B1630), argbToColor(0xFF03060F))),
    Gradient("زمرد", "Emerald", listOf(argbToColor(0xFF04201A), argbToColor(0xFF0B4A3A), argbToColor(0xFF04201A))),
    Gradient("نخيل", "Palm grove", listOf(argbToColor(0xFF14210F), argbToColor(0xFF34502A), argbToColor(0xFF1C2A14))),
    Gradient("رمال", "Desert sand", listOf(argbToColor(0xFF2B1D10), argbToColor(0xFF6A4A28), argbToColor(0xFF2B1D10))),
    Gradient("لؤلؤ", "Pearl", listOf(argbToColor(0xFF1E2A33), argbToColor(0xFF46596A), argbToColor(0xFF1E2A33))),
    Gradient("عنابي", "Burgundy", listOf(argbToColor(0xFF1C060C), argbToColor(0xFF4C1424), argbToColor(0xFF1C060C))),
    Gradient("ملكي", "Royal", listOf(argbToColor(0xFF0E0A2A), argbToColor(0xFF2E2266), argbToColor(0xFF0E0A2A))),
    Gradient("فيروزي", "Turquoise", listOf(argbToColor(0xFF032024), argbToColor(0xFF0B5560), argbToColor(0xFF032024))),
    Gradient("فحمي", "Charcoal", listOf(argbToColor(0xFF0C0D0F), argbToColor(0xFF26292E), argbToColor(0xFF0C0D0F))),
    Gradient("هالة ذهبية", "Golden glow", listOf(argbToColor(0xFF5A4318), argbToColor(0xFF22180A), argbToColor(0xFF0A0703)), radial = true),
    Gradient("هالة زرقاء", "Blue glow", listOf(argbToColor(0xFF1F4E7A), argbToColor(0xFF0B1E33), argbToColor(0xFF02070D)), radial = true),
    Gradient("هالة خضراء", "Green glow", listOf(argbToColor(0xFF1F5E45), argbToColor(0xFF0A2219), argbToColor(0xFF020806)), radial = true),
    Gradient("أسود", "Black", listOf(argbToColor(0xFF000000), argbToColor(0xFF000000)))
)

/**
 * Returns at most limit items, newest first by modification date, and runs on the IO dispatcher.
 * Any exception, such as one from a denied storage permission, yields an empty list instead of
 * propagating.
 */
internal suspend fun listGallery(context: Context, limit: Int = 60, videos: Boolean = false): List<GalleryItem> = withContext(Dispatchers.IO) {
    runCatching {
        val collection = if (videos) {
            // From API 29 the collection URI is built for the external volume; older releases use
            // the fixed external content URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val items = mutableListOf<GalleryItem>()
        // Only _ID is fetched, because each item URI is rebuilt from the collection and the id. A
        // null cursor leaves the list empty, and use closes the cursor even on failure.
        context.contentResolver.query(
            collection, arrayOf(MediaStore.MediaColumns._ID), null, null,
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            // The size check stops the loop once limit items are collected, so a limit of 0
            // returns an empty list.
            while (cursor.moveToNext() && items.size < limit) {
                val id = cursor.getLong(idCol)
                items.add(GalleryItem(id, ContentUris.withAppendedId(collection, id)))
            }
        }
        items
    }.getOrDefault(emptyList())
}

/**
 * Returns null on any failure. From API 29, loadThumbnail serves both images and videos at a
 * requested px by px size. Older releases fetch a legacy MINI_KIND thumbnail for videos by the id
 * parsed from the URI, and decode images through WallpaperStore.decodeScaled.
 */
internal suspend fun galleryThumb(context: Context, uri: Uri, px: Int, video: Boolean = false): ImageBitmap? =
    withContext(Dispatchers.IO) {
        runCatching {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                    context.contentResolver.loadThumbnail(uri, Size(px, px), null).asImageBitmap()

                video -> {
                    @Suppress("DEPRECATION")
                    MediaStore.Video.Thumbnails.getThumbnail(
                        context.contentResolver, ContentUris.parseId(uri),
                        MediaStore.Video.Thumbnails.MINI_KIND, null
                    )?.asImageBitmap()
                }

                else -> WallpaperStore.decodeScaled(context, uri, px)?.asImageBitmap()
            }
        }.getOrNull()
    }

/** Downscales to 96 px wide and blurs the result with three rounds of box blur. */
internal fun softCopy(src: Bitmap): Bitmap {
    val w = 96
    // Height keeps the aspect ratio: a 1080x1920 source gives 96*1920/1080 = 170.67, truncated to
    // 170. coerceAtLeast(1) keeps a very wide image, such as 4000x20 (0.48), at least one pixel
    // tall.
    val h = ((src.height * w).toFloat() / src.width).toInt().coerceAtLeast(1)
    // The copy is mutable and ARGB_8888, so setPixels below is allowed and each int has alpha,
    // red, green and blue bytes in that order.
    val small = Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, true)
    val px = IntArray(w * h)
    small.getPixels(px, 0, w, 0, 0, w, h)
    // Three passes of horizontal then vertical blur with radius 3 smooth the picture much like a
    // Gaussian blur, while staying cheap on the small bitmap.
    repeat(3) {
        boxBlur(px, w, h, 3, horizontal = true)
        boxBlur(px, w, h, 3, horizontal = false)
    }
    small.setPixels(px, 0, w, 0, 0, w, h)
    return small
}

/**
 * Blurs in place along rows when horizontal, otherwise along columns. Each pixel becomes the
 * average of the 2r+1 pixels around it on its line, with positions past an edge clamped to the
 * edge pixel.
 */
private fun boxBlur(px: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
    val outer = if (horizontal) h else w
    val inner = if (horizontal) w else h
    // Results for one line are held in tmp so every average on that line reads unblurred
    // neighbours; they are written back only after the whole line is done.
    val tmp = IntArray(inner)
    for (o in 0 until outer) {
        // Maps a position along the current line to the flat array index: row o and column i when
        // horizontal, column o and row i when vertical.
        val idx = { i: Int -> if (horizontal) o * w + i else i * w + o }
        for (i in 0 until inner) {
            var a = 0; var rr = 0; var gg = 0; var bb = 0; var n = 0
            for (k in -r..r) {
                // Edge clamping repeats border pixels: at i = 0 with r = 3, pixel 0 is counted
                // four times and pixels 1 to 3 once each.
                val c = px[idx((i + k).coerceIn(0, inner - 1))]
                // Alpha uses ushr so a set top bit does not sign-extend into a negative sum; the
                // other channels are shifted and masked to one byte.
                a += (c ushr 24); rr += (c shr 16) and 0xFF
                gg += (c shr 8) and 0xFF; bb += c and 0xFF; n++
            }
            // n is always 2r+1, which is 7 here, and integer division truncates each channel
            // average.
            tmp[i] = ((a / n) shl 24) or ((rr / n) shl 16) or ((gg / n) shl 8) or (bb / n)
        }
        for (i in 0 until inner) px[idx(i)] = tmp[i]
    }
}

/**
 * Picks what the wallpaper should show for the given settings, falling back to
 * the theme when the chosen file is missing.
 */
internal fun wallpaperTarget(
    context: Context, wp: WallpaperSettings, theme: Int,
    landscape: Boolean, slide: Int, version: Int
): WallpaperTarget = when (wp.mode) {
    // Only selects what to show and checks whether files exist; decoding happens later in
    // resolveWallpaper.
    WallpaperMode.THEMES ->
        WallpaperTarget.Theme(theme, landscape)

    WallpaperMode.GRADIENT ->
        WallpaperTarget.Grad(wp.gradient)

    WallpaperMode.IMAGE -> {
        val img = WallpaperStore.single(context)
        // A missing single image falls back to the theme.
        if (img.exists()) WallpaperTarget.File(img.path, version) else WallpaperTarget.Theme(theme, landscape)
    }

    WallpaperMode.SLIDESHOW -> {
        // An empty slide list falls back to the theme. Otherwise floorMod keeps any counter in
        // range: slide 7 with 3 slides picks index 1, and slide -1 picks index 2.
        val slideList = WallpaperStore.slides(context)
        if (slideList.isEmpty()) WallpaperTarget.Theme(theme, landscape)
        else WallpaperTarget.File(
            slideList[Math.floorMod(slide, slideList.size)].path, version
        )
    }

    WallpaperMode.VIDEO -> {
        // The poster path is passed even when no poster file exists; resolveWallpaper then ends up
        // with a null poster.
        val vid = WallpaperStore.video(context)
        if (vid.exists()) WallpaperTarget.Video(
            vid.path, WallpaperStore.videoPoster(context).path, version
        ) else WallpaperTarget.Theme(theme, landscape)
    }
}

/** Decodes everything the wallpaper target needs; files are decoded off the main thread. */
internal suspend fun resolveWallpaper(
    context: Context, target: WallpaperTarget
): WallpaperContent = when (target) {
    is WallpaperTarget.Theme ->
        if (target.index >= THEMES.size) WallpaperContent.Black
        else WallpaperContent.Theme(
            if (target.landscape) THEMES[target.index].first else THEMES[target.index].second
        )

    is WallpaperTarget.Grad ->
        WallpaperContent.Grad(GRADIENTS[target.index.coerceIn(0, GRADIENTS.lastIndex)])

    is WallpaperTarget.File -> withContext(Dispatchers.IO) {
        // A failed decode shows black. The sharp image and its softCopy blur are both built here
        // once, so WallpaperLayer can switch between them without decoding again.
        val bmp = WallpaperStore.decodeFile(java.io.File(target.path), 2400)
        if (bmp == null) WallpaperContent.Black
        else WallpaperContent.Picture(
            image = bmp.asImageBitmap(),
            soft = softCopy(bmp).asImageBitmap()
        )
    }

    is WallpaperTarget.Video -> withContext(Dispatchers.IO) {
        // The poster is optional; without one, both the poster and its soft copy are null while
        // the video path is still played.
        val poster = WallpaperStore.decodeFile(java.io.File(target.poster), 1280)
        WallpaperContent.Video(
            target.path, target.version,
            poster?.asImageBitmap(),
            poster?.let { softCopy(it).asImageBitmap() }
        )
    }
}

/**
 * Draws the wallpaper for target with a stepped dim overlay; slow lengthens the crossfade from 600
 * ms to 1800 ms.
 */
@Composable
internal fun WallpaperBackground(
    target: WallpaperTarget, dim: Int,
    slow: Boolean,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Decoding restarts whenever target changes. The state is null only before the first result,
    // which WallpaperLayer draws as black. After that, the previous content stays on screen until
    // the new one is ready, and Crossfade then blends the two.
    val content by produceState<WallpaperContent?>(initialValue = null, key1 = target) {
        value = resolveWallpaper(context, target)
    }
    Box(modifier.fillMaxSize()) {
        // Crossfade so a new wallpaper fades in instead of popping.
        Crossfade(
            targetState = content, modifier = Modifier.fillMaxSize(),
            animationSpec = tween(if (slow) 1800 else 600), label = "wallpaper"
        ) { layer ->
            WallpaperLayer(layer, false)
        }
        // Dim overlay at one of the stepped DIM_LEVELS.
        val dimAlpha = DIM_LEVELS.getOrElse(dim) { 0f }
        // Skips the overlay box entirely at level 0 instead of drawing a transparent one.
        if (dimAlpha > 0f) Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = dimAlpha))
        )
    }
    // Publish what is currently shown.
    SideEffect { WallpaperNow.content = content }
}

/** Draws one wallpaper content; [soft] shows its blurred copy instead. */
@Composable
internal fun WallpaperLayer(c: WallpaperContent?, soft: Boolean) {
    // Content that is not yet resolved and explicit Black share the same black fill.
    when (c) {
        null, WallpaperContent.Black -> Box(Modifier.fillMaxSize().background(Color.Black))
        is WallpaperContent.Theme -> {
            if (soft) {
                // painterResource can't be blurred, so this one is decoded directly.
                val context = LocalContext.current
                // Keyed on the resource, so a different theme is decoded again. Until the decode
                // finishes, or when it returns null, nothing is drawn here.
                val bmp by produceState<ImageBitmap?>(null, c.res) {
                    value = withContext(Dispatchers.IO) {
                        WallpaperStore.decodeTheme(context, c.res, 8)?.let { softCopy(it).asImageBitmap() }
                    }
                }
                bmp?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            } else {
                // The sharp theme goes through painterResource directly, with no manual decode.
                Image(painterResource(c.res), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        is WallpaperContent.Grad -> Box(Modifier.fillMaxSize().drawBehind { drawRect(c.gradient.brush(size)) })
        is WallpaperContent.Picture -> Image(
            if (soft) c.soft else c.image,
            null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop
        )
        is WallpaperContent.Video -> {
            // The soft variant never starts a player.
            if (soft) {
                // The soft copy stands in for the video; black if there is no poster.
                c.soft?.let {
                    Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } ?: Box(Modifier.fillMaxSize().background(Color.Black))
            } else {
                // Layers from back to front: black, then the poster, then the video view. The
                // video view starts fully transparent, so the poster shows until the first frame.
                Box(Modifier.fillMaxSize().background(Color.Black)) {
                    c.poster?.let {
                        Image(
                            it,
                            null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                        )
                    }
                    // Keyed on path and version so a changed clip gets a fresh player.
                    key(c.path, c.version) { VideoLayer(c.path) }
                }
            }
        }
    }
}

/** Plays [path] muted and looping on a TextureView, cropped to fill. */
@Composable
private fun VideoLayer(path: String) {
    // The player and its flags are remembered per path; together with the caller's key, a new clip
    // or version gets a new player.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Holds flags shared by the lifecycle observer and the surface callbacks: whether setup
    // started, whether the player is prepared or released, and the video size.
    val state = remember(path) { VideoState() }
    val player = remember(path) {
        MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            )
            // Zero volume on both channels keeps the clip silent, and looping restarts it at the
            // end.
            setVolume(0f, 0f)
            isLooping = true
        }
    }
    // The player is released on dispose and released is set, so a surface that becomes available
    // afterwards does no setup on the dead player.
    DisposableEffect(player, lifecycle) {
        // Pause while stopped, resume when started again.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Pausing and starting are only tried after preparation, and runCatching swallows
                // any state error the player throws.
                Lifecycle.Event.ON_STOP -> runCatching {
                    if (state.prepared && player.isPlaying) player.pause()
                }
                Lifecycle.Event.ON_START -> runCatching {
                    if (state.prepared && !player.isPlaying) player.start()
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            state.released = true
            runCatching { player.release() }
        }
    }
    AndroidView(
        factory = { ctx ->
            val view = TextureView(ctx)

            // Scales the video to cover the view, centered.
            fun fit() {
                // Works around the TextureView default of stretching the video to the view.
                // Example: a 1920x1080 video in a 1080x1920 view gives scale = max(0.5625, 1.778)
                // = 1.778. That sets matrix factors of 3.16 horizontally and 1.0 vertically around
                // the centre, so the height fits exactly and the sides are cropped.
                val vw = state.width.toFloat()
                val vh = state.height.toFloat()
                // fit runs on layout changes, texture size changes and video size reports;
                // whichever comes last has both sizes and applies the transform.
                if (vw <= 0f || vh <= 0f || view.width == 0 || view.height == 0) return
                val tw = view.width.toFloat()
                val th = view.height.toFloat()
                val scale = max(tw / vw, th / vh)
                val matrix = Matrix()
                matrix.setScale(vw * scale / tw, vh * scale / th, tw / 2f, th / 2f)
                view.setTransform(matrix)
            }

            view.alpha = 0f
            view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fit() }
            view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                var surface: Surface? = null

                override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                    // The started flag makes setup run once even if the surface becomes available
                    // again, and nothing runs after release.
                    if (state.released || state.started) return
                    state.started = true
                    runCatching {
                        player.setSurface(Surface(st).also { surface = it })
                        player.setOnVideoSizeChangedListener { _, width, height ->
                            state.width = width
                            state.height = height
                            fit()
                        }
                        // Returning false leaves the info event unhandled for any other handling.
                        player.setOnInfoListener { _, what, _ ->
                            // Fade the view in once the first frame renders.
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                view.animate().alpha(1f).setDuration(400L).start()
                            }
                            false
                        }
                        player.setOnPreparedListener { mp ->
                            state.prepared = true
                            // When the screen is not at least started, the player waits prepared,
                            // and the ON_START observer starts it later.
                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mp.start()
                        }
                        // Returning true marks errors as handled, so MediaPlayer does not go on to
                        // call a completion listener.
                        player.setOnErrorListener { _, _, _ -> true }
                        player.setDataSource(path)
                        // Preparing asynchronously keeps the main thread free; the prepared
                        // listener above sets the flag and may start playback.
                        player.prepareAsync()
                    }
                }

                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                    fit()
                }

                // Returning true lets the TextureView release its SurfaceTexture, and the Surface
                // wrapping it goes with it; the player itself is released only in onDispose.
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                    surface?.release()
                    return true
                }

                override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
                }
            }
            view
        },
        modifier = Modifier.fillMaxSize()
    )
}
