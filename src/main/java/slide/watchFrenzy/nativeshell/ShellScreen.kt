package slide.watchFrenzy.nativeshell

/**
 * Screens the native shell can show.
 */
sealed interface ShellScreen {
    data object DeviceSelect : ShellScreen
    data object Account : ShellScreen
    data object Rewards : ShellScreen
    /**
     * Equality compares slug and name together, so one slug with two names yields two distinct
     * screens.
     */
    data class Category(val slug: String, val name: String) : ShellScreen
    data class Grid(val title: String, val source: GridSource) : ShellScreen
    /**
     * All three filters default to null, so Search() is a valid screen with no color, query or
     * feature set.
     */
    data class Search(
        val color: String? = null,
        val query: String? = null,
        val feature: String? = null,
    ) : ShellScreen
    /**
     * The name defaults to empty, so User(id) and User(id, name) are unequal screens for the same
     * userId under data class equality.
     */
    data class User(val userId: String, val name: String = "") : ShellScreen
    /**
     * @param list optional ordered series of faces shown alongside [face];
     *   null when there is none.
     * @param source the GridSource [list] came from; null when there is no
     *   list context.
     */
    data class Preview(
        val face: Face,
        val list: List<Face>? = null,
        val source: GridSource? = null,
    ) : ShellScreen
    data class LocalWatch(
        val file: String, val dir: String, val shape: String, val name: String,
    ) : ShellScreen
    /**
     * SignIn() takes signUp as false unless the caller passes true.
     */
    data class SignIn(val signUp: Boolean = false) : ShellScreen
    data object Following : ShellScreen
    data object Battles : ShellScreen
    data object BattlesLeaderboard : ShellScreen
    data class BattleRound(val round: String) : ShellScreen
    data object Purchases : ShellScreen
    data object Settings : ShellScreen
    data object Help : ShellScreen
    data class HelpArticle(val id: String) : ShellScreen
    data object EditProfile : ShellScreen
    data object NotificationPrefs : ShellScreen
    data object Notifications : ShellScreen
    data object StudioNew : ShellScreen
    data class NewDrop(val media: DropMedia) : ShellScreen
    data class StudioEditor(val draft: StudioDraft) : ShellScreen
}
