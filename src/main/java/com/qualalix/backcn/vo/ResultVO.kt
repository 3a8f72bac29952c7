/*
 * Declares a generic response wrapper holding a code, an optional message and an optional payload,
 * plus three nested data records that can serve as payloads.
 */
package com.qualalix.backcn.vo

/**
 * Only code is required, so ResultVO("x") has null msg and data.
 */
data class ResultVO<T>(val code: String, val msg: String? = null, val data: T? = null) {
	/**
	 * upgradeTime and remark default to an empty string yet still accept null.
	 */
	data class UpgradeVersion(val id: Long, val userId: Long, val clientType: String, val currentVersion: String,
							  val upgradeVersion: String, val upgradeTime: String? = "", val upgradeFlag: String,
							  val remark: String? = "", val downloadUrl: String)

	data class LocalDNS(val id: Long, val county: String, val domain: String, val ipAddress: String,
						val inUse: String, val remark: String? = "")

	/**
	 * Flag-like fields are Strings with fixed defaults, for example test "0" and direct "1".
	 */
	data class NodeInfo(val id: Int, val protocol: String, val nodeIp: String, val nodePort: Int,
						val password: String, val encryptMode: String? = null, val nationalFlag: String? = null,
						val country: String? = null, val city: String? = null, val test: String = "0",
						val direct: String = "1", val free: String = "0", val carrieroperator: String = "1")
}
