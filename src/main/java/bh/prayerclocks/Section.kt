/*
 * Holds the settings sections in declaration order, each with an Arabic title, an English title
 * and an icon, and picks which title to show for a language.
 */
package bh.prayerclocks

/** Settings sections, each with an Arabic and an English title and an icon. */
internal enum class Section(val arabic: String, val english: String, val icon: String) {
    MOSQUE("المسجد", "Mosque", "🕌"),
    BACKGROUND("الخلفية", "Background", "🖼"),
    DISPLAY("العرض والخط", "Display & font", "🔤"),
    TIMES("الأوقات والإقامة", "Times & iqama", "⏱"),
    SCREENS("الشاشات", "Screens", "🖥"),
    NOTICES("الإعلانات", "Notices", "📜"),
    SLIDES("الشرائح", "Slides", "🎞"),
    WEATHER("الطقس والحساس", "Weather & sensor", "🌡"),
    SYSTEM("الصوت والتشغيل", "Sound & start-up", "🔔"),
    BACKUP("النسخ الاحتياطي", "Backup", "💾"),
    ;

    /**
     * The Arabic title is used only when lang is Lang.AR; every other language gets the English
     * title.
     */
    fun title(lang: Lang) = if (lang == Lang.AR) arabic else english
}
