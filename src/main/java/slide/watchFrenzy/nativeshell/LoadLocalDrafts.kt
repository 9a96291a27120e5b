package slide.watchFrenzy.nativeshell

import android.content.Context

// Loads the local drafts.
suspend fun loadLocalDrafts(appContext: Context): List<StudioDraft> =
    StudioApi.localDrafts(appContext)
