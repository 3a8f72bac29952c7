/*
 * Sets up process-wide helpers at startup: the config manager is registered first, then the crash
 * handler is initialised with the application context. It also exposes package-manager lookups for
 * version name, version code and a "channel" metadata integer. Each lookup catches failures and
 * returns a fixed default instead of throwing.
 */
package com.qualalix.backcn

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.qualalix.backcn.exception.CrashHandler
import com.qualalix.backcn.util.BackCNConfigManager

class BackCNApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        BackCNConfigManager.INSTANCE.regist(this)

        CrashHandler.INSTANCE.init(applicationContext)
    }

    fun getVersionName(): String {
        return try {
            val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName
        } catch (e: Exception) {
            "00000"
        }
    }

    fun getVersionCode(): Long {
        return try {
            val packageInfo = packageManager
                .getPackageInfo(packageName, 0)
            // longVersionCode only exists from API 28 (P); older releases expose just the int
            // versionCode, widened here to Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
        } catch (e: java.lang.Exception) {
            0L
        }
    }

    fun getAPPChannel(): Int {
        try {
            val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            // A missing "channel" key makes getInt return 0, while a null metaData bundle throws
            // and is swallowed, falling through to the default below.
            return appInfo.metaData.getInt("channel")
        } catch (e: Throwable) {
        }
        return 120000
    }

}
