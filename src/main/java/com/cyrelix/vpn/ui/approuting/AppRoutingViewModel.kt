/*
 * Lists installed launchable apps, plus entries from KnownApps, with each one's routing taken from
 * the stored bypass set, and exposes a filtered, sorted view. Loading reads the installed apps
 * once, then rebuilds every row each time store.bypassPackages emits. uiState combines those rows
 * with the search query, category and loading flag. The actions only write to the store, so the
 * screen changes only when the store emits a new set and the rows are rebuilt.
 */
package com.cyrelix.vpn.ui.approuting

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrelix.vpn.data.prefs.AppRoutingStore
import com.cyrelix.vpn.domain.model.AppCategory
import com.cyrelix.vpn.domain.model.AppRouting
import com.cyrelix.vpn.domain.model.KnownApps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class AppRoutingViewModel(
    private val context: Context,
    private val store: AppRoutingStore,
) : ViewModel() {

    // ── Raw data ──────────────────────────────────────────────────────────────
    private val _query            = MutableStateFlow("")
    /**
     * A null category means no category filter.
     */
    private val _selectedCategory = MutableStateFlow<AppCategory?>(null)
    private val _allRows          = MutableStateFlow<List<AppRoutingRow>>(emptyList())
    /**
     * Starts true so the screen shows loading until the first set of rows is built.
     */
    private val _isLoading        = MutableStateFlow(true)

    // ── Public state ──────────────────────────────────────────────────────────
    val uiState: StateFlow<AppRoutingUiState> = combine(
        _allRows, _query, _selectedCategory, _isLoading
    ) { rows, query, category, loading ->
        val filtered = rows
            .filter { row ->
                val matchesQuery = query.isBlank()
                    || row.displayName.contains(query, ignoreCase = true)
                    || row.packageName.contains(query, ignoreCase = true)
                // With a category selected, apps that have no knownApp are dropped, because their
                // null category never equals the selected one.
                val matchesCategory = category == null
                    || row.knownApp?.category == category
                matchesQuery && matchesCategory
            }
            .sortedWith(
                compareByDescending<AppRoutingRow> { it.knownApp != null }
                    .thenBy { it.displayName.lowercase() }
            )

        // bypassedCount counts all rows, including uninstalled known apps, not just the filtered
        // ones, so the total stays the same while searching.
        AppRoutingUiState(
            filteredApps   = filtered,
            query          = query,
            selectedCat    = category,
            isLoading      = loading,
            bypassedCount  = rows.count { it.currentRouting == AppRouting.BYPASS },
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppRoutingUiState(isLoading = true))

    init { loadApps() }

    // ── Loading ───────────────────────────────────────────────────────────────

    private fun loadApps() {
        // One coroutine does the whole load, and its collect below does not return while the scope
        // is active, so the installed list is read only once per ViewModel.
        viewModelScope.launch {
            _isLoading.value = true
            val installedPkgs = withContext(Dispatchers.IO) {
                val pm = context.packageManager
                pm.getInstalledApplications(PackageManager.GET_META_DATA)
                    .filter { appInfo ->
                        // Keep apps with a launcher intent, plus any known app
                        val hasLauncher = pm.getLaunchIntentForPackage(appInfo.packageName) != null
                        // An app with no launcher entry is still kept if KnownApps lists its
                        // package name.
                        hasLauncher || KnownApps.byPackage.containsKey(appInfo.packageName)
                    }
            }

            // Each new bypass set rebuilds all rows, keeping the installed list found above;
            // loading turns false after the first build.
            store.bypassPackages.collect { bypassed ->
                val pm = context.packageManager
                val rows = withContext(Dispatchers.IO) {
                    buildRows(pm, installedPkgs, bypassed)
                }
                _allRows.value = rows
                _isLoading.value = false
            }
        }
    }

    private fun buildRows(
        pm: PackageManager,
        installed: List<ApplicationInfo>,
        bypassed: Set<String>,
    ): List<AppRoutingRow> {
        // The map is used only to check whether a known app is installed.
        val installedMap = installed.associateBy { it.packageName }
        val rows = mutableListOf<AppRoutingRow>()

        // Add all installed apps
        installed
            .filter { it.packageName != context.packageName }   // skip self
            .forEach { appInfo ->
                val label = pm.getApplicationLabel(appInfo).toString()
                // A failed icon lookup gives a null icon instead of dropping the app.
                val icon  = runCatching { pm.getApplicationIcon(appInfo.packageName) }.getOrNull()
                val known = KnownApps.byPackage[appInfo.packageName]
                val routing = when {
                    // Any package in the stored set is BYPASS and every other package is PROXY;
                    // for example, with the set {"a"}, app "a" is BYPASS and app "b" is PROXY.
                    appInfo.packageName in bypassed -> AppRouting.BYPASS
                    else -> AppRouting.PROXY
                }
                rows += AppRoutingRow(
                    packageName    = appInfo.packageName,
                    displayName    = label,
                    icon           = icon,
                    knownApp       = known,
                    currentRouting = routing,
                )
            }

        // Add known apps that aren't installed (so user can pre-configure)
        KnownApps.all
            .filter { it.packageName !in installedMap }
            .forEach { app ->
                val routing = when {
                    // Like installed apps, a known app that isn't installed shows the stored
                    // routing, so a toggle always flips it; applyRecommendations sets the
                    // recommended ones.
                    app.packageName in bypassed -> AppRouting.BYPASS
                    else -> AppRouting.PROXY
                }
                // Known apps that are not installed get no icon and are marked isInstalled =
                // false, so they can still be switched before installing.
                rows += AppRoutingRow(
                    packageName    = app.packageName,
                    displayName    = app.displayName,
                    icon           = null,
                    knownApp       = app,
                    currentRouting = routing,
                    isInstalled    = false,
                )
            }

        return rows
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    fun setQuery(q: String)                 { _query.value = q }
    fun setCategory(category: AppCategory?) { _selectedCategory.value = category }

    fun toggleRouting(packageName: String) {
        viewModelScope.launch {
            // An unknown package, or a call made before the first rows exist, does nothing.
            val row = _allRows.value.firstOrNull { it.packageName == packageName } ?: return@launch
            // The routing flips: a BYPASS row stores false, and a PROXY row stores true. The row
            // itself changes only when the store emits again.
            val newBypass = row.currentRouting != AppRouting.BYPASS
            store.setBypass(packageName, newBypass)
        }
    }

    /**
     * Sets the bypass list to every known app whose recommended routing is BYPASS.
     */
    fun applyRecommendations() {
        viewModelScope.launch {
            // Only the recommended routing is used; the rows' current state is ignored.
            val recommendedBypass = KnownApps.all
                .filter { it.recommendedRouting == AppRouting.BYPASS }
                .map { it.packageName }
                .toSet()
            // The whole set is written in one call, and the rows refresh through the collect in
            // loadApps.
            store.setBypassAll(recommendedBypass)
        }
    }

    /** Clears the stored routing settings. */
    fun clearAll() {
        // After the store emits its cleared state, the rows rebuild through the same collect.
        viewModelScope.launch { store.clearAll() }
    }
}
