/*
 * Pairs a resolved country with its national digits, without the dial code.
 */
package com.cyrelix.vpn.ui.common

data class ParsedPhoneInput(
    val country: PhoneCountry,
    val nationalDigits: String,
)
