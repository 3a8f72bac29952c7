/*
 * A screen fragment lets the user start or stop a VPN and choose a line. The running state is not
 * set here directly: it follows state broadcasts that a ReceiverBroadcastHandler receives between
 * onStart and onStop. The start button and the line area hand login checks to background tasks.
 * up() checks the line, the membership and the VPN permission before starting. The line choice
 * comes back through onActivityResult, where it is saved, pushed to the service over AIDL, and
 * used to restart the VPN if its service is already running.
 */
package com.qualalix.backcn.ui.speed

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.qualalix.backcn.MainActivity
import com.qualalix.backcn.R
import com.qualalix.backcn.aidl.SelectLineVO
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.ui.BaseFragment
import com.qualalix.backcn.util.BackCNConfigManager
import com.qualalix.backcn.util.MessageUtil
import com.qualalix.backcn.util.Utils
import com.qualalix.backcn.view.WaveView

import java.lang.ref.SoftReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast

class SpeedFragment : BaseFragment() {

    /**
     * Only setRunning changes this flag. The start button reads it to choose between stopping the
     * VPN and starting the login check.
     */
    private var isRunning: Boolean = false
    /**
     * Set in onStart and cleared in onStop, so it is non-null only while it is registered with the
     * activity.
     */
    private var mMsgReceive: BroadcastReceiver? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_speed, container, false)

        val speedTxt: Button = root.findViewById(R.id.speed_cl_button)
        val lineRL: RelativeLayout = root.findViewById(R.id.mainSelectLineRL)

        // While running, a click stops the VPN right away. Otherwise it only starts the background
        // login check and does not call up() itself.
        speedTxt.setOnClickListener {
            if (isRunning) {
                Utils.stopVPN(requireContext())
            } else {
                checkLogin()
            }
        }

        lineRL.setOnClickListener {
            // 校验登陆状态
            isLogin()
        }

        // 设置当前选择线路
        setCurrentLine(root)
        return root
    }

    /**
     * The flag is set before any view lookup, so it changes even when the view update fails.
     * requireView throws when the fragment has no view; the empty catch then leaves only the flag
     * changed.
     */
    private fun setRunning(running: Boolean) {
        isRunning = running
        try {
            val button: Button = requireView().findViewById(R.id.speed_cl_button)
            if (isRunning) {
                requireView().findViewById<WaveView>(R.id.speed_cl_Wave).start()
                requireView().findViewById<WaveView>(R.id.speed_cl_Wave2).setStartWidth("10")
                requireView().findViewById<WaveView>(R.id.speed_cl_Wave2).start()
                button.background = context?.resources?.getDrawable(R.drawable.shapecircle)
                requireView().findViewById<Button>(R.id.speed_cl_button).setText(R.string.speed_up)
            } else {
                requireView().findViewById<WaveView>(R.id.speed_cl_Wave).stop()
                requireView().findViewById<WaveView>(R.id.speed_cl_Wave2).stop()
                button.background = context?.resources?.getDrawable(R.drawable.unspeed_shape_circle)
                requireView().findViewById<Button>(R.id.speed_cl_button).setText(R.string.speed_startup)
            }
        } catch (e: Throwable) {

        }
    }

    /**
     * Checks run in this order: a line is chosen, the membership is not expired, then the VPN
     * permission. VpnService.prepare returns null when permission is already granted. Otherwise
     * its consent intent is started, and the answer arrives in onActivityResult under
     * REQUEST_CODE_VPN_PREPARE.
     */
    public fun up() {
        if (checkSelectLine()) {
            if (checkUserProdExpired()) {
                requireActivity().toast(requireActivity().resources.getText(R.string.member_expired))
            } else {
                val intent = VpnService.prepare(requireContext())
                if (intent == null) {
                    startVPN()
                } else {
                    startActivityForResult(intent, Const.REQUEST_CODE_VPN_PREPARE)
                }
            }
        } else {
            requireActivity().toast(requireActivity().resources.getText(R.string.please_select_line))
        }

    }

    /**
     * A missing saved line, a null name or an empty name all count as no line chosen.
     */
    private fun checkSelectLine() : Boolean {
        val latestSelectLine = BackCNConfigManager.INSTANCE.selectLineActivity
        return latestSelectLine?.lineName != null && "" != latestSelectLine.lineName
    }

    private fun isLogin() {
        // The task is built on the IO pool in GlobalScope, so it is not cancelled when this
        // fragment goes away.
        GlobalScope.launch(Dispatchers.IO) { IsLoginTask(this@SpeedFragment) }
    }

    private fun checkLogin() {
        GlobalScope.launch(Dispatchers.IO) { CheckLoginTask(this@SpeedFragment) }
    }

    /**
     * Expired means estatus is 1 and the line is missing or not free. For example, estatus 1 with
     * a free line gives false, so up() goes on; estatus 1 with no saved line gives true.
     */
    private fun checkUserProdExpired(): Boolean {
        val userInfo = BackCNConfigManager.INSTANCE.userInfo
        val lineInfo = BackCNConfigManager.INSTANCE.selectLineActivity

        return userInfo?.estatus != null && 1 == userInfo.estatus && (lineInfo == null || !lineInfo.isFree)
    }

    /**
     * The saved name is shown at once when present. SetCurrentLineTask is launched in every case,
     * even with a null line or view.
     */
    private fun setCurrentLine(view: View?) {
        val latestSelectLine = BackCNConfigManager.INSTANCE.selectLineActivity
        if (latestSelectLine?.lineName != null && "" != latestSelectLine.lineName) {
            if (view != null) {
                val selectLine: TextView = view.findViewById(R.id.selectLineTxtView)
                if (selectLine != null) {
                    selectLine.text = latestSelectLine.lineName
                }
            }
        }
        GlobalScope.launch(Dispatchers.IO) { SetCurrentLineTask(latestSelectLine, view) }
    }

    /**
     * The UI starts out in the stopped state. The receiver is registered before
     * MSG_REGISTER_CLIENT is sent, so a state broadcast sent in reply can still be caught and can
     * overwrite that default.
     */
    override fun onStart() {
        super.onStart()
        setRunning(false)

        mMsgReceive = ReceiverBroadcastHandler(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.qualalix.backcn.action.activity")
        requireActivity().registerReceiver(mMsgReceive, intentFilter)
        val context = requireContext()
        MessageUtil.sendMsg2Service(context, Const.MSG_REGISTER_CLIENT, "")
        Log.d("BackCN", "=======   on start speed ================")

        checkUser()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * An empty etime or pname leaves its label as it is. CheckUserTask is launched without a
     * dispatcher, so it runs on Dispatchers.Default.
     */
    private fun checkUser() {

        val userInfo = BackCNConfigManager.INSTANCE.userInfo
        if ("" != userInfo.etime) {
            val expireTxtView: TextView = requireView().findViewById(R.id.validTimeTxtView)

            expireTxtView?.text = "有效期至："+userInfo.etime
        }
        
        if ("" != userInfo.pname) {
            val productNameTxtview: TextView = requireView().findViewById(R.id.productTxtView)
            productNameTxtview?.text = "套餐："+userInfo.pname
        }

        GlobalScope.launch { CheckUserTask(this@SpeedFragment, userInfo) }
    }

    /**
     * The catch covers a missing view. Unregistering here pairs with the registration in onStart.
     * Setting the field to null keeps a later onStop from unregistering the same receiver again.
     */
    override fun onStop() {
        super.onStop()
        try {
            requireView().findViewById<WaveView>(R.id.speed_cl_Wave).stop()
            requireView().findViewById<WaveView>(R.id.speed_cl_Wave2).stop()
        } catch (e: Throwable) {
        }

        if (mMsgReceive != null) {
            requireActivity().unregisterReceiver(mMsgReceive)
            mMsgReceive = null
        }
    }

    private fun startVPN() {
        val context = requireContext()
        Utils.startVPN(context)
    }

    /**
     * Only two request codes are handled, and any result other than RESULT_OK is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            Const.REQUEST_CODE_VPN_PREPARE -> if (resultCode == Activity.RESULT_OK) {
                startVPN()
            }
            Const.REQUEST_CODE_SELECTLINE_ACTIVITY -> if (resultCode == Activity.RESULT_OK) {
                // 设置当前的线路
                val selectLine: SelectLineVO? = data?.getParcelableExtra("select_line_on")
                requireView().findViewById<TextView>(R.id.selectLineTxtView)?.setText(selectLine?.lineName)

                val config = BackCNConfigManager.INSTANCE.selectLineActivity

                // The new line is compared with the saved one on five fields. If all five match,
                // nothing is pushed or restarted. If no line is saved yet, the else branch runs.
                if(config != null
                    && selectLine!!.isFree == config.isFree
                    && selectLine.lineName == config.lineName
                    && selectLine.nodeIp == config.nodeIp
                    && selectLine.nodePort == config.nodePort
                    && selectLine.password == config.password) {
                    Log.d("BackCN", "Config nochange.")
                } else {
                    // Anko's doAsync builds LoadLineFlagTask on a background thread.
                    doAsync {
                        LoadLineFlagTask(selectLine)
                    }

                    // 设置VPN配置并重启
                    (requireActivity() as MainActivity).aidlInterface?.addDns(BackCNConfigManager.INSTANCE.dns)
                    (requireActivity() as MainActivity).aidlInterface?.addVpnConfig(selectLine)
                    BackCNConfigManager.INSTANCE.addSelectLineActivity(selectLine!!)

                    val context = requireContext()
                    // The service is checked by its class name. The restart waits 2000 ms on a
                    // background thread, so the main thread is not blocked.
                    if(Utils.isServiceRun(context, "com.qualalix.backcn.service.BackCNVpnService")) {
                        Log.d("BackCN", "Vpn service is running...")
                        doAsync {
                            Thread.sleep(2000)
                            Utils.restartVPN(context)
                        }
                    } else {
                        Log.d("BackCN", "Vpn service not running...")
                    }


                }


            }
        }
    }

    /**
     * Holds the fragment only through a SoftReference. The int extra "key" is mapped to
     * setRunning: start success also shows a toast, and start failure shows the failure text
     * joined with the "content" extra as "text:info".
     */
    inner class ReceiverBroadcastHandler : BroadcastReceiver {
        internal var mReference: SoftReference<SpeedFragment>

        constructor(speedFragment: SpeedFragment) {
            mReference = SoftReference<SpeedFragment>(speedFragment)
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            val fragment = mReference.get()
            // A null intent gives a null action, which matches no branch. A missing extra gives 0.
            val action = intent?.getIntExtra("key", 0)
            if (action != null && action == Const.MSG_STATE_STOP_SUCCESS) {
                Log.d("BackCN", "Receive stop success.")

                fragment?.setRunning(false)
            } else if (action != null && action == Const.MSG_STATE_START_SUCCESS) {
                Log.d("BackCN", "Receive start success.")

                fragment?.requireActivity()!!.toast(R.string.vpn_start_success)
                fragment?.setRunning(true)
            } else if (action != null && action == Const.MSG_STATE_START_FAILURE) {
                val info = intent?.getStringExtra("content")
                Log.d("BackCN", String.format("Receive start failure : %s.", info))

                fragment?.requireActivity()!!.toast(String.format("%s:%s", requireActivity().resources.getText(R.string.vpn_start_failed), info))
                fragment?.setRunning(false)
            } else if (action != null && action == Const.MSG_STATE_RUNNING) {
                Log.d("BackCN", "MSG start running.")
                fragment?.setRunning(true)
            } else if (action != null && action == Const.MSG_STATE_NOT_RUNNING) {
                Log.d("BackCN", "MSG stop running.")
                fragment?.setRunning(false)
            }
        }
    }

    /**
     * Returns a fixed label for this fragment.
     */
    override fun getFragmentName(): String {
        return "Speed Fragment"
    }

}
