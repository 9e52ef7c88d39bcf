/*
 * Shows digits split into groups by a separator while the edited text stays digit-only, and maps
 * cursor offsets both ways. filter keeps only the digits and builds the formatted string together
 * with a table from digit offsets to display offsets. It then inverts that table for the reverse
 * direction.
 */
package com.cyrelix.vpn.ui.common

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Visual separators (e.g. spaces) after digit groups in the field — input stays digit-only.
 */
class DigitGroupingVisualTransformation(
    private val groupSizes: List<Int>,
    private val separator: Char = ' '
) : VisualTransformation {

    /**
     * Non-positive sizes are dropped, and if none remain, one unbounded group means no separator
     * is ever added.
     */
    private val normalizedGroups: List<Int> = groupSizes.filter { it > 0 }.ifEmpty { listOf(Int.MAX_VALUE) }

    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text.filter { it.isDigit() }
        if (digits.isEmpty()) {
            return TransformedText(AnnotatedString(""), OffsetMapping.Identity)
        }

        val formatted = StringBuilder()
        // Entry i is the display position of digit i, and the extra last slot maps the end of the
        // text.
        val originalToTransformed = IntArray(digits.length + 1)
        var transIdx = 0

        var groupIdx = 0
        var inGroup = 0
        val lastGroupSize = normalizedGroups.last()

        for (i in digits.indices) {
            // Recorded before any separator is added, so a cursor in front of digit i sits before
            // the separator.
            originalToTransformed[i] = transIdx

            // Once the listed sizes run out, the last size repeats. With [3,2], "123456789"
            // becomes "123 45 67 89".
            val limit = normalizedGroups.getOrElse(groupIdx) { lastGroupSize }
            if (i > 0 && inGroup == limit) {
                formatted.append(separator)
                transIdx++
                inGroup = 0
                if (groupIdx < normalizedGroups.lastIndex) {
                    groupIdx++
                }
            }

            formatted.append(digits[i])
            transIdx++
            inGroup++
        }
        originalToTransformed[digits.length] = transIdx

        val transformedStr = formatted.toString()
        // The strings match only when no separator was added, so the identity mapping is enough.
        if (transformedStr == digits) {
            return TransformedText(AnnotatedString(transformedStr), OffsetMapping.Identity)
        }

        val transformedToOriginal = IntArray(transformedStr.length + 1)
        // Picks the largest digit offset whose display position is not past t. For "123 45", table
        // [0,1,2,3,5,6], t=4 gives 3.
        for (t in transformedStr.indices) {
            var bestO = 0
            for (o in 0..digits.length) {
                if (originalToTransformed[o] <= t) bestO = o
            }
            transformedToOriginal[t] = bestO
        }
        transformedToOriginal[transformedStr.length] = digits.length

        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Offsets outside the range are clamped to the ends of the text.
                if (offset <= 0) return 0
                if (offset >= originalToTransformed.size) return transformedStr.length
                return originalToTransformed[offset].coerceIn(0, transformedStr.length)
            }

            override fun transformedToOriginal(offset: Int): Int {
                if (offset <= 0) return 0
                if (offset >= transformedToOriginal.size) return digits.length
                return transformedToOriginal[offset].coerceIn(0, digits.length)
            }
        }

        return TransformedText(AnnotatedString(transformedStr), offsetMapping)
    }
}
