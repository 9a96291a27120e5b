/*
 * Holds the one watch id the action saves, stored under key watchId.
 */
package slide.watchFrenzy.tasker

import com.joaomgcd.taskerpluginlibrary.input.TaskerInputField
import com.joaomgcd.taskerpluginlibrary.input.TaskerInputRoot

@TaskerInputRoot
class TaskerChangeWatchInput @JvmOverloads constructor(
    @field:TaskerInputField("watchId") var watchId: String? = null
)
