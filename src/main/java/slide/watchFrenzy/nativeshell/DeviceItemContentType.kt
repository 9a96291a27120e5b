/*
 * Maps a grid index to a content type by applying contentType to the device at that index in
 * items.
 */
package slide.watchFrenzy.nativeshell

internal class DeviceItemContentType(
    private val contentType: Function1<OnboardDevice?, Any?>,
    private val items: List<OnboardDevice>,
) : Function1<Int, Any?> {
        override fun invoke(index: Int): Any? {
            return contentType.invoke(items.get(index))
        }
    }
