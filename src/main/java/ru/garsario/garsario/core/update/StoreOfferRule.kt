package ru.garsario.garsario.core.update

object StoreOfferRule {
    /** An unrequested offer requires at least this many days of staleness. */
    const val MIN_STALENESS_DAYS = 2
    /**
     * Unknown staleness counts as two days. An explicit request bypasses the once-per-run and
     * staleness limits.
     */
    fun shouldOffer(state: StoreUpdateState, userAsked: Boolean, offeredThisRun: Boolean): Boolean =
        state.available && !state.downloading && !state.downloaded &&
            (userAsked ||
                (!offeredThisRun && (state.stalenessDays ?: MIN_STALENESS_DAYS) >= MIN_STALENESS_DAYS))
}
