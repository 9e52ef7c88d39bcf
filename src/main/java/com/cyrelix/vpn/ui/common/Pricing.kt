package com.cyrelix.vpn.ui.common

import android.content.Context
import com.cyrelix.vpn.R
import com.cyrelix.vpn.localization.AppLocaleManager

/** The pricing page in the app's current language. */
fun pricingUrl(context: Context): String =
    context.getString(R.string.pricing_url_pattern, AppLocaleManager.currentLanguageTag())
