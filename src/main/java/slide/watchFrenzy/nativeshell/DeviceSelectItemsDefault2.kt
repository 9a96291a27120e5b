/*
 * Adapts a per-item key function to an index-based one by looking up items[it].
 */
package slide.watchFrenzy.nativeshell

import kotlin.jvm.internal.Lambda

internal class DeviceSelectItemsDefault2<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(it: Int) =
        key(items[it])
}
