/*
 * Shows full-screen slides over the prayer clock and decides when they may appear. slidesMayShow
 * gates display by screen and phase, and SlideOverlay crossfades between the current slide and
 * nothing. SlideView covers the screen and hands off to image or text rendering. Image slides are
 * decoded off the main thread from the file SlideStore gives for the slide id, while text slides
 * are auto-sized against the smaller screen side.
 */
package bh.prayerclocks

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val KEEP_EXPIRED_DAYS = 7L
/**
 * The check in slidesMayShow is strict, so slides hide for the final 120 seconds: untilSeconds 121
 * allows them and 120 does not.
 */
const val SLIDES_QUIET_BEFORE_ADHAN_SECONDS = 120
/**
 * Bound in pixels passed to decodeFile for slide images.
 */
private const val SLIDE_MAX_SIDE = 1920
private const val THUMB_MAX_SIDE = 360

/**
 * Built once at file level, so recompositions reuse the same family.
 */
private val SlideFont = FontFamily(Font(R.font.amiri_regular))

// Slides may show only on the normal screen in the ADHAN phase, and only while
// more than SLIDES_QUIET_BEFORE_ADHAN_SECONDS remain.
fun slidesMayShow(screen: PrayerScreen, status: Status): Boolean =
    screen == PrayerScreen.Normal &&
        status.phase == Phase.ADHAN &&
        status.untilSeconds > SLIDES_QUIET_BEFORE_ADHAN_SECONDS

// Full-screen display of the active slide with a crossfade between slides.
@Composable
fun SlideOverlay(slide: Slide?) {
    // A change of slide, including to or from null, fades over 700 ms; fading to null leaves
    // nothing on screen.
    Crossfade(
        targetState = slide,
        modifier = Modifier.fillMaxSize(),
        animationSpec = tween(durationMillis = 700),
        label = "slide",
    ) { s ->
        if (s != null) SlideView(s)
        // null renders nothing.
    }
}

// A slide owns the screen: nothing behind it clicks.
@Composable
private fun SlideView(slide: Slide) {
    // The clickable has no indication and an empty onClick, so it swallows taps without a ripple.
    // The black background shows around fitted images.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            // consume taps so nothing behind the slide receives them
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (slide.image) SlideImage(slide) else SlideText(slide.text)
    }
}

@Composable
private fun SlideImage(slide: Slide) {
    val context = LocalContext.current
    // decoded off the main thread; a dimmed crop-filled copy fills the screen
    // behind the fitted image.
    val bitmap by produceState<ImageBitmap?>(null, slide.id) {
        value = withContext(Dispatchers.IO) {
            // A null result from decodeFile passes through the safe call, so bitmap stays null.
            WallpaperStore
                .decodeFile(SlideStore.image(context, slide.id), SLIDE_MAX_SIDE)
                ?.asImageBitmap()
        }
    }
    // While decoding runs or after it fails, this emits nothing, and only SlideView's black
    // background is visible.
    val img = bitmap ?: return
    Image(
        bitmap = img,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        alpha = 0.35f,
    )
    // Layers stack in order inside SlideView's Box: the crop-filled copy at 35% alpha, then this
    // 45% black scrim, then the fitted image at full opacity on top.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))
    Image(
        bitmap = img,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
    )
}

@Composable
private fun SlideText(raw: String) {
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0E3B33), Color(0xFF06201C)),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A "|" in stored text marks a line break, so "A|B" shows as two lines.
        val text = raw.replace("|", "\n")
        val size = minOf(maxWidth, maxHeight)
        // The largest font is 11% of the smaller side and the smallest is a fifth of that. With
        // size 400 dp, text ranges from 44 down to 8.8, in sp.
        val maxText = with(LocalDensity.current) { (size * 0.11f).toSp() }
        // With size 400 dp, this gives a 24 dp margin, a 3 dp frame with 16 dp corners and 28 dp
        // of inner padding.
        Box(
            Modifier
                .padding(size * 0.06f)
                .fillMaxSize()
                .border(3.dp, Color(0xFFC9A44C), RoundedCornerShape(size * 0.04f))
                .padding(size * 0.07f),
            contentAlignment = Alignment.Center,
        ) {
            // TextDirection.Content picks the direction from the text itself, so right-to-left
            // lines lay out correctly.
            BasicText(
                text = text,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = maxText * 0.2f,
                    maxFontSize = maxText,
                ),
                style = TextStyle(
                    color = Color(0xFFFFF4D6),
                    fontFamily = SlideFont,
                    textAlign = TextAlign.Center,
                    textDirection = TextDirection.Content,
                    lineHeight = 1.5.em,
                ),
            )
        }
    }
}
