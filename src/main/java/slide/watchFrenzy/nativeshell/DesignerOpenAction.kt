package slide.watchFrenzy.nativeshell

// Opens the profile screen of the given designer.
private class DesignerOpenAction(private val nav: ShellNav, private val d: Designer) :
    Function0<Unit> {
    override fun invoke() {
        // Both the id and the name are passed on to the profile screen.
        nav.push(ShellScreen.User(d.userId, d.username))
    }
}
