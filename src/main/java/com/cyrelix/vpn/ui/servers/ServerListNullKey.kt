/*
 * A key function that ignores its item and always returns null.
 */
package com.cyrelix.vpn.ui.servers

internal object ServerListNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
