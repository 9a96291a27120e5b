/*
 * Renders a full-screen watch picker that loads the device list once and shows it in an adaptive
 * grid. With no search text the grid has popular, all and other sections; with search text it
 * shows a flat filtered list. Three remembered values drive it: the device list (null while
 * loading), the selected id and the search text. Tapping a card passes through pick, which records
 * the choice through Onboarding and DeviceSelection. It then opens InstallWatchSheet when hosted
 * in a FragmentActivity and otherwise calls onBack. The header and search box are drawn over the
 * grid, so the grid's top padding leaves room for them.
 */
package slide.watchFrenzy.nativeshell

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import slide.watchFrenzy.InstallWatchSheet
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Used both for the search box height and in the grid's top padding, so changing it keeps the
 * first grid row clear of the search box.
 */
private val SearchHeight = 56.dp
private const val SUPPORT_URL = "https://support.watchapp.example/watch-support"

/** Device picker with search; the current selection is pre-checked. */
@Composable
fun DeviceSelectScreen(active: Boolean, onBack: () -> Unit) {
    // Back is only intercepted while active, so an inactive instance does not take back presses.
    BackHandler(active) { onBack() }
    val ctx = LocalContext.current
    // Null means still loading and shows the spinner. A failed load becomes an empty list, so the
    // spinner does not stay up after an error.
    val devices = remember { mutableStateOf<List<OnboardDevice>?>(null) }
    val selectedId = remember {
        // The starting selection comes from the "device_id" entry of cookieMap(); a blank value
        // counts as no selection.
        mutableStateOf(cookieMap()["device_id"]?.takeIf { it.isNotBlank() })
    }
    val search = remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once while the screen stays composed. Cancellation is rethrown so
    // that leaving the screen stops the load instead of storing a list. Any other exception, or a
    // null result, ends as an empty list through the elvis.
    LaunchedEffect(Unit) {
        devices.value = try {
            OnboardingApi.devices()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: emptyList()
    }

    fun pick(id: String) {
        // An id not in the loaded list returns early, leaving selection and onboarding state
        // untouched.
        val name = devices.value?.firstOrNull { it.id == id }?.name ?: return
        selectedId.value = id
        Onboarding.selectDevice(ctx, id, name, false)
        // Bumped on every successful pick, including picking the already-selected device again.
        DeviceSelection.version++
        // Show the install sheet when hosted in a FragmentActivity; otherwise just go back.
        val activity = ctx as? FragmentActivity
        if (activity == null) {
            onBack()
            return
        }
        InstallWatchSheet.show(activity, "onboarding", onDone = onBack)
    }

    // Trimmed so a query of only spaces, such as "  ", shows the sectioned view and not a filtered
    // one.
    val query = search.value.trim()
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0B0B12), Color(0xFF1E1240), Color(0xFF0B1230))
                )
            )
    ) {
        val list = devices.value
        if (list == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { ShellSpinner(color = ShellAccent) }
        } else {
            // Devices with a null popular value are dropped, and the rest are ordered by that
            // value, smallest first. Popular devices also appear under All Devices, which is why
            // their grid keys carry a "p_" prefix, since lazy grid keys must be unique.
            val popular = list.filter { it.popular != null }.sortedBy { it.popular }
            // The Wear OS entry is kept out of All Devices and out of search results; it only
            // appears under Other when the query is empty.
            val nonWear = list.filterNot { it.id == "wear_os_smartwatch" }
            // Case-insensitive substring match, so "gal" matches a name like "Galaxy Watch".
            val filtered = nonWear.filter { it.name.contains(query, ignoreCase = true) }

            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    16.dp, shellHeaderInset + SearchHeight, 16.dp, 24.dp
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (query.isEmpty()) {
                    if (popular.isNotEmpty()) {
                        section("Most Popular")
                        items(popular.size, key = { "p_${popular[it].id}" }) { i ->
                            val d = popular[i]
                            DeviceCard(d, ::pick, d.id == selectedId.value)
                        }
                    }
                    section("All Devices")
                    items(nonWear.size, key = { nonWear[it].id }) { i ->
                        val d = nonWear[i]
                        DeviceCard(d, ::pick, d.id == selectedId.value)
                    }
                    val wear = list.firstOrNull { it.id == "wear_os_smartwatch" }
                    if (wear != null) {
                        section("Other")
                        // This key cannot clash with the All Devices keys because nonWear excludes
                        // this id.
                        item(key = "wear_os_smartwatch") {
                            DeviceCard(wear, ::pick, wear.id == selectedId.value)
                        }
                    }
                } else {
                    items(filtered.size, key = { filtered[it].id }) { i ->
                        val d = filtered[i]
                        DeviceCard(d, ::pick, d.id == selectedId.value)
                    }
                    // The no-match message spans the full row because of maxLineSpan.
                    if (filtered.isEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Row(
                                Modifier.fillMaxWidth().padding(32.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "We don't have official support yet. ",
                                    color = Color.White.copy(alpha = 0.4f), fontSize = 14.sp
                                )
                                SupportLink("Check our support page.", ShellAccent)
                            }
                        }
                    }
                }
                // The footer is hidden only when a search finds nothing, so it never shows
                // together with the no-support message.
                if (query.isEmpty() || filtered.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Row(
                            Modifier.fillMaxWidth().padding(top = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                "Don't see your watch? ",
                                color = Color.White.copy(alpha = 0.4f), fontSize = 14.sp
                            )
                            SupportLink("Let us know.", ShellAccent)
                        }
                    }
                }
            }
        }
        // Header + search overlaid at the top.
        Column(Modifier.align(Alignment.TopCenter)) {
            CategoryHeader("Select Your Watch", onBack)
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(SearchHeight)
                    .background(Color.Black.copy(alpha = 0.9f))
                    .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                Alignment.TopStart
            ) {
                // Each keystroke updates search, which recomposes the screen and filters the list
                // again.
                SearchField(search.value) { search.value = it }
            }
        }
    }
}

/**
 * Adds a full-width row as a section header. Locale.ROOT keeps the uppercase form independent of
 * the device language.
 */
private fun LazyGridScope.section(title: String) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        Text(
            title.uppercase(Locale.ROOT),
            modifier = Modifier.padding(start = 4.dp, top = 12.dp),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp
        )
    }
}

@Composable
private fun SearchField(value: String, onChange: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.10f))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.Search, null, tint = Color.White.copy(alpha = 0.40f),
            modifier = Modifier.size(20.dp)
        )
        Box(Modifier.padding(start = 10.dp).weight(1f)) {
            // The placeholder sits under the text field in the same Box and shows only while the
            // value is empty.
            if (value.isEmpty()) {
                Text("Search devices...", color = Color.White.copy(alpha = 0.40f), fontSize = 16.sp)
            }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                singleLine = true,
                cursorBrush = SolidColor(Color.White)
            )
        }
        // The clear icon goes through onChange(""), so the caller's state stays the only copy of
        // the text.
        if (value.isNotEmpty()) {
            Icon(
                Icons.Filled.Close, "Clear", tint = Color.White.copy(alpha = 0.40f),
                modifier = Modifier.clip(RoundedCornerShape(50)).clickable { onChange("") }
                    .padding(4.dp).size(16.dp)
            )
        }
    }
}

@Composable
private fun SupportLink(text: String, color: Color, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Remembered per context, so recomposition reuses the same click lambda.
    val open = remember(ctx) {
        {
            // Failures such as having no app to open the link are swallowed, so the tap then does
            // nothing. The trailing Unit gives the lambda the () -> Unit type that onClick needs.
            runCatching {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL)))
            }
            Unit
        }
    }
    Text(text, modifier = modifier.clickable(onClick = open), color = color, fontSize = 14.sp)
}
