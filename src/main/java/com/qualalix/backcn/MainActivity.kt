/*
 * Hosts three bottom-navigation tabs (the speed, product and me destinations) on a
 * Navigation-component host, keeps their selected and unselected icons in step, and lets fragments
 * report themselves as current so the back key can first step back in that fragment's WebView.
 * While started, it listens for a non-exported broadcast action that switches tabs, refreshes
 * SpeedFragment after login or starts a version check. It also binds BackServiceInVpnProcess for a
 * VpnAidlInterface. Each onStart launches background jobs that may open RemindActivity for an
 * upgrade and that load DNS entries into BackCNConfigManager; onStop releases the binding and the
 * receiver.
 */
package com.qualalix.backcn

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem

import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupActionBarWithNavController

import com.qualalix.backcn.aidl.VpnAidlInterface
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.service.BackServiceInVpnProcess
import com.qualalix.backcn.ui.BackHandledInterface
import com.qualalix.backcn.ui.BaseFragment
import com.qualalix.backcn.ui.me.MeFragment
import com.qualalix.backcn.ui.product.ProductFragment
import com.qualalix.backcn.ui.speed.SpeedFragment
import com.qualalix.backcn.util.BackCNConfigManager
import com.qualalix.backcn.util.HttpUtil
import com.qualalix.backcn.vo.ResultVO
import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : BaseActivity(),
    BottomNavigationView.OnNavigationItemSelectedListener,
    BackHandledInterface {

    /**
     * Assigned in onCreate; onNavigationItemSelected dereferences it with !!, which holds because
     * the listener is attached in onCreate after this is set.
     */
    private var navController: NavController? = null

    /**
     * Keeps the exact receiver instance registered in onStart so onStop can unregister it; it is
     * reset to null afterwards so a later onStop skips unregistering.
     */
    private var mMainActiityReceive: BroadcastReceiver? = null

    private var locationThreadRuning = true

    /**
     * Binding is asynchronous, so this stays null from onStart until onServiceConnected runs, and
     * becomes null again when the service disconnects.
     */
    var aidlInterface: VpnAidlInterface? = null
    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * The back key is consumed only when the current fragment exposes a WebView that has history;
     * in every other case, including no current fragment or no WebView, the default activity
     * handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d("BackCN", "Key down main activity....")
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val mWebView = currentFragment?.getWebView()
            val backHandled = if (mWebView != null) mWebView.canGoBack() else  false
            if (backHandled) {
                mWebView!!.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
    /**
     * Set only through selectedFragment; read by onKeyDown and by the login-ok broadcast branch.
     */
    private var currentFragment: BaseFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()
        // A null tint list makes the menu show the mipmap icons in their own colors, which the
        // selected and unselected icon swaps below rely on.
        findViewById<BottomNavigationView>(R.id.nav_view).itemIconTintList = null

        // All three tabs are top-level destinations, so none of them gets an Up arrow.
        val appBarConfiguration = AppBarConfiguration.Builder(
            R.id.navigation_speed, R.id.navigation_product, R.id.navigation_me
        )
            .build()
        navController = Navigation.findNavController(this, R.id.nav_host_fragment)

        setupActionBarWithNavController(navController!!, appBarConfiguration)

        // With the activity as listener, every tab tap passes through onNavigationItemSelected,
        // which swaps the icons and then navigates.
        findViewById<BottomNavigationView>(R.id.nav_view).setOnNavigationItemSelectedListener(this)

        Log.d(
            "BackCN",
            String.format(
                "Navgation icon size %d...",
                findViewById<BottomNavigationView>(R.id.nav_view).itemIconSize
            )
        )
        Log.d("BackCN", "Main create ....")
    }

    /**
     * Runs on Dispatchers.IO in GlobalScope, so it is not cancelled with the activity, and any
     * exception is only logged. A reminder is shown only when the server code is
     * VERSION_NEED_TO_UPGRADE. Example: upgradeFlag "0", initType "auto", and a stored record with
     * the same userId and upgradeVersion returns early with no reminder; the same data with
     * "initiative" still opens RemindActivity.
     */
    private fun checkVersion(initType: String = "auto") {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val resultVO: ResultVO<ResultVO.UpgradeVersion>? = HttpUtil.syncVersion()
                if (resultVO != null && "VERSION_NEED_TO_UPGRADE" == resultVO.code) {
                    val upgradeFlag = resultVO.data?.upgradeFlag
                    // An optional upgrade already shown to this user for this version is not reminded again automatically
                    if ("0" == upgradeFlag && "auto" == initType) {
                        // No stored record, or a different userId, skips the comparison and the
                        // reminder is shown.
                        val lastAppVersion = BackCNConfigManager.INSTANCE.upgradeVersion
                        val currentAppVersion = resultVO.data
                        if (lastAppVersion != null && lastAppVersion.userId == currentAppVersion?.userId) {
                            // If the stored upgradeVersion is null the comparison yields null
                            // rather than true, so the reminder is shown.
                            if (lastAppVersion.upgradeVersion?.equals(currentAppVersion?.upgradeVersion) == true) {
                                return@launch
                            }
                        }
                    }
                    // The Intent is built and started on the main thread; it carries the whole
                    // upgrade record plus source "upgrade", under REQUEST_CODE_UPGRADE_ACTIVITY.
                    withContext(Dispatchers.Main) {
                        val remindIntent = Intent(this@MainActivity, RemindActivity::class.java)
                        val data = resultVO.data
                        remindIntent.putExtra("upgradeFlag", data?.upgradeFlag)
                        remindIntent.putExtra("description", data?.remark)
                        remindIntent.putExtra("downloadUrl", data?.downloadUrl)
                        remindIntent.putExtra("upgradeVersion", data?.upgradeVersion)
                        remindIntent.putExtra("userId", data?.userId)
                        remindIntent.putExtra("source", "upgrade")
                        startActivityForResult(remindIntent, Const.REQUEST_CODE_UPGRADE_ACTIVITY)
                    }
                }
            } catch (e: Exception) {
                Log.e("BackCN", e.toString())
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        return navController.navigateUp()
    }

    /**
     * For each tab, its own icon is set to the selected image and the other two to their
     * unselected images, then NavigationUI navigates; true lets the view mark the item checked,
     * and unknown ids return false.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.navigation_me -> {
                item.setIcon(R.mipmap.wode_selected)
                findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_speed).setIcon(R.mipmap.jiasu_unselected)
                findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_product).setIcon(R.mipmap.taocan_unselected)
                if (NavigationUI.onNavDestinationSelected(item, navController!!)) {
                    return true
                }
            }

            R.id.navigation_product -> {
                item.setIcon(R.mipmap.taocan_selected)
                findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_speed).setIcon(R.mipmap.jiasu_unselected)
                findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_me).setIcon(R.mipmap.wode_unselected)
                if (NavigationUI.onNavDestinationSelected(item, navController!!)) {
                    return true
                }
            }

            R.id.navigation_speed -> {
                item.setIcon(R.mipmap.jiasu_selected)
                findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_product).setIcon(R.mipmap.taocan_unselected)
                findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_me).setIcon(R.mipmap.wode_unselected)
                if (NavigationUI.onNavDestinationSelected(item, navController!!)) {
                    return true
                }
            }

            else -> {
                return false
            }
        }
        return false
    }

    /**
     * Same icon swap as onNavigationItemSelected but without navigating. The when yields Unit for
     * the three tabs and false otherwise; selectedFragment ignores the result.
     */
    fun selecteNavigation(item: MenuItem): Any {

        return when(item.itemId) {
            R.id.navigation_me   -> {
                item.setIcon(R.mipmap.wode_selected)
                findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_speed).setIcon(R.mipmap.jiasu_unselected)
                findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_product).setIcon(R.mipmap.taocan_unselected)

            }
            R.id.navigation_product   -> {
                item.setIcon(R.mipmap.taocan_selected)
                findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_speed).setIcon(R.mipmap.jiasu_unselected)
                findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_me).setIcon(R.mipmap.wode_unselected)

            }
            R.id.navigation_speed   -> {
                item.setIcon(R.mipmap.jiasu_selected)
                findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_product).setIcon(R.mipmap.taocan_unselected)
                findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_me).setIcon(R.mipmap.wode_unselected)

            }
            else -> false

        }

    }

    /**
     * Reads the int extra "key", which falls back to 0 when missing. Tab switches pick menu items
     * by position (0, 1, 2), so they depend on the menu's item order. Setting selectedItemId goes
     * through onNavigationItemSelected, so the switch also navigates.
     */
    inner class ReceiverMainActivityBroadcastHandler(internal var navView: BottomNavigationView) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val key = intent?.getIntExtra("key", 0)
            if (key != null && key == Const.MSG_STATE_CHANGE_TO_LOGIN) {
                Log.d("BackCN", "Reveiver main activity change to login.")
                // The switch runs on the main thread 100 ms later; the view is looked up again and
                // null-checked before use.
                navView.postDelayed( {
                    val navigationView = findViewById<BottomNavigationView>(R.id.nav_view)
                    if (navigationView != null) {
                        val menuItem: MenuItem = findViewById<BottomNavigationView>(R.id.nav_view).menu.getItem(2)
                        val itemId: Int = menuItem.itemId
                        navigationView.selectedItemId = itemId
                    }
                }, 100)
            } else if (key != null && key == Const.MSG_MENU_CHANGE_TO_LOGIN) {
                // The redirect content, possibly null, is written to the global
                // Const.ME_REDIRECT_URL before the third tab is selected.
                val redirectContent = intent?.getStringExtra("content")
                Const.ME_REDIRECT_URL = redirectContent
                navView.postDelayed( {
                    val navigationView = findViewById<BottomNavigationView>(R.id.nav_view)
                    if (navigationView != null) {
                        val menuItem: MenuItem = findViewById<BottomNavigationView>(R.id.nav_view).menu.getItem(2)
                        val itemId: Int = menuItem.itemId
                        navigationView.selectedItemId = itemId
                    }
                }, 100)
            } else if (key != null && key == Const.MSG_MENU_CHANGE_TO_PROD) {
                navView.postDelayed( {
                    val navigationView = findViewById<BottomNavigationView>(R.id.nav_view)
                    if (navigationView != null) {
                        val menuItem: MenuItem = findViewById<BottomNavigationView>(R.id.nav_view).menu.getItem(1)
                        val itemId: Int = menuItem.itemId
                        navigationView.selectedItemId = itemId
                    }
                }, 100)
            } else if (key != null && key == Const.MSG_MENU_CHANGE_TO_SPEED) {
                navView.postDelayed( {
                    val navigationView = findViewById<BottomNavigationView>(R.id.nav_view)
                    if (navigationView != null) {
                        val menuItem: MenuItem = findViewById<BottomNavigationView>(R.id.nav_view).menu.getItem(0)
                        val itemId: Int = menuItem.itemId
                        navigationView.selectedItemId = itemId
                    }
                }, 100)
            } else if (key != null && key == Const.MSG_STATE_LOGIN_OK) {
                (currentFragment as? SpeedFragment)?.up()
            } else if (key != null && key == Const.MSG_UPGRADE_CHANGE_TO_UPGRADE) {
                try {
                    // "initiative" bypasses the already-reminded check. checkVersion only launches
                    // a coroutine, so errors from the request are handled inside it rather than by
                    // this catch.
                    checkVersion("initiative")
                } catch (e: Exception) {

                }
            }
        }
    }

    /**
     * Registration and binding here pair with the release in onStop, so both happen on every
     * start. RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
     * BIND_AUTO_CREATE creates the service if it is not running. The version check and DNS fetch
     * also repeat on each return to the foreground.
     */
    override fun onStart() {
        super.onStart()
        Log.d("BackCN", "Main start ...")
        val navigationView: BottomNavigationView = findViewById(R.id.nav_view)
        val mainActivityReceiver =
            ReceiverMainActivityBroadcastHandler(
                navView = navigationView
            )
        mMainActiityReceive = mainActivityReceiver
        ContextCompat.registerReceiver(
            this,
            mainActivityReceiver,
            IntentFilter("com.qualalix.backcn.action.main.activity"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        val intent = Intent(this, BackServiceInVpnProcess::class.java)

        bindService(intent, connection, Context.BIND_AUTO_CREATE)
        checkVersion()
        storeDns()
    }

    private fun storeDns() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val queryVO = HttpUtil.queryLocalDns()
                val cnDnsValBuilder: StringBuilder = StringBuilder(64)
                val otherDnsValBuilder = StringBuilder(64)
                queryVO?.let {
                    for (dnsVO in it) {
                        if ("cn" == dnsVO.county) {
                            cnDnsValBuilder.append(dnsVO.domain).append(',').append(dnsVO.ipAddress).append("|")
                        } else {
                            otherDnsValBuilder.append(dnsVO.domain).append(',').append(dnsVO.ipAddress).append("|")
                        }
                    }
                }
                var dnsMap = mutableMapOf<Any?, Any?>()
                dnsMap.put("cn", cnDnsValBuilder.toString())
                dnsMap.put("other", otherDnsValBuilder)
                BackCNConfigManager.INSTANCE.addDns(dnsMap)
            } catch (throwable: Throwable) {

            }
        }
    }

    /**
     * The binding and receiver are released in onStop, not here.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("BackCN", "==============================  main activity destroy  =====================")
        locationThreadRuning = false
    }

    override fun onStop() {
        super.onStop()
        // unbindService throws IllegalArgumentException when the activity is not bound; the catch
        // lets onStop proceed to unregister the receiver.
        try {
            this.unbindService(connection)
        } catch (e: Exception) {

        }
        Log.d("BackCN", "==============================  main activity stop  =====================")
        if (mMainActiityReceive != null) {
            try {
                    unregisterReceiver(mMainActiityReceive)
                    mMainActiityReceive = null
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Fragments call this through BackHandledInterface when they are shown. It records the
     * fragment for back handling and syncs the tab icons without navigating, because that fragment
     * is already displayed.
     */
    override fun selectedFragment(baseFragment: BaseFragment) {
        currentFragment = baseFragment
        if (baseFragment is MeFragment) {
            val menuItem: MenuItem = findViewById<BottomNavigationView>(R.id.nav_view).menu.
            findItem(R.id.navigation_me)
            selecteNavigation(menuItem)
        } else if (baseFragment is ProductFragment) {
            val menuItem: MenuItem = findViewById<BottomNavigationView>(R.id.nav_view).menu.
            findItem(R.id.navigation_product)
            selecteNavigation(menuItem)
        } else if (baseFragment is SpeedFragment) {
            val menuItem: MenuItem = findViewById<BottomNavigationView>(R.id.nav_view).menu.
            findItem(R.id.navigation_speed)
            selecteNavigation(menuItem)
        }
    }

    /**
     * The same object is passed to bindService and unbindService, as unbinding requires.
     * Stub.asInterface returns a local object or a proxy for the binder. onServiceDisconnected
     * fires when the service's process dies, not on unbindService.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.d("BackCN", "MainActivity bind service...")
            aidlInterface =  VpnAidlInterface.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.d("BackCN", "MainActivity unbind service...")
            aidlInterface = null
        }


    }

}
