/*
 * Returns the content-type function's result for the list item at a given index.
 */
package com.cyrelix.vpn.ui.servers

internal class ServerListTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
