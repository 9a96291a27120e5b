package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.Composable

/** The help index: the "index" article, whose links open the guides ([HelpArticles]) and the native pages. */
@Composable
fun HelpScreen(nav: ShellNav, active: Boolean, onBack: () -> Unit) {
    // The index is only the article keyed "index", shown through the same article screen as every
    // guide.
    HelpArticleScreen("index", nav, active, onBack)
}
