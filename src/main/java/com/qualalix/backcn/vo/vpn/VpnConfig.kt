package com.qualalix.backcn.vo.vpn

/**
 * The proxy core's config: the outbounds traffic can leave by (the line first) and the routing
 * rules that pick one.
 */
class VpnConfig(val outbounds: List<OutboundBean>, val routing: RoutingBean) {

    class OutboundBean(val tag: String?, val protocol: String?, val settings: OutboundSettingsBean?)

    class OutboundSettingsBean(val servers: List<ServerBean>?)

    /**
     * address, port and password are var so that the template's empty server can take the chosen
     * line.
     */
    class ServerBean(var address: String?, var port: Int, var password: String?, val method: String?)

    /**
     * rules is var so that createShadowsocksConfig can drop them.
     */
    class RoutingBean(var rules: List<RuleBean>)

    class RuleBean(val type: String?, val ip: List<String>?, val outboundTag: String?)
}
