package slide.watchFrenzy.nativeshell

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/** The sheets' material colours: light text on the studio's dark card, its accent as primary. */
private val StudioSheetColors = darkColorScheme(
    primary = StudioPalette.accent,
    surface = StudioPalette.card,
    onSurface = StudioPalette.foreground,
    onSurfaceVariant = StudioPalette.muted,
)

/** The studio's bottom sheet, opened full height; its content scrolls when taller than the screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Skipping the partial state opens the sheet straight at full height, so its content is never
    // shown half-cut.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = StudioPalette.card,
        contentColor = StudioPalette.foreground,
        scrimColor = Color.Black.copy(alpha = 0.5f),
    ) {
        // Called inside the sheet's content so LocalView is the sheet's own view and the bars of
        // its window are the ones changed.
        StudioSheetDarkBars()
        MaterialTheme(colorScheme = StudioSheetColors) {
            // verticalScroll comes before navigationBarsPadding, so the inset padding is part of
            // the scrolled content and the last item can scroll clear of the navigation bar.
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding(), content = content)
        }
    }
}

/** The studio's half-height bottom sheet: its content gets a bounded column to weigh its parts in. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioHalfSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = StudioPalette.card,
        contentColor = StudioPalette.foreground,
        scrimColor = Color.Black.copy(alpha = 0.5f),
    ) {
        StudioSheetDarkBars()
        MaterialTheme(colorScheme = StudioSheetColors) {
            // No scroll here: fillMaxHeight(0.55f) gives the column a bounded height that weight()
            // children can share out, e.g. 440dp of 800dp available.
            Column(Modifier.fillMaxWidth().fillMaxHeight(0.55f).navigationBarsPadding(), content = content)
        }
    }
}

/**
 * Light system-bar icons over the studio's dark sheets: while this is composed the bars of its
 * window (the dialog's, else the activity's) draw light content; the earlier look comes back after.
 */
@Composable
fun StudioSheetDarkBars() {
    val view = LocalView.current
    // Keyed on the view: a new view runs onDispose first, restoring the old window, then applies
    // to its own.
    DisposableEffect(view) {
        // A dialog view's parent supplies the dialog window; otherwise the activity's window is
        // used, and with neither nothing is changed.
        val window = (view.parent as? DialogWindowProvider)?.window ?: (view.context as? Activity)?.window
        val bars = window?.let { WindowCompat.getInsetsController(it, view) }
        // Read before overriding so onDispose can restore them; both stay null when no window was
        // found, and then nothing is restored.
        val status = bars?.isAppearanceLightStatusBars
        val nav = bars?.isAppearanceLightNavigationBars
        bars?.isAppearanceLightStatusBars = false
        bars?.isAppearanceLightNavigationBars = false
        onDispose {
            if (status != null) bars.isAppearanceLightStatusBars = status
            if (nav != null) bars.isAppearanceLightNavigationBars = nav
        }
    }
}
