/*
 * Renders the settings page in Compose. It reads saved preferences from ShellSettings into local
 * state once, and each change updates that state so the UI redraws, then writes the value back
 * through ShellSettings. Tapping a row does one of several things: pushes a screen on nav, sets a
 * request flag on the hosting NativeShellActivity, starts an export, opens a link, or shows
 * privacy options. Device details come from a cookie map that is read again whenever
 * DeviceSelection.version changes. The header is drawn after the scrolling column in the same Box,
 * so it sits on top of it, and the column is pushed down by shellHeaderInset.
 */
package slide.watchFrenzy.nativeshell

import android.app.Activity
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fills the selected segment and colors the check mark on the chosen time zone.
 */
private val SettingsAccent = Color(0xFF2563EB)

/** Native settings page: device, time, weather, notifications, support,
 *  general, legacy, privacy and version rows under a category header. */
@Composable
fun SettingsScreen(nav: ShellNav, active: Boolean, onBack: () -> Unit) {
    // Catches back presses only while active is true; when inactive, back goes to whatever handler
    // lies beneath.
    androidx.activity.compose.BackHandler(enabled = active, onBack = onBack)
    val ctx = LocalContext.current
    // This is null when the screen is not hosted by NativeShellActivity, and then the Device row
    // does nothing when tapped.
    val shell = ctx as? NativeShellActivity
    // Has no remember key, so the saved value is read only when this screen enters composition;
    // changes made elsewhere show up only after it leaves and returns.
    var hourFmt by remember { mutableStateOf(ShellSettings.hourFormat(ctx)) }
    var temp by remember { mutableStateOf(ShellSettings.temperatureUnit(ctx)) }
    // Holds three zone slots, indices 0 to 2, read once. As a state list, assigning zones[i]
    // redraws that slot's label and its check mark.
    val zones = remember { mutableStateListOf<String>().apply { addAll((0..2).map { ShellSettings.timezone(ctx, it) }) } }
    // Index of the slot whose dropdown is open, or null. Because it is a single value, at most one
    // zone menu can be open at a time.
    var pickZone by remember { mutableStateOf<Int?>(null) }
    // Re-read the device cookies whenever the device selection version changes.
    val deviceVersion = DeviceSelection.version
    // The deviceVersion key makes cookieMap run again only when the selection version changes, not
    // on every recomposition.
    val cookies = remember(deviceVersion) { cookieMap() }
    // The name is URL-decoded, so "Watch%20X" becomes "Watch X". A missing or blank name becomes
    // null, and the row then shows "Select your watch".
    val deviceName = cookies["device_name"]?.let { Uri.decode(it) }?.takeIf { it.isNotBlank() }
    // Only an exact "apple" value counts; a missing cookie means the Device row is shown.
    val isApple = cookies["device"] == "apple"
    val versionName = remember {
        // Read once. Any exception gives null, which hides the About section below.
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName } catch (e: Throwable) { null }
    }
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(colors = listOf(Color(0xFF1C1245), Color(0xFF0A0B1E), Color(0xFF030408)), radius = 1600f))) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = shellHeaderInset)
                .navigationBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // Apple devices get no Device row.
            if (!isApple) {
                Section("Device")
                // The tap only raises the activity's device-select request; this screen does not
                // react to the result.
                Card({ shell?.setDeviceSelectRequested(true) }) {
                    Column(Modifier.weight(1f)) {
                        Text("Device Type", color = Color.White.copy(0.5f), fontSize = 13.sp)
                        Text(deviceName ?: "Select your watch", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                    }
                    Chevron()
                }
            }

            Section("Time")
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.05f)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Time format", Modifier.weight(1f), color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp)
                    // The stored value is the option label itself, so only "12h" or "24h" is saved
                    // here.
                    Segmented(listOf("12h", "24h"), hourFmt) { hourFmt = it; ShellSettings.setHourFormat(ctx, it) }
                }
                (0..2).forEach { i ->
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Time Zone ${i + 1}", color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp)
                        Box {
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                    .background(Color.White.copy(alpha = 0.06f))
                                    .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                                    .clickable { pickZone = i }.padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The stored id is shown through zoneLabel rather than as raw
                                // text.
                                Text(ShellSettings.zoneLabel(zones[i]), Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
                                androidx.compose.material3.Icon(Icons.Filled.KeyboardArrowDown, null, tint = Color.White.copy(alpha = 0.6f))
                            }
                            // Open only for the slot held in pickZone. Dismissing clears it, and
                            // the height cap keeps a long zone list scrollable.
                            ShellDropdownMenu(
                                expanded = pickZone == i,
                                onDismissRequest = { pickZone = null },
                                modifier = Modifier.heightIn(max = 420.dp),
                                containerColor = Color(0xFF1C1F29),
                            ) {
                                // Each entry is split into id and label. The check appears beside
                                // the id saved in this slot, and a tap closes the menu, updates
                                // the slot and saves it for index i.
                                ShellSettings.zones.forEach { (id, label) ->
                                    androidx.compose.material3.DropdownMenuItem(
                                        text = { Text(label, color = Color.White) },
                                        trailingIcon = {
                                            if (zones[i] == id) androidx.compose.material3.Icon(Icons.Filled.Check, null, tint = SettingsAccent)
                                        },
                                        onClick = {
                                            pickZone = null
                                            zones[i] = id
                                            ShellSettings.setTimezone(ctx, i, id)
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }

            Section("Weather")
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.05f)).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Temperature unit", Modifier.weight(1f), color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp)
                // Units are stored as "C" or "F"; any stored value other than "F" shows as °C.
                Segmented(listOf("°C", "°F"), if (temp == "F") "°F" else "°C") {
                    // Maps the shown label back to its stored letter: "°F" gives "F", anything
                    // else gives "C".
                    val u = if (it == "°F") "F" else "C"; temp = u; ShellSettings.setTemperatureUnit(ctx, u)
                }
            }

            Section("Notifications")
            // Opens the notification preferences as a new screen on the shell's nav stack.
            Card({ nav.push(ShellScreen.NotificationPrefs) }) {
                androidx.compose.foundation.layout.Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Notification Settings", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                    Text(
                        "Push settings on your watch to the editor",
                        color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp,
                    )
                }
                Chevron()
            }
            Section("Support")
            // Like the Device row, this does nothing unless the context is NativeShellActivity.
            Card({ (ctx as? NativeShellActivity)?.setHelpRequested(true) }) {
                androidx.compose.foundation.layout.Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Help", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                    Text("Getting started & guides", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
                }
                Chevron()
            }
            Section("General")
            // Asks the activity for a help article by its id string rather than opening a screen
            // here.
            Card({ (ctx as? NativeShellActivity)?.setHelpArticleRequested("whats-new-android") }) {
                Text("What's New", Modifier.weight(1f), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                Chevron()
            }
            Spacer(Modifier.height(8.dp))
            // Starts the export with the current context; this screen shows no progress or result.
            Card({ slide.watchFrenzy.LegacyExport.exportAll(ctx) }) {
                Text("Export", Modifier.weight(1f), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                Chevron()
            }
            Section("Legacy")
            // Hands the link to whichever app handles ACTION_VIEW for it.
            Card({ ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://downloads.example/download/legacy-editor.apk"))) }) {
                Text("Download Legacy APK", Modifier.weight(1f), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                Chevron()
            }
            Section("Privacy")
            Card({
                // When privacy options can't be shown, tell the user with a toast.
                val activity = ctx as? Activity
                // With a non-Activity context the tap does nothing. The first callback posts a
                // toast on the UI thread, so it works from whatever thread calls back, and the
                // second callback is empty.
                if (activity != null) slide.watchFrenzy.RewardedAdManager.showPrivacyOptions(
                    activity,
                    {
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Privacy choices are not available in your region.", Toast.LENGTH_SHORT).show()
                        }
                    },
                    { },
                )
            }) {
                Text("Manage Privacy", Modifier.weight(1f), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                Chevron()
            }
            // Section and row appear only when the version name could be read.
            if (versionName != null) {
                Section("About")
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.05f))
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    Text("Version", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
                    Text(versionName, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
        // Placed last in the Box so it draws over the scrolled content, which starts below it
        // because of the top inset.
        CategoryHeader("Settings", onBack)
    }
}

@Composable
private fun Section(title: String) {
    // Titles are upper-cased here, so Section("Device") shows "DEVICE".
    Text(
        title.uppercase(),
        Modifier.padding(start = 4.dp, top = 22.dp, bottom = 10.dp),
        color = Color(0xFF6B7280), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp,
    )
}

@Composable
private fun Card(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // The whole row is the tap target. Content runs in RowScope so a child can use weight(1f) and
    // push the Chevron to the right edge.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.05f)).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

@Composable
private fun RowScope.Label(text: String) {
    // Uses the same weight and style as the card titles written inline above.
    Text(text, Modifier.weight(1f), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun Chevron() {
    androidx.compose.material3.Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        null,
        tint = Color.White.copy(alpha = 0.4f),
        modifier = Modifier,
    )
}

@Composable
private fun Segmented(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Gives tactile feedback when the selection changes.
    val haptics = rememberHaptics()
    Row(
        Modifier.clip(RoundedCornerShape(6.dp))
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(6.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // Each option is its own tappable Text; the one equal to selected gets the accent fill and
        // full white text.
        options.forEach { s ->
            Text(
                s,
                Modifier.background(if (s == selected) SettingsAccent else Color.White.copy(alpha = 0.04f))
                    .clickable { if (s != selected) haptics.tick(); onSelect(s) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                color = if (s == selected) Color.White else Color.White.copy(alpha = 0.8f), fontSize = 15.sp,
            )
        }
    }
}

/**
 * Passes the path to ShellInstaller.openInMainApp and returns its result.
 */
private fun web(ctx: android.content.Context, path: String) =
    slide.watchFrenzy.nativeshell.ShellInstaller.openInMainApp(ctx, path)

/** Schedules local test notifications and confirms with a toast. */
private fun scheduleLocalNotifications(ctx: android.content.Context) {
    // Calls schedule with true, then shows a toast whose text gives the count and spacing.
    slide.watchFrenzy.LocalNotificationReceiver.schedule(ctx, true)
    android.widget.Toast.makeText(ctx, "10 local notifications, 10s apart", android.widget.Toast.LENGTH_SHORT).show()
}
