/*
 * Turns a grid index into an item key by passing the device at that index to key.
 */
package slide.watchFrenzy.nativeshell

internal class DeviceItemKey(
    private val key: Function1<OnboardDevice?, Any?>,
    private val items: List<OnboardDevice>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
