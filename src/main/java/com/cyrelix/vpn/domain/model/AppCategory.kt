/*
 * Categories for known apps, each carrying its own displayKey string.
 */
package com.cyrelix.vpn.domain.model

enum class AppCategory(
    val displayKey: String,
) {
    STREAMING("category_streaming"),
    SOCIAL("category_social"),
    MESSAGING("category_messaging"),
    FINANCE("category_finance"),
    AI("category_ai"),
    UTILITY("category_utility"),
}
