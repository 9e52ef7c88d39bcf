/*
 * Stops the client process by asking it to exit, waiting up to two seconds, then killing it
 * forcibly; the manager's process and activePort are cleared whatever happens.
 */
package com.cyrelix.vpn.infrastructure.srsp

import android.util.Log
import java.util.concurrent.TimeUnit

internal fun SrspAndroidManager.stopProcess(proc: Process) {
    try {
        proc.destroy()
        // Give the process up to 2 seconds to exit cleanly, then force-kill.
        val exited = runCatching { proc.waitFor(2, TimeUnit.SECONDS) }.getOrDefault(false)
        if (!exited) {
            Log.w("SrspAndroidManager", "srsp-android-client did not exit within 2s — force killing")
            proc.destroyForcibly()
        }
    } catch (e: Exception) {
        Log.e("SrspAndroidManager", "Error stopping srsp-android-client: ${e.message}")
    } finally {
        // Cleared in finally so the manager's state is reset even when destroy or waiting throws.
        process = null
        activePort.set(null)
        Log.i("SrspAndroidManager", "srsp-android-client stopped")
    }
}
