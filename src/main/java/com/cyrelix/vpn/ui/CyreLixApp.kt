/*
 * Runs all of the app's screen switching: a list of Screen values serves as the back stack, its
 * top entry picks which screen composable draws, and the callbacks handed to each screen push, pop
 * or reset that list. The session restore runs once and pushes the first entry, so every branch
 * below except the loading one has a non-empty stack.
 */
package com.cyrelix.vpn.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import com.cyrelix.vpn.application.usecase.AuthenticationResult
import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.ui.about.AboutScreen
import com.cyrelix.vpn.ui.adaptive.CyreLixAdaptiveInfo
import com.cyrelix.vpn.ui.common.CyreLixLoadingIndicator
import com.cyrelix.vpn.ui.login.LoginScreen
import com.cyrelix.vpn.ui.login.WelcomeScreen
import com.cyrelix.vpn.ui.main.MainScreen
import com.cyrelix.vpn.ui.settings.SettingsScreen
import com.cyrelix.vpn.ui.vpn.VpnDisclosureScreen

/**
 * Back-stack entries; each has exactly one branch in the when below.
 */
private enum class Screen { Welcome, Login, Main, Settings, About, VpnDisclosure }

/**
 * The app's router: a back stack of screens in plain Compose state. It is empty while the stored
 * session is restored, then starts at Main (restored) or Welcome; Back, on screen or from the
 * system, returns to the screen below.
 */
@Composable
fun CyreLixApp(container: AppContainer) {
    // This uses remember, not rememberSaveable, so the stack lasts only as long as this
    // composition.
    val backStack = remember { mutableStateListOf<Screen>() }
    // Keyed on Unit, so the restore runs once when this enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val restored = container.authenticateUserUseCase.restoreSession()
        backStack.add(if (restored is AuthenticationResult.Success) Screen.Main else Screen.Welcome)
    }
    // Starts at false until the store emits, so Main first sees consent as not given.
    val vpnConsentAccepted by container.vpnConsentStore.vpnDisclosureAccepted.collectAsState(initial = false)
    val configuration = LocalConfiguration.current
    // A 411×891 dp portrait phone is neither wide nor short; turned to landscape, 891×411, it is
    // both.
    val adaptiveInfo = CyreLixAdaptiveInfo(
        isWideLayout = configuration.screenWidthDp >= 600,
        isCompactHeight = configuration.screenHeightDp < 480,
    )

    val open: (Screen) -> Unit = { backStack.add(it) }
    // Never removes the last entry, so once filled the stack stays non-empty.
    val back: () -> Unit = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
    // Login and logout start a new stack, so Back never leads into the other side of the session.
    val startOver: (Screen) -> Unit = { backStack.clear(); backStack.add(it) }
    // Off on the root screen, which leaves system Back there to the platform.
    BackHandler(enabled = backStack.size > 1, onBack = back)

    when (backStack.lastOrNull()) {
        // Shown only until the restore pushes its result.
        null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CyreLixLoadingIndicator() }
        Screen.Welcome -> WelcomeScreen(
            onLogIn = { open(Screen.Login) },
            onJoin = { open(Screen.Login) },
            adaptiveInfo = adaptiveInfo,
        )
        Screen.Login -> LoginScreen(
            container = container,
            onLoggedIn = { startOver(Screen.Main) },
            onBack = back,
            adaptiveInfo = adaptiveInfo,
        )
        Screen.Main -> MainScreen(
            container = container,
            vpnConsentAccepted = vpnConsentAccepted,
            onRequireVpnConsent = { open(Screen.VpnDisclosure) },
            onNavigateToSettings = { open(Screen.Settings) },
            onNavigateToAbout = { open(Screen.About) },
        )
        Screen.Settings -> SettingsScreen(
            container = container,
            onBack = back,
            onLogout = { startOver(Screen.Welcome) },
            onAbout = { open(Screen.About) },
        )
        Screen.About -> AboutScreen(onBack = back)
        // Both outcomes just pop back; Main reads the result from vpnConsentAccepted.
        Screen.VpnDisclosure -> VpnDisclosureScreen(
            container = container,
            onAccepted = back,
            onCancelled = back,
        )
    }
}
