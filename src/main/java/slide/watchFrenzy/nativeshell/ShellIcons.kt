package slide.watchFrenzy.nativeshell

import slide.watchFrenzy.nativeshell.TabIcons.circle
import slide.watchFrenzy.nativeshell.TabIcons.rr
import slide.watchFrenzy.nativeshell.TabIcons.solid

/** The shell's other glyphs, drawn like [TabIcons]: solid 24dp paths, even-odd within one string. */
object ShellIcons {

    // magnifier: a ring and a handle
    val search = solid("Search", circle(10.5f, 10.5f, 7f) + circle(10.5f, 10.5f, 4.8f), "M15.2 16.8l1.6-1.6 5 5-1.6 1.6z")

    /**
     * Two 1.8-wide arms meet at the point (19.6, 12).
     */
    val chevronRight = solid("ChevronRight", "M8.6 4.6l1.8-1.8 9.2 9.2-9.2 9.2-1.8-1.8 7.4-7.4z")

    val close = solid("Close",
        "M5.6 4.2L12 10.6l6.4-6.4 1.4 1.4-6.4 6.4 6.4 6.4-1.4 1.4-6.4-6.4-6.4 6.4-1.4-1.4 6.4-6.4-6.4-6.4z")

    // three dots in a row
    val dots = solid("Dots", circle(5f, 12f, 2.2f) + circle(12f, 12f, 2.2f) + circle(19f, 12f, 2.2f))

    // a ring with an equator and a meridian
    val globe = solid("Globe", circle(12f, 12f, 10f) + circle(12f, 12f, 8.2f), rr(2.5f, 11.1f, 21.5f, 12.9f, 0.9f),
        "M7.5,12a4.5,10 0 1,0 9,0a4.5,10 0 1,0 -9,0ZM9.3,12a2.7,8.2 0 1,0 5.4,0a2.7,8.2 0 1,0 -5.4,0Z")

    // social marks: a letter f, a camera outline, a letter X
    val facebook = solid("Facebook",
        "M10 22v-8.5H7V10h3V7a4 4 0 0 1 4-4h3v3.5h-2.5a1 1 0 0 0-1 1V10h3.5l-.5 3.5h-3V22z")
    /**
     * The outer square (18 wide) minus the inner (14 wide) leaves a frame 2 units thick. The lens
     * ring is 4.5 − 2.7 = 1.8 thick, and the last circle is a solid dot.
     */
    val instagram = solid("Instagram", rr(3f, 3f, 21f, 21f, 5.5f) + rr(5f, 5f, 19f, 19f, 4f),
        circle(12f, 12f, 4.5f) + circle(12f, 12f, 2.7f), circle(17.3f, 6.7f, 1.2f))
    /**
     * The strokes are separate strings, so where they overlap they stay filled instead of
     * cancelling under even-odd.
     */
    val x = solid("X", "M3.5 3h5l12 18h-5z", "M17.5 3h2.6l-6.6 7.6-1.3-1.9z", "M3.5 21l6.8-7.8 1.3 1.9-5.5 5.9z")

    // an arrow leaving a tray, and one entering it
    val share = solid("Share", "M12 2l5 5-1.4 1.4L13 5.8V15h-2V5.8L8.4 8.4 7 7z", "M4 12h2v7h12v-7h2v9H4z")
    val download = solid("Download", "M11 3h2v9.2l2.6-2.6L17 11l-5 5-5-5 1.4-1.4 2.6 2.6z", "M4 15h2v4h12v-4h2v6H4z")

    /**
     * Shares the tab bar's watch glyph.
     */
    val watch = TabIcons.watch

    /**
     * Four 7.5-unit tiles with a 3-unit gap between them.
     */
    val grid = solid("Grid", rr(3f, 3f, 10.5f, 10.5f, 1.5f), rr(13.5f, 3f, 21f, 10.5f, 1.5f),
        rr(3f, 13.5f, 10.5f, 21f, 1.5f), rr(13.5f, 13.5f, 21f, 21f, 1.5f))

    // people: a head over shoulders
    val profile = solid("Profile", circle(12f, 8f, 4.5f), "M3.5 21a8.5 7 0 0 1 17 0z")
    /**
     * Each figure is its own string, so the overlapping shoulders stay filled.
     */
    val users = solid("Users", circle(8f, 8f, 3.5f), "M1.5 20a6.5 6 0 0 1 13 0z", circle(16f, 8f, 3.5f),
        "M9.5 20a6.5 6 0 0 1 13 0z")
    /**
     * The check mark is a separate string beside the figure.
     */
    val following = solid("Following", circle(9f, 8f, 4f), "M2 21a7 6.5 0 0 1 14 0z",
        "M15.5 11.5l1.4-1.4 1.6 1.6 3.6-3.6 1.4 1.4-5 5z")

    // a page with two punched lines
    val document = solid("Document", "M5 2h9l5 5v15H5z" + rr(8f, 11f, 16f, 12.6f, 0.8f) + rr(8f, 15f, 16f, 16.6f, 0.8f))

    // a door frame with an arrow out of it, and one into it
    val logOut = solid("LogOut", "M3 3h9v2H5v14h7v2H3z", "M15 7l5 5-5 5-1.4-1.4 2.6-2.6H9v-2h7.2l-2.6-2.6z")
    /**
     * logOut mirrored: the frame is on the right and the arrow points into it.
     */
    val logIn = solid("LogIn", "M12 3h9v18h-9v-2h7V5h-7z", "M10 7l5 5-5 5-1.4-1.4 2.6-2.6H3v-2h8.2L8.6 8.4z")

    // a disc with a punched question mark
    val help = solid("Help", circle(12f, 12f, 10f) + rr(11f, 15.5f, 13f, 17.5f, 0.9f) +
        "M8.8 9.5a3.2 3.2 0 1 1 4.2 3V14h-2v-3.2h.6a1.3 1.3 0 1 0-.8-1.3z")

    // a coin with a punched S and its two ticks
    val dollar = solid("Dollar", circle(12f, 12f, 10f) + rr(11f, 4.5f, 13f, 6.8f, 0.4f) + rr(11f, 17.2f, 13f, 19.5f, 0.4f) +
        "M15 7v2h-4.5a1 1 0 0 0 0 2h3a3 3 0 0 1 0 6H9v-2h4.5a1 1 0 0 0 0-2h-3a3 3 0 0 1 0-6z")

    val bag = solid("Bag", "M4 8h16l-1 13H5z", "M8 8V7a4 4 0 0 1 8 0v1h-2V7a2 2 0 0 0-4 0v1z")

    val star = solid("Star", "M12 2l2.9 6.3 6.9.8-5.1 4.7 1.4 6.8L12 17.2l-6.1 3.4 1.4-6.8-5.1-4.7 6.9-.8z")

    // a ring with eight teeth
    val settings = solid("Settings", circle(12f, 12f, 7.5f) + circle(12f, 12f, 3f),
        rr(10.5f, 1.5f, 13.5f, 5f, 0.8f), rr(10.5f, 19f, 13.5f, 22.5f, 0.8f),
        rr(1.5f, 10.5f, 5f, 13.5f, 0.8f), rr(19f, 10.5f, 22.5f, 13.5f, 0.8f),
        "M4.2 6.3l2.1-2.1 2.5 2.5-2.1 2.1z", "M17.7 4.2l2.1 2.1-2.5 2.5-2.1-2.1z",
        "M6.3 19.8l-2.1-2.1 2.5-2.5 2.1 2.1z", "M19.8 17.7l-2.1 2.1-2.5-2.5 2.1-2.1z")

    /**
     * The wheels are separate strings, so where they overlap the body they stay solid.
     */
    val car = solid("Car", rr(2f, 10f, 22f, 17f, 2f), "M6 10l2-5h8l2 5z", circle(7f, 18f, 2.2f), circle(17f, 18f, 2.2f))

    // a round speech bubble with a tail
    val messageCircle = solid("MessageCircle", circle(12f, 11.5f, 9.5f), "M3.5 21.5l1.5-5 3.5 3.5z")

    val send = solid("Send", "M2 11l20-9-9 20-2.2-8.8z")

    // a solid sheet over the outline of another
    val copy = solid("Copy", rr(9f, 9f, 21f, 21f, 2f), "M3 3h12v4h-2V5H5v8h2v2H3z")

    // a ring and a shaft with two teeth
    val key = solid("Key", circle(7.5f, 12f, 5f) + circle(7.5f, 12f, 2f), rr(11.5f, 11f, 22f, 13f, 0.5f),
        rr(17f, 12f, 19f, 16f, 0.5f), rr(20f, 12f, 22f, 15f, 0.5f))

    /**
     * The body and the clapper are separate strings.
     */
    val bell = solid("Bell",
        "M12 2a1.5 1.5 0 0 1 1.5 1.5v.7a6.5 6.5 0 0 1 5 6.3V15l2 3v1h-17v-1l2-3v-4.5a6.5 6.5 0 0 1 5-6.3v-.7A1.5 1.5 0 0 1 12 2z",
        "M9.5 20.5h5a2.5 2.5 0 0 1-5 0z")
}
