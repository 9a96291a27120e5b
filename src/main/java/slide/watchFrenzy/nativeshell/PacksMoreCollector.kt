package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.flow.FlowCollector

// Loads more packs whenever a true value arrives while the packs tab is shown.
internal class PacksMoreCollector(private val state: ExploreState) : FlowCollector<Boolean> {
    /**
     * A false value, or any other tab, is ignored, so no pack load starts.
     */
    override suspend fun emit(value: Boolean) { if (value && state.tab == "packs") morePacks(state) }
}
