/*
 * Shows a mosque's details as a modal popup and wires its buttons to Android intents. MosqueInfo
 * builds label/value rows from the Mosque and defines the details once as a composable lambda. It
 * places that lambda beside the map on wide panels or above it on narrow ones. MosqueMap loads a
 * bitmap from osmMap on the IO dispatcher. osmMap downloads OpenStreetMap tiles around a
 * Web-Mercator pixel position, stitches them on a canvas and draws a pin. openMaps tries an app
 * URI and then a web URL, and shareMosque sends text plus mosqueLink through the system chooser.
 */
package bh.prayerclocks

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.runtime.LaunchedEffect

/**
 * Mosque details popup. On wide screens the thumbnail and details sit on the leading side and
 * the map on the other, aligned to the top; on narrow screens the map follows the details.
 * Offers directions, the map, sharing and picking another mosque.
 */
@Composable
fun MosqueInfo(lang: Lang, mosque: Mosque, onPickAnother: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // System back closes the popup through onDismiss, as the Done button and scrim taps do.
    BackHandler(onBack = onDismiss)
    val firstFocus = remember { FocusRequester() }
    // The focus target is the Directions button, which exists only when the mosque has
    // coordinates. requestFocus fails when no node is attached, so runCatching swallows that case.
    // The 200 ms delay lets the button be composed first.
    LaunchedEffect(Unit) { delay(200); runCatching { firstFocus.requestFocus() } }

    // In-app details only (no transport links). Null rows are skipped.
    val rows = buildList {
        // The area row is always present; the governorate, imam and iqama rows are added only when
        // their sources are non-null.
        add(Texts.area(lang) to mosque.area(lang))
        Texts.governorate(lang, mosque.governorate)?.let { add(Texts.governorateLabel(lang) to it) }
        // A closed mosque gets " · " plus the closed text appended to its kind, so one row carries
        // both facts.
        add(Texts.kindLabel(lang) to (Texts.mosqueKind(lang, mosque.jami) + if (mosque.closed) " · " + Texts.closed(lang) else ""))
        mosque.imam(lang)?.let { add(Texts.imam(lang) to it) }
        mosque.usableIqama?.let { add(Texts.iqamaTitle(lang) to Texts.iqamaSummary(lang, it, mosque.iqamaFixed)) }
    }
    val lat = mosque.lat
    val lon = mosque.lon
    // Opaque ARGB value for the filled Directions button, which is converted to a Compose Color
    // where it is used.
    val directionsBlue = 0xFF1A73E8.toInt()

    // Arabic forces right-to-left layout, so "leading" and Start mean the right side and the Rows
    // mirror.
    CompositionLocalProvider(LocalLayoutDirection provides if (lang == Lang.AR) LayoutDirection.Rtl else LayoutDirection.Ltr) {
        // A full-screen translucent scrim whose tap dismisses the popup; indication = null
        // suppresses the ripple.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).clickable(
                interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss
            ),
            contentAlignment = Alignment.Center
        ) {
            // The empty clickable consumes taps on the panel so they do not fall through to the
            // scrim and dismiss. The width is 94% of the screen, capped at 720 dp.
            PanelSurface(
                Modifier
                    .widthIn(max = 720.dp).fillMaxWidth(0.94f).fillMaxHeight(0.94f)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
                RoundedCornerShape(24.dp), PANEL
            ) {
                BoxWithConstraints(Modifier.padding(20.dp)) {
                    // maxWidth is measured inside the 20 dp padding. A 720 dp panel leaves 680 dp,
                    // which is over 560, so the layout is wide.
                    val wide = maxWidth > 560.dp
                    // A single lambda is reused by both layouts, so the details and buttons stay
                    // identical whichever branch renders them.
                    val details = @Composable {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            MosqueThumb(mosque, 96.dp)
                            Spacer(Modifier.size(16.dp))
                            Text(mosque.title(lang), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        }
                        Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            rows.forEach { (l, v) ->
                                Row(verticalAlignment = Alignment.Top) {
                                    // The minimum width lines the values up in a column whenever
                                    // labels are shorter than 110 dp.
                                    Text(l, Modifier.widthIn(min = 110.dp), color = PANEL_DIM, fontSize = 17.sp)
                                    Text(localDigits(v), fontSize = 17.sp)
                                }
                            }
                        }
                        // Map actions, only when the mosque has coordinates.
                        if (lat != null && lon != null) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // This button carries firstFocus, so it is the element the delayed
                                // focus request above targets.
                                Button(
                                    onClick = { openMaps(context, lang, "google.navigation:q=$lat,$lon", directionsUrl(lat, lon)) },
                                    modifier = Modifier.focusRequester(firstFocus),
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(directionsBlue), contentColor = Color.White)
                                ) { Text(Texts.directions(lang), fontSize = 17.sp) }
                                // The title goes inside the geo query's parentheses as its label.
                                // It is URI-encoded so spaces or parentheses in it do not break
                                // the URI.
                                OutlinedButton(onClick = {
                                    openMaps(context, lang, "geo:$lat,$lon?q=$lat,$lon(${android.net.Uri.encode(mosque.title(lang))})", placeUrl(lat, lon))
                                }) { Text(Texts.openMap(lang), fontSize = 17.sp) }
                            }
                        }
                        // Sharing needs no coordinates, so this button appears for every mosque.
                        OutlinedButton(onClick = { shareMosque(context, lang, mosque) }, modifier = Modifier.padding(top = 8.dp)) {
                            Text(Texts.share(lang), fontSize = 17.sp)
                        }
                        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            TextButton(onClick = onPickAnother) { Text(Texts.pickMosque(lang), fontSize = 18.sp) }
                            TextButton(onClick = onDismiss) { Text(Texts.done(lang), fontSize = 18.sp) }
                        }
                    }
                    if (wide) {
                        // Top alignment keeps the details and map starting on the same line.
                        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                            // With weights 1 and 1.2 the map gets about 55% of the row. Without
                            // coordinates the details column is the only weighted child and fills
                            // the row.
                            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) { details() }
                            if (lat != null && lon != null) {
                                Box(Modifier.weight(1.2f).fillMaxHeight(), contentAlignment = Alignment.TopStart) { MosqueMap(lat, lon, Modifier.fillMaxSize()) }
                            }
                        }
                    } else {
                        // The whole narrow layout scrolls together, including the map.
                        Column(Modifier.verticalScroll(rememberScrollState())) {
                            details()
                            // Inside a vertical scroll the height is unbounded, so aspectRatio
                            // derives it from the width; a 600 dp width gives a 375 dp tall map.
                            if (lat != null && lon != null) MosqueMap(lat, lon, Modifier.padding(top = 12.dp).fillMaxWidth().aspectRatio(1.6f))
                        }
                    }
                }
            }
        }
    }
}

/** OpenStreetMap street map centred on the mosque, loaded in the background (attributed).
 *  Stays blank if loading fails. */
@Composable
private fun MosqueMap(lat: Double, lon: Double, modifier: Modifier) {
    // The value stays null until loading finishes and resets when lat or lon change. Any exception
    // from osmMap becomes null, which leaves the map blank.
    val bmp by produceState<ImageBitmap?>(initialValue = null, lat, lon) {
        value = withContext(Dispatchers.IO) { runCatching { osmMap(lat, lon) }.getOrNull() }
    }
    // This grey matches the canvas fill in osmMap, so a blank map and missing tiles look the same.
    Box(modifier.background(Color(0xFFE5E3DF)), contentAlignment = Alignment.TopStart) {
        bmp?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        // The attribution is drawn even while the bitmap is still null.
        Text("© OpenStreetMap", Modifier.align(Alignment.BottomStart).background(Color.White.copy(alpha = 0.7f)).padding(horizontal = 4.dp), color = Color.DarkGray, fontSize = 11.sp)
    }
}

/** Stitch a Web-Mercator OSM tile grid around (lat,lon) and draw a marker at centre. */
@Throws(IOException::class)
internal fun osmMap(lat: Double, lon: Double, zoom: Int = 16, w: Int = 900, h: Int = 600): ImageBitmap {
    val tile = 256.0
    // The world is n×n tiles at this zoom; zoom 16 gives n = 65536.
    val n = (1 shl zoom).toDouble()
    // Converts longitude to a global pixel x. For lon 0, px = 0.5 × 65536 × 256 = 8,388,608.
    val px = (lon + 180.0) / 360.0 * n * tile
    val lr = Math.toRadians(lat)
    // This is the Mercator y. At lat 0, tan 0 + 1/cos 0 = 1 and ln 1 = 0, so py is also half the
    // world height.
    val py = (1.0 - kotlin.math.ln(kotlin.math.tan(lr) + 1.0 / kotlin.math.cos(lr)) / Math.PI) / 2.0 * n * tile
    // left and top are the global pixels of the bitmap's top-left corner, which puts the mosque
    // exactly at its centre.
    val left = px - w / 2.0
    val top = py - h / 2.0
    val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    canvas.drawColor(0xFFE5E3DF.toInt())
    // Iterates every tile column that touches pixels left through left + w − 1. A 900 px width
    // spans 4 or 5 columns and 600 px spans 3 or 4 rows, so each call makes up to 20 sequential
    // requests.
    var tx = kotlin.math.floor(left / tile).toInt()
    while (tx <= kotlin.math.floor((left + w - 1) / tile).toInt()) {
        var ty = kotlin.math.floor(top / tile).toInt()
        while (ty <= kotlin.math.floor((top + h - 1) / tile).toInt()) {
            // The tile base URL can be overridden by a system property; each tile opens its own
            // connection with 8 s timeouts.
            val c = (java.net.URL(System.getProperty("bh.prayerclocks.tiles", "https://tile.openstreetmap.org") + "/$zoom/$tx/$ty.png").openConnection() as java.net.HttpURLConnection).apply {
                setRequestProperty("User-Agent", "PrayerClocks/1.0 (bh.prayerclocks; mosque prayer-time display)")
                connectTimeout = 8000; readTimeout = 8000
            }
            // A tile that decodes to null is skipped and leaves the background showing. An
            // IOException propagates out of osmMap instead, and MosqueMap turns it into a blank
            // map. The offset is the tile's global pixel minus left or top.
            c.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }?.let { canvas.drawBitmap(it, (tx * tile - left).toFloat(), (ty * tile - top).toFloat(), null) }
            ty++
        }
        tx++
    }
    // map-pin marker at the mosque
    val cX = (w / 2f); val cY = (h / 2f)
    val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    val rr = 18f; val tip = rr * 1.6f; val head = rr * 2f
    // A triangle whose tip sits on the mosque point, with its base 28.8 px above it.
    val path = android.graphics.Path().apply { moveTo(cX, cY); lineTo(cX - rr * 0.75f, cY - tip); lineTo(rr * 0.75f + cX, cY - tip); close() }
    // The head circle is centred 36 px above the point with radius 18, so it covers the triangle's
    // base at 28.8 px.
    p.color = 0xFFD93025.toInt(); canvas.drawPath(path, p); canvas.drawCircle(cX, cY - head, rr, p)
    // A 2 px dark red outline around the head.
    p.color = 0xFF8E1B12.toInt(); p.style = android.graphics.Paint.Style.STROKE; p.strokeWidth = 2f; canvas.drawCircle(cX, cY - head, rr, p)
    // The white centre dot has radius 18 × 0.38 = 6.84 px.
    p.style = android.graphics.Paint.Style.FILL; p.color = 0xFFFFFFFF.toInt(); canvas.drawCircle(cX, cY - head, rr * 0.38f, p)
    return bmp.asImageBitmap()
}

/** Public deep link for a mosque ("m" = mosque). */
fun mosqueLink(m: Mosque): String =
    "https://www.mosque-links.example/m/" + android.net.Uri.encode(m.id) + "/"

/** Share a universal prayer-times link for this mosque via the system sheet. */
private fun shareMosque(context: android.content.Context, lang: Lang, m: Mosque) {
    val link = mosqueLink(m)
    // The subject is the title, and the body is the localized share text, a newline, then the deep
    // link.
    val send = android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
        .putExtra(android.content.Intent.EXTRA_SUBJECT, m.title(lang))
        .putExtra(android.content.Intent.EXTRA_TEXT, Texts.shareText(lang, m.title(lang)) + "\n" + link)
    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity Context. If nothing can handle
    // the chooser, a toast shows the link instead.
    try { context.startActivity(android.content.Intent.createChooser(send, Texts.share(lang)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (_: android.content.ActivityNotFoundException) { android.widget.Toast.makeText(context, link, android.widget.Toast.LENGTH_LONG).show() }
}

/** Google Maps web URL for directions to the point. */
fun directionsUrl(lat: Double, lon: Double) = "https://www.google.com/maps/dir/?api=1&destination=$lat,$lon"

/** Google Maps web URL for the place. */
fun placeUrl(lat: Double, lon: Double) = "https://www.google.com/maps/search/?api=1&query=$lat,$lon"

/** Launch the first resolvable of [appUri] then [webUrl]; show a toast if neither opens. */
private fun openMaps(context: android.content.Context, lang: Lang, appUri: String, webUrl: String) {
    // The app URI is tried before the web URL, and the method returns on the first start that does
    // not throw.
    for (url in listOf(appUri, webUrl)) {
        try {
            context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        } catch (_: android.content.ActivityNotFoundException) { /* try the next */ }
    }
    // Reached only when both intents threw ActivityNotFoundException.
    android.widget.Toast.makeText(context, Texts.noMapsApp(lang), android.widget.Toast.LENGTH_LONG).show()
}
