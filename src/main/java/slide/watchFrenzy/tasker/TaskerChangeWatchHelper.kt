/*
 * Links the change-watch input to its runner and writes the action's summary text.
 */
package slide.watchFrenzy.tasker

import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfig
import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfigHelperNoOutput
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput

class TaskerChangeWatchHelper(config: TaskerPluginConfig<TaskerChangeWatchInput>) :
    TaskerPluginConfigHelperNoOutput<TaskerChangeWatchInput, TaskerChangeWatchRunner>(config) {

    override val runnerClass: Class<TaskerChangeWatchRunner> = TaskerChangeWatchRunner::class.java
    override val inputClass: Class<TaskerChangeWatchInput> = TaskerChangeWatchInput::class.java

    /**
     * Null or blank ids show "(unset)". Otherwise the first recents entry with the same id
     * supplies the name, falling back to the id when no entry matches or its name is blank, so id
     * "abc" cached as "Sunset" reads "Switch watch face: Sunset".
     */
    override fun addToStringBlurb(input: TaskerInput<TaskerChangeWatchInput>, blurbBuilder: StringBuilder) {
        val id = input.regular.watchId?.takeIf { it.isNotBlank() }
        if (id == null) {
            blurbBuilder.append("\nSwitch watch face: (unset)")
            return
        }
        // Prefer the cached recent name over the raw id.
        val cachedName = TaskerRecentsStore.list(context.applicationContext)
            .firstOrNull { it.id == id }
            ?.name
            ?.takeIf { it.isNotBlank() }
        val display = cachedName ?: id
        blurbBuilder.append("\nSwitch watch face: $display")
    }
}
