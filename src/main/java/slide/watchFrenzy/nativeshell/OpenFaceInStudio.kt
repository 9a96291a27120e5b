package slide.watchFrenzy.nativeshell

import java.util.concurrent.CancellationException

/**
 * Opens a face in Studio's own editor. Resolves the matching draft against
 * [StudioApi.drafts]; if none shares this face's id ([StudioDraft.id] or
 * [StudioDraft.publishedId]) a draft is built from the face itself.
 */
suspend fun openFaceInStudio(nav: ShellNav?, face: Face) {
    val drafts = try {
        StudioApi.drafts()
    } catch (c: CancellationException) {
        throw c
    } catch (_: Exception) {
        // Any other failure to load drafts is treated as having none, which leads to a draft built
        // from the face.
        emptyList()
    }

    // The first draft matching either its own id or its published id wins; later duplicates are
    // ignored.
    val draft = drafts.firstOrNull { it.id == face.id || it.publishedId == face.id }
        ?: StudioDraft(
            id = face.id,
            name = face.title,
            device = "wear",
            shape = face.shape,
            subStyle = "",
            publishedId = face.id,
            false,
            0,
            null,
        )

    // With a null nav the draft is resolved but nothing is shown.
    nav?.push(ShellScreen.StudioEditor(draft))
}
