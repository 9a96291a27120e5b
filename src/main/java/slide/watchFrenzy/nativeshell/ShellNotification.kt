package slide.watchFrenzy.nativeshell

// A single notification entry.
data class ShellNotification(
    val id: String,
    val type: String,
    val title: String,
    val read: Boolean,
    val createdAt: String,
    val actorId: String,
    val actorName: String,
    val itemId: String,
    val itemName: String,
    val itemShape: String = "",
)
