/*
 * Turns a grid index into the item key that key returns for that device.
 */
package slide.watchFrenzy.nativeshell

class SelectStepKey2(private val key: (OnboardDevice) -> Any, private val devices: List<OnboardDevice>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(devices[index])
    }
}
