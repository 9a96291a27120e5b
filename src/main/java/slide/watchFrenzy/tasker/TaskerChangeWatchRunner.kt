/*
 * Turns a configured watch id into a push to the watch: the id is validated, its metadata fetched,
 * a display name chosen, and WatchSender is given the id, the "push" command, the metadata token
 * and that name. Each failed step returns an error with its own code, 1 or 2, and ends the run.
 */
package slide.watchFrenzy.tasker

import android.content.Context
import android.util.Log
import com.joaomgcd.taskerpluginlibrary.action.TaskerPluginRunnerActionNoOutput
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResult
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResultError
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResultSucess
import slide.watchFrenzy.WatchSender

/**
 * Runs the "Change Watch Face" Tasker action. Receives a watchId from the
 * user's task, fetches that watch's metadata and pushes it to the watch
 * via WatchSender.
 */
class TaskerChangeWatchRunner : TaskerPluginRunnerActionNoOutput<TaskerChangeWatchInput>() {

    override fun run(
        context: Context,
        input: TaskerInput<TaskerChangeWatchInput>
    ): TaskerPluginResult<Unit> {
        // Trimming plus orEmpty makes null, empty and whitespace-only ids all fail with code 1.
        val watchId = input.regular.watchId?.trim().orEmpty()
        if (watchId.isEmpty()) {
            Log.d("dd", "TaskerChangeWatchRunner: no watchId in input")
            return TaskerPluginResultError(1, "No watch selected")
        }

        val metadata = TaskerWatchNameFetcher.fetch(watchId)
        if (metadata == null) {
            Log.d("dd", "TaskerChangeWatchRunner: /api/watch/$watchId failed")
            return TaskerPluginResultError(2, "Couldn't fetch watch metadata")
        }

        // An empty fetched title falls back to the cached recent name for this id, then to an
        // empty string.
        val providedName = metadata.title.ifEmpty {
            TaskerRecentsStore.list(context.applicationContext)
                .firstOrNull { it.id == watchId }
                ?.name
                .orEmpty()
        }
        // Only the token's length is logged.
        Log.d("dd", "TaskerChangeWatchRunner: sending watchId=$watchId name=$providedName tokenLen=${metadata.wffToken.length}")

        WatchSender.send(
            context.applicationContext,
            watchId,
            "push",
            metadata.wffToken,
            watchName = providedName
        )
        return TaskerPluginResultSucess()
    }
}
