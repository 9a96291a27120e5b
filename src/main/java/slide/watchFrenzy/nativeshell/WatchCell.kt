package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.Composable

/** One face of a grid screen: a full-width face card whose preview opens within [watches] from [gridSource]. */
@Composable
internal fun WatchCell(w: Face, watches: List<Face>, nav: ShellNav, gridSource: GridSource) {
    FaceCard(
        face = w,
        onPress = { nav.prepare(ShellScreen.Preview(w, watches, gridSource)) },
        onClick = { nav.push(ShellScreen.Preview(w, watches, gridSource)) },
        cardSize = null,
    )
}
