package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * State of the component sheet: the tab ("popular", "created", "mine"), the search query, the tag
 * filter, the components of the tab filtered by both (null until loaded), the last load error,
 * the component being edited and the one whose delete is being confirmed. One instance is shared
 * by every sheet open for the same server, token and user; the last release drops it.
 */
class StudioComponentSheetViewModel private constructor() {
    /**
     * Main.immediate: all flows here are written on the main thread, and a launch already on main
     * starts without a dispatch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val all = MutableStateFlow<List<StudioComponent>?>(null)
    private var loading: Job? = null

    val selectedTab = MutableStateFlow("popular")
    val query = MutableStateFlow("")
    val selectedTag = MutableStateFlow<String?>(null)
    val error = MutableStateFlow<String?>(null)
    val selectedComponent = MutableStateFlow<StudioComponent?>(null)
    /** The component whose delete confirmation is open. */
    val isExpanded = MutableStateFlow<StudioComponent?>(null)

    /**
     * Stays null while loading. The query matches the name or the raw tags string, ignoring case.
     * The tag must match one of tagsOf's lowercased tags exactly, so a mixed-case tag never
     * matches.
     */
    val loaded: StateFlow<List<StudioComponent>?> = combine(all, query, selectedTag) { list, q, tag ->
        list?.filter { c ->
            (q.isBlank() || c.name.contains(q, true) || c.tags.contains(q, true)) &&
                (tag == null || tag in StudioPublishUiModel.tagsOf(c))
        }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /** A new tab clears the tag filter and loads that tab's list. */
    fun setSelectedTab(tab: String) {
        // Re-selecting the same tab keeps its list and its tag filter.
        if (tab == selectedTab.value) return
        selectedTab.value = tab
        selectedTag.value = null
        load()
    }

    fun setQuery(q: String) { query.value = q }
    fun setSelectedTag(tag: String?) { selectedTag.value = tag }

    /** Loads the current tab unless a list is already there or on its way. */
    fun loadInitial() { if (all.value == null && loading == null) load() }

    private fun load() {
        // Cancels the earlier load so a slower reply for the previous tab can't overwrite this
        // one.
        loading?.cancel()
        // Clearing to null shows the loading state and lets loadInitial tell that a load is
        // pending.
        all.value = null
        val tab = selectedTab.value
        loading = scope.launch {
            error.value = null
            // The "mine" tab asks for the "created" list restricted to the user's own.
            val list = runCatching { StudioComponentsApi.list(if (tab == "mine") "created" else tab, mine = tab == "mine") }
            // runCatching also swallows cancellation, so this check keeps a cancelled load from
            // writing its result.
            ensureActive()
            // On failure the list becomes empty, not null, and error carries the message.
            all.value = list.getOrDefault(emptyList())
            error.value = list.exceptionOrNull()?.message
        }
    }

    companion object {
        /**
         * Each key maps to its model and the number of sheets holding it.
         */
        private val shared = mutableMapOf<Triple<String, String, String>, Pair<StudioComponentSheetViewModel, Int>>()

        fun acquire(backendUrl: String, authToken: String, userId: String): StudioComponentSheetViewModel {
            val key = Triple(backendUrl, authToken, userId)
            // The first acquire for a key creates the model with count 0, so it is stored with
            // count 1.
            val (vm, n) = shared[key] ?: (StudioComponentSheetViewModel() to 0)
            shared[key] = vm to n + 1
            return vm
        }

        fun release(vm: StudioComponentSheetViewModel) {
            // Releasing a model that isn't held, or releasing it twice after its last release,
            // does nothing.
            val key = shared.entries.firstOrNull { it.value.first === vm }?.key ?: return
            val n = shared.getValue(key).second - 1
            // The last release cancels the scope, which stops any load and the eager loaded flow.
            if (n > 0) shared[key] = vm to n else { shared.remove(key); vm.scope.cancel() }
        }
    }
}

/** What the component sheet derives from the loaded components. */
object StudioPublishUiModel {
    /** The lowercased, trimmed tags of [c]'s comma-separated tags. */
    fun tagsOf(c: StudioComponent): List<String> = c.tags.lowercase().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** The twelve tags most used across [components], most used first. */
    fun availableRequestTags(components: List<StudioComponent>): List<String> =
        components.flatMap(::tagsOf).groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(12).map { it.key }
}
