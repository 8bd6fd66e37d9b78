package bh.prayerclocks

/** What the text-editor dialog edits. onDone gets the finished text. */
class EditRequest(
    val title: String,
    val initial: String,
    val singleLine: Boolean,
    val onDone: (String) -> Unit,
    val onClose: () -> Unit = {},
)
