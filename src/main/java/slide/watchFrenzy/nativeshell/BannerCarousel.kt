/*
 * Renders a horizontally paged hero banner strip from a list of pack ids: a same-shaped dark
 * placeholder while the list is null, nothing when it is empty. With two or more ids, the pager
 * repeats the list LOOP times and starts in the middle, so swiping feels endless in both
 * directions. A coroutine keyed to the pager state advances one page per tick while no scroll is
 * in progress. Each page maps back to its id by modulo, loads that id's banner image and pushes a
 * collection grid for it on click.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.comparisons.maxOf
import kotlinx.coroutines.delay

/**
 * Repeat count for the banner list; it bounds how far a user can swipe before reaching either end
 * of the pager.
 */
private const val LOOP = 10_000
/** Max banner width on large layouts. */
private val MAX_BANNER_WIDTH = 520.dp

/**
 * Hero banner carousel: autoplay every 5.5 s, cropped images, click opens the banner's collection.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BannerCarousel(packIds: List<String>?, nav: ShellNav) {
    // null → reserve the hero-card slot while loading. Empty list → render nothing.
    if (packIds == null) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .widthIn(max = MAX_BANNER_WIDTH)
                    .fillMaxWidth()
                    .aspectRatio(2.4f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF1C1C1E)),
            )
        }
        return
    }
    if (packIds.isEmpty()) return
    val multi = packIds.size > 1
    // Starting at a multiple of the list size puts the first id on screen with LOOP/2 copies on
    // each side, e.g. 3 ids start at page 15000 of 30000, and 15000 % 3 = 0.
    val start = if (multi) packIds.size * (LOOP / 2) else 0
    val pagerState = rememberPagerState(initialPage = start) {
        if (multi) packIds.size * LOOP else 1
    }
    // Autoplay only when there's more than one banner.
    LaunchedEffect(pagerState, multi) {
        if (!multi) return@LaunchedEffect
        while (true) {
            delay(5_500)
            // Skips a tick while the user is dragging so autoplay does not fight the gesture; the
            // next attempt comes 5.5 s later.
            if (!pagerState.isScrollInProgress) {
                pagerState.animateScrollToPage(pagerState.currentPage + 1)
            }
        }
    }

    // Side padding centers a slot of at most MAX_BANNER_WIDTH, never less than 12.dp.
    val viewportWidth = LocalConfiguration.current.screenWidthDp.dp
    // For example, a 400dp screen gives (400 − 520) / 2 = −60dp, so the 12dp floor applies; a
    // 1000dp screen gives 240dp per side, leaving a 520dp slide.
    val heroSlotPad = maxOf(12.dp, (viewportWidth - MAX_BANNER_WIDTH) / 2)

    HorizontalPager(
        state = pagerState,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 8.dp),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(
            horizontal = heroSlotPad
        ),
        beyondViewportPageCount = 1,
        pageSpacing = 8.dp,
    ) { page ->
        val banner = packIds[page % packIds.size]
        // The same modulo ties both the image and the click target to one id, so every copy of a
        // banner opens the same collection.
        AsyncImage(
            model = ShellApi.bannerUrl(banner),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2.4f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF1C1C1E))
                .clickable { nav.push(ShellScreen.Grid("", GridSource.Collection(banner))) },
            contentScale = ContentScale.Crop,
        )
    }
}
