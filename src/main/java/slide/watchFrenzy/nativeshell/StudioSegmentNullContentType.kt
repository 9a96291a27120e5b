package slide.watchFrenzy.nativeshell

/** Default `contentType` of the segment grid `items` — an always-null lambda. */
internal val StudioSegmentNullContentType: (StudioSegmentPreset) -> Nothing? = { null }
