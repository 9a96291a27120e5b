/*
 * Publishes the form's fields as one expression and then updates the form state from the result.
 * On success it flashes a saved notice, closes the form, bumps the reload counter and runs both
 * callbacks. On failure it flags either a needed sign-in or an error message.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun publishStudioExpression(
    nameMatch: StudioExpression?,
    editId: MutableState<String?>,
    fName: MutableState<String>,
    fExpr: MutableState<String>,
    fDesc: MutableState<String>,
    fVisibility: MutableState<String>,
    fCategory: MutableState<String>,
    fAttribute: MutableState<String>,
    fShortcut: MutableState<String>,
    haptics: Haptics,
    onAfterSave: () -> Unit,
    onLibraryChanged: () -> Unit,
    savedFlash: MutableState<Triple<String, Boolean, String>?>,
    showForm: MutableState<Boolean>,
    reload: MutableIntState,
    formNeedsLogin: MutableState<Boolean>,
    formError: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // The id reuses the edited expression's id, or else the id of an existing expression with the
    // same name, or else a new 10-character id drawn from lowercase letters and digits.
    val id = editId.value
        ?: nameMatch?.id
        ?: List(10) { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")
    runCatching {
        StudioExpressionsApi.publish(
            id = id,
            name = fName.value.trim(),
            expression = fExpr.value,
            description = fDesc.value.trim(),
            visibility = fVisibility.value,
            category = fCategory.value,
            attributeType = fAttribute.value,
            shortcut = fShortcut.value,
        )
    }
        .onSuccess {
            haptics.success()
            // The flash holds the id, whether this save targeted an existing expression (an edit
            // or a name match), and the visibility used.
            savedFlash.value = Triple(
                id,
                editId.value != null || nameMatch != null,
                fVisibility.value,
            )
            showForm.value = false
            reload.intValue++
            onAfterSave()
            onLibraryChanged()
        }
        .onFailure { e ->
            haptics.warning()
            // A sign-in failure sets the login flag instead of formError, so that case shows no
            // message text.
            if (e is StudioSignInNeeded) {
                formNeedsLogin.value = true
            } else {
                formError.value = e.message ?: "Failed to save"
            }
        }
    // This clears after success or failure alike.
    saving.value = false
}
