/*
 * Configuration screen for the Tasker set-variable action. The Compose state fields slot and value
 * start at their defaults. The helper fills them from a saved configuration, and the screen's
 * onChange updates them. When onSave calls finishForTasker, inputForTasker reads them back.
 */
package slide.watchFrenzy.tasker

import android.content.Context
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfig
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput

import slide.watchFrenzy.PhoneDataPublisher

class TaskerSetVariableActivity : ComponentActivity(), TaskerPluginConfig<TaskerSetVariableInput> {

    private val taskerHelper by lazy { TaskerSetVariableHelper(this) }

    /**
     * Default 1 matches the input class default and is the lowest valid slot.
     */
    private var slot by mutableStateOf(1)
    private var value by mutableStateOf("")

    /**
     * Hands the library the application context rather than the activity itself.
     */
    override val context: Context get() = applicationContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so that values restored into slot and value are already set when
        // the screen reads its initial values.
        taskerHelper.onCreate()
        setContent {
            WatchMakerDarkTheme {
                SetVariableScreen(
                    initialSlot = slot,
                    initialValue = value,
                    onChange = { s, v -> slot = s; value = v },
                    onSave = { taskerHelper.finishForTasker() }
                )
            }
        }
    }

    override val inputForTasker: TaskerInput<TaskerSetVariableInput>
        get() = TaskerInput(TaskerSetVariableInput(slot, value))

    override fun assignFromInput(input: TaskerInput<TaskerSetVariableInput>) {
        // Clamps stored slots into range: 0 becomes 1, and anything above TASKER_SLOTS becomes
        // TASKER_SLOTS.
        slot = input.regular.slot.coerceIn(1, PhoneDataPublisher.TASKER_SLOTS)
        value = input.regular.value ?: ""
    }
}
