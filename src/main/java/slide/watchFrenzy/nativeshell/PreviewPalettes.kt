package slide.watchFrenzy.nativeshell

/** The accent colours a face preview offers (plain RGB), light to dark. */
internal val PREVIEW_SWATCHES: List<Int> = listOf(
    0xFFFFFF, 0xFFD60A, 0xFF9F0A, 0xFF453A, 0xFF375F, 0xBF5AF2,
    0x5E5CE6, 0x0A84FF, 0x64D2FF, 0x30D158, 0x8E8E93, 0x3A3A3C, 0x1C1C1E, 0x000000,
)

/** The swatches too dark to see on the black sheet without an outline. */
internal val DARK_SWATCHES: Set<Int> = PREVIEW_SWATCHES.filter { c ->
    (0.2126 * (c shr 16 and 0xFF) + 0.7152 * (c shr 8 and 0xFF) + 0.0722 * (c and 0xFF)) < 64
}.toSet()

/** Live-wallpaper scenes of the scene index light enough for a dark dial (slugs). */
internal val BRIGHT_SCENES: Set<String> = setOf("beach", "desk", "cafe", "park", "snow", "studio")
