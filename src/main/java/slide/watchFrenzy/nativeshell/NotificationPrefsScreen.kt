/*
 * Lets the user switch push notification categories on or off for this device. A token is read
 * once; an effect then loads the stored values into a state map. Each switch changes at once and
 * saves in the background. The rows come from PREF_ROWS, so adding an entry there adds a switch,
 * and any key the server did not return shows as on. The header is composed last inside the Box,
 * so it is drawn over the scrolling column.
 */
package slide.watchFrenzy.nativeshell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import kotlinx.coroutines.launch

/** The notification categories: server key, label and what it sends. */
internal val PREF_ROWS = listOf(
    Triple("follows", "New followers", "When someone follows you"),
    Triple("likes", "Likes", "When someone likes one of your faces"),
    Triple("comments", "Comments", "When someone comments on your faces"),
    Triple("drops", "Drops", "New drops from designers you follow"),
    Triple("battles", "Battles", "When a battle round opens or your pick wins"),
    Triple("offers", "Free faces and offers", "The free face of the day and sales"),
)

private val PrefsAccent = Color(0xFF2563EB)

/** Push notification preferences of this device's registration, one switch per [PREF_ROWS] category. */
@Composable
fun NotificationPrefsScreen(active: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = active, onBack = onBack)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per screen; toggle does nothing while it is null.
    val token = remember { NotificationPrefsApi.token(ctx) }
    // Each category on/off once loaded; [loaded] tells the spinner apart from the rows.
    val prefs = remember { mutableStateMapOf<String, Boolean>() }
    var loaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // On success the map is filled and loaded flips to true. On failure loaded stays false, so the
    // spinner gives way to the error text alone.
    LaunchedEffect(token) {
        NotificationPrefsApi.load(token).fold(
            onSuccess = { prefs.putAll(it); loaded = true },
            onFailure = { error = it.message ?: "Failed to load" },
        )
    }

    // Needs a token; without one the switch does not move.
    fun toggle(key: String, on: Boolean) {
        val t = token ?: return
        // Shown at once; a failed save puts the old value back and says why.
        prefs[key] = on
        error = null
        scope.launch {
            // save returns an error message, or null when the save succeeded.
            NotificationPrefsApi.save(t, key, on)?.let { err ->
                prefs[key] = !on
                error = err
            }
        }
    }

    // A dark radial gradient behind both the column and the header.
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF1C1245), Color(0xFF0A0B1E), Color(0xFF030408)), radius = 1600f))) {
        // The top padding of shellHeaderInset keeps the first row below the header that is drawn
        // over it.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = shellHeaderInset)
                .navigationBarsPadding().padding(horizontal = 16.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "Choose which push notifications this device gets.",
                color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, modifier = Modifier.padding(bottom = 6.dp),
            )
            error?.let { Text(it, color = Color(0xFFF87171), fontSize = 14.sp) }
            // Before loading finishes, the spinner shows only while there is no error; after a
            // failed load only the message remains.
            if (!loaded) {
                if (error == null) Box(Modifier.fillMaxWidth().padding(top = 48.dp), Alignment.Center) { ShellSpinner(color = PrefsAccent) }
            } else {
                PREF_ROWS.forEach { (key, label, description) ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(alpha = 0.05f)).padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(label, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                            Text(description, color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
                        }
                        // A category the server did not return counts as on.
                        Switch(
                            checked = prefs[key] ?: true,
                            onCheckedChange = { toggle(key, it) },
                            colors = SwitchDefaults.colors(checkedTrackColor = PrefsAccent),
                        )
                    }
                }
            }
        }
        // Composed after the column, so it overlays the scrolled content; onBack is also wired to
        // the system back via BackHandler.
        CategoryHeader("Notifications", onBack)
    }
}
