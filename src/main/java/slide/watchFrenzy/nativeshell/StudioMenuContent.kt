/*
 * Builds the menu items for one draft, with each click handler wrapped in remember so it is
 * rebuilt only when its keys change. Edit Details shows only for drafts with a publishedId, and
 * Duplicate only when the build source is neither "wfs" nor "apple". Both Duplicate and Delete
 * close the menu before acting.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.StudioMenuContent(
    nav: ShellNav,
    dr: StudioDraft,
    scope: CoroutineScope,
    appContext: Context,
    failed: MutableState<String?>,
    menuOpen: MutableState<Boolean>,
    detailsFor: MutableState<StudioDraft?>,
    deleting: MutableState<StudioDraft?>,
) {
    ShellMenuItem("Edit Watch", MenuIcons.pencil, onClick = remember(nav, dr) { HideMenuAndPushEditorAction(nav = nav, dr = dr, menu = menuOpen) })
    if (dr.publishedId != null) {
        ShellMenuItem("Edit Details", MenuIcons.details, onClick = remember(dr) { HideMenuAndShowDetailsAction(dr = dr, menu = menuOpen, detailsFor = detailsFor) })
    }
    // Drafts built from these sources cannot be duplicated
    if (dr.buildSource !in setOf("wfs", "apple")) {
        ShellMenuItem("Duplicate", MenuIcons.copy, onClick = remember(scope, dr, appContext, failed) { DuplicateDraftAction(scope = scope, menuOpen = menuOpen, dr = dr, appContext = appContext, failed = failed) })
    }
    // Delete does not remove the draft here; RequestDeleteAction only stores it in deleting.
    ShellMenuItem("Delete", MenuIcons.trash, true, onClick = remember(dr) { RequestDeleteAction(dr = dr, menuOpen = menuOpen, deleting = deleting) })
}
