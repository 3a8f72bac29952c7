/*
 * Shows a non-dismissable popup whose content depends on the "source" extra: "crash" shows an
 * error text with a report label, and "upgrade" shows the supplied description with an upgrade
 * label. The button label set in onCreate acts as shared state. onClick compares it with the two
 * upgrade strings to decide whether to run the upgrade actions or just close. Accepting starts an
 * UpdateManager download that drives the progress bar and hands the finished file to installAPK.
 * Declining records the version in the config manager. When the upgradeFlag extra is "1", cancel
 * is hidden and back presses are ignored, so the popup can only be left through the upgrade path.
 */
package com.qualalix.backcn

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.update.UpdateManager
import com.qualalix.backcn.util.BackCNConfigManager
import com.qualalix.backcn.vo.ResultVO
import java.io.File

class RemindActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * A first instance is built at construction; the upgrade branch of onCreate replaces it, and
     * onClick uses whichever instance is current.
     */
    private var um = UpdateManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.popup_window)

        // Touches outside the dialog-style window do not close it, so the user has to press one of
        // its controls.
        setFinishOnTouchOutside(false)

        findViewById<TextView>(R.id.remindCancel).setOnClickListener(this)
        findViewById<Button>(R.id.remindOptButton).setOnClickListener(this)

        val source = intent.getStringExtra("source")
        val upgradeFlag = intent.getStringExtra("upgradeFlag")
        val desc = intent.getStringExtra("description")
        if ("crash" == source) {
            val textView = findViewById<TextView>(R.id.remindText)
            if (textView != null) {
                textView.text = resources.getText(R.string.unknown_error)
            }
            val button = findViewById<Button>(R.id.remindOptButton)
            button.text = resources.getText(R.string.report)
        } else if ("upgrade" == source) {
            um = UpdateManager(this)

            um.setDownloadUrl(intent.getStringExtra("downloadUrl"))

            Log.i("BackCN", "Description " + desc + ". upgrade flag " + upgradeFlag)

            val textView = findViewById<TextView>(R.id.remindText)
            // A missing description (null) still enters this branch because null differs from "".
            // An empty one leaves the default text and label, so onClick will not treat the popup
            // as an upgrade.
            if ("" != desc) {
                if (textView != null) {
                    // Turns literal backslash-n sequences in the extra into real line breaks.
                    textView.text = desc?.replace("\\n", "\n")
                }

                // These two strings must stay identical to the ones onClick compares against, or
                // neither button will trigger the upgrade actions.
                if ("zh-CN" == BackCNConfigManager.INSTANCE.languageRegion) {
                    val button = findViewById<Button>(R.id.remindOptButton)
                    button.text = "立即更新"
                } else {
                    val button = findViewById<Button>(R.id.remindOptButton)
                    button.text = "Upgrade Now"
                }
            }

            // "1" hides cancel, which together with onBackPressed leaves only the upgrade button;
            // "0" keeps the layout unchanged.
            if ("1" == upgradeFlag) {
                val button = findViewById<TextView>(R.id.remindCancel)
                button.visibility = View.INVISIBLE
            } else if ("0" == upgradeFlag) {

            }
        }
    }

    override fun onBackPressed() {
        val upgradeFlag = intent.getStringExtra("upgradeFlag")
        // Back is swallowed for flag "1"; any other value, including a missing extra, closes
        // normally.
        if ("1" == upgradeFlag) {
            return
        }
        Log.i("BackCN", "------------   On back pressed $upgradeFlag-----")
        super.onBackPressed()
    }

    fun installAPK(apkFile: File) {
        // The popup is closed before the installer is launched.
        finish()

        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Intent.ACTION_VIEW
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.i("BackCN", "Receiver file path 1111 " + apkFile.absolutePath)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val uri: Uri = FileProvider.getUriForFile(this, packageName + ".fileprovider", apkFile)

            intent.setDataAndType(uri, "application/vnd.android.package-archive")
        } else {
            Log.i("BackCN", "Receiver file path 2222 " + apkFile.absolutePath)
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
        }

        startActivityForResult(intent, Const.REQUEST_CODE_UPGRADE_INSTALL)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The install result is only logged; no other action depends on it.
        if (requestCode == Const.REQUEST_CODE_UPGRADE_INSTALL) {
            Log.i("BackCN", "Result code $resultCode")
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.remindCancel -> {
                // Only an upgrade popup records a declined version; in crash mode, or with an
                // empty description, cancel just closes.
                if ("立即更新" == findViewById<Button>(R.id.remindOptButton)?.text ||
                    "Upgrade Now" == findViewById<Button>(R.id.remindOptButton)?.text
                ) {
                    um.cancel = true

                    // Marks the current UpdateManager as cancelled, then stores the declined
                    // version built from the intent extras, with -1 as id and "android" as
                    // platform.
                    val userId = intent.getLongExtra("userId", -1)
                    val upgradeVersion: String = intent.getStringExtra("upgradeVersion")
                    val downloadUrl: String = intent.getStringExtra("downloadUrl")
                    val upgradeFlag: String = intent.getStringExtra("upgradeFlag")
                    val desc = intent.getStringExtra("description")

                    BackCNConfigManager.INSTANCE.addUpgradeVersion(ResultVO.UpgradeVersion(-1, userId, "android", "",
                        upgradeVersion, "", upgradeFlag, desc, downloadUrl))
                }
                finish()
            }

            R.id.remindOptButton -> {
                // Any non-upgrade label, such as the crash report label, just closes the popup.
                if ("立即更新" != findViewById<Button>(R.id.remindOptButton)?.text &&
                    "Upgrade Now" != findViewById<Button>(R.id.remindOptButton)?.text) {
                    finish()
                    return
                }

                var downloadPath = ""
                val fileStoreFile = this.getExternalFilesDir("")
                if (fileStoreFile != null) {
                    // For example, .../Android/data/<pkg>/files becomes
                    // .../Android/data/<pkg>/Downloads; every "/files" occurrence is replaced.
                    // Without external storage the path stays empty and is passed on as is.
                    downloadPath = fileStoreFile.absolutePath.replace("/files", "/Downloads")
                }
                val pb = findViewById<ProgressBar>(R.id.downloadPb)
                // Swapping the button for the progress bar prevents starting a second download
                // from the same popup.
                pb.visibility = View.VISIBLE
                val remindOptButton = findViewById<Button>(R.id.remindOptButton)
                remindOptButton.visibility = View.INVISIBLE

                // The progress callback updates the bar, and the completion callback installAPK
                // receives the downloaded file.
                this.um.downloadAPK(downloadPath, { progress ->
                    val downloadPb = findViewById<ProgressBar>(R.id.downloadPb)
                    if (downloadPb != null) {
                        downloadPb.progress = progress
                    }
                }, ::installAPK)
            }

            else -> {

            }
        }
    }
}
