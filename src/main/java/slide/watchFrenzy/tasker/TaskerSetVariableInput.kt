/*
 * Fields Tasker stores for the action: a slot number and the value text, under the keys "slot" and
 * "value".
 */
package slide.watchFrenzy.tasker

import com.joaomgcd.taskerpluginlibrary.input.TaskerInputField
import com.joaomgcd.taskerpluginlibrary.input.TaskerInputRoot

@TaskerInputRoot
class TaskerSetVariableInput @JvmOverloads constructor(
    @field:TaskerInputField(key = "slot") var slot: Int = 1,
    @field:TaskerInputField(key = "value") var value: String? = null,
)
