package slide.watchFrenzy.nativeshell

/** Downloads every add-option asset that is not yet present in the cache. */
fun prefetchAddAssets() {
        val all = ArrayList<StudioAddOption>()
        for ((_, opts) in StudioCatalog.sections) all.addAll(opts)
        // de-dupe by URL so each source is downloaded only once
        val urls = ArrayList<String>().apply { for (o in all) addAll(o.assets.values) }.toSet()
        for (url in urls) {
            // URLs without a cache path are skipped, not downloaded.
            val cached = StudioCatalog.cached(url) ?: continue
            // Existing cache files are never re-fetched.
            if (!cached.exists()) StudioCatalog.download(url, cached)
        }
    }
