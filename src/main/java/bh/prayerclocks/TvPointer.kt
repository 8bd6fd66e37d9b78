package bh.prayerclocks

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.roundToInt

private const val POINTER_HIDE_SECONDS = 5L

/**
 * Hosts [content] and handles the D-pad for it.
 *
 * When [enabled], the D-pad drives an on-screen arrow pointer (holding a key
 * speeds it up); the D-pad centre / enter sends a synthetic touch press and
 * release at the pointer position. The arrow hides after
 * [POINTER_HIDE_SECONDS] without key presses.
 * When not enabled but the content is rotated by [quarterTurns], D-pad
 * directions are rotated to match and used to move focus.
 */
@Composable
fun TvPointerHost(
    enabled: Boolean,
    quarterTurns: Int,
    onActivity: () -> Unit,
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    val focusManager = LocalFocusManager.current
    // Normalises to 0..3 so negative turns work too; for example, -1 becomes 3.
    val turns = ((quarterTurns % 4) + 4) % 4
    var width by remember { mutableIntStateOf(0) }
    var height by remember { mutableIntStateOf(0) }
    var x by remember { mutableFloatStateOf(Float.NaN) }
    var y by remember { mutableFloatStateOf(Float.NaN) }
    var visible by remember { mutableStateOf(false) }
    // Whether the last key down only revealed the arrow; its key up then does not tap.
    var revealing by remember { mutableStateOf(false) }
    var lastKey by remember { mutableLongStateOf(0L) }

    // Keyed on lastKey, so every handled key event, down or up, restarts the hide timer.
    LaunchedEffect(lastKey) {
        delay(POINTER_HIDE_SECONDS * 1000)
        visible = false
    }
    // Runs during composition, so disabling hides the arrow immediately.
    if (!enabled) visible = false

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { width = it.width; height = it.height }
            .onPreviewKeyEvent { event ->
                val d = when (event.key) {
                    Key.DirectionUp -> Pair(0, -1)
                    Key.DirectionDown -> Pair(0, 1)
                    Key.DirectionLeft -> Pair(-1, 0)
                    Key.DirectionRight -> Pair(1, 0)
                    else -> null
                }
                val isCentre = event.key == Key.DirectionCenter ||
                    event.key == Key.Enter || event.key == Key.NumPadEnter
                if (!enabled && turns != 0 && d != null) {
                    // Rotate the d-pad direction by the quarter turns so it
                    // matches the rotated content, then move focus with it.
                    // Both key down and key up are consumed.
                    if (event.type == KeyEventType.KeyDown) {
                        var px = d.first; var py = d.second
                        // Each pass rotates the direction 90° clockwise in screen coordinates (y
                        // points down). For example, Right (1,0) becomes Down (0,1), which becomes
                        // Left (-1,0).
                        repeat(turns) { val nx = -py; py = px; px = nx }
                        val fd = when { px < 0 -> FocusDirection.Left; px > 0 -> FocusDirection.Right
                            py < 0 -> FocusDirection.Up; else -> FocusDirection.Down }
                        focusManager.moveFocus(fd)
                    }
                    // Both events are consumed so the focus system never also acts on the
                    // unrotated key. When turns is 0, the key is left for default focus handling.
                    true
                } else if (enabled && width != 0 && (d != null || isCentre)) {
                    lastKey = SystemClock.uptimeMillis()
                    onActivity()
                    // NaN means the pointer was never placed, so it starts at the centre. The
                    // width check above ensures the size is known.
                    if (x.isNaN()) { x = width / 2f; y = height / 2f }
                    if (event.type == KeyEventType.KeyDown) {
                        revealing = !visible
                        if (!visible) {
                            // First press only reveals the pointer without moving it.
                            visible = true
                        } else if (d != null) {
                            // Rotate the d-pad direction by the quarter turns;
                            // held keys make the step larger.
                            var dx = d.first; var dy = d.second
                            repeat(turns) { val nx = -dy; dy = dx; dx = nx }
                            // The base step is 4% of the shorter side, growing by 25% per key
                            // repeat up to 12 repeats (4x). On a 1920x1080 view that is 43.2 px at
                            // first and at most 172.8 px.
                            val step = min(width, height) * 0.04f *
                                (1 + minOf(event.nativeKeyEvent.repeatCount, 12) * 0.25f)
                            // Clamped so the pointer stays inside the view.
                            x = (x + dx * step).coerceIn(0f, width - 1f)
                            y = (y + dy * step).coerceIn(0f, height - 1f)
                        }
                    } else if (event.type == KeyEventType.KeyUp && isCentre && visible && !revealing) {
                        // Posted so the touch is dispatched after the current key event finishes.
                        // The lambdas read x and y when the tap runs.
                        view.post { tap(view, { x }, { y }) }
                    }
                    true
                } else false
            }
    ) {
        content()
        if (visible && !x.isNaN()) {
            PointerArrow(
                Modifier
                    .offset { IntOffset(x.roundToInt(), y.roundToInt()) }
                    .graphicsLayer {
                        rotationZ = quarterTurns * 90f
                        // Rotates about the arrow's tip, keeping the tip on the pointer position.
                        transformOrigin = TransformOrigin(0f, 0f)
                    }
            )
        }
    }
}

/** Sends a touch down and, 40 ms later, a touch up at the pointer position. */
private fun tap(view: View, px: () -> Float, py: () -> Float) {
    val t = SystemClock.uptimeMillis()
    for ((action, time) in listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 40)) {
        // Both events share down time t so they form one gesture.
        val e = MotionEvent.obtain(t, time, action, px(), py(), 0)
        e.source = InputDevice.SOURCE_TOUCHSCREEN
        view.dispatchTouchEvent(e)
        e.recycle()
    }
}

@Composable
private fun PointerArrow(modifier: Modifier) {
    Canvas(modifier.size(40.dp)) {
        val s = size.minDimension
        val arrow = Path().apply {
            moveTo(0f, 0f)
            lineTo(0f, 0.78f * s)
            lineTo(0.20f * s, 0.60f * s)
            lineTo(0.34f * s, 0.92f * s)
            lineTo(0.46f * s, 0.86f * s)
            lineTo(0.33f * s, 0.56f * s)
            lineTo(0.58f * s, 0.56f * s)
            close()
        }
        // The offset translucent copy is drawn first as a shadow under the white fill and black
        // outline.
        translate(0.04f * s, 0.06f * s) {
            drawPath(arrow, Color.Black.copy(alpha = 0.4f))
        }
        drawPath(arrow, Color.White)
        drawPath(arrow, Color.Black, style = Stroke(0.05f * s, join = StrokeJoin.Round))
    }
}
