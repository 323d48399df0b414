package com.lorrovia.sdk.android.common

/**
 * Builds a regular expression that matches the decimal numbers from min to max, both included,
 * written without leading zeros. For example 8 to 112 gives ([8-9]|[1-9]\d|10\d|11[0-2]).
 */
internal object NumericRangeRegexGenerator {

    fun rangeRegex(min: String, max: String): String {
        val low = min.trim().toInt()
        val high = max.trim().toInt()
        val patterns = mutableListOf<String>()
        var start = low
        for (stop in splitToRanges(low, high)) {
            patterns.add(rangeToPattern(start, stop))
            start = stop + 1
        }
        return patterns.joinToString("|", "(", ")")
    }

    /**
     * The upper ends of the sub-ranges of low..high in which both ends have the same number of
     * digits and differ only in a run of trailing 0s and 9s (8..112 gives 9, 99, 109, 112).
     */
    private fun splitToRanges(low: Int, high: Int): List<Int> {
        val stops = sortedSetOf(high)
        var nines = 1
        var stop = fillByNines(low, nines)
        while (stop in low until high) {
            stops.add(stop)
            nines++
            stop = fillByNines(low, nines)
        }
        var zeros = 1
        stop = fillByZeros(high + 1, zeros) - 1
        while (stop in low + 1..high) {
            stops.add(stop)
            zeros++
            stop = fillByZeros(high + 1, zeros) - 1
        }
        return stops.toList()
    }

    /** The number with its last count digits set to 9. */
    private fun fillByNines(number: Int, count: Int): Int {
        val digits = number.toString()
        return (digits.dropLast(count) + "9".repeat(count)).toInt()
    }

    /** The number with its last count digits set to 0. */
    private fun fillByZeros(number: Int, count: Int): Int {
        var power = 1
        repeat(count) { power *= 10 }
        return number - number % power
    }

    private fun rangeToPattern(start: Int, stop: Int): String {
        val pattern = StringBuilder()
        var anyDigitCount = 0
        for ((startDigit, stopDigit) in start.toString().zip(stop.toString())) {
            when {
                startDigit == stopDigit -> pattern.append(startDigit)
                startDigit != '0' || stopDigit != '9' -> pattern.append("[$startDigit-$stopDigit]")
                else -> anyDigitCount++
            }
        }
        if (anyDigitCount > 0) pattern.append("\\d")
        if (anyDigitCount > 1) pattern.append("{$anyDigitCount}")
        return pattern.toString()
    }
}
