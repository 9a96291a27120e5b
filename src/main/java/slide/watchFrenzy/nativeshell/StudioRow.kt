/*
 * Builds the ordered list of inspector rows for a watch-face node from its type and current
 * attribute values, and supplies the helpers that tie each row to the attribute it edits. rows()
 * lays out header rows, shared geometry rows and type-specific rows, then merges rows from
 * StudioCatalog and a few fallback rows. One set of already shown keys means catalog and fallback
 * rows never repeat a key that is already on screen, even inside cards. Rows that follow a Section
 * marker in the type-specific part are then folded into Cards. getKey, ambientKey and ambientRow
 * translate a row into its attribute key or its Ambient counterpart, and companions lists the
 * extra attribute writes that go with setting a key to a value.
 */
package slide.watchFrenzy.nativeshell

/** One row in the Studio inspector for a watch-face node. The companion builds the rows
 *  for a node and maps each row to the attribute key it edits. */
sealed interface StudioRow {
    /**
     * Text shown for the row; Card uses an empty label, and ambientRow replaces it when it copies
     * a Stepper or Colour to an Ambient key.
     */
    val label: String

    /**
     * Numeric row bounded by min and max, with def as the starting value; ambientRow replaces def
     * with the node's current value of the mirrored attribute. Ranges differ per key in rows(),
     * e.g. opacity 0..100 with def 100 and position -2000..2000 with def 0.
     */
    data class Stepper(
        override val label: String,
        val key: String,
        val min: Float,
        val max: Float,
        val def: Float,
    ) : StudioRow
    /**
     * Formula, Colour, Choice, Font and ListRow each edit the attribute named by key, which getKey
     * returns unchanged; Choice also carries a default value in def.
     */
    data class Formula(override val label: String, val key: String) : StudioRow
    data class Colour(override val label: String, val key: String) : StudioRow
    data class Choice(override val label: String, val key: String, val def: String) : StudioRow
    data class Font(override val label: String, val key: String) : StudioRow
    data class ListRow(override val label: String, val key: String, val spec: String) : StudioRow
    data class Action(override val label: String, val id: String) : StudioRow
    /**
     * Section is a header marker with no key; rows() uses it to decide where catalog rows are
     * inserted and which following rows are folded into a Card.
     */
    data class Section(override val label: String) : StudioRow
    /**
     * Image has no key, so getKey returns null for it and it never enters the shown-keys set.
     */
    data object Image : StudioRow { override val label = "Change Image" }

    /**
     * getKey reports this row as "alignment".
     */
    data object Alignment : StudioRow { override val label = "Alignment" }

    /** A group of rows shown together. */
    data class Card(val rows: List<StudioRow>) : StudioRow { override val label = "" }

    /**
     * The type sets below are matched against the node's "type" attribute; a node without one is
     * treated as the empty type and matches none of them.
     */
    companion object {
        /** Text node types. */
        val TEXT = setOf("text", "text_curved", "text_ring")

        /** Node types that get width and height steppers. */
        val SIZED = setOf(
            "image", "image_cond", "image_tap", "gif", "shape",
            "rounded", "svg", "progress", "photo_slot", "chart", "segments",
            "sunarc", "daylight", "complication", "complication_text", "complication_image",
        )

        /** Node types that get the alignment row. */
        val ALIGN = setOf(
            "text", "image", "image_cond", "image_tap", "gif", "shape",
            "text_curved", "rounded", "ring", "svg",
        )

        /** Node types whose main `color` row has an `Ambient.color` counterpart. */
        val COLOR_DIM = setOf(
            "text", "bitmap_text", "text_ring", "text_curved", "image",
            "gif", "image_cond", "image_tap", "shape", "svg", "rounded",
            "markers",
        )

        /** Node types that get the skew steppers. */
        val SKEW = setOf(
            "image", "image_cond", "gif", "text", "text_curved", "text_ring",
            "bitmap_text", "shape", "rounded", "svg", "markers", "markers_hm",
            "progress", "hr_zone", "hr_chart", "chart", "calendar", "series",
        )

        /** Node types that get the animation scale steppers. */
        private val ANIM_SCALE = setOf(
            "text", "text_curved", "text_ring", "bitmap_text", "rounded", "markers",
            "markers_hm", "ring", "ring_image", "progress", "progress_image",
        )

        /** Attribute keys written as companions of other attributes. */
        val FORCED_COMPANIONS = setOf(
            "path", "sunarc_bg_type", "sunarc_bg_gradient", "bottom_opacity",
            "sunarc_smoothness", "sunarc_margin", "sunarc_h_margin",
        )

        /** Builds the inspector rows for a node: type-specific rows, the common geometry rows,
         *  the catalog properties not shown yet, then fallback rows. */
        fun rows(l: XNode, apple: Boolean = false): List<StudioRow> {
            val rows = mutableListOf<StudioRow>()
            // A missing type becomes "", which matches no branch in either when except the final
            // else, so such a node gets the common rows, a Color row and the catalog and fallback
            // rows.
            val t = l.get("type") ?: ""

            // Header rows go before the shared position rows, so text content, fonts and images
            // sit at the top of the inspector.
            when (t) {
                "image_cond" -> rows.add(Image)
                "text_curved" -> { rows.add(Formula("Text", "text")); rows.add(Stepper("Text Size", "text_size", 1f, 1000f, 40f))
                    rows.add(Stepper("Radius", "radius", 0f, 2000f, 200f)); rows.add(Choice("Curve Direction", "curve_dir", "Up")) }
                "photo_slot" -> rows.add(Action("Placeholder Photo", "photo"))
                "gif" -> rows.add(Image)
                "text" -> rows.add(Formula("Text", "text"))
                "image" -> rows.add(Image)
                "bitmap_text" -> {
                    rows.add(Formula("Text", "text"))
                    rows.add(Font("Bitmap Font", "font"))
                    rows.add(Stepper("Font Size", "text_size", 1f, 1000f, 36f))
                }
            }

            // Position and opacity rows are added for every node, and rotation for every type
            // except ring.
            rows.add(Stepper("Position X", "x", -2000f, 2000f, 0f))
            rows.add(Stepper("Position Y", "y", -2000f, 2000f, 0f))
            // Rings skip the shared rotation because the ring branch below adds its own Rotation
            // stepper inside its Progress section; adding both would give two rows with the same
            // key.
            if (t != "ring") rows.add(Stepper("Rotation", "rotation", -360f, 360f, 0f))
            rows.add(Stepper("Opacity", "opacity", 0f, 100f, 100f))
            // A type outside SIZED still gets width and height once the node carries a width
            // attribute; a SIZED type with no width still shows both steppers at their default of
            // 100.
            if (t in SIZED || l.get("width") != null) {
                rows.add(Stepper("Width", "width", 0f, 4000f, 100f))
                rows.add(Stepper("Height", "height", 0f, 4000f, 100f))
            }
            // Alignment goes to the ALIGN types plus bitmap_text and complication_text, which are
            // not in that set.
            if (t in ALIGN || t == "bitmap_text" || t == "complication_text") rows.add(Alignment)

            // coreCount marks where the type-specific tail begins; section lookup and card
            // grouping below only look at rows from this index on, so the shared rows are never
            // moved or wrapped.
            val coreCount = rows.size
            // Each type adds its own rows, some split by Section markers; addColour always writes
            // the key "color", so labels such as Tint or Arc Color differ while the edited
            // attribute stays the same.
            when (t) {
                "sunarc" -> { rows.add(Section("Arc")); rows.add(Stepper("Arc Thickness", "line_width", 1f, 50f, 4f))
                    // Sunarc has no "Colors" section, so catalog colour and opacity rows fall back
                    // to the end of its first section, Arc.
                    addColour(rows, "Arc Color"); rows.add(Section("Sun")); rows.add(Stepper("Sun Size", "radius", 2f, 100f, 14f))
                    rows.add(Colour("Sun Color", "color2")); rows.add(Section("Background")); rows.add(Choice("Background", "sunarc_bg_color", "night")) }
                "complication" -> rows.add(Choice("Default Provider", "defaultProvider", "EMPTY"))
                "complication_text" -> rows.add(Stepper("Font Size", "text_size", 1f, 200f, 18f))
                "chart" -> { rows.add(Section("Chart Properties")); rows.add(Choice("Chart Type", "chart_type", "line"))
                    rows.add(Choice("Data Source", "data_points", "{!wf_h}")); rows.add(Section("Gradient")); addColour(rows, "Top Color")
                    rows.add(Stepper("Top Opacity", "top_opacity", 0f, 100f, 100f)); rows.add(Colour("Bottom Color", "color2"))
                    rows.add(Stepper("Bottom Opacity", "bottom_opacity", 0f, 100f, 0f))
                    // The Line section stays unless chart_type is exactly "bar", so a node with no
                    // chart_type also gets it.
                    if (l.get("chart_type") != "bar") { rows.add(Section("Line")); rows.add(Colour("Line Color", "color3")); rows.add(Stepper("Line Width", "line_width", 0f, 100f, 13f))
                        rows.add(Colour("Marker Color", "color4")); rows.add(Stepper("Marker Size", "marker_size", 0f, 100f, 15f)) } }
                "ring" -> { rows.add(Section("Ring Properties")); rows.add(Stepper("Outer Radius", "radius_outer", 0f, 2000f, 182f))
                    rows.add(Stepper("Inner Radius", "radius_inner", 0f, 2000f, 139f)); rows.add(Section("Progress"))
                    rows.add(Stepper("Progress Angle", "angle", -360f, 360f, 270f)); rows.add(Action("Range", "ringrange")); rows.add(Stepper("Rotation", "rotation", -360f, 360f, 0f))
                    rows.add(Stepper("Total Angle", "angle_total", 0f, 360f, 360f)); rows.add(Choice("End Style", "end_style", "round"))
                    rows.add(Choice("Direction", "is_clockwise", "Y")); rows.add(Section("Colors")); addColour(rows, "Start Color")
                    rows.add(Colour("End Color", "color2")); rows.add(Colour("Outside Color", "color3")) }
                "progress" -> { rows.add(Section("Progress")); rows.add(Stepper("Percent Complete", "pct_complete", 0f, 100f, 60f))
                    rows.add(Stepper("Margin", "margin", 0f, 500f, 10f)); rows.add(Stepper("Corner Radius", "radius", 0f, 1000f, 50f))
                    rows.add(Choice("End Style", "end_style", "round")); rows.add(Section("Colors")); addColour(rows, "Start Color")
                    rows.add(Colour("End Color", "color2")); rows.add(Colour("Background Color", "color3")); rows.add(Colour("Outer Color", "color4")) }
                "series" -> { rows.add(Section("Series"))
                    // Series settings are wrapped in Cards right away; the grouping pass below
                    // keeps such Cards as they are and ends any pending group at them.
                    rows.add(Card(listOf(Choice("Series Type", "series", "ddw"), Choice("Orientation", "orientation", "v"),
                        Choice("Current Position", "current_pos", "m"), Stepper("Spacing", "spacing", -200f, 500f, 10f),
                        Choice("Text Transform", "transform", "n"))))
                    rows.add(Section("Current Item (highlighted)"))
                    rows.add(Card(listOf(Font("Font", "font"), Stepper("Text Size", "text_size", 1f, 500f, 30f), Colour("Color", "color"))))
                    rows.add(Section("Other Items"))
                    rows.add(Card(listOf(Font("Font", "font2"), Stepper("Text Size", "text_size2", 1f, 500f, 20f), Colour("Color", "color2")))) }
                "calendar" -> { rows.add(Section("Calendar")); rows.add(Font("Header Font", "font")); rows.add(Font("Day Font", "font2"))
                    rows.add(Stepper("Text Size", "text_size", 1f, 200f, 20f)); rows.add(Choice("Text Transform", "transform", "n"))
                    rows.add(Stepper("Margin X", "margin_x", 0f, 200f, 36f)); rows.add(Stepper("Margin Y", "margin_y", 0f, 200f, 20f))
                    rows.add(Choice("Week Starts On", "dow_start", "1")); rows.add(Stepper("Header Letters", "no_letters_header", 1f, 3f, 1f))
                    rows.add(Stepper("Past Day Opacity", "outside_opacity", 0f, 100f, 60f)); rows.add(Section("Colors")); addColour(rows, "Header Color")
                    rows.add(Colour("Day Color / Today Pill", "color2")) }
                "group", "svg" -> {}
                "image" -> addColour(rows, "Tint")
                "gif" -> addColour(rows, "Tint")
                "image_cond" -> addColour(rows, "Tint")
                "markers" -> { rows.add(Stepper("Radius", "radius", 0f, 2000f, 200f)); rows.add(Section("Markers"))
                    rows.add(Stepper("Width", "m_width", 1f, 500f, 10f)); rows.add(Stepper("Height", "m_height", 1f, 500f, 35f))
                    rows.add(Stepper("Count", "m_count", 1f, 360f, 12f)); addColour(rows); rows.add(Choice("Markers Shape", "shape", "Square"))
                    rows.add(Choice("Markers Layout", "markers_shape", "Circle")) }
                "markers_hm" -> { rows.add(Stepper("Radius", "radius", 0f, 2000f, 222f)); rows.add(Section("Marker Types"))
                    rows.add(Choice("Hour Markers", "m_hour", "Medium")); rows.add(Choice("Minute Markers", "m_minute", "Medium"))
                    rows.add(Section("Colors")); addColour(rows, "Hour Color"); rows.add(Colour("Minute Color", "color2")) }
                "segments" -> { if (l.get("segmentation") == "reveal") { rows.add(Section("Reveal")); rows.add(Choice("Direction", "reveal_direction", "CW"))
                        rows.add(Stepper("Segments", "reveal_count", 2f, 120f, 12f)) }
                    rows.add(Section("Progress")); rows.add(Stepper("Percent Complete", "pct_complete", 0f, 100f, 60f))
                    rows.add(Section("Colors")); addColour(rows, "Active Color"); rows.add(Colour("Inactive Color", "color2"))
                    rows.add(Stepper("Inactive Opacity", "outside_opacity", 0f, 100f, 100f)) }
                "shape" -> { rows.add(Choice("Shape Type", "shape", "Circle")); addColour(rows) }
                "daylight" -> { rows.add(Section("Day/Night Line")); addColour(rows, "Line Color"); rows.add(Stepper("Line Thickness", "line_width", 0f, 20f, 2f))
                    rows.add(Stepper("Night Shade", "daylight_night_shade", 0f, 100f, 50f)); rows.add(Section("Sun"))
                    rows.add(Stepper("Sun Size", "radius", 1f, 100f, 14f)); rows.add(Colour("Sun Color", "color2")); rows.add(Section("Background"))
                    rows.add(Choice("Map", "daylight_map", "map1")) }
                "text" -> { rows.add(Font("Font", "font")); rows.add(Stepper("Font Size", "text_size", 1f, 1000f, 36f)); addColour(rows); rows.add(Choice("Text Transform", "transform", "n"))
                    // With shadow "Drop" the shadow choice and its parameters share one Card; any
                    // other value, including none, shows the choice alone. The card's defaults
                    // match the values companions writes for "Drop".
                    if (l.get("shadow") != "Drop") rows.add(Choice("Text Shadow", "shadow", ""))
                    else { rows.add(Card(listOf(Choice("Text Shadow", "shadow", ""), Colour("Color", "w_color"), Stepper("Distance", "w_distance", 0f, 200f, 4f),
                        Stepper("Angle", "w_angle", 0f, 360f, 135f), Stepper("Opacity", "w_opacity", 0f, 100f, 100f)))) }
                    // The outline card appears for both "Outline" and "Glow"; its Size default of
                    // 4 matches what companions writes for Outline, while Glow gets 20 there.
                    if (l.get("outline") != "Outline" && l.get("outline") != "Glow") rows.add(Choice("Text Outline", "outline", ""))
                    else { rows.add(Card(listOf(Choice("Text Outline", "outline", ""), Colour("Color", "o_color"), Stepper("Size", "o_size", 0f, 100f, 4f),
                        Stepper("Opacity", "o_opacity", 0f, 100f, 100f)))) } }
                "text_ring" -> { rows.add(Stepper("Text Size", "text_size", 1f, 1000f, 36f)); rows.add(Stepper("Radius", "radius", 0f, 2000f, 200f))
                    rows.add(Choice("Ring Type", "ring_type", "1-12")); rows.add(Choice("Text Rotation", "rotated_text", "n"))
                    rows.add(Stepper("Start Angle", "angle_start", 0f, 360f, 0f)); rows.add(Stepper("End Angle", "angle_end", 0f, 360f, 360f)) }
                "rounded" -> { rows.add(Stepper("Corner Radius", "radius", 0f, 1000f, 20f)); addColour(rows) }
                else -> addColour(rows)
            }
            // Cards count with their child rows.
            fun flat(r: StudioRow): List<StudioRow> = if (r is Card) r.rows else listOf(r)

            // Keys already on screen, including those inside Cards; keyless rows (Image, Section,
            // Card itself) add nothing. Every later stage adds to this set, so it also keeps the
            // later stages from repeating each other.
            val have: MutableSet<String> = rows.flatMap { flat(it) }.mapNotNull { getKey(it) }.toMutableSet()
            // Catalog properties whose keys are not shown yet.
            val props = StudioCatalog.propRows(t, l, apple, false).filter { r ->
                val k = getKey(r) ?: return@filter false
                // have.add is both test and record: it returns false for a key already shown or
                // already taken by an earlier catalog row, so the first occurrence wins; rows
                // without a key were dropped just above.
                have.add(k)
            }

            // When the type rows open sections, catalog props go inside them: colours and
            // opacity rows at the end of the "Colors" section (else the first section), the
            // rest at the end of the first section. Text nodes just append them.
            var sectionIdx = (coreCount until rows.size).filter { rows[it] is Section }
            // Example: with sections at indices 10, 13 and 18, where 18 is "Colors", a Colour row
            // gets afterIdx 18 and a radius Stepper gets afterIdx 10.
            if (sectionIdx.isNotEmpty() && t != "text") {
                for (r in props) {
                    val key = getKey(r)
                    val prefersColors = r is Colour || key?.contains("opacity") == true
                    val afterIdx = (if (prefersColors) sectionIdx.firstOrNull { (rows[it] as Section).label == "Colors" } else null)
                        ?: sectionIdx.first()
                    // The row goes just before the next section after afterIdx, i.e. at the end of
                    // that section, or is appended when no section follows. In the example the
                    // Colour row goes to rows.size and the radius row to index 13.
                    val at = sectionIdx.firstOrNull { it > afterIdx } ?: rows.size
                    rows.add(at, r)
                    // Section indices at or after the insertion point move up by one, so later
                    // rows still find the real section headers and land after the rows inserted
                    // before them.
                    sectionIdx = sectionIdx.map { if (it >= at) it + 1 else it }
                }
            } else {
                // Without sections in the tail, and always for text nodes, catalog rows are
                // appended in catalog order.
                rows.addAll(props)
            }

            // Rows that follow a section in the type-specific tail are grouped into a card,
            // up to the next section or card.
            val propTail = rows.subList(coreCount, rows.size).toList()
            // Regrouping only runs when the tail, now including inserted catalog rows, holds a
            // Section; propTail is a copy, so the tail can be cut from rows while it is walked.
            if (propTail.any { it is Section }) {
                // Removes the tail from the end, leaving exactly the first coreCount rows.
                repeat(propTail.size) { rows.removeAt(rows.size - 1) }
                var pending = mutableListOf<StudioRow>()
                var inSection = false
                // Rows collected before the first Section stay loose; after a Section they become
                // one Card. Example: for markers, Radius stays loose, then comes Section Markers,
                // then one Card with width, height, count, colour, both choices and any catalog
                // rows placed there.
                fun flush() {
                    if (pending.isNotEmpty()) {
                        if (inSection) rows.add(Card(pending)) else rows.addAll(pending)
                        pending = mutableListOf()
                    }
                }
                for (r in propTail) when {
                    r is Section -> { flush(); rows.add(r); inSection = true }
                    r is Card -> { flush(); rows.add(r) }
                    else -> pending.add(r)
                }
                // Closes the group after the last section.
                flush()
            }

            // Rows some types always need when they are not present yet.
            if (t in setOf("text_curved", "text_ring", "hr_zone", "complication_text") && have.add("font")) {
                rows.add(Font("Font", "font"))
            }
            if (t in setOf("text_ring", "text_curved", "bitmap_text") && have.add("transform")) {
                rows.add(Choice("Text Transform", "transform", "n"))
            }
            if (t in setOf("text_ring", "text_curved", "svg", "bitmap_text", "complication_text", "complication_image")
                && have.add("color")) {
                addColour(rows)
            }

            // Remaining catalog rows, without ambient and tap action rows.
            val ambient = StudioCatalog.propRows(t, l, apple, true).filter { r ->
                !(getKey(r)?.startsWith("Ambient.") == true || getKey(r) == "tap_action")
            }
            for (r in ambient) {
                val k = getKey(r)
                // Keyless rows and keys already shown are skipped, so a catalog row from the first
                // pass is not repeated.
                if (k == null || !have.add(k)) continue
                // A shader row is grouped with the chosen shader's own rows.
                val extra = if (k == "shader") {
                    l.get("shader")?.takeIf { it.isNotEmpty() }?.let { StudioCatalog.shaderRows(it) }
                        ?.filter { getKey(it)?.let(have::add) == true } ?: emptyList()
                } else emptyList()
                if (extra.isEmpty()) { rows.add(r) } else { rows.add(Card(listOf(r) + extra)) }
            }

            // Gyro and display rows are added only when neither the type rows nor the catalog
            // supplied the key.
            if (have.add("gyro")) rows.add(Stepper("Gyro Effect", "gyro", -600f, 600f, 0f))

            if (have.add("display")) rows.add(Choice("Display Mode", "display", "bd"))
            // Tap Action is added only outside Apple builds and only if no earlier row carries the
            // key.
            if (!apple && have.add("tap_action")) { rows.add(Choice("Tap Action", "tap_action", "")) }

            // Animation scale rows never appear here.
            rows.removeAll { getKey(it)?.let { k -> k == "anim_scale_x" || k == "anim_scale_y" } == true }

            // The result mixes loose rows and Cards; Sections remain only where the type-specific
            // tail had them.
            return rows
        }

        // Adds a colour row for the main `color` attribute.
        private fun addColour(rows: MutableList<StudioRow>, label: String = "Color") {
            // Every colour added here uses the key "color" whatever the label, so the shown-keys
            // set treats Tint, Arc Color and Start Color alike.
            rows.add(Colour(label, "color"))
        }

        // Animation scale and skew steppers, only outside Apple builds.
        fun animScaleRows(l: XNode, apple: Boolean): List<StudioRow> =
            if (apple || (l.get("type") ?: "") !in ANIM_SCALE) emptyList()
            else listOf(
                Stepper("Anim Scale X", "anim_scale_x", 0f, 400f, 100f),
                Stepper("Anim Scale Y", "anim_scale_y", 0f, 400f, 100f),
            )

        /**
         * Returns the two skew steppers, bounded to -89..89, only outside Apple builds and only
         * for SKEW types; a node without a type gets none.
         */
        fun skewRows(l: XNode, apple: Boolean): List<StudioRow> =
            if (apple || (l.get("type") ?: "") !in SKEW) emptyList()
            else listOf(
                Stepper("Skew X", "skew_x", -89f, 89f, 0f),
                Stepper("Skew Y", "skew_y", -89f, 89f, 0f),
            )

        /** The `Ambient.` key that mirrors [row] for a node of [type], or null if there is none. */
        fun ambientKey(type: String, row: StudioRow): String? {
            // Group nodes have no ambient mirrors at all, not even for position.
            if (type == "group") return null
            // Geometry and opacity steppers keep their own key name.
            if (row is Stepper && row.key in setOf("x", "y", "rotation", "opacity", "width", "height")) {
                // Example: a Stepper with key width gives "Ambient.width", while a Stepper with
                // key radius gets no ambient key.
                return "Ambient.${row.key}"
            }
            // Text sizes of text nodes map to Ambient.fontSize.
            if (row is Stepper && row.key == "text_size" &&
                type in setOf("text", "bitmap_text", "text_curved", "text_ring")) return "Ambient.fontSize"
            // The main colour maps to Ambient.color for the types in COLOR_DIM.
            if (row is Colour && row.key == "color" && type in COLOR_DIM) return "Ambient.color"
            // Everything else, such as Choice, Font or the colour of a type outside COLOR_DIM, has
            // no ambient counterpart.
            return null
        }

        /** Copies [row] under the ambient [key] with a matching label; steppers start at the
         *  node's current value of the original attribute. */
        fun ambientRow(row: StudioRow, key: String, l: XNode): StudioRow {
            // Only the five geometry keys get their own labels; Ambient.opacity, Ambient.fontSize
            // and Ambient.color all read just "Ambient".
            val label = when (key) {
                "Ambient.x" -> "Ambient X"; "Ambient.y" -> "Ambient Y"
                "Ambient.rotation" -> "Ambient Rotation"; "Ambient.height" -> "Ambient Height"
                "Ambient.width" -> "Ambient Width"; else -> "Ambient"
            }
            // Example: a node with x = "120" gives an Ambient X stepper starting at 120; a missing
            // or non-numeric x keeps the original def. Row kinds other than Stepper and Colour
            // come back unchanged, keeping their original key.
            return when (row) {
                is Stepper -> row.copy(key = key, label = label, def = l.get(row.key)?.toFloatOrNull() ?: row.def)
                is Colour -> row.copy(key = key, label = label)
                else -> row
            }
        }

        /** The attribute key a row edits; actions get an "@" id, alignment "alignment", and
         *  rows without a key return null. */
        fun getKey(row: StudioRow): String? = when (row) {
            is Stepper -> row.key
            is Formula -> row.key
            is Colour -> row.key
            is Choice -> row.key
            is Font -> row.key
            is ListRow -> row.key
            is Action -> "@${row.id}"
            is Alignment -> "alignment"
            is Image -> null
            is Section -> null
            is Card -> null
        }

        /** Further attribute values that go with setting [key] to [value]. */
        fun companions(key: String, value: String): List<Pair<String, String>> = when {
            // Branches are tested in order and the first match wins; a sunarc_style outside the
            // four presets, like any unknown key, gives an empty list. The sunarc keys written
            // here are listed in FORCED_COMPANIONS.
            key == "sunarc_style" && value == "up" -> listOf(
                "sunarc_smoothness" to "30", "sunarc_margin" to "15", "sunarc_h_margin" to "0")
            key == "sunarc_style" && value == "bell" -> listOf(
                "sunarc_smoothness" to "50", "sunarc_margin" to "15", "sunarc_h_margin" to "0")
            key == "sunarc_style" && value == "plateau" -> listOf(
                "sunarc_smoothness" to "50", "sunarc_margin" to "15", "sunarc_h_margin" to "5")
            key == "sunarc_style" && value == "dome" -> listOf(
                "sunarc_smoothness" to "50", "sunarc_margin" to "5", "sunarc_h_margin" to "20")
            // Any value of sunarc_bg_image, even an empty one, switches the background type to
            // image.
            key == "sunarc_bg_image" -> listOf("sunarc_bg_type" to "image")
            // A chosen text shadow or outline style brings its default parameters.
            key == "shadow" && value == "Drop" -> listOf(
                "w_color" to "b63b3c", "w_distance" to "4", "w_angle" to "135", "w_opacity" to "100")
            key == "outline" && value == "Outline" -> listOf(
                "o_color" to "b63b3c", "o_size" to "4", "o_opacity" to "100")
            // Glow writes the same three outline keys as Outline, but with a larger size.
            key == "outline" && value == "Glow" -> listOf(
                "o_color" to "ff0000", "o_size" to "20", "o_opacity" to "100")
            // The shape choice selects the matching shape image.
            key == "shape" -> listOf("path" to "shape_${value.lowercase()}.png")
            // Choosing a background colour always sets the type to gradient; the gradient pair is
            // added only when StudioCatalog.choiceExtra returns a value, because a null from the
            // let is dropped by listOfNotNull.
            key == "sunarc_bg_color" -> listOfNotNull("sunarc_bg_type" to "gradient",
                StudioCatalog.choiceExtra(key, value)?.let { "sunarc_bg_gradient" to it })
            // Bar charts get a partly opaque bottom.
            key == "chart_type" -> listOf("bottom_opacity" to if (value == "bar") "60" else "0")
            else -> emptyList()
        }
    }
}
