package com.qualalix.backcn.util

import com.google.gson.Gson
import com.qualalix.backcn.vo.vpn.VpnConfig

object ConfigUtil {

    private const val SHADOWSOCKS_TEMPLATE = "shadowsocks.json"

    /**
     * The shadowsocks config from the template in assets, with the line's server still empty.
     * direct 1 keeps the template's rule that sends traffic outside China straight out, so only
     * the rest goes through the line; any other value drops the rules and sends everything
     * through the line.
     */
    fun createShadowsocksConfig(direct: Int): VpnConfig {
        // The template is read and parsed again on each call, so dropping rules for one config
        // never touches the next.
        val template = Utils.readTextFromAssets(BackCNConfigManager.INSTANCE.application, SHADOWSOCKS_TEMPLATE)
        val config = Gson().fromJson(template, VpnConfig::class.java)
        if (direct != 1) {
            // The rules list is replaced rather than emptied in place.
            config.routing.rules = emptyList()
        }
        return config
    }

    fun config2Json(config: VpnConfig): String {
        // Gson by default leaves null fields out of the JSON.
        return Gson().toJson(config)
    }
}
