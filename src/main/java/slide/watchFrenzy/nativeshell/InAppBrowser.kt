package slide.watchFrenzy.nativeshell

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri

// Opens links in a dark Custom Tab pinned to the installed browser when one is found.
object InAppBrowser {
    fun open(context: Context, url: String) {
        val pkg = browserPackage(context)
        try {
            val intent = CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(0xFF000000.toInt())
                        .build(),
                )
                .setColorScheme(androidx.browser.customtabs.CustomTabsIntent.COLOR_SCHEME_DARK)
                .build()
            // Pins the tab to the chosen browser; otherwise the system picks a handler.
            if (pkg != null) intent.intent.setPackage(pkg)
            intent.launchUrl(context, url.toUri())
        } catch (e: android.content.ActivityNotFoundException) {
            // No activity for the Custom Tab — fall back to a plain VIEW intent, ignoring failures.
            runCatching {
                // A null package leaves any handler eligible, and NEW_TASK allows starting from a
                // non-activity context.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, url.toUri())
                        .setPackage(pkg)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }

    // The default browser's package unless it is the "android" resolver or our own package;
    // otherwise the first web handler that is not our own package.
    private fun browserPackage(context: Context): String? {
        // Any https URL serves as a probe, because only web-link handlers matter, not the host.
        val probe = Intent(Intent.ACTION_VIEW, "https://example.com".toUri())
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val pm = context.packageManager
        val resolved = pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        // The "android" package answers when no default is chosen, and our own package is skipped.
        if (resolved != null && resolved != "android" && resolved != context.packageName) return resolved
        val handlers = pm.queryIntentActivities(probe, 0).map { it.activityInfo.packageName }
        // Null when no other handler exists, and the tab then launches unpinned.
        return handlers.firstOrNull { it != context.packageName }
    }
}
