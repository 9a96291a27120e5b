package slide.watchFrenzy.nativeshell

/** Plain-language reason a gate needs unlocking. */
internal class GateReason(
    val label: String,
    val message: String,
    val detail: String,
    val action: String,
    /** The gate's page topic and its long body. */
    val subject: String,
    val body: String,
    /** Optional trailing line shown after the body. */
    val help: String? = null,
)
