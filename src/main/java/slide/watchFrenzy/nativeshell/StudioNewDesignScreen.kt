package slide.watchFrenzy.nativeshell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** New Design: a grid of starting points; picking one opens it in the editor. */
@Composable
fun StudioNewDesignScreen(nav: ShellNav, active: Boolean, onBack: () -> Unit) {
    BackHandler(active, onBack)
    val cards = StudioNewDesign.cards
    val onPick: (StudioDraft) -> Unit = remember(nav) { { draft -> nav.push(ShellScreen.StudioEditor(draft)) } }
    val cell = remember(cards, onPick) { NewDesignCardItem(cards) { card -> studioNewDesignCardPick(onPick, card)() } }
    Box(Modifier.fillMaxSize().background(StudioPalette.background)) {
        LazyVerticalGrid(
            GridCells.Fixed(2),
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = shellHeaderInset + 16.dp, bottom = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            items(
                cards.size,
                StudioNewDesignItemKey({ _, c -> c.id }, cards),
                StudioNewDesignItemSpan({ _, _ -> GridItemSpan(1) }, cards).let { span -> { i: Int -> span(this, i) } },
                StudioNewDesignItemType(cards),
            ) { i -> with(cell) { Item(i) } }
        }
        NewDesignHeader(Modifier.align(Alignment.TopCenter), onBack)
    }
}

@Composable
private fun NewDesignHeader(modifier: Modifier, onBack: () -> Unit) {
    Row(
        modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.9f)).statusBarsPadding().height(64.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White,
            modifier = Modifier.clip(CircleShape).clickable(onClick = onBack).padding(10.dp).size(24.dp))
        Text("New Design", Modifier.padding(start = 8.dp), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
