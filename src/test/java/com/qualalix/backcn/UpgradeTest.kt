package com.qualalix.backcn

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import com.qualalix.backcn.util.MessageUtil
import host.BackCNHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {

    @get:Rule
    val host = BackCNHost()

    /**
     * ApiServer.start returns the same server object for the whole JVM, so without this step a
     * release made here would stay in force for later tests.
     */
    @After
    fun noNewerVersion() = host.server.release(1, "1.0", "0", "")

    /** The upgrade prompt that the activity asked for, once it has. */
    private fun prompt(activity: MainActivity): Intent? {
        // Returns as soon as a request is queued, or after 5 s. When none comes, as in the
        // dismissed case, the call waits the full 5 s before giving null.
        host.runUntil(activity, 5000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Unlike the peek above, this removes the request from the queue, so a second prompt() on
        // the same activity only sees a request started after this one.
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    @Test
    fun forcedUpgradeHidesCancelAndIgnoresBack() {
        host.server.release(2, "1.1", "1", "修复若干问题")
        val intent = prompt(host.launch())!!
        assertEquals(RemindActivity::class.java.name, intent.component?.className)
        // Robolectric only records a started activity, so RemindActivity is built here from the
        // captured intent.
        val remind = Robolectric.buildActivity(RemindActivity::class.java, intent).setup().get()
        assertEquals("修复若干问题", remind.text(R.id.remindText))
        assertEquals(View.INVISIBLE, remind.findViewById<View>(R.id.remindCancel).visibility)
        // With flag "1", back is ignored and the activity keeps running.
        remind.onBackPressed()
        assertFalse(remind.isFinishing)
    }

    @Test
    fun dismissedOptionalUpgradeIsShownAgainOnlyOnRequest() {
        host.server.release(2, "1.1", "0", "新版本")
        val remind = Robolectric.buildActivity(RemindActivity::class.java, prompt(host.launch())).setup().get()
        remind.findViewById<View>(R.id.remindCancel).performClick()
        assertTrue(remind.isFinishing)

        // A fresh launch destroys the earlier activity first. Because the dismissal is remembered,
        // no prompt comes on its own.
        val activity = host.launch()
        assertNull(prompt(activity))
        // Message 16 to MainActivity asks for the check again, and the prompt returns although the
        // release is unchanged.
        MessageUtil.sendMsg2MainActivity(activity, 16, "")
        assertEquals(RemindActivity::class.java.name, prompt(activity)?.component?.className)
    }

    @Test
    fun upgradeNowDownloadsTheApkAndHandsItToTheInstaller() {
        host.server.release(2, "1.1", "0", "新版本")
        val remind = Robolectric.buildActivity(RemindActivity::class.java, prompt(host.launch())).setup().get()
        remind.findViewById<View>(R.id.remindOptButton).performClick()
        val progress = remind.findViewById<ProgressBar>(R.id.downloadPb)
        assertEquals(View.VISIBLE, progress.visibility)
        assertTrue(host.runUntil(remind) { shadowOf(remind).peekNextStartedActivityForResult() != null })

        val install = shadowOf(remind).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.qualalix.backcn.fileprovider", install.data?.authority)
        assertEquals(100, progress.progress)
        // replace changes every "/files" in the path, which turns the external files dir into its
        // sibling Downloads folder, where the download is expected to be written.
        val saved = File(remind.getExternalFilesDir("")!!.absolutePath.replace("/files", "/Downloads"), "backcn.apk")
        assertArrayEquals(File("stubs/server/files/backcn.apk").readBytes(), saved.readBytes())
        assertTrue(remind.isFinishing)
    }
}
