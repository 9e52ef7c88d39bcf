/*
 * Conflict section of a 409 error body, with the current and attempted device and the active
 * device; every field is nullable.
 */
package com.cyrelix.vpn.data.api

data class SamePlatformConflictDto(
    val platform_bucket: String? = null,
    val current_device_id: String? = null,
    val current_device_class: String? = null,
    val attempted_device_id: String? = null,
    val attempted_device_class: String? = null,
    val active_device: SamePlatformConflictDeviceDto? = null,
)
