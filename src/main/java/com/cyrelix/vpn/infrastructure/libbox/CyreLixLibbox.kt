/*
 * Runs the process-wide libbox setup once. It points CyreLixNetworkEnvironment at the application
 * context and sets the locale. It then creates the base, working and temp directories, passes them
 * to Libbox.setup and redirects stderr to a file. A failure is stored rather than thrown, which
 * blocks any later retry, and errorOrNull exposes it.
 */
package com.cyrelix.vpn.infrastructure.libbox

import android.content.Context

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions

import java.io.File
import java.util.Locale

object CyreLixLibbox {
    @Volatile
    private var initialized = false

    @Volatile
    private var initializationError: String? = null

    fun initialize(context: Context) {
        // This unlocked check is repeated inside the lock so that only one thread runs setup. The
        // volatile fields make a finished or failed attempt visible across threads.
        if (initialized || initializationError != null) return

        synchronized(this) {
            if (initialized || initializationError != null) return

            runCatching {
                val applicationContext = context.applicationContext
                CyreLixNetworkEnvironment.initialize(applicationContext)
                Libbox.touch()
                // Turns a tag such as en-US into en_US.
                Libbox.setLocale(Locale.getDefault().toLanguageTag().replace("-", "_"))

                val baseDir = applicationContext.filesDir.apply { mkdirs() }
                // Uses the internal files directory when external storage is unavailable.
                val workingDir = applicationContext.getExternalFilesDir(null)?.apply { mkdirs() } ?: baseDir
                val tempDir = applicationContext.cacheDir.apply { mkdirs() }

                Libbox.setup(
                    SetupOptions().also { options ->
                        options.basePath = baseDir.path
                        options.workingPath = workingDir.path
                        options.tempPath = tempDir.path
                        options.fixAndroidStack = true
                        options.logMaxLines = 3000
                        options.debug = false
                    },
                )
                Libbox.redirectStderr(File(workingDir, "stderr.log").path)
                initialized = true
            }.onFailure { error ->
                initializationError = error.message ?: error::class.java.simpleName
            }
        }
    }

    fun errorOrNull(): String? = initializationError
}
