/*
 * Configures the Tasker change-watch action through a Compose screen. The lazily built helper's
 * onCreate runs before setContent, so saved input assigned through assignFromInput is already in
 * initialWatchId when the screen is composed. Each pick updates selectedWatchId, and save calls
 * finishForTasker, which takes its value from inputForTasker.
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

class TaskerChangeWatchActivity : ComponentActivity(), TaskerPluginConfig<TaskerChangeWatchInput> {

    private val taskerHelper by lazy { TaskerChangeWatchHelper(this) }

    /**
     * Compose state read by inputForTasker; it stays null until a pick or saved input sets it, so
     * saving before either stores a null watchId.
     */
    private var selectedWatchId: String? by mutableStateOf(null)
    private var initialWatchId: String? = null

    override val context: Context get() = applicationContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        taskerHelper.onCreate()
        setContent {
            WatchMakerDarkTheme {
                ChangeWatchScreen(
                    initialWatchId = initialWatchId,
                    onSelected = { id -> selectedWatchId = id },
                    onSave = { taskerHelper.finishForTasker() }
                )
            }
        }
    }

    override val inputForTasker: TaskerInput<TaskerChangeWatchInput>
        get() = TaskerInput(TaskerChangeWatchInput(watchId = selectedWatchId))

    override fun assignFromInput(input: TaskerInput<TaskerChangeWatchInput>) {
        initialWatchId = input.regular.watchId
        selectedWatchId = input.regular.watchId
    }
}
