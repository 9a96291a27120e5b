/*
 * Turns a grid index into a content type by looking up that device and applying contentType to it.
 */
package slide.watchFrenzy.nativeshell

class SelectStepContentType4(private val contentType: (OnboardDevice) -> Any?, private val devices: List<OnboardDevice>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(devices[index])
    }
}
