/*
 * Connects the set-variable input and runner classes to the configuration activity. It also builds
 * the summary line Tasker shows for a configured action.
 */
package slide.watchFrenzy.tasker

import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfig
import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfigHelperNoOutput
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput

class TaskerSetVariableHelper(
    config: TaskerPluginConfig<TaskerSetVariableInput>
) : TaskerPluginConfigHelperNoOutput<TaskerSetVariableInput, TaskerSetVariableRunner>(config) {
    override val runnerClass = TaskerSetVariableRunner::class.java
    override val inputClass = TaskerSetVariableInput::class.java
    override fun addToStringBlurb(
        input: TaskerInput<TaskerSetVariableInput>,
        blurbBuilder: StringBuilder
    ) {
        // A null or blank value is shown as "(empty)", so slot 2 with "  " reads "Set {tasker2} =
        // (empty)".
        val v = input.regular.value?.takeIf { it.isNotBlank() } ?: "(empty)"
        blurbBuilder.append("\nSet {tasker${input.regular.slot}} = $v")
    }
}
