/*
 * Module-internal exception that carries only a message string, with no cause attached.
 */
package com.cyrelix.vpn.infrastructure.srsp

internal class SrspStartException(message: String) : Exception(message)
