package slide.watchFrenzy.nativeshell

import android.webkit.WebView

/** The shell's web tab (WebTab) while it is on screen: the app's foregrounded WebView. */
object WebTabView {
    @Volatile
    var foregrounded: WebView? = null
}

/** The web tab has no data bridge of its own: it re-pulls its series by loading the page again. */
fun WebView.refreshBridgeSeries() = reload()
