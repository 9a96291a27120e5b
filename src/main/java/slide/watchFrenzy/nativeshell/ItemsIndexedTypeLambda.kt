/*
 * Reads items[index], throwing when out of range, and always returns null.
 */
package slide.watchFrenzy.nativeshell

class ItemsIndexedTypeLambda(private val items: List<Any?>) :  Function1<Int, Any?>{
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
