package slide.watchFrenzy.nativeshell

import kotlin.jvm.internal.Lambda

// Default content type: every item maps to null.
internal object DeviceSelectItemsDefault1 : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * The argument is ignored, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? =
        null
}
