package slide.watchFrenzy.nativeshell

// Payout = BASE_PAY plus the bonus of every milestone the view count has reached.
internal object CreatorRewards {
    const val BASE_MIN_VIEWS = 40_000
    const val BASE_PAY = 20

    /**
     * Pairs of view threshold to bonus, checked independently with >=, so order does not affect
     * the sum.
     */
    val tiers = listOf(100_000 to 30, 500_000 to 50, 1_000_000 to 100, 2_000_000 to 300)

    const val FORM_URL = "https://docs.google.com/forms/d/e/EXAMPLE_FORM_ID/viewform"

    // Total earnings for a given view count (0 if not yet eligible).
    fun total(views: Int): Int = if (views < BASE_MIN_VIEWS) 0 else {
        // Milestones add up cumulatively. For example, 600,000 views gives 20 + 30 + 50 = 100, and
        // 39,999 views gives 0.
        BASE_PAY + tiers.filter { views >= it.first }.sumOf { it.second }
    }

    fun format(views: Int): String = when {
        views >= 1_000_000 -> {
            val millions = views / 1_000_000.0
            // Whole millions drop the decimal, so 2,000,000 shows as "2M" and 1,250,000 as "1.3M".
            if (millions % 1.0 == 0.0) "${millions.toInt()}M" else "%.1fM".format(millions)
        }
        // Integer division truncates, so 1,999 shows as "1K" and 999,999 as "999K".
        views >= 1_000 -> "${views / 1_000}K"
        else -> "$views"
    }
}
