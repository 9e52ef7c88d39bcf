package com.cyrelix.vpn

import android.app.Application
import com.cyrelix.vpn.data.prefs.LanguageStore
import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.infrastructure.libbox.CyreLixLibbox
import com.cyrelix.vpn.localization.AppLocaleManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class CyreLixApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        // Blocks startup until the first stored language tag is read, so the locale is applied
        // before CyreLixLibbox.initialize and before any activity starts.
        runBlocking {
            AppLocaleManager.applyLanguage(LanguageStore(this@CyreLixApplication).languageTag.first())
        }
        CyreLixLibbox.initialize(this)
    }
}
