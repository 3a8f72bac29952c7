/*
 * Gathers the app's shared constants in one singleton: the log tag, result and error code strings,
 * server endpoint addresses, timeouts, message codes, activity request codes, broadcast action
 * names, and keys for stored configuration and user fields. All but two are compile-time constants
 * inlined where they are used. ME_REDIRECT_URL and LOCK are the only runtime members, and each
 * process holds its own copy of them because the object is a per-process singleton.
 */
package com.qualalix.backcn.constant

import kotlinx.coroutines.sync.Mutex

object Const {

    const val TAG = "BackCN"
    const val ERROR = "ERROR"
    /**
     * This is concatenated at compile time, so the value is the string ERROR_NETWORK, and
     * ERROR_UNKNOWN follows the same pattern; the two user errors below carry no ERROR prefix.
     */
    const val ERROR_NETWORK = ERROR + "_NETWORK"
    const val ERROR_UNKNOWN            = ERROR + "_UNKNOWN"
    const val ERROR_USER_NOT_EXISTS     = "USER_NOT_EXISTS"
    const val ERROR_USER_INVALID_TOKEN  = "USER_INVALID_TOKEN"

    const val SUCCESS = "SUCCESS"
    const val OK = "OK"
    /**
     * Unlike the other result strings this one is lower-case, so callers must compare against it
     * exactly.
     */
    const val FAILURE = "failure"
    const val VERSION_NEED_TO_UPGRADE = "VERSION_NEED_TO_UPGRADE"

    const val INTF_LOCAL_DNS_URL = "https://api.vpnapp.example/api/localdns"
    const val INTF_NODE_LIST = "https://api.vpnapp.example/api/node/list?test=0"
    const val INTF_NODE_CHECK_FREE_URL = "https://api.vpnapp.example/api/node/checkFree"
    const val INTF_IP_LOCATION_URL = "https://api.vpnapp.example/api/upkeep/iplocation"
    const val INTF_USER_HEARTBEAT_URL = "https://api.vpnapp.example/api/user/userInfo"
    const val INTF_UPLOAD_CRASH_URL = "https://api.vpnapp.example/api/upkeep/uploadCrash"
    const val INTF_SYNC_VERION_URL = "https://api.vpnapp.example/api/upkeep/syncVersion"

    /**
     * Both evaluate to 20000; the unit is set by whichever client reads them.
     */
    const val CONNECT_TIMEOUT = 20*1000
    const val READ_TIMEOUT = 20*1000

    /** 自定义状态码 */
    const val MSG_REGISTER_CLIENT = 2

    /**
     * Message codes run from 2 to 16 with 15 left out; the request codes below use 0, 1, 15 and
     * 17, so the two sets share no value.
     */
    const val MSG_STATE_STOP_SUCCESS = 3

    const val MSG_STATE_START_SUCCESS = 4

    const val MSG_STATE_START_FAILURE = 5

    const val MSG_STATE_RUNNING = 6

    const val MSG_STATE_NOT_RUNNING = 7

    const val MSG_STATE_STOP = 8

    const val MSG_STATE_CHANGE_TO_LOGIN = 9

    const val MSG_STATE_RESTART = 10

    const val MSG_STATE_LOGIN_OK = 11

    const val MSG_MENU_CHANGE_TO_LOGIN = 12

    const val MSG_MENU_CHANGE_TO_PROD = 13

    const val MSG_MENU_CHANGE_TO_SPEED = 14

    const val MSG_UPGRADE_CHANGE_TO_UPGRADE = 16

    /** Requset Code */
    const val REQUEST_CODE_VPN_PREPARE = 0

    const val REQUEST_CODE_SELECTLINE_ACTIVITY = 1

    const val REQUEST_CODE_UPGRADE_ACTIVITY = 15

    const val REQUEST_CODE_UPGRADE_INSTALL = 17

    /** 个人中心URL */
    const val WEB_ME_URL = "https://go.vpnapp.example/me.html"
    /**
     * Mutable and null until assigned at runtime; because it lives in the object, each process
     * sees its own value.
     */
    var ME_REDIRECT_URL : String? = null
    /** 充值页面URL */
    const val WEB_PROUCT_URL = "https://go.vpnapp.example/setMeal.html"


    /** BACKCN相关 */
    const val BACKCN_PACKAGE = "com.qualalix.backcn"

    /**
     * Action names are the package name plus a suffix, e.g. com.qualalix.backcn.action.service, so
     * senders and receivers must use the same constant.
     */
    const val BROADCAST_ACTION_SERVICE = BACKCN_PACKAGE + ".action.service"

    const val BROADCAST_ACTION_ACTIVITY = BACKCN_PACKAGE + ".action.activity"

    const val BROADCAST_ACTION_MAIN_ACTIVITY = BACKCN_PACKAGE + ".action.main.activity"

    /**
     * The fully qualified class name is held as a plain string, so moving or renaming that class
     * does not update this value.
     */
    const val VPN_SERVICE_NAME = BACKCN_PACKAGE + ".service.BackCNVpnService"

    const val BACKCN_SELECT_LINE_DIRECT = "BACKCN_SELECT_LINE_DIRECT"

    const val BACKCN_TOKEN = "BackCN_TOKEN"

    const val BACKCN_CONFIG_NAME = "BackVN_CONFIG"

    const val BACKCN_STORE_TOKEN = "STORE_TOKEN"

    const val BACKCN_SELECT_LINE_FREE = "BACKCN_SELECT_LINE_FREE"

    const val BACKCN_SELECT_LINE_NAME = "BACKCN_SELECT_LINE_NAME"

    const val BACKCN_SELECT_LINE_PIC_URL = "BACKCN_SELECT_LINE_PIC_URL"

    const val BACKCN_SELECT_LINE_NODEIP = "BACKCN_SELECT_LINE_NODEIP"

    const val BACKCN_SELECT_LINE_NODEPORT = "BACKCN_SELECT_LINE_NODEPORT"

    const val BACKCN_SELECT_LINE_NODEPASSWORD = "BACKCN_SELECT_LINE_NODEPASSWORD"

    const val BACKCN_CONFIG_CONTENT = "BACKCN_CONFIG_CONTENT"

    const val BACKCN_CONFIG_NAME_ACTIVITY = "BackVN_CONFIG_ACTIVITY"

    const val BACKCN_CONFIG_UPGRADE = "backCN_config_upgrade"

    const val BACKCN_CONFIG_USER = "backCN_config_user"   //用户配置存储

    const val BACKCN_CONFIG_DNS = "backCN_config_dns"   //dns配置


    /** 用户信息 */
    const val BACKCN_USER_NAME = "uName"

    const val BACKCN_USER_COUNTRY = "country"

    const val BACKCN_USER_MOBILE = "mobile"

    const val BACKCN_USER_EMAIL = "email"

    const val BACKCN_USER_EXPIRED = "expired"

    const val BACKCN_USER_ESTATUS = "estatus"

    const val BACKCN_USER_PRDNAME = "pname"

    /**
     * A single Mutex shared by every coroutine in this process that locks it; it does not
     * coordinate work across processes.
     */
    val LOCK = Mutex()

    const val SELECT_LINE_ON = "select_line_on"
}
