package slide.watchFrenzy.nativeshell

import java.io.File

/** Copies each missing asset from the shared URL cache of [StudioCatalog] into [dir],
 *  downloading into the cache first when needed; falls back to downloading
 *  straight to the target path. */
internal fun fetchMissingAssets(assets: Map<String, String>, dir: File) {
        for ((path, url) in assets) {
            val target = File(dir, path)
            if (target.exists()) continue
            val cached = StudioCatalog.cached(url)
            // A missing cache file is downloaded first; a null cache path skips straight to the
            // fallback.
            val ok = cached != null && (cached.exists() || StudioCatalog.download(url, cached))
            if (ok) {
                // Copy failures are swallowed, leaving the target absent rather than aborting the
                // remaining assets.
                runCatching {
                    target.parentFile?.mkdirs()
                    cached.copyTo(target, overwrite = true)
                }
            } else {
                // Runs when no cache path exists or the cache download failed.
                StudioCatalog.download(url, target)   // блокирующий fallback (локальная папка)
            }
        }
    }
