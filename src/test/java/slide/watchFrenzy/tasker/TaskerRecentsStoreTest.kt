/*
 * Robolectric tests of TaskerRecentsStore, the list of recently used faces kept as JSON under
 * tasker_recents in the watchmaker shared preferences. They cover its order, its cap, renaming and
 * how it reads bad data.
 */
package slide.watchFrenzy.tasker

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaskerRecentsStoreTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun recordMovesToFrontKeepsKnownNameAndCaps() {
        TaskerRecentsStore.record(ctx, "a", "Alpha")
        TaskerRecentsStore.record(ctx, "b", "Beta")
        // Recording a known id again without a name moves it to the front and keeps its name.
        TaskerRecentsStore.record(ctx, "a")
        assertEquals(listOf("a" to "Alpha", "b" to "Beta"), TaskerRecentsStore.list(ctx).map { it.id to it.name })

        TaskerRecentsStore.record(ctx, "")
        (1..60).forEach { TaskerRecentsStore.record(ctx, "w$it") }
        val ids = TaskerRecentsStore.list(ctx).map { it.id }
        // a, b and w1 to w60 make 62 entries; only the newest 50 stay, w60 down to w11.
        assertEquals(50, ids.size)
        assertEquals("w60", ids.first())
        assertEquals("w11", ids.last())
    }

    @Test
    fun updateNameRenamesInPlaceOnly() {
        TaskerRecentsStore.record(ctx, "a", "Alpha")
        TaskerRecentsStore.record(ctx, "b", "Beta")
        // Renaming keeps the entry's place in the list; an unknown id is not added.
        TaskerRecentsStore.updateName(ctx, "a", "Renamed")
        TaskerRecentsStore.updateName(ctx, "zz", "Nobody")
        assertEquals(listOf("b" to "Beta", "a" to "Renamed"), TaskerRecentsStore.list(ctx).map { it.id to it.name })
    }

    @Test
    fun malformedStoreReadsEmptyAndIdlessEntriesAreSkipped() {
        val prefs = ctx.getSharedPreferences("watchmaker", Context.MODE_PRIVATE)
        prefs.edit().putString("tasker_recents", """[{"id":"x","name":"X","ts":5},{"name":"no id"}]""").commit()
        assertEquals(listOf(TaskerRecentsStore.Entry("x", "X", 5)), TaskerRecentsStore.list(ctx))
        // Text that isn't JSON reads as an empty list.
        prefs.edit().putString("tasker_recents", "not json").commit()
        assertEquals(emptyList<TaskerRecentsStore.Entry>(), TaskerRecentsStore.list(ctx))
    }
}
