/*
 * Decides whether to show a feedback card and then runs a short flow inside it. shouldShow reads
 * timing and dismissal values from a private preference file, and ReviewGate evaluates it once.
 * After that, a screen string moves through "ask", "happy", "reasons" and "response", and
 * AnimatedContent turns each change into a slide. GateAsk and GateBack only lay out labels and
 * forward callbacks, so every preference write and every navigation step stays inside ReviewGate's
 * local functions. The keys install_time, never_show, dismiss_count and dismiss_time are the only
 * state kept between launches.
 */
package slide.watchFrenzy.nativeshell

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * Card asking whether the user enjoys the app: happy users are sent to the Play review flow,
 * unhappy ones pick a reason and get either a help article or a prefilled support e-mail.
 */

private const val DAY_MS = 86400000L
/**
 * Recipient of the mailto link built in act; the subject and body are appended to it as encoded
 * query parameters.
 */
private const val EMAIL = "support@feedback-desk.example"
/**
 * Both shouldShow and ReviewGate open this file, so they read and write the same counters.
 */
private const val PREFS = "review_gate"

/**
 * Entries appear on the reasons screen in this order; act pushes a help article when an entry's
 * help is set and otherwise opens a mail draft with its subject and body.
 */
private val REASONS = listOf(
    GateReason(
        "My watch isn\u2019t supported",
        "Google\u2019s new Wear OS format removed scripting and other features \u2014 a platform limitation we can\u2019t control.",
        "We\u2019re adding new features all the time, including a brand new design platform \u2014 WatchMaker Studio. Tell us your watch model so we can look into support.",
        "Send watch model",
        "My watch isn't supported",
        "Hi,\n\nMy watch model is: \nBrand: \n\nThanks",
    ),
    GateReason(
        "Something didn\u2019t work",
        "Sorry about that.",
        "If you tell us what happened we can help fix it quickly.",
        "Send details",
        "Something didn't work",
        "Hi,\n\nHere's what happened:\n\n",
    ),
    GateReason(
        "Missing features",
        "Google changed the Wear OS watch face system, which removed some advanced features \u2014 a platform limitation we can\u2019t control.",
        "We\u2019re continuing to add everything the platform allows.",
        "Learn more",
        "",
        "",
        "wear-os6-changes",
    ),
    GateReason(
        "App is slow / crashes",
        "That\u2019s not the experience we want for you.",
        "Sharing details about what happened helps us track down the issue.",
        "Report issue",
        "App performance issue",
        "Hi,\n\nI'm experiencing:\n\nDevice: \nWatch: \n\n",
    ),
    GateReason(
        "Other",
        "We appreciate you letting us know.",
        "Every bit of feedback helps us make WatchMaker better.",
        "Send feedback",
        "WatchMaker Feedback",
        "Hi,\n\n",
    ),
)

// Shown only after a day since install, unless declined for good, dismissed three times,
// or dismissed less than two weeks ago.
private fun shouldShow(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    val installed = prefs.getLong("install_time", 0L)
    // A zero install time means no stamp yet: it is stamped now and false is returned, so the card
    // can first appear on a later check at least DAY_MS (86,400,000 ms, 24 hours) after this one.
    if (installed == 0L) {
        prefs.edit().putLong("install_time", now).apply()
        return false
    }
    if (now - installed < DAY_MS) return false
    if (prefs.getBoolean("never_show", false)) return false
    // Only dismiss() raises this count, so a third "Maybe Later" hides the card for good.
    if (prefs.getInt("dismiss_count", 0) >= 3) return false
    val dismissed = prefs.getLong("dismiss_time", 0L)
    // Example: if dismissed at time T, a check at T + 13 days gives 13 * DAY_MS < 14 * DAY_MS and
    // returns false, while a check at T + 14 days returns true; a user who has never dismissed has
    // dismiss_time 0 and passes.
    return dismissed == 0L || now - dismissed >= 14 * DAY_MS
}

// ---- UI ----
@Composable
fun ReviewGate(nav: ShellNav) {
    val context = LocalContext.current
    // One preferences handle is kept across recompositions, and all the local functions below
    // write through it.
    val prefs = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    // An intent flag resets the gate and backdates the install time so it shows right away;
    // the flag is removed so later launches aren't affected.
    remember {
        // With no keys, this block runs only on the first composition, and it must come before the
        // visible state below, which reads the preferences it rewrites.
        val act = context as? Activity
        if (act?.intent?.getBooleanExtra("wm_review_gate", false) == true) {
            act.intent.removeExtra("wm_review_gate")
            // clear() drops never_show and both dismiss values, and backdating install_time by two
            // days lets shouldShow pass the one-day check in this same composition.
            prefs.edit().clear().putLong("install_time", System.currentTimeMillis() - 2 * DAY_MS).apply()
        }
    }
    // shouldShow is evaluated once and held in state; later preference writes do not re-run it, so
    // the card is hidden only by setting visible to false.
    var visible by remember { mutableStateOf(shouldShow(context)) }
    if (!visible) return

    // The value must match the order list and the when branches; any other value falls into the
    // response branch, which draws an empty Spacer when reason is null.
    var screen by remember { mutableStateOf("ask") }
    var reason by remember { mutableStateOf<GateReason?>(null) }
    val shape = RoundedCornerShape(16.dp)

    // The ask screen's onNo writes the same flag but leaves visible true so the reasons screen can
    // follow; this function also hides the card.
    fun neverShow() {
        prefs.edit().putBoolean("never_show", true).apply()
        visible = false
    }

    // Read, increment and write happen in one edit, and the timestamp restarts the fourteen-day
    // wait checked in shouldShow.
    fun dismiss() {
        prefs.edit()
            .putInt("dismiss_count", prefs.getInt("dismiss_count", 0) + 1)
            .putLong("dismiss_time", System.currentTimeMillis())
            .apply()
        visible = false
    }

    // Uses the in-app review flow when possible, otherwise falls back to the store listing.
    fun review() {
        val activity = context as? Activity
        val manager = ReviewManagerFactory.create(context)
        // The request completes asynchronously. The listener launches the in-app flow only if the
        // request succeeded and the context is an Activity; otherwise it opens the store page, and
        // runCatching absorbs any exception from startActivity.
        manager.requestReviewFlow().addOnCompleteListener { t ->
            if (t.isSuccessful && activity != null) {
                manager.launchReviewFlow(activity, t.result)
            } else {
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=slide.watchFrenzy")))
                }
            }
        }
        // This runs right away rather than in the listener, so the card disappears and stays
        // closed whatever the review outcome.
        neverShow()
    }

    fun act(r: GateReason) {
        if (r.help != null) {
            nav.push(ShellScreen.HelpArticle(r.help))
            return
        }
        // Uri.encode percent-escapes the subject and body, so "Hi,\n\n" becomes Hi%2C%0A%0A.
        // Neither branch hides the card or touches the preferences.
        runCatching {
            context.startActivity(
                Intent(
                    Intent.ACTION_SENDTO,
                    Uri.parse("mailto:$EMAIL?subject=" + Uri.encode(r.subject) + "&body=" + Uri.encode(r.body)),
                )
            )
        }
    }

    // The first padding acts as an outer margin; clip, background and border share one shape, and
    // the last padding insets the content by 20dp.
    Box(
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(Color(0xFF140A25))
            .border(1.dp, Color.White.copy(alpha = 0.1f), shape)
            .padding(20.dp),
    ) {
        val order = listOf("ask", "happy", "reasons", "response")
        // Direction comes from positions in order. Going from ask to reasons is index 0 to 2, so
        // dir is 1: the new content enters from a sixth of its width to the right while the old
        // content leaves a sixth to the left. Going back from response (3) to reasons (2) flips
        // both.
        AnimatedContent(
            targetState = screen,
            transitionSpec = {
                val forward = order.indexOf(targetState) > order.indexOf(initialState)
                val dir = if (forward) 1 else -1
                (slideInHorizontally(spring(stiffness = 300f)) { dir * it / 6 } + fadeIn()) togetherWith
                    (slideOutHorizontally(spring(stiffness = 300f)) { -dir * it / 6 } + fadeOut())
            },
            label = "review",
        ) { s ->
            when (s) {
                "ask" -> GateAsk(
                    icon = Icons.Filled.Favorite,
                    title = "Are you enjoying WatchMaker?",
                    subtitle = "Let us know how we're doing!",
                    noLabel = "Not really", yesLabel = "Yes, I love it!",
                    onNo = { prefs.edit().putBoolean("never_show", true).apply(); screen = "reasons" },
                    onYes = { screen = "happy" },
                )
                "happy" -> GateAsk(
                    icon = Icons.Filled.Star,
                    title = "Glad you're enjoying WatchMaker!",
                    subtitle = "Would you mind leaving a quick rating?",
                    noLabel = "Maybe Later", yesLabel = "Leave a Review",
                    onNo = { dismiss() },
                    onYes = { review() },
                )
                "reasons" -> Column {
                    // Going back to ask does not undo the never_show flag that "Not really"
                    // already wrote.
                    GateBack("Sorry to hear that") { screen = "ask" }
                    Text("What went wrong?", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp,
                        modifier = Modifier.padding(bottom = 16.dp))
                    // Each row sets reason before switching the screen, so the response branch has
                    // an entry when it composes.
                    REASONS.forEach { r ->
                        Text(
                            r.label,
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = 14.sp,
                            modifier = Modifier
                                .padding(bottom = 8.dp)
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.White.copy(alpha = 0.05f))
                                .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                                .clickable { reason = r; screen = "response" }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                        )
                    }
                    Text("Your feedback helps us improve WatchMaker.", color = Color.White.copy(alpha = 0.25f),
                        fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                }
                else -> reason?.let { r ->
                    Column {
                        // Going back keeps the current reason until another row replaces it.
                        GateBack(r.label) { screen = "reasons" }
                        Text(r.message, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp, lineHeight = 20.sp)
                        Text(r.detail, color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp, lineHeight = 20.sp,
                            modifier = Modifier.padding(top = 8.dp))
                        Text(
                            r.action,
                            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .padding(top = 16.dp)
                                .clip(CircleShape)
                                .background(Brush.horizontalGradient(listOf(Color(0xFF9333EA), Color(0xFF4F46E5))))
                                .clickable { act(r) }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                        )
                        Text("Your feedback helps us improve WatchMaker.", color = Color.White.copy(alpha = 0.25f),
                            fontSize = 12.sp, modifier = Modifier.padding(top = 16.dp))
                    }
                } ?: Spacer(Modifier)
            }
        }
    }
}

/**
 * Stateless prompt with an icon tile, a title, a subtitle, a plain "no" button and a gradient
 * "yes" button; it only forwards taps to the callbacks it receives.
 */
@Composable
private fun GateAsk(
    icon: ImageVector, title: String, subtitle: String,
    noLabel: String, yesLabel: String,
    onNo: () -> Unit, onYes: () -> Unit,
) {
    Row {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x26A855F7)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = Color(0xFFC084FC), modifier = Modifier.size(24.dp))
        }
        // weight(1f) gives the text column all the width the 48dp icon tile leaves free.
        Column(Modifier.padding(start = 16.dp).weight(1f)) {
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp, modifier = Modifier.padding(top = 2.dp))
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 16.dp)) {
                Text(
                    noLabel,
                    color = Color(0xFFD8B4FE),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clip(CircleShape).clickable(onClick = onNo).padding(horizontal = 16.dp, vertical = 8.dp),
                )
                Text(
                    yesLabel,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .clip(CircleShape)
                        .background(Brush.horizontalGradient(listOf(Color(0xFF9333EA), Color(0xFF4F46E5))))
                        .clickable(onClick = onYes)
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                )
            }
        }
    }
}

/**
 * Header row for the inner screens; only the 20dp arrow calls onBack, and the title is not
 * clickable.
 */
@Composable
private fun GateBack(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 12.dp)) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null,
            tint = Color.White.copy(alpha = 0.4f),
            modifier = Modifier.size(20.dp).clip(CircleShape).clickable(onClick = onBack),
        )
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 8.dp))
    }
}
