/*
 * Holds fixed row contents for settings entries, each a text label followed by a chevron. They are
 * vals in an object, so each entry's lambda is created once and reused on every recomposition. The
 * RowScope receiver means they can only be placed inside a Row.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Row contents of the settings cards: a label followed by a chevron.
 */
internal object ComposableSingletonsSettingsScreenKt {
    /**
     * Row places children in call order, so Label before Chevron keeps the chevron after the text
     * in every entry.
     */
    val lambda400868704: @Composable RowScope.() -> Unit = {
        Label("Notification preferences")
        Chevron()
    }

    val lambda748379086: @Composable RowScope.() -> Unit = {
        Label("Test local notifications")
        Chevron()
    }

    val lambda2086177001: @Composable RowScope.() -> Unit = {
        Label("FAQ & Troubleshooting")
        Chevron()
    }

    val lambda1848330584: @Composable RowScope.() -> Unit = {
        Label("What's New")
        Chevron()
    }

    val lambda1487870873: @Composable RowScope.() -> Unit = {
        Label("Export all watches")
        Chevron()
    }

    val lambda1127411162: @Composable RowScope.() -> Unit = {
        Label("Install Legacy Editor")
        Chevron()
    }

    /**
     * Follows the same label-then-chevron pattern as the other entries.
     */
    val lambda766951451: @Composable RowScope.() -> Unit = {
        Label("Manage privacy choices")
        Chevron()
    }
}
