package bh.prayerclocks

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

@Composable
private fun StandbySection(lang: Lang) {
    val context = LocalContext.current
    // Mode 0 is MODE_PRIVATE, so the file is readable only by this app.
    val prefs = remember { context.getSharedPreferences("prefs", 0) }
    // Loaded once per composition; later changes come only through onChange, which also saves
    // them.
    var settings by remember { mutableStateOf(StandbySettings.load(prefs!!)) }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Every change is stored and the standby alarms are planned again.
    val onChange: (StandbySettings) -> Unit = { n ->
        settings = n
        n.save(prefs!!)
        Standby.schedule(context)
    }
    // Read on first composition; it is only read again when the permission screen returns.
    var granted by remember { mutableStateOf(Standby.isAdminActive(context)) }
    var testing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code is ignored and the admin state is asked again, so backing out of the
        // screen still shows the true state.
        granted = Standby.isAdminActive(context)
    }

    Card(s.bg2, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = 10.vertical) {
            Text(if (lang == Lang.AR) "الاستعداد" else "Standby", color = s.onBg3, size = s.titleText, bold = true)
            // The switch's own value is ignored; each click flips the stored flag.
            LabeledSwitch(
                if (lang == Lang.AR) "تشغيل الاستعداد" else "Turn standby on",
                settings.on,
                whenChecked = { _ ->
                    onChange(settings.copy(on = !settings.on))
                }
            )
            if (settings.on) {
                Text(if (lang == Lang.AR) "شركة التلفاز" else "TV brand",
                    color = s.onBg3, size = s.captionText)
                Stepper(if (lang == Lang.AR) "سوني" else "Sony",
                    "", selected = (settings.brand == "sony"), whenClick = { _ ->
                        onChange(settings.copy(brand = "sony"))
                    })
                Stepper(if (lang == Lang.AR) "أندرويد" else "Android", "", selected = (settings.brand == "android"),
                    whenClick = { _ ->
                        onChange(settings.copy(brand = "android"))
                    })

                if (settings.brand == "sony") {
                    OutlinedTextField(
                        value = settings.psk,
                        onValueChange = { onChange(settings.copy(psk = it.trim())) }
                    )
                }

                if (!granted) {
                    // Some devices have no activity for this request; launching throws, and the
                    // failure is shown in status instead.
                    Stepper(if (lang == Lang.AR) "منح الصلاحية" else "Grant permission", "", selected = false,
                        whenClick = { _ ->
                            val reason = tr(lang,
                                "\u0644\u0625\u0637\u0641\u0627\u0621 \u0627\u0644\u0634\u0627\u0634\u0629 \u0641\u064a \u0648\u0642\u062a \u0627\u0644\u0627\u0633\u062a\u0639\u062f\u0627\u062f \u0628\u0639\u062f \u0627\u0644\u0639\u0634\u0627\u0621 \u0641\u0642\u0637.",
                                "Only to switch the screen off at the standby time after Isha.")
                            runCatching { launcher.launch(Standby.adminRequest(context, reason)) }
                                .onFailure {
                                    status = tr(lang,
                                        "\u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0644\u0627 \u064a\u0639\u0631\u0636 \u0634\u0627\u0634\u0629 \u0627\u0644\u0635\u0644\u0627\u062d\u064a\u0629.",
                                        "This device has no screen for that permission.")
                                }
                        })
                }

                // Clamped only at the low end: 40 - 15 gives 25, stored as 30.
                Stepper(if (lang == Lang.AR) "دقيقة" else "Minute",
                    "", selected = false,
                    whenClick = { _ ->
                        onChange(settings.copy(sleepAfterIsha = (settings.sleepAfterIsha - 15).coerceAtLeast(30)))
                    })
                // Range tops out at 360 minutes: 355 + 15 gives 370, stored as 360.
                Stepper(if (lang == Lang.AR) "دقيقة" else "Minute",
                    "", selected = true,
                    whenClick = { _ ->
                        onChange(settings.copy(sleepAfterIsha = (settings.sleepAfterIsha + 15).coerceAtMost(360)))
                    })
                // Lower bound is 5 minutes: 8 - 5 gives 3, stored as 5.
                Stepper(if (lang == Lang.AR) "دقيقة" else "Minute",
                    "", selected = false,
                    whenClick = { _ ->
                        onChange(settings.copy(wakeBeforeFajr = (settings.wakeBeforeFajr - 5).coerceAtLeast(5)))
                    })
                // Upper bound is 120 minutes: 118 + 5 gives 123, stored as 120.
                Stepper(if (lang == Lang.AR) "دقيقة" else "Minute",
                    "", selected = true,
                    whenClick = { _ ->
                        onChange(settings.copy(wakeBeforeFajr = (settings.wakeBeforeFajr + 5).coerceAtMost(120)))
                    })

                Stepper(if (lang == Lang.AR) "اختبار الاتصال" else "Test connection", "", selected = busy,
                    whenClick = { _ ->
                        busy = true
                        status = tr(lang,
                            "\u062c\u0627\u0631\u064d \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u062a\u0644\u0641\u0627\u0632\u2026",
                            "Contacting the TV\u2026")
                        scope.launch {
                            // checkTv gets onChange, so it can save changed settings; any
                            // exception becomes the status line, with a fixed text when it has no
                            // message.
                            status = runCatching { Standby.checkTv(context, settings, onChange) }
                                .getOrElse { ex ->
                                    ex.message ?: tr(lang, "تعذّر وصول جزء من الأمر إلى التلفاز.", "Part of the command could not reach the TV.")
                                }
                            // Cleared after success or failure alike.
                            busy = false
                        }
                    })
                // The 2 passed to testCycle matches the two minutes named in the status text.
                Stepper(if (lang == Lang.AR) "اختبار الاستعداد" else "Test standby", "", selected = false,
                    whenClick = { _ ->
                        status = tr(lang,
                            "\u0633\u064a\u0646\u0637\u0641\u0626 \u0627\u0644\u062a\u0644\u0641\u0627\u0632 \u0627\u0644\u0622\u0646 \u0648\u064a\u0639\u0648\u062f \u0628\u0639\u062f \u062f\u0642\u064a\u0642\u062a\u064a\u0646.",
                            "The TV goes to standby now and comes back in two minutes.")
                        Standby.testCycle(context, 2)
                    })
            }
            // An empty status hides the line entirely.
            if (status.isNotEmpty())
                Text(status, color = s.onBg3, size = s.captionText)
        }
    }
}

/**
 * The when covers every WallpaperMode, so a new mode will not compile until it gets a name here.
 */
private fun modeName(lang: Lang, m: WallpaperMode): String = when (m) {
    WallpaperMode.THEMES -> tr(lang, "\u0635\u0648\u0631 \u0627\u0644\u062a\u0637\u0628\u064a\u0642", "The app's pictures")
    WallpaperMode.GRADIENT -> tr(lang, "\u062a\u062f\u0631\u0651\u062c \u0644\u0648\u0646\u064a", "Colour gradient")
    WallpaperMode.IMAGE -> tr(lang, "\u0635\u0648\u0631\u0629 \u0645\u0646 \u0627\u062e\u062a\u064a\u0627\u0631\u0643",
        "A picture of your own")
    WallpaperMode.SLIDESHOW -> tr(lang, "\u0639\u0631\u0636 \u0635\u0648\u0631 \u0645\u062a\u062a\u0627\u0628\u0639",
        "Slide show")
    WallpaperMode.VIDEO -> tr(lang, "\u0641\u064a\u062f\u064a\u0648", "Video")
}
