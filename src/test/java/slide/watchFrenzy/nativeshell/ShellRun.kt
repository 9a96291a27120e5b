package slide.watchFrenzy.nativeshell

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertNotNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import watchfrenzy.host.HostNet
import watchfrenzy.host.Screen
import watchfrenzy.host.StubServer

/** The app's start for a shell test: the server on its seed, signed out, the process's startup run. */
fun startShellApp() {
    val app = RuntimeEnvironment.getApplication()
    // Image loads are pointed at the stub server started here.
    HostNet.images(app, StubServer.start())
    // Reset after start, as the server may still be running with changes from an earlier test.
    StubServer.reset()
    ShellSession.init(app)
    ShellSession.clear()
    // The process startup runs after the session is cleared, so it sees a signed-out app.
    Screen.appStarts()
}

/** A watch chosen on an earlier run, so the start opens on Home with no onboarding. */
fun chooseWatch() {
    // commit, not apply, so the value is written before the activity reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences("watchmaker", 0).edit().putString("device", "round_sport_46").commit()
}

/** Boots the shell with a watch chosen on an earlier run and waits for Home. */
fun bootShell(): ActivityController<NativeShellActivity> {
    chooseWatch()
    return Screen.start(NativeShellActivity::class.java).also { shows(it.get(), "Trending this week") }
}

/** A site link reaches the running shell. */
fun openLink(shell: ActivityController<NativeShellActivity>, path: String) {
    // Sent to the running activity through newIntent, not as a fresh start.
    shell.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://facesite.example/$path")))
}

/** Waits up to 5 s for [text] to be shown where it stays (a sliding screen or drawer has come to rest). */
fun shows(activity: NativeShellActivity, text: String) {
    assertNotNull("\"$text\" on screen", Screen.await(text, 5000, activity))
}
