package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import slide.watchFrenzy.R

// Small pieces the editor's sheets share: colours, the colour picker's and eyedropper's state
// setters, the font list row, and the formula preview.

internal val AddSheetMuted = Color(0xFF9CA3AF)
internal val addSheetAccent = Color(0xFF93C5FD)
internal val addSheetTile = Color(0xFF1F2937)
internal val Blue = Color(0xFF3B82F6)
internal val TagWarnAmber = Color(0xFFF59E0B)

/** A small rounded label chip. */
@Composable
internal fun Badge(text: String, fg: Color, bg: Color, mono: Boolean = false) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(4.dp)).background(bg).padding(horizontal = 6.dp, vertical = 1.dp),
        color = fg,
        fontSize = 11.sp,
        fontFamily = if (mono) FontFamily.Monospace else null,
        maxLines = 1,
    )
}

// ---- eyedropper ----

/** The pixel of [shot] under [pos] (a position in [host]), or null when it is off the face. */
internal fun faceAt(probe: StudioFaceProbe, host: View, shot: Bitmap, pos: Offset): Pair<Int, Int>? {
    // pos is relative to host, but the probe works in screen coordinates, so the host's screen
    // origin is added first.
    val loc = IntArray(2)
    host.getLocationOnScreen(loc)
    val (x, y) = probe.pixelAt(loc[0] + pos.x, loc[1] + pos.y) ?: return null
    // There is no face view until the live renderer has created one; the eyedropper finds no pixel
    // until then.
    val tv = probe.view ?: return null
    // The snapshot may be taken at another size than the view shows.
    val fx = (x.toFloat() * shot.width / maxOf(1, tv.width)).toInt().coerceIn(0, shot.width - 1)
    val fy = (y.toFloat() * shot.height / maxOf(1, tv.height)).toInt().coerceIn(0, shot.height - 1)
    return fx to fy
}

internal fun setTouch(state: MutableState<Offset?>, value: Offset?) { state.value = value }
internal fun setPixel(state: MutableState<Pair<Int, Int>?>, value: Pair<Int, Int>?) { state.value = value }
internal fun setColour(state: MutableState<Int?>, value: Int?) { state.value = value }

// ---- colour picker ----

/**
 * Applies [hex] (with or without `#`, 6 digits) to the picker: the hex field and the hue, saturation
 * and value sliders follow it, and the face previews it. Anything else leaves the picker as it is.
 */
internal fun setHex(
    onPreview: (String) -> Unit,
    hexState: MutableState<String>,
    hueState: MutableFloatState,
    satState: MutableFloatState,
    valueState: MutableFloatState,
    hex: String,
) {
    // "#FF8800 " becomes "ff8800". The normalised form is what the hex field and the preview get.
    val h = hex.trim().removePrefix("#").lowercase()
    // Only six hex digits pass; three-digit and eight-digit forms leave every field unchanged.
    if (h.length != 6 || h.any { it !in "0123456789abcdef" }) return
    val hsv = FloatArray(3)
    // The parsed value has no alpha bits, and colorToHSV reads only red, green and blue. It gives
    // hue in 0..360 and saturation and value in 0..1.
    android.graphics.Color.colorToHSV(h.toInt(16), hsv)
    hexState.value = h
    hueState.floatValue = hsv[0]
    satState.floatValue = hsv[1]
    valueState.floatValue = hsv[2]
    onPreview(h)
}

internal fun setSampling(state: MutableState<Bitmap?>, value: Bitmap?) { state.value = value }

// ---- fonts ----

internal fun fontSheetChosen(chosen: MutableState<String?>): String? = chosen.value

/**
 * Picks font [name] for the design: a library font is copied into the design, a catalog or bitmap
 * font is downloaded into it, then [onPick] gets the name.
 */
internal fun pickFont(context: Context, dir: File, onPick: (String?) -> Unit, chosen: MutableState<String?>, name: String) {
    // Set before the font is fetched, so the check mark moves to the tapped row at once.
    chosen.value = name
    // MainScope is not tied to the sheet, so the copy, the download and onPick still run after the
    // sheet closes.
    MainScope().launch {
        withContext(Dispatchers.IO) {
            // Both sources are tried for every name. A failed download is swallowed, so onPick
            // gets the name even when neither source brought the font.
            StudioCatalog.useLibraryFont(context, name, dir)
            runCatching { StudioCatalog.fetchFont(name, dir) }
        }
        // onPick runs on the main thread, after the IO work is done.
        onPick(name)
    }
}

/** One font in the font sheet: its name drawn in the font, with a check when it is the chosen one. */
@Composable
internal fun fontRow(context: Context, dir: File, onPick: (String?) -> Unit, chosen: MutableState<String?>, name: String, indent: Int) {
    Row(
        Modifier.fillMaxWidth().clickable { pickFont(context, dir, onPick, chosen, name) }
            .padding(start = indent.dp, top = 11.dp, end = 20.dp, bottom = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The "bm:" prefix is only hidden in the label; the full name is still what gets picked
        // and compared.
        Text(
            name.removePrefix("bm:"),
            Modifier.weight(1f),
            color = StudioPalette.foreground,
            fontSize = 18.sp,
            fontFamily = StudioFonts.family(name, dir),
            maxLines = 1,
        )
        if (fontSheetChosen(chosen) == name) {
            Icon(Icons.Filled.Check, null, Modifier.size(20.dp), tint = StudioPalette.accent)
        }
    }
}

// ---- formulas ----

private val TAG = Regex("\\{([^{}]+)\\}")

/** [formula] with each time tag it knows replaced by its value at [now]; other tags stay as written. */
internal fun evalFormula(use24Hour: Boolean, now: MutableState<LocalDateTime>, formula: String): String {
    // All tags read this one instant, so {dh} and {dm} in the same formula cannot straddle a
    // minute change.
    val t = now.value
    fun two(n: Int) = n.toString().padStart(2, '0')
    // The 12-hour clock has no zero: hour 0 shows 12, and hour 13 shows 1.
    val h12 = (t.hour % 12).let { if (it == 0) 12 else it }
    // The hand tags give angles in degrees as Doubles. At 14:30:20, drh is 2×30 + 30/2 = "75.0"
    // and drm is 30×6 + 20/10 = "182.0"; drss adds the fraction of a second for a smooth sweep.
    // {da} always uses the 24-hour hour, and {dw} runs from 1 (Monday) to 7. A tag with braces
    // inside it is never matched.
    return TAG.replace(formula) { m ->
        when (m.groupValues[1]) {
            "dh" -> if (use24Hour) t.hour.toString() else h12.toString()
            "dhz" -> two(if (use24Hour) t.hour else h12)
            "dh23" -> t.hour.toString()
            "dh23z" -> two(t.hour)
            "dm" -> t.minute.toString()
            "dmz" -> two(t.minute)
            "ds" -> t.second.toString()
            "dsz" -> two(t.second)
            "da" -> if (t.hour < 12) "AM" else "PM"
            "dd" -> t.dayOfMonth.toString()
            "ddz" -> two(t.dayOfMonth)
            "ddw" -> t.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())
            "ddww" -> t.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())
            "dn" -> t.monthValue.toString()
            "dnz" -> two(t.monthValue)
            "dnn" -> t.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())
            "dnnn" -> t.month.getDisplayName(TextStyle.FULL, Locale.getDefault())
            "dy" -> t.year.toString()
            "dyy" -> two(t.year % 100)
            "dw" -> t.dayOfWeek.value.toString()
            "drh" -> ((t.hour % 12) * 30 + t.minute / 2.0).toString()
            "drm" -> (t.minute * 6 + t.second / 10.0).toString()
            "drs" -> (t.second * 6).toString()
            "drss" -> ((t.second + t.nano / 1e9) * 6).toString()
            else -> m.value
        }
    }
}

/** The formula sheet's live preview of [expr] at the clock held in [nowState] (epoch millis). */
internal fun studioFormulaSheetEval(h24: Boolean, nowState: MutableState<Long>, expr: String): String =
    evalFormula(h24, androidx.compose.runtime.mutableStateOf(
        LocalDateTime.ofInstant(Instant.ofEpochMilli(nowState.value), ZoneId.systemDefault())), expr)

/** The tag whose "not supported" note is open in the formula sheet, or "" for none. */
internal fun studioFormulaSheetWarning(warningState: MutableState<String>): String = warningState.value

internal fun formulaWarning(warning: MutableState<String?>): String? = warning.value
internal fun setFormulaWarning(warning: MutableState<String?>, tag: String?) { warning.value = tag }

/** Replaces the selection of the formula field with [tag] and puts the cursor after it. */
internal fun insertFormulaTag(value: MutableState<TextFieldValue>, tag: String) {
    val v = value.value
    // A backwards selection has start after end; taking min and max makes it a forward range.
    val start = minOf(v.selection.start, v.selection.end)
    val end = maxOf(v.selection.start, v.selection.end)
    // With "abcd", the cursor at 2 and the tag "{dh}", the text becomes "ab{dh}cd" and the cursor
    // goes to 6.
    val text = v.text.substring(0, start) + tag + v.text.substring(end)
    value.value = TextFieldValue(text, TextRange(start + tag.length))
}

/** A formula row's tap: its tag goes at the end of the formula. */
internal class FormulaSheetSelect(private val key: String, private val value: MutableState<String>) : () -> Unit {
    /**
     * Unlike insertFormulaTag, this ignores the cursor and always appends.
     */
    override fun invoke() { value.value = value.value + "{$key}" }
}

/** A warning icon's tap: opens its note, or closes it when it is the open one. */
internal class FormulaSheetWarnSelect(private val key: String, private val warning: MutableState<String>) : () -> Unit {
    /**
     * "" means no note is open, so tapping the open tag's icon closes it.
     */
    override fun invoke() { warning.value = if (warning.value == key) "" else key }
}

// ---- add sheet ----

/** The drawn tile of each add option, by its label. */
internal val insertIcons: Map<String, Int> = mapOf(
    "Background" to R.drawable.studio_insert_background, "Bar Chart" to R.drawable.studio_insert_bar_chart,
    "Bar Segments" to R.drawable.studio_insert_bar_segments, "Battery Icon" to R.drawable.studio_insert_battery_icon,
    "Calendar" to R.drawable.studio_insert_calendar, "Complication Circle" to R.drawable.studio_insert_complication_circle,
    "Complication Mini" to R.drawable.studio_insert_complication_mini,
    "Complication Rectangle" to R.drawable.studio_insert_complication_rectangle,
    "Complication Square" to R.drawable.studio_insert_complication_square, "Component" to R.drawable.studio_insert_component,
    "Date" to R.drawable.studio_insert_date, "Daylight Map" to R.drawable.studio_insert_daylight_map,
    "Digital Time" to R.drawable.studio_insert_digital_time, "GIF" to R.drawable.studio_insert_gif,
    "Group" to R.drawable.studio_insert_group, "Hour Hand" to R.drawable.studio_insert_hand_h,
    "Minute Hand" to R.drawable.studio_insert_hand_m, "Second Hand" to R.drawable.studio_insert_hand_s,
    "Heart Rate" to R.drawable.studio_insert_heart, "HR Chart" to R.drawable.studio_insert_hr_chart,
    "HR Zone" to R.drawable.studio_insert_hr_zone, "Icon" to R.drawable.studio_insert_icon,
    "Image" to R.drawable.studio_insert_image, "Tap Image" to R.drawable.studio_insert_image_tap,
    "Line Chart" to R.drawable.studio_insert_line_chart, "Markers" to R.drawable.studio_insert_markers,
    "Hour/Minute Markers" to R.drawable.studio_insert_markers_hm, "Moon Phase" to R.drawable.studio_insert_moon_phase,
    "Photo Slot" to R.drawable.studio_insert_photo_slot, "Profile Link" to R.drawable.studio_insert_profile_link,
    "Progress" to R.drawable.studio_insert_progress, "Progress Image" to R.drawable.studio_insert_progress_image,
    "Reveal Segments" to R.drawable.studio_insert_reveal_segments, "Ring" to R.drawable.studio_insert_ring,
    "Ring Image" to R.drawable.studio_insert_ring_image, "Ring Segments" to R.drawable.studio_insert_ring_segments,
    "Rounded Rectangle" to R.drawable.studio_insert_rounded, "Series" to R.drawable.studio_insert_series,
    "Shape" to R.drawable.studio_insert_shape, "Sport Clock" to R.drawable.studio_insert_sport_clock,
    "Favourite Team" to R.drawable.studio_insert_sport_fav_image, "Match Title" to R.drawable.studio_insert_sport_match_title,
    "Opponent" to R.drawable.studio_insert_sport_opp_image, "Score" to R.drawable.studio_insert_sport_score,
    "Steps" to R.drawable.studio_insert_steps, "Sun Arc" to R.drawable.studio_insert_sun_arc,
    "SVG" to R.drawable.studio_insert_svg, "Text" to R.drawable.studio_insert_text,
    "Bitmap Text" to R.drawable.studio_insert_text_bitmap, "Curved Text" to R.drawable.studio_insert_text_curved,
    "Text Ring" to R.drawable.studio_insert_text_ring, "Time Zone" to R.drawable.studio_insert_timezone,
    "Watchface Link" to R.drawable.studio_insert_watchface_link, "Weather Icon" to R.drawable.studio_insert_weather_icon,
    "Weather Text" to R.drawable.studio_insert_weather_text,
)

/** The text glyph an add option without a drawn tile shows for its icon name. */
internal fun studioIconGlyph(icon: String): String = when (icon.lowercase()) {
    "text", "font" -> "T"
    "image", "photo" -> "▣"
    "shape", "circle" -> "●"
    "ring", "progress" -> "◯"
    "chart" -> "▁▃▅"
    "time", "clock" -> "◷"
    "heart" -> "♥"
    "weather", "sun" -> "☀"
    "moon" -> "☾"
    "star" -> "★"
    "group", "layers" -> "❐"
    else -> icon.take(1).uppercase().ifEmpty { "+" }
}
