package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

// Face rows, the loading skeleton, the category chip strip, the color
// strip, the watch-face-of-the-week card and the designers strip for the
// native shell.

/** Default face card width. */
private val CARD = 132.dp

/**
 * The categories shown by [ShellChips], as query key to label.
 */
 val WEAR_CATEGORIES = listOf(
    "popular" to "Popular",
    "digital" to "Digital",
    "classic" to "Classic",
    "sports" to "Sports",
    "minimal" to "Minimal",
    "luxury" to "Luxury",
    "military" to "Military",
    "futuristic" to "Futuristic",
    "amoled" to "AMOLED",
    "weather" to "Weather",
    "hybrid" to "Hybrid",
    "colorful" to "Colorful",
)

/**
 * This height must match what ShellChips actually takes up in the layout.
 */
internal val shellChipsHeight = 56.dp

/**
 * The shell's color buckets with a representative hue each, as
 * 0xRRGGBB without an alpha byte.
 */
internal val COLOR_BUCKETS = listOf(
    "Red" to 0xdd2222,
    "Orange" to 0xee8800,
    "Yellow" to 0xffcc00,
    "Mint" to 0x99eebb,
    "Green" to 0x22cc22,
    "Forest" to 0x1a4a1a,
    "Teal" to 0x22bbbb,
    "Blue" to 0x2288dd,
    "Navy" to 0x0e2a6a,
    "Lavender" to 0xcdb5e8,
    "Purple" to 0x8822dd,
    "Pink" to 0xf4a8c8,
    "Magenta" to 0xa0146a,
    "Brown" to 0x5a3a1a,
    "Maroon" to 0x6a1414,
    "White" to 0xeeeeee,
    "Gray" to 0x888888,
    "Black" to 0x111111,
)

@Composable
fun FaceRow(
    title: String,
    faces: List<Face>,
    nav: ShellNav,
    onSeeAll: (() -> Unit)? = null,
    video: Boolean = true,
    source: GridSource? = null,
) {
    Column {
        SectionHeader(title, onSeeAll)
        // 16dp horizontal inset, no top padding and 14dp below the row.
        LazyRow(
            contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Keys come from face ids, so ids must be unique within one row or LazyRow will throw.
            // The full list and source travel into Preview along with the tapped face.
            items(faces, key = { it.id }) { face ->
                FaceCard(
                    face,
                    onPress = {},
                    onClick = { nav.push(ShellScreen.Preview(face, faces, source)) },
                    video = video,
                )
            }
        }
    }
}

/** Section title with a "See all" link, shared by the face rows and the
 *  designers strip. */
@Composable
private fun SectionHeader(title: String, onSeeAll: (() -> Unit)?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title, Modifier.weight(1f),
            color = Color.White, fontSize = 20.sp,
            // SemiBold with slightly tight tracking.
            fontWeight = FontWeight.SemiBold, letterSpacing = (-0.025).em,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The link is only clickable when [onSeeAll] is set.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(enabled = onSeeAll != null) { onSeeAll?.invoke() }
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "See all", color = Color.White,
                fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
            // The chevron's null content description leaves it out of accessibility output; the
            // text next to it carries the meaning.
            Icon(ShellIcons.chevronRight, null,
                modifier = Modifier.size(16.dp),
                tint = Color.White)
        }
    }
}

/**
 * A face card: a round face tile inside a watch bezel (the preview video
 * when available, otherwise the thumbnail) plus the title and an
 * optional partner star. [overlay] is drawn inside the tile, on top.
 */
@Composable
fun FaceCard(
    face: Face,
    onPress: () -> Unit,
    onClick: () -> Unit,
    /** Card width; null = fill the parent's max width. */
    cardSize: Dp? = CARD,
    showTitle: Boolean = true,
    /** Play the face's preview video when it has one. */
    video: Boolean = true,
    /** Extra content rendered inside the tile. */
    overlay: (@Composable BoxScope.() -> Unit)? = null,
) {
    val mi = remember { MutableInteractionSource() }
    // Last known position of the face tile, used for the zoom transition.
    var faceCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Hands the tile's on-screen bounds to ShellZoom while it is attached.
    fun recordZoom() {
        // Detached coordinates cannot report bounds, so a tile that has left the layout records
        // nothing and any earlier pending value stays as it is.
        faceCoords?.takeIf { it.isAttached }?.let {
            ShellZoom.pending = face.id to it.boundsInRoot()
        }
    }

    // A press is seen here before the click resolves, so the tile bounds reach ShellZoom and
    // onPress runs as soon as the finger goes down. The collector restarts only if the interaction
    // source changes, and it is remembered for the card's lifetime.
    LaunchedEffect(mi) {
        mi.interactions.collect { interaction ->
            if (interaction is PressInteraction.Press) {
                recordZoom()
                onPress()
            }
        }
    }
    // Only the round tile carries this modifier, so the zoom starts from the face itself rather
    // than from the whole card with its bezel and title.
    val coordSetter = Modifier.onGloballyPositioned { faceCoords = it }
    val indication = LocalIndication.current
    Column(
        modifier = (if (cardSize != null) Modifier.width(cardSize)
                    else Modifier.fillMaxWidth())
            .clickable(interactionSource = mi, indication = indication) {
                recordZoom()
                onClick()
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(0.84f)
                .watchBezel(),
            contentAlignment = Alignment.Center,
        ) {
            // The video plays only when the face has one and the caller allows it; otherwise the
            // thumbnail shows, and both branches record coordinates in the same way.
            if (face.hasVideo && video) {
                FaceVideo(face.videoUrl,
                    Modifier.fillMaxWidth(0.9f).aspectRatio(1f).clip(CircleShape)
                        .then(coordSetter),
                    face.stillUrl)
            } else {
                val ctx = LocalContext.current
                AsyncImage(
                    model = ShellImages.thumb(ctx, face),
                    contentDescription = face.title,
                    modifier = Modifier.fillMaxWidth(0.9f)
                        .aspectRatio(1f).clip(CircleShape)
                        .then(coordSetter),
                    contentScale = ContentScale.Crop)
            }
            // The overlay runs after the image, so it is drawn above the video or thumbnail inside
            // the same bezel box.
            overlay?.invoke(this)
        }

        if (showTitle) {
            Row(Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // With fill set to false, a short title keeps its natural width, so the partner
                // star sits right after it. A long title is ellipsized so the star still fits.
                Text(
                    face.title, Modifier.weight(1f, fill = false),
                    color = Color(0xb3ffffff), fontSize = 12.sp,
                    fontWeight = FontWeight.Medium, letterSpacing = (-0.025).em,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (face.isPartner) {
                    Icon(Icons.Filled.Star, contentDescription = "Partner",
                        modifier = Modifier.padding(start = 4.dp).size(12.dp),
                        tint = Color(0xfffbbf24))
                }
            }
        }
    }
}

/** Skeleton shimmer: a faint fill plus a highlight band positioned by
 *  [sweep] (0..1) across the screen width. */
fun Modifier.shimmer(sweep: Float): Modifier = composed {
    // The holder's window x, so every tile shows its part of one
    // screen-wide sweep.
    var holderX by remember { mutableStateOf(0f) }
    // The span is the configured screen width in pixels, not the tile's own width, so every tile
    // measures the sweep against the same distance.
    val holderW = LocalConfiguration.current.screenWidthDp * LocalDensity.current.density
    // positionInWindow is read on every placement, so a tile that scrolls or moves keeps showing
    // its own part of the band instead of repeating it.
    onGloballyPositioned { holderX = it.positionInWindow().x }
        .drawBehind {
            val shimmerWidth = holderW * 0.5f
            // The band travels from one band width left of the screen to one band width past its
            // right edge as sweep goes 0 to 1, then shifts by holderX into this tile's local
            // space. With a 1080px screen the band is 540px wide, so at sweep 0.5 its centre sits
            // at 540 - holderX, the middle of the screen.
            val shimmerX = -shimmerWidth + (holderW + shimmerWidth * 2f) * sweep - holderX
            drawRect(Color.White.copy(alpha = 0.06f))
            // The gradient runs diagonally, falling 30% of the tile height over one band width, so
            // the band leans rather than standing upright.
            drawRect(
                brush = Brush.linearGradient(
                    0f to Color.Transparent,
                    0.5f to Color.White.copy(alpha = 0.07f),
                    1f to Color.Transparent,
                    start = Offset(shimmerX - shimmerWidth / 2f, 0f),
                    end = Offset(shimmerX + shimmerWidth / 2f, size.height * 0.3f),
                ),
            )
        }
}

@Composable
fun FaceRowSkeleton(sweep: Float) {
    // One shared `sweep` keeps every placeholder shimmering in step.
    Column {
        // Header placeholder at the real header's position.
        Row(
            Modifier.fillMaxWidth()
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 0.dp)
                .height(28.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 28dp row and the 18dp bar stand in for the 20sp header text, so the layout does
            // not jump when the real content arrives.
            Box(
                Modifier.size(160.dp, 18.dp).clip(RoundedCornerShape(5.dp))
                    .shimmer(sweep),
            )
        }
        // Four placeholder cards with the real row's width, gap and
        // padding.
        Row(
            Modifier.fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The skeleton has a fixed four cards, whatever number of faces later loads.
            for (i in 0 until 4) {
                // Same tile-then-title layout as FaceCard.
                Column(Modifier.width(CARD),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.fillMaxWidth().aspectRatio(0.84f).watchBezel(),
                        contentAlignment = Alignment.Center) {
                        Box(Modifier.fillMaxWidth(0.9f)
                            .aspectRatio(1f).clip(CircleShape).shimmer(sweep))
                    }
                    // Reserves the title line below the tile.
                    Box(Modifier.padding(top = 8.dp).height(16.dp),
                        contentAlignment = Alignment.Center) {
                        Box(Modifier.size(84.dp, 11.dp)
                            .clip(RoundedCornerShape(4.dp)).shimmer(sweep))
                    }
                }
            }
        }
    }
}

/**
 * The horizontally-scrolling category chip strip. [onPick] receives the
 * chip's query and label.
 */
@Composable
fun ShellChips(
    selected: String,
    onPick: (query: String, title: String) -> Unit,
    modifier: Modifier = Modifier,
    /** Embedded in a header: no dark backdrop and a tighter 4dp
     *  horizontal inset. */
    inHeader: Boolean = false,
) {
    val haptics = rememberHaptics()
    LazyRow(
        modifier = if (inHeader) modifier
            .fillMaxWidth() else modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.9f)),
        contentPadding = if (inHeader) PaddingValues(horizontal = 4.dp)
            else PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Items are keyed by query key, so keys must stay unique in WEAR_CATEGORIES. `selected` is
        // matched against the query, not the label.
        items(WEAR_CATEGORIES, key = { it.first }) { (q, t) ->
            val active = selected == q
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(if (active) Color.White else Color.White.copy(alpha = 0.12f))
                    .clickable { haptics.confirm(); onPick(q, t) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(
                    t, color = if (active) Color.Black else Color.White,
                    fontSize = 12.sp)
            }
        }
    }
}

/**
 * The color swatch strip; tapping a swatch opens results for that color.
 */
@Composable
fun ColorStrip(nav: ShellNav) {
    val haptics = rememberHaptics()
    Column(Modifier.padding(vertical = 8.dp)) {
        Text(
            "BROWSE BY COLOR",
            modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.05.em,
        )
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Bucket names act as keys and as the bucket the colour grid shows, so each name must be
            // unique.
            items(COLOR_BUCKETS, key = { it.first }) { (name, rgb) ->
                Column(
                    modifier = Modifier.width(72.dp).clickable {
                        haptics.confirm(); nav.push(ShellScreen.Grid(name, GridSource.Color(name)))
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The bucket's hue with full alpha.
                    Box(Modifier.size(48.dp).clip(CircleShape)
                        .background(Color(0xff000000.toInt() or rgb)))
                    Text(name,
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 11.sp)
                }
            }
        }
    }
}

/**
 * "Watch face of the week" hero card. Tapping the card opens the face
 * preview; the Install pill starts the install in the composition's
 * coroutine scope.
 */
@Composable
fun WfotwCard(face: Face, w: Wfotw, nav: ShellNav) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cardShape = RoundedCornerShape(24.dp)
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .fillMaxWidth()
            .clip(cardShape)
            .background(Brush.linearGradient(
                colors = listOf(Color(0xff1e1b4b), Color(0xff2b2370), Color(0xff1a1745)),
            ))
            .border(1.dp, Color(0xff6d5bd0).copy(alpha = 0.45f), cardShape)
            .clickable { nav.push(ShellScreen.Preview(face)) }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The face thumbnail centred in a watch bezel, like FaceCard.
        Box(Modifier.width(118.dp).aspectRatio(0.84f).watchBezel(),
            contentAlignment = Alignment.Center) {
            AsyncImage(
                ShellImages.thumb(ctx, face),
                contentDescription = face.title,
                modifier = Modifier.fillMaxWidth(0.9f)
                    .aspectRatio(1f).clip(CircleShape),
                contentScale = ContentScale.Crop)
        }
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            // A single line with no overflow setting simply clips text that does not fit.
            Text("🏆 WATCH FACE OF THE WEEK", color = Color(0xfffbbf24),
                fontSize = 12.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp, maxLines = 1)
            Text(face.title, modifier = Modifier.padding(top = 4.dp),
                color = Color.White, fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank author drops the byline instead of showing "by" on its own.
            if (w.author.isNotBlank()) {
                Text("by ${w.author}",
                    color = Color(0x99ffffff), fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Days left, plus the install count when above zero.
            Row(Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The unit reads "day" only when exactly one day is left, so 0 and negative counts
                // get "days".
                Text("Ends in ${w.daysLeft} day${if (w.daysLeft == 1) "" else "s"}",
                    color = Color(0x80ffffff), fontSize = 13.sp)
                // A zero or negative install count hides the label entirely.
                if (w.installs > 0) {
                    Text("  🔥 ${w.installs} installs",
                        color = Color(0xfffb923c), fontSize = 13.sp,
                        maxLines = 1)
                }
            }
            Box(
                Modifier.padding(top = 10.dp)
                    .clip(CircleShape)
                    .background(Brush.verticalGradient(
                        listOf(Color(0xff7c3aed), Color(0xff5b21b6))))
                    .border(1.dp, Color.White.copy(alpha = 0.15f), CircleShape)
                    .clickable { scope.launch { installFace(ctx, face) } }
                    .padding(horizontal = 22.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text("Install",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * A section header followed by a horizontally-scrolling row of
 * designers.
 */
@Composable
fun DesignersStrip(title: String, designers: List<Designer>, nav: ShellNav) {
    Column {
        // No onSeeAll is given, so the "See all" link shows but cannot be clicked.
        SectionHeader(title, null)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Designers are keyed by userId, which must be unique in the list.
            items(designers, key = { it.userId }) { designer ->
                DesignerCard(designer, nav)
            }
        }
    }
}
