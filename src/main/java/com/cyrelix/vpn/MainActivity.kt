/*
 * Hosts the Compose UI in an edge-to-edge window and, on each resume, may ask Google Play for a
 * flexible in-app update. onCreate passes the application's shared AppContainer to CyreLixApp
 * inside CyreLixTheme. onResume calls a throttled check that reads and writes one timestamp in
 * this activity's private preferences. When an update is offered, the check starts the Play update
 * flow through a launcher registered when the activity is constructed.
 */
package com.cyrelix.vpn

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.ui.CyreLixApp
import com.cyrelix.vpn.ui.theme.CyreLixTheme
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class MainActivity : ComponentActivity() {
    companion object {
        private const val TAG = "MainActivity"
        private const val PREF_LAST_PLAY_UPDATE_CHECK_MS = "last_play_app_update_check_ms"
        /**
         * Two hours, 7,200,000 ms. With no stored value, last defaults to 0, so the first resume
         * always checks.
         */
        private const val UPDATE_CHECK_INTERVAL_MS = 2 * 60 * 60 * 1000L
    }

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED. The result callback is empty, so the outcome of the update flow is
     * ignored.
     */
    private val appUpdateLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { }

    private val appContainer: AppContainer by lazy {
        (application as CyreLixApplication).container
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Light status bars means the status-bar icons are drawn dark over the app content.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        setContent {
            CyreLixTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    CyreLixApp(appContainer)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        maybeCheckPlayInAppUpdate()
    }

    /**
     * Asks Play for a flexible app update, at most once per UPDATE_CHECK_INTERVAL_MS,
     * to avoid prompting on every resume.
     */
    private fun maybeCheckPlayInAppUpdate() {
        val prefs: SharedPreferences = getPreferences(Context.MODE_PRIVATE)
        val last = prefs.getLong(PREF_LAST_PLAY_UPDATE_CHECK_MS, 0L)
        if (System.currentTimeMillis() - last < UPDATE_CHECK_INTERVAL_MS) return

        val manager = AppUpdateManagerFactory.create(applicationContext)
        manager.appUpdateInfo.addOnCompleteListener { task ->
            prefs.edit().putLong(PREF_LAST_PLAY_UPDATE_CHECK_MS, System.currentTimeMillis()).apply()
            if (!task.isSuccessful) {
                Log.d(TAG, "Play app update info unavailable: ${task.exception?.message}")
                return@addOnCompleteListener
            }
            val info = task.result ?: return@addOnCompleteListener
            // Continues only when Play reports an available update that allows the flexible type.
            // For example, UPDATE_NOT_AVAILABLE or an immediate-only update returns without a
            // prompt.
            if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) return@addOnCompleteListener
            if (!info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) return@addOnCompleteListener
            try {
                manager.startUpdateFlowForResult(
                    info,
                    appUpdateLauncher,
                    AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(),
                )
            } catch (e: Exception) {
                // A failure to start the flow is logged and swallowed, so resume continues
                // normally.
                Log.w(TAG, "Could not start in-app update flow", e)
            }
        }
    }
}
