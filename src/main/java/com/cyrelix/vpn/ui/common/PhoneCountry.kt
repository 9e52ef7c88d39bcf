/*
 * Describes one country; the flag, digit cap (group-size sum, e.g. 10 for US) and bare dial digits
 * are derived at construction.
 */
package com.cyrelix.vpn.ui.common

data class PhoneCountry(
    val isoCode: String,
    val displayName: String,
    val dialCode: String,
    val groupSizes: List<Int>,
) {
    val flag: String = isoCodeToFlag(isoCode)
    val maxNationalDigits: Int = groupSizes.sum()
    val dialDigits: String = dialCode.removePrefix("+")
}
