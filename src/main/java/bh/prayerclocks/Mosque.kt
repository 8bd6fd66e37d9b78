package bh.prayerclocks

data class Mosque(
    val id: String,
    val nameAr: String,
    val nameEn: String,
    val areaAr: String,
    val areaEn: String,
    val jami: Boolean,
    val iqama: List<Int>?, // one value per prayer (5); only usable when some value is positive
    val closed: Boolean,
    val hasPicture: Boolean,
    val lat: Double? = null,
    val lon: Double? = null,
    val imamAr: String = "",
    val imamEn: String = "",
    val governorate: String = "",
    val updated: String = "",
    val iqamaFixed: List<Int> = List(5) { -1 },  // per prayer; negative = not fixed
) {
    // Imam name in the given language, falling back to the other one; null when both are blank.
    fun imam(lang: Lang): String? {
        val p = if (lang == Lang.AR) imamAr.ifBlank { imamEn } else imamEn.ifBlank { imamAr }
        return p.ifBlank { null }
    }
    // Arabic titles get جامع/مسجد prepended unless the name already starts with a known prefix.
    fun title(lang: Lang): String {
        if (lang == Lang.EN) return nameEn
        val prefixes = listOf("جامع", "مسجد", "مصلى", "(مصلى", "كبينة", "مركز")
        return if (prefixes.any { nameAr.startsWith(it) }) nameAr else (if (jami) "جامع " else "مسجد ") + nameAr
    }
    fun area(lang: Lang) = if (lang == Lang.AR) areaAr else areaEn
    // Null unless there are exactly five values and at least one is positive, so an all-zero list
    // is unusable.
    val usableIqama: List<Int>? get() =
        iqama?.takeIf { it.size == 5 && it.any { v -> v > 0 } }
    // Reads iqamaFixed at the same index, so it needs at least five entries. A fixed value of zero
    // still counts as fixed; only negatives do not.
    fun iqamaSettings(): List<IqamaSetting>? =
        usableIqama?.mapIndexed { i, v -> IqamaSetting(iqamaFixed[i] >= 0, v, iqamaFixed[i]) }
}
