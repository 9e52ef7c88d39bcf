/*
 * AppContainer wires the app's object graph by hand. The token store and device id provider are
 * built as soon as the container is, and everything else is built lazily on first access. Network
 * objects form one chain: the OkHttp client feeds Retrofit, Retrofit yields AuthApi and MeApi, and
 * MeApi backs a single ConnectRepository. That one repository backs the server, connection,
 * subscription-gate and error-reporter adapters, from which the use cases and the VPN connection
 * manager are assembled. Preference stores stand apart, each wrapping only the context.
 */
package com.cyrelix.vpn.di

import android.content.Context

import com.cyrelix.vpn.application.port.IAuthenticationRepository
import com.cyrelix.vpn.application.port.IClientErrorReporter
import com.cyrelix.vpn.application.port.IConnectionRepository
import com.cyrelix.vpn.application.port.IDeviceIdProvider
import com.cyrelix.vpn.application.port.ISecureTokenStorage
import com.cyrelix.vpn.application.port.IServerTimeProvider
import com.cyrelix.vpn.application.port.ISubscriptionGate
import com.cyrelix.vpn.application.port.IVpnConnectionManager
import com.cyrelix.vpn.application.port.IVpnServerRepository
import com.cyrelix.vpn.application.usecase.AuthenticateUserUseCase
import com.cyrelix.vpn.application.usecase.ConnectToServerUseCase
import com.cyrelix.vpn.application.usecase.GetServersUseCase
import com.cyrelix.vpn.application.usecase.GetSubscriptionUseCase
import com.cyrelix.vpn.data.api.ApiModule
import com.cyrelix.vpn.data.api.AuthApi
import com.cyrelix.vpn.data.api.ConnectRepository
import com.cyrelix.vpn.data.api.MeApi
import com.cyrelix.vpn.data.api.ServerTimeProvider
import com.cyrelix.vpn.data.auth.TokenStore
import com.cyrelix.vpn.data.prefs.ConnectionModeStore
import com.cyrelix.vpn.data.prefs.KillSwitchStore
import com.cyrelix.vpn.data.prefs.LanguageStore
import com.cyrelix.vpn.data.prefs.SelectedServerStore
import com.cyrelix.vpn.data.prefs.TelegramTunnelCompatStore
import com.cyrelix.vpn.data.prefs.VpnConsentStore
import com.cyrelix.vpn.infrastructure.device.DeviceIdProviderAdapter
import com.cyrelix.vpn.infrastructure.repository.AuthRepositoryAdapter
import com.cyrelix.vpn.infrastructure.repository.ClientErrorReporterAdapter
import com.cyrelix.vpn.infrastructure.repository.ConnectionRepositoryAdapter
import com.cyrelix.vpn.infrastructure.repository.SubscriptionGateAdapter
import com.cyrelix.vpn.infrastructure.repository.VpnServerRepositoryAdapter
import com.cyrelix.vpn.infrastructure.singbox.SingBoxManager
import com.cyrelix.vpn.infrastructure.vpn.AndroidVpnConnectionManager
import com.cyrelix.vpn.ui.AuthViewModel

import kotlinx.coroutines.runBlocking

import okhttp3.OkHttpClient

import retrofit2.Retrofit

/**
 * Every store, adapter and manager that takes a context receives this same instance, held for the
 * container's lifetime.
 */
class AppContainer(private val context: Context) {

    /**
     * The OkHttp client and ConnectRepository receive this one instance, and secureTokenStorage
     * returns it, so the auth use case uses the same store.
     */
    private val tokenStore = TokenStore(context)

    private val deviceIdProvider: IDeviceIdProvider = DeviceIdProviderAdapter(context)

    /**
     * One instance is passed to the HTTP client, ConnectRepository, the connection and
     * subscription adapters and the connect use case.
     */
    val serverTimeProvider: IServerTimeProvider by lazy {
        ServerTimeProvider()
    }

    /**
     * getDeviceId is suspending, so it is wrapped in runBlocking to fit a plain lambda, and each
     * call blocks the calling thread until the id returns.
     */
    private val okHttpClient: OkHttpClient by lazy {
        ApiModule.createOkHttpClient(
            context = context,
            tokenStore = tokenStore,
            serverTimeProvider = serverTimeProvider,
            deviceIdProvider = { runBlocking { deviceIdProvider.getDeviceId() } }
        )
    }

    private val baseUrl: String by lazy {
        ApiModule.baseUrl(context)
    }

    /**
     * AuthApi and MeApi share this instance, so both use the same client and base URL.
     */
    private val retrofit: Retrofit by lazy {
        ApiModule.createRetrofit(okHttpClient, baseUrl)
    }

    private val authApi: AuthApi by lazy {
        ApiModule.createAuthApi(retrofit)
    }

    val meApi: MeApi by lazy {
        ApiModule.createMeApi(retrofit)
    }

    /**
     * One instance is shared by the server, connection, subscription-gate and error-reporter
     * adapters. The first access to any of them builds the whole network chain.
     */
    private val connectRepositoryRaw by lazy {
        ConnectRepository(
            meApi = meApi,
            tokenStore = tokenStore,
            deviceIdProvider = { runBlocking { deviceIdProvider.getDeviceId() } },
            serverTimeProvider = serverTimeProvider
        )
    }

    /**
     * This plain getter returns tokenStore under the port type, so no second store is created.
     */
    private val secureTokenStorage: ISecureTokenStorage
        get() = tokenStore

    private val authRepository: IAuthenticationRepository by lazy {
        AuthRepositoryAdapter(authApi)
    }

    private val serverRepository: IVpnServerRepository by lazy {
        VpnServerRepositoryAdapter(connectRepositoryRaw)
    }

    private val connectionRepository: IConnectionRepository by lazy {
        ConnectionRepositoryAdapter(
            connectRepository = connectRepositoryRaw,
            serverTimeProvider = serverTimeProvider
        )
    }

    private val subscriptionGate: ISubscriptionGate by lazy {
        SubscriptionGateAdapter(
            connectRepository = connectRepositoryRaw,
            serverTimeProvider = serverTimeProvider
        )
    }

    val clientErrorReporter: IClientErrorReporter by lazy {
        ClientErrorReporterAdapter(connectRepositoryRaw)
    }

    val singBoxManager: SingBoxManager by lazy {
        SingBoxManager(context)
    }

    /**
     * The first access also builds singBoxManager, connectionRepository and serverRepository if
     * they don't exist yet.
     */
    val vpnConnectionManager: IVpnConnectionManager by lazy {
        AndroidVpnConnectionManager(context, singBoxManager, connectionRepository, serverRepository)
    }

    val authenticateUserUseCase: AuthenticateUserUseCase by lazy {
        AuthenticateUserUseCase(authRepository, serverRepository, secureTokenStorage)
    }

    /**
     * The first access builds vpnConnectionManager, subscriptionGate and clientErrorReporter, and
     * through them the Retrofit chain.
     */
    val connectToServerUseCase: ConnectToServerUseCase by lazy {
        ConnectToServerUseCase(
            serverRepository = serverRepository,
            connectionRepository = connectionRepository,
            connectionManager = vpnConnectionManager,
            subscriptionGate = subscriptionGate,
            errorReporter = clientErrorReporter,
            serverTimeProvider = serverTimeProvider
        )
    }

    val getServersUseCase: GetServersUseCase by lazy {
        GetServersUseCase(serverRepository)
    }

    val getSubscriptionUseCase: GetSubscriptionUseCase by lazy {
        GetSubscriptionUseCase(subscriptionGate)
    }

    /**
     * Each store is built only when first read, and no other member of the container depends on
     * these stores.
     */
    val selectedServerStore: SelectedServerStore by lazy {
        SelectedServerStore(context)
    }

    val vpnConsentStore: VpnConsentStore by lazy {
        VpnConsentStore(context)
    }

    val killSwitchStore: KillSwitchStore by lazy {
        KillSwitchStore(context)
    }

    val telegramTunnelCompatStore: TelegramTunnelCompatStore by lazy {
        TelegramTunnelCompatStore(context)
    }

    val connectionModeStore: ConnectionModeStore by lazy {
        ConnectionModeStore(context)
    }

    val languageStore: LanguageStore by lazy {
        LanguageStore(context)
    }

    val subscriptionAccessStore: com.cyrelix.vpn.data.prefs.SubscriptionAccessStore by lazy {
        com.cyrelix.vpn.data.prefs.SubscriptionAccessStore(context)
    }

    /**
     * These getters expose the same lazy instances the use cases hold, not copies.
     */
    val vpnServerRepository: IVpnServerRepository get() = serverRepository

    val connectionRepositoryPort: IConnectionRepository get() = connectionRepository

    fun getTokenStore(): TokenStore = tokenStore

    /**
     * Each call returns a new AuthViewModel, but every one shares the single lazily built
     * authenticateUserUseCase and deviceIdProvider.
     */
    fun createAuthViewModel(): AuthViewModel {
        return AuthViewModel(
            authenticateUserUseCase = authenticateUserUseCase,
            deviceIdProvider = deviceIdProvider
        )
    }

    /**
     * This returns the same ConnectRepository the adapters wrap, so calls made through it share
     * their state.
     */
    val connectRepository: ConnectRepository get() = connectRepositoryRaw
}
