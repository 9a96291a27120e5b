package slide.watchFrenzy.nativeshell

/** A live-wallpaper scene: its slug and the dial placement (x, y, rx, ry, rot, up). */
internal class LwpScene(val slug: String, val dial: List<Float>) {
    /**
     * Built from the slug on each read, so the same slug always gives the same background path.
     */
    val bgUrl get() = "https://cdn.watchapp.example/lwp/scenes/${slug}_bg.webp"
}
