package bh.prayerclocks

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.util.Locale

// =============================  the notice list editor  =============================
//
// The notices field's editor shows one row per notice: a status dot (filled when the
// notice shows, open when it's off), a \uD83D\uDCC5 line when the notice has a day condition,
// and the notice's text.

// Condition choices in the day picker; null = every day.
private val DAY_CODES: List<String?> = listOf(
    null, "JOMOA", "10DLHJ", "TAKBIR", "10NIGHTS", "3WHITEDAYS")

private val DELETE = Color(0xFFB3261E)

/** A condition's human-readable label. */
private fun dayLabel(lang: Lang, code: String?): String = when {
    code == null -> tr(lang, "\u0643\u0644 \u064a\u0648\u0645", "Every day")
    code == "JOMOA" -> tr(lang, "\u064a\u0648\u0645 \u0627\u0644\u062c\u0645\u0639\u0629", "Fridays")
    // The older 10DAYS code shares the Dhu al-Hijjah label, in line with how the day picker treats
    // it.
    code == "10DLHJ" || code == "10DAYS" ->
        tr(lang, "\u0639\u0634\u0631 \u0630\u064a \u0627\u0644\u062d\u062c\u0629", "First ten days of Dhu al-Hijjah")
    code == "TAKBIR" -> tr(lang, "\u0623\u064a\u0627\u0645 \u0627\u0644\u0639\u064a\u062f", "Eid days")
    code == "10NIGHTS" -> tr(
        lang,
        "\u0627\u0644\u0639\u0634\u0631 \u0627\u0644\u0623\u0648\u0627\u062e\u0631 \u0645\u0646 \u0631\u0645\u0636\u0627\u0646",
        "Last ten nights of Ramadan",
    )
    code == "3WHITEDAYS" -> tr(lang, "\u0627\u0644\u0623\u064a\u0627\u0645 \u0627\u0644\u0628\u064a\u0636", "The White Days")
    // Named codes are matched first. A slash code that hijriDate rejects is shown as its raw text.
    code.contains('/') ->
        hijriDate(code)?.let { (month, day) ->
            localDigits("$day ") + Texts.hijriMonth(lang, month)
        } ?: code
    else -> code
}

/** month/day \u2192 (month, day); null when the string isn't a valid Hijri date. */
private fun hijriDate(code: String): Pair<Int, Int>? {
    // Non-numeric parts are dropped, so "9/x" leaves one number and is rejected, as is "1/2/3"
    // with three.
    val p = code.split('/').mapNotNull { it.toIntOrNull() }
    return if (p.size == 2 && p[0] in 1..12 && p[1] in 1..30) p[0] to p[1] else null
}

/**
 * The notices field's editor: every notice as a structured line, and a couple of taps to
 * add, reword, switch on or off, re-day, move, or delete any of them \u2014 no hand-written codes.
 */
@Composable
fun NoticeListEditor(
    lang: Lang,
    title: String,
    addLabel: String,
    value: String,
    onValue: (String) -> Unit,
) {
    val textEditor = LocalTextEditor.current

    // The notices live in a state list under stable ids and are written back to the field
    // on every change.
    val items = remember {
        // The field value is read only on the first composition. Blank lines are dropped, and each
        // remaining line's index among the non-blank lines becomes its id. Later changes to value
        // from outside don't reach this list.
        mutableStateOf(
            value.lines().filter { it.isNotBlank() }.mapIndexed { i, s ->
                Item(i.toLong(), NoticeLine.parse(s))
            },
        )
    }
    // Parsed notices take ids 0 to size-1, so the counter always starts above them. For example,
    // three lines give ids 0, 1 and 2, and the first added notice gets 4.
    val nextId = remember { mutableIntStateOf(items.value.size + 1) }
    // Every change goes through here, so the state list and the field text never disagree. An
    // empty list writes an empty string.
    fun commit(list: List<Item>) {
        items.value = list
        onValue(list.joinToString("\n") { it.line.format() })
    }
    // Rewrites the line of the notice with the given id.
    fun update(
        onList: (List<Item>) -> Unit,
        state: MutableState<List<Item>>,
        id: Long,
        change: (NoticeLine) -> NoticeLine,
    ) {
        // The edited notice keeps its id, so key() keeps its row, focus requester and open panel.
        onList(state.value.map { if (it.id == id) Item(id, change(it.line)) else it })
    }

    // Interaction state: the selected row (its panel is open), the panel mode, the date
    // picker's month and day, the rows' focus requesters and pending focus moves.
    val selectedId = remember { mutableStateOf<Long?>(null) }
    val mode = remember { mutableStateOf(Mode.ACTIONS) }
    val month = remember { mutableIntStateOf(1) }
    val day = remember { mutableIntStateOf(1) }
    // One requester per notice id, created on first use and reused. This lets a focus move point
    // at a row that isn't composed yet, such as a newly added notice.
    val rowRequesters = remember { LinkedHashMap<Long, FocusRequester>() }
    fun rowRequester(id: Long) = rowRequesters.getOrPut(id) { FocusRequester() }
    // Only one row's panel is open at a time, because selectedId holds a single id. So focusFirst,
    // moveUpFocus and moveDownFocus are each attached to at most one button: whichever the open
    // panel's current mode draws first, or the Up/Down buttons.
    val focusFirst = remember { FocusRequester() }
    val addFocus = remember { FocusRequester() }
    // Focus targets of the "move up"/"move down" buttons: when a move reaches an end of
    // the list, the other button takes the focus.
    val moveUpFocus = remember { FocusRequester() }
    val moveDownFocus = remember { FocusRequester() }
    val focusTo = remember { mutableStateOf<FocusRequester?>(null) }
    // Keyed on focusTo, so every new target restarts the effect. Clearing it afterwards restarts
    // it once more, and that pass returns at once. Clearing also lets the same requester be asked
    // for again later.
    LaunchedEffect(focusTo.value) {
        val f = focusTo.value ?: return@LaunchedEffect
        // The pause lets a row or button that was only just composed attach its requester before
        // it is asked for the focus.
        delay(120) // short pause before requesting the focus
        // requestFocus throws when the requester isn't attached, for example after the list was
        // folded away. Such a move is simply dropped.
        runCatching { f.requestFocus() }
        focusTo.value = null
    }
    fun deselectLine(id: Long) {
        // Clearing the selection closes the panel, and the focus returns to the row itself.
        selectedId.value = null
        mode.value = Mode.ACTIONS
        focusTo.value = rowRequester(id)
    }

    // Back inside a row's panel steps back out: a sub-panel returns to the actions, and the
    // actions fold up and drop the focus on the row; with no panel open, back passes through.
    BackHandler(enabled = selectedId.value != null) {
        // Enabled only while a panel is open, so with none open the back press reaches the next
        // handler.
        selectedId.value?.let { id ->
            if (mode.value == Mode.ACTIONS) deselectLine(id)
            else {
                mode.value = Mode.ACTIONS
                focusTo.value = focusFirst
            }
        }
    }

    // The list folds away behind a single header button; expanding it shows the hint,
    // the add button and the notice rows.
    val expanded = remember { mutableStateOf(false) }
    val headerFocus = remember { FocusRequester() }

    val onCount = items.value.count { it.line.on }
    // The localised counts appear only in the Arabic label. The English label uses the plain
    // numbers.
    val countText = localDigits(items.value.size.toString())
    val onText = localDigits(onCount.toString())
    // Only the collapsed arrow depends on the language.
    val arrow = if (expanded.value) "\u25be  " else if (lang == Lang.AR) "\u25c2  " else "\u25b8  "
    EditorButton(
        label = arrow + tr(
            lang,
            "\u062a\u0639\u062f\u064a\u0644 \u0627\u0644\u0642\u0627\u0626\u0645\u0629 ($countText \u0633\u0637\u0631\u060c \u0627\u0644\u0645\u0639\u0631\u0648\u0636 $onText)",
            "Edit the list (${items.value.size} lines, $onCount on)",
        ),
        focus = headerFocus,
        color = PANEL_ACCENT,
        onClick = {
            expanded.value = !expanded.value
            if (!expanded.value) {
                // Folding clears the selection, so unfolding shows no open panel and the back
                // handler stays off.
                selectedId.value = null
                mode.value = Mode.ACTIONS
            }
        },
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    )
    // Nothing below composes while folded, including the rows and their focus targets.
    if (!expanded.value) return

    Text(
        tr(
            lang,
            "\u0627\u062e\u062a\u0631 \u0633\u0637\u0631\u0627\u064b \u0648\u0627\u0636\u063a\u0637 OK \u0644\u062a\u0639\u062f\u064a\u0644\u0647 \u0623\u0648 \u0625\u064a\u0642\u0627\u0641\u0647 \u0623\u0648 \u062a\u063a\u064a\u064a\u0631 \u064a\u0648\u0645\u0647 \u0623\u0648 \u0646\u0642\u0644\u0647 \u0623\u0648 \u062d\u0630\u0641\u0647.",
            "Pick a line and press OK to edit, switch off, change its day, move or delete it.",
        ),
        color = PANEL_DIM,
        fontSize = 14.sp,
        modifier = Modifier.padding(vertical = 4.dp),
    )

    // Add a notice: Ok opens the keyboard; once typed the notice leads the list
    // (newest first) and the focus moves to its row.
    EditorButton(
        label = "\u2795  $addLabel",
        focus = addFocus,
        onClick = {
            textEditor.request = EditRequest(addLabel, "", false,
                { v ->
                    val text = v.lines().joinToString(" ") { it.trim() }.trim()
                    // The field stores one notice per line, so typed line breaks become spaces.
                    // For example, "a\n b " becomes "a b". Empty input adds nothing.
                    if (text.isNotEmpty()) {
                        val newId = nextId.intValue.toLong().also { nextId.intValue += 1 }
                        // New notices go to the top of the list and start switched on with no day
                        // condition.
                        commit(listOf(Item(newId, NoticeLine(true, null, text))) + items.value)
                        focusTo.value = rowRequester(newId)
                    }
                },
                // Back from the add keyboard puts the cursor back on the +Add button.
                { if (focusTo.value == null) focusTo.value = addFocus },
            )
        },
        modifier = Modifier.padding(vertical = 6.dp),
    )

    items.value.forEachIndexed { index, item ->
        key(item.id) {
            val id = item.id
            val line = item.line
            val isOpen = selectedId.value == id
            val rowFocus = rowRequester(id)
            NoticeRow(
                lang, line, isOpen, rowFocus,
                onPress = {
                    // Two presses: the first opens this row's panel (its Edit button
                    // takes the focus), and only a press on the row with its panel
                    // ALREADY open folds it again \u2014 never a blind toggle.
                    if (selectedId.value != id) {
                        selectedId.value = id
                        mode.value = Mode.ACTIONS
                        focusTo.value = focusFirst
                    } else {
                        deselectLine(id)
                    }
                },
            )

            // Only the selected row's panel is drawn, in the mode chosen by its last action.
            if (isOpen) {
                // The small panel, spread right across under the selected row.
                val panel = Modifier.fillMaxWidth().padding(start = 18.dp, top = 2.dp, bottom = 10.dp)
                when (mode.value) {
                    // \u2500\u2500 actions \u2500\u2500
                    Mode.ACTIONS -> FlowRow(
                        panel,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        EditorButton(
                            tr(lang, "\u270e \u062a\u0639\u062f\u064a\u0644 \u0627\u0644\u0646\u0635", "\u270e Edit text"),
                            focus = focusFirst,
                        ) {
                            textEditor.request = EditRequest(title, line.text, false,
                                { v ->
                                    val text = v.lines().joinToString(" ") { it.trim() }.trim()
                                    // Clearing the text leaves the notice unchanged rather than
                                    // emptying it.
                                    if (text.isNotEmpty()) update(::commit, items, id) { it.copy(text = text) }
                                },
                                // Back from the text editor returns the focus to the Edit button.
                                { focusTo.value = focusFirst },
                            )
                        }
                        EditorButton(
                            if (line.on) tr(lang, "\u23f8 \u0625\u064a\u0642\u0627\u0641", "\u23f8 Switch off")
                            else tr(lang, "\u25b6 \u062a\u0634\u063a\u064a\u0644", "\u25b6 Switch on"),
                        ) { update(::commit, items, id) { it.copy(on = !it.on) } }
                        EditorButton(
                            tr(lang, "\uD83D\uDCC5 \u0627\u0644\u064a\u0648\u0645: ", "\uD83D\uDCC5 Day: ") +
                                dayLabel(lang, line.code),
                        ) {
                            mode.value = Mode.DAY
                            focusTo.value = focusFirst
                        }
                        // Move buttons only when there's somewhere to move to; each one
                        // swaps places with its neighbour, so the button keeps its slot
                        // and the Up/Down pair chases the notice.
                        if (index > 0) {
                            EditorButton(
                                tr(lang, "\u25b2 \u0644\u0644\u0623\u0639\u0644\u0649", "\u25b2 Up"),
                                focus = moveUpFocus,
                            ) {
                                // Take the notice out and put it back one slot higher. For
                                // example, index 2 becomes index 1. selectedId is unchanged, so
                                // the panel follows the notice.
                                commit(items.value.toMutableList().apply { add(index - 1, removeAt(index)) })
                                // Once the notice reaches index 0 the Up button is gone. For
                                // example, moving up from index 1 sends the focus to Down.
                                focusTo.value = if (index - 1 <= 0) moveDownFocus else moveUpFocus
                            }
                        }
                        if (index < items.value.lastIndex) {
                            EditorButton(
                                tr(lang, "\u25bc \u0644\u0644\u0623\u0633\u0641\u0644", "\u25bc Down"),
                                focus = moveDownFocus,
                            ) {
                                commit(items.value.toMutableList().apply { add(index + 1, removeAt(index)) })
                                // lastIndex is the same before and after a move. Reaching it hides
                                // Down, so the focus goes to Up. With two notices, moving index 0
                                // down lands on lastIndex 1.
                                focusTo.value = if (index + 1 >= items.value.lastIndex) moveUpFocus else moveDownFocus
                            }
                        }
                        EditorButton(
                            tr(lang, "\uD83D\uDDD1 \u062d\u0630\u0641", "\uD83D\uDDD1 Delete"),
                            color = DELETE,
                        ) {
                            mode.value = Mode.CONFIRM_DELETE
                            focusTo.value = focusFirst
                        }
                        EditorButton(tr(lang, "\u2715 \u0625\u063a\u0644\u0627\u0642", "\u2715 Close")) { deselectLine(id) }
                    }
                    // \u2500\u2500 confirm delete \u2500\u2500
                    Mode.CONFIRM_DELETE -> Column(panel) {
                        Text(
                            tr(
                                lang,
                                "\u062d\u0630\u0641 \u0647\u0630\u0627 \u0627\u0644\u0633\u0637\u0631 \u0646\u0647\u0627\u0626\u064a\u0627\u064b\u061f",
                                "Delete this line for good?",
                            ),
                            fontSize = 16.sp,
                        )
                        Row(
                            Modifier.padding(top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            EditorButton(
                                tr(lang, "\u0644\u0627\u060c \u0623\u0628\u0642\u0650\u0647", "No, keep it"),
                                focus = focusFirst,
                            ) {
                                mode.value = Mode.ACTIONS
                                focusTo.value = focusFirst
                            }
                            EditorButton(
                                tr(lang, "\u0646\u0639\u0645\u060c \u0627\u062d\u0630\u0641", "Yes, delete"),
                                color = DELETE,
                            ) {
                                // The neighbour is chosen from the list before deletion,
                                // preferring the next row and then the previous one. It is null
                                // only when this was the last notice.
                                val fallback = items.value.getOrNull(index + 1)
                                    ?: items.value.getOrNull(index - 1)
                                selectedId.value = null
                                mode.value = Mode.ACTIONS
                                // The fallback row's requester is fetched before the commit.
                                // target is read only when fallback is non-null.
                                lateinit var target: FocusRequester
                                fallback?.let { target = rowRequester(it.id) }
                                commit(items.value.filterNot { it.id == id })
                                // With no notices left, the focus goes to the add button.
                                focusTo.value = if (fallback != null) target else addFocus
                            }
                        }
                    }
                    // \u2500\u2500 day condition \u2500\u2500
                    Mode.DAY -> Column(panel, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            tr(lang, "\u0645\u062a\u0649 \u064a\u064f\u0639\u0631\u0636\u061f", "When does it show?"),
                            fontSize = 16.sp,
                        )
                        // show the old 10DAYS code as the preset it duplicates
                        val current = if (line.code == "10DAYS") "10DLHJ" else line.code
                        // Only the first choice, "every day", takes focusFirst, so opening the
                        // picker always lands on the top entry.
                        for ((i, choice) in DAY_CODES.withIndex()) {
                            // A null code matches the null choice, so notices with no condition
                            // mark "Every day".
                            val marker = if (current == choice) "\u25c9  " else "\u25cb  "
                            EditorButton(
                                marker + dayLabel(lang, choice),
                                focus = if (i == 0) focusFirst else null,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                update(::commit, items, id) { it.copy(code = choice) }
                                mode.value = Mode.ACTIONS
                                focusTo.value = focusFirst
                            }
                        }
                        // the one custom form: any Hijri day, stored as MM/DD
                        val customDate = current != null && current.contains('/')
                        val dateMarker = if (customDate) "\u25c9  " else "\u25cb  "
                        val dateSuffix = if (customDate) "  (${dayLabel(lang, current)})" else ""
                        EditorButton(
                            dateMarker + tr(lang, "\u062a\u0627\u0631\u064a\u062e \u0647\u062c\u0631\u064a\u2026", "A Hijri date\u2026") + dateSuffix,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // When the stored code isn't a valid date, or the notice has no code,
                            // the picker starts from the default.
                            val (m, d) = current?.let(::hijriDate) ?: (9 to 27) // the 27th of Ramadan
                            month.intValue = m
                            day.intValue = d
                            mode.value = Mode.DATE
                            focusTo.value = focusFirst
                        }
                    }
                    // \u2500\u2500 hijri date popup \u2500\u2500
                    Mode.DATE -> Column(panel, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            tr(
                                lang,
                                "\u0627\u0644\u064a\u0648\u0645 \u0648\u0627\u0644\u0634\u0647\u0631 \u0627\u0644\u0647\u062c\u0631\u064a:",
                                "Hijri day and month:",
                            ),
                            fontSize = 16.sp,
                        )
                        Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            EditorButton("\u2212", focus = focusFirst) {
                                // Days wrap within 1..30, the same range hijriDate accepts, so a
                                // saved date always reads back. For example, minus on 1 gives 30.
                                day.intValue = if (day.intValue <= 1) 30 else day.intValue - 1
                            }
                            Text(localDigits("${day.intValue}"), fontSize = 22.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.width(44.dp))
                            EditorButton("+") {
                                day.intValue = if (day.intValue >= 30) 1 else day.intValue + 1
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            EditorButton("\u2212") {
                                // Months wrap within 1..12 for the same reason.
                                month.intValue = if (month.intValue <= 1) 12 else month.intValue - 1
                            }
                            Text(Texts.hijriMonth(lang, month.intValue), fontSize = 20.sp,
                                fontWeight = FontWeight.Bold, modifier = Modifier.width(150.dp))
                            EditorButton("+") {
                                month.intValue = if (month.intValue >= 12) 1 else month.intValue + 1
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            EditorButton(tr(lang, "\u2713 \u062d\u0641\u0638", "\u2713 Save")) {
                                update(::commit, items, id) {
                                    // Locale.US keeps the stored code in ASCII digits with two
                                    // places whatever the device locale. For example, month 9 and
                                    // day 27 are stored as "09/27".
                                    it.copy(code = "%02d/%02d".format(Locale.US, month.intValue, day.intValue))
                                }
                                mode.value = Mode.ACTIONS
                                focusTo.value = focusFirst
                            }
                            EditorButton(tr(lang, "\u0625\u0644\u063a\u0627\u0621", "Cancel")) {
                                // Cancel returns to the day list and leaves the code alone. The
                                // next "A Hijri date…" press reloads month and day anyway.
                                mode.value = Mode.DAY
                                focusTo.value = focusFirst
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One notice row: status dot, a day/status line when applicable, and the text (up to six
 *  lines while its panel is open). */
@Composable
private fun NoticeRow(
    lang: Lang,
    line: NoticeLine,
    open: Boolean,
    focus: FocusRequester,
    onPress: () -> Unit,
) {
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusedAsState()
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .focusRequester(focus)
            .clip(shape)
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) PANEL_ACCENT else PANEL_DIM.copy(alpha = 0.35f),
                shape = shape,
            )
            .background(
                if (focused || open) PANEL_SELECTED else Color.Transparent,
                shape,
            )
            .clickable(interactionSource = interactions, indication = null, onClick = onPress)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (line.on) "\u25cf" else "\u25cb",
            color = if (line.on) Color(0xFF2E7D32) else PANEL_DIM,
            fontSize = 16.sp,
        )
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            // The day and the off status share one small line; active notices without a
            // day show none.
            val dateLine = listOfNotNull(
                line.code?.let { "\uD83D\uDCC5 " + dayLabel(lang, it) },
                if (line.on) null else tr(lang, "\u0645\u0648\u0642\u0648\u0641", "Off"),
            ).joinToString("  \u00b7  ")
            if (dateLine.isNotEmpty()) {
                Text(dateLine, color = PANEL_ACCENT, fontSize = 13.sp)
            }
            Text(
                line.text,
                color = if (line.on) PANEL_TEXT else PANEL_DIM,
                fontSize = 17.sp,
                maxLines = if (open) 6 else 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A focusable action button; its border and fill light up while it has the focus. */
@Composable
private fun EditorButton(
    label: String,
    modifier: Modifier = Modifier,
    focus: FocusRequester? = null,
    color: Color = PANEL_ACCENT,
    onClick: () -> Unit,
) {
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusedAsState()
    Text(
        label,
        modifier = modifier
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .clip(RoundedCornerShape(10.dp))
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = color.copy(alpha = if (focused) 1f else 0.5f),
                shape = RoundedCornerShape(10.dp),
            )
            .background(
                if (focused) color.copy(alpha = 0.18f) else Color.Transparent,
                RoundedCornerShape(10.dp),
            )
            .clickable(interactionSource = interactions, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = color,
        fontSize = 17.sp,
        fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal,
    )
}
