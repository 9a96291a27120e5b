package slide.watchFrenzy.nativeshell

import android.content.Context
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Search screen: a query field over recent and popular searches while typing; once submitted,
// feature chips, colour swatches and the matching faces.

/** Feature filters offered as chips, as the server's feature code to label. */
private val SEARCH_FEATURES = listOf(
    "animated" to "Animated",
    "aod" to "Always-on",
    "complications" to "Complications",
    "weather" to "Weather",
    "heart_rate" to "Heart rate",
    "steps" to "Steps",
    "battery" to "Battery",
    "date" to "Date",
    "seconds" to "Seconds",
)

/** The colour buckets as (name, ARGB) swatches. */
private val SEARCH_SWATCHES: List<Pair<String, Long>> = COLOR_BUCKETS.map { (n, rgb) -> n to (0xFF000000L or rgb.toLong()) }

/** One titled group of query rows in the typing view; null [queries] while they load. */
data class SearchSegment(val title: String, val queries: List<String>?, val recent: Boolean)

/**
 * Runs the search for [typed] with the committed features and colour: closes the keyboard, ends
 * editing, records the query as a recent search and publishes (query, features, colour) to
 * [shown], which the results load follows. [from] tags where the query came from ("suggestion").
 */
internal fun submit(
    context: Context,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    committed: MutableState<Set<String>>,
    committedColor: MutableState<String?>,
    recents: MutableState<List<String>>,
    query: MutableState<String>,
    shown: MutableState<Triple<String, Set<String>, String?>?>,
    editing: MutableState<Boolean>,
    typed: String,
    from: String? = null,
) {
    keyboard?.hide()
    focus.clearFocus()
    editing.value = false
    val q = typed.trim()
    query.value = q
    if (q.isNotEmpty()) {
        RecentSearches.add(context, q)
        recents.value = RecentSearches.get(context)
    }
    // Nothing to search for: back to the empty screen.
    shown.value = if (q.isEmpty() && committed.value.isEmpty() && committedColor.value == null) null
        else Triple(q, committed.value, committedColor.value)
    android.util.Log.d("ShellSearch", "search ${from ?: "typed"}: $q")
}

/** Press on a result: readies its preview with the other results. */
internal class SearchScreenFaceOpen(
    private val nav: ShellNav,
    private val face: Face,
    private val results: List<Any?>,
) : () -> Unit {
    override fun invoke() = nav.prepare(ShellScreen.Preview(face, results.filterIsInstance<Face>()))
}

/** Tap on a result: closes the keyboard, ends editing and opens the preview. */
internal class SearchScreenFaceSelect(
    private val face: Face,
    private val results: List<Any?>,
    private val keyboard: SoftwareKeyboardController?,
    private val nav: ShellNav,
    private val query: MutableState<String>,
    private val editing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide()
        editing.value = false
        nav.push(ShellScreen.Preview(face, results.filterIsInstance<Face>()))
    }
}

@Composable
fun SearchScreen(
    nav: ShellNav,
    active: Boolean,
    initialColor: String?,
    initialQuery: String?,
    initialFeature: String?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val query = remember { mutableStateOf(initialQuery.orEmpty()) }
    val features = remember { mutableStateOf(setOfNotNull(initialFeature)) }
    val color = remember { mutableStateOf(initialColor) }
    val recents = remember { mutableStateOf(RecentSearches.get(context)) }
    // Opened with a filter, the screen searches at once; opened bare, it starts typing.
    val shown = remember {
        mutableStateOf(
            if (initialQuery == null && initialFeature == null && initialColor == null) null
            else Triple(initialQuery.orEmpty(), setOfNotNull(initialFeature), initialColor),
        )
    }
    val editing = remember { mutableStateOf(shown.value == null) }
    var results by remember { mutableStateOf<List<SearchPreview>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var suggestions by remember { mutableStateOf<List<String>?>(null) }
    val focus = remember { FocusRequester() }
    BackHandler(active, onBack)

    LaunchedEffect(shown.value) {
        val s = shown.value ?: return@LaunchedEffect
        results = null; error = null
        try {
            results = withContext(Dispatchers.IO) { searchPreviews(s.second, s.third, s.first) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: e.toString()
        }
    }
    // Popular searches for the text typed so far, after a short pause in typing.
    LaunchedEffect(query.value, editing.value) {
        if (!editing.value) return@LaunchedEffect
        suggestions = null
        delay(250)
        suggestions = try {
            withContext(Dispatchers.IO) { popularSearchesLoad(query.value.trim()) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }
    LaunchedEffect(Unit) { if (editing.value) runCatching { focus.requestFocus() } }

    val run = {
        submit(
            context = context, keyboard = keyboard, focus = focusManager,
            committed = features, committedColor = color, recents = recents,
            query = query, shown = shown, editing = editing, typed = query.value,
        )
    }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().height(64.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White,
                modifier = Modifier.clip(CircleShape).clickable { onBack() }.padding(10.dp).size(24.dp))
            Row(
                Modifier.weight(1f).padding(start = 4.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.1f))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Search, null, tint = Color.White.copy(alpha = 0.5f), modifier = Modifier.size(20.dp))
                Box(Modifier.weight(1f).padding(start = 8.dp)) {
                    if (query.value.isEmpty()) Text("Search watch faces", color = Color.White.copy(alpha = 0.4f), fontSize = 16.sp)
                    BasicTextField(
                        query.value, { query.value = it },
                        Modifier.fillMaxWidth().focusRequester(focus).onFocusChanged { if (it.isFocused) editing.value = true },
                        textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(ShellAccent),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { run() }),
                    )
                }
                if (query.value.isNotEmpty()) {
                    Icon(Icons.Filled.Close, "Clear", tint = Color.White.copy(alpha = 0.6f),
                        modifier = Modifier.size(20.dp).clip(CircleShape).clickable { query.value = ""; focus.requestFocus() })
                }
            }
        }
        if (editing.value || shown.value == null) {
            val segments = listOf(
                SearchSegment("Recent searches", recents.value, recent = true),
                SearchSegment(if (query.value.isBlank()) "Popular searches" else "Suggestions", suggestions, recent = false),
            )
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                items(
                    segments.size,
                    key = SearchScreenSwatchKeyAlt({ it.title }, segments),
                    contentType = SearchScreenSwatchContentTypeAlt(SearchScreenSwatchNullAlt, segments),
                ) { i ->
                    val seg = segments[i]
                    Column {
                        SearchTitle(seg.title)
                        val rows = seg.queries
                        when {
                            rows == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                                ShellSpinner(Modifier.size(20.dp), Color.White.copy(alpha = 0.5f), 2.dp)
                            }
                            rows.isEmpty() -> Text(
                                if (seg.recent) "No recent searches" else "No suggestions found",
                                Modifier.fillMaxWidth().padding(24.dp), color = Color.White.copy(alpha = 0.3f),
                                fontSize = 15.sp, textAlign = TextAlign.Center,
                            )
                            else -> rows.forEach { text ->
                                if (seg.recent) QueryRow(
                                    text,
                                    remember(text) { RecentSubmit(text, query, context, keyboard, focusManager, features, color, recents, shown, editing) },
                                    remember(text) { RecentRemove(context, text, recents) },
                                ) else QueryRow(
                                    text,
                                    remember(text) { SuggestionSubmit(text, query, context, keyboard, focusManager, features, color, recents, shown, editing) },
                                )
                            }
                        }
                    }
                }
            }
        } else {
            val chip = remember(context, keyboard, focusManager) {
                SearchScreenChipItem(SEARCH_FEATURES, context, keyboard, focusManager, features, query, color, recents, shown, editing)
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(SEARCH_FEATURES.size, key = { SEARCH_FEATURES[it].first }) { i -> chip(this, i) }
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(
                    SEARCH_SWATCHES.size,
                    key = SearchScreenSwatchKey({ it.first }, SEARCH_SWATCHES),
                    contentType = SearchScreenSwatchContentType(SearchScreenSwatchNull, SEARCH_SWATCHES),
                ) { i ->
                    val (name, argb) = SEARCH_SWATCHES[i]
                    val selected = color.value == name
                    Swatch(name, argb, selected, 32.dp, remember(selected, name) {
                        ColorToggle(selected, name, color, query, context, keyboard, focusManager, features, recents, shown, editing)
                    })
                }
            }
            val found = results
            when {
                error != null && found == null -> Text(error!!, Modifier.padding(24.dp), color = Color.Red)
                found == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { ShellSpinner(color = ShellAccent) }
                found.isEmpty() -> Text(
                    "No watch faces found", Modifier.fillMaxWidth().padding(24.dp),
                    color = Color.White.copy(alpha = 0.3f), fontSize = 15.sp, textAlign = TextAlign.Center,
                )
                else -> {
                    val faces = remember(found) { found.map { it.face } }
                    val cell = remember(faces, nav, keyboard) { SearchScreenFaceCell(faces, nav, faces, keyboard, query, editing) }
                    LazyVerticalGrid(
                        GridCells.Adaptive(104.dp), Modifier.fillMaxSize().navigationBarsPadding(),
                        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        item(key = "title", span = { GridItemSpan(maxLineSpan) }) { SearchTitle("Watch faces") }
                        items(
                            faces.size,
                            key = SearchScreenKeyLookup({ (it as Face).id }, faces),
                            contentType = SearchScreenContentTypeLookup(SearchScreenNoKey, faces),
                        ) { i -> cell(this, i) }
                    }
                }
            }
        }
    }
}

@Composable
private fun SearchTitle(text: String) {
    Text(
        text, Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** A query line: tapping searches it; [onRemove], when given, shows a remove button. */
@Composable
fun QueryRow(text: String, onClick: () -> Unit, onRemove: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, tint = Color.White.copy(alpha = 0.4f), modifier = Modifier.size(18.dp))
        Text(
            text, Modifier.weight(1f).padding(horizontal = 12.dp), color = Color.White, fontSize = 15.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (onRemove != null) {
            Icon(Icons.Filled.Close, "Remove", tint = Color.White.copy(alpha = 0.4f),
                modifier = Modifier.clip(CircleShape).clickable(onClick = onRemove).padding(6.dp).size(18.dp))
        }
    }
}

/** A round colour swatch of [size]; the selected one wears a white ring. */
@Composable
fun Swatch(name: String, color: Long, selected: Boolean, size: Dp, onClick: () -> Unit) {
    Box(
        Modifier.size(size).clip(CircleShape).background(Color(color))
            .border(if (selected) 2.dp else 1.dp, if (selected) Color.White else Color.White.copy(alpha = 0.2f), CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = name },
    )
}

/** A filter chip: white when selected. */
@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(RoundedCornerShape(50)).background(if (selected) Color.White else Color.White.copy(alpha = 0.12f))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.Black else Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium,
    )
}
