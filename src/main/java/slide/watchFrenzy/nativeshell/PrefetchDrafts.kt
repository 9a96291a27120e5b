package slide.watchFrenzy.nativeshell

// Warm the cache for the first few drafts.
suspend fun prefetchDrafts(activity: NativeShellActivity, list: List<StudioDraft>) {
    // Only the first 12 drafts are prefetched; shorter lists are taken whole.
    StudioCache.prefetch(activity.applicationContext, list.take(12))
}
