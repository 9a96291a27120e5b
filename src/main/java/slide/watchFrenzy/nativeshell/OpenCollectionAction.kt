/*
 * A no-argument action that pushes a grid screen whose source is the collection's slug and whose
 * title is its name.
 */
package slide.watchFrenzy.nativeshell

private class OpenCollectionAction(
    private val nav: ShellNav,
    private val collection: ProfileCollection
) : () -> Unit {
    override fun invoke() = nav.push(
        ShellScreen.Grid(collection.name, GridSource.Collection(collection.slug))
    )
}
