package slide.watchFrenzy.nativeshell

import slide.watchFrenzy.nativeshell.TabIcons.circle
import slide.watchFrenzy.nativeshell.TabIcons.rr
import slide.watchFrenzy.nativeshell.TabIcons.solid

/** Glyphs of the studio's dropdown menus, drawn like [TabIcons]. */
object MenuIcons {
    // a pencil leaning right, with its tip at the lower left
    val pencil = solid("Pencil", "M3 17.3V21h3.7L17.8 9.9l-3.7-3.7z", "M20.7 7c.4-.4.4-1 0-1.4l-2.3-2.3c-.4-.4-1-.4-1.4 0l-1.8 1.8 3.7 3.7z")

    // a bin with a lid
    val trash = solid("Trash", "M6 7h12l-1 14H7z", "M4 4h5l1-1h4l1 1h5v2H4z")

    // an i in a ring
    val details = solid("Details", circle(12f, 12f, 10f) + circle(12f, 12f, 8.2f), "M11 10h2v7h-2z", circle(12f, 7.5f, 1.2f))

    // two overlapping sheets
    val copy = solid("Copy", rr(8f, 8f, 21f, 21f, 2f) + rr(9.8f, 9.8f, 19.2f, 19.2f, 1f), "M4 3h11v2H5v10H3V4a1 1 0 0 1 1-1z")
}
