package slide.watchFrenzy.nativeshell

/** Asks the studio API whether this session has studio access. */
private suspend fun awaitStudioAccess(): Boolean =
    StudioPublishApi.studioAccess()
