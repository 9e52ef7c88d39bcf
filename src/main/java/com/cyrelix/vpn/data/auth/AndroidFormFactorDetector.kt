/*
 * Classifies the device as TV, automotive or mobile using package-manager features and the UI mode
 * type. TV is checked first, so a device matching both TV and car signals is reported as TV, and
 * anything matching neither falls back to mobile.
 */
package com.cyrelix.vpn.data.auth

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

class AndroidFormFactorDetector(private val context: Context) {

    fun detect(): AndroidPlatformProfile {
        val packageManager = context.packageManager
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // The mask drops the night-mode bits of uiMode, so only the device-type part is compared
        // below.
        val modeType = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK

        val isTv = packageManager.hasSystemFeature("android.hardware.type.television") ||
            packageManager.hasSystemFeature("android.software.leanback") ||
            modeType == Configuration.UI_MODE_TYPE_TELEVISION

        if (isTv) {
            return AndroidPlatformProfile.Tv
        }

        val isAutomotive = packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE) ||
            modeType == Configuration.UI_MODE_TYPE_CAR ||
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_CAR

        if (isAutomotive) {
            return AndroidPlatformProfile.Automotive
        }

        return AndroidPlatformProfile.Mobile
    }
}
