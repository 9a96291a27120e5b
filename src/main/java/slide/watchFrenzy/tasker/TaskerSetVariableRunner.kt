/*
 * Runs the set-variable action. It checks the slot against PhoneDataPublisher.TASKER_SLOTS, then
 * publishes the value for that slot. It waits for publishing to finish before reporting success.
 */
package slide.watchFrenzy.tasker

import android.content.Context
import android.util.Log

import com.joaomgcd.taskerpluginlibrary.action.TaskerPluginRunnerActionNoOutput
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResult
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResultError
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResultSucess

import kotlinx.coroutines.runBlocking

import slide.watchFrenzy.PhoneDataPublisher

class TaskerSetVariableRunner : TaskerPluginRunnerActionNoOutput<TaskerSetVariableInput>() {
    override fun run(context: Context, input: TaskerInput<TaskerSetVariableInput>): TaskerPluginResult<Unit> {
        val s = input.regular.slot
        // The check is repeated here because the runner gets whatever int was stored, not only
        // values clamped by the activity. An out-of-range slot returns error code 1 and nothing is
        // published.
        if (s !in 1..PhoneDataPublisher.TASKER_SLOTS) {
            Log.d("dd", "TaskerSetVariableRunner: slot=$s out of range")
            return TaskerPluginResultError(1, "Slot must be 1-3")
        }
        // A null value is published as an empty string.
        val v = input.regular.value.orEmpty()
        Log.d("dd", "TaskerSetVariableRunner: slot=$s value='$v'")
        // runBlocking makes the coroutine call and keeps run from returning until publishing
        // completes.
        runBlocking {
            PhoneDataPublisher.publishTaskerSlot(context.applicationContext, s, v)
        }
        return TaskerPluginResultSucess()
    }
}
