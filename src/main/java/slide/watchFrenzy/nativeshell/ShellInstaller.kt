package slide.watchFrenzy.nativeshell

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import slide.watchFrenzy.ConversionTracker
import slide.watchFrenzy.InstallWatchSheet
import slide.watchFrenzy.RewardedAdManager
import slide.watchFrenzy.WatchVersionManager

/**
 * The install code path of the native shell.
 */
object ShellInstaller {

    /**
     * Ad-gate launch date. Accounts created on or after it watch a rewarded
     * ad before installing a free watch; older accounts are grandfathered.
     */
    private val AD_GATE_LAUNCH = java.time.Instant.parse("2026-05-19T00:00:00Z")

    /** Catalog caller: the drop arrives with its price and credential. */
    fun install(activity: NativeShellActivity, drop: Drop) {
        // The placeholder detail carries only the drop's free flag and credential. Its empty
        // authorId means the own-creation checks never pass for catalog installs.
        install(
            activity,
            drop.face,
            FaceDetail("", "", false, 0, emptySet(), null, drop.watchIsFree, drop.wffToken),
        )
    }

    /**
     * The slide-up action: resolve the face's detail (given, or one quiet
     * fetch), make sure the face is unlocked, gate on a rewarded ad when one
     * is owed, then send it. A locked face goes to the paywall; a fetch
     * failure only shows a toast.
     */
    fun install(activity: NativeShellActivity, face: Face, detail: FaceDetail?) {
        // The job is tied to the activity's lifecycle, so it is cancelled if the activity is
        // destroyed mid-fetch.
        activity.lifecycleScope.launch {
            val d = detail ?: try {
                ShellApi.detail(face.id)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope stops here instead of being
                // treated as a fetch failure and toasting.
                throw e
            } catch (_: Exception) {
                null
            }
            if (d == null) {
                // Never send a watch whose unlock state couldn't be verified.
                Toast.makeText(activity, "Couldn't load this watch. Check your connection and try again.", Toast.LENGTH_SHORT).show()
                return@launch
            }
            if (!unlocked(activity, face, d)) {
                // The pending watch is recorded before the paywall opens, so a purchase can be
                // tied back to this face.
                ConversionTracker.setPendingWatch(activity, face.id)
                activity.setPaywall(PaywallRequest(face))
                return@launch
            }
            if (needsAd(activity, face, d)) {
                activity.setAdGate(AdGateRequest(face, d))
                return@launch
            }
            proceed(activity, face, d)
        }
    }

    /**
     * Whether this install owes a rewarded-ad unlock: a free watch on a
     * non-VIP, non-premium account created on/after the date the ad gate
     * launched. A battle unlock or a Free Today claim needs no ad. An unknown
     * creation date falls back to when the device was first seen.
     */
    internal suspend fun needsAd(activity: NativeShellActivity, face: Face, d: FaceDetail): Boolean {
        // Paid watches and VIP accounts never see the ad gate.
        if (!d.isFree || activity.store.hasVIP) return false
        if (BattleUnlocks.has(activity, face.id) || FreeToday.isClaimed(activity, face.id)) return false
        // Your own creation is yours — no ad gate on your own watches.
        val user = ShellSession.current
        // An empty authorId never matches, so placeholder details built from a Drop never count as
        // the user's own.
        if (user != null && d.authorId.isNotEmpty() && d.authorId == user.id) return false
        val snapshot = ShellApi.accountSnapshot
        // The snapshot's first value is the premium flag. With no snapshot, this asks the server
        // instead.
        if (snapshot?.first ?: ShellApi.serverPremium()) return false
        // Accounts created before launch are grandfathered.
        val created = when {
            user == null -> null
            // The snapshot's second value is the creation date. The server is only asked when no
            // snapshot exists.
            snapshot != null -> snapshot.second
            else -> ShellApi.accountCreatedAt()
        }
        // An account created before the launch instant is grandfathered, and one on or after it
        // owes the ad. Without a creation date, or with no signed-in user, the device's first-seen
        // time stands in for it.
        return !(created ?: firstSeen()).isBefore(AD_GATE_LAUNCH)
    }

    /**
     * When this device was first seen, pinned in a cookie for the server
     * (kept for two years). Without a readable cookie, now is stored and
     * returned.
     */
    private fun firstSeen(): java.time.Instant {
        val mgr = android.webkit.CookieManager.getInstance()
        val server = slide.watchFrenzy.DevFeatures.serverURL
        mgr.getCookie(server)?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("first_seen=") }
            ?.substringAfter('=')?.let(android.net.Uri::decode)
            ?.let { runCatching { return java.time.Instant.parse(it) } }
        val now = java.time.Instant.now()
        // 63072000 seconds is 2 × 365 × 86,400, so the pinned first-seen time lasts two years
        // unless the cookie is cleared.
        mgr.setCookie(server, "first_seen=${android.net.Uri.encode(now.toString())}; path=/; max-age=63072000")
        // Flushed so the new cookie is persisted and later reads return the same first-seen time.
        mgr.flush()
        return now
    }

    /** The gate's own watch-to-unlock: run the ad flow and proceed only on
     *  the reward. A failed ad reopens the ad gate with its reason; missing
     *  ad consent (RewardedAdManager.FailureReason.NoConsent) routes to the
     *  paywall instead. */
    fun watchAd(activity: NativeShellActivity, face: Face, d: FaceDetail) {
        RewardedAdManager.show(
            activity,
            onReward = { activity.runOnUiThread { proceed(activity, face, d) } },
            onFailureOrDismissed = { reason ->
                activity.runOnUiThread {
                    // Missing consent cannot be solved by retrying the ad, so it routes to the
                    // paywall instead of reopening the gate.
                    if (reason == RewardedAdManager.FailureReason.NoConsent) {
                        activity.setPaywall(PaywallRequest(face))
                    } else {
                        activity.setAdGate(AdGateRequest(face, d, reason))
                    }
                }
            },
        )
    }

    /**
     * The unlock chain — a face the user already holds proceeds without any
     * paywall flash:
     *   1. free / VIP / owned in the store
     *   2. battle unlock or Free Today claim
     *   3. the user's own creation
     *   4. the entitlement mirror, once it's ready
     *   5. server-side purchases (only when the mirror isn't ready)
     *   6. server premium
     */
    internal suspend fun unlocked(activity: NativeShellActivity, face: Face, d: FaceDetail): Boolean {
        val store = activity.store
        if (d.isFree || store.hasVIP || store.ownsWatch(face.id)) return true
        if (BattleUnlocks.has(activity, face.id)) return true
        if (FreeToday.isClaimed(activity, face.id)) return true
        // No account → no unlock.
        val user = ShellSession.current ?: return false
        // Your own creation is yours no matter how it was priced.
        if (d.authorId.isNotEmpty() && d.authorId == user.id) return true
        // Only trust the entitlement mirror once it's ready.
        val known = if (ShellEntitlements.ready) ShellEntitlements.purchased else null
        // Once the mirror is ready it is the only purchase source. A face it doesn't list is
        // unlocked only by premium.
        if (known != null) {
            if (known.contains(face.id)) return true
            return ShellApi.accountSnapshot?.first ?: ShellApi.serverPremium()
        }
        // Mirror not ready yet — refresh it and ask the server directly.
        ShellEntitlements.refresh()
        val serverIds = ShellApi.purchasedFaceIds()
        if (serverIds.contains(face.id)) return true
        // Unlike the mirror path, this always asks the server for premium and never uses the
        // cached snapshot.
        return ShellApi.serverPremium()
    }

    /**
     * The presence check. WFF and legacy watches run the version check
     * first; a WFF watch whose active check can run and reports the face
     * isn't active gets the install sheet before sending. Any other watch
     * app goes through the install sheet.
     */
    internal fun proceed(activity: NativeShellActivity, face: Face, detail: FaceDetail?) {
        val send: () -> Unit = { send(activity, face, detail) }
        // Prefs are restored first so watchApp reflects the saved choice before it is read.
        WatchVersionManager.restoreFromPrefs(activity)
        val watchApp = WatchVersionManager.watchApp
        if (watchApp == slide.watchFrenzy.WatchVersionManager.WatchApp.WFF ||
            watchApp == slide.watchFrenzy.WatchVersionManager.WatchApp.LEGACY
        ) {
            WatchVersionManager.check(activity) {
                // watchApp is read again because the check may have changed it since the outer
                // test.
                if (WatchVersionManager.watchApp == slide.watchFrenzy.WatchVersionManager.WatchApp.WFF &&
                    WatchVersionManager.supportsActiveCheck && !WatchVersionManager.isWatchFaceActive
                ) {
                    // force is set because a known WFF watch with an inactive face must pass
                    // through the sheet before sending.
                    InstallWatchSheet.show(activity, "sending", force = true, send)
                } else {
                    send()
                }
            }
        } else {
            // No known watch app — let the install sheet handle it.
            InstallWatchSheet.show(activity, "sending", force = false, send)
        }
    }

    private fun send(activity: NativeShellActivity, face: Face, detail: FaceDetail?) {
        // Center the sending overlay on the face's on-screen rect when known.
        FaceOnScreen.rect(face.id)?.let { rect ->
            activity.sendingOverlay.setWatchCircle(
                rect.center.x, rect.center.y,
                minOf(rect.right - rect.left, rect.bottom - rect.top) / 2,
            )
        }
        activity.sendingOverlay.show()
        ShellApi.trackEvent(face.id, "sync")

        val haptics = Haptics(activity.window.decorView)
        val onSuccess = {
            activity.sendingOverlay.hide()
            activity.setSent(face)
        }
        val onError = {
            // Dismiss the overlay and give a haptic warning.
            activity.sendingOverlay.hide()
            haptics.warning()
        }

        // Legacy watches use their own sender, which takes no credential or title.
        if (WatchVersionManager.watchApp == slide.watchFrenzy.WatchVersionManager.WatchApp.LEGACY) {
            slide.watchFrenzy.LegacyWatchSender.send(
                activity, face.id, onSuccess, onError,
            )
            return
        }
        slide.watchFrenzy.WatchSender.send(
            activity, face.id, "push",
            detail?.wffToken ?: "", onSuccess, onError, face.title,
        )
    }

    /** The send handler for a draft design: legacy watches get the unsigned
     *  .watch from the CDN, others get it through WatchSender with the
     *  draft's folder and credential. */
    fun installDraft(
        activity: NativeShellActivity,
        watchId: String,
        watchFolder: String,
        wffToken: String,
        name: String,
        faceRect: () -> androidx.compose.ui.geometry.Rect? = { null },
    ) {
        // Resolve the face rect lazily at the moment of send.
        val doSend: () -> Unit = {
            faceRect()?.let { r ->
                activity.sendingOverlay.setWatchCircle(
                    r.center.x, r.center.y, minOf(r.right - r.left, r.bottom - r.top) / 2,
                )
            }
            activity.sendingOverlay.show()
            val haptics = Haptics(activity.window.decorView)
            val onSuccess = {
                activity.sendingOverlay.hide()
                haptics.success()
            }
            val onError = {
                activity.sendingOverlay.hide()
                haptics.warning()
            }
            if (WatchVersionManager.watchApp == slide.watchFrenzy.WatchVersionManager.WatchApp.LEGACY) {
                // Legacy: send the unsigned .watch straight from the CDN.
                val unsignedFolder = watchFolder.replace("/signed", "/unsigned")
                slide.watchFrenzy.LegacyWatchSender.send(
                    activity,
                    watchId,
                    onSuccess,
                    onError,
                    null,
                    "https://cdn.faces.example/$unsignedFolder/$watchId.watch",
                )
            } else {
                slide.watchFrenzy.WatchSender.send(
                    activity, watchId, watchFolder, wffToken, onSuccess, onError, name,
                )
            }
        }
        WatchVersionManager.restoreFromPrefs(activity)
        val watchApp = WatchVersionManager.watchApp
        if (watchApp == slide.watchFrenzy.WatchVersionManager.WatchApp.WFF ||
            watchApp == slide.watchFrenzy.WatchVersionManager.WatchApp.LEGACY
        ) {
            // This mirrors proceed: watchApp is rechecked after check, and an inactive WFF face
            // forces the sheet.
            WatchVersionManager.check(activity) {
                if (WatchVersionManager.watchApp == slide.watchFrenzy.WatchVersionManager.WatchApp.WFF &&
                    WatchVersionManager.supportsActiveCheck && !WatchVersionManager.isWatchFaceActive
                ) {
                    InstallWatchSheet.show(activity, "sending", force = true, doSend)
                } else {
                    doSend()
                }
            }
        } else {
            // No known watch app — let the install sheet handle it.
            InstallWatchSheet.show(activity, "sending", force = false, doSend)
        }
    }

    /** Hands a site path off to the full app as a VIEW intent. */
    fun openInMainApp(context: Context, path: String) {
        context.startActivity(
            Intent(context, NativeShellActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://faces.example$path")),
        )
    }
}
