package bh.prayerclocks

// One line of the notices file: a leading `#` turns the line off, and an optional
// notice code comes before the text.
data class NoticeLine(val on: Boolean, val code: String?, val text: String) {
    /**
     * Writes the form that parse reads back.
     */
    fun format(): String = (if (on) "" else "# ") + (if (code != null) "$code " else "") + text

    companion object {
        fun parse(line: String): NoticeLine {
            val trimmed = line.trim()
            val on = !trimmed.startsWith("#")
            // Only one leading "#" is removed.
            val body = trimmed.removePrefix("#").trim()
            val code = noticeCode(body)
            // The code runs up to the first space, and everything after it is the text.
            val text = if (code != null) body.substringAfter(' ').trim() else body
            return NoticeLine(on, code, text)
        }
    }
}
