package com.cyrelix.vpn.domain.model

/**
 * Transport protocol for a connection.
 */
enum class VpnProtocol {
    /**
     * These names are what name() and valueOf() use, so renaming one changes them.
     */
    Hysteria2,
    Tuic,
    Vless,
    Shadowsocks,
}
