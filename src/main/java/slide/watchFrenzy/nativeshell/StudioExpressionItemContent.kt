/*
 * Renders one row of the expression list inside a lazy list, reading the expression at the given
 * index and wiring its taps to Compose state that the caller owns and passes in. Tapping the row
 * or Insert plays a haptic tap, hands the expression to the insert callback and records its name
 * as the last inserted. The star control delegates to StarToggle with the shared rows and
 * login-needed state. In the "mine" tab, Edit copies the expression into the form state holders
 * and opens the form, while Delete only stores the expression as pending. A row whose id matches
 * the first value of the saved-flash triple gets a translucent green background.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The per-row composable body for each expression list item.
 *
 * Each row shows the name, a mine-tab-only shortcut chip and visibility chip,
 * the monospace expression source, an optional caption, a muted meta line
 * (attribute label, category, and browse-tab author), and a star control plus an
 * Insert button. In the mine tab each row additionally carries
 * Edit and Delete icons.
 */
class StudioExpressionItemContent(
    private val items: List<StudioExpression>,
    private val haptics: Haptics,
    private val onInsert: (StudioExpression) -> Unit,
    private val lastInsertedName: MutableState<String?>,
    private val savedFlash: MutableState<Triple<String, Boolean, String>?>,
    private val scope: CoroutineScope,
    private val tab: String,
    private val rows: MutableState<List<StudioExpression>>,
    private val starNeedsLogin: MutableState<Boolean>,
    private val editId: MutableState<String?>,
    private val fName: MutableState<String>,
    private val fExpr: MutableState<String>,
    private val fDesc: MutableState<String>,
    private val fVisibility: MutableState<String>,
    private val fCategory: MutableState<String>,
    private val fAttribute: MutableState<String?>,
    private val fShortcut: MutableState<String>,
    private val formError: MutableState<String?>,
    private val showForm: MutableState<Boolean>,
    private val pendingDelete: MutableState<StudioExpression?>,
) {

    /**
     * Operator invoke lets an instance be called like a function with the lazy item scope and a
     * row index. The LazyItemScope parameter has the same name as the coroutine-scope field, so
     * the field has to be reached as this.scope.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items. Otherwise the list lookup throws.
        val e = items[index]
        // A bare scope here would resolve to the LazyItemScope parameter, not the coroutine scope
        // used for starring.
        val iScope = this.scope
        // These locals are what the click lambdas below capture. They point at the same state
        // holders as the fields.
        val iHaptics = haptics
        val iLastInsertedName = lastInsertedName
        val iSavedFlash = savedFlash
        val iRows = rows
        val iStarNeedsLogin = starNeedsLogin
        val iPendingDelete = pendingDelete
        val iEditId = editId
        val iFName = fName
        val iFExpr = fExpr
        val iFDesc = fDesc
        val iFVisibility = fVisibility
        val iFCategory = fCategory
        val iFAttribute = fAttribute
        val iFShortcut = fShortcut
        val iFormError = formError
        val iShowForm = showForm
        // Shared by the row tap and the Insert button
        val iOnInsert: () -> Unit = remember(e, iHaptics, onInsert) {
            {
                // The haptic fires before the callback runs. The last-inserted name is written
                // only after onInsert returns, so it is skipped if the callback throws.
                iHaptics.tap()
                onInsert(e)
                iLastInsertedName.value = e.name
            }
        }
        // A null flash state means no row is highlighted. Only the first value of the triple,
        // compared with e.id, matters here.
        val flashing = iSavedFlash.value?.first == e.id
        // The whole row is clickable for insert. The star, Insert, Edit and Delete controls carry
        // their own clickable modifiers, so a tap on them runs their handler instead of the row's.
        Row(
            Modifier.fillMaxWidth().background(if (flashing) Color(0x1A22C55E) else Color.Transparent).clickable(onClick = iOnInsert)
                .padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1 gives the text column all width left over after the star, Insert and icon
            // controls.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Weight 1 on the name pushes the chips to the right end and ellipsizes long
                    // names to one line.
                    Text(text = e.name, modifier = Modifier.weight(1f), color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The shortcut chip appears only in the mine tab and only for a non-empty
                    // shortcut. It is drawn in a monospace face.
                    if (tab == "mine" && e.shortcut.isNotEmpty()) Badge(text = e.shortcut, fg = Color(0xFF93C5FD), bg = Color(0x263B82F6), mono = true)
                    if (tab == "mine") {
                        // Only the exact string "public" gives the Public chip. Any other
                        // visibility value, including an empty one, shows Private.
                        if (e.visibility == "public") Badge(text = "Public", fg = Color(0xFFD8B4FE), bg = Color(0x33A855F7))
                        else Badge(text = "Private", fg = Color(0xFF9CA3AF), bg = Color(0xFF374151))
                    }
                }
                Text(
                    text = e.expression,
                    color = AddSheetMuted,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (e.description.isNotEmpty()) {
                    Text(
                        text = e.description,
                        modifier = Modifier.padding(top = 2.dp),
                        color = AddSheetMuted.copy(alpha = 0.70f),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // With no attribute type the prefix is empty. For example, a null attribute in the
                // browse tab yields "<category label> · by <author>".
                val prefix = e.attributeType?.let { StudioExpressionKinds.attributeLabel(it) + " · " } ?: ""
                // The trailing if-expression is an operand of the concatenation, so in tabs other
                // than "browse" it adds an empty string.
                val meta = prefix +
                    StudioExpressionKinds.categoryLabel(e.category) +
                    if (tab == "browse") " · by ${e.author}" else ""
                Text(text = meta, modifier = Modifier.padding(top = 2.dp), color = AddSheetMuted.copy(alpha = 0.60f), fontSize = 11.sp)
            }
            // Star button (all tabs)
            val toggleStarAction: () -> Unit = remember(e, iHaptics, iScope) {
                // The handler is rebuilt only when the expression, haptics or coroutine scope
                // changes.
                StarToggle(e, iHaptics, iScope, iRows, iStarNeedsLogin)
            }
            Row(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(
                        onClick = toggleStarAction,
                    )
                    .padding(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A filled amber star marks a starred expression. An outline star in the muted
                // colour marks an unstarred one.
                Text(
                    text = if (e.starred) "★" else "☆",
                    color = if (e.starred) Color(0xFFFBBF24)
                    else AddSheetMuted,
                    fontSize = 17.sp,
                )
                // The count is hidden when it is zero or below. It takes the same colour as the
                // star glyph.
                if (e.starCount > 0) Text(
                    text = "${e.starCount}",
                    modifier = Modifier.padding(start = 3.dp),
                    color = if (e.starred) Color(0xFFFBBF24)
                    else AddSheetMuted,
                    fontSize = 12.sp,
                )
            }
            // Insert
            Text("Insert",
                Modifier.clip(RoundedCornerShape(6.dp)).clickable(
                    onClick = iOnInsert,
                ).padding(horizontal = 8.dp, vertical = 6.dp),
                color = Blue, fontSize = 13.sp)
            // Edit and Delete exist only in the mine tab, so other tabs show just the star and
            // Insert controls.
            if (tab == "mine") {
                // Edit: load the expression into the form and open it
                val editAction: () -> Unit = remember(e) {
                    {
                        // Every form field is overwritten from the expression, so no value left by
                        // an earlier edit carries over.
                        iEditId.value = e.id
                        iFName.value = e.name
                        iFExpr.value = e.expression
                        iFDesc.value = e.description
                        iFVisibility.value = e.visibility
                        iFCategory.value = e.category
                        iFAttribute.value = e.attributeType
                        iFShortcut.value = e.shortcut
                        // A validation message from an earlier form session is cleared before the
                        // form reopens.
                        iFormError.value = null
                        // The form is shown after all its fields are filled.
                        iShowForm.value = true
                    }
                }
                // The 32dp circle sets the tap area, which is larger than the 17dp icon drawn
                // inside it.
                Box(Modifier.size(32.dp).clip(CircleShape).clickable(
                    onClick = editAction,
                ), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Edit, "Edit", modifier = Modifier.size(17.dp), tint = AddSheetMuted,)
                }
                // Delete: ask for confirmation first
                val deleteAction: () -> Unit = remember(e) {
                    { iPendingDelete.value = e }
                }
                // The tap only stores the expression in pendingDelete. This file never deletes
                // anything itself.
                Box(Modifier.size(32.dp).clip(CircleShape).clickable(
                    onClick = deleteAction,
                ), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Delete, "Delete", modifier = Modifier.size(17.dp), tint = AddSheetMuted,)
                }
            }
        }
        // Separator
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.06f)))
    }
}
