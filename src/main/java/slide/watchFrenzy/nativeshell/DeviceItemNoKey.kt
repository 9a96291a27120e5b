package slide.watchFrenzy.nativeshell

/**
 * Supplies null for every item, whatever the argument.
 */
internal object DeviceItemNoKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null // No content type for this item
    }
}
