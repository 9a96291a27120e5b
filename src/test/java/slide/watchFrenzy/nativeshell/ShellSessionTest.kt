package slide.watchFrenzy.nativeshell

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import slide.watchFrenzy.DevFeatures
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ShellSessionTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun init() {
        ShellSession.init(ctx)
        ShellSession.clear()
    }

    @Test
    fun savedSessionIsStoredPerServerHostAndCleared() {
        val user = ShellUser("7", "ann", "ann@example.org", "user", "f1,f2", "tok")
        ShellSession.save(user)
        assertEquals(user, ShellSession.current)
        val stored = ctx.getSharedPreferences("shell_session", Context.MODE_PRIVATE).all.keys
        assertEquals(setOf("session_" + URL(DevFeatures.serverURL).host), stored)
        ShellSession.clear()
        assertNull(ShellSession.current)
        assertEquals(emptySet<String>(), ctx.getSharedPreferences("shell_session", Context.MODE_PRIVATE).all.keys)
    }
}
