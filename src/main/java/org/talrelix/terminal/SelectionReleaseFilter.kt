package org.talrelix.terminal

/**
 * Keeps a short history of distinct values with the time each was recorded, so that the value
 * committed on release can be taken from slightly before the release instant instead of the
 * very last recorded one.
 */
class SelectionReleaseFilter<T>(private val capacity: Int = 5) {
    private data class Sample<T>(val value: T, val timeMillis: Long)

    private val samples = ArrayDeque<Sample<T>>()

    fun record(value: T, timeMillis: Long) {
        /**
         * Consecutive duplicates are skipped, so each sample's time is when that value first
         * appeared.
         */
        if (samples.lastOrNull()?.value == value) return
        samples.addLast(Sample(value, timeMillis))
        /**
         * Only the newest [capacity] distinct values are kept.
         */
        if (samples.size > capacity) {
            samples.removeFirst()
        }
    }

    /**
     * Returns the recorded value to commit at [timeMillis]. Finds the latest sample that is at
     * least 150 ms old at release; if it is not the last sample and was recorded more than 350 ms
     * before release, its value is returned, otherwise the last sample's value.
     */
    fun resultAtRelease(timeMillis: Long): T? {
        if (samples.isEmpty()) return null
        val list = samples.toList()
        val targetIndex = list.indexOfLast { timeMillis - it.timeMillis >= 150 }
        // A target that is missing or already the last sample means nothing older is worth
        // restoring.
        if (targetIndex !in 0 until list.lastIndex) return list.last().value
        // Example: release at 1000 with samples at 500 and 950 picks 500 (500 ms old), so 500's
        // value wins.
        val carryOver = timeMillis - list[targetIndex].timeMillis > 350
        return if (carryOver) list[targetIndex].value else list.last().value
    }
}
