package bh.prayerclocks

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun selectedSlideIds(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun isSlideBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setSlideBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Replaces the third setting of the wallpaper settings, keeping the others.
private fun chooseSlideOption(
    onSettings: (WallpaperSettings) -> Unit,
    settings: WallpaperSettings,
    value: Int,
) {
    onSettings(settings.copy(settings.component1(), settings.component2(), value))
}

// Deletes every stored slide and clears the selection.
private fun clearAllSlides(
    context: Context,
    onChanged: () -> Unit,
    selected: MutableState<Set<Long>>,
) {
    // The selection is emptied even if some delete calls return false.
    for (file in WallpaperStore.slides(context)) {
        file.delete()
    }
    setSelectedSlideIds(selected, emptySet())
    onChanged()
}

private fun onSlidePicked(
    context: Context,
    onChanged: () -> Unit,
    scope: CoroutineScope,
    downloading: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
    settings: WallpaperSettings,
    onSettings: (WallpaperSettings) -> Unit,
    item: GalleryItem,
) {
    // Taps are ignored while a download is running, so only one download runs at a time.
    if (isSlideBusy(downloading)) return
    val file = WallpaperStore.slideFor(context, item.id)
    // Picking an already selected item works as a toggle: its file is deleted and its id is
    // dropped from the selection.
    if (item.id in selectedSlideIds(selected)) {
        file.delete()
        setSelectedSlideIds(selected, selectedSlideIds(selected) - item.id)
        onChanged()
    } else {
        scope.launch {
            setSlideBusy(downloading, true)
            // A download that throws leaves the item unselected. The busy flag is cleared before
            // the result is checked, and onChanged runs on both success and failure.
            val ok = runCatching { item.download(file) }.isSuccess
            setSlideBusy(downloading, false)
            if (ok) setSelectedSlideIds(selected, selectedSlideIds(selected) + item.id)
            onChanged()
        }
    }
}

@Composable
private fun SlidesSection(
    lang: Lang,
    settings: SlidesSettings,
    onSettings: (SlidesSettings) -> Unit,
    onPreview: () -> Unit,
    mosque: Mosque?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val revision by SlideStore.revision.collectAsState()
    val online by OnlineSlides.status.collectAsState()
    val today = Clock.now().toLocalDate()
    // The list is rebuilt only when the store's revision or the mosque id changes, not on every
    // recomposition.
    val list = remember(revision, mosque?.id) { SlideStore.everything(context, mosque?.id) }
    var checking by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var pendingRemoval by remember { mutableStateOf<String?>(null) }
    var galleryOpen by remember { mutableStateOf(false) }
    var textNotice by remember { mutableStateOf<String?>(null) }
    var slideText by remember { mutableStateOf("") }

    Text(
        tr(
            lang,
            "الشرائح: صور وإعلانات تُعرض على الشاشة كلها بالتناوب مع الساعات، ولا تظهر قرب الأذان ولا بين الأذان والإقامة ولا أثناء الصلاة.",
            "Slides: pictures and announcements shown full screen in turn with the clocks; never near an adhan, between adhan and iqama, or during prayer.",
        ),
        color = PANEL_DIM,
        fontSize = 15.sp,
    )
    CheckRow(
        tr(lang, "عرض الشرائح", "Show slides"),
        settings.on,
    ) { onSettings(settings.copy(on = !settings.on)) }
    // With slides off, nothing below the checkbox is shown.
    if (!settings.on) return

    // Online page of the mosque's slides, opened from a phone through the QR code.
    if (mosque != null) {
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            val url = OnlineSlides.pageUrl(mosque.id)
            val qr = remember(url) { qrBitmap(url, 360).asImageBitmap() }
            Image(
                bitmap = qr,
                contentDescription = tr(lang, "رمز صفحة شرائح المسجد", "Mosque slides page code"),
                modifier = Modifier.size(170.dp).clip(RoundedCornerShape(8.dp)),
            )
            Column(
                Modifier.padding(start = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    tr(
                        lang,
                        "شرائح ${mosque.title(lang)} على الموقع",
                        "${mosque.title(lang)}'s slides on the website",
                    ),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    tr(
                        lang,
                        "امسح رمز QR بالهاتف من أي مكان، ثم أدخل الرقم السري للمسجد (من إدارة الموقع) مرة واحدة، وأضف الصور والنصوص أو احذفها. تظهر على كل شاشات المسجد خلال ٥ دقائق.",
                        "Scan the QR code with a phone from anywhere, enter the mosque's secret number (from the site's owner) once, then add or remove pictures and texts. Every screen of the mosque shows them within 5 minutes.",
                    ),
                    fontSize = 15.sp,
                )
                // A status that belongs to another mosque is treated as NEVER, so this mosque
                // shows "Checking the website…" until its own result arrives.
                val stateLine = when (
                    (if (online.mosque == mosque.id) online.state else null) ?: OnlineState.NEVER
                ) {
                    OnlineState.OK -> tr(
                        lang,
                        "من الموقع: ${localDigits(online.count.toString())} شريحة — آخر تحديث ",
                        "From the website: ${online.count} slides — last checked ",
                    ) + localDigits(
                        Instant.ofEpochMilli(online.checkedAt).atZone(ZoneId.of("Asia/Bahrain")).toLocalTime()
                            .withNano(0).toString().take(5),
                    )
                    OnlineState.NOT_ENABLED -> tr(
                        lang,
                        "\u0644\u0645 \u062a\u064f\u0641\u0639\u064e\u0651\u0644 \u0627\u0644\u0634\u0631\u0627\u0626\u062d \u0644\u0647\u0630\u0627 \u0627\u0644\u0645\u0633\u062c\u062f \u0639\u0644\u0649 \u0627\u0644\u0645\u0648\u0642\u0639 \u0628\u0639\u062f.",
                        "Slides aren't turned on for this mosque on the website yet.",
                    )
                    OnlineState.ERROR -> tr(
                        lang,
                        "تعذّر الاتصال بالموقع؛ تُعرض آخر نسخة محفوظة.",
                        "Couldn't reach the website; the last copy is shown.",
                    )
                    OnlineState.NEVER -> tr(
                        lang,
                        "جارٍ التحقق من الموقع…",
                        "Checking the website…",
                    )
                }
                Text(stateLine, color = PANEL_DIM, fontSize = 14.sp)
                // The button stays disabled until checkNow returns, so repeated taps do not start
                // parallel checks.
                TextButton(
                    onClick = {
                        checking = true
                        scope.launch {
                            OnlineSlides.checkNow(context, mosque.id)
                            checking = false
                        }
                    },
                    enabled = !checking,
                ) { Text(if (checking) "…" else OnlineSlides.checkNowLabel(lang)) }
            }
        }
    }

    // Page served by the clock over the local Wi-Fi; shown once the local server
    // reports its address (asked up to 20 times, every 500 ms).
    val localPageUrl by produceState<String?>(null, settings.on) {
        // The loop stops at the first non-null address. If all 20 tries return null, which takes
        // about 10 s, the value stays null and the local-page line is never shown.
        repeat(20) {
            value = SlideServer.pageUrl(context)
            if (value != null) return@produceState
            delay(500)
        }
    }
    localPageUrl?.let { url ->
        Text(
            tr(
                lang,
                "بدون إنترنت: من هاتف على شبكة المسجد افتح ",
                "Without internet: from a phone on the mosque's Wi-Fi, open ",
            ) + "\u200E${url.substringBefore("/?")}" + tr(
                lang,
                " — الرقم السري: ",
                " — secret number: ",
            ) + "\u200E${SlideServer.key(context)}",
            color = PANEL_DIM,
            fontSize = 14.sp,
        )
    }

    Text(
        tr(lang, "مدة عرض الشريحة", "Each slide shows for"),
        modifier = Modifier.padding(top = 8.dp),
    )
    Row(verticalAlignment = Alignment.Top) {
        SlidesSettings.SECONDS.forEach { sec ->
            Row(
                Modifier
                    .clickable { onSettings(settings.copy(seconds = sec)) }
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null because the surrounding Row handles the click, so the label and
                // the button select the same value.
                RadioButton(
                    selected = settings.seconds == sec,
                    onClick = null,
                )
                Text(
                    "${localDigits(sec.toString())} ${tr(lang, "ث", "s")}",
                    fontSize = 17.sp,
                )
            }
        }
    }
    Text(
        tr(lang, "تظهر الساعات بين الشرائح لمدة", "The clocks show between slides for"),
    )
    Row(verticalAlignment = Alignment.Top) {
        SlidesSettings.GAPS.forEach { sec ->
            Row(
                Modifier
                    .clickable { onSettings(settings.copy(gapSeconds = sec)) }
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = settings.gapSeconds == sec,
                    onClick = null,
                )
                // Gaps under 60 s are shown in seconds and the rest in whole minutes by integer
                // division. For example, 120 becomes "2 min" and 90 would become "1 min".
                Text(
                    if (sec < 60) {
                        "${localDigits(sec.toString())} ${tr(lang, "ث", "s")}"
                    } else {
                        "${localDigits((sec / 60).toString())} ${tr(lang, "د", "min")}"
                    },
                    fontSize = 17.sp,
                )
            }
        }
    }

    CheckRow(
        tr(lang, "ترتيب عشوائي", "Random order"),
        settings.random,
    ) { onSettings(settings.copy(random = !settings.random)) }

    // The preview is enabled only if at least one slide is active today, so an all-expired list
    // cannot start it.
    TextButton(
        onClick = onPreview,
        enabled = list.any { it.activeOn(today) },
    ) {
        Text(
            tr(lang, "▶ اعرض الشرائح الآن للتجربة", "▶ Show the slides now"),
            fontSize = 17.sp,
        )
    }

    Text(
        tr(
            lang,
            "الشرائح (${localDigits(list.size.toString())}) — اضغط على شريحة لحذفها",
            "Slides (${list.size}) — press one to remove it",
        ),
        modifier = Modifier.padding(top = 12.dp),
    )
    status?.let { Text(it, color = PANEL_ACCENT, fontSize = 15.sp) }
    pendingRemoval?.let { id ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr(lang, "حذف هذه الشريحة؟", "Remove this slide?"),
                fontWeight = FontWeight.Bold,
            )
            // Deleting also clears the pending confirmation, so the prompt disappears.
            TextButton(onClick = { SlideStore.delete(context, id); pendingRemoval = null }) {
                Text(
                    tr(lang, "حذف", "Remove"),
                    color = Color(0xFFB3261E),
                )
            }
            TextButton(onClick = { pendingRemoval = null }) {
                Text(
                    tr(lang, "إلغاء", "Cancel"),
                )
            }
        }
    }
    if (list.isEmpty()) {
        Text(
            tr(
                lang,
                "لا توجد شرائح بعد. أضفها من الهاتف بمسح الرمز، أو من الأسفل.",
                "No slides yet. Add them from a phone with the code, or below.",
            ),
            color = PANEL_DIM,
        )
    } else {
        TileGrid(list.size, 150.dp) { index ->
            val slide = list[index]
            // The thumbnail is computed once per slide id and not on each recomposition.
            val thumb = remember(slide.id) { SlideStore.thumbnail(slide) }
            // A slide counts as expiring only on the day it was marked. On later days it shows the
            // "tap again" hint instead.
            val expiring = slide.expiresOn == today
            Column(
                Modifier
                    .clickable {
                        // Removal takes two steps. The first tap on an unmarked slide sets its
                        // expiry to today. A tap on a slide that already has an expiry asks for
                        // confirmation before deleting.
                        if (slide.expiresOn == null) {
                            SlideStore.setExpiresOn(context, slide, today)
                            status = tr(
                                lang,
                                "«${slide.label}» ستحذف تلقائياً يوم غد.",
                                "“${slide.label}” will be removed automatically from tomorrow.",
                            )
                        } else {
                            // The confirmation stores assetId, not id, because SlideStore.delete
                            // takes that value.
                            pendingRemoval = slide.assetId
                        }
                    }
                    .padding(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Slides without a thumbnail fall back to their text, or to "…" when they have
                // none.
                if (thumb != null) {
                    Image(
                        thumb,
                        null,
                        modifier = Modifier
                            .height(84.dp)
                            .then(
                                if (slide.expired(today))
                                    Modifier.alpha(0.45f) else Modifier,
                            ),
                    )
                } else {
                    Text(
                        slide.text ?: "…",
                        color = PANEL_DIM,
                        fontSize = 15.sp,
                        maxLines = 3,
                        modifier = Modifier.height(84.dp),
                    )
                }
                Text(
                    "${tr(lang, "ينتهي: ", "Ends: ")}${slide.window(lang)}",
                    fontSize = 14.sp,
                    maxLines = 1,
                )
                Text(
                    when {
                        // The expiring case is tested first, so a slide marked today shows
                        // "Removed tomorrow" rather than the tap-again hint.
                        expiring -> tr(lang, "ستحذف غداً", "Removed tomorrow")
                        slide.expiresOn != null -> tr(lang, "اضغط للحذف نهائياً", "Tap again to delete for good")
                        else -> ""
                    },
                    color = if (expiring) Color(0xFFFF6464) else PANEL_DIM,
                    fontSize = 14.sp,
                    maxLines = 2,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    // Announcement text typed on the clock itself.
    Text(
        tr(lang, "إضافة نص من هنا", "Add a text here"),
        modifier = Modifier.padding(top = 12.dp),
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        EditableText(
            tr(lang, "نص الشريحة", "Slide text"),
            slideText,
            false,
            { slideText = it },
            Modifier.weight(1f),
        )
        // The typed text is cleared only when addText succeeds. On failure it is kept and the
        // exception message is shown below.
        TextButton(
            onClick = {
                runCatching { SlideStore.addText(context, slideText) }
                    .onSuccess { slideText = ""; textNotice = null }
                    .onFailure { textNotice = it.message }
            },
            enabled = slideText.isNotBlank(),
        ) {
            Text(
                tr(lang, "إضافة", "Add"),
                fontSize = 17.sp,
            )
        }
    }
    textNotice?.let { Text(it, color = PANEL_ACCENT, fontSize = 15.sp) }

    // Pictures picked from the device or a USB stick.
    TextButton(onClick = { galleryOpen = !galleryOpen }) {
        Text(
            tr(lang, "إضافة صورة من صور الجهاز أو ذاكرة USB", "Add a picture from the device or a USB stick"),
            fontSize = 17.sp,
        )
    }
    if (galleryOpen) {
        Gallery(lang, { false }) { item ->
            scope.launch {
                // A new file is requested for each pick. Download failures only set the notice and
                // leave the gallery open.
                val file = SlideStore.fileForGalleryPick(context)
                runCatching { item.download(file) }
                    .onSuccess { textNotice = null }
                    .onFailure { textNotice = it.message }
            }
        }
    }
}
