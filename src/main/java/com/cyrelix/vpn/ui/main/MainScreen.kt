/*
 * Builds the home screen in Compose: a navigation drawer with language buttons and links, a
 * connection mode picker, the selected server label, a power button, a status line and a server
 * list. Persistent values come from AppContainer store and connection-manager flows via
 * collectAsState, while the server list, ping progress, the pending connect target, errors and
 * platform conflicts live in remembered local state. A connect tap passes through VPN consent,
 * then the notification permission on Android 13 and up, then VpnService.prepare, and only then
 * reaches startVpn. pendingServerId and pendingConnectMode carry the target across those system
 * dialogs. Connect failures set errorMessage and conflicts set platformConflict, which drive the
 * status line and the conflict dialog.
 */
package com.cyrelix.vpn.ui.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.ContextCompat
import com.cyrelix.vpn.BuildConfig
import com.cyrelix.vpn.R
import com.cyrelix.vpn.application.port.VpnConnectionState
import com.cyrelix.vpn.application.usecase.ConnectionResult
import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.domain.model.ConnectionMode
import com.cyrelix.vpn.domain.model.VpnServer
import com.cyrelix.vpn.domain.model.VpnServerStatus
import com.cyrelix.vpn.infrastructure.error.ConnectionErrorMessages
import com.cyrelix.vpn.localization.AppLocaleManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * vpnConsentAccepted gates every path that would ask the system for VPN permission; when it is
 * false, onRequireVpnConsent is called instead. The navigation callbacks run only after the drawer
 * has finished closing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    container: AppContainer,
    vpnConsentAccepted: Boolean,
    onRequireVpnConsent: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToAbout: () -> Unit
) {
    val context = LocalContext.current
    // Null when the context is not an Activity; then the system VPN consent intent is never
    // launched, and the connect paths show vpn_permission_unavailable instead.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)

    val selectedServerName by container.selectedServerStore.selectedServerName.collectAsState(initial = null)
    // The State object is kept, not only its value, so it can be handed to ConflictConfirmButton,
    // which then receives the holder rather than a value captured at this composition.
    val selectedServerIdState = container.selectedServerStore.selectedServerId.collectAsState(initial = null)
    val selectedServerId by selectedServerIdState
    // Until the store emits, Vpn is assumed, so the first frame shows Vpn as the selected mode.
    val connectionModeState = container.connectionModeStore.connectionMode.collectAsState(initial = ConnectionMode.Vpn)
    val connectionMode by connectionModeState
    val connectionState by container.vpnConnectionManager.connectionState.collectAsState(
        initial = VpnConnectionState.Idle
    )
    // Non-null only while fully connected; it carries the mode the live tunnel uses, which can
    // differ from the stored preference.
    val connectedState = connectionState as? VpnConnectionState.Connected
    // Preparing and Connecting count as running, so the power button stops and the mode buttons
    // disable as soon as a connect begins, not only once it succeeds.
    val vpnRunning = connectionState is VpnConnectionState.Connected ||
            connectionState is VpnConnectionState.Connecting ||
            connectionState is VpnConnectionState.Preparing
    val languagePreference by container.languageStore.languageTag.collectAsState(initial = "")
    // The empty initial tag is normalized like any stored tag, and the result is compared against
    // the tags of AppLocaleManager.supportedLanguages to highlight one button.
    val selectedLanguage = AppLocaleManager.normalizeLanguageTag(languagePreference)
    // From Android 10 (Q) on, proxy mode also goes through VpnService and so needs consent and the
    // system VPN permission; below that, continuePendingConnection starts proxy without either.
    val proxyUsesVpnService = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    // While running, the live connection's mode wins, falling back to the stored mode during
    // Preparing or Connecting when connectedState is null; e.g. stored Proxy but connected in Vpn
    // highlights Vpn.
    val displayedMode = if (vpnRunning) connectedState?.mode ?: connectionMode else connectionMode

    // Held as a MutableState object so loadServersWithPings can be given the holder itself rather
    // than a snapshot of the list.
    val serversState = remember { mutableStateOf<List<VpnServer>>(emptyList()) }
    var servers by serversState
    var serversLoading by remember { mutableStateOf(true) }
    var serversError by remember { mutableStateOf<String?>(null) }
    // Handle of the ping coroutine, kept so the next loadServers can cancel it before starting
    // over.
    var pingMeasurementJob by remember { mutableStateOf<Job?>(null) }
    val pingMeasurementRunningState = remember { mutableStateOf(false) }
    var pingMeasurementRunning by pingMeasurementRunningState

    // Loads the server list and, on success, starts ping measurement; runs once from the
    // LaunchedEffect below and again from the Retry button.
    fun loadServers() {
        // Cancel the previous ping job before reloading, so loadServersWithPings cannot replace
        // the new list with measurements of the old one.
        pingMeasurementJob?.cancel()
        scope.launch {
            // Flags reset at the start so the loading indicator shows and any earlier error or
            // measuring hint disappears before the request.
            serversLoading = true
            serversError = null
            pingMeasurementRunning = false
            try {
                servers = container.getServersUseCase.execute()
            } catch (e: Exception) {
                // Any exception turns into a shown error with an empty list; when the exception
                // has no message, a string resource is shown instead.
                serversError = e.message ?: context.getString(R.string.server_list_title)
                servers = emptyList()
            }
            // Cleared on success and failure alike, so the list area moves on to either the error
            // branch or the list.
            serversLoading = false
            // Pings are measured only for a non-empty list loaded without error; while
            // pingMeasurementRunning is true, rows with no ping value show the measuring text.
            if (serversError == null && servers.isNotEmpty()) {
                pingMeasurementRunning = true
                // Ping measurement runs as a child of the loading coroutine
                pingMeasurementJob = launch {
                    loadServersWithPings(serversState, pingMeasurementRunningState)
                }
            }
        }
    }

    // Keyed on Unit, so servers load once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        loadServers()
    }

    // Target server carried across the notification and VPN permission dialogs; set before a
    // launcher opens and cleared once its result is handled or the attempt is dropped.
    val pendingServerIdState = remember { mutableStateOf<String?>(null) }
    var pendingServerId by pendingServerIdState
    // Mode to connect with after a dialog returns; null means the callbacks fall back to the
    // stored mode at that moment.
    var pendingConnectMode by remember { mutableStateOf<ConnectionMode?>(null) }
    var proxyTunnelHintExpanded by remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val platformConflictState = remember { mutableStateOf<ConnectionResult.PlatformConflict?>(null) }
    var platformConflict by platformConflictState
    // Recognises a subscription error by its text: true only when the message contains both
    // "subscription" and "purchase", ignoring case. Then the status line shows
    // purchase_premium_required in the normal color and the button reads pricing.
    val showPricingAction = errorMessage?.contains("subscription", ignoreCase = true) == true &&
            errorMessage?.contains("purchase", ignoreCase = true) == true

    // Shortcut that hands this screen's state holders to the top-level startVpn; mode defaults to
    // connectionMode as read when the call is made.
    fun startVpn(serverId: String, mode: ConnectionMode = connectionMode) =
        startVpn(scope, connectionModeState, errorMessageState, platformConflictState, container, serverId, mode)

    // The shown error is cleared before disconnecting, so an old failure does not stay on screen
    // after the user stops.
    fun stopVpn() {
        errorMessage = null
        scope.launch { container.vpnConnectionManager.disconnect() }
    }

    // Only Android 13 (TIRAMISU) and later have the runtime POST_NOTIFICATIONS permission, so on
    // older versions this returns false and the notification step is skipped.
    fun needsNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED

    // Result of the system VPN consent dialog. The pending target is read and cleared first,
    // whatever the outcome, so a cancelled dialog leaves nothing behind for the next attempt.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val serverId = pendingServerId
        pendingServerId = null
        val mode = pendingConnectMode ?: connectionMode
        pendingConnectMode = null
        // Connects only when the user accepted (RESULT_OK) and a server id was still pending;
        // cancelling or pressing back drops the attempt without an error message.
        if (!serverId.isNullOrBlank() && result.resultCode == Activity.RESULT_OK) {
            startVpn(serverId, mode)
        }
    }

    // Second half of a connect, entered after the notification step: returns at once if no server
    // is pending. Each branch either clears the pending state and connects, or keeps
    // pendingServerId and records the mode for the VPN dialog's callback to use.
    fun continuePendingConnection(mode: ConnectionMode = connectionMode) {
        val serverId = pendingServerId ?: return
        // Proxy below Android 10 does not use VpnService, so no system VPN permission is requested
        // and the connection starts right away.
        if (mode == ConnectionMode.Proxy && !proxyUsesVpnService) {
            pendingServerId = null
            pendingConnectMode = null
            startVpn(serverId, mode)
            return
        }
        // VpnService.prepare returns null when the app already holds VPN permission, otherwise an
        // intent for the system consent dialog.
        val vpnIntent = VpnService.prepare(context)
        if (vpnIntent == null) {
            pendingServerId = null
            pendingConnectMode = null
            startVpn(serverId, mode)
        } else if (activity != null) {
            // Mode saved so the consent callback reconnects in this mode even if the stored
            // preference changes while the dialog is open.
            pendingConnectMode = mode
            vpnPermissionLauncher.launch(vpnIntent)
        } else {
            // Without an Activity the consent dialog cannot be launched, so the attempt is dropped
            // and an error shown.
            pendingServerId = null
            pendingConnectMode = null
            errorMessage = context.getString(R.string.vpn_permission_unavailable)
        }
    }

    // Result of the notification permission request. The granted flag is ignored and the
    // connection continues either way, so refusing notifications never blocks connecting.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { _ ->
        val mode = pendingConnectMode ?: connectionMode
        pendingConnectMode = null
        continuePendingConnection(mode)
    }

    // Handles a mode button tap. While idle only the stored mode changes; when a tunnel runs in
    // another mode, it disconnects and reconnects to the selected server in the new mode through
    // the same permission steps as a fresh connect.
    fun selectConnectionMode(target: ConnectionMode) {
        scope.launch {
            // Consent applies to modes that go through VpnService: Vpn on any version and Proxy
            // only on Android 10 and up; proxy on older devices can be chosen without consent.
            val targetSupportedOnDevice = target == ConnectionMode.Vpn ||
                (target == ConnectionMode.Proxy && proxyUsesVpnService)
            if (targetSupportedOnDevice && !vpnConsentAccepted) {
                onRequireVpnConsent()
                return@launch
            }
            // Nothing to restart while idle, so only the preference is saved.
            if (!vpnRunning) {
                container.connectionModeStore.setConnectionMode(target)
                return@launch
            }
            // Running but with no selected server: only the preference is saved, since there is no
            // target to reconnect to.
            val serverId = selectedServerId ?: run {
                container.connectionModeStore.setConnectionMode(target)
                return@launch
            }
            // Already connected in the requested mode, so the tunnel is left as it is.
            if (connectedState?.mode == target) {
                container.connectionModeStore.setConnectionMode(target)
                return@launch
            }

            // The new mode is stored first so later fallbacks to connectionMode see it; the error
            // and any conflict dialog are cleared before the old tunnel is torn down.
            container.connectionModeStore.setConnectionMode(target)
            errorMessage = null
            platformConflict = null
            container.vpnConnectionManager.disconnect()
            // Waits at most 15 seconds for the manager to report Idle, so the new connection does
            // not start while the old one is still stopping; on timeout withTimeoutOrNull returns
            // null and the reconnect proceeds anyway.
            withTimeoutOrNull(15_000) {
                container.vpnConnectionManager.connectionState.first { it is VpnConnectionState.Idle }
            }
            // Same sequence as connectSelectedServer: notification permission first when required,
            // then the VPN consent step through continuePendingConnection.
            pendingServerId = serverId
            if (needsNotificationPermission()) {
                pendingConnectMode = target
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                continuePendingConnection(target)
            }
        }
    }

    // Runs again for every new connection state; a Failed state copies its message into
    // errorMessage, while other states leave an existing message in place.
    LaunchedEffect(connectionState) {
        (connectionState as? VpnConnectionState.Failed)?.let { failed ->
            errorMessage = failed.message
        }
    }

    // Collapses the proxy tunnel hint whenever the mode stops being Proxy or proxy does not use
    // VpnService, so the hint starts closed the next time it appears.
    LaunchedEffect(connectionMode, proxyUsesVpnService) {
        if (connectionMode != ConnectionMode.Proxy || !proxyUsesVpnService) {
            proxyTunnelHintExpanded = false
        }
    }

    // drawerState.close suspends until the close animation ends, so action runs only once the
    // drawer is shut; every drawer item goes through here.
    fun closeDrawerAnd(action: () -> Unit) {
        scope.launch {
            drawerState.close()
            action()
        }
    }

    // Power button handler, in this order: no selection only clears the pending state; a running
    // or starting tunnel is stopped; missing consent asks for it; then notification permission,
    // then VPN permission, then connect. E.g. on Android 13 with consent but no notification
    // grant, a tap opens the notification request and its callback continues through
    // continuePendingConnection.
    val connectSelectedServer = {
        val serverId = selectedServerId
        if (serverId == null) {
            pendingServerId = null
            pendingConnectMode = null
        } else if (vpnRunning) {
            stopVpn()
        } else if (!vpnConsentAccepted) {
            onRequireVpnConsent()
        } else if (needsNotificationPermission()) {
            pendingServerId = serverId
            pendingConnectMode = connectionMode
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            val vpnIntent = VpnService.prepare(context)
            if (vpnIntent == null) {
                // Permission already held, so the connection starts directly and the pending state
                // is never touched.
                startVpn(serverId)
            } else if (activity != null) {
                pendingServerId = serverId
                pendingConnectMode = connectionMode
                vpnPermissionLauncher.launch(vpnIntent)
            } else {
                errorMessage = context.getString(R.string.vpn_permission_unavailable)
            }
        }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(
                drawerContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                drawerContentColor = MaterialTheme.colorScheme.onSurfaceVariant
            ) {
                // The drawer's content column takes half the sheet's width and its full height.
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(0.50f)
                        .padding(12.dp)
                ) {
                    // weight(1f) gives the scrolling section all remaining height, so a long
                    // language list scrolls instead of overflowing.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.app_link),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(
                                text = stringResource(R.string.language),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // One button per supported language; a button counts as selected when
                            // its tag equals the normalized stored tag.
                            AppLocaleManager.supportedLanguages.forEach { language ->
                                val selected = selectedLanguage == language.tag
                                // Only the selected language is disabled; disabled colors mirror
                                // the enabled ones, so it keeps its highlight.
                                OutlinedButton(
                                    onClick = {
                                        scope.launch {
                                            // The tag is saved before the drawer closes;
                                            // closeDrawerAnd with an empty action only closes it.
                                            container.languageStore.setLanguageTag(language.tag)
                                            closeDrawerAnd { }
                                        }
                                    },
                                    enabled = !selected,
                                    modifier = Modifier.fillMaxWidth(),
                                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                                    border = BorderStroke(
                                        width = 1.dp,
                                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                                    ),
                                    colors = ButtonDefaults.outlinedButtonColors(
                                        containerColor = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.14f) else MaterialTheme.colorScheme.surface,
                                        contentColor = MaterialTheme.colorScheme.onSurface,
                                        disabledContainerColor = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.14f) else MaterialTheme.colorScheme.surface,
                                        disabledContentColor = MaterialTheme.colorScheme.onSurface
                                    )
                                ) {
                                    Text(
                                        text = language.label,
                                        modifier = Modifier.weight(1f),
                                        textAlign = TextAlign.Start,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // This item only closes the drawer and navigates nowhere.
                        NavigationDrawerItem(
                            icon = { Icon(Icons.Outlined.Info, contentDescription = null) },
                            label = { Text(stringResource(R.string.drawer_home)) },
                            selected = false,
                            onClick = { closeDrawerAnd { } },
                            modifier = Modifier.fillMaxWidth()
                        )
                        NavigationDrawerItem(
                            icon = { Icon(Icons.Default.Info, contentDescription = null) },
                            label = { Text(stringResource(R.string.about_title)) },
                            selected = false,
                            onClick = { closeDrawerAnd(onNavigateToAbout) },
                            modifier = Modifier.fillMaxWidth()
                        )
                        NavigationDrawerItem(
                            icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                            label = { Text(stringResource(R.string.drawer_settings)) },
                            selected = false,
                            onClick = { closeDrawerAnd(onNavigateToSettings) },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The sandbox premium toggle shows in sandbox builds, or in any build
                        // while sandbox premium is already on, so it can be switched off again.
                        if (BuildConfig.IS_SANDBOX || container.subscriptionAccessStore.isSandboxPremiumEnabled) {
                            Button(
                                onClick = {
                                    scope.launch {
                                        // Writes the negation of the current flag; the button
                                        // colors read the same flag, primary when on.
                                        container.subscriptionAccessStore.setSandboxPremiumEnabled(
                                            !container.subscriptionAccessStore.isSandboxPremiumEnabled
                                        )
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (container.subscriptionAccessStore.isSandboxPremiumEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                                    contentColor = if (container.subscriptionAccessStore.isSandboxPremiumEnabled) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
                                ),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(stringResource(R.string.action_premium_sandbox_short))
                            }
                        }
                    }
                }
            }
        }
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Conflict dialog shown while platformConflict is set and cleared on dismiss.
            // ConflictMessageText, ConflictConfirmButton and DismissConflictButton each return a
            // composable lambda that is invoked at once with (); the confirm button receives the
            // screen's state holders.
            platformConflict?.let { conflict ->
                AlertDialog(
                    onDismissRequest = { platformConflict = null },
                    title = { Text(stringResource(R.string.platform_conflict_title)) },
                    text = { ConflictMessageText(conflict)() },
                    confirmButton = {
                        ConflictConfirmButton(
                            conflict, scope, pendingServerIdState, selectedServerIdState, platformConflictState,
                            container, connectionModeState, errorMessageState
                        )()
                    },
                    dismissButton = { DismissConflictButton(platformConflictState)() }
                )
            }

            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = {
                    CenterAlignedTopAppBar(
                        title = {},
                        navigationIcon = {
                            IconButton(
                                onClick = {
                                    scope.launch {
                                        // open and close suspend while animating, so the toggle
                                        // runs inside the coroutine scope.
                                        if (drawerState.isClosed) drawerState.open() else drawerState.close()
                                    }
                                }
                            ) {
                                Icon(Icons.Filled.Menu, contentDescription = stringResource(R.string.menu))
                            }
                        },
                        actions = {
                            var sharedNotice by remember { mutableStateOf<String?>(null) }
                            IconButton(
                                onClick = {
                                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        // Shares the app website URL as plain text.
                                        putExtra(Intent.EXTRA_TEXT, BuildConfig.APP_WEBSITE_URL)
                                    }
                                    val needsChooser = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                                    val started = runCatching {
                                        // From API 22 (LOLLIPOP_MR1) the intent is wrapped in a
                                        // chooser titled app_link. runCatching turns a failed
                                        // start, such as no matching app, into the failure notice
                                        // instead of a crash; the notice reports only whether an
                                        // activity started.
                                        context.startActivity(
                                            if (needsChooser) Intent.createChooser(
                                                shareIntent,
                                                context.getString(R.string.app_link)
                                            ) else shareIntent
                                        )
                                    }.isSuccess
                                    sharedNotice = if (started) context.getString(R.string.share_link_done) else context.getString(R.string.share_link_failed)
                                }
                            ) {
                                Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.share_link))
                            }
                            sharedNotice?.let { notice ->
                                AlertDialog(
                                    onDismissRequest = { sharedNotice = null },
                                    confirmButton = {
                                        TextButton(onClick = { sharedNotice = null }) {
                                            Text(stringResource(R.string.ok))
                                        }
                                    },
                                    title = { Text(stringResource(R.string.share_link)) },
                                    text = { Text(notice) }
                                )
                            }
                        },
                        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            titleContentColor = MaterialTheme.colorScheme.onSurface,
                            navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                            actionIconContentColor = MaterialTheme.colorScheme.onSurface
                        )
                    )
                },
                containerColor = MaterialTheme.colorScheme.surface
            ) { innerPadding ->
                Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Mode buttons are disabled while a tunnel is running or starting;
                    // modeButtonColors keeps the active mode highlighted while disabled.
                    val modeEnabled = !vpnRunning
                    Text(stringResource(R.string.connection_mode), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // One button of equal weight per ConnectionMode entry; a tap goes to
                        // selectConnectionMode.
                        ConnectionMode.entries.forEach { mode ->
                            Button(
                                onClick = { selectConnectionMode(mode) },
                                enabled = modeEnabled,
                                colors = modeButtonColors(displayedMode == mode),
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(
                                    text = when (mode) {
                                        ConnectionMode.Vpn -> stringResource(R.string.connection_mode_vpn)
                                        ConnectionMode.Proxy -> stringResource(R.string.connection_mode_proxy)
                                    },
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                    // Text follows the displayed mode; for proxy it depends on whether this device
                    // routes proxy through VpnService.
                    Text(
                        text = if (displayedMode == ConnectionMode.Proxy) {
                            if (proxyUsesVpnService) stringResource(R.string.proxy_mode_tunnel_description)
                            else stringResource(R.string.proxy_mode_limitation)
                        } else {
                            stringResource(R.string.connection_mode_description, stringResource(R.string.connection_mode_vpn))
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Medium
                    )
                    // The expandable hint exists only for proxy over VpnService; the
                    // LaunchedEffect above resets it once that stops being true.
                    if (displayedMode == ConnectionMode.Proxy && proxyUsesVpnService) {
                        Row(
                            modifier = Modifier
                                .align(Alignment.Start)
                                .clickable { proxyTunnelHintExpanded = !proxyTunnelHintExpanded },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = stringResource(
                                    if (proxyTunnelHintExpanded) R.string.proxy_tunnel_hint_collapse
                                    else R.string.proxy_tunnel_hint_expand
                                ),
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.SemiBold,
                                textDecoration = TextDecoration.Underline
                            )
                            Icon(
                                imageVector = if (proxyTunnelHintExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                        AnimatedVisibility(
                            visible = proxyTunnelHintExpanded,
                            enter = fadeIn() + expandVertically(),
                            exit = fadeOut() + shrinkVertically()
                        ) {
                            Text(
                                text = stringResource(R.string.proxy_tunnel_hint_prefix),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodySmall,
                                textAlign = TextAlign.Start,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 16.dp)
                            )
                        }
                    }

                    // A disabled button used as a read-only label for the selected server; its
                    // disabled colors equal its enabled ones, so it does not look greyed out.
                    Button(
                        onClick = {},
                        enabled = false,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                            contentColor = MaterialTheme.colorScheme.onSurface,
                            disabledContainerColor = MaterialTheme.colorScheme.surface,
                            disabledContentColor = MaterialTheme.colorScheme.onSurface
                        ),
                        shape = RoundedCornerShape(6.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .alpha(1f)
                    ) {
                        Text(
                            text = selectedServerName ?: stringResource(R.string.server),
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Status line priority: subscription error, then any other non-blank error
                    // mapped by ConnectionErrorMessages.userFacing, then the selected server name
                    // in upper case, then a no-selection text. The error color is used only for an
                    // error that is not the subscription case.
                    Text(
                        text = when {
                            showPricingAction -> stringResource(R.string.purchase_premium_required)
                            !errorMessage.isNullOrBlank() -> ConnectionErrorMessages.userFacing(context, errorMessage.orEmpty())
                            selectedServerName != null -> stringResource(R.string.selected_server, selectedServerName.orEmpty().uppercase())
                            else -> stringResource(R.string.selected_server_none)
                        },
                        color = if (errorMessage == null || showPricingAction) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Shown for any non-null error; both its OK and pricing labels only clear
                    // errorMessage.
                    if (errorMessage != null) {
                        TextButton(
                            onClick = {
                                errorMessage = null
                            },
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                        ) {
                            Text(
                                text = stringResource(if (showPricingAction) R.string.pricing else R.string.ok),
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                                textDecoration = TextDecoration.Underline
                            )
                        }
                    }
                }

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .size(150.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // running follows vpnRunning, so starting states also count, and a tap goes
                    // through connectSelectedServer's checks.
                    GlassyPowerButton(
                        running = vpnRunning,
                        onClick = {
                            connectSelectedServer()
                        }
                    )
                }
                // Preparing and Connecting share the connecting text; Idle, Failed and any other
                // state read as disconnected.
                Text(
                    text = when (connectionState) {
                        is VpnConnectionState.Connected -> stringResource(R.string.connected_status)
                        is VpnConnectionState.Preparing,
                        is VpnConnectionState.Connecting -> stringResource(R.string.connecting_status)
                        else -> stringResource(R.string.disconnected_status)
                    },
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.fillMaxWidth()
                )

                Text(
                    text = stringResource(R.string.server_list_title),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.fillMaxWidth()
                )

                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    // The first matching case wins: loading spinner, then the error with Retry,
                    // then the empty text, then the list.
                    when {
                        serversLoading -> CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = MaterialTheme.colorScheme.primary
                        )
                        serversError != null -> Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .align(Alignment.Center)
                                .padding(horizontal = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                text = serversError.orEmpty(),
                                color = MaterialTheme.colorScheme.error,
                                textAlign = TextAlign.Center,
                                fontWeight = FontWeight.Medium
                            )
                            // Retry goes through loadServers, which cancels any running ping job
                            // first.
                            Button(
                                onClick = { loadServers() },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            ) {
                                Text(stringResource(R.string.retry))
                            }
                        }
                        servers.isEmpty() -> Text(
                            text = stringResource(R.string.servers_empty),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp)
                                .align(Alignment.Center)
                        )
                        else -> LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            contentPadding = PaddingValues(end = 4.dp)
                        ) {
                            // The server id is the item key, so rows keep their identity when a
                            // new list arrives.
                            items(servers, key = { it.id }) { server ->
                                HomeServerRow(
                                    server = server,
                                    selected = selectedServerId == server.id,
                                    pingPending = pingMeasurementRunning && server.pingMilliseconds == null,
                                    onClick = {
                                        scope.launch {
                                            // Selecting a row saves the server and drops any
                                            // pending connect target and shown error; it does not
                                            // connect.
                                            container.selectedServerStore.setSelected(server.id, server.name)
                                            pendingServerId = null
                                            pendingConnectMode = null
                                            errorMessage = null
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
            }
        }
    }
}

/**
 * Renders one server as a clickable card: flag, title, optional location line, ping and load text,
 * and a status dot colored by server status.
 */
@Composable
private fun HomeServerRow(
    server: VpnServer,
    selected: Boolean,
    pingPending: Boolean,
    onClick: () -> Unit
) {
    // A blank name falls back to the location, so the row has a title whenever either is set.
    val primaryName = server.name.ifBlank { server.location }
    // The second line appears only when name and location are both non-blank and differ ignoring
    // case; e.g. "Paris 2" and "Paris" shows both, "Paris" and "paris" shows one line.
    val showLocationDetail = server.name.isNotBlank() &&
        server.location.isNotBlank() &&
        !server.name.equals(server.location, ignoreCase = true)
    val locationDetail = if (showLocationDetail) server.location else null
    // Each of the four statuses maps to a dot color; Offline uses the error color at 65 percent
    // opacity.
    val statusColor = when (server.status) {
        VpnServerStatus.Online -> MaterialTheme.colorScheme.primary
        VpnServerStatus.Offline -> MaterialTheme.colorScheme.error.copy(alpha = 0.65f)
        VpnServerStatus.Maintenance -> MaterialTheme.colorScheme.tertiary
        VpnServerStatus.Unknown -> MaterialTheme.colorScheme.outline
    }
    val supportingColor = MaterialTheme.colorScheme.onSurfaceVariant
    // A null load percentage shows load_unavailable instead of a number.
    val loadLabel = server.loadPercentage?.let { stringResource(R.string.load, it) }
    val loadPercentageText = loadLabel ?: stringResource(R.string.load_unavailable)
    // Measured ping first; with no value, the measuring text while the screen's ping job runs,
    // otherwise ping_unavailable.
    val pingText = server.pingMilliseconds?.let { stringResource(R.string.ping_ms, it) }
        ?: if (pingPending) stringResource(R.string.ping_measuring) else stringResource(R.string.ping_unavailable)

    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp),
        shape = RoundedCornerShape(6.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) {
                MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
            } else {
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
            }
        ),
        border = if (selected) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 7.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(width = 24.dp, height = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // Flag text sits in a fixed 24 by 16 dp box so names line up across rows.
                Text(server.flag(), fontSize = 12.sp, lineHeight = 14.sp)
            }

            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 6.dp)
            ) {
                Text(
                    text = primaryName,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold
                )

                if (locationDetail != null) {
                    Spacer(Modifier.height(1.dp))
                    Text(
                        text = locationDetail,
                        style = MaterialTheme.typography.labelSmall,
                        color = supportingColor,
                        fontSize = 10.sp,
                        lineHeight = 12.sp
                    )
                }
            }

            Column(
                horizontalAlignment = Alignment.End,
                modifier = Modifier.padding(end = 3.dp)
            ) {
                Text(
                    text = pingText,
                    color = supportingColor,
                    fontSize = 11.sp,
                    textAlign = TextAlign.End,
                    lineHeight = 13.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = loadPercentageText,
                    color = supportingColor,
                    fontSize = 10.sp,
                    textAlign = TextAlign.End,
                    lineHeight = 12.sp
                )
            }

            Spacer(Modifier.width(5.dp))

            // A 6 dp circle filled with statusColor.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(statusColor)
            )
        }
    }
}

/**
 * Disabled colors equal enabled ones for the same selection, so while the mode buttons are
 * disabled during a connection the active mode stays highlighted.
 */
@Composable
private fun modeButtonColors(selected: Boolean): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
    contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
    disabledContainerColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
    disabledContentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
)

// MainScreen's connect step, also called by ConflictConfirmButton. Clearing earlier results first
// ensures a stale error or conflict dialog never outlives a new attempt.
internal fun startVpn(
    scope: CoroutineScope,
    selectedMode: State<ConnectionMode>,
    errorMessage: MutableState<String?>,
    platformConflict: MutableState<ConnectionResult.PlatformConflict?>,
    container: AppContainer,
    serverId: String,
    mode: ConnectionMode = selectedMode.value
) {
    errorMessage.value = null
    platformConflict.value = null
    scope.launch {
        // Runs the connect use case in the caller's scope, with mode defaulting to selectedMode's
        // value when called. Success changes nothing here, Failure sets the error text and
        // PlatformConflict opens the conflict dialog.
        when (val result = container.connectToServerUseCase.execute(serverId, mode)) {
            is ConnectionResult.Success -> Unit
            is ConnectionResult.Failure -> errorMessage.value = result.message
            is ConnectionResult.PlatformConflict -> platformConflict.value = result
        }
    }
}
