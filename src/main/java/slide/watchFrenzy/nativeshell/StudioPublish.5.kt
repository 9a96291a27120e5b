/*
 * Renders a searchable sheet of studio components whose state lives in a view model obtained
 * through acquire and handed back through release. The tab, query and tag are kept in local
 * holders, so the controls edit the local copy. Each edit is pushed to the view model by an effect
 * keyed on the new value, and values emitted by the view model are copied back into the holders.
 * The loaded list, error, expanded flag and selected component are collected from the view model,
 * and loading starts once per view model instance. The rest of the sheet derives from the loaded
 * list: its tags drive the chip row, a null list shows a spinner, an empty one shows a message,
 * and otherwise a three-column grid gets the list, the callbacks and the shared holders.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sheet listing studio components: tab row, search field, tag chips, status text and the component grid.
@Composable
private fun StudioComponentSheet(
    backendUrl: String,
    authToken: String,
    userId: String,
    onDismiss: () -> Unit,
    onComponentClick: (StudioComponent) -> Unit
) {
    // The sheet's state is held by a shared view model, released again when the sheet leaves composition.
    val sheetViewModel = remember(backendUrl, authToken, userId) {
        // Keyed on URL, token and user, so changing any of them acquires a different instance for
        // the rest of the sheet to use.
        StudioComponentSheetViewModel.acquire(
            backendUrl = backendUrl,
            authToken = authToken,
            userId = userId,
        )
    }
    // Keyed on the instance, so a replaced instance is released before the new effect starts, and
    // the current one is released when the sheet leaves composition.
    DisposableEffect(sheetViewModel) {
        onDispose { StudioComponentSheetViewModel.release(sheetViewModel) }
    }
    val selectedTabState by sheetViewModel.selectedTab.collectAsState()
    val queryState by sheetViewModel.query.collectAsState()
    val selectedTagState by sheetViewModel.selectedTag.collectAsState()
    // These holders start from the view model's current values and are what the tab row, search
    // field and chips read and write.
    val selectedTab = remember { mutableStateOf(selectedTabState) }
    val query = remember { mutableStateOf(queryState) }
    val selectedTag = remember { mutableStateOf(selectedTagState) }
    // A tab emitted by the view model overwrites the local choice.
    LaunchedEffect(selectedTabState) { selectedTab.value = selectedTabState }
    // When the local tab changes, the key changes and the effect restarts, sending the new value
    // with setSelectedTag's sibling setSelectedTab.
    selectedTab.value.let { tabValue ->
        LaunchedEffect(sheetViewModel, tabValue) {
            sheetViewModel.setSelectedTab(tabValue)
        }
    }
    // The query uses the same two-way copy as the tab.
    LaunchedEffect(queryState) { query.value = queryState }
    query.value.let { queryValue ->
        LaunchedEffect(sheetViewModel, queryValue) {
            sheetViewModel.setQuery(queryValue)
        }
    }
    // The tag uses the same two-way copy, and null here means no tag is selected.
    LaunchedEffect(selectedTagState) { selectedTag.value = selectedTagState }
    selectedTag.value.let { tagValue ->
        LaunchedEffect(sheetViewModel, tagValue) {
            sheetViewModel.setSelectedTag(tagValue)
        }
    }
    val haptics = rememberHaptics()
    val loadedState by sheetViewModel.loaded.collectAsState()
    // These holders are rebuilt whenever the collected value changes, so they always match the
    // latest emission and nothing writes them back.
    val loaded = remember(loadedState) { mutableStateOf(loadedState) }
    val errorState by sheetViewModel.error.collectAsState()
    val error = remember(errorState) { mutableStateOf(errorState) }
    val isExpandedState by sheetViewModel.isExpanded.collectAsState()
    val isExpanded = remember(isExpandedState) { mutableStateOf(isExpandedState) }
    val selectedComponentState by sheetViewModel.selectedComponent.collectAsState()
    // Remembered without a key, so later emissions of selectedComponent do not replace its value.
    // The holder itself is handed to every grid item.
    val selectedComponent = remember { mutableStateOf(selectedComponentState) }
    // Runs once for each view model instance, not on every recomposition.
    LaunchedEffect(sheetViewModel) {
        sheetViewModel.loadInitial()
    }
    // A null list means loading has not finished, and it counts as empty for tag derivation. The
    // spinner check below reads loaded.value to tell loading apart from an empty result.
    val components = loaded.value ?: emptyList()
    // Recomputed only when the list instance changes.
    val availableTags = remember(components) { StudioPublishUiModel.availableRequestTags(components) }
    StudioSheet(onDismiss = onDismiss) {
        Text(
            text = "Components",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            color = StudioPalette.foreground,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The first string of each pair is the value stored and sent to the view model. The
            // second is only the visible label.
            for ((tab, label) in listOf("popular" to "Popular", "created" to "New", "mine" to "Mine")) {
                // Keyed on tab and haptics so the same lambda instance survives recompositions.
                val onClick = remember(tab, haptics) {
                    {
                        haptics.tap()
                        // Changing the local tab restarts the keyed effect, which forwards the
                        // choice.
                        selectedTab.value = tab
                    }
                }
                Text(
                    text = label,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (selectedTab.value == tab) StudioPalette.action else Color.White.copy(alpha = 0.08f))
                        .clickable(onClick = onClick)
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    color = if (selectedTab.value == tab) Color.White else StudioPalette.muted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        Box(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(StudioPalette.background)
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // BasicTextField has no placeholder parameter, so the hint is drawn beneath it in the
            // same Box while the query is empty.
            if (query.value.isEmpty()) {
                Text(
                    text = "Search",
                    color = StudioPalette.muted,
                    fontSize = 16.sp
                )
            }
            BasicTextField(
                value = query.value,
                onValueChange = remember { { value: String -> query.value = value } },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = StudioPalette.foreground, fontSize = 16.sp),
                singleLine = true,
                cursorBrush = SolidColor(StudioPalette.accent)
            )
        }
        // The chip row is left out entirely when the list yields no tags, including while loading.
        if (availableTags.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (tag in availableTags) {
                    // Keyed only on the tag. The lambda reads the selectedTag holder at tap time,
                    // so it stays current without being recreated.
                    val onTagClick = remember(tag) {
                        {
                            // Tapping the selected chip clears the filter, and tapping another
                            // switches to it. For example, with "a" selected, tapping "a" gives
                            // null and tapping "b" gives "b".
                            selectedTag.value = if (selectedTag.value == tag) null else tag
                        }
                    }
                    Text(
                        text = tag,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(if (selectedTag.value == tag) StudioPalette.action else Color.White.copy(alpha = 0.08f))
                            .clickable(onClick = onTagClick)
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = Color.White,
                        fontSize = 13.sp
                    )
                }
            }
        }
        // Copied into a local val so the null check smart-casts it to String.
        val errorText = error.value
        if (errorText != null) {
            Text(
                text = errorText,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                color = Color(0xFFF87171),
                fontSize = 13.sp
            )
        }
        // Only an unloaded (null) list shows the spinner, while a loaded empty list shows the
        // message below.
        if (loaded.value == null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) { ShellSpinner(color = StudioPalette.accent) }
        } else if (components.isEmpty()) {
            // The "mine" tab gets a hint about how to publish. Any other tab says nothing matched.
            Text(
                text = if (selectedTab.value == "mine") "You haven't published a component yet — make one from a group's menu." else "Nothing found.",
                modifier = Modifier.padding(20.dp),
                color = StudioPalette.muted
            )
        } else {
            // Rebuilt when the list, callbacks or expanded holder change, so items read current values.
            val content: androidx.compose.foundation.lazy.grid.LazyGridScope.() -> Unit = remember(components, onComponentClick, onDismiss, isExpanded) {
                {
                    // Items are built by index, and each gets the full list plus its index in it.
                    items(components.size) {
                        StudioComponentGridItem(components, onComponentClick, onDismiss, selectedTab, selectedComponent, isExpanded, it)
                    }
                }
            }
            // heightIn caps the grid at 520dp, so beyond that it scrolls within the sheet.
            LazyVerticalGrid(
                columns = androidx.compose.foundation.lazy.grid.GridCells.Fixed(3),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                content = content
            )
        }
    }
}
