/*
 * Stores and reads app settings across several private SharedPreferences files, using the single
 * shared instance in the companion object. regist must run before any other member, because every
 * accessor reads through the lateinit app reference; calling one earlier throws
 * UninitializedPropertyAccessException. A chosen line is saved twice: to "BackVN_CONFIG" with a
 * generated JSON config, and as a plain copy in "BackVN_CONFIG_ACTIVITY". User info, token, DNS
 * lists and upgrade details each have their own file. Every write uses commit, so it finishes
 * before the method returns.
 */
package com.qualalix.backcn.util

import android.app.Activity
import android.content.SharedPreferences
import android.os.Build
import android.os.LocaleList
import android.util.Log

import com.qualalix.backcn.BackCNApplication
import com.qualalix.backcn.aidl.SelectLineVO
import com.qualalix.backcn.aidl.UserInfo
import com.qualalix.backcn.vo.ResultVO

import java.util.Locale

class BackCNConfigManager {

    /**
     * Set only by regist and shared by every getter and writer below.
     */
    private lateinit var app: BackCNApplication

    fun regist(app:BackCNApplication){
        this.app = app
        this.loadConfig()
        Log.d("BackCN","Load config success.")
    }

    val versionCode: Long get() {
        return app.getVersionCode()
    }

    val versionName: String get() {
        return app.getVersionName()
    }

    val application: BackCNApplication get() {
        return app
    }

    /**
     * Returns the JSON that addSelectLineService wrote, or null if none has been saved since the
     * last clearSPDataService.
     */
    fun getConfigService():String?{
        return app.getSharedPreferences("BackVN_CONFIG", Activity.MODE_PRIVATE)
            .getString("BACKCN_CONFIG_CONTENT",null)
    }

    /**
     * Missing keys become empty strings and port 0. direct falls back to "1". lineName and
     * nationalFlag can stay null.
     */
    fun getSelectLineService():SelectLineVO{

        val sp = app.getSharedPreferences("BackVN_CONFIG", Activity.MODE_PRIVATE)

        return SelectLineVO(
            nodeIp = sp.getString("BACKCN_SELECT_LINE_NODEIP" ,null) ?: "",
            nodePort = sp.getInt("BACKCN_SELECT_LINE_NODEPORT", 0),
            password = sp.getString("BACKCN_SELECT_LINE_NODEPASSWORD" ,null) ?: "",
            direct = sp.getString("BACKCN_SELECT_LINE_DIRECT" ,"1") ?: "",
            lineName = sp.getString("BACKCN_SELECT_LINE_NAME" ,null)
        ).apply {
            nationalFlag = sp.getString("BACKCN_SELECT_LINE_PIC_URL" ,null)
            isFree = sp.getBoolean("BACKCN_SELECT_LINE_FREE", false)
        }
    }

    fun getAppChannel():Int{
        return app.getAPPChannel()
    }


    val languageRegion: String get() {
        // On API 24 and up this takes the first entry of the user's locale list. Older devices use
        // the JVM default locale.
        val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList.getDefault().get(0)
        } else {
            Locale.getDefault()
        }
        // For example, language "en" with country "US" gives "en-US". An empty country gives
        // "en-".
        return "${locale.language}-${locale.country}"
    }

    fun addUserInfo(userInfo: UserInfo){
        val ed = app.getSharedPreferences("backCN_config_user", Activity.MODE_PRIVATE)
            .edit()

        ed.putString("uName",userInfo.uname)
        ed.putString("email" ,userInfo.email)
        ed.putString("mobile",userInfo.mobile)
        ed.putString("expired",userInfo.etime)
        // A null estatus is stored as -1, which is also the getter's default, so the two cases
        // read back the same.
        ed.putInt("estatus",userInfo.estatus ?: -1)
        ed.putString("pname" ,userInfo.pname)
        ed.putString("country" ,userInfo.country)

        ed.commit()
    }

    val userInfo: UserInfo get() {

        val sp = app.getSharedPreferences("backCN_config_user", Activity.MODE_PRIVATE)

        // The two null arguments are fields that addUserInfo never stores, so they never survive a
        // save and reload.
        return UserInfo(
            sp.getString("uName" ,"") ?: "",
            sp.getString("email" ,""),
            sp.getString("mobile" ,""),
            sp.getString("expired" ,""),
            null,
            sp.getInt("estatus" ,-1),
            null,
            sp.getString("pname" ,""),
            sp.getString("country" ,"")
        )
    }


    fun addSelectLineService(selectLine: SelectLineVO){
        val ed = app.getSharedPreferences("BackVN_CONFIG", Activity.MODE_PRIVATE)
            .edit()

        // direct must be a decimal integer string. Otherwise toInt throws before anything is
        // written or committed.
        val config = ConfigUtil.createShadowsocksConfig(selectLine.direct.toInt())

        // Only the first outbound's first server is changed. If settings or servers is null, the
        // safe calls skip the assignment.
        config.outbounds[0].settings?.servers?.get(0)?.address = selectLine.nodeIp
        config.outbounds[0].settings?.servers?.get(0)?.port = selectLine.nodePort
        config.outbounds[0].settings?.servers?.get(0)?.password  = selectLine.password

        // Saved under the key that getConfigService reads back.
        ed.putString("BACKCN_CONFIG_CONTENT", ConfigUtil.config2Json(config))

        ed.putString("BACKCN_SELECT_LINE_NAME" ,selectLine.lineName)
        ed.putString("BACKCN_SELECT_LINE_NODEIP" ,selectLine.nodeIp)
        ed.putInt("BACKCN_SELECT_LINE_NODEPORT" ,selectLine.nodePort)
        ed.putString("BACKCN_SELECT_LINE_NODEPASSWORD" ,selectLine.password)
        ed.putString("BACKCN_SELECT_LINE_DIRECT",selectLine.direct)

        ed.putString("BACKCN_SELECT_LINE_PIC_URL" ,selectLine.nationalFlag)
        ed.putBoolean("BACKCN_SELECT_LINE_FREE",selectLine.isFree)

        ed.commit()
    }


    /**
     * Uses the same keys as the service file but a separate file and no JSON config. clearSPData
     * wipes it; clearSPDataService does not.
     */
    fun addSelectLineActivity(selectLine: SelectLineVO){
        val ed = app.getSharedPreferences("BackVN_CONFIG_ACTIVITY", Activity.MODE_PRIVATE)
            .edit()

        ed.putString("BACKCN_SELECT_LINE_NAME" ,selectLine.lineName)
        ed.putString("BACKCN_SELECT_LINE_NODEIP" ,selectLine.nodeIp)
        ed.putInt("BACKCN_SELECT_LINE_NODEPORT" ,selectLine.nodePort)
        ed.putString("BACKCN_SELECT_LINE_NODEPASSWORD" ,selectLine.password)
        ed.putString("BACKCN_SELECT_LINE_DIRECT",selectLine.direct)

        ed.putString("BACKCN_SELECT_LINE_PIC_URL" ,selectLine.nationalFlag)
        ed.putBoolean("BACKCN_SELECT_LINE_FREE",selectLine.isFree)

        ed.commit()
    }


    val selectLineActivity: SelectLineVO? get() {
        val sp = app.getSharedPreferences("BackVN_CONFIG_ACTIVITY", Activity.MODE_PRIVATE)
        val name = sp.getString("BACKCN_SELECT_LINE_NAME" ,null)
        val ip = sp.getString("BACKCN_SELECT_LINE_NODEIP" ,null)
        val port = sp.getInt("BACKCN_SELECT_LINE_NODEPORT" ,0)

        // A record counts only when it has a name, an IP and a nonzero port, so a partly saved
        // line yields null.
        if(name==null || ip==null || port == 0){
            return null
        }

        // IP and port are read again rather than taken from the locals above. The values are the
        // same.
        return SelectLineVO(
            lineName = name,
            nodeIp = sp.getString("BACKCN_SELECT_LINE_NODEIP" ,null) ?: "",
            nodePort = sp.getInt("BACKCN_SELECT_LINE_NODEPORT", 0),
            password = sp.getString("BACKCN_SELECT_LINE_NODEPASSWORD" ,null) ?: "",
            direct = sp.getString("BACKCN_SELECT_LINE_DIRECT" ,"1") ?: ""
        ).apply {
            nationalFlag = sp.getString("BACKCN_SELECT_LINE_PIC_URL" ,null)
            isFree = sp.getBoolean("BACKCN_SELECT_LINE_FREE", false)
        }
    }


    /**
     * Returns at once, so regist only stores the application reference.
     */
    private fun loadConfig(){
        return
    }

    fun addDns(dns:List<ResultVO.LocalDNS>){

        val ed = app.getSharedPreferences("backCN_config_dns", Activity.MODE_PRIVATE)
            .edit()

        val dnsCNBuilder = StringBuilder(64)
        val dnsOtherBuilder = StringBuilder(64)

        // If anything throws while building or committing, it is swallowed. A throw before commit
        // leaves the stored strings unchanged.
        try {
            dns.forEach {
                // Only the exact lowercase "cn" goes to the cn list. "CN" or null goes to other.
                if("cn".equals(it.county)){
                    dnsCNBuilder.append(it.domain).append(',').append(it.ipAddress).append('|')
                }else{
                    dnsOtherBuilder.append(it.domain).append(',').append(it.ipAddress).append('|')
                }
            }
            ed.putString("backCN_config_dns_cn",dnsCNBuilder.toString())
            ed.putString("backCN_config_dns_other",dnsOtherBuilder.toString())
            ed.commit()
        }catch (t:Throwable){

        }
    }

    /**
     * Returns keys "cn" and "other", each holding the pipe-joined string, or "" if nothing was
     * stored.
     */
    val dns: Map<String,String> get() {
        val sp = app.getSharedPreferences("backCN_config_dns", Activity.MODE_PRIVATE)

        return mapOf(
            "cn" to (sp.getString("backCN_config_dns_cn","") ?: ""),
            "other" to (sp.getString("backCN_config_dns_other","") ?: ""),
        )
    }

    /**
     * Writes the two values as text. A null map or a missing key stores the string "null", because
     * toString is called on the null result.
     */
    fun addDns(map:Map<Any?,Any?>?){
        val ed = app.getSharedPreferences("backCN_config_dns", Activity.MODE_PRIVATE)
            .edit()
        ed.putString("backCN_config_dns_cn",map?.get("cn").toString())
        ed.putString("backCN_config_dns_other",map?.get("other").toString())

        ed.commit()
    }


    /**
     * Clears only the service file, including the JSON config and the selected line. It returns
     * "OK" without checking the commit result.
     */
    fun clearSPDataService():String{
        val ed = app.getSharedPreferences("BackVN_CONFIG", Activity.MODE_PRIVATE)
            .edit()
            .clear()
        ed.commit()
        return "OK"
    }

    /**
     * Clears token, user and activity-line data, but leaves the service config, DNS and upgrade
     * files in place.
     */
    fun clearSPData():String{
        app.getSharedPreferences("BackCN_TOKEN", Activity.MODE_PRIVATE)
            .edit()
            .clear().commit()

        app.getSharedPreferences("backCN_config_user", Activity.MODE_PRIVATE)
            .edit()
            .clear().commit()

        app.getSharedPreferences("BackVN_CONFIG_ACTIVITY", Activity.MODE_PRIVATE)
            .edit()
            .clear().commit()

        return "OK"
    }

    fun addToken(token:String){
        val ed = app.getSharedPreferences("BackCN_TOKEN", Activity.MODE_PRIVATE)
            .edit()
        ed.putString("STORE_TOKEN",token)
        ed.commit()

    }

    fun addUpgradeVersion(uv: ResultVO.UpgradeVersion){
        val ed = app.getSharedPreferences("backCN_config_upgrade", Activity.MODE_PRIVATE)
            .edit()

        ed.putString("upgradeVersion",uv.upgradeVersion)
        ed.putString("downloadUrl",uv.downloadUrl)
        ed.putString("upgradeFlag",uv.upgradeFlag)
        ed.putString("description",uv.remark)
        // Stored as a Long so the getter can read it back with the default -1L.
        ed.putLong("userId",uv.userId)

        ed.commit()
    }


    val upgradeVersion: ResultVO.UpgradeVersion? get() {
        val sp = app.getSharedPreferences("backCN_config_upgrade", Activity.MODE_PRIVATE)

        val version = sp.getString("upgradeVersion","")
        val url = sp.getString("downloadUrl","")

        // getString defaults to "", so a missing or empty version or URL both yield null.
        if("" == version || "" == url){
            return null
        }

        // Fields that addUpgradeVersion does not store are filled with fixed values: -1L,
        // "android" and empty strings.
        return ResultVO.UpgradeVersion(
            -1L,
            sp.getLong("userId",-1L),
            "android",
            "",
            version ?: "",
            "",
            sp.getString("upgradeFlag","") ?: "",
            sp.getString("description",""),
            url ?: "",
        )
    }


    /**
     * Returns "" rather than null when no token has been saved or after clearSPData.
     */
    val token: String? get() {
        return app.getSharedPreferences("BackCN_TOKEN", Activity.MODE_PRIVATE)
            .getString("STORE_TOKEN","")
    }


    companion object {
        /**
         * Created eagerly when the class loads. regist must be called on it before use.
         */
        val INSTANCE :BackCNConfigManager = BackCNConfigManager()

    }
}
