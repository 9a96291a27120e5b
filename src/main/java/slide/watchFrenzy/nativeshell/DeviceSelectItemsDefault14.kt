/*
 * Adapts a per-item content-type function to an index-based one through items[it]; the result may
 * be null.
 */
package slide.watchFrenzy.nativeshell

import kotlin.jvm.internal.Lambda

internal class DeviceSelectItemsDefault14<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(it: Int) =
        contentType(items[it])
}
