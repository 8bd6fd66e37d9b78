package bh.prayerclocks

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZonedDateTime
import kotlinx.coroutines.launch

@Composable
private fun StandbySection(lang: Lang) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()

    var cfg by remember { mutableStateOf(StandbySettings.load(prefs)) }
    var info by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }

    // Each change is applied to the screen, saved to prefs and rescheduled in one step, so the
    // schedule always follows what the panel shows without a separate save.
    fun update(next: StandbySettings) {
        cfg = next
        next.save(prefs)
        Standby.schedule(context)
    }

    // Turns a failure code from the TV check into a message in the current language.
    fun fail(code: String): String = when (code) {
        "no-connection" -> tr(lang,
            "لا يستجيب التلفاز. فعّل «التحكم عبر IP» في إعدادات الشبكة بالتلفاز.",
            "The TV doesn't answer. Turn on IP control in the TV's network settings.")
        "key" -> tr(lang,
            "الرمز غير صحيح، أو لم يُفعَّل «الرمز المشترك مسبقاً» في التلفاز.",
            "Wrong key, or the TV's pre-shared key isn't turned on.")
        else -> tr(lang, "رفض التلفاز الطلب ($code).", "The TV refused ($code).")
    }

    // ── أندرويد: إذن مدير الجهاز ──
    var adminOn by remember { mutableStateOf(Standby.adminActive(context)) }
    // The result code is not used; the permission is re-read from the system after the settings
    // screen returns, because the user may have declined or backed out. Rescheduling then picks up
    // the new state.
    val adminLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        adminOn = Standby.adminActive(context)
        Standby.schedule(context)
    }

    // ── أندرويد: إذن الظهور فوق التطبيقات الأخرى ──
    // نحتاجه لإعادة تشغيل الشاشة قبل الفجر.
    var overlayOn by remember { mutableStateOf(Standby.canComeForward(context)) }
    // Same as the admin launcher: re-read the permission rather than trust the result, then
    // reschedule.
    val overlayLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        overlayOn = Standby.canComeForward(context)
        Standby.schedule(context)
    }

    // Any method other than "android" counts as TV mode, including a value this panel never
    // writes.
    val tvMode = cfg.method != "android"
    // TV mode only needs a non-blank key; the Android path needs both permissions, since the
    // screen can be switched off but not woken with just one.
    val canOperate = if (tvMode) cfg.key.isNotBlank() else (adminOn && overlayOn)

    Text(tr(lang, "جدول وضع الاستعداد", "Standby schedule"), modifier = Modifier.padding(top = 12.dp))
    Text(
        tr(lang,
            "يطفئ الشاشة (وضع الاستعداد) بعد العشاء ويعيد تشغيلها قبل الفجر.",
            "Puts the screen in standby after Isha and turns it back on before Fajr."),
        fontSize = 14.sp, color = PANEL_DIM,
    )
    CheckRow(tr(lang, "تفعيل جدول الاستعداد", "Use the standby schedule"), cfg.on) {
        update(cfg.copy(on = !cfg.on))
    }

    // Turning the schedule off only hides these controls; method, key and offsets stay in cfg and
    // come back when it is turned on again.
    if (cfg.on) {
        RadioRow(
            tr(lang, "تلفاز Sony BRAVIA (التحكم عبر IP)", "Sony BRAVIA TV (IP control)"),
            tvMode,
        ) { update(cfg.copy(method = StandbySettings.TV)) }
        RadioRow(
            tr(lang, "أي تلفاز أو جهاز Android آخر (إطفاء الشاشة)", "Any other Android TV or box (screen off)"),
            !tvMode,
        ) { update(cfg.copy(method = "android")) }

        if (tvMode) {
            Text(
                tr(lang,
                    "يحتاج مرة واحدة في التلفاز: الإعدادات ← الشبكة والإنترنت ← الشبكة المنزلية ← التحكم عبر IP ← المصادقة " +
                    "«عادي ورمز مشترك مسبقاً» مع رمز تكتبه هنا أيضاً، وتفعيل «التشغيل عن بُعد».",
                    "Needs, once, on the TV: Settings > Network & Internet > Home network > IP control > " +
                    "Authentication \"Normal and Pre-Shared Key\" with a key you also type here, " +
                    "and \"Remote start\" on."),
                fontSize = 14.sp, color = PANEL_DIM,
            )
            Text(
                tr(lang, "الرمز المشترك مسبقاً (من إعدادات التلفاز)", "Pre-shared key (from the TV's settings)"),
                modifier = Modifier.padding(top = 8.dp),
            )
            EditableText(
                tr(lang, "الرمز المشترك مسبقاً", "Pre-shared key"),
                cfg.key,
                true,
            ) { update(cfg.copy(key = it)) }
        } else {
            Text(
                tr(lang,
                    "يطفئ التطبيق الشاشة بصلاحية «مشرف الجهاز» (وتتبعه الشاشة الموصولة عبر HDMI-CEC إن كان جهازاً منفصلاً)، " +
                    "ويعيد تشغيلها بمنبّه قبل الفجر. لحذف التطبيق لاحقاً أوقف هذه الصلاحية أولاً من إعدادات الأمان في الجهاز.",
                    "The app switches the screen off with the device administrator permission " +
                    "(a box's TV follows over HDMI-CEC) and wakes it with an alarm before Fajr. " +
                    "To uninstall the app later, first turn this permission off in the device's " +
                    "security settings."),
                fontSize = 14.sp, color = PANEL_DIM,
            )
            if (adminOn) {
                Text(
                    tr(lang, "✓ صلاحية مشرف الجهاز مفعّلة.", "✓ Device administrator permission allowed."),
                    color = PANEL_ACCENT, fontSize = 15.sp,
                )
            } else {
                TextButton({
                    // Some devices have no activity for this intent and launch throws; the message
                    // is shown instead of crashing the panel.
                    try {
                        adminLauncher.launch(Standby.adminAddIntent(context))
                    } catch (e: Throwable) {
                        info = tr(lang, "هذا الجهاز لا يعرض شاشة هذه الصلاحية.", "This device has no screen for that permission.")
                    }
                }) { Text(tr(lang, "السماح بصلاحية مشرف الجهاز", "Allow the device administrator permission"), fontSize = 17.sp) }
            }
            if (overlayOn) {
                Text(
                    tr(lang,
                        "✓ السماح بالظهور فوق التطبيقات مفعّل (للتشغيل قبل الفجر).",
                        "✓ Display over other apps allowed (to wake before Fajr)."),
                    color = PANEL_ACCENT, fontSize = 15.sp,
                )
            } else {
                Text(
                    tr(lang,
                        "لإعادة تشغيل الشاشة قبل الفجر يحتاج التطبيق أيضاً إلى «الظهور فوق التطبيقات الأخرى».",
                        "To turn the screen back on before Fajr the app also needs \"Display over other apps\"."),
                    fontSize = 14.sp, color = PANEL_DIM,
                )
                TextButton({
                    // Same guard as the admin button, for devices without this settings screen.
                    try {
                        // The package URI opens the overlay setting for this app directly instead
                        // of the full list of apps.
                        overlayLauncher.launch(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:${context.packageName}"),
                            )
                        )
                    } catch (e: Throwable) {
                        info = tr(lang, "هذا الجهاز لا يعرض شاشة هذه الصلاحية.", "This device has no screen for that permission.")
                    }
                }) { Text(tr(lang, "السماح بالظهور فوق التطبيقات", "Allow display over other apps"), fontSize = 17.sp) }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr(lang, "الاستعداد بعد أذان العشاء بـ", "Standby after the Isha adhan by"), modifier = Modifier.weight(1f))
            TextButton({ update(cfg.copy(sleepAfterIsha = cfg.sleepAfterIsha - 1)) }) { Text("−", fontSize = 22.sp) }
            Text("${localDigits(cfg.sleepAfterIsha.toString())} ${Texts.minutesUnit(lang)}", fontSize = 18.sp)
            TextButton({ update(cfg.copy(sleepAfterIsha = cfg.sleepAfterIsha + 1)) }) { Text("+", fontSize = 22.sp) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr(lang, "التشغيل قبل أذان الفجر بـ", "Back on before the Fajr adhan by"), modifier = Modifier.weight(1f))
            TextButton({ update(cfg.copy(wakeBeforeFajr = cfg.wakeBeforeFajr - 1)) }) { Text("−", fontSize = 22.sp) }
            Text("${localDigits(cfg.wakeBeforeFajr.toString())} ${Texts.minutesUnit(lang)}", fontSize = 18.sp)
            TextButton({ update(cfg.copy(wakeBeforeFajr = cfg.wakeBeforeFajr + 1)) }) { Text("+", fontSize = 22.sp) }
        }

        // ── المواعيد التالية ──
        val (nextSleep, nextWake) = remember(cfg) { Standby.nextTimes(cfg) }
        fun human(at: ZonedDateTime): String {
            val t = time12(lang, at.hour, at.minute, null)
            return localDigits(t.digits + " " + Texts.periodWord(lang, t.marker))
        }
        Text(
            tr(lang,
                "التالي: الاستعداد ${human(nextSleep)}، والتشغيل ${human(nextWake)}",
                "Next: standby at ${human(nextSleep)}, back on at ${human(nextWake)}"),
            fontSize = 15.sp, color = PANEL_ACCENT,
        )

        Row(verticalAlignment = Alignment.Top) {
            TextButton(
                {
                    // Set before the coroutine starts so both buttons are disabled at once and a
                    // second check can't start while one is running.
                    working = true
                    scope.launch {
                        // Uses the ip and key captured when the button was pressed; edits made
                        // during the check don't affect this run.
                        val r = SonyBravia.check(cfg.ip, cfg.key)
                        working = false
                        // Any result other than "ok-supported" goes through fail, which maps the
                        // known codes and shows any other code as is.
                        info = when (r) {
                            "ok-supported" -> tr(lang, "الاتصال يعمل. هذا التلفاز يدعم التشغيل عن بُعد.", "Connected. This TV supports remote start.")
                            else -> fail(r)
                        }
                    }
                },
                enabled = !working && tvMode && cfg.key.isNotBlank(),
            ) { Text(tr(lang, "اختبار الاتصال", "Check the connection"), fontSize = 16.sp) }

            TextButton(
                {
                    // تجربة فورية: إطفاء الآن والتشغيل بعد دقيقتين
                    Standby.testNow(context)
                    info = tr(lang,
                        "جاري الاستعداد، وسيعود التشغيل بعد دقيقتين.",
                        "Standing by now; back on in 2 minutes.")
                },
                enabled = !working && canOperate,
            ) { Text(tr(lang, "تجربة: إطفاء الآن والتشغيل بعد دقيقتين", "Try it: standby now, back in 2 minutes"), fontSize = 16.sp) }
        }

        // One message slot is shared by the check, the test and the permission errors; it stays
        // until the next one replaces it.
        info?.let { Text(it, color = PANEL_ACCENT, fontSize = 15.sp) }
    }
}
