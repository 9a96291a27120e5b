/*
 * Shows a half-sheet for picking one asset of a given kind: a title row with a Done action, a row
 * of tag chips and a three-column grid of thumbnails. An effect keyed on kind loads the tag
 * catalog and, unless apple is set, the built-in assets into remembered state. Until the catalog
 * arrives, a spinner replaces the chips and grid. The selected tag decides what the grid holds,
 * and tapping a thumbnail records its id for the highlight border and hands the asset to onPick.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * The AssetSheet - a native half-sheet with a tag picker and a 3-column grid of
 * asset thumbs for the given [kind], loaded through [StudioAssets].
 */
@Composable
fun StudioAssetSheet(
  kind: String,
  /** When true, the built-in assets are not loaded. */
  apple: Boolean,
  onDismiss: () -> Unit,
  onPick: (StudioAsset) -> Unit,
) {
  val context = LocalContext.current
  // Null means the catalog is still loading; a failed load becomes an empty list, so the spinner
  // goes away even on error.
  var tags by remember { mutableStateOf<List<Pair<String, List<StudioAsset>>>?>(null) }
  var builtins by remember { mutableStateOf<List<StudioAsset>>(emptyList()) }
  // Set to the first catalog entry's name once loaded; it stays null for an empty catalog, which
  // leaves the grid empty.
  var tag by remember { mutableStateOf<String?>(null) }
  // Holds the id of the last tapped asset for the border only, and it is kept when the tag
  // changes.
  var picked by remember { mutableStateOf<String?>(null) }

  LaunchedEffect(kind) {
    // The catalog is assigned before the built-ins are fetched, so chips and the first tag can
    // show while the Featured list is still loading.
    tags = runCatching { StudioAssets.catalog(kind) }.getOrDefault(emptyList())
    tag = tags?.firstOrNull()?.first
    // "Featured" — the built-in assets for this kind, skipped when apple is set.
    if (!apple) builtins = runCatching { StudioAssets.builtins(context, kind) }.getOrDefault(emptyList())
  }

  StudioHalfSheet(onDismiss) {
    Row(
      Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        StudioAssets.titles[kind] ?: "Assets",
        Modifier.weight(1f),
        color = StudioPalette.foreground,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
      )
      Text(
        "Done",
        Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onDismiss).padding(12.dp),
        color = StudioPalette.accent,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
      )
    }

    val current = tags
    if (current == null) {
      Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
        ShellSpinner(color = StudioPalette.accent)
      }
      // Returning here skips the chip row and grid until tags is non-null.
      return@StudioHalfSheet
    }

    LazyRow(
      contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Chips are keyed to the raw tag string, which is also what gets stored in tag and compared;
      // only the label is changed.
      items(current.map { it.first }) { t ->
        val selected = t == tag
        Text(
          t.split(' ').joinToString(" ") {
            it.replaceFirstChar { c -> c.uppercase() }
          },
          Modifier
            .clip(CircleShape)
            .background(if (selected) Color.White else Color.White.copy(alpha = 0.1f))
            .clickable { tag = t }
            .padding(horizontal = 16.dp, vertical = 8.dp),
          color = if (selected) Color.Black else StudioPalette.foreground,
          fontSize = 15.sp,
          fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
      }
    }

    // The match ignores case, so a tag named "Featured" or "featured" both pull in the built-ins.
    val shownFeatured = tag?.lowercase() == "featured"
    // Built-ins come first, then the selected tag's own assets; for example, 4 built-ins and 6
    // tagged assets give 10 cells with the built-ins in the first row and a third.
    val shown = (if (shownFeatured) builtins else emptyList()) +
      (current.firstOrNull { it.first == tag }?.second ?: emptyList())
    // Reset the grid's scroll when the tag changes or the Featured list lands,
    // so a fresh collection shows from the TOP. rememberLazyGridState would
    // otherwise carry the old tag's scroll offset over.
    val gridState = rememberLazyGridState()
    // Keying on builtins.size rather than the list means a later load only resets the scroll if it
    // changes the count.
    LaunchedEffect(tag, builtins.size) { gridState.scrollToItem(0) }
    LazyVerticalGrid(
      columns = GridCells.Fixed(3),
      modifier = Modifier.fillMaxWidth().weight(1f),
      state = gridState,
      contentPadding = PaddingValues(16.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Ids must be unique across the combined list, since the lazy grid rejects duplicate keys.
      items(shown, key = { it.id }) { a ->
        val shape = RoundedCornerShape(12.dp)
        val sel = a.id == picked
        // A tap does not close the sheet here; closing is left to onDismiss through Done or the
        // half-sheet.
        Box(
          Modifier.aspectRatio(1f).clip(shape).background(Color(0xFF1E293B))
            .then(if (sel) Modifier.border(2.dp, StudioPalette.accent, shape) else Modifier)
            .clickable { picked = a.id; onPick(a) }
            .padding(8.dp),
          contentAlignment = Alignment.Center,
        ) {
          // Fit scaling keeps the whole thumbnail visible inside the padded square cell.
          AsyncImage(
            model = a.thumb,
            contentDescription = a.id,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
          )
        }
      }
    }
  }
}
