package bh.prayerclocks

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.input.KeyboardType as TextKeyboardType

// The settings panel's colours: light text on a dark green panel.
val PANEL = Color(0xFF17231F)
val PANEL_TEXT = Color(0xFFF0F4F2)
val PANEL_DIM = Color(0xFFA7B8B2)
val PANEL_ACCENT = Color(0xFF3FCB9B)
val PANEL_SELECTED = Color(0xFF2B4740)
val HEADER = Color(0xFF23806A)

/** A prayer's colour, lightened so it reads on the panel. */
fun onPanel(c: Color): Color = lerp(c, PANEL_TEXT, 0.2f)

/** The panel's card: its colour behind, panel text on it. */
@Composable
fun PanelSurface(modifier: Modifier, shape: Shape, color: Color, content: @Composable () -> Unit) =
    Surface(modifier, shape = shape, color = color, contentColor = PANEL_TEXT, content = content)

@Composable
fun Panel(onDone: () -> Unit, content: @Composable () -> Unit) =
    PanelSurface(
        Modifier.fillMaxWidth(0.94f).fillMaxHeight(0.92f).pointerInput(Unit, ignoreTapGestures),
        RoundedCornerShape(24.dp), PANEL, content,
    )

@Composable
fun CheckRow(label: String, checked: Boolean, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label, modifier = Modifier.padding(start = 8.dp), fontSize = 18.sp)
    }

@Composable
fun RadioRow(label: String, selected: Boolean, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null)
        Text(label, modifier = Modifier.padding(start = 8.dp), fontSize = 18.sp)
    }

/** A line of text that opens the text editor; [onCommit] gets the edited text. [latin] keeps
 *  addresses and keys left to right. */
@Composable
fun EditableText(
    label: String,
    value: String,
    latin: Boolean = false,
    onCommit: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
) {
    val editor = LocalTextEditor.current
    val shape = RoundedCornerShape(10.dp)
    Text(
        value.ifEmpty { placeholder },
        modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, PANEL_DIM, shape)
            .clickable { editor.request = EditRequest(label, value, true, onCommit) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = if (value.isEmpty()) PANEL_DIM else PANEL_TEXT,
        fontSize = 18.sp,
        style = TextStyle(textDirection = if (latin) TextDirection.Ltr else TextDirection.Content),
    )
}

/** The same line, its [onCommit] given after the parentheses. */
@Composable
fun EditableText(label: String, value: String, latin: Boolean = false, onCommit: (String) -> Unit) =
    EditableText(label, value, latin, onCommit, Modifier)

/** A text field edited in place; [onValueChange] gets every change, [onSubmit] the keyboard's
 *  Done. With [isFocused] it takes the focus when shown. */
@Composable
fun EditableText(
    label: String,
    value: String,
    isFocused: Boolean = false,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    placeholder: String = "",
    fieldText: String = placeholder,
    onSubmit: () -> Unit = {},
    onValueChange: (String) -> Unit,
) {
    val focus = remember { FocusRequester() }
    OutlinedTextField(
        value, onValueChange, modifier.fillMaxWidth().focusRequester(focus),
        label = { Text(label) },
        placeholder = { Text(fieldText) },
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onSubmit() }),
    )
    if (isFocused) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

/** One entry of the section rail; [active] marks the open section. */
@Composable
fun SectionRow(labelRes: Int, active: Boolean, focusRequester: FocusRequester? = null, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)
    Text(
        stringResource(labelRes),
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 2.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .clip(shape)
            .background(if (active) PANEL_SELECTED else Color.Transparent)
            .border(3.dp, if (focused) PANEL_ACCENT else Color.Transparent, shape)
            .clickable(interaction, null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = if (active) Color.White else PANEL_DIM,
        fontSize = 18.sp,
        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
    )
}

@Composable
fun SettingsAction(text: String, onClick: () -> Unit) =
    TextButton(onClick = onClick) { Text(text, color = PANEL_ACCENT, fontSize = 18.sp) }

/** The string resource that names a section. */
internal fun sectionLabel(s: Section): Int = when (s) {
    Section.MOSQUE -> R.string.section_mosque
    Section.BACKGROUND -> R.string.section_background
    Section.DISPLAY -> R.string.section_display
    Section.TIMES -> R.string.section_times
    Section.SCREENS -> R.string.section_screens
    Section.NOTICES -> R.string.section_notices
    Section.SLIDES -> R.string.section_slides
    Section.WEATHER -> R.string.section_weather
    Section.SYSTEM -> R.string.section_system
    Section.BACKUP -> R.string.section_backup
}

/** Pulls a scroll that goes up and stops within a row's height of the top on to the top, so the
 *  first rows never sit half hidden; a scroll down is left where it stops. */
fun Modifier.scrollMagnet(state: ScrollState): Modifier = composed {
    val edge = with(LocalDensity.current) { 48.dp.toPx() }.toInt()
    LaunchedEffect(state) {
        var from = state.value
        snapshotFlow { state.isScrollInProgress }.collect { moving ->
            if (moving) from = state.value
            else if (state.value < from && state.value in 1..edge) state.animateScrollTo(0)
        }
    }
    this
}

/** Texts of the About section, per language. */
class SectionTexts(val titleAbout: String)

val SECTION_TEXTS: Map<Lang, SectionTexts> = mapOf(Lang.AR to SectionTexts("حول التطبيق"), Lang.EN to SectionTexts("About"))

/** What an EditBox is for, which picks its keyboard. */
enum class KeyboardType { NUMBER, DATE }

/** The editor that EditableText and the notice lists open; the board provides it. */
val LocalTextEditor = compositionLocalOf { TextEditorState() }

/** Shows the open edit request, if any, over everything in the same window (so the TV pointer
 *  reaches it); Back or a tap outside cancels. */
@Composable
fun TextEditorDialog(lang: Lang, state: TextEditorState) {
    val request = state.request ?: return
    var text by remember(request) { mutableStateOf(request.initial) }
    fun close() { state.request = null; request.onClose() }
    BackHandler(onBack = ::close)
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).pointerInput(Unit, dismissOnTap(::close)),
        contentAlignment = Alignment.Center) {
        PanelSurface(Modifier.fillMaxWidth(0.8f).pointerInput(Unit, ignoreTapGestures), RoundedCornerShape(24.dp), PANEL) {
            Column(Modifier.padding(20.dp)) {
                Text(request.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    singleLine = request.singleLine, keyboardOptions = KeyboardOptions(keyboardType = TextKeyboardType.Text))
                Row(Modifier.align(Alignment.End)) {
                    TextButton(onClick = ::close) { Text(Texts.cancel(lang)) }
                    TextButton(onClick = { request.onDone(text); close() }) { Text(Texts.done(lang)) }
                }
            }
        }
    }
}
